package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMyFormDlgTest
{
	@Test
	public void opensTheNamedFormWithItsControlsLaidOut() throws Exception
	{
		CMyFormDlg form = FormScreen.start();
		assertEquals("Orders", form.getTitle().toString());
		assertEquals(3, form.content.getChildCount());
		TextView title = (TextView)((ButtonContainer)form.content.getChildAt(0)).getChildAt(0);
		Button add = (Button)((ButtonContainer)form.content.getChildAt(1)).getChildAt(0);
		assertEquals("Hello", title.getText().toString());
		assertEquals("Add", add.getText().toString());
		int px = form.scaleCoordinate(10, 1);
		assertEquals(px, form.content.getChildAt(1).getLeft());
		assertEquals(form.scaleCoordinate(50, 2), form.content.getChildAt(1).getTop());
		assertEquals(form.scaleCoordinate(100, 1), form.content.getChildAt(1).getWidth());
	}

	@Test
	public void aClickRunsTheButtonsEventActions() throws Exception
	{
		CMyFormDlg form = FormScreen.start();
		Button add = (Button)((ButtonContainer)form.content.getChildAt(1)).getChildAt(0);
		for (int i = 1; i <= 3; i++)
		{
			add.performClick();
			FormScreen.waitFor(form, 3, "Count: " + i);
		}
		FormScreen.waitFor(form, 1, "Done");
		assertEquals("3", form.localVariables[0]);
	}

	@Test
	public void aTemporaryVariableKeepsWhetherItHoldsTextOrANumber() throws Exception
	{
		// ADD: TVAR(1) = "abc"; TITLE = TVAR(1) + "d"; TVAR(2) = 5; COUNTER = TVAR(2) + 1
		String plus = "' || char(17) || '101+' || char(17) || '101";
		CMyFormDlg form = FormScreen.start(FormScreen.database("form.sql", "Delete From MFEVT",
			"Insert Into MFEVT Values (1, 2, 'X1', 1, '', 'TVAR(1)', '\"abc\"'), (1, 2, 'X1', 2, '', 'CTRL(1)', 'TVAR(1)" + plus + "\"d\"'),"
				+ " (1, 2, 'X1', 3, '', 'TVAR(2)', '5'), (1, 2, 'X1', 4, '', 'CTRL(3)', 'TVAR(2)" + plus + "1')"), "MAIN");
		((ButtonContainer) form.content.getChildAt(1)).getChildAt(0).performClick();
		FormScreen.waitFor(form, 1, "abcd");
		FormScreen.waitFor(form, 3, "6");
	}
}
