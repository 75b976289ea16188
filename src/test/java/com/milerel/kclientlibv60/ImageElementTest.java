package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

import common.ui.ZoomImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageElementTest
{
	@Test
	public void imagesShowFittedZoomableAndWithTheirPressedState() throws Exception
	{
		CMyFormDlg form = FormScreen.start(database(), "IMAGE");
		ImageElement photo = (ImageElement) form.controls.getControl(61);
		ImageView view = (ImageView) photo.imageView;
		FormScreen.waitUntil(() -> view.getDrawable() != null);
		// Fitted into the 100 x 100 view
		assertEquals(100, view.getDrawable().getIntrinsicWidth());
		assertEquals(50, view.getDrawable().getIntrinsicHeight());
		assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
		photo.frame.performClick();
		FormScreen.waitUntil(() -> form.localVariables[0].equals("tapped"));
		assertEquals("tapped", form.localVariables[0]);

		ZoomImageView zoom = (ZoomImageView) ((ImageElement) form.controls.getControl(62)).imageView;
		assertNotNull(zoom.getDrawable());
		zoom.setZoom(2);
		float[] values = new float[9];
		zoom.getImageMatrix().getValues(values);
		assertEquals(5.0f, values[Matrix.MSCALE_X], 0.01f);

		ImageView button = (ImageView) ((ImageElement) form.controls.getControl(63)).imageView;
		StateListDrawable states = (StateListDrawable) button.getBackground();
		assertEquals(Color.RED, ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(0, 0));
		button.setPressed(true);
		assertEquals(Color.GREEN, ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void anImageLoadsFromAContentUri() throws Exception
	{
		String database = database();
		Uri uri = Uri.parse("content://photos/1");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
			.registerInputStreamSupplier(uri, () -> open(new File(new File(database).getParentFile(), "pressed.png")));
		CMyFormDlg form = FormScreen.start(database, "IMAGE");
		ImageElement photo = (ImageElement) form.controls.getControl(61);
		photo.setImagePath(uri.toString());
		ImageView view = (ImageView) photo.imageView;
		FormScreen.waitUntil(() -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 20);
		assertEquals(20, view.getDrawable().getIntrinsicWidth());
		assertEquals(uri.toString(), photo.getValue());
	}

	// The design with photo.png (40 x 20, red) and pressed.png (20 x 10, green) in its folder
	static String database() throws Exception
	{
		String database = FormScreen.database("controls.sql");
		FormScreen.image(new File(database).getParentFile(), "photo.png", 40, 20, 0xFF0000);
		FormScreen.image(new File(database).getParentFile(), "pressed.png", 20, 10, 0x00FF00);
		return database;
	}

	static FileInputStream open(File file)
	{
		try
		{
			return new FileInputStream(file);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
