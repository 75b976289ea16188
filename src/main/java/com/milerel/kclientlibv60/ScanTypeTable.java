package com.milerel.kclientlibv60;

/** Barcode types that the built-in scanner reports, as symbology codes of the product. */
public final class ScanTypeTable {
    /** By the device's type, the ordinal of its symbology (pelbero.g.a). */
    private static final int[] codes = {3, 4, 108, 2, 1, 25, 23, 37, 34, 38, 39, 103, 19, 13, 26, 15, 16, 68, 17, 21,
            71, 33, 36, 74, 40, 41, 42, 106, 62, 61, 65, 66};

    private ScanTypeTable() {
    }

    /** The code of a device type; an unknown type comes back negated. Both engine generations use one table. */
    public static int toScanType(int deviceType, boolean legacy) {
        return deviceType >= 0 && deviceType < codes.length ? codes[deviceType] : -deviceType;
    }
}
