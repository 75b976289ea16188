/*
 * Accessors for a barcode result: bounds, corners, type, character count, bytes and text.
 */
package app.scan;

import android.graphics.Point;
import android.graphics.Rect;

public interface BarcodeResult {
    Rect getBounds();

    int getCodeType();

    int getCharCount();

    byte[] getRawBytes();

    Point[] getCorners();

    String getText();
}
