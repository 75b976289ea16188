package com.honeywell.rfidservice.rfid;

import com.uhf.api.cls.a;

/**
 * The radio regulation a reader follows. A region's position is what the sled stores as its region
 * number (DeviceConfig.deviceNumber).
 */
public enum Region {
    China, NA, Europe, Algeria, ANZ, Bangladesh, Brazil, BruneiDarussalam, Chile, HongKong, India, Indonesia,
    Israel, Korea, Malaysia, Peru, Russian, Singapore, SouthAfrica, Taiwan, Thailand, VenezuelaRB, Vietnam,
    Morocco, Japan, Unknown;

    /** The region of that name, in any case; Unknown for none. */
    public static Region get(String name) {
        for (Region region : values()) {
            if (region.name().equalsIgnoreCase(name)) {
                return region;
            }
        }
        return Unknown;
    }

    public static int toCode(Region region) {
        return region.ordinal();
    }

    public static int indexOf(Region region) {
        return region.ordinal();
    }

    /** The serial UHF module's region of that name; none for Unknown. */
    public a.n toNative() {
        return this == Unknown ? null : a.n.valueOf(name());
    }

    public static Region fromNative(a.n region) {
        return valueOf(region.name());
    }
}
