/*
 * Reader kinds reported by device detection, with UNKNOWN as the fallback value.
 */
package app.rfid;

public enum ReaderModel {
    E710,
    SILION,
    UNKNOWN;
}
