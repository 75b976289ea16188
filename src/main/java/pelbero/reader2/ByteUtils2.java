package pelbero.reader2;

import com.honeywell.rfidservice.utils.ByteUtils;

/** Byte and hex conversions of the reader drivers, big-endian, as ByteUtils does them. */
public final class ByteUtils2 {
    private ByteUtils2() {
    }

    public static String toHex(byte b) {
        return ByteUtils.bytes2HexStr_v3(new byte[] {b});
    }

    public static String bytesToHex(byte[] bytes) {
        return ByteUtils.bytes2HexStr_v3(bytes);
    }

    public static String rawToHex(byte[] raw) {
        return ByteUtils.bytes2HexStr_v3(raw);
    }

    /** Two hex characters a byte; throws for a character that is not hex. */
    public static byte[] hexToBytes(String hex) {
        return ByteUtils.hexStr2Bytes(hex);
    }

    public static int readShort(byte[] data, int offset) {
        return ByteUtils.bytes2Short(data, offset, true) & 0xFFFF;
    }

    public static byte[] toTwoBytes(int value) {
        return ByteUtils.short2byte((short) value, true);
    }

    public static byte[] shortToBytes(short value) {
        return ByteUtils.short2byte(value, true);
    }

    public static byte[] intToBytes(int value) {
        return ByteUtils.int2byte(value, true);
    }
}
