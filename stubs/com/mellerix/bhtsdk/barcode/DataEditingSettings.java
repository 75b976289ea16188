/*
 * Stand-in for the handheld barcode SDK's data editing settings, a vendor library that no registry serves. The
 * settings hold Java's defaults; each enum's id is its position.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

public class DataEditingSettings {
    public enum IncorrectKeyDecode { NONE, ONLY_PUBLIC_DATA;
        public int getId() { return ordinal(); } }

    public enum CorrectKeyDecode { PUBLIC_AND_PRIVATE_DATA, ONLY_PRIVATE_DATA;
        public int getId() { return ordinal(); } }

    /** How a code's data is reported. */
    public static class Editing {
        public boolean reportCheckDigit;
        public boolean addLeadingZero;
        public boolean convertToEan13;
        public boolean convertToUpcA;
        public boolean reportNumberSystemCharacterOfConvertedUpcA;
        public boolean reportStartStopCharacter;
        public boolean convertToUpperCase;
    }

    public static class Sqrc {
        public IncorrectKeyDecode incorrectKeyDecode = IncorrectKeyDecode.NONE;
        public CorrectKeyDecode correctKeyDecode = CorrectKeyDecode.PUBLIC_AND_PRIVATE_DATA;
    }

    public Editing ean13 = new Editing();
    public Editing upcA = new Editing();
    public Editing ean8 = new Editing();
    public Editing upcE = new Editing();
    public Editing code39 = new Editing();
    public Editing codabar = new Editing();
    public Editing itf = new Editing();
    public Editing stf = new Editing();
    public Sqrc sqrc = new Sqrc();

    static DataEditingSettings requireNonNull(DataEditingSettings settings) {
        Objects.requireNonNull(settings, "editing settings must not be null.");
        Objects.requireNonNull(settings.sqrc, "sqrc must not be null.");
        return settings;
    }
}
