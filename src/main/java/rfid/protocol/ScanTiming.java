package rfid.protocol;

import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * The sled's Bluetooth LE command service: its UUIDs, and the command frames sent to its command
 * characteristic. A frame is 0xA5, the payload length, the payload (opcode first) and the XOR of
 * the payload bytes.
 */
public final class ScanTiming {
    public static final UUID SERVICE_UUID = sig(0xfff0);
    public static final UUID NOTIFY_UUID = sig(0xfff1);
    public static final UUID COMMAND_UUID = sig(0xfff2);
    public static final UUID MODULE_INFO_UUID = sig(0xfff3);
    public static final UUID MODULE_ID_UUID = sig(0xfff4);
    public static final UUID RAW_DATA_UUID = sig(0xfff5);
    public static final UUID DEVICE_INFO_SERVICE_UUID = sig(0x180a);
    public static final UUID APP_VERSION_UUID = sig(0x2a26);
    public static final UUID HW_VERSION_UUID = sig(0x2a27);
    public static final UUID SW_VERSION_UUID = sig(0x2a28);
    public static final UUID BATTERY_SERVICE_UUID = sig(0x180f);
    public static final UUID BATTERY_LEVEL_UUID = sig(0x2a19);

    public static final byte OP_BYTE = 0x01;
    public static final byte OP_THREE_BYTES = 0x02;
    public static final byte OP_RAW = 0x03;
    public static final byte OP_FLAG = 0x04;
    public static final byte OP_SERIAL_NUMBER = 0x05;
    public static final byte OP_TRIGGER_MODE_QUERY = 0x06;
    public static final byte OP_STATUS_QUERY = 0x07;
    public static final byte OP_QUERY = 0x08;
    public static final byte OP_TRIGGER_MODE = 0x09;
    public static final byte OP_BEEP = 0x0a;

    /** Events the sled sends on NOTIFY_UUID, framed like the commands: the event, then its value. */
    public static final byte EVENT_TRIGGER = 0x21; // 1 pressed, 0 released
    public static final byte EVENT_MODE_SWITCH = 0x22; // the mode the sled's switch chose
    public static final byte EVENT_DONE = 0x23; // a command's result, 1 for done

    private ScanTiming() {
    }

    private static UUID sig(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static byte[] frame(byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) 0xa5;
        frame[1] = (byte) payload.length;
        byte check = 0;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = payload[i];
            check ^= payload[i];
        }
        frame[frame.length - 1] = check;
        return frame;
    }

    /** The payload of a frame that frame builds, or null when the bytes are no such frame. */
    public static byte[] payload(byte[] frame) {
        if (frame == null || frame.length < 3 || frame[0] != (byte) 0xa5 || (frame[1] & 0xff) != frame.length - 3) {
            return null;
        }
        byte[] payload = Arrays.copyOfRange(frame, 2, frame.length - 1);
        return Arrays.equals(frame(payload), frame) ? payload : null;
    }

    public static byte[] buildCommand(byte value) {
        return new byte[] {OP_BYTE, value};
    }

    public static byte[] buildCommand(byte value1, byte value2, byte value3) {
        return new byte[] {OP_THREE_BYTES, value1, value2, value3};
    }

    public static byte[] buildRawCommand(byte[] data) {
        byte[] payload = new byte[data.length + 1];
        payload[0] = OP_RAW;
        System.arraycopy(data, 0, payload, 1, data.length);
        return payload;
    }

    public static byte[] buildFlagCommand(byte flag) {
        return new byte[] {OP_FLAG, flag};
    }

    public static byte[] serialNumberCommand() {
        return frame(new byte[] {OP_SERIAL_NUMBER});
    }

    public static byte[] triggerModeQuery() {
        return new byte[] {OP_TRIGGER_MODE_QUERY};
    }

    public static byte[] commandStatusQuery() {
        return new byte[] {OP_STATUS_QUERY};
    }

    public static byte[] queryCommand() {
        return new byte[] {OP_QUERY};
    }

    public static byte[] triggerModeCommand(byte mode) {
        return new byte[] {OP_TRIGGER_MODE, mode};
    }

    public static byte[] beepCommand(byte onOff) {
        return new byte[] {OP_BEEP, onOff};
    }

    public static void logArray(Byte[] data, String label) {
        StringBuilder hex = new StringBuilder(label);
        for (Byte b : data) {
            hex.append(String.format(" %02X", b));
        }
        Log.d("ScanTiming", hex.toString());
    }

    /** The bytes as text, one character each; empty for none. */
    public static String toText(Byte[] data) {
        if (data == null) {
            return "";
        }
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = data[i];
        }
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
