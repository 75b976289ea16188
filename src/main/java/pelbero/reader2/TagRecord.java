package pelbero.reader2;

import java.util.Date;

/** One tag as an inventory reported it. */
public class TagRecord {
    private final TagIdentity epc;
    private final byte[] crc;
    private final byte[] pc;
    private final int antenna;
    private final int readCount;
    private final int rssi;
    private final int frequency;
    private final Date time;
    private final int protocol;

    public TagRecord(byte[] epc, byte[] crc, byte[] pc, int antenna, int readCount, int rssi, int frequency,
                     Date time, int protocol) {
        this.epc = new TagIdentity(epc);
        this.crc = crc;
        this.pc = pc;
        this.antenna = antenna;
        this.readCount = readCount;
        this.rssi = rssi;
        this.frequency = frequency;
        this.time = time;
        this.protocol = protocol;
    }

    public TagIdentity getEpc() {
        return epc;
    }

    public int getAntenna() {
        return antenna;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getRssi() {
        return rssi;
    }

    public int getFrequency() {
        return frequency;
    }

    public Date getTime() {
        return time;
    }

    public int getProtocol() {
        return protocol;
    }

    /** An inventory reads no tag memory, so there is none. */
    public byte[] getAdditionData() {
        return null;
    }

    public byte[] getPc() {
        return pc;
    }
}
