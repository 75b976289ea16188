package com.milerel.kclientlibv60;

import static com.milerel.kclientlibv60.FormScreen.s;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import pelbero.util.StringHolder;

@RunWith(RobolectricTestRunner.class)
public class ExpressionEvaluatorTest
{
	// Separators at level 1: arithmetic, function argument, comparison, AND/OR; arithmetic at level 2
	static final String A = s(1, 1), F = s(2, 1), C = s(3, 1), L = s(4, 1), A2 = s(1, 2);

	CMyFormDlg form;
	ExpressionEvaluator evaluator;
	TempVars vars;
	String[] params = { "r" };

	@Before
	public void start() throws Exception
	{
		form = FormScreen.start();
		evaluator = new ExpressionEvaluator(form);
		vars = form.newTempVars();
	}

	String text(String expression)
	{
		return evaluator.evaluateString(expression, vars, 1, 1, null, true, false, "", null, 0, params, 1);
	}

	String number(String expression)
	{
		return evaluator.evaluateNumeric(expression, vars, 1, 2, null, 0, params, 1);
	}

	boolean condition(String expression)
	{
		return evaluator.evaluateCondition(expression, vars, 1, null, 0, params, 1);
	}

	@Test
	public void operatorsBindByKindAndRunLeftToRightWithParenthesesOneLevelDown()
	{
		// (1 + 2 > 2 AND 0 = 1) OR 2 <> 3: comparisons bind tighter than AND/OR, arithmetic tighter still
		assertTrue(condition("1" + A + "+" + A + "2" + C + ">" + C + "2" + L + "AND" + L + "0" + C + "=" + C + "1" + L + "OR" + L + "2" + C + "<>" + C + "3"));
		// AND and OR go left to right: (1 = 1 OR 1 = 1) AND 0 = 1
		assertFalse(condition("1" + C + "=" + C + "1" + L + "OR" + L + "1" + C + "=" + C + "1" + L + "AND" + L + "0" + C + "=" + C + "1"));
		assertTrue(condition("\"abc\"" + C + "<" + C + "\"abd\""));
		assertEquals("20", number("2" + A + "+" + A + "3" + A + "*" + A + "4"));
		assertEquals("14", number("2" + A + "+" + A + "(3" + A2 + "*" + A2 + "4)"));
		assertEquals("2.5", number("10" + A + "/" + A + "4"));
		assertEquals("1", number("7" + A + "%" + A + "3"));
		// A function's arguments are one level down: LEFT(UPPERCASE("abc") + "d", 2)
		assertEquals("xAB", text("\"x\"" + A + "+" + A + "LEFT(UPPERCASE(\"abc\")" + A2 + "+" + A2 + "\"d\"" + F + "2)"));
	}

	@Test
	public void builtInsOfEachFamily()
	{
		assertEquals("bcd", text("MID(\"abcdef\"" + F + "2" + F + "3)"));
		assertEquals("a+b+c", text("REPLACE(\"a-b-c\"" + F + "\"-\"" + F + "\"+\")"));
		assertEquals("b", text("EXTRACTSTRING(\"a;b;c\"" + F + "2" + F + "\";\")"));
		assertEquals("007", text("COMPLETE(\"7\"" + F + "\"0\"" + F + "3" + F + "1" + F + "0)"));
		assertEquals("20240301", text("ADDDAYS(\"20240228\"" + F + "2)"));
		assertEquals("60", number("DATEDIFF(\"20240101\"" + F + "\"20240301\")"));
		assertEquals("2", text("WDAY(\"20240101\")"));
		assertEquals("20240102000001000", text("DATETIMEADD(\"20240101235959000\"" + F + "\"S\"" + F + "\"2\")"));
		assertEquals("2.35", number("ROUND(2.345" + F + "2)"));
		assertEquals("1024", number("POWER(2" + F + "10)"));
		assertEquals("255", number("HEXTODECIMAL(\"FF\")"));
		assertEquals("101", text("DECIMALTOBIN(5)"));
		assertEquals("2", number("BITAND(6" + F + "3)"));
		assertEquals("aGk=", text("BASE64ENCODE(\"hi\")"));
		assertEquals("pw", text("DECODE(ENCODE(\"pw\"))"));
		assertEquals("1,234.50", text("MASKNUMBER(1234.5" + F + "\"Never\"" + F + "1" + F + "\",\"" + F + "1" + F + "2" + F + "\".\"" + F + "1)"));
		assertEquals("1.2", text("PRJ_VERSION"));
		assertEquals("DEMO", text("PRJ_NAME"));
		CDadosCarregados.database.handle.execSQL("Insert Into MFLBL Values (1, 7, 'Olá')");
		assertEquals("Olá", text("MLTEXT(7)"));
		CDadosCarregados.database.handle.execSQL("Create Table ITEMS (NAME Text)");
		CDadosCarregados.database.handle.execSQL("Insert Into ITEMS Values ('pen')");
		assertEquals("1", text("LOOKUP(TBL(ITEMS)" + F + "COL(NAME)" + F + "=" + F + "\"pen\")"));
		assertEquals("0", text("LOOKUP(TBL(ITEMS)" + F + "COL(NAME)" + F + "=" + F + "\"ink\")"));
	}

