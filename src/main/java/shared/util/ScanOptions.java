package shared.util;

/** Names and values of the device scanner's parameters that a form reads and sets. */
public final class ScanOptions {
    public static final String PARAM_SCAN_MODE = "SCANMODE";
    public static final String PARAM_TOGGLE = "TOGGLE";

    /** Scan modes: the scan as text, or its bytes as decimal, hex or byte characters. */
    public static final String MODE_STRING = "STRING";
    public static final String MODE_DECIMAL = "DECIMAL";
    public static final String MODE_HEX = "HEX";
    public static final String MODE_BYTES = "BYTES";

    public static final String VALUE_ON = "ON";
    public static final String VALUE_OFF = "OFF";
    public static final String VALUE_ON_SECONDARY = "1";
    public static final String VALUE_ON_TERTIARY = "TRUE";

    private ScanOptions() {
    }
}
