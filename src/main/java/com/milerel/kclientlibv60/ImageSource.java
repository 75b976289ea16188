package com.milerel.kclientlibv60;

import pelbero.util.BitmapHolder;

/** An image already there that a barcode is drawn onto. */
public class ImageSource {
    public BitmapHolder bitmapHolder;
}
