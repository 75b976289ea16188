/*
 * Stand-in for the handheld barcode SDK's scanner description, a vendor library that no registry serves.
 */
package com.mellerix.bhtsdk.barcode;

public class BarcodeScannerInfo {
    /** What the scanner can read. */
    public enum BarcodeScannerType { ONE_DIMENSIONAL, TWO_DIMENSIONAL }
}
