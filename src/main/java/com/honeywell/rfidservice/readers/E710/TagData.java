package com.honeywell.rfidservice.readers.E710;

/** One tag as the E710 module reported it, with the memory it read. */
public class TagData {
    public byte[] epc;
    public short pc;
    public byte antId;
    public byte subAntId;
    public int count;
    public float rssi;
    public byte errorCode;
    public long time;
    public long index;
    public int frequency;
    public double phase;
    public byte[] tidData;
    public byte[] user;
    public byte[] reserved;
    public byte[] epcData;
    public byte[] EMSensorData;
    public byte[] G2V2AuthChallenge;
    public byte[] G2V2AuthData;
    public byte[] CABSensorData;
    public byte[] additionData;

    /** Back to a tag with nothing read, for the next report. */
    public void reset() {
        epc = null;
        pc = 0;
        antId = 0;
        subAntId = 0;
        count = 0;
        rssi = 0;
        errorCode = 0;
        time = 0;
        index = 0;
        frequency = 0;
        phase = 0;
        tidData = null;
        user = null;
        reserved = null;
        epcData = null;
        EMSensorData = null;
        G2V2AuthChallenge = null;
        G2V2AuthData = null;
        CABSensorData = null;
        additionData = null;
    }
}
