package com.milerel.kclientlibv60;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.AbsoluteLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import pelbero.util.ErrorState;

/**
 * The form screen, the app's start. It opens the design database (the intent's DATABASE path, or
 * design.db in the app's files, made empty when absent), reads the form the intent's FORM names
 * (by name or id; else the first one), makes its controls from their design, lays them out on the
 * screen and runs their events. Scripts reach the form's controls, variables and data through it.
 */
public class CMyFormDlg extends AppCompatActivity implements ContentHost
{
	public static final String EXTRA_DATABASE = "DATABASE";
	public static final String EXTRA_DATA = "DATA";
	public static final String EXTRA_FORM = "FORM";

	// The UI thread's handler, under each name the runtime uses
	public Handler handler;
	public Handler uiHandler;
	public Handler formLock;
	public Handler activity;
	public Handler context;
	public Handler uiContext;

	// The project's table prefix, under each name the controls use
	public String subProjectPrefix = "";
	public String projectPrefix = "";
	public String tablePrefix = "";
	public String settings = "";
	public String theme = "";
	public String baseDir = "";
	public String locale = "";

	// The form's id, under each name the controls use
	public int formId;
	public int projectId;
	public int screenName;

	// The design layout in use: 0 portrait, 1 landscape
	public int layoutIndex;
	public int pageIndex;
	public int page;
	public int orientation;

	// True while an event runs: taps are ignored
	public boolean inputLocked;
	public boolean inputBlocked;
	public boolean acceptTouch;
	public boolean locked;
	public boolean designMode;
	public boolean eventRunning;

	public ControlList controls = new ControlList();
	public String[] localVariables = new String[100];
	public boolean[] localVariablesString = new boolean[100];
	public int currentPlane;
	public int lastPlane;
	public FormControl activeControl;
	public boolean releaseOnClear;
	public AtomicInteger runningTasks = new AtomicInteger();
	// Posted events run here, one at a time
	public ExecutorService events = Executors.newSingleThreadExecutor();
	public AbsoluteLayout content;
	// The form's own place per layout (none: it fills the screen)
	public FieldSlot[] slots;
	float density;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = uiHandler = formLock = activity = context = uiContext = new Handler(Looper.getMainLooper());
		CDadosCarregados.mainForm = CDadosCarregados.client = this;
		CDadosCarregados.mainActivity = this;
		density = getResources().getDisplayMetrics().density;
		setLayout(getResources().getConfiguration().orientation);
		Arrays.fill(localVariables, "");

		String path = getIntent().getStringExtra(EXTRA_DATABASE);
		if (path == null)
			path = new File(getFilesDir(), "design.db").getAbsolutePath();
		String data = getIntent().getStringExtra(EXTRA_DATA);
		openDatabase(path, (data == null) ? path : data);

		content = new AbsoluteLayout(this);
		setContentView(content);
		if (readForm(getIntent().getStringExtra(EXTRA_FORM)))
		{
			controls.view = content;
			controls.load(this, formId, 0, true, null, null);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		setLayout(newConfig.orientation);
		controls.relayout();
	}

	@Override
	protected void onDestroy()
	{
		events.shutdownNow();
		super.onDestroy();
	}

	void setLayout(int screenOrientation)
	{
		layoutIndex = pageIndex = page = orientation = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 1 : 0;
	}

	// Opens the design database (made with the schema when new) and sets the shared state
	void openDatabase(String path, String dataPath)
	{
		boolean exists = new File(path).exists();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		if (!exists)
			createSchema(db);
		CDadosCarregados.database = CDadosCarregados.connection = CDadosCarregados.journalConnection = new DbConnection(db);
		CDadosCarregados.connectionId = path;
		CDadosCarregados.dataPath = CDadosCarregados.currentDataPath = dataPath;
		String folder = new File(path).getAbsoluteFile().getParent();
		CDadosCarregados.kFolder = CDadosCarregados.projectFolder = CDadosCarregados.dataFolder = CDadosCarregados.baseDirectory = folder;
		DbQuery query = new DbQuery(CDadosCarregados.database);
		CDadosCarregados.projectName = CUtil.readSystemValue(query, "PRJ_NAME", null);
		query.close();
	}

