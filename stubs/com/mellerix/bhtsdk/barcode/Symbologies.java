/*
 * Stand-in for the handheld barcode SDK's symbology settings, a vendor library that no registry serves. The
 * settings hold Java's defaults; each enum's id is its position.
 */
package com.mellerix.bhtsdk.barcode;

public class Symbologies {
    public enum SplitModeQr { DISABLED, EDIT, BATCH_EDIT, NON_EDIT;
        public int getId() { return ordinal(); } }

    public enum SplitModeIqr { DISABLED, EDIT, NON_EDIT;
        public int getId() { return ordinal(); } }

    public static class AddOn {
        public boolean enabled;
        public boolean addOn2Digit;
        public boolean addOn5Digit;
        public boolean onlyWithAddOn;
    }

    /** EAN and UPC codes, with their add-on and leading characters. */
    public static class Upc {
        public boolean enabled;
        public AddOn addOn = new AddOn();
        public String firstCharacter;
        public String secondCharacter;
    }

    /** A one-dimensional or stacked code: length range, check digit, start/stop character. */
    public static class Code {
        public boolean enabled;
        public int lengthMin;
        public int lengthMax;
        public boolean verifyCheckDigit;
        public int numberOfCheckDigitVerification;
        public String startStopCharacter;
        public boolean stacked;
    }

    public static class Versions {
        public boolean enabled;
        public int versionMin;
        public int versionMax;
    }

    public static class QrCode {
        public boolean enabled;
        public SplitModeQr splitMode = SplitModeQr.DISABLED;
        public Versions model1 = new Versions();
        public Versions model2 = new Versions();
    }

    public static class IqrCode {
        public boolean enabled;
        public SplitModeIqr splitMode = SplitModeIqr.DISABLED;
        public Versions square = new Versions();
        public Versions rectangle = new Versions();
    }

    public static class CodeNumbers {
        public boolean enabled;
        public int codeNumberMin;
        public int codeNumberMax;
    }

    public static class DataMatrix {
        public boolean enabled;
        public CodeNumbers square = new CodeNumbers();
        public CodeNumbers rectangle = new CodeNumbers();
    }

    public static class Layers {
        public boolean enabled;
        public int layerMin;
        public int layerMax;
    }

    public static class AztecCode {
        public boolean enabled;
        public Layers fullRange = new Layers();
        public Layers compact = new Layers();
    }

    public Upc ean13UpcA = new Upc();
    public Upc ean8 = new Upc();
    public Upc upcE = new Upc();
    public Code itf = new Code();
    public Code stf = new Code();
    public Code codabar = new Code();
    public Code code39 = new Code();
    public Code code93 = new Code();
    public Code code128 = new Code();
    public Code msi = new Code();
    public Code gs1DataBar = new Code();
    public Code gs1DataBarLimited = new Code();
    public Code gs1DataBarExpanded = new Code();
    public Code gs1Composite = new Code();
    public Code microPdf417 = new Code();
    public Code pdf417 = new Code();
    public Code maxiCode = new Code();
    public QrCode qrCode = new QrCode();
    public Versions microQr = new Versions();
    public Versions sqrc = new Versions();
    public IqrCode iqrCode = new IqrCode();
    public DataMatrix dataMatrix = new DataMatrix();
    public AztecCode aztecCode = new AztecCode();
}
