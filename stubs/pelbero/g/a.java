/*
 * Stand-in for the symbology list of the handheld's built-in scanner SDK, a vendor device library
 * that no registry serves. The device reports a scan's barcode type as the symbology's ordinal.
 */
package pelbero.g;

public enum a {
    UPCA, UPCE, UPCE1, EAN8, EAN13, CODE93, CODE128, GS1_14, GS1_128, GS1_LIMIT, GS1_EXP, CODE32,
    CODABAR, CODE39, CODE11, INTERLEAVED25, DISCRETE25, CHINESE25, MATRIX25, MSI, TRIOPTIC, PDF417,
    MICROPDF417, AZTEC, DATAMATRIX, QRCODE, MAXICODE, POSTAL_ROYALMAIL, POSTAL_PLANET, POSTAL_POSTNET,
    POSTAL_AUSTRALIAN, POSTAL_JAPAN
}
