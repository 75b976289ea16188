package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListBoxFieldTest
{
	@Test
	public void itemsComeFromTheQueryAndTheAnswersAndATapSelectsOne() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "LIST");
		ListBoxField color = (ListBoxField) form.controls.getControl(41);
		// Loaded before the list's view was made, and shown in it
		assertEquals(4, color.listView.getAdapter().getCount());
		assertEquals("Blue", color.listView.getAdapter().getItem(0));
		assertEquals("None", color.listView.getAdapter().getItem(3));
		// A tap below the items shows the hint, a tap on one selects it
		tap(color.listView, 190);
		assertEquals("Pick a colour", ShadowToast.getTextOfLatestToast());
		View green = color.listView.getChildAt(1);
		tap(color.listView, (green.getTop() + green.getBottom()) / 2);
		FormScreen.waitFor(form, 42, "G");
		assertEquals("Green", color.getText());
		assertEquals("G", CDadosCarregados.projectVariables.values[4]);
	}

	@Test
	public void anEmptyQueryShowsNoItemsAndAFailingOneGivesItsErrorText() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "LIST");
		ListBoxField empty = (ListBoxField) form.controls.getControl(43);
		assertEquals(0, empty.getCount());
		assertNull(empty.listView.getAdapter());
		assertEquals("0", empty.getValue());
		ListBoxField broken = (ListBoxField) form.controls.getControl(44);
		assertTrue(broken.loadItems().startsWith("Error filling a combo box!\r\n"));
	}

	static void tap(View view, int y)
	{
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 20, y, 0));
	}
}
