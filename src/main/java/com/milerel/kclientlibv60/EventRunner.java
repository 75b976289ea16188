package com.milerel.kclientlibv60;

import android.os.Handler;

import pelbero.util.ErrorState;

/**
 * Runs a form event: the actions the design database (table MFEVT) holds for the form, the
 * control and the event code ("X1" click, "X18" long click, ...), in order. An action whose
 * condition is false is skipped; the others evaluate their expression and write the result to
 * their target (CTRL(n), VAR(n), LVAR(n) or TVAR(n)); an expression is arithmetic when its
 * first operand is a number. Posted events run one at a time on the
 * form's event thread, with the form's input locked meanwhile.
 */
public class EventRunner
{
	final Handler handler;
	final CMyFormDlg form;
	public boolean backgroundMode;

	public EventRunner(Handler handler, CMyFormDlg form)
	{
		this.handler = handler;
		this.form = form;
	}

	// The event's actions, now, on this thread; params are its RVAR(n) values
	public void runEvent(int formId, int controlId, String code, boolean background, TempVars vars, String[] params)
	{
		if (vars == null)
			vars = form.newTempVars();
		if (vars.errorState == null)
			vars.errorState = new ErrorState();
		ExpressionEvaluator evaluator = new ExpressionEvaluator(form, handler);
		int numParams = (params == null) ? 0 : params.length;
		DbQuery actions = new DbQuery(CDadosCarregados.database);
		if (!actions.execute("Select EVTCND, EVTTGT, EVTEXP From " + form.subProjectPrefix + "MFEVT Where EVTIDJ = ? And EVTIDC = ? And EVTCOD = ? Order By EVTORD",
			CUtil.IntToString(formId), CUtil.IntToString(controlId), code))
		{
			CUtil.showMessage("Error", "Error reading the event's actions!\r\n" + actions.error, form, handler);
			return;
		}
		try
		{
		for (actions.moveFirst(); !actions.isEof(); actions.moveNext())
		{
			String condition = actions.getString(0);
			if (!condition.equals("") && !evaluator.evaluateCondition(condition, vars, 1, null, 0, params, numParams))
				continue;
			// An expression whose first operand is a number is arithmetic, else text
			String expression = actions.getString(2);
			boolean numeric = evaluator.isNumericOperand(expression, vars, 1);
			String value = numeric
				? evaluator.evaluateNumeric(expression, vars, 1, 2, null, 0, params, numParams)
				: evaluator.evaluateString(expression, vars, 1, 1, null, true, false, "", null, 0, params, numParams);
			form.assign(actions.getString(1), value, !numeric, vars);
		}
		}
		finally
		{
			actions.close();
		}
	}

	public void postEvent(final int formId, final int controlId, final String code)
	{
		post(formId, controlId, code, null, null);
	}

	public void runEventAsync(int formId, int controlId, String code, Runnable done)
	{
		post(formId, controlId, code, null, done);
	}

	void post(final int formId, final int controlId, final String code, final String[] params, final Runnable done)
	{
		form.events.execute(new Runnable()
		{
			@Override
			public void run()
			{
				form.setInputLocked(true);
				try
				{
					runEvent(formId, controlId, code, backgroundMode, null, params);
				}
				catch (Exception e)
				{
					CUtil.showMessage("Error", "Error running event " + code + "!\r\n" + CUtil.exceptionText(e), form, handler);
				}
				finally
				{
					form.setInputLocked(false);
				}
				if (done != null)
					handler.post(done);
			}
		});
	}
}
