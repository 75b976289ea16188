package com.milerel.kclientlibv60;

/** The symbology codes of the product, as the scanners' type tables give them. */
public final class SymbologyTable {
    public static final int[] codes = {1, 2, 3, 4, 5, 7, 8, 9, 11, 12, 13, 15, 16, 17, 19, 21, 22, 23, 25, 26, 27,
            30, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 50, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 70, 71, 74, 75, 76,
            101, 103, 106, 107, 108, 109, 110};

    private SymbologyTable() {
    }

    /** Whether code is among the first count entries of list. */
    public static boolean contains(int[] list, int count, int code) {
        for (int i = 0; i < count; i++) {
            if (list[i] == code) return true;
        }
        return false;
    }
}
