package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollAreaTest
{
	@Test
	public void sectionsTakeTheirSizeVisibilityAndValue() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "SCROLL");
		ScrollArea area = (ScrollArea) form.controls.getControl(81);
		assertEquals(3, area.sectionCount);
		assertEquals(150, area.sections[0].getView().getHeight());
		assertEquals("Third", form.controls.getControlValue("813"));
		area.setSectionSize(1, 60);
		area.setSectionVisible(2, false);
		area.setSectionValue(3, "255000000");
		FormScreen.waitUntil(() -> area.sections[0].getView().getHeight() == 60);
		assertEquals(60, area.sections[0].getView().getHeight());
		assertEquals(View.GONE, area.sections[1].getView().getVisibility());
		assertEquals(60, area.sections[2].getView().getTop());
		assertEquals(Color.RED, ((ColorDrawable) area.sections[2].getView().getBackground()).getColor());
	}

	@Test
	public void aControlIsScrolledIntoView() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "SCROLL");
		ScrollArea area = (ScrollArea) form.controls.getControl(81);
		// THIRD lies at 400-430 of the sections, below the area's 200
		area.scrollToElement(form.controls.getControl(813));
		assertEquals(234, area.getScrollY());
		area.scrollToElement(form.controls.getControl(811));
		assertEquals(9, area.getScrollY());
		area.scrollToY(0);
		assertEquals(0, area.getScrollY());
	}
}