	// The design database's tables, from the schema shipped with the app
	public static void createSchema(SQLiteDatabase db)
	{
		execScript(db, CMyFormDlg.class.getResourceAsStream("design.sql"));
	}

	// Runs the statements of an SQL script (";" ends one, "--" starts a comment line)
	public static void execScript(SQLiteDatabase db, InputStream script)
	{
		try (Scanner scanner = new Scanner(script, "UTF-8"))
		{
			String text = scanner.useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
			for (String statement : text.split(";"))
				if (!statement.trim().isEmpty())
					db.execSQL(statement);
		}
	}

	// The form by name or id (the first form when none is named), its title and variable kinds
	boolean readForm(String name)
	{
		DbQuery query = new DbQuery(CDadosCarregados.database);
		if (name == null)
			query.execute("Select FRMIDJ, FRMTIT From " + subProjectPrefix + "MFFRM Order By FRMIDJ");
		else
			query.execute("Select FRMIDJ, FRMTIT From " + subProjectPrefix + "MFFRM Where FRMNOM = ? Or FRMIDJ = ?", name, name);
		query.moveFirst();
		if (query.isEof())
		{
			query.close();
			CUtil.showMessage("Error", "Form not found!", this, handler);
			return false;
		}
		formId = projectId = screenName = CUtil.StringToInt(query.getString(0));
		setTitle(query.getString(1));
		query.execute("Select VARIDJ, VARIDV, VARTIP From " + subProjectPrefix + "MFVAR Where VARIDJ = 0 Or VARIDJ = ?", CUtil.IntToString(formId));
		for (query.moveFirst(); !query.isEof(); query.moveNext())
		{
			int index = CUtil.StringToInt(query.getString(1));
			boolean isString = CUtil.StringToInt(query.getString(2)) == 1;
			if (CUtil.StringToInt(query.getString(0)) == 0)
				CDadosCarregados.projectVariables.isString[index] = isString;
			else
				localVariablesString[index] = isString;
		}
		query.close();
		return true;
	}

	// Whether the control has actions for the event
	boolean hasEvent(int controlId, String code)
	{
		DbQuery query = new DbQuery(CDadosCarregados.database);
		query.execute("Select 1 From " + subProjectPrefix + "MFEVT Where EVTIDJ = ? And EVTIDC = ? And EVTCOD = ?",
			CUtil.IntToString(formId), CUtil.IntToString(controlId), code);
		boolean found = query.getRecordCount() > 0;
		query.close();
		return found;
	}

	public void setInputLocked(boolean value)
	{
		inputLocked = inputBlocked = acceptTouch = locked = designMode = eventRunning = value;
	}

	// What a script evaluates on: the project's variables and a fresh error state
	public TempVars newTempVars()
	{
		TempVars vars = new TempVars();
		vars.subProjectPrefix = subProjectPrefix;
		vars.variaveisProject = CDadosCarregados.projectVariables.values;
		vars.variaveisStringProject = CDadosCarregados.projectVariables.isString;
		vars.errorState = new ErrorState();
		vars.errorState.message = vars.errorState.internalCode = "";
		return vars;
	}

	// Writes value to a script target: CTRL(id), VAR(n), LVAR(n) or TVAR(n) (which keeps whether it is text)
	public void assign(String target, String value, boolean isString, TempVars vars)
	{
		target = CUtil.trim(target).toUpperCase();
		int index = CUtil.StringToInt(CUtil.extractArguments("(", CUtil.substringFrom(target, target.indexOf('(')), ")"));
		if (CUtil.startsWith(target, "CTRL("))
			controls.setValue(index, value);
		else if (CUtil.startsWith(target, "VAR("))
			CDadosCarregados.projectVariables.values[index] = value;
		else if (CUtil.startsWith(target, "LVAR("))
			localVariables[index] = value;
		else if (CUtil.startsWith(target, "TVAR(") && vars != null)
		{
			vars.m_variaveis[index] = value;
			vars.m_variaveisString[index] = isString;
		}
	}

