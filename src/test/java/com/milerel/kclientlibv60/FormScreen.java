package com.milerel.kclientlibv60;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

/** Test helper: a design database from a script (form.sql by default), and the form screen started on it. */
class FormScreen
{
	static String database() throws Exception
	{
		return database("form.sql");
	}

	// A design database (with its data) from a script and further statements, in a folder of its own
	static String database(String script, String... statements) throws Exception
	{
		File file = new File(java.nio.file.Files.createTempDirectory("design").toFile(), "design.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		CMyFormDlg.createSchema(db);
		CMyFormDlg.execScript(db, FormScreen.class.getResourceAsStream(script));
		for (String statement : statements)
			db.execSQL(statement);
		db.close();
		return file.getAbsolutePath();
	}

	static CMyFormDlg start() throws Exception
	{
		return start(database(), "MAIN");
	}

	static CMyFormDlg start(String database, String form) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class)
			.putExtra(CMyFormDlg.EXTRA_DATABASE, database).putExtra(CMyFormDlg.EXTRA_FORM, form);
		CMyFormDlg screen = Robolectric.buildActivity(CMyFormDlg.class, intent).setup().get();
		// Until the controls' data is loaded
		waitUntil(screen.events.submit(() -> { })::isDone);
		return screen;
	}

	// Runs the UI thread (events run on the form's thread) until done holds, for two seconds at most
	static void waitUntil(java.util.function.BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(CMyFormDlg form, int control, String text) throws Exception
	{
		waitUntil(() -> form.controls.getControlValue("" + control).equals(text));
		org.junit.Assert.assertEquals(text, form.controls.getControlValue("" + control));
	}

	// A PNG image of one colour in the folder
	static void image(File folder, String name, int width, int height, int rgb) throws Exception
	{
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, rgb);
		javax.imageio.ImageIO.write(image, "png", new File(folder, name));
	}

	// The separator between the operands of an operator of kind (1 arithmetic, 2 argument,
	// 3 comparison, 4 AND/OR) at a nesting level
	static String s(int kind, int level)
	{
		return "\u0011" + kind + CUtil.zeroPad(level, 2);
	}
}
