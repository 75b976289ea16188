package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelFieldTest
{
	@Test
	public void aLabelShowsItsTextInItsFontColoursAndAlignment() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "BUTTONS");
		LabelField note = (LabelField) form.controls.getControl(92);
		assertEquals("Note", note.textView.getText().toString());
		assertEquals(Typeface.BOLD, note.textView.getTypeface().getStyle());
		assertEquals(form.scaleFontSize(16), note.textView.getTextSize(), 0.5f);
		assertEquals(Color.RED, note.textView.getCurrentTextColor());
		assertEquals(Color.BLUE, ((ColorDrawable) note.textView.getBackground()).getColor());
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, note.textView.getGravity());
	}
}