	public String CalculaExpressaoStr(String expression, TempVars vars)
	{
		return new ExpressionEvaluator(this).evaluateString(expression, vars, 1, 1, null, true, false, "", null, 0, null, 0);
	}

	// A Looper row's defaults: its lists load their items again (their queries may read the row's
	// values), the last first when order is 1
	public void runRowDefaults(boolean all, int from, int to, int order, ControlList row)
	{
		for (int i = 0; i < row.listCount; i++)
			ControlList.loadData(row.lists[(order == 1) ? row.listCount - 1 - i : i]);
	}

	// A Looper row's formulas: a control with formulaMode 1 takes the value of its design expression
	public void evaluateRow(Object target, int from, int to, ControlList row, java.util.HashMap<?, ?> done, boolean all)
	{
		for (int i = 0; i < row.count; i++)
			if (row.items[i].formulaMode == 1)
				row.items[i].setValue(CalculaExpressaoStr(row.items[i].value, newTempVars()));
	}

	// The index of a variable by its name: a local one of this form, or a project one
	public int findVariableIndex(String name, boolean local, String prefix)
	{
		DbQuery query = new DbQuery(CDadosCarregados.database);
		query.execute("Select VARIDV From " + prefix + "MFVAR Where VARIDJ = ? And VARNOM = ?", local ? CUtil.IntToString(formId) : "0", name);
		query.moveFirst();
		int index = query.isEof() ? -1 : CUtil.StringToInt(query.getString(0));
		query.close();
		return index;
	}

	// A variable's value as an SQL literal: text quoted, a number as it is
	public String getVariableSqlValue(String id, boolean local, boolean temp, TempVars vars)
	{
		int i = CUtil.StringToInt(id);
		String value;
		boolean isString;
		if (temp)
		{
			value = (vars == null) ? "" : vars.m_variaveis[i];
			isString = vars != null && vars.m_variaveisString[i];
		}
		else if (local)
		{
			value = localVariables[i];
			isString = localVariablesString[i];
		}
		else
		{
			value = (vars == null) ? CDadosCarregados.projectVariables.values[i] : vars.variaveisProject[i];
			isString = (vars == null) ? CDadosCarregados.projectVariables.isString[i] : vars.variaveisStringProject[i];
		}
		return sqlValue(value, isString);
	}

	// A value as an SQL literal: text quoted, a number as it is ("" is 0)
	static String sqlValue(String value, boolean isString)
	{
		if (isString)
			return "'" + value.replace("'", "''") + "'";
		return value.equals("") ? "0" : value;
	}

	// The sum of column (1-based) over the rows of the control with this name or id
	public double sumColumn(String control, int column)
	{
		int id = controls.findControlIndex(control);
		FormControl c = controls.getControl((id < 0) ? CUtil.StringToInt(control) : id);
		double sum = 0;
		for (int i = 0; c != null && i < c.getCount(); i++)
		{
			ControlList row = c.getRow(i);
			if (row != null && column >= 1 && column <= row.count)
				sum += CUtil.StringToDouble(row.items[column - 1].getValue());
		}
		return sum;
	}

	static final java.util.List<String> OPERATORS = Arrays.asList("=", "<>", "<", ">", "<=", ">=", "LIKE");

