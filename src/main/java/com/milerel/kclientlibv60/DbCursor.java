package com.milerel.kclientlibv60;

/** A query on the design database, under the name the list box uses. */
public class DbCursor extends DbQuery
{
	public DbCursor(DbConnection connection)
	{
		super(connection);
	}
}
