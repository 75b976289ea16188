package com.honeywell.rfidservice.readers.E710;

/**
 * The E710 module's command codes. A code counts within its category, the frame's flags (1
 * system, 2 settings and tags, 4 upgrade, 5 band list); a reply carries its command's code.
 */
public enum Cmd {
    MID_QUERY_READER_INFO(0x00),
    MID_QUERY_BASEBAND_VER(0x01),
    MID_REBOOT_READER(0x0F),
    MID_CFG_READER_POWER(0x01),
    MID_QUERY_READER_POWER(0x02),
    MID_CFG_READER_RF_FREQ(0x03),
    MID_QUERY_READER_RF_FREQ(0x04),
    MID_CFG_READER_WORK_FREQ(0x05),
    MID_QUERY_READER_WORK_FREQ(0x06),
    MID_CFG_EPC_BD_PARAM(0x0B),
    MID_QUERY_EPC_BD_PARAM(0x0C),
    MID_CFG_FILTER(0x10),
    MID_READ_EPC_TAG(0x11),
    MID_WRITE_EPC_TAG(0x12),
    MID_LOCK_EPC_TAG(0x13),
    MID_KILL_EPC_TAG(0x14),
    MID_QUERY_RFID_TEMP(0x30),
    MID_STOP(0xFF),
    MID_SOFT_UPGRADE(0x01),
    MID_BD_SOFT_UPGRADE(0x02),
    MID_GET_SUPPORT_FREQUENCY_BAND(0x01);

    private final byte value;

    Cmd(int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }
}
