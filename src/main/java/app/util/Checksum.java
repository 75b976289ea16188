package app.util;

/** The 16-bit checksum of the E710 module's frames. */
public final class Checksum {
    private Checksum() {
    }

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0xFFFF, returned as a signed short so it
     * compares equal to ByteUtils.bytes2Short of the two checksum bytes.
     */
    public static int compute(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
