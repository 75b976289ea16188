package com.milerel.kclientlibv60;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;

import pelbero.util.BoolArrayRef;
import pelbero.util.IntRef;
import pelbero.util.StringArrayRef;
import pelbero.util.StringHolder;
import pelbero.util.UiAction;
import pelbero.xml.XmlCodec;

// Evaluates form expressions (conditions, arithmetic and string functions)
// and converts field expressions into SQL text.
public class ExpressionEvaluator
{
	static final String separator = String.valueOf((char)17);
	
	CMyFormDlg form;
	Handler handler;

	public ExpressionEvaluator(CMyFormDlg form)
	{
		this.form = form;
		handler = this.form.handler;
	}

	public ExpressionEvaluator(CMyFormDlg form, Handler handler)
	{
		this.form = form;
		this.handler = handler;
	}

	void addSelectColumn(StringHolder sql, String fieldOrExpression, boolean addQuotes, boolean nolock, String prefix)
	{
		if (sql == null)
			return;
		String sql_ = sql.value.toUpperCase();
		String fieldName = fieldOrExpression.toUpperCase();
		int posFROM = sql_.indexOf(" FROM ");
		int lastPosFROM = 0;
		// find the position of the last " FROM "
		while (posFROM >= 0)
		{
			lastPosFROM = posFROM;
			posFROM = sql_.indexOf(" FROM ", posFROM + 1);
		}
		if (addQuotes)
		{
			String fieldName_ = "\"" + fieldName + "\"";
			int pos = sql_.indexOf(fieldName_, lastPosFROM + 1);
			if (pos < 0)
			{
				if (nolock)
					sql.value += ", " + prefix + "\"" + fieldOrExpression + "\" WITH (nolock)";
				else
					sql.value += ", " + prefix + "\"" + fieldOrExpression + "\"";
			}
		}
		else
		{
			String fieldName_ = " " + fieldName;
			int pos = sql_.indexOf(fieldName_, lastPosFROM + 1);
			if (pos < 0)
			{
				fieldName_ = "," + fieldName;
				pos = sql_.indexOf(fieldName_, lastPosFROM + 1);
				if (pos < 0)
				{
					fieldName_ = "." + fieldName;
					pos = sql_.indexOf(fieldName_, lastPosFROM + 1);
				}
				if (pos < 0)
				{
					if (nolock)
						sql.value += ", " + prefix + fieldOrExpression + " WITH (nolock)";
					else
						sql.value += ", " + prefix + fieldOrExpression;
				}
			}
		}
	}

	public boolean evaluateCondition(String condition, TempVars vars, int idInEvaluation,
		CursorState columns[], int numColumns, String params[], int numParams)
	{
		if (condition.equals(""))
			return false;
		
		String condition_ = condition.replace(separator + "\r\n" + separator, "");
		condition_ = condition_.replace(separator + "\t" + separator, "");
		String separator1;
		if (idInEvaluation < 10)
			separator1 = separator + "40" + CUtil.intToString(idInEvaluation);
		else
			separator1 = separator + "4" + CUtil.intToString(idInEvaluation);
		CMyToken token = new CMyToken(condition_, separator1);
		boolean firstPass = true;
		String lastValue = "";
		while (true)
		{
			if (firstPass)
			{
				lastValue = token.GetNextToken();
				firstPass = false;
			}
			if (!token.HasTokens())
				break;
			String operation = token.GetNextToken();
			String value;
			if (token.HasTokens())
				value = token.GetNextToken();
			else
				value = "";
			boolean b1 = CUtil.StringToInt(evaluateComparison(lastValue, vars, idInEvaluation, columns, numColumns, params, numParams)) != 0;
			boolean b2 = CUtil.StringToInt(evaluateComparison(value, vars, idInEvaluation, columns, numColumns, params, numParams)) != 0;
			if (operation.equalsIgnoreCase("AND"))
			{
				if (b1 && b2)
					lastValue = "1";
				else
					lastValue = "0";
			}
			else if (operation.equalsIgnoreCase("OR"))
			{
				if (b1 || b2)
					lastValue = "1";
				else
					lastValue = "0";
			}
		}
		return CUtil.StringToInt(evaluateComparison(lastValue, vars, idInEvaluation, columns, numColumns, params, numParams)) != 0;
	}

	String evaluateComparison(String string, TempVars vars, int idInEvaluation,
		CursorState columns[], int numColumns, String params[], int numParams)
	{
		if (string.equals(""))
			return "";
		
		String separator1;
		if (idInEvaluation < 10)
			separator1 = separator + "30" + CUtil.intToString(idInEvaluation);
		else
			separator1 = separator + "3" + CUtil.intToString(idInEvaluation);
		CMyToken token = new CMyToken(string, separator1);
		boolean firstPass = true;
		String operation, value1 = "", value2, s = "", s2 = "";
		boolean areNumeric;
		double n1 = 0, n2 = 0;
		while (true)
		{
			if (firstPass)
			{
				value1 = token.GetNextToken();
				firstPass = false;
			}

			areNumeric = isNumericOperand(value1, vars, idInEvaluation);

			if (!token.HasTokens())
				break;
			operation = token.GetNextToken();
			if (token.HasTokens())
				value2 = token.GetNextToken();
			else
				value2 = "";

			if (areNumeric)
			{
				//compare numbers
				n1 = CUtil.StringToDouble(evaluateNumeric(value1, vars, idInEvaluation, 2, columns, numColumns, params, numParams));
				n2 = CUtil.StringToDouble(evaluateNumeric(value2, vars, idInEvaluation, 2, columns, numColumns, params, numParams));
			}
			else
			{
				//compare strings
				s = evaluateString(value1, vars, idInEvaluation, 1, null, true, false, "", columns, numColumns, params, numParams);
				s2 = evaluateString(value2, vars, idInEvaluation, 1, null, true, false, "", columns, numColumns, params, numParams);
			}
				
			if (operation.equals(">"))
			{
				if (areNumeric)
				{
					if (n1 > n2)
						value1 = "1";
					else
						value1 = "0";
				}
				else
				{
					if (s.compareTo(s2) > 0)
						value1 = "1";
					else
						value1 = "0";
				}
			}
			else if (operation.equals("<"))
			{
				if (areNumeric)
				{
					if (n1 < n2)
						value1 = "1";
					else
						value1 = "0";
				}
				else
				{
					if (s.compareTo(s2) < 0)
						value1 = "1";
					else
						value1 = "0";
				}
			}
			else if (operation.equals(">="))
			{
				if (areNumeric)
				{
					if (n1 >= n2)
						value1 = "1";
					else
						value1 = "0";
				}
				else
				{
					if (s.compareTo(s2) >= 0)
						value1 = "1";
					else
						value1 = "0";
				}
			}
			else if (operation.equals("<="))
			{
				if (areNumeric)
				{
					if (n1 <= n2)
						value1 = "1";
					else
						value1 = "0";
				}
				else
				{
					if (s.compareTo(s2) <= 0)
						value1 = "1";
					else
						value1 = "0";
				}
			}
			else if (operation.equals("="))
			{
				if (areNumeric)
				{
					if (n1 == n2)
						value1 = "1";
					else
						value1 = "0";
				}
				else
				{
					if (s.compareTo(s2) == 0)
						value1 = "1";
					else
						value1 = "0";
				}
			}
			else if (operation.equals("<>"))
			{
				if (areNumeric)
				{
					if (n1 != n2)
						value1 = "1";
					else
						value1 = "0";
				}
				else
				{
					if (s.compareTo(s2) != 0)
						value1 = "1";
					else
						value1 = "0";
				}
			}
			else
				CUtil.showMessage("Error", "Invalid boolean operation detected (" + operation + ")!\r\nPlease contact your software vendor to solve this problem!", this.form, handler);
		}
		if (areNumeric)
			return evaluateNumeric(value1, vars, idInEvaluation, 3, columns, numColumns, params, numParams);
		return evaluateString(value1, vars, idInEvaluation, 3, null, true, false, "", columns, numColumns, params, numParams);
	}