	@Test
	public void variablesOfEachScopeAndControls()
	{
		vars.m_variaveis[0] = "t";
		CDadosCarregados.projectVariables.values[1] = "v";
		form.localVariables[2] = "l";
		assertEquals("tvlrHello", text("TVAR(0)" + A + "+" + A + "VAR(1)" + A + "+" + A + "LVAR(2)" + A + "+" + A + "RVAR(0)" + A + "+" + A + "CTRL(1)"));
		CDadosCarregados.projectVariables.values[5] = "42";
		form.localVariables[1] = "hi";
		assertEquals("42hiHello", text("DYN_VAR(\"TOTAL\")" + A + "+" + A + "DYN_LVAR(\"GREETING\")" + A + "+" + A + "DYN_CTRL(\"TITLE\")"));
		// TOTAL is numeric: the comparison is too
		assertTrue(condition("DYN_VAR(\"TOTAL\")" + C + ">" + C + "9"));
	}

	@Test
	public void errorsGiveTheirValueAndAMessage()
	{
		assertEquals("#K_DIVISON_BY_ZERO_K#", number("1" + A + "/" + A + "0"));
		assertEquals("Division By Zero Detected!\r\nPlease contact your software vendor to solve this problem!", message());
		text("\"a\"" + A + "-" + A + "\"b\"");
		assertTrue(message().startsWith("Invalid string operation detected (-)"));
		assertEquals("", text("DYN_CTRL(\"NOPE\")"));
		assertTrue(message().contains("\"NOPE\""));
	}

	static String message()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void yesNoAsksAndWaitsForTheAnswer() throws Exception
	{
		final StringHolder answer = new StringHolder(null);
		Thread script = new Thread(() -> answer.value = text("YESNO(\"YES\"" + F + "\"Order\"" + F + "\"Send it?\")"));
		script.start();
		AlertDialog dialog = null;
		for (int i = 0; i < 300 && (dialog == null || !dialog.isShowing()); i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(10);
		}
		assertEquals("Send it?", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		for (int i = 0; i < 300 && script.isAlive(); i++)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			script.join(10);
		}
		assertEquals("0", answer.value);
	}

	@Test
	public void fieldExpressionsBecomeSqlAndAddTheirTables()
	{
		form.localVariables[1] = "o'k";
		StringHolder sql = new StringHolder("Select ITEMS.NAME FROM ITEMS");
		assertEquals("ORDERS.CUSTOMER = 'o''k' And ITEMS.NAME <> 'Hello'",
			evaluator.convertExpression("FIELD(ORDERS,CUSTOMER) = LVAR(1) And FIELD(ITEMS,NAME) <> CTRL(1)", sql, false, false, "", vars).trim());
		assertEquals("Select ITEMS.NAME FROM ITEMS, ORDERS", sql.value);
		sql.value = "Select 1 From X";
		assertEquals("dbo.\"T\".\"C\"", evaluator.convertExpression("FIELD(T,C)", sql, true, true, "dbo.", vars));
		assertEquals("Select 1 From X, dbo.\"T\" WITH (nolock)", sql.value);
	}
}
