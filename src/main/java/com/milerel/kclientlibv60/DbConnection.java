package com.milerel.kclientlibv60;

import android.database.sqlite.SQLiteDatabase;

/**
 * A connection to a local SQLite database: the design database, the project's data (at
 * CDadosCarregados.dataPath) or a transaction's own. It runs one statement at a time, can hand its
 * rows over, and holds a transaction. The last error is in errorCode and in errorText (and the
 * other error names the controls read).
 */
public class DbConnection
{
	public SQLiteDatabase handle;
	public boolean pooled;
	public int errorCode;
	public String errorText = "";
	public String errorMessage = "";
	public String lastError = "";
	public String error = "";
	// SQLite takes quoted names, has no table hints and pages with LIMIT and OFFSET
	public boolean quoteNames = true;
	public boolean quoteIdentifiers = true;
	public boolean noLock;
	public boolean useNoLock;
	public boolean usesPaging = true;
	public String tablePrefix = "";
	public String schemaPrefix = "";
	public DbQuery results;
	String path = "";

	public DbConnection()
	{
	}

	// A connection on a database handle that is already open
	public DbConnection(SQLiteDatabase handle)
	{
		this.handle = handle;
		this.pooled = true;
	}

	public void initialize()
	{
		FreeConnection();
		setError(0, "");
	}

	void setError(int code, String text)
	{
		errorCode = code;
		errorText = errorMessage = lastError = error = text;
	}

	/**
	 * Opens the database file at dataPath ("" for the project's data); the credentials of a local
	 * file are not checked. With connect false it opens on ReConnect.
	 */
	public boolean start(String dataPath, String credentials, String options, boolean connect)
	{
		path = (dataPath == null || dataPath.equals("")) ? CDadosCarregados.dataPath : dataPath;
		return !connect || ReConnect();
	}

	// The project's data, for a table given by owner and name or by its alias
	public boolean open(String owner, String table, String alias, boolean connect)
	{
		return start("", "", "", connect);
	}

	public boolean connect(String owner, String table, String alias, boolean connect) { return open(owner, table, alias, connect); }

	public boolean openTables(String owner, String table, String alias, boolean connect) { return open(owner, table, alias, connect); }

	public boolean ReConnect()
	{
		FreeConnection();
		try
		{
			handle = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
			pooled = false;
			setError(0, "");
			return true;
		}
		catch (Exception e)
		{
			setError(-1, "Error opening the database (" + path + ")!\r\n" + CUtil.exceptionText(e));
			return false;
		}
	}

	public void setBusyTimeout(int ms)
	{
		DbQuery query = new DbQuery(this);
		query.execute("pragma busy_timeout = " + ms);
		query.close();
	}

	boolean transaction(int step)
	{
		try
		{
			if (step == 0)
				handle.beginTransaction();
			else
			{
				if (step == 1)
					handle.setTransactionSuccessful();
				handle.endTransaction();
			}
			setError(0, "");
			return true;
		}
		catch (Exception e)
		{
			setError(-2, CUtil.exceptionText(e));
			return false;
		}
	}

	public boolean begin(String name) { return transaction(0); }

	public boolean commit(String name) { return transaction(1); }

	public boolean rollback(String name) { return transaction(2); }

	public void FreeConnection()
	{
		if (results != null)
			results.close();
		results = null;
		if (!pooled)
			close(handle);
		handle = null;
	}

	// Closes a handle; a transaction still open on it is rolled back
	static void close(SQLiteDatabase handle)
	{
		if (handle != null && handle.isOpen())
		{
			if (handle.inTransaction())
				handle.endTransaction();
			handle.close();
		}
	}

	public boolean Execute(String sql)
	{
		if (results != null)
			results.close();
		results = new DbQuery(this);
		if (results.execute(sql))
			return true;
		setError(-3, results.error);
		return false;
	}

	public int GetRecordCount() { return (results == null) ? 0 : results.getRecordCount(); }

	public int GetColumnCount() { return (results == null) ? 0 : results.getColumnCount(); }

	public void MoveFirst() { results.moveFirst(); }

	public void MoveNext() { results.moveNext(); }

	public boolean IsEOF() { return results == null || results.isEof(); }

	public String GetFieldValueString(int column) { return (results == null) ? "" : results.getString(column); }

	// All rows of the result as String[row][column], so the connection can be freed
	public Object detachData()
	{
		String[][] rows = new String[GetRecordCount()][GetColumnCount()];
		results.moveFirst();
		for (int r = 0; r < rows.length; r++, results.moveNext())
			for (int c = 0; c < rows[r].length; c++)
				rows[r][c] = results.getString(c);
		return rows;
	}
}
