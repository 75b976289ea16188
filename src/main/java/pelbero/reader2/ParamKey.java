package pelbero.reader2;

/**
 * The names of a reader connection's and a reader handle's settings. The connection's mode has
 * three names (COMM_MODE, COMMUNICATION_MODE, INIT_MODE) and its module model two.
 */
public final class ParamKey {
    public static final String ACCESS_PASSWORD = "access_password";
    public static final String ANTENNA_PORTS = "antenna_ports";
    public static final String BAUD_RATE = "baud_rate";
    public static final String CHECK_PORT = "check_port";
    public static final String COMMAND_TIMEOUT = "command_timeout";
    public static final String COMM_MODE = "comm_mode";
    public static final String CONNECTED_ANTENNAS = "connected_antennas";
    public static final String DEVICE_INFO = "device_info";
    public static final String DWELL_TIME = "dwell_time";
    public static final String EXTRA_FLAG = "extra_flag";
    public static final String EXTRA_VALUE = "extra_value";
    public static final String FREQUENCIES = "frequencies";
    public static final String GPI_LIST = "gpi_list";
    public static final String GPO_LIST = "gpo_list";
    public static final String INVENTORY_PARAMS = "inventory_params";
    public static final String MODEL = "model";
    public static final String MODULE_MODEL = "module_model";
    public static final String POWER_ENLARGER = "power_enlarger";
    public static final String POWER_MAX = "power_max";
    public static final String READER_CONFIG = "reader_config";
    public static final String READ_POWER = "read_power";
    public static final String REGION = "region";
    public static final String SESSION = "session";
    public static final String SUPPORTED_REGIONS = "supported_regions";
    public static final String TAG_FILTER = "tag_filter";
    public static final String TAG_OP_ANTENNA = "tag_op_antenna";
    public static final String TAG_OP_PROTOCOL = "tag_op_protocol";
    public static final String TAG_PROTOCOL = "tag_protocol";
    public static final String TEMPERATURE = "temperature";
    public static final String VERSION = "version";
    public static final String WRITE_MODE = "write_mode";
    public static final String WRITE_POWER = "write_power";
    public static final String COMMUNICATION_MODE = COMM_MODE;
    public static final String INIT_MODE = COMM_MODE;
    public static final String COMMUNICATION_MODULE = MODULE_MODEL;

    private ParamKey() {
    }
}
