package com.honeywell.rfidservice.readers.E710;

import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;

import java.util.ArrayList;
import java.util.List;

import app.rfid.ReaderException;

/**
 * The E710 module's regional bands, one for each Region, with the range in kHz its channels lie in.
 * A band's position is both its number in frames and its bit in the supported-band bitmap.
 */
public enum FrequencyBand implements RegionV2 {
    China(920000, 925000), NA(902000, 928000), Europe(865000, 868000), Algeria(870000, 876000),
    ANZ(920000, 926000), Bangladesh(925000, 927000), Brazil(915000, 928000),
    BruneiDarussalam(923000, 925000), Chile(915000, 928000), HongKong(920000, 925000),
    India(865000, 867000), Indonesia(920000, 923000), Israel(915000, 917000), Korea(917000, 921000),
    Malaysia(919000, 923000), Peru(915000, 928000), Russian(866000, 868000),
    Singapore(920000, 925000), SouthAfrica(915000, 919000), Taiwan(922000, 928000),
    Thailand(920000, 925000), VenezuelaRB(922000, 928000), Vietnam(918000, 923000),
    Morocco(865000, 868000), Japan(916000, 921000);

    /** The module's hop table: 200 channels 500 kHz apart, from 860.25 MHz. */
    private static final int[] HOP_TABLE = new int[200];

    static {
        for (int i = 0; i < HOP_TABLE.length; i++) {
            HOP_TABLE[i] = 860250 + 500 * i;
        }
    }

    final int id = ordinal();
    private final int lowKhz;
    private final int highKhz;

    FrequencyBand(int lowKhz, int highKhz) {
        this.lowKhz = lowKhz;
        this.highKhz = highKhz;
    }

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

    /** The hop table's channels in this band. */
    int[] channels() {
        List<Integer> channels = new ArrayList<>();
        for (int freq : HOP_TABLE) {
            if (freq >= lowKhz && freq <= highKhz) {
                channels.add(freq);
            }
        }
        return channels.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public Region toRegion() {
        return Region.valueOf(name());
    }
}
