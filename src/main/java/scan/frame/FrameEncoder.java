package scan.frame;

/** The scanner service's frame for bytes to the sled: FF FF 20, their count (two bytes, high first), the bytes. */
public final class FrameEncoder {
    private FrameEncoder() {
    }

    public static byte[] encode(byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xff;
        frame[2] = 0x20;
        frame[3] = (byte) (data.length >> 8);
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        return frame;
    }
}
