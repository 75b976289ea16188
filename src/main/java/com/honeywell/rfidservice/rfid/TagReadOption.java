/*
 * Keeps the caller's choices as plain fields that have no effect until getFlags runs. That call
 * copies them into the one ReadConfig owned by this object and returns its built int, so the
 * result reflects the setters in effect at call time. All choices start false and stopPercent
 * starts at 0.
 */
package com.honeywell.rfidservice.rfid;

import pelbero.reader2.ReadConfig;

/**
 * Selects which per-tag fields a read reports. getFlags packs these choices into the library's
 * ReadConfig.
 */
public class TagReadOption {

    /**
     * Created once per option and reused, so each getFlags call overwrites the flag values written
     * by the previous one.
     */
    private ReadConfig libsConf;

    /**
     * Passed unchanged to ReadConfig.stopPercent by getFlags; no range is checked here.
     */
    private int stopPercent;

    /**
     * Antenna id
     */
    private boolean antennaId;

    /**
     * Data read from the tag
     */
    private boolean data;
    /**
     * Read frequency
     * */
    private boolean frequency;
    /**
     * Protocol type
     * */
    private boolean protocol;

    /**
     * how many times the tag has been read
     */
    private boolean readCount;
    /**
     * Tag signal strength level when reading
     */
    private boolean rssi;
    /**
     * Read time
     */
    private boolean timestamp;

    public TagReadOption(){
        libsConf = new ReadConfig();
    }

    public int getStopPercent() {
        return stopPercent;
    }

    public boolean isAntennaId() {
        return antennaId;
    }

    public boolean isData() {
        return data;
    }

    public boolean isFrequency() {
        return frequency;
    }

    public boolean isProtocol() {
        return protocol;
    }

    public boolean isReadCount() {
        return readCount;
    }

    public boolean isRssi() {
        return rssi;
    }

    public boolean isTimestamp() {
        return timestamp;
    }

    public void setAntennaId(boolean antennaId) {
        this.antennaId = antennaId;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public void setFrequency(boolean frequency) {
        this.frequency = frequency;
    }

    public void setProtocol(boolean protocol) {
        this.protocol = protocol;
    }

    public void setReadCount(boolean readCount) {
        this.readCount = readCount;
    }

    public void setRssi(boolean rssi) {
        this.rssi = rssi;
    }

    public void setStopPercent(int stopPercent) {
        this.stopPercent = stopPercent;
    }

    public void setTimestamp(boolean timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Fixed mapping of choices to flag slots: flag0 read count, flag1 RSSI, flag2 antenna, flag3
     * frequency, flag4 timestamp, flag6 protocol and flag7 data, while flag5 is always written
     * false.
     */
    int getFlags(){
        libsConf.flags.flag0 = readCount;
        libsConf.flags.flag1 = rssi;
        libsConf.flags.flag2 = antennaId;
        libsConf.flags.flag3 = frequency;
        libsConf.flags.flag4 = timestamp;
        libsConf.flags.flag5 = false;
        libsConf.flags.flag6 = protocol;
        libsConf.flags.flag7 = data;
        libsConf.stopPercent = stopPercent;
        return libsConf.build();
    }

}
