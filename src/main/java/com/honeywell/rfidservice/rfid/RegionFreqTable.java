package com.honeywell.rfidservice.rfid;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeSet;

/** The serial UHF module's hop channels, in kHz: each region's own, and all of them together. */
public final class RegionFreqTable {
    private static final Map<Region, int[]> TABLES = new EnumMap<>(Region.class);

    /** Every channel of every region, ascending: the order of the frequency flags a sled stores. */
    public static final int[] frequencies;

    static {
        put(Region.China, 920625, 250, 16);
        put(Region.NA, 902750, 500, 50);
        put(Region.Europe, 865700, 600, 4);
        put(Region.Algeria, 865700, 600, 4);
        put(Region.ANZ, 920250, 500, 12);
        put(Region.Bangladesh, 925250, 500, 4);
        put(Region.Brazil, 915250, 500, 25);
        put(Region.BruneiDarussalam, 923250, 500, 4);
        put(Region.Chile, 915250, 500, 25);
        put(Region.HongKong, 920250, 500, 10);
        put(Region.India, 865100, 200, 10);
        put(Region.Indonesia, 923250, 500, 4);
        put(Region.Israel, 915250, 500, 4);
        put(Region.Korea, 917300, 600, 6);
        put(Region.Malaysia, 919250, 500, 8);
        put(Region.Peru, 915250, 500, 25);
        put(Region.Russian, 866300, 600, 3);
        put(Region.Singapore, 920250, 500, 10);
        put(Region.SouthAfrica, 915600, 200, 17);
        put(Region.Taiwan, 922250, 500, 12);
        put(Region.Thailand, 920250, 500, 10);
        put(Region.VenezuelaRB, 922250, 500, 12);
        put(Region.Vietnam, 920250, 500, 6);
        put(Region.Morocco, 867700, 200, 2);
        put(Region.Japan, 916800, 1200, 4);
        TreeSet<Integer> all = new TreeSet<>();
        for (int[] table : TABLES.values()) {
            for (int freq : table) {
                all.add(freq);
            }
        }
        frequencies = all.stream().mapToInt(Integer::intValue).toArray();
    }

    private RegionFreqTable() {
    }

    private static void put(Region region, int first, int step, int count) {
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            table[i] = first + i * step;
        }
        TABLES.put(region, table);
    }

    /** The region's channels, a new array each call; none for Unknown. */
    public static int[] get(Region region) {
        int[] table = TABLES.get(region);
        return table == null ? new int[0] : table.clone();
    }
}
