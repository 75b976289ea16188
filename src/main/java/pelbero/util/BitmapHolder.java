package pelbero.util;

import android.graphics.Bitmap;

/** A Bitmap out-parameter. */
public class BitmapHolder {
    public Bitmap bitmap;
}
