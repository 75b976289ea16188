/*
 * Maps status values of type l to enum constants carrying English messages. fromErrorCode searches
 * the constants in declaration order for one whose code is the same object as its argument (==),
 * and getMessage returns that constant's text. Any value that no constant holds maps to
 * ERR_OTHER_ERR.
 */
package rfid.reader;

import com.uhf.api.cls.a.l;

public enum ReaderErrorCode {

    ERR_OK_ERR(l.MT_OK_ERR, "Success"),
    ERR_IO_ERR(l.MT_IO_ERR, "IO error"),
    ERR_INTERNAL_DEV_ERR(l.MT_INTERNAL_DEV_ERR, "Internal error"),
    ERR_CMD_FAILED(l.MT_CMD_FAILED_ERR, "Command failed"),
    ERR_CMD_NO_TAG(l.MT_CMD_NO_TAG_ERR, "No tag found"),
    ERR_M5E_FATAL(l.MT_M5E_FATAL_ERR, "Fatal error"),
    ERR_OP_NOT_SUPPORTED(l.MT_OP_NOT_SUPPORTED, "Operation not supported"),
    ERR_INVALID_PARAM(l.MT_INVALID_PARA, "Invalid parameters"),
    ERR_INVALID_READER_HANDLE(l.MT_INVALID_READER_HANDLE, "Invalid reader handle"),
    ERR_HW_HIGH_RETURN_LOSS(l.MT_HARDWARE_ALERT_ERR_BY_HIGN_RETURN_LOSS, "Excessive reflection or abnormal RF output"),
    ERR_HW_TOO_MANY_RESET(l.MT_HARDWARE_ALERT_ERR_BY_TOO_MANY_RESET, "Reset too often"),
    ERR_HW_NO_ANTENNAS(l.MT_HARDWARE_ALERT_ERR_BY_NO_ANTENNAS, "Antenna not set"),
    ERR_HW_HIGH_TEMPERATURE(l.MT_HARDWARE_ALERT_ERR_BY_HIGH_TEMPERATURE, "Temperature too high"),
    ERR_HW_READER_DOWN(l.MT_HARDWARE_ALERT_ERR_BY_READER_DOWN, "Reader is down"),
    ERR_HW_UNKNOWN_ERR(l.MT_HARDWARE_ALERT_ERR_BY_UNKNOWN_ERR, "Unknown hardware error"),
    ERR_M6E_INIT_FAILED(l.M6E_INIT_FAILED, "Failure of initialization"),
    ERR_OP_EXECUTING(l.MT_OP_EXECING, "Operation has already been processing"),
    ERR_UNKNOWN_READER_TYPE(l.MT_UNKNOWN_READER_TYPE, "Unknown reader type"),
    ERR_OP_INVALID(l.MT_OP_INVALID, "Invalid operation"),
    ERR_HW_FAILED_RESET_MODULE(l.MT_HARDWARE_ALERT_BY_FAILED_RESET_MODLUE, "Failed to reset module"),
    /**
     * This constant and the next share one message, so getMessage alone cannot tell them apart.
     */
    ERR_MAX_ERR_NUM(l.MT_MAX_ERR_NUM, "Unknown error"),
    ERR_MAX_INT_NUM(l.MT_MAX_INT_NUM, "Unknown error"),
    /**
     * These five constants share one message text, and only the enum constant distinguishes them.
     */
    ERR_TEST_DEV_FAULT_1(l.MT_TEST_DEV_FAULT_1, "Detect module error"),
    ERR_TEST_DEV_FAULT_2(l.MT_TEST_DEV_FAULT_2, "Detect module error"),
    ERR_TEST_DEV_FAULT_3(l.MT_TEST_DEV_FAULT_3, "Detect module error"),
    ERR_TEST_DEV_FAULT_4(l.MT_TEST_DEV_FAULT_4, "Detect module error"),
    ERR_TEST_DEV_FAULT_5(l.MT_TEST_DEV_FAULT_5, "Detect module error"),
    ERR_UPDATE_OPEN_FILE_FAILED(l.MT_UPDFWFROMSP_OPENFILE_FAILED, "Failed to open update file"),
    ERR_UPDATE_FILE_FORMAT_ERR(l.MT_UPDFWFROMSP_FILE_FORMAT_ERR, "Error of format of update file"),
    ERR_JNI_INVALID_PARAM(l.MT_JNI_INVALID_PARA, "Invalid JNI parameters"),
    /**
     * Also the fallback that fromErrorCode returns when nothing matches.
     */
    ERR_OTHER_ERR(l.MT_OTHER_ERR, "Other error");


    /**
     * Compared by reference in fromErrorCode, not with equals.
     */
    private final com.uhf.api.cls.a.l code;

    private final String message;

    private ReaderErrorCode(final com.uhf.api.cls.a.l code, final String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Linear scan in declaration order. If two constants held the same code object, the earlier
     * one would always be returned.
     */
    public static ReaderErrorCode fromErrorCode(com.uhf.api.cls.a.l errorCode) {
        for (ReaderErrorCode value : values()) {
            if (value.code == errorCode) {
                return value;
            }
        }
        return ReaderErrorCode.ERR_OTHER_ERR;
    }

    public String getMessage() {
        return message;
    }
}
