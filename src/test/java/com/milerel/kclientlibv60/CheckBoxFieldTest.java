package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CheckBoxFieldTest
{
	@Test
	public void checkingWritesTheBoundVariablesAndRunsTheEvents() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "CHECK");
		CheckBoxField agree = (CheckBoxField) form.controls.getControl(21);
		agree.checkBox.performClick();
		FormScreen.waitFor(form, 24, "checked");
		assertEquals("1", agree.getValue());
		assertEquals("1", CDadosCarregados.projectVariables.values[2]);
		assertEquals("1", form.localVariables[1]);
		agree.checkBox.performClick();
		FormScreen.waitFor(form, 24, "unchecked");
		assertEquals("0", CDadosCarregados.projectVariables.values[2]);
		// A value the form sets checks the box and the variables, without the scripts
		agree.setValue("Yes");
		FormScreen.waitFor(form, 24, "unchecked");
		assertEquals("1", form.localVariables[1]);
	}

	@Test
	public void aToggleAndASwitchCheckAndUncheck() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "CHECK");
		CheckBoxField bold = (CheckBoxField) form.controls.getControl(22);
		assertTrue(bold.checkBox instanceof ToggleButton);
		assertEquals("1", bold.getValue());
		bold.checkBox.performClick();
		assertEquals("0", bold.getValue());
		assertEquals("Off", bold.getText());
		CheckBoxField wifi = (CheckBoxField) form.controls.getControl(23);
		assertTrue(wifi.checkBox instanceof Switch);
		wifi.checkBox.performClick();
		assertEquals("1", wifi.getValue());
	}

	@Test
	public void eachStateImageKeepsItsOwnAspectRatio() throws Exception
	{
		String database = FormScreen.database("controls.sql",
			"Insert Into MFCTL (CTLIDJ, CTLIDC, CTLORD, CTLTIP, CTLNOM, CTLTXT, CTLVAL, CTLPX, CTLPY, CTLLRG, CTLALT, CTLTAM, CTLBRD, CTLOPC)"
				+ " Values (2, 25, 5, 'CHECKBOX', 'PICTURE', 'Picture', '1', 10, 200, 200, 60, 12, 0, '')",
			"Insert Into MFPRP Values (2, 25, 'configureImages', '1;wide.png;tall.png;0'),"
				+ " (2, 25, 'setOffsets', '1;0;0;40;40;8;0;0;0;0;0;40;40;8;0;0;0')");
		FormScreen.image(new File(database).getParentFile(), "wide.png", 40, 20, 0x2080FF);
		FormScreen.image(new File(database).getParentFile(), "tall.png", 20, 40, 0xC0C0C0);
		CMyFormDlg form = FormScreen.start(database, "CHECK");
		ImageCheckBox picture = (ImageCheckBox) ((CheckBoxField) form.controls.getControl(25)).checkBox;
		// The checked image (40 x 20) is drawn twice as wide as high, the unchecked one (20 x 40) half
		assertEquals(2.0, aspect(picture.stateImages.getStateDrawable(0), 200, 60), 0.01);
		assertEquals(0.5, aspect(picture.stateImages.getStateDrawable(1), 200, 60), 0.01);
	}

	// The width to height of what an inset drawable draws in a button of width x height
	static double aspect(Drawable drawable, int width, int height)
	{
		Rect insets = new Rect();
		drawable.getPadding(insets);
		return (width - insets.left - insets.right) / (double) (height - insets.top - insets.bottom);
	}
}
