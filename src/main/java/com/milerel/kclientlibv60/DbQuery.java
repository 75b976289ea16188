package com.milerel.kclientlibv60;

import android.database.Cursor;

/**
 * A statement run on an open connection and its result rows, read one row at a time. getString
 * never gives null. A failed statement leaves its text in error (and errorMessage).
 */
public class DbQuery
{
	final DbConnection connection;
	Cursor cursor;
	public String error = "";
	public String errorMessage = "";

	public DbQuery(DbConnection connection)
	{
		this.connection = connection;
	}

	// Runs sql with its ? values; true when it ran
	public boolean execute(String sql, String... args)
	{
		close();
		try
		{
			cursor = connection.handle.rawQuery(sql, args);
			cursor.getCount();
			error = errorMessage = "";
			return true;
		}
		catch (Exception e)
		{
			cursor = null;
			error = errorMessage = CUtil.exceptionText(e);
			return false;
		}
	}

	public boolean open(String sql, String... args) { return execute(sql, args); }

	public void moveFirst()
	{
		if (cursor != null)
			cursor.moveToFirst();
	}

	public void moveNext()
	{
		if (cursor != null)
			cursor.moveToNext();
	}

	public boolean isEof()
	{
		return cursor == null || cursor.isAfterLast() || cursor.getCount() == 0;
	}

	public boolean isEOF() { return isEof(); }

	public boolean atEnd() { return isEof(); }

	public int getRecordCount() { return (cursor == null) ? 0 : cursor.getCount(); }

	public int rowCount() { return getRecordCount(); }

	public int getRowCount() { return getRecordCount(); }

	public int getColumnCount() { return (cursor == null) ? 0 : cursor.getColumnCount(); }

	public String getString(int column)
	{
		if (isEof() || cursor.isBeforeFirst() || column < 0 || column >= cursor.getColumnCount())
			return "";
		String value = cursor.getString(column);
		return (value == null) ? "" : value;
	}

	public void close()
	{
		if (cursor != null)
			cursor.close();
		cursor = null;
	}
}
