package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioGroupFieldTest
{
	@Test
	public void optionsComeFromTheAnswersAndTheQueryAndTheChoiceIsBound() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "RADIO");
		RadioGroupField size = (RadioGroupField) form.controls.getControl(31);
		assertEquals(5, size.getCount());
		assertEquals("Small", size.buttons[0].getText().toString());
		assertEquals("Blue", size.buttons[4].getText().toString());
		size.buttons[3].performClick();
		FormScreen.waitFor(form, 32, "G");
		assertEquals("Green", size.getText());
		assertEquals("G", CDadosCarregados.projectVariables.values[3]);
		// A value the form sets checks its option without X6
		size.setValue("S");
		assertTrue(size.buttons[0].isChecked());
		assertEquals("S", size.getValue());
		FormScreen.waitFor(form, 32, "G");
	}

	@Test
	public void aFailingQueryGivesItsErrorText() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "RADIO");
		RadioGroupField broken = (RadioGroupField) form.controls.getControl(33);
		assertTrue(broken.loadOptions().startsWith("Error filling the radio button group!\r\n"));
		assertEquals(0, broken.getCount());
	}

	@Test
	public void withNoColoursInItsDesignTheTextsShowOnTheDefaultBackground() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql",
			"Update MFCTL Set CTLCOR = '', CTLFND = '' Where CTLIDC = 31"), "RADIO");
		RadioGroupField size = (RadioGroupField) form.controls.getControl(31);
		Drawable background = size.buttons[0].getBackground();
		assertEquals(Color.BLACK, size.buttons[0].getCurrentTextColor());
		assertFalse(background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.BLACK);
	}
}
