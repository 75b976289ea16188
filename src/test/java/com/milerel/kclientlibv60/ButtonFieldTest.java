package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonFieldTest
{
	@Test
	public void aLongPressRunsTheButtonsEvent() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "BUTTONS");
		ButtonField hold = (ButtonField) form.controls.getControl(91);
		assertEquals("Hold", hold.button.getText().toString());
		hold.button.performLongClick();
		FormScreen.waitFor(form, 92, "held");
		assertSame(hold, form.activeControl);
	}
}
