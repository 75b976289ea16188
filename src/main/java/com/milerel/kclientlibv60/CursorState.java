package com.milerel.kclientlibv60;

/**
 * A result being walked: either still on its query (data is the DbQuery) or detached from it
 * (data holds the rows as String[][]), with the record and column counts and the row position.
 */
public class CursorState
{
	public boolean eof;
	public boolean detached;
	public Object data;
	public int recordCount;
	public int columnCount;
	public int position;
}
