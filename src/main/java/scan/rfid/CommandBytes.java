package scan.rfid;

/**
 * The USB sled's own commands: ESCAPE, the opcode, then its arguments; whatever else the sled is
 * sent goes on to its RFID module. A query is answered with FF FF 40 <status> <payload> FF FF,
 * status 0 carrying the value asked for; a setting is taken without an answer.
 */
public final class CommandBytes {
    public static final byte ESCAPE = 0x1b;
    public static final byte INIT = 0x01;
    public static final byte QUERY_CHECKSUM = 0x02; // the reader power, as bytes that add up to it
    public static final byte QUERY_STATUS = 0x03; // the battery level, likewise
    public static final byte READ_TAG_ID = 0x04; // the module id, as text
    public static final byte READ_BARCODE = 0x05; // the firmware version, as text
    public static final byte READ_SERIAL = 0x06;
    public static final byte READ_TRIGGER_MODE = 0x07; // 1 for RFID
    public static final byte TRIGGER_MODE = 0x08;
    public static final byte PROBE_RFID = 0x09; // 1 when the RFID module is there
    public static final byte BUZZER = 0x0a;
    public static final byte SCAN_PARAMS = 0x0b;

    private CommandBytes() {
    }

    private static byte[] command(byte opcode, byte... args) {
        byte[] command = new byte[args.length + 2];
        command[0] = ESCAPE;
        command[1] = opcode;
        System.arraycopy(args, 0, command, 2, args.length);
        return command;
    }

    static byte[] init() {
        return command(INIT);
    }

    static byte[] queryChecksum() {
        return command(QUERY_CHECKSUM);
    }

    static byte[] queryStatus() {
        return command(QUERY_STATUS);
    }

    static byte[] readTagId() {
        return command(READ_TAG_ID);
    }

    static byte[] readBarcode() {
        return command(READ_BARCODE);
    }

    static byte[] readSerial() {
        return command(READ_SERIAL);
    }

    static byte[] readTriggerMode() {
        return command(READ_TRIGGER_MODE);
    }

    static byte[] triggerMode(int mode) {
        return command(TRIGGER_MODE, (byte) mode);
    }

    static byte[] probeRfid() {
        return command(PROBE_RFID);
    }

    static byte[] buzzer(boolean enable) {
        return command(BUZZER, (byte) (enable ? 1 : 0));
    }

    static byte[] scanParams(byte performed, byte interval, byte period) {
        return command(SCAN_PARAMS, performed, interval, period);
    }
}
