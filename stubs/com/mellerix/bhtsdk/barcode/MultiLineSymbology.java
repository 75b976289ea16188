/*
 * Stand-in for the handheld barcode SDK's one line of multi-line decoding, a vendor library that no registry serves. The
 * settings hold Java's defaults; each enum's id is its position.
 */
package com.mellerix.bhtsdk.barcode;

public class MultiLineSymbology {
    public enum MultiLineSymbologyType { NONE, EAN13UPCA, EAN8, UPCE, INTERLEAVED2OF5, STANDARD2OF5, CODABAR, CODE39, CODE93,
        CODE128;
        public int getId() { return ordinal(); } }

    public MultiLineSymbologyType symbologyType = MultiLineSymbologyType.NONE;
    public String firstCharacter;
    public String secondCharacter;
    public String startStopCharacter;
    public int lengthMin;
    public int lengthMax;
    public boolean verifyCheckDigit;
}
