/*
 * Stand-in for the serial UHF module SDK's reader class (com.uhf.api.cls.a), a vendor device
 * library that no registry serves. It holds only what the project's code uses so far: the status
 * codes that every module call returns, and the record of one tag read.
 */
package com.uhf.api.cls;

public class a {
    /** One tag read: antenna, frequency, time, embedded data, PC, EPC, read count and RSSI. */
    public class a_2 {
        public int a;
        public int b;
        public long c;
        public int d;
        public byte[] e;
        public byte[] h;
        public byte[] j;
        public int l;
        public int m;
    }

    /** The bytes as upper-case hex. */
    public static String l(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** The status of a module call. */
    public enum l {
        MT_OK_ERR,
        MT_IO_ERR,
        MT_INTERNAL_DEV_ERR,
        MT_CMD_FAILED_ERR,
        MT_CMD_NO_TAG_ERR,
        MT_M5E_FATAL_ERR,
        MT_OP_NOT_SUPPORTED,
        MT_INVALID_PARA,
        MT_INVALID_READER_HANDLE,
        MT_HARDWARE_ALERT_ERR_BY_HIGN_RETURN_LOSS,
        MT_HARDWARE_ALERT_ERR_BY_TOO_MANY_RESET,
        MT_HARDWARE_ALERT_ERR_BY_NO_ANTENNAS,
        MT_HARDWARE_ALERT_ERR_BY_HIGH_TEMPERATURE,
        MT_HARDWARE_ALERT_ERR_BY_READER_DOWN,
        MT_HARDWARE_ALERT_ERR_BY_UNKNOWN_ERR,
        M6E_INIT_FAILED,
        MT_OP_EXECING,
        MT_UNKNOWN_READER_TYPE,
        MT_OP_INVALID,
        MT_HARDWARE_ALERT_BY_FAILED_RESET_MODLUE,
        MT_MAX_ERR_NUM,
        MT_MAX_INT_NUM,
        MT_TEST_DEV_FAULT_1,
        MT_TEST_DEV_FAULT_2,
        MT_TEST_DEV_FAULT_3,
        MT_TEST_DEV_FAULT_4,
        MT_TEST_DEV_FAULT_5,
        MT_UPDFWFROMSP_OPENFILE_FAILED,
        MT_UPDFWFROMSP_FILE_FORMAT_ERR,
        MT_JNI_INVALID_PARA,
        MT_OTHER_ERR
    }
}
