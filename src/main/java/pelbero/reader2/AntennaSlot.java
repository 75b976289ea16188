package pelbero.reader2;

/** How many antennas a reader handle drives: ordinal() + 1. */
public enum AntennaSlot {
    SLOT_1, SLOT_2, SLOT_3, SLOT_4;

    public static AntennaSlot of(int antennaCount) {
        return values()[antennaCount - 1];
    }
}
