package com.honeywell.rfidservice.rfid;

/** The read and write power of one antenna, in hundredths of a dBm. */
public class AntennaPower {
    final int antennaId;
    final int readPower;
    final int writePower;

    public AntennaPower(int antennaId, int readPower, int writePower) {
        this.antennaId = antennaId;
        this.readPower = readPower;
        this.writePower = writePower;
    }

    /** One power for reading and writing alike. */
    public AntennaPower(int antennaId, int power) {
        this(antennaId, power, power);
    }

    public int getAntennaId() {
        return antennaId;
    }

    public int getReadPower() {
        return readPower;
    }
}