	// Whether the project's data holds a row of table that meets every rule (column, operator, value)
	public boolean lookupRecord(String table, int rules, String[] columns, String[] operators, boolean[] numeric, String[] values, String prefix)
	{
		DbConnection connection = new DbConnection();
		if (!connection.open(prefix, table, "", true))
			return false;
		String q = connection.quoteNames ? "\"" : "";
		StringBuilder sql = new StringBuilder("Select 1 From " + q + table + q);
		for (int i = 0; i < rules; i++)
		{
			String operator = CUtil.trim(operators[i]).toUpperCase();
			sql.append((i == 0) ? " Where " : " And ").append(q).append(columns[i]).append(q)
				.append(' ').append(OPERATORS.contains(operator) ? operator : "=").append(" ?");
		}
		DbQuery query = new DbQuery(connection);
		boolean found = query.execute(sql.toString(), Arrays.copyOf(values, rules)) && query.getRecordCount() > 0;
		query.close();
		connection.FreeConnection();
		return found;
	}

	// The form's area, which holds an embedded camera preview
	public android.view.ViewGroup getContentLayout() { return content; }

	// A scan: its data goes to target, its type to typeTarget
	public void RunOnScanned(String target, String data, String typeTarget, String type, boolean suffix, String lockTag, String unlockTag)
	{
		assign(target, data, true, null);
		assign(typeTarget, type, true, null);
	}

	public void handleScan(String target, String data, String typeTarget, String type, boolean suffix, String lockTag, String unlockTag)
	{
		RunOnScanned(target, data, typeTarget, type, suffix, lockTag, unlockTag);
	}

	public void sendScanData(String target, String data, String typeTarget, String type, boolean suffix, String lockTag, String unlockTag)
	{
		RunOnScanned(target, data, typeTarget, type, suffix, lockTag, unlockTag);
	}

	// The control a long press picked, under each name the controls use
	public void setActiveControl(FormControl control) { activeControl = control; }

	public void setSelectedControl(FormControl control) { setActiveControl(control); }

	public void setLongClickControl(FormControl control) { setActiveControl(control); }

	public void handleLongPress(FormControl control) { setActiveControl(control); }

	public void notifyLongPress(FormControl control) { setActiveControl(control); }

	public void beginDrag(FormControl control) { setActiveControl(control); }

	// Form units (dp) to pixels, on axis 1 (x, width) or 2 (y, height)
	public int scaleCoordinate(int value, int axis) { return Math.round(value * density); }

	public int scale(int value, int axis) { return scaleCoordinate(value, axis); }

	public int toDevice(int value, int axis) { return scaleCoordinate(value, axis); }

	public int toPixels(int value, int axis) { return scaleCoordinate(value, axis); }

	public int convertCoord(int value, int axis) { return scaleCoordinate(value, axis); }

	public int scaleDimension(int value, int axis) { return scaleCoordinate(value, axis); }

	public int scaleValue(int value, int axis) { return scaleCoordinate(value, axis); }

	public int fromDevice(int pixels, int axis) { return Math.round(pixels / density); }

	public int toDips(int pixels, int axis) { return fromDevice(pixels, axis); }

	public int fromPixels(int pixels, int axis) { return fromDevice(pixels, axis); }

	// A first-layout (portrait) value in the second layout (landscape), by the screen's sides
	public int scaleX(int value)
	{
		android.util.DisplayMetrics m = getResources().getDisplayMetrics();
		return value * Math.max(m.widthPixels, m.heightPixels) / Math.max(1, Math.min(m.widthPixels, m.heightPixels));
	}

	public int scaleY(int value)
	{
		android.util.DisplayMetrics m = getResources().getDisplayMetrics();
		return value * Math.min(m.widthPixels, m.heightPixels) / Math.max(1, Math.max(m.widthPixels, m.heightPixels));
	}

	public int convertX(int value) { return scaleX(value); }

	public int convertY(int value) { return scaleY(value); }

	public int horizontalSizeOf(int value) { return scaleX(value); }

	public int verticalSizeOf(int value) { return scaleY(value); }

	// A font size in points to pixels
	public int scaleFontSize(int size)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
	}

	public int scaleFont(int size) { return scaleFontSize(size); }
}
