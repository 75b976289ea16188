package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.util.BitmapHolder;

@RunWith(RobolectricTestRunner.class)
public class BarcodeImageTest
{
	static BarcodeImage image(int type)
	{
		BarcodeImage image = new BarcodeImage() {};
		image.barcodeType = type;
		return image;
	}

	@Test
	public void sizesTheBitmapBySymbologyAndMargins()
	{
		BitmapHolder holder = new BitmapHolder();
		BarcodeImage code39 = image(3);
		// "AB-1", "a" (two symbols), start and stop: 8 symbols of 7 narrow and 3 wide modules
		code39.configure("AB-1a", 2, 40, null, holder, 0, 5, 3, 0, 0, -1, 3);
		assertEquals(8 * (2 * 7 + 6 * 3), code39.getWidth());
		assertEquals(code39.getWidth() + 10, holder.bitmap.getWidth());
		assertEquals(46, holder.bitmap.getHeight());
		assertEquals(Color.WHITE, holder.bitmap.getPixel(0, 0));

		BarcodeImage code93 = image(6);
		code93.configure("AB", 1, 20, null, holder, 0, 0, 0, 300, 30, -1, 1);
		assertEquals(6 * 9 + 1, code93.getWidth());
		assertEquals(300, holder.bitmap.getWidth());
		assertEquals(30, holder.bitmap.getHeight());

		BarcodeImage codabar = image(0);
		codabar.configure("12", 1, 20, null, holder, 0, 0, 0, 0, 0, -1, 2);
		assertEquals("A12B", codabar.text);
		assertEquals(2 * (5 + 3 * 2) + 2 * (6 + 2 * 2), codabar.getWidth());

		ImageSource source = new ImageSource();
		source.bitmapHolder = new BitmapHolder();
		source.bitmapHolder.bitmap = Bitmap.createBitmap(50, 10, Bitmap.Config.ARGB_8888);
		Bitmap drawn = holder.bitmap;
		BarcodeImage ean = image(5);
		ean.configure("123", 1, 10, source, holder, 0, 0, 0, 0, 0, -1, 1);
		assertEquals(95, ean.getWidth());
		assertSame(source.bitmapHolder.bitmap, ean.bitmap);
		assertSame(drawn, holder.bitmap);
	}
}