	public String evaluateNumeric(String string, TempVars vars, int idInEvaluation, int numberOfTokens,
		CursorState columns[], int numColumns, String params[], int numParams)
	{
		if (string.equals(""))
			return "0";
		if (string.equals("0") || string.equals("1") || string.equals("2"))
			return string; //increase speed

		if (string.contains(separator))
		{
			string = string.replace(separator + "\r\n" + separator, "");
			string = string.replace(separator + "\t" + separator, "");
			String separator1;
			if (idInEvaluation < 10)
				separator1 = separator + "10" + CUtil.intToString(idInEvaluation);
			else
				separator1 = separator + "1" + CUtil.intToString(idInEvaluation);
			CMyToken token = new CMyToken(string, separator1);
			boolean firstPass = true;
			String operation, value1 = "", value2;
			while (true)
			{
				if (firstPass)
				{
					value1 = token.GetNextToken();
					firstPass = false;
				}
				if (!token.HasTokens())
					break;
				operation = token.GetNextToken();
				if (token.HasTokens())
					value2 = token.GetNextToken();
				else
					value2 = "";
				if (operation.equals("+"))
				{
					value1 = evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
					value2 = evaluateToken(value2, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
					if (value1.indexOf('.') < 0 && value1.indexOf('e') < 0 && value1.indexOf('E') < 0 &&
						value2.indexOf('.') < 0 && value2.indexOf('e') < 0 && value2.indexOf('E') < 0 &&
						value1.length() < 5 && value2.length() < 5)
						value1 = CUtil.intToString(CUtil.StringToInt(value1) + CUtil.StringToInt(value2));
					else
						value1 = CUtil.DoubleToString(CUtil.StringToDouble(value1) + CUtil.StringToDouble(value2), 30, 10);
				}
				else if (operation.equals("-"))
				{
					value1 = evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
					value2 = evaluateToken(value2, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
					if (value1.indexOf('.') < 0 && value1.indexOf('e') < 0 && value1.indexOf('E') < 0 &&
							value2.indexOf('.') < 0 && value2.indexOf('e') < 0 && value2.indexOf('E') < 0 &&
							value1.length() < 5 && value2.length() < 5)
							value1 = CUtil.intToString(CUtil.StringToInt(value1) - CUtil.StringToInt(value2));
						else
							value1 = CUtil.DoubleToString(CUtil.StringToDouble(value1) - CUtil.StringToDouble(value2), 30, 10);
				}
				else if (operation.equals("*"))
				{
					value1 = evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
					value2 = evaluateToken(value2, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
					if (value1.indexOf('.') < 0 && value1.indexOf('e') < 0 && value1.indexOf('E') < 0 &&
							value2.indexOf('.') < 0 && value2.indexOf('e') < 0 && value2.indexOf('E') < 0 &&
							value1.length() < 5 && value2.length() < 5)
							value1 = CUtil.intToString(CUtil.StringToInt(value1) * CUtil.StringToInt(value2));
						else
							value1 = CUtil.DoubleToString(CUtil.StringToDouble(value1) * CUtil.StringToDouble(value2), 30, 10);
				}
				else if (operation.equals("/"))
				{
					double double1 = CUtil.StringToDouble(evaluateToken(value2, vars, idInEvaluation, numberOfTokens,
							null, true, false, "", columns, numColumns, params, numParams));
					if (double1 == 0)
					{
						CUtil.showMessage("Error", "Division By Zero Detected!\r\nPlease contact your software vendor to solve this problem!", this.form, handler);
						return "#K_DIVISON_BY_ZERO_K#";
					}
					else
						value1 = CUtil.DoubleToString(CUtil.StringToDouble(
							evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams)) /
							double1, 30, 10);
				}
				else if (operation.equals("%"))
				{
					int i = CUtil.StringToInt(evaluateToken(value2, vars, idInEvaluation, numberOfTokens,
							null, true, false, "", columns, numColumns, params, numParams));
					if (i == 0)
					{
						CUtil.showMessage("Error", "Division By Zero Detected!\r\nPlease contact your software vendor to solve this problem!", this.form, handler);
						return "#K_DIVISON_BY_ZERO_K#";
					}
					else
						value1 = CUtil.intToString(CUtil.StringToInt(
							evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams)) %
							i);
				}
				else
					CUtil.showMessage("Error", "Invalid numeric operation detected (" + operation + ")!\r\nPlease contact your software vendor to solve this problem!", this.form, handler);
			}
			if (idInEvaluation == 1)
			{
				String string2 = evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
				if (string2.equals(""))
					return "0";
				else if (CUtil.isNumber(string2, string2.length()) &&
						!CUtil.left(string2, 1).equals(".") &&
						!CUtil.right(string2, 1).equals("."))
					return string2;
				else
					return CUtil.DoubleToString(CUtil.StringToDouble(string2), 30, 10);
			}
			else
				return evaluateToken(value1, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
		}
		else if (idInEvaluation == 1)
		{
			string = evaluateToken(string, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
			if (string.equals(""))
				string = "0";
			else if (CUtil.isNumber(string, string.length()) &&
					!CUtil.left(string, 1).equals(".") &&
					!CUtil.right(string, 1).equals("."))
				return string;
			else
				return CUtil.DoubleToString(CUtil.StringToDouble(string), 30, 10);
		}
		else
			return evaluateToken(string, vars, idInEvaluation, numberOfTokens, null, true, false, "", columns, numColumns, params, numParams);
		return string;
	}

	public String evaluateString(String string, TempVars vars, int idInEvaluation, int numberOfTokens,
		StringHolder stringHolder, boolean addQuotes, boolean nolock, String prefix,
		CursorState columns[], int numColumns, String params[], int numParams)
	{
		if (string.equals(""))
			return "";
		if (!string.contains(separator))
			return evaluateToken(string,
				vars, idInEvaluation, numberOfTokens, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
		string = string.replace(separator + "\r\n" + separator, "");
		string = string.replace(separator + "\t" + separator, "");
		String separator1;
		if (idInEvaluation < 10)
			separator1 = separator + "10" + CUtil.intToString(idInEvaluation);
		else
			separator1 = separator + "1" + CUtil.intToString(idInEvaluation);
		CMyToken token = new CMyToken(string, separator1);
		boolean firstPass = true;
		String operation, value1 = "", value2 = "";
		StringBuilder result = null;
		while (true)
		{
			if (firstPass)
			{
				value1 = token.GetNextToken();
				value1 = evaluateToken(value1, vars, idInEvaluation, numberOfTokens,
						stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				firstPass = false;
			}
			if (!token.HasTokens())
				break;
			operation = token.GetNextToken();
			if (token.HasTokens())
				value2 = token.GetNextToken();
			else
				value2 = "";
			if (operation.equals("+"))
			{
				value2 = evaluateToken(value2, vars, idInEvaluation, numberOfTokens,
					stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (!value2.isEmpty())
				{
					if (null == result)
					{
						// the StringBuilder is only created once a second part has to be appended
						result = new StringBuilder(value1.length() + value2.length());
						result.append(value1);
						value1 = "";
					}

					result.append(value2);
				}
			}
			else
				CUtil.showMessage("Error", "Invalid string operation detected (" + operation + ")!\r\nPlease contact your software vendor to solve this problem!", this.form, handler);
		}

		// We haven't needed to switch to StringBuilder
		if (result == null )
			return value1;

		return result.toString();
	}

	boolean isNumericOperand(String operand, TempVars vars, int idInEvaluation)
	{
		if (CUtil.startsWith(operand, "("))
			return isNumericOperand(CUtil.substringFrom(operand, 1), vars, idInEvaluation + 1);
		else if (CUtil.startsWith(operand, "\""))
			return false;
		else if (CUtil.startsWith(operand, "'"))
			return false;
		else if (CUtil.isNumber(operand, operand.length()))
			return true;
		else if (CUtil.startsWith(operand, "TVAR("))
		{
			if (vars == null)
				return false;
			return !vars.m_variaveisString[CUtil.StringToInt(CUtil.extractArgumentList("TVAR(", operand, ")", false))];
		}
		else if (CUtil.startsWith(operand, "CTRL("))
			return (form.controls.getControlType(CUtil.extractArgumentList("CTRL(", operand, ")", false)) == 2);
		else if (CUtil.startsWith(operand, "DYN_CTRL("))
		{
			String s = evaluateString(CUtil.extractArgumentList("DYN_CTRL(",
				CUtil.stripSeparator(operand, separator + "1" + CUtil.zeroPad(idInEvaluation, 2)), ")", true),
				vars, idInEvaluation + 1, 1, null, true, false, "", null, 0, null, 0);
			int pos = form.controls.findControlIndex(s);
			if (pos < 0)
				return false;
			return (form.controls.getControlType(CUtil.intToString(pos)) == 2);
		}
		else if (CUtil.startsWith(operand, "VAR("))
		{
			if (vars == null)
				return !CDadosCarregados.projectVariables.isString[CUtil.StringToInt(CUtil.extractArgumentList("VAR(", operand, ")", false))];
			return !vars.variaveisStringProject[CUtil.StringToInt(CUtil.extractArgumentList("VAR(", operand, ")", false))];
		}
		else if (CUtil.startsWith(operand, "DYN_VAR("))
		{
			String s = evaluateString(CUtil.extractArgumentList("DYN_VAR(",
				CUtil.stripSeparator(operand, separator + "1" + CUtil.zeroPad(idInEvaluation, 2)), ")", true),
				vars, idInEvaluation + 1, 1, null, true, false, "", null, 0, null, 0);
			int pos = form.findVariableIndex(s, false, (vars != null) ? vars.subProjectPrefix : ((form == null) ? "" : form.subProjectPrefix));
			if (pos < 0)
				return false;
			if (vars == null)
				return !CDadosCarregados.projectVariables.isString[pos];
			return !vars.variaveisStringProject[pos];
		}
		else if (CUtil.startsWith(operand, "LVAR("))
			return !form.localVariablesString[CUtil.StringToInt(CUtil.extractArgumentList("LVAR(", operand, ")", false))];
		else if (CUtil.startsWith(operand, "DYN_LVAR("))
		{
			String s = evaluateString(CUtil.extractArgumentList("DYN_LVAR(",
				CUtil.stripSeparator(operand, separator + "1" + CUtil.zeroPad(idInEvaluation, 2)), ")", true),
				vars, idInEvaluation + 1, 1, null, true, false, "", null, 0, null, 0);
			int pos = form.findVariableIndex(s, true, (vars != null) ? vars.subProjectPrefix : ((form == null) ? "" : form.subProjectPrefix));
			if (pos < 0)
				return false;
			return !form.localVariablesString[pos];
		}
		else if (CUtil.startsWith(operand, "PVAR("))
		{
			String separator1;
			if (idInEvaluation < 10)
				separator1 = separator + "20" + CUtil.intToString(idInEvaluation);
			else
				separator1 = separator + "2" + CUtil.intToString(idInEvaluation);
			String string = CUtil.extractArguments("PVAR(", operand, ")");
			CMyToken token = new CMyToken(string, separator1);
			String projectName = token.GetNextToken();
			String number = token.GetNextToken();
			if (projectName.equals(""))
			{
				if (vars == null)
					return (!CDadosCarregados.projectVariables.isString[CUtil.StringToInt(number)]);
				return (!vars.variaveisStringProject[CUtil.StringToInt(number)]);
			}
			else
			{
				StringArrayRef variables = new StringArrayRef(null);
				BoolArrayRef numericVariables = new BoolArrayRef(null);
				CDadosCarregados.loadProjectVariables(projectName, variables, numericVariables);
				if (numericVariables.value == null)
					return false;
				return (!numericVariables.value[CUtil.StringToInt(number)]);
			}
		}
		else if (CUtil.startsWith(operand, "RVAR("))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("TRUE"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("FALSE"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("YES"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("NO"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("ERRORCODE"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("ERRORMSG"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("IERRORCODE"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("ERRORACTIONID"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("ENTER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("PI"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("CR"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("LF"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("TAB"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("DQUOTE"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("RECCONFIDENCE"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("RECACCURACY"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("RECORDCOUNT"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("CURRENTPLANE"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("LASTPLANE"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("KFOLDER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("PFOLDER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("SDFOLDER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("PSDFOLDER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("DFOLDER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("TFOLDER"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("KEYPRESSED"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("CLICKEDCOLUMN"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("PRJ_VERSION"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("PRJ_NAME"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("DB_VERSION"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("K_VERSION"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("K_SIMULATOR"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("POPUP"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("CURRENTINDEX"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("TSEPARATOR"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("DSEPARATOR"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("CCY_DPLACES"))
			return true;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("CCY_SYMBOL"))
			return false;
		else if (operand.indexOf('(') < 0 && operand.equalsIgnoreCase("COMMANDLINE"))
			return false;
		else if (CUtil.startsWith(operand, "FIELD("))
			return false;
		else if (CUtil.startsWith(operand, "COL_EXPORT("))
			return false;
		else if (CUtil.startsWith(operand, "LEFT("))
			return false;
		else if (CUtil.startsWith(operand, "MID("))
			return false;
		else if (CUtil.startsWith(operand, "RIGHT("))
			return false;
		else if (CUtil.startsWith(operand, "REPLACE("))
			return false;
		else if (CUtil.startsWith(operand, "UPPERCASE("))
			return false;
		else if (CUtil.startsWith(operand, "LOWERCASE("))
			return false;
		else if (CUtil.startsWith(operand, "EXTRACTSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "SETSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "STRINGCOUNT("))
			return true;
		else if (CUtil.startsWith(operand, "COMPLETE("))
			return false;
		else if (CUtil.startsWith(operand, "TRIM("))
			return false;
		else if (CUtil.startsWith(operand, "YEAR("))
			return false;
		else if (CUtil.startsWith(operand, "MONTH("))
			return false;
		else if (CUtil.startsWith(operand, "DAY("))
			return false;
		else if (CUtil.startsWith(operand, "WDAY("))
			return true;
		else if (CUtil.startsWith(operand, "WNUMBER("))
			return true;
		else if (CUtil.startsWith(operand, "ADDDAYS("))
			return false;
		else if (CUtil.startsWith(operand, "SUBDAYS("))
			return false;
		else if (CUtil.startsWith(operand, "DATEDIFF("))
			return true;
		else if (CUtil.startsWith(operand, "DATESYS()"))
			return false;
		else if (CUtil.startsWith(operand, "DATETIMEDIFF("))
			return false;
		else if (CUtil.startsWith(operand, "DATETIMEADD("))
			return false;
		else if (CUtil.startsWith(operand, "DATETIMESUB("))
			return false;
		else if (CUtil.startsWith(operand, "TIMEDIFF("))
			return false;
		else if (CUtil.startsWith(operand, "HOUR("))
			return false;
		else if (CUtil.startsWith(operand, "MINUTE("))
			return false;
		else if (CUtil.startsWith(operand, "SECOND("))
			return false;
		else if (CUtil.startsWith(operand, "TIMESYS()"))
			return false;
		else if (CUtil.startsWith(operand, "UTCTOLOCALTIME("))
			return false;
		else if (CUtil.startsWith(operand, "LOCALTOUTCTIME("))
			return false;
		else if (CUtil.startsWith(operand, "TICKCOUNT()"))
			return true;
		else if (CUtil.startsWith(operand, "GETGUID()"))
			return false;
		else if (CUtil.startsWith(operand, "ROUND("))
			return true;
		else if (CUtil.startsWith(operand, "FLOOR("))
			return true;
		else if (CUtil.startsWith(operand, "CEILING("))
			return true;
		else if (CUtil.startsWith(operand, "DECPART("))
			return true;
		else if (CUtil.startsWith(operand, "INTPART("))
			return true;
		else if (CUtil.startsWith(operand, "POWER("))
			return true;
		else if (CUtil.startsWith(operand, "NROOT("))
			return true;
		else if (CUtil.startsWith(operand, "EXP("))
			return true;
		else if (CUtil.startsWith(operand, "LOG("))
			return true;
		else if (CUtil.startsWith(operand, "LOG10("))
			return true;
		else if (CUtil.startsWith(operand, "COS("))
			return true;
		else if (CUtil.startsWith(operand, "SIN("))
			return true;
		else if (CUtil.startsWith(operand, "TAN("))
			return true;
		else if (CUtil.startsWith(operand, "ACOS("))
			return true;
		else if (CUtil.startsWith(operand, "ASIN("))
			return true;
		else if (CUtil.startsWith(operand, "ATAN("))
			return true;
		else if (CUtil.startsWith(operand, "ABS("))
			return true;
		else if (CUtil.startsWith(operand, "DEGREETORADIAN("))
			return true;
		else if (CUtil.startsWith(operand, "RADIANTODEGREE("))
			return true;
		else if (CUtil.startsWith(operand, "RANDOM("))
			return true;
		else if (CUtil.startsWith(operand, "SUM("))
			return true;
		else if (CUtil.startsWith(operand, "LENGTH("))
			return true;
		else if (CUtil.startsWith(operand, "FIND("))
			return true;
		else if (CUtil.startsWith(operand, "CHARACT("))
			return false;
		else if (CUtil.startsWith(operand, "ASCII("))
			return true;
		else if (CUtil.startsWith(operand, "HEXTOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "STRINGTOHEX("))
			return false;
		else if (CUtil.startsWith(operand, "HEXTODECIMAL("))
			return true;
		else if (CUtil.startsWith(operand, "DECIMALTOHEX("))
			return false;
		else if (CUtil.startsWith(operand, "BINTODECIMAL("))
			return true;
		else if (CUtil.startsWith(operand, "DECIMALTOBIN("))
			return false;
		else if (CUtil.startsWith(operand, "BINTOHEX("))
			return false;
		else if (CUtil.startsWith(operand, "HEXTOBIN("))
			return false;
		else if (CUtil.startsWith(operand, "BITAND("))
			return true;
		else if (CUtil.startsWith(operand, "BITOR("))
			return true;
		else if (CUtil.startsWith(operand, "BITXOR("))
			return true;
		else if (CUtil.startsWith(operand, "UTF8TOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "STRINGTOUTF8("))
			return false;
		else if (CUtil.startsWith(operand, "UTF7TOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "STRINGTOUTF7("))
			return false;
		else if (CUtil.startsWith(operand, "ANSITOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "STRINGTOANSI("))
			return false;
		else if (CUtil.startsWith(operand, "ENCODE("))
			return false;
		else if (CUtil.startsWith(operand, "FULLENCODE("))
			return false;
		else if (CUtil.startsWith(operand, "DECODE("))
			return false;
		else if (CUtil.startsWith(operand, "BASE64ENCODE("))
			return false;
		else if (CUtil.startsWith(operand, "BASE64DECODE("))
			return false;
		else if (CUtil.startsWith(operand, "NUMTOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "MASKNUMBER("))
			return false;
		else if (CUtil.startsWith(operand, "VAL("))
			return true;
		else if (CUtil.startsWith(operand, "DATETOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "TIMETOSTRING("))
			return false;
		else if (CUtil.startsWith(operand, "MLTEXT("))
			return false;
		else if (CUtil.startsWith(operand, "PMLTEXT("))
			return false;
		else if (CUtil.startsWith(operand, "RESOURCE("))
			return false;
		else if (CUtil.startsWith(operand, "LOOKUP("))
			return true;
		else if (CUtil.startsWith(operand, "YESNO("))
			return true;
		else if (CUtil.startsWith(operand, "FILEEXTRACTPART("))
			return false;
		else if (CUtil.startsWith(operand, "URLENCODE("))
			return false;
		else if (CUtil.startsWith(operand, "URLDECODE("))
			return false;
		else if (CUtil.startsWith(operand, "XMLENCODE("))
			return false;
		else if (CUtil.startsWith(operand, "XMLDECODE("))
			return false;
		else if (CUtil.startsWith(operand, "JSONENCODE("))
			return false;
		else if (CUtil.startsWith(operand, "JSONDECODE("))
			return false;
		else if (CUtil.startsWith(operand, "LANGUAGEKALIPSOTOISO("))
			return false;
		else if (CUtil.startsWith(operand, "LANGUAGEISOTOKALIPSO("))
			return true;
		else
			return true;
	}

	String buildFieldReference(String table, String field, StringHolder actions, boolean addQuotes, boolean nolock, String prefix)
	{
		String sql;
		if (addQuotes)
			sql = prefix + "\"" + table + "\".\"" + field + "\"";
		else
			sql = prefix + table + "." + field;
		if (actions != null)
			addSelectColumn(actions, table, addQuotes, nolock, prefix);
		return sql;
	}

	String lookupLanguageText(String index, String prefix)
	{
		DbQuery query = new DbQuery(CDadosCarregados.database);
		try
		{
			boolean record = query.execute("Select LBLVAL From " + prefix + "MFLBL Where LBLIDL=" + CDadosCarregados.languageId + " And LBLIDR=" + index);
			if (record) {
				query.moveFirst();
				if (query.isEof())
					return "";
				return query.getString(0);
			}
			else
				return "#MultiLanguageText(" + index + ")#";
		}
		finally
		{
			query.close();
		}
	}

	String evaluateToken(String token, TempVars vars, int idInEvaluation,
		int numberOfTokens, StringHolder stringHolder, boolean addQuotes, boolean nolock, String prefix,
		CursorState columns[], int numColumns, String params[], int numParams)
	{
		if (token.startsWith("\""))
		{
			return CUtil.mid(token, 1, token.length() - 2);
		}
		else if (token.startsWith("'"))
		{
			return CUtil.mid(token, 1, token.length() - 2);
		}
		else if (CUtil.isNumber(token, token.length()))
		{
			// numbers are returned unchanged
		}
		else if (CUtil.startsWith(token, "TVAR("))
		{
			if (vars == null)
				return "";
			return vars.m_variaveis[CUtil.StringToInt(CUtil.extractArguments("TVAR(", token, ")"))];
		}
		else if (CUtil.startsWith(token, "CTRL("))
			return form.controls.getControlValue(CUtil.extractArguments("CTRL(", token, ")"));
		else if (CUtil.startsWith(token, "DYN_CTRL("))
		{
			String string = evaluateString(CUtil.extractArguments("DYN_CTRL(", token, ")"), vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix,
				columns, numColumns, params, numParams);
			int pos = form.controls.findControlIndex(string);
			if (pos < 0)
			{
				CUtil.showMessage("Error",
					"Trying to dynamically access control with name \"" + string + "\", but no control with that name was found!\r\nPlease contact your software vendor to solve this problem.", form, handler);
				return "";
			}
			else
				return form.controls.getControlValue(CUtil.intToString(pos));
		}
		else if (CUtil.startsWith(token, "VAR("))
		{
			if (vars == null)
				return CDadosCarregados.projectVariables.values[CUtil.StringToInt(CUtil.extractArguments("VAR(", token, ")"))];
			else
				return vars.variaveisProject[CUtil.StringToInt(CUtil.extractArguments("VAR(", token, ")"))];
		}
		else if (CUtil.startsWith(token, "DYN_VAR("))
		{
			String string = evaluateString(CUtil.extractArguments("DYN_VAR(", token, ")"), vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix,
				columns, numColumns, params, numParams);
			int pos = form.findVariableIndex(string, false, (vars != null) ? vars.subProjectPrefix : ((form == null) ? "" : form.subProjectPrefix));
			if (pos < 0)
			{
				CUtil.showMessage("Error",
					"Trying to dynamically access variable with name \"" + string + "\", but no variable with that name was found!\r\nPlease contact your software vendor to solve this problem.", form, handler);
				return "";
			}
			else if (vars == null)
				return CDadosCarregados.projectVariables.values[pos];
			else
				return vars.variaveisProject[pos];
		}
		else if (CUtil.startsWith(token, "LVAR("))
			return form.localVariables[CUtil.StringToInt(CUtil.extractArguments("LVAR(", token, ")"))];
		else if (CUtil.startsWith(token, "DYN_LVAR("))
		{
			String string = evaluateString(CUtil.extractArguments("DYN_LVAR(", token, ")"), vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix,
				columns, numColumns, params, numParams);
			int pos = form.findVariableIndex(string, true, (vars != null) ? vars.subProjectPrefix : ((form == null) ? "" : form.subProjectPrefix));
			if (pos < 0)
			{
				CUtil.showMessage("Error",
					"Trying to dynamically access local variable with name \"" + string + "\", but no local variable with that name was found!\r\nPlease contact your software vendor to solve this problem.", form, handler);
				return "";
			}
			else
				return form.localVariables[pos];
		}
		else if (CUtil.startsWith(token, "PVAR("))
		{
			String separator1;
			if (idInEvaluation < 10)
				separator1 = separator + "20" + CUtil.intToString(idInEvaluation);
			else
				separator1 = separator + "2" + CUtil.intToString(idInEvaluation);
			String string = CUtil.extractArguments("PVAR(", token, ")");
			CMyToken token2 = new CMyToken(string, separator1);
			String projectName = token2.GetNextToken();
			String number = token2.GetNextToken();
			if (projectName.equals(""))
			{
				if (vars == null)
					return CDadosCarregados.projectVariables.values[CUtil.StringToInt(number)];
				return vars.variaveisProject[CUtil.StringToInt(number)];
			}
			else
			{
				StringArrayRef variables = new StringArrayRef(null);
				CDadosCarregados.loadProjectVariables(projectName, variables, new BoolArrayRef(null));
				if (variables.value != null)
					return variables.value[CUtil.StringToInt(number)];
			}
		}
		else if (CUtil.startsWith(token, "RVAR("))
		{
			if (params == null)
				return "";
			int pos = CUtil.StringToInt(CUtil.extractArguments("RVAR(", token, ")"));
			if (pos < 0 || pos >= numParams)
				return "";
			return params[pos];
		}
		else if (CUtil.startsWith(token, "("))
		{
			if (numberOfTokens == 3)
			{
				if (evaluateCondition(CUtil.extractArguments("(", token, ")"), vars, idInEvaluation + 1, columns, numColumns, params, numParams))
					return "1";
				else
					return "0";
			}
			else if (numberOfTokens == 2)
				return evaluateNumeric(CUtil.extractArguments("(", token, ")"), vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
			else
				return evaluateString(CUtil.extractArguments("(", token, ")"), vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix,
					columns, numColumns, params, numParams);
		}
		else
		{
			if (token.indexOf('(') < 0)
			{
				if (token.equalsIgnoreCase("TRUE"))
					return "1";
				else if (token.equalsIgnoreCase("FALSE"))
					return "0";
				else if (token.equalsIgnoreCase("YES"))
					return "1";
				else if (token.equalsIgnoreCase("NO"))
					return "0";
				else if (token.equalsIgnoreCase("ERRORCODE"))
				{
					if (vars == null)
						return "0";
					if (vars.errorState == null)
						return "0";
					return CUtil.intToString(vars.errorState.code);
				}
				else if (token.equalsIgnoreCase("ERRORMSG"))
				{
					if (vars == null)
						return "";
					if (vars.errorState == null)
						return "";
					return vars.errorState.message;
				}
				else if (token.equalsIgnoreCase("IERRORCODE"))
				{
					if (vars == null)
						return "";
					if (vars.errorState == null)
						return "";
					return vars.errorState.internalCode;
				}
				else if (token.equalsIgnoreCase("ERRORACTIONID"))
				{
					if (vars == null)
						return "0";
					if (vars.errorState == null)
						return "0";
					return CUtil.intToString(vars.errorState.actionId);
				}
				else if (token.equalsIgnoreCase("ENTER"))
					return "\r\n";
				else if (token.equalsIgnoreCase("PI"))
					return CUtil.DoubleToString(CDadosCarregados.PI, 25, 20);
				else if (token.equalsIgnoreCase("CR"))
					return String.valueOf((char)13);
				else if (token.equalsIgnoreCase("LF"))
					return String.valueOf((char)10);
				else if (token.equalsIgnoreCase("TAB"))
					return String.valueOf((char)9);
				else if (token.equalsIgnoreCase("DQUOTE"))
					return "\"";
				else if (token.equalsIgnoreCase("RECORDCOUNT"))
				{
					if (vars == null)
						return "0";
					if (vars.recordCount == null)
						return "0";
					return CUtil.intToString(vars.recordCount.value);
				}
				else if (token.equalsIgnoreCase("CURRENTPLANE"))
					return CUtil.intToString(form.currentPlane);
				else if (token.equalsIgnoreCase("LASTPLANE"))
					return CUtil.intToString(form.lastPlane);
				else if (token.equalsIgnoreCase("KFOLDER"))
					return CDadosCarregados.kFolder;
				else if (token.equalsIgnoreCase("PFOLDER"))
					return CDadosCarregados.projectFolder;
				else if (token.equalsIgnoreCase("SDFOLDER"))
					return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
				else if (token.equalsIgnoreCase("PSDFOLDER"))
					return form.getExternalFilesDir(null).getAbsolutePath();
				else if (token.equalsIgnoreCase("DFOLDER"))
					return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				else if (token.equalsIgnoreCase("TFOLDER"))
					return form.getCacheDir().getAbsolutePath();
				else if (token.equalsIgnoreCase("TSEPARATOR"))
					return CDadosCarregados.thousandSeparator;
				else if (token.equalsIgnoreCase("DSEPARATOR"))
					return CDadosCarregados.decimalSeparator;
				else if (token.equalsIgnoreCase("CCY_DPLACES"))
					return CUtil.intToString(CDadosCarregados.currencyDecimalPlaces);
				else if (token.equalsIgnoreCase("CCY_SYMBOL"))
					return CDadosCarregados.currencySymbol;
				else if (token.equalsIgnoreCase("COMMANDLINE"))
					return CDadosCarregados.commandLine;
				else if (token.equalsIgnoreCase("KEYPRESSED"))
					return CUtil.intToString(CDadosCarregados.keyPressed);
				else if (token.equalsIgnoreCase("CLICKEDCOLUMN"))
					return CUtil.intToString(CDadosCarregados.clickedColumn);
				else if (token.equalsIgnoreCase("PRJ_VERSION"))
				{
					DbQuery tempQuery = new DbQuery(CDadosCarregados.database);
					String value = CUtil.readSystemValue(tempQuery, "PRJ_VERSION", null);
					tempQuery.close();
					return value;
				}
				else if (token.equalsIgnoreCase("PRJ_NAME"))
					return CDadosCarregados.projectName;
				else if (token.equalsIgnoreCase("DB_VERSION"))
				{
					DbQuery tempQuery = new DbQuery(CDadosCarregados.database);
					String value = CUtil.readSystemValue(tempQuery, "DB_VERSION", null);
					tempQuery.close();
					return value;
				}
				else if (token.equalsIgnoreCase("K_VERSION"))
					return "V6.0.105 2025-04-24";
				else if (token.equalsIgnoreCase("K_SIMULATOR"))
					return "0";
			}
			String separator1;
			if (idInEvaluation < 10)
				separator1 = separator + "20" + CUtil.intToString(idInEvaluation);
			else
				separator1 = separator + "2" + CUtil.intToString(idInEvaluation);
			if (CUtil.startsWith(token, "FIELD("))
			{
				String string = CUtil.extractArguments("FIELD(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String tableName = token2.GetNextToken();
				String fieldName = token2.GetNextToken();
				addSelectColumn(stringHolder, tableName, addQuotes, nolock, prefix);
				if (addQuotes)
					return prefix + "\"" + tableName + "\".\"" + fieldName + "\"";
				else
					return prefix + tableName + "." + fieldName;
			}
			else if (CUtil.startsWith(token, "COL_EXPORT("))
			{
				if (columns == null)
					return "";
				String string = CUtil.extractArguments("COL_EXPORT(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				int idx1 = CUtil.StringToInt(token2.GetNextToken());
				int idx2 = CUtil.StringToInt(token2.GetNextToken());
				if (idx1 < 1 || idx1 > numColumns)
					return "";
				return CUtil.columnValue(columns[idx1 - 1], idx2 - 1);
			}
			else if (CUtil.startsWith(token, "LEFT("))
			{
				String string = CUtil.extractArguments("LEFT(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int number = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				return CUtil.left(s1, number);
			}
			else if (CUtil.startsWith(token, "MID("))
			{
				String string = CUtil.extractArguments("MID(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int number1 = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				int number2 = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				number1 -= 1;
				if (number1 < 0)
					number1 = 0;
				if (number2 < 0)
					return CUtil.substringFrom(s1, number1);
				return CUtil.mid(s1, number1, number2);
			}
			else if (CUtil.startsWith(token, "RIGHT("))
			{
				String string = CUtil.extractArguments("RIGHT(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int number = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				return CUtil.right(s1, number);
			}
			else if (CUtil.startsWith(token, "REPLACE("))
			{
				String string = CUtil.extractArguments("REPLACE(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String s2 = token2.GetNextToken();
				s2 = evaluateString(s2, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String s3 = token2.GetNextToken();
				s3 = evaluateString(s3, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (s2.length() == 0)
					return s1;
				if (s2.length() == 1)
				{
					if (s3.equals(""))
						return s1.replace(CUtil.left(s2, 1), "");
					if (s3.length() == 1)
						return s1.replace(s2.charAt(0), s3.charAt(0));
					else
						return s1.replace(s2, s3);
				}
				return s1.replace(s2, s3);
			}
			else if (CUtil.startsWith(token, "UPPERCASE("))
				return evaluateString(CUtil.extractArguments("UPPERCASE(", token, ")"), vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix,
					columns, numColumns, params, numParams).toUpperCase();
			else if (CUtil.startsWith(token, "LOWERCASE("))
				return evaluateString(CUtil.extractArguments("LOWERCASE(", token, ")"), vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix,
					columns, numColumns, params, numParams).toLowerCase();
			else if (CUtil.startsWith(token, "EXTRACTSTRING("))
			{
				String string = CUtil.extractArguments("EXTRACTSTRING(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int number = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				String delimiters = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (s1 == null)
					return "";
				if (delimiters == null || delimiters.equals(""))
					delimiters = " ";
				return CUtil.extractToken(s1, number - 1, delimiters);
			}
			else if (CUtil.startsWith(token, "SETSTRING("))
			{
				String string = CUtil.extractArguments("SETSTRING(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int number = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				String delimiters = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String newString = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (s1 == null)
					return "";
				if (delimiters == null || delimiters.equals(""))
					delimiters = " ";
				return CUtil.setToken(s1, number - 1, delimiters, newString);
			}
			else if (CUtil.startsWith(token, "STRINGCOUNT("))
			{
				String string = CUtil.extractArguments("STRINGCOUNT(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String delimiters = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.intToString(CUtil.countTokens(s1, delimiters));
			}
			else if (CUtil.startsWith(token, "COMPLETE("))
			{
				String string = CUtil.extractArguments("COMPLETE(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String fillCharacter = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int number = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				int align = 0, popupMode = 1;
				if (string.equals(""))
				{
					// keep the default: fill on the right only
				}
				else
				{
					align = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
					string = token2.GetNextToken();
					popupMode = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				}
				if (fillCharacter.length() == 0)
					fillCharacter = " ";
				if (s1.length() >= number)
					return s1;
				if (align != 0 && popupMode == 0)
				{
					while (s1.length() < number)
						s1 = fillCharacter + s1;
				}
				else if (align == 0 && popupMode != 0)
				{
					while (s1.length() < number)
						s1 = s1 + fillCharacter;
				}
				else if (align != 0 && popupMode != 0)
				{
					while (s1.length() < number)
					{
						s1 = fillCharacter + s1;
						if (s1.length() >= number)
							break;
						s1 = s1 + fillCharacter;
					}
				}
				s1 = CUtil.left(s1, number);
				return s1;
			}
			else if (CUtil.startsWith(token, "TRIM("))
			{
				String string = CUtil.extractArguments("TRIM(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String s1 = token2.GetNextToken();
				s1 = evaluateString(s1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String s2 = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String s3 = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (s2.equalsIgnoreCase("TRUE") || s2.equalsIgnoreCase("YES") || s2.equals("1"))
					s1 = CUtil.trimLeft(s1);
				if (s3.equalsIgnoreCase("TRUE") || s3.equalsIgnoreCase("YES") || s3.equals("1"))
					s1 = CUtil.trimRight(s1);
				return s1;
			}
			else if (CUtil.startsWith(token, "YEAR("))
			{
				String string = CUtil.extractArguments("YEAR(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String date = token2.GetNextToken();
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int numberOfDigits = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				return CUtil.mid(CUtil.normalizeDate(date), 4 - numberOfDigits, numberOfDigits);
			}
			else if (CUtil.startsWith(token, "MONTH("))
			{
				String date = CUtil.extractArguments("MONTH(", token, ")");
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.mid(CUtil.normalizeDate(date), 4, 2);
			}
			else if (CUtil.startsWith(token, "DAY("))
			{
				String date = CUtil.extractArguments("DAY(", token, ")");
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.mid(CUtil.normalizeDate(date), 6, 2);
			}
			else if (CUtil.startsWith(token, "WDAY("))
			{
				String date = CUtil.extractArguments("WDAY(", token, ")");
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				int day = CUtil.weekDay(CUtil.normalizeDate(date));
				return CUtil.intToString(day);
			}
			else if (CUtil.startsWith(token, "WNUMBER("))
			{
				String date = CUtil.extractArguments("WNUMBER(", token, ")");
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				int weekNumber = CUtil.weekNumber(CUtil.normalizeDate(date));
				return CUtil.intToString(weekNumber);
			}
			else if (CUtil.startsWith(token, "ADDDAYS("))
			{
				String string = CUtil.extractArguments("ADDDAYS(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String date = token2.GetNextToken();
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int days = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				return CUtil.addDays(CUtil.normalizeDate(date), days);
			}
			else if (CUtil.startsWith(token, "SUBDAYS("))
			{
				String string = CUtil.extractArguments("SUBDAYS(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String date = token2.GetNextToken();
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int days = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				return CUtil.addDays(CUtil.normalizeDate(date), days * (-1));
			}
			else if (CUtil.startsWith(token, "DATEDIFF("))
			{
				String string = CUtil.extractArguments("DATEDIFF(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String date1 = token2.GetNextToken();
				date1 = evaluateString(date1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String date2 = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.dateDiff(CUtil.normalizeDate(date1), CUtil.normalizeDate(date2));
			}
			else if (CUtil.startsWith(token, "JULIAN("))
			{
				String date = CUtil.extractArguments("JULIAN(", token, ")");
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				int julianDay = CUtil.julianDay(CUtil.normalizeDate(date));
				return CUtil.intToString(julianDay);
			}
			else if (CUtil.startsWith(token, "DATESYS()"))
			{
				StringHolder dateTime = new StringHolder("");
				CUtil.getSystemDate(dateTime, null);
				return dateTime.value; //<--------------------return since the rest is already evaluated
			}
			else if (CUtil.startsWith(token, "DATETIMEDIFF("))
			{
				String string = CUtil.extractArguments("DATETIMEDIFF(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String dateTime1 = token2.GetNextToken();
				dateTime1 = evaluateString(dateTime1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String dateTime2 = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String interval = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String date1 = CUtil.normalizeDate(CUtil.left(dateTime1, 8));
				String time1 = CUtil.normalizeTime(CUtil.mid(dateTime1, 8, 6));
				dateTime1 = date1 + time1;
				String date2 = CUtil.normalizeDate(CUtil.left(dateTime2, 8));
				String time2 = CUtil.normalizeTime(CUtil.mid(dateTime2, 8, 6));
				dateTime2 = date2 + time2;
				Calendar datetime1 = Calendar.getInstance();
				datetime1.set(
					CUtil.StringToInt(CUtil.left(dateTime1, 4)),
					CUtil.StringToInt(CUtil.mid(dateTime1, 4, 2)) - 1,
					CUtil.StringToInt(CUtil.mid(dateTime1, 6, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime1, 8, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime1, 10, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime1, 12, 2)));
				datetime1.set(Calendar.MILLISECOND, 0);
				Calendar datetime2 = Calendar.getInstance();
				datetime2.set(
					CUtil.StringToInt(CUtil.left(dateTime2, 4)),
					CUtil.StringToInt(CUtil.mid(dateTime2, 4, 2)) - 1,
					CUtil.StringToInt(CUtil.mid(dateTime2, 6, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime2, 8, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime2, 10, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime2, 12, 2)));
				datetime2.set(Calendar.MILLISECOND, 0);
				long value;
				if (datetime1.after(datetime2))
					value = datetime1.getTimeInMillis() - datetime2.getTimeInMillis();
				else
					value = datetime2.getTimeInMillis() - datetime1.getTimeInMillis();
				if (interval.equalsIgnoreCase("S") || interval.equalsIgnoreCase("SS")) //segundos entre duas datas (SS)
				{ 
					value = value / 1000;
					return CUtil.LongToString(value);
				}
				if (interval.equalsIgnoreCase("M") || interval.equalsIgnoreCase("MM") || interval.equalsIgnoreCase("MI")) //minutos (MM)
				{ 
					value = value / (1000 * 60);
					return CUtil.LongToString(value);
				}
				if (interval.equalsIgnoreCase("H") || interval.equalsIgnoreCase("HH")) //horas (HH)
				{ 
					value = value / (1000 * 60 * 60);
					return CUtil.LongToString(value);
				}
				if (interval.equalsIgnoreCase("D") || interval.equalsIgnoreCase("DD")) //dias (DD)
				{ 
					value = value / (1000 * 60 * 60 * 24);
					return CUtil.LongToString(value);
				}
				if (interval.equalsIgnoreCase("Time") || interval.equalsIgnoreCase("HHMMSS")) //diferenca de tempo HHMMSS
				{ 
					long hours = value / (1000 * 60 * 60);
					value -= hours * 1000 * 60 * 60;
					long minutes = value / (1000 * 60);
					value -= minutes * 1000 * 60;
					long seconds = value / 1000;
					return CUtil.zeroPad((int)hours, 2) + CUtil.zeroPad((int)minutes, 2) + CUtil.zeroPad((int)seconds, 2);
				}
				
				//outro valor: diferenca de dia e tempo DDHHMMSS
				long days = value / (1000 * 60 * 60 * 24);
				value -= days * 1000 * 60 * 60 * 24;
				long hours = value / (1000 * 60 * 60);
				value -= hours * 1000 * 60 * 60;
				long minutes = value / (1000 * 60);
				value -= minutes * 1000 * 60;
				long seconds = value / 1000;
				return CUtil.zeroPad((int)days, 2) + CUtil.zeroPad((int)hours, 2) + CUtil.zeroPad((int)minutes, 2) + CUtil.zeroPad((int)seconds, 2);
			}
			else if (CUtil.startsWith(token, "DATETIMEADD(") || CUtil.startsWith(token, "DATETIMESUB("))
			{
				boolean add = CUtil.left(token, 12).equalsIgnoreCase("DATETIMEADD(");
				String string;
				if (add)
					string = CUtil.extractArguments("DATETIMEADD(", token, ")");
				else
					string = CUtil.extractArguments("DATETIMESUB(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String dateTime = token2.GetNextToken();
				dateTime = evaluateString(dateTime, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String interval = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String time = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String milliseconds = CUtil.fixLength(CUtil.mid(dateTime, 14, 3), 3);
				String date = CUtil.normalizeDate(CUtil.left(dateTime, 8));
				String time2 = CUtil.normalizeTime(CUtil.mid(dateTime, 8, 6));
				dateTime = date + time2;
				Calendar datetime = Calendar.getInstance();
				datetime.set(
					CUtil.StringToInt(CUtil.left(dateTime, 4)),
					CUtil.StringToInt(CUtil.mid(dateTime, 4, 2)) - 1,
					CUtil.StringToInt(CUtil.mid(dateTime, 6, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime, 8, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime, 10, 2)),
					CUtil.StringToInt(CUtil.mid(dateTime, 12, 2)));
				datetime.set(Calendar.MILLISECOND, 0); //set milliseconds to 0
				long milliseconds2;
				if (interval.equalsIgnoreCase("S") || interval.equalsIgnoreCase("SS")) //segundos
				{
					milliseconds2 = CUtil.StringToLong(time) * 1000;
				}
				else if (interval.equalsIgnoreCase("M") || interval.equalsIgnoreCase("MM") || interval.equalsIgnoreCase("MI")) //minutos
				{ 
					milliseconds2 = CUtil.StringToLong(time) * 1000 * 60;
				}
				else if (interval.equalsIgnoreCase("H") || interval.equalsIgnoreCase("HH")) //horas
				{ 
					milliseconds2 = CUtil.StringToLong(time) * 1000 * 60 * 60;
				}
				else if (interval.equalsIgnoreCase("D") || interval.equalsIgnoreCase("DD")) //dias
				{ 
					milliseconds2 = CUtil.StringToLong(time) * 1000 * 60 * 60 * 24;
				}
				else if (interval.equalsIgnoreCase("TIME") || interval.equalsIgnoreCase("HHMMSS")) //diferenca de tempo HHMMSS
				{ 
					milliseconds2 = CUtil.StringToLong(CUtil.left(time, 2)) * 1000 * 60 * 60 +
						CUtil.StringToLong(CUtil.mid(time, 2, 2)) * 1000 * 60 +
						CUtil.StringToLong(CUtil.mid(time, 4, 2)) * 1000;
				}
				else //outro valor: diferenca de dia e tempo DDHHMMSS
				{
					time2 = CUtil.mid(time, 2, 6);
					milliseconds2 = CUtil.StringToLong(CUtil.left(time, 2)) * 1000 * 60 * 60 * 24 +
						CUtil.StringToLong(CUtil.left(time2, 2)) * 1000 * 60 * 60 +
						CUtil.StringToLong(CUtil.mid(time2, 2, 2)) * 1000 * 60 +
						CUtil.StringToLong(CUtil.mid(time2, 4, 2)) * 1000;
				}
				if (add)
					datetime.setTimeInMillis(datetime.getTimeInMillis() + milliseconds2);
				else
					datetime.setTimeInMillis(datetime.getTimeInMillis() - milliseconds2);
				dateTime = CUtil.calendarToString(datetime, false);
				return dateTime + milliseconds;
			}
			else if (CUtil.startsWith(token, "TIMEDIFF("))
			{
				String string = CUtil.extractArguments("TIMEDIFF(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String time1 = token2.GetNextToken();
				time1 = evaluateString(time1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String time2 = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				time1 = CUtil.normalizeTime(time1);
				time2 = CUtil.normalizeTime(time2);
				String s1, s2;
				// the later time goes first
				if (time1.compareTo(time2) < 0)
				{
					s1 = time2;
					s2 = time1;
				}
				else
				{
					s1 = time1;
					s2 = time2;
				}
				return CUtil.timeDiff(s1, s2);
			}
			else if (CUtil.startsWith(token, "HOUR("))
			{
				String time = CUtil.extractArguments("HOUR(", token, ")");
				time = evaluateString(time, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.left(CUtil.normalizeTime(time), 2);
			}
			else if (CUtil.startsWith(token, "MINUTE("))
			{
				String time = CUtil.extractArguments("MINUTE(", token, ")");
				time = evaluateString(time, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.mid(CUtil.normalizeTime(time), 2, 2);
			}
			else if (CUtil.startsWith(token, "SECOND("))
			{
				String time = CUtil.extractArguments("SECOND(", token, ")");
				time = evaluateString(time, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.mid(CUtil.normalizeTime(time), 4, 2);
			}
			else if (CUtil.startsWith(token, "TIMESYS()"))
			{
				StringHolder time = new StringHolder("");
				StringHolder strHlder = null;
				CUtil.getSystemTime(strHlder, time);
				return time.value; //<------------return since the rest is already evaluated
			}
			else if (CUtil.startsWith(token, "UTCTOLOCALTIME("))
			{
				String datetime = CUtil.extractArguments("UTCTOLOCALTIME(", token, ")");
				datetime = evaluateString(datetime, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String date = CUtil.left(datetime, 8);
				String time = CUtil.mid(datetime, 8, 6);
				StringHolder localDate = new StringHolder("");
				StringHolder localTime = new StringHolder("");
				CUtil.utcToLocalTime(date, time, localDate, localTime);
				return localDate.value + localTime.value + CUtil.mid(datetime, 14, 3);
			}
			else if (CUtil.startsWith(token, "LOCALTOUTCTIME("))
			{
				String datetime = CUtil.extractArguments("LOCALTOUTCTIME(", token, ")");
				datetime = evaluateString(datetime, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String date = CUtil.left(datetime, 8);
				String time = CUtil.mid(datetime, 8, 6);
				StringHolder localDate = new StringHolder("");
				StringHolder localTime = new StringHolder("");
				CUtil.localToUtcTime(date, time, localDate, localTime);
				return localDate.value + localTime.value + CUtil.mid(datetime, 14, 3);
			}
			else if (CUtil.startsWith(token, "TICKCOUNT()"))
			{
				return CUtil.LongToString(CUtil.tickCount());
			}
			else if (CUtil.startsWith(token, "GETGUID()"))
			{
				return CUtil.newGuid();
			}
			else if (CUtil.startsWith(token, "ROUND("))
			{
				String string = CUtil.extractArguments("ROUND(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int numberOfDigits = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				return CUtil.DoubleToString(CUtil.StringToDouble(value), 25, numberOfDigits);
			}
			else if (CUtil.startsWith(token, "FLOOR("))
			{
				String string = CUtil.extractArguments("FLOOR(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = Math.floor(CUtil.StringToDouble(value));
				return CUtil.DoubleToString(value2, 25, 0);
			}
			else if (CUtil.startsWith(token, "CEILING("))
			{
				String string = CUtil.extractArguments("CEILING(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = Math.ceil(CUtil.StringToDouble(value));
				return CUtil.DoubleToString(value2, 25, 0);
			}
			else if (CUtil.startsWith(token, "DECPART("))
			{
				String string = CUtil.extractArguments("DECPART(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				int number = value.indexOf('.');
				String decPart;
				if (number < 0)
					decPart = "0";
				else
					decPart = CUtil.substringFrom(value, number + 1);
				if (decPart.equals(""))
					return "0";
				return decPart;
			}
			else if (CUtil.startsWith(token, "INTPART("))
			{
				String string = CUtil.extractArguments("INTPART(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				int number = value.indexOf('.');
				String intPart;
				if (number < 0)
					intPart = value;
				else
					intPart = CUtil.left(value, number);
				if (intPart.equals(""))
					return "0";
				return intPart;
			}
			else if (CUtil.startsWith(token, "POWER("))
			{
				String string = CUtil.extractArguments("POWER(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String number = evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				double number2 = CUtil.StringToDouble(number);
				return CUtil.DoubleToString(Math.pow(value2, number2), 25, 10);
			}
			else if (CUtil.startsWith(token, "NROOT("))
			{
				String string = CUtil.extractArguments("NROOT(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String number = evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				int number2 = CUtil.StringToInt(number);
				return CUtil.DoubleToString(CUtil.nthRoot(value2, number2), 25, 10);
			}
			else if (CUtil.startsWith(token, "EXP("))
			{
				String string = CUtil.extractArguments("EXP(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.exp(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "LOG("))
			{
				String string = CUtil.extractArguments("LOG(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.log(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "LOG10("))
			{
				String string = CUtil.extractArguments("LOG10(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.log10(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "COS("))
			{
				String string = CUtil.extractArguments("COS(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.cos(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "SIN("))
			{
				String string = CUtil.extractArguments("SIN(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.sin(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "TAN("))
			{
				String string = CUtil.extractArguments("TAN(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.tan(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "ACOS("))
			{
				String string = CUtil.extractArguments("ACOS(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.acos(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "ASIN("))
			{
				String string = CUtil.extractArguments("ASIN(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.asin(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "ATAN("))
			{
				String string = CUtil.extractArguments("ATAN(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				return CUtil.DoubleToString(Math.atan(value2), 25, 10);
			}
			else if (CUtil.startsWith(token, "ABS("))
			{
				String string = CUtil.extractArguments("ABS(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double value2 = CUtil.StringToDouble(value);
				if (value2 < 0)
					value2 = value2 * (-1);
				return CUtil.DoubleToString(value2, 25, 10);
			}
			else if (CUtil.startsWith(token, "DEGREETORADIAN("))
			{
				String string = CUtil.extractArguments("DEGREETORADIAN(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double degree = CUtil.StringToDouble(value);
				double radian = degree * CDadosCarregados.PI / 180;
				return CUtil.DoubleToString(radian, 25, 10);
			}
			else if (CUtil.startsWith(token, "RADIANTODEGREE("))
			{
				String string = CUtil.extractArguments("RADIANTODEGREE(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				double radian = CUtil.StringToDouble(value);
				double degree = radian * 180 / CDadosCarregados.PI;
				return CUtil.DoubleToString(degree, 25, 10);
			}
			else if (CUtil.startsWith(token, "RANDOM("))
			{
				String string = CUtil.extractArguments("RANDOM(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateNumeric(value, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String number = evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				long limit1 = CUtil.StringToLong(value);
				long limit2 = CUtil.StringToLong(number);
				return CUtil.LongToString(CUtil.randomBetween(limit1, limit2));
			}
			else if (CUtil.startsWith(token, "SUM("))
			{
				String string = CUtil.extractArguments("SUM(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String string1 = token2.GetNextToken();
				string = token2.GetNextToken();
				string = CUtil.extractArguments("COL_IND(", string, ")");
				String number = evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				int colIndex = CUtil.StringToInt(number);
				string1 = CUtil.extractArguments("CTRL(", string1, ")"); //control name
				double sum = form.sumColumn(string1, colIndex);
				return CUtil.DoubleToString(sum, 25, 10);
			}
			else if (CUtil.startsWith(token, "LENGTH("))
			{
				String string1 = CUtil.extractArguments("LENGTH(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.intToString(string1.length());
			}
			else if (CUtil.startsWith(token, "FIND("))
			{
				String string = CUtil.extractArguments("FIND(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String stringToFind = token2.GetNextToken();
				stringToFind = evaluateString(stringToFind, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String stringToAppear = token2.GetNextToken();
				stringToAppear = evaluateString(stringToAppear, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String number = token2.GetNextToken();
				int startPosition = CUtil.StringToInt(evaluateNumeric(number, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				if (stringToFind.length() <= 0)
					return "0";
				if (startPosition > stringToFind.length())
					return "0";
				if (startPosition < 1)
					startPosition = 1;
				if (stringToAppear.length() == 1 && stringToAppear.charAt(0) == 0)
				{
					int idx = stringToFind.indexOf(0, startPosition - 1);
					return CUtil.intToString(idx + 1);
				}
				if (stringToAppear.equals(""))
					return "0";
				return CUtil.intToString(stringToFind.indexOf(stringToAppear, startPosition - 1) + 1);
			}
			else if (CUtil.startsWith(token, "CHARACT("))
			{
				String string = CUtil.extractArguments("CHARACT(", token, ")");
				int number = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				if (number < 0 || number > 255)
					number = 0;
				return String.valueOf((char)number);
			}
			else if (CUtil.startsWith(token, "ASCII("))
			{
				String string1 = CUtil.extractArguments("ASCII(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (string1.length() <= 0)
					return "0";
				return CUtil.intToString(string1.charAt(0));
			}
			else if (CUtil.startsWith(token, "HEXTOSTRING("))
			{
				String string1 = CUtil.extractArguments("HEXTOSTRING(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.hexToString(string1, false);
			}
			else if (CUtil.startsWith(token, "STRINGTOHEX("))
			{
				String string1 = CUtil.extractArguments("STRINGTOHEX(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.stringToHex(string1);
			}
			else if (CUtil.startsWith(token, "HEXTODECIMAL("))
			{
				String string1 = CUtil.extractArguments("HEXTODECIMAL(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.LongToString(CUtil.hexToLong(string1));
			}
			else if (CUtil.startsWith(token, "DECIMALTOHEX("))
			{
				String string1 = CUtil.extractArguments("DECIMALTOHEX(", token, ")");
				string1 = evaluateNumeric(string1, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				return CUtil.longToHex(CUtil.StringToLong(string1));
			}
			else if (CUtil.startsWith(token, "BINTODECIMAL("))
			{
				String string1 = CUtil.extractArguments("BINTODECIMAL(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.LongToString(CUtil.binToLong(string1));
			}
			else if (CUtil.startsWith(token, "DECIMALTOBIN("))
			{
				String string1 = CUtil.extractArguments("DECIMALTOBIN(", token, ")");
				string1 = evaluateNumeric(string1, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				return CUtil.intToBin(CUtil.StringToInt(string1));
			}
			else if (CUtil.startsWith(token, "BINTOHEX("))
			{
				String string1 = CUtil.extractArguments("BINTOHEX(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.binToHex(string1);
			}
			else if (CUtil.startsWith(token, "HEXTOBIN("))
			{
				String string1 = CUtil.extractArguments("HEXTOBIN(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.hexToBin(string1);
			}
			else if (CUtil.startsWith(token, "BITAND("))
			{
				String string = CUtil.extractArguments("BITAND(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String string1 = token2.GetNextToken();
				string1 = evaluateNumeric(string1, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				String string2 = token2.GetNextToken();
				string2 = evaluateNumeric(string2, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				int number = CUtil.StringToInt(string1);
				int result = CUtil.StringToInt(string2);
				int newResult = result & number;
				return CUtil.intToString(newResult);
			}
			else if (CUtil.startsWith(token, "BITOR("))
			{
				String string = CUtil.extractArguments("BITOR(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String string1 = token2.GetNextToken();
				string1 = evaluateNumeric(string1, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				String string2 = token2.GetNextToken();
				string2 = evaluateNumeric(string2, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				int number = CUtil.StringToInt(string1);
				int result = CUtil.StringToInt(string2);
				int newResult = result | number;
				return CUtil.intToString(newResult);
			}
			else if (CUtil.startsWith(token, "BITXOR("))
			{
				String string = CUtil.extractArguments("BITXOR(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String string1 = token2.GetNextToken();
				string1 = evaluateNumeric(string1, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				String string2 = token2.GetNextToken();
				string2 = evaluateNumeric(string2, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				int number = CUtil.StringToInt(string1);
				int result = CUtil.StringToInt(string2);
				int newResult = result ^ number;
				return CUtil.intToString(newResult);
			}
			else if (CUtil.startsWith(token, "UTF8TOSTRING("))
			{
				String string1 = CUtil.extractArguments("UTF8TOSTRING(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.utf8ToString(string1);
			}
			else if (CUtil.startsWith(token, "STRINGTOUTF8("))
			{
				String string1 = CUtil.extractArguments("STRINGTOUTF8(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.stringToUtf8(string1);
			}
			else if (CUtil.startsWith(token, "UTF7TOSTRING("))
			{
				String string1 = CUtil.extractArguments("UTF7TOSTRING(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.utf7ToString(string1);
			}
			else if (CUtil.startsWith(token, "STRINGTOUTF7("))
			{
				String string1 = CUtil.extractArguments("STRINGTOUTF7(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.stringToUtf7(string1);
			}
			else if (CUtil.startsWith(token, "ANSITOSTRING("))
			{
				String string1 = CUtil.extractArguments("ANSITOSTRING(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.ansiToString(string1);
			}
			else if (CUtil.startsWith(token, "STRINGTOANSI("))
			{
				String string1 = CUtil.extractArguments("STRINGTOANSI(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.stringToAnsi(string1);
			}
			else if (CUtil.startsWith(token, "ENCODE("))
			{
				String string1 = CUtil.extractArguments("ENCODE(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.encode(string1, false);
			}
			else if (CUtil.startsWith(token, "FULLENCODE("))
			{
				String string1 = CUtil.extractArguments("FULLENCODE(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.encode(string1, true);
			}
			else if (CUtil.startsWith(token, "DECODE("))
			{
				String string1 = CUtil.extractArguments("DECODE(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.decode(string1);
			}
			else if (CUtil.startsWith(token, "BASE64ENCODE("))
			{
				String string1 = CUtil.extractArguments("BASE64ENCODE(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (string1.equals(""))
					return "";
				return Base64.encodeToString(CUtil.toBytes(string1), Base64.NO_WRAP);
			}
			else if (CUtil.startsWith(token, "BASE64DECODE("))
			{
				String string1 = CUtil.extractArguments("BASE64DECODE(", token, ")");
				string1 = evaluateString(string1, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				byte buffer[];
				try
				{
					buffer = Base64.decode(string1, Base64.DEFAULT);
				}
				catch(Exception e)
				{
					return "";
				}
				return CUtil.bytesToString(buffer, buffer.length);
			}
			else if (CUtil.startsWith(token, "NUMTOSTRING("))
			{
				String number = CUtil.extractArguments("NUMTOSTRING(", token, ")");
				number = evaluateNumeric(number, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				if (number.equals(""))
					return "0";
				return number;
			}
			else if (CUtil.startsWith(token, "MASKNUMBER("))
			{
				String string = CUtil.extractArguments("MASKNUMBER(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String number = token2.GetNextToken();
				number = evaluateNumeric(number, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String showPositiveNumberSigns = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int thousandSeparator = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				String thousandSeparator2 = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int roundNumericValues = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				int numberOfDigits = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				string = token2.GetNextToken();
				String decimalSeparator = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				int fillDecimalPlaces = CUtil.StringToInt(evaluateNumeric(string, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams));
				showPositiveNumberSigns = CUtil.trim(showPositiveNumberSigns);
				double value;
				if (roundNumericValues != 0)
					value = CUtil.roundTo(CUtil.StringToDouble(number), numberOfDigits);
				else
					value = CUtil.StringToDouble(number);
				number = CUtil.DoubleToString(value, 30, 10);
				if (showPositiveNumberSigns.equalsIgnoreCase("Allways"))
				{
					if (value > 0)
						number = "+" + number;
				}
				else if (showPositiveNumberSigns.equalsIgnoreCase("Never"))
				{
					if (CUtil.left(number, 1).equals("-"))
						number = CUtil.substringFrom(number, 1); //remove '-'
				}
				if (fillDecimalPlaces != 0 && numberOfDigits > 0)
				{
					int index1 = number.indexOf('.');
					String decPart;
					if (index1 < 0)
						decPart = "";
					else
						decPart = CUtil.splitPart(number, 1, '.');
					while (decPart.length() < numberOfDigits)
						decPart += "0"; //fill with '0'
					int index2 = number.indexOf('.');
					if (index2 < 0)
						number += "." + decPart;
					else
					{
						number = CUtil.splitPart(number, 0, '.');
						number += "." + decPart; //add decimals to string
					}
				}
				if (thousandSeparator != 0)
				{
					String sign;
					if (CUtil.left(number, 1).equals("-") || CUtil.left(number, 1).equals("+"))
					{
						sign = CUtil.left(number, 1); //save signal
						number = CUtil.substringFrom(number, 1); //mask value without signal
					}
					else
						sign = "";
					String decPart;
					if (number.indexOf('.') < 0)
						decPart = "";
					else
					{
						String intPart = CUtil.splitPart(number, 0, '.');
						decPart = CUtil.splitPart(number, 1, '.');
						number = intPart;
					}
					// group the integer digits in threes, starting from the right
					String number1 = "";
					while (!number.equals(""))
					{
						if (number1.equals(""))
							number1 = CUtil.right(number, 3);
						else
							number1 = CUtil.right(number, 3) + thousandSeparator2 + number1;
						number = CUtil.left(number, number.length() - 3);
					}
					if (decPart.equals(""))
						return sign + number1;
					return sign + number1 + decimalSeparator + decPart;
				}
				return number.replace(".", decimalSeparator);
			}
			else if (CUtil.startsWith(token, "VAL("))
			{
				String value = CUtil.extractArguments("VAL(", token, ")");
				value = evaluateString(value, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.val(value);
			}
			else if (CUtil.startsWith(token, "DATETOSTRING("))
			{
				String string = CUtil.extractArguments("DATETOSTRING(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String date = token2.GetNextToken();
				date = evaluateString(date, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String format = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (format.equals(""))
					return date;
				return CUtil.formatDate(date, format);
			}
			else if (CUtil.startsWith(token, "TIMETOSTRING("))
			{
				String string = CUtil.extractArguments("TIMETOSTRING(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String time = token2.GetNextToken();
				time = evaluateString(time, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String format = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				if (format.equals(""))
					return time;
				return CUtil.formatTime(time, format);
			}
			else if (CUtil.startsWith(token, "MLTEXT("))
			{
				String index = CUtil.extractArguments("MLTEXT(", token, ")");
				index = evaluateNumeric(index, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				if (index.equals(""))
					index = "0";
				String prefix2;
				if (vars == null)
					prefix2 = ((form == null) ? "" : form.subProjectPrefix);
				else
					prefix2 = vars.subProjectPrefix;
				return lookupLanguageText(index, prefix2);
			}
			else if (CUtil.startsWith(token, "PMLTEXT("))
			{
				String string = CUtil.extractArguments("PMLTEXT(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String projectName = token2.GetNextToken();
				String index = token2.GetNextToken();
				index = evaluateNumeric(index, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				if (index.equals(""))
					index = "0";
				String prefix2;
				if (projectName.equals(""))
				{
					if (vars == null)
						prefix2 = ((form == null) ? "" : form.subProjectPrefix);
					else
						prefix2 = vars.subProjectPrefix;
				}
				else
					prefix2 = projectName + ".";
				return lookupLanguageText(index, prefix2);
			}
			else if (CUtil.startsWith(token, "RESOURCE("))
			{
				String resourceId = CUtil.extractArguments("RESOURCE(", token, ")");
				resourceId = evaluateNumeric(resourceId, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				resourceId = "RESOURCE(" + (!resourceId.equals("") ? resourceId : "0") + ")";
				String prefix2;
				if (vars == null)
					prefix2 = ((form == null) ? "": form.subProjectPrefix);
				else
					prefix2 = vars.subProjectPrefix;
				return ResourceLookup.getResource(resourceId, prefix2);
			}
			else if (CUtil.startsWith(token, "LOOKUP("))
			{
				String string = CUtil.extractArguments("LOOKUP(", token, ")");
				int numberOfTokens1 = CUtil.countTokens(string, separator1);
				int numberOfTokens2 = numberOfTokens1 + 1;
				if (numberOfTokens2 < 4)
					return "";
				int n = numberOfTokens1 % 3;
				int numberOfRules = numberOfTokens1 / 3;
				if (n != 0)
					return "";
				String tableNames[] = new String[numberOfRules];
				String tableColumns[] = new String[numberOfRules];
				boolean numericValues[] = new boolean[numberOfRules];
				String values[] = new String[numberOfRules];
				CMyToken token2 = new CMyToken(string, separator1);
				String tableName = token2.GetNextToken();
				tableName = CUtil.extractArguments("TBL(", tableName, ")");
				for (int i = 0; i < numberOfRules; i++)
				{
					String tableColumn = token2.GetNextToken();
					tableColumn = CUtil.extractArguments("COL(", tableColumn, ")");
					tableColumns[i] = tableColumn;
					tableColumn = token2.GetNextToken();
					tableNames[i] = tableColumn;
					tableColumn = token2.GetNextToken();
					boolean areNumeric = isNumericOperand(tableColumn, vars, idInEvaluation + 1);
					numericValues[i] = areNumeric;
					if (areNumeric)
						tableColumn = evaluateNumeric(tableColumn, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
					else
						tableColumn = evaluateString(tableColumn, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
					values[i] = tableColumn;
				}
				String prefix2;
				if (vars == null)
					prefix2 = ((form == null) ? "" : form.subProjectPrefix);
				else
					prefix2 = vars.subProjectPrefix;
				boolean lookupOK = form.lookupRecord(
					tableName,
					numberOfRules,
					tableColumns,
					tableNames,
					numericValues,
					values,
					prefix2);
				if (lookupOK)
					return "1";
				return "0";
			}
			else if (CUtil.startsWith(token, "YESNO("))
			{
				String string = CUtil.extractArguments("YESNO(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String value = token2.GetNextToken();
				value = evaluateString(value, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String title = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				string = token2.GetNextToken();
				String message = evaluateString(string, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				AlertDialog.Builder builder = new AlertDialog.Builder(form);
				builder.setIcon(android.R.drawable.ic_menu_help);
				if (title.equals(""))
					builder.setTitle(" ");
				else
					builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				final boolean defaultYes = value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("YES") || value.equals("1");
				final IntRef choice = new IntRef(-1);
				// the dialog is built and shown on the handler's thread; this thread waits for the answer
				CUtil.runOnHandler(false, handler, new UiAction()
				{
					@Override
					public void run()
					{
						builder.setPositiveButton(CDadosCarregados.texts[54], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								choice.value = 1;
							}
						});
						builder.setNegativeButton(CDadosCarregados.texts[52], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								choice.value = 0;
							}
						});
						final AlertDialog dialog = builder.create();
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog2, int i, KeyEvent event)
							{
								if (i == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
								{
									View button;
									if (defaultYes)
										button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
									else
										button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
									if (button != null)
										button.callOnClick();
								}
								return false;
							}
						});
						dialog.show();
					}
				});
				while (choice.value < 0)
				{
					CUtil.sleep(100); //pause execution
				}
				return CUtil.intToString(choice.value);
			}
			else if (token.equalsIgnoreCase("POPUP"))
			{
				if (vars == null)
					return "0";
				if (vars.popup == null)
					return "0";
				return CUtil.intToString(vars.popup.value);
			}
			else if (token.equalsIgnoreCase("CURRENTINDEX"))
			{
				if (vars == null)
					return "0";
				return CUtil.intToString(vars.currentIndex);
			}
			else if (CUtil.startsWith(token, "FILEEXTRACTPART("))
			{
				String string = CUtil.extractArguments("FILEEXTRACTPART(", token, ")");
				CMyToken token2 = new CMyToken(string, separator1);
				String filePath = token2.GetNextToken();
				filePath = evaluateString(filePath, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				String part = token2.GetNextToken();
				part = evaluateString(part, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				
				filePath = CUtil.normalizePath(filePath);
				part = CUtil.trim(part);
				char separator2;
				if (filePath.indexOf('/') >= 0 || filePath.indexOf('\\') < 0)
					separator2 = '/';
				else
					separator2 = '\\';
				int position;
				if (part.equalsIgnoreCase("PARENT_FOLDER"))
				{
					position = filePath.lastIndexOf(separator2);
					if (position < 0)
						return "";
					return CUtil.left(filePath, position);
				}
				else
				{
					position = filePath.lastIndexOf(separator2);
					if (position >= 0)
						filePath = CUtil.substringFrom(filePath, position + 1);
					if (part.equalsIgnoreCase("FILE_FULL_NAME"))
						return filePath;
					position = filePath.lastIndexOf('.');
					if (part.equalsIgnoreCase("FILE_NAME"))
					{
						if (position >= 0)
							filePath = CUtil.left(filePath, position);
					}
					else if (part.equalsIgnoreCase("FILE_EXTENSION"))
					{
						if (position < 0)
							return "";
						filePath = CUtil.substringFrom(filePath, position + 1);
					}
					else
						return filePath;
				}
				return filePath;
			}
			else if (CUtil.startsWith(token, "URLENCODE("))
			{
				String text = CUtil.extractArguments("URLENCODE(", token, ")");
				text = evaluateString(text, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				try
				{
					return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
				}
				catch(Exception e)
				{
					return text;
				}
			}
			else if (CUtil.startsWith(token, "URLDECODE("))
			{
				String text = CUtil.extractArguments("URLDECODE(", token, ")");
				text = evaluateString(text, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				try
				{
					return URLDecoder.decode(text, "UTF-8");
				}
				catch(Exception e)
				{
					return text;
				}
			}
			else if (CUtil.startsWith(token, "XMLENCODE("))
			{
				String text = CUtil.extractArguments("XMLENCODE(", token, ")");
				text = evaluateString(text, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return XmlCodec.encode(text);
			}
			else if (CUtil.startsWith(token, "XMLDECODE("))
			{
				String text = CUtil.extractArguments("XMLDECODE(", token, ")");
				text = evaluateString(text, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return XmlCodec.decode(text);
			}
			else if (CUtil.startsWith(token, "JSONENCODE("))
			{
				String text = CUtil.extractArguments("JSONENCODE(", token, ")");
				text = evaluateString(text, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.jsonEncode(text);
			}
			else if (CUtil.startsWith(token, "JSONDECODE("))
			{
				String text = CUtil.extractArguments("JSONDECODE(", token, ")");
				text = evaluateString(text, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.jsonDecode(text);
			}
			else if (CUtil.startsWith(token, "LANGUAGEKALIPSOTOISO("))
			{
				String index = CUtil.extractArguments("LANGUAGEKALIPSOTOISO(", token, ")");
				index = evaluateNumeric(index, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				if (index.equals(""))
					index = "0";
				return CUtil.languageToIso(CUtil.StringToInt(index));
			}
			else if (CUtil.startsWith(token, "LANGUAGEISOTOKALIPSO("))
			{
				String isoLanguageCode = CUtil.extractArguments("LANGUAGEISOTOKALIPSO(", token, ")");
				isoLanguageCode = evaluateString(isoLanguageCode, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
				return CUtil.intToString(CUtil.isoToLanguage(isoLanguageCode));
			}
			else if (token.indexOf(separator) >= 0)
			{
				if (numberOfTokens == 3)
				{
					if (evaluateCondition(token, vars, idInEvaluation + 1, columns, numColumns, params, numParams))
						return "1";
					else
						return "0";
				}
				else if (numberOfTokens == 2)
					return evaluateNumeric(token, vars, idInEvaluation + 1, 2, columns, numColumns, params, numParams);
				else
					return evaluateString(token, vars, idInEvaluation + 1, 1, stringHolder, addQuotes, nolock, prefix, columns, numColumns, params, numParams);
			}
		}
		return token;
	}

	String convertExpression(String field, StringHolder actions, boolean addQuotes, boolean nolock, String prefix, TempVars vars)
	{
		field = CUtil.trim(field);
		if (field.equals(""))
			return "";
		field = field.replace('\u0005', '\'');
		field = field.replace('\"', '\''); //'"' -> '\''
		if (field.indexOf(' ') < 0 && CUtil.startsWith(field, "VAR") && field.indexOf(")") == field.length() - 1)
		{
			String variableId = CUtil.mid(field, 4, field.indexOf(")") - 4); //remove "VAR(" ")"	
			if (vars == null)
				return CDadosCarregados.projectVariables.values[CUtil.StringToInt(variableId)];
			else
				return vars.variaveisProject[CUtil.StringToInt(variableId)];
		}
		else if (field.indexOf(' ') < 0 && CUtil.startsWith(field, "LVAR") && field.indexOf(")") == field.length() - 1)
		{
			String variableId = CUtil.mid(field, 5, field.indexOf(")") - 5); //remove "LVAR(" ")"	
			return form.localVariables[CUtil.StringToInt(variableId)];
		}
		else if (field.indexOf(' ') < 0 && CUtil.startsWith(field, "TVAR") && field.indexOf(")") == field.length() - 1)
		{
			String variableId = CUtil.mid(field, 5, field.indexOf(")") - 5); //remove "TVAR(" ")"	
			if (vars == null)
				return "";
			return vars.m_variaveis[CUtil.StringToInt(variableId)];
		}
		else if (field.indexOf(' ') < 0 && CUtil.startsWith(field, "PVAR") && field.indexOf(")") == field.length() - 1)
		{
			int pos = field.indexOf(",");
			String projectName = CUtil.mid(field, 5, pos - 5); //remove "PVAR(" ","	
			String variableId = CUtil.mid(field, pos + 1, field.indexOf(")") - pos - 1); //remove ")"
			if (projectName.equals(""))
			{
				if (vars == null)
					return CDadosCarregados.projectVariables.values[CUtil.StringToInt(variableId)];
				else
					return vars.variaveisProject[CUtil.StringToInt(variableId)];
			}
			else
			{
				StringArrayRef variables = new StringArrayRef(null);
				BoolArrayRef numericVariables = new BoolArrayRef(null);
				CDadosCarregados.loadProjectVariables(projectName, variables, numericVariables);
				if (variables.value == null)
					return field;
				else
					return variables.value[CUtil.StringToInt(variableId)];
			}
		}
		String newField = "";
		Tokenizer tokenizer = new Tokenizer(field);
		tokenizer.setDelimiters(" ");
		tokenizer.blockStart = "FIELD(";
		tokenizer.blockEnd = ")";
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			newField += convertToken(token, actions, addQuotes, nolock, prefix, vars);
		}
		return newField;
	}

	String convertToken(String token, StringHolder actions, boolean addQuotes, boolean nolock, String prefix, TempVars vars)
	{
		if (token.equals(""))
			return "";
		if (CUtil.startsWith(token, "FIELD"))
		{
			int pos = token.indexOf(",");
			String tableName = CUtil.mid(token, 6, pos - 6);
			String fieldName = CUtil.mid(token, pos + 1, token.indexOf(")") - pos - 1);
			return buildFieldReference(tableName, fieldName, actions, addQuotes, nolock, prefix);
		}
		else if (CUtil.startsWith(token, "VAR"))
		{
			String id = CUtil.mid(token, 4, token.indexOf(")") - 4); //remove VAR( )
			return form.getVariableSqlValue(id, false, false, vars);
		}
		else if (CUtil.startsWith(token, "LVAR"))
		{
			String id = CUtil.mid(token, 5, token.indexOf(")") - 5); //remove LVAR( )
			return form.getVariableSqlValue(id, true, false, vars);
		}
		else if (CUtil.startsWith(token, "TVAR"))
		{
			String id = CUtil.mid(token, 5, token.indexOf(")") - 5); //remove TVAR( )
			return form.getVariableSqlValue(id, false, true, vars);
		}
		else if (CUtil.startsWith(token, "CTRL"))
		{
			String id = CUtil.mid(token, 5, token.indexOf(")") - 5); //remove CTRL( )
			return form.controls.getControlSqlValue(id);
		}
		else if (CUtil.startsWith(token, "PVAR"))
		{
			int pos = token.indexOf(",");
			String projectName = CUtil.mid(token, 5, pos - 5); //remove "PVAR(" ","	
			String variableId = CUtil.mid(token, pos + 1, token.indexOf(")") - pos - 1); //remove ")"	
			if (projectName.equals(""))
				return form.getVariableSqlValue(variableId, false, false, vars);
			else
			{
				StringArrayRef variables = new StringArrayRef(null);
				BoolArrayRef numericVariables = new BoolArrayRef(null);
				CDadosCarregados.loadProjectVariables(projectName, variables, numericVariables);
				if (variables.value == null)
					return " " + token + " ";
				else
				{
					int i = CUtil.StringToInt(variableId);
					if (numericVariables.value[i])
						return '\'' + variables.value[i] + '\'';
					else
						return variables.value[i];
				}
			}
		}
		else
			return " " + token + " ";
	}

}
