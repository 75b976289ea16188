package com.milerel.kclientlibv60;

import android.app.Activity;
import android.graphics.Paint;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import pelbero.util.BoolArrayRef;
import pelbero.util.StringArrayRef;

/**
 * The loaded state the whole forms runtime shares: the open databases, the project's variables,
 * folders, locale values, texts and the running main form. The form screen fills it when it
 * opens its design database.
 */
public class CDadosCarregados
{
	// The ordinal goes to the server: keep the order
	public enum DatabaseType { ODBC, OLEDB }

	/** Project variables VAR(0..999): their values and whether each holds text. */
	public static class Variables
	{
		public String[] values = new String[1000];
		public boolean[] isString = new boolean[1000];

		public Variables()
		{
			Arrays.fill(values, "");
		}
	}

	/** Hands back the handles of connections that are freed. */
	public static class ConnectionPool
	{
		public void release(android.database.sqlite.SQLiteDatabase handle)
		{
			DbConnection.close(handle);
		}
	}

	// The design database (both names), the journal connection of transactions and the pool
	public static DbConnection database;
	public static DbConnection connection;
	public static DbConnection journalConnection;
	public static ConnectionPool connectionPool = new ConnectionPool();
	public static String connectionId = "";

	public static Variables projectVariables = new Variables();

	public static CMyFormDlg mainForm;
	public static CMyFormDlg client;
	public static Activity mainActivity;
	public static String scanResultTarget = "";
	public static String scanTypeTarget = "";
	public static int scannerModuleInstallState;

	public static String cryptKey = "";
	public static String dataPath = "";
	public static String currentDataPath = "";
	public static String productName = "KClient";
	public static String protocolVersionText = "6";
	public static String projectName = "";
	public static String commandLine = "";
	public static int languageId = 1;

	public static String kFolder = "";
	public static String projectFolder = "";
	public static String baseDirectory = "";
	public static String dataFolder = "";

	public static final double PI = Math.PI;
	public static String thousandSeparator = ",";
	public static String decimalSeparator = ".";
	public static String currencySymbol = "$";
	public static int currencyDecimalPlaces = 2;
	public static int keyPressed;
	public static int clickedColumn;

	// Separator of option and event lists ("X1;X18"), under each name the controls use
	public static final String tokenSeparator = ";";
	public static final String separator = tokenSeparator;
	public static final String SEPARATOR = tokenSeparator;
	public static final String delimiter = tokenSeparator;
	public static final String delimiters = tokenSeparator;

	// How the second layout's values are made: 1 and 2 scale the first layout's, 3 keeps its own
	public static int layoutMode = 3;
	public static int scaleMode = 3;
	public static int screenMode = 3;
	public static int textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	public static AtomicInteger activeFills = new AtomicInteger();
	public static boolean formulasEnabled = true;

	// UI texts: 52 No, 54 Yes
	public static String[] texts = new String[100];

	static
	{
		Arrays.fill(texts, "");
		texts[52] = "No";
		texts[54] = "Yes";
	}

	/**
	 * The variables of the project a prefix (a project name and a dot, or "") or a project name stands for; values
	 * stays null for a project that is not loaded.
	 */
	public static void loadProjectVariables(String project, StringArrayRef values, BoolArrayRef isString)
	{
		String name = (project == null) ? "" : (project.endsWith(".") ? CUtil.left(project, project.length() - 1) : project);
		Variables variables = (name.equals("") || name.equals(projectName)) ? projectVariables : null;
		values.value = (variables == null) ? null : variables.values;
		isString.value = (variables == null) ? null : variables.isString;
	}

	public static void getProjectVariables(String project, StringArrayRef values, BoolArrayRef isString)
	{
		loadProjectVariables(project, values, isString);
	}

	/**
	 * Writes a bound variable: without a form the project's VAR(index), with one the form's
	 * LVAR(index). vars, when given, gets the project value too.
	 */
	public static void setVariable(CMyFormDlg form, TempVars vars, int index, String value, boolean notify, boolean isString, String prefix)
	{
		if (form != null)
		{
			if (index >= 0 && index < form.localVariables.length)
			{
				form.localVariables[index] = value;
				form.localVariablesString[index] = isString;
			}
			return;
		}
		StringArrayRef values = new StringArrayRef(null);
		BoolArrayRef strings = new BoolArrayRef(null);
		loadProjectVariables(prefix, values, strings);
		if (values.value == null || index < 0 || index >= values.value.length)
			return;
		values.value[index] = value;
		strings.value[index] = isString;
		if (vars != null && vars.variaveisProject != null)
		{
			vars.variaveisProject[index] = value;
			vars.variaveisStringProject[index] = isString;
		}
	}

	public static void executeEvent(CMyFormDlg form, TempVars vars, int index, String value, boolean notify, boolean isString, String prefix)
	{
		setVariable(form, vars, index, value, notify, isString, prefix);
	}
}
