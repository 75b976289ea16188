/*
 * Stand-in for the handheld barcode SDK's decode settings, a vendor library that no registry
 * serves. The settings hold Java's defaults; each enum's id is its position.
 */
package com.mellerix.bhtsdk.barcode;

import java.util.Objects;

public class DecodeSettings {
    public enum InvertMode { DISABLED, AUTO, INVERSION_ONLY;
        public int getId() { return ordinal(); } }

    public enum PointScanMode { DISABLED, ENABLED;
        public int getId() { return ordinal(); } }

    public enum ReverseMode { DISABLED, ENABLED;
        public int getId() { return ordinal(); } }

    /** Decoding several codes on lines under one another, up to three. */
    public static class MultiLineMode {
        public boolean enabled;
        public MultiLineSymbology symbology1st = new MultiLineSymbology();
        public MultiLineSymbology symbology2nd = new MultiLineSymbology();
        public MultiLineSymbology symbology3rd = new MultiLineSymbology();
    }

    public int sameBarcodeIntervalTime;
    public int decodeLevel;
    public InvertMode invertMode = InvertMode.DISABLED;
    public PointScanMode pointScanMode = PointScanMode.DISABLED;
    public ReverseMode reverseMode = ReverseMode.DISABLED;
    public Symbologies symbologies = new Symbologies();
    public MultiLineMode multiLineMode = new MultiLineMode();

    static DecodeSettings requireNonNull(DecodeSettings settings) {
        Objects.requireNonNull(settings, "decode settings must not be null.");
        Objects.requireNonNull(settings.symbologies, "symbologies must not be null.");
        Objects.requireNonNull(settings.multiLineMode, "multiLineMode must not be null.");
        return settings;
    }

    /** A one-dimensional scanner reads no two-dimensional code, so none may be enabled for it. */
    void checkValidity(BarcodeScannerInfo.BarcodeScannerType scannerType) {
        Symbologies s = symbologies;
        boolean twoDimensional = s.qrCode.enabled || s.microQr.enabled || s.sqrc.enabled || s.iqrCode.enabled
                || s.dataMatrix.enabled || s.aztecCode.enabled || s.maxiCode.enabled || s.pdf417.enabled
                || s.microPdf417.enabled;
        if (scannerType == BarcodeScannerInfo.BarcodeScannerType.ONE_DIMENSIONAL && twoDimensional) {
            throw new IllegalArgumentException("A one-dimensional scanner decodes no two-dimensional code.");
        }
    }
}
