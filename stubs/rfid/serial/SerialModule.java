package rfid.serial;

import com.honeywell.rfidservice.utils.ByteUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in: a UHF module (a device) at the far end of a serial link, in place of the port the
 * link reads and writes (its settings store stays the link's). Each frame written to it is answered into the bytes that reads return, from the tags in
 * its field and the settings it was given. Both module kinds frame alike: a start byte, the data
 * length, the opcode, a status (in answers), the data, and a CRC-16 (0x1021, bits shifted in, from
 * 0xFFFF) over all but the start byte; a frame whose CRC fails is dropped unanswered. A write
 * whose array is shorter than its length sends only what the array holds.
 */
public abstract class SerialModule extends SerialConnection {
    public final List<Tag> tags = new ArrayList<>();
    private final Deque<Byte> pending = new ArrayDeque<>();

    protected SerialModule() {
        super("ttyS1");
    }

    /** Answers one frame the driver wrote. */
    protected abstract void answer(byte[] frame);

    /** Called when a read finds nothing pending: a module that is streaming sends its next frames. */
    protected void idle() {
    }

    protected final void send(byte[] bytes) {
        for (byte b : bytes) {
            pending.add(b);
        }
    }

    protected static byte[] frame(int start, int opcode, byte[] status, byte[] data) {
        byte[] frame = new byte[5 + status.length + data.length];
        frame[0] = (byte) start;
        frame[1] = (byte) data.length;
        frame[2] = (byte) opcode;
        System.arraycopy(status, 0, frame, 3, status.length);
        System.arraycopy(data, 0, frame, 3 + status.length, data.length);
        int crc = crc(frame, 1, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    static int crc(byte[] bytes, int from, int to) {
        int crc = 0xffff;
        for (int i = from; i < to; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x8000) != 0;
                crc = ((crc << 1) | ((bytes[i] >> bit) & 1)) & 0xffff;
                if (top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }

    static int number(byte[] bytes, int from, int length) {
        int value = 0;
        for (int i = from; i < from + length; i++) {
            value = value << 8 | (bytes[i] & 0xff);
        }
        return value;
    }

    @Override
    public synchronized int write(byte[] data, int offset, int size) {
        byte[] frame = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + size));
        if (frame.length > 4 && crc(frame, 1, frame.length - 2) == number(frame, frame.length - 2, 2)) {
            answer(frame);
        }
        return size;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int size) {
        if (pending.isEmpty()) {
            idle();
        }
        int count = 0;
        while (count < size && !pending.isEmpty()) {
            buffer[offset + count++] = pending.poll();
        }
        return count;
    }

    /** Closing the link, or clearing it, drops what the module sent and was not read. */
    @Override
    public synchronized void close() {
        pending.clear();
    }

    @Override
    public synchronized void clear() {
        pending.clear();
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public synchronized int available() {
        return pending.size();
    }

    /**
     * A tag in the module's field: its memory banks (RESERVED with the kill and access passwords,
     * EPC with CRC, PC and EPC, TID, USER), its Gen2 lock bits (kill 9-8, access 7-6, EPC 5-4,
     * TID 3-2, USER 1-0, the higher of each pair locking writes), and the antenna and signal it is
     * seen with.
     */
    public static class Tag {
        public final byte[][] banks = new byte[4][];
        public int antenna = 1;
        public int rssi = -60;
        int lock;

        public Tag(String epcHex) {
            byte[] epc = ByteUtils.hexStr2Bytes(epcHex);
            banks[0] = new byte[8];
            banks[1] = new byte[4 + epc.length];
            banks[1][2] = (byte) (epc.length / 2 << 3);
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
            int crc = crc(banks[1], 2, banks[1].length);
            banks[1][0] = (byte) (crc >> 8);
            banks[1][1] = (byte) crc;
            banks[2] = new byte[] {(byte) 0xe2, 0, 0, 0, 0, 0, 0, 0};
            banks[3] = new byte[16];
        }

        /** PC, EPC and CRC, as an inventory reports them. */
        byte[] idBytes() {
            byte[] id = new byte[banks[1].length];
            System.arraycopy(banks[1], 2, id, 0, id.length - 2);
            System.arraycopy(banks[1], 0, id, id.length - 2, 2);
            return id;
        }

        /** The kill (0) or access (1) password. */
        int password(int which) {
            return number(banks[0], 4 * which, 4);
        }
    }
}
