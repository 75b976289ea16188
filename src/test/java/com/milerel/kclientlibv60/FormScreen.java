package com.milerel.kclientlibv60;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Test helper: a design database from form.sql, and the form screen started on it. */
class FormScreen
{
	static String database() throws Exception
	{
		File file = File.createTempFile("design", ".db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		CMyFormDlg.createSchema(db);
		CMyFormDlg.execScript(db, FormScreen.class.getResourceAsStream("form.sql"));
		db.close();
		return file.getAbsolutePath();
	}

	static CMyFormDlg start() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMyFormDlg.class)
			.putExtra(CMyFormDlg.EXTRA_DATABASE, database()).putExtra(CMyFormDlg.EXTRA_FORM, "MAIN");
		return Robolectric.buildActivity(CMyFormDlg.class, intent).setup().get();
	}

	// The separator between the operands of an operator of kind (1 arithmetic, 2 argument,
	// 3 comparison, 4 AND/OR) at a nesting level
	static String s(int kind, int level)
	{
		return "\u0011" + kind + CUtil.zeroPad(level, 2);
	}
}
