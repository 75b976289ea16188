package pelbero.reader2;

/** Byte and hex conversions of the reader drivers; multi-byte values are big-endian. */
public final class ByteUtils2 {
    private ByteUtils2() {
    }

    public static String toHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(toHex(b));
        }
        return hex.toString();
    }

    public static String rawToHex(byte[] raw) {
        return bytesToHex(raw);
    }

    /** Two hex characters a byte; throws for an odd length or a character that is not hex. */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static byte[] toTwoBytes(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static byte[] shortToBytes(short value) {
        return toTwoBytes(value);
    }

    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
