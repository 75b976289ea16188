package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;

import app.rfid.ReaderException;
import pelbero.regulatory.RegulatoryFrequencies;

/**
 * The E710 module's regional bands, one for each Region. A band's position is both its number in
 * frames and its bit in the supported-band bitmap.
 */
public enum FrequencyBand implements RegionV2 {
    China, NA, Europe, Algeria, ANZ, Bangladesh, Brazil, BruneiDarussalam, Chile, HongKong, India, Indonesia,
    Israel, Korea, Malaysia, Peru, Russian, Singapore, SouthAfrica, Taiwan, Thailand, VenezuelaRB, Vietnam,
    Morocco, Japan;

    /** The module's hop table: 200 channels 500 kHz apart, from 860.25 MHz. */
    private static final int[] HOP_TABLE = new int[200];

    static {
        for (int i = 0; i < HOP_TABLE.length; i++) {
            HOP_TABLE[i] = 860250 + 500 * i;
        }
    }

    final int id = ordinal();

    public static int[] getAllHopTable() {
        return HOP_TABLE.clone();
    }

    static FrequencyBand frequencyBand(byte value) throws ReaderException {
        for (FrequencyBand band : values()) {
            if (band.value() == value) {
                return band;
            }
        }
        throw new ReaderException("Unknown frequency band " + value);
    }

    /** The band of a region; null for Unknown. */
    static FrequencyBand of(Region region) {
        for (FrequencyBand band : values()) {
            if (band.name().equals(region.name())) {
                return band;
            }
        }
        return null;
    }

    byte value() {
        return (byte) id;
    }

    /** The hop table's channels that the band's regulation allows. */
    int[] channels() {
        return RegulatoryFrequencies.filterFrequencyTable(null, toRegion(), HOP_TABLE);
    }

    @Override
    public Region toRegion() {
        return Region.valueOf(name());
    }
}
