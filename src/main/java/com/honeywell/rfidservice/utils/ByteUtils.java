package com.honeywell.rfidservice.utils;

/** Byte, number and hex conversions of the RFID readers; bigEndian chooses the byte order. */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static String bytes2HexStr_v3(byte[] data) {
        return bytes2HexStr_v3(data, 0, data.length, "");
    }

    public static String bytes2HexStr_v3(byte[] data, String separator) {
        return bytes2HexStr_v3(data, 0, data.length, separator);
    }

    /** Upper-case hex of length bytes from offset, the separator between them. */
    public static String bytes2HexStr_v3(byte[] data, int offset, int length, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                hex.append(separator);
            }
            hex.append(String.format("%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }

    /** Two hex characters a byte. */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] short2byte(short value, boolean bigEndian) {
        return bigEndian ? new byte[] {(byte) (value >> 8), (byte) value} : new byte[] {(byte) value, (byte) (value >> 8)};
    }

    public static short bytes2Short(byte[] data, boolean bigEndian) {
        return bytes2Short(data, 0, bigEndian);
    }

    public static short bytes2Short(byte[] data, int offset, boolean bigEndian) {
        return (short) toNumber(data, offset, 2, bigEndian);
    }

    public static byte[] int2byte(int value, boolean bigEndian) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[bigEndian ? 3 - i : i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static int byte2int(byte[] data, int offset, boolean bigEndian) {
        return (int) toNumber(data, offset, 4, bigEndian);
    }

    public static long byte2long(byte[] data, int offset, boolean bigEndian) {
        return toNumber(data, offset, 8, bigEndian);
    }

    private static long toNumber(byte[] data, int offset, int size, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[offset + (bigEndian ? i : size - 1 - i)] & 0xFF);
        }
        return value;
    }
}
