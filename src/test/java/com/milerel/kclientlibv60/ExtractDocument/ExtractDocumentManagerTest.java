package com.milerel.kclientlibv60.ExtractDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtractDocumentManagerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A photo of a white sheet, tilted, on a dark table; its corners (80,50) (320,70) (300,250) (60,230)
	File photo() throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(48, 48, 48));
		Path sheet = new Path();
		sheet.moveTo(80, 50);
		sheet.lineTo(320, 70);
		sheet.lineTo(300, 250);
		sheet.lineTo(60, 230);
		sheet.close();
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		canvas.drawPath(sheet, paint);
		File file = folder.newFile("photo.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	ExtractDocumentManager start(String source, File destination, int format)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtractDocumentManager.class)
			.putExtra("SOURCE_FILE", source).putExtra("DESTINATION_FILE", destination.getPath()).putExtra("DESTINATION_FORMAT", format);
		return Robolectric.buildActivity(ExtractDocumentManager.class, intent).setup().get();
	}

	static void idleUntil(ExtractDocumentManager screen, boolean cornersFound) throws InterruptedException
	{
		for (int i = 0; i < 2000 && !screen.isFinishing() && (screen.nextButton.getVisibility() == View.VISIBLE) != cornersFound; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void cropsAndStraightensTheSheetAndSavesItAsPng() throws Exception
	{
		File result = new File(folder.getRoot(), "sheet.png");
		ExtractDocumentManager screen = start(photo().getPath(), result, 5);
		idleUntil(screen, true);
		assertEquals(View.VISIBLE, screen.cornerTopLeft.getVisibility());
		screen.nextButton.performClick();
		screen.acceptButton.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		Bitmap sheet = BitmapFactory.decodeFile(result.getPath());
		// the sheet's longer sides: about 241 by 181 pixels
		assertEquals(241, sheet.getWidth(), 8);
		assertEquals(181, sheet.getHeight(), 8);
		assertEquals(Color.WHITE, sheet.getPixel(sheet.getWidth() / 2, sheet.getHeight() / 2));
		assertTrue(Color.red(sheet.getPixel(sheet.getWidth() / 4, sheet.getHeight() / 4)) > 200);
	}

	@Test
	public void cancelAndAnUnreadablePhotoEndWithoutAResult() throws Exception
	{
		ExtractDocumentManager screen = start(photo().getPath(), new File(folder.getRoot(), "out.png"), 5);
		idleUntil(screen, true);
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		ExtractDocumentManager missing = start(new File(folder.getRoot(), "none.png").getPath(), new File(folder.getRoot(), "out.png"), 5);
		idleUntil(missing, true);
		assertTrue(missing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
		assertNotNull(shadowOf(missing).getResultIntent().getStringExtra("ERRORMSG"));
	}
}
