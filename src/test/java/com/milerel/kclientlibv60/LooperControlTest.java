package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.util.IntRef;

@RunWith(RobolectricTestRunner.class)
public class LooperControlTest
{
	@Test
	public void rowsFillFromTheQueryPageByPageAndRunTheirEvent() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "LOOPER");
		LooperControl items = (LooperControl) form.controls.getControl(71);
		// 250 rows: a page of 200 and one of 50, each row counted by X20
		assertEquals(250, items.getCount());
		assertEquals("250", form.localVariables[0]);
		assertEquals("Item 250", items.getRow(249).getControl(711).getValue());
		assertEquals("250", items.getRow(249).getControl(712).getValue());
		assertEquals("Item 1", text(items.gridView.getChildAt(0)));
		// 200 rows: a full page, then an empty one
		LooperControl first = (LooperControl) form.controls.getControl(73);
		assertEquals(200, first.getCount());
		assertEquals("Item 200", first.getRow(199).getControl(731).getValue());
	}

	@Test
	public void rowsAreInsertedSetFoundRemovedSelectedAndSized() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "LOOPER");
		LooperControl items = (LooperControl) form.controls.getControl(71);
		IntRef at = new IntRef(-1);
		items.insertRow(0, at);
		assertEquals(0, at.value);
		items.setCell(0, 0, "New");
		assertEquals(251, items.getCount());
		assertEquals("New", items.getRow(0).getControl(711).getValue());
		// The grid shows the inserted row above the first one
		items.gridView.scrollToPosition(0);
		FormScreen.waitUntil(() -> items.gridView.findViewHolderForAdapterPosition(1) != null);
		assertEquals("Item 1", text(items.gridView.findViewHolderForAdapterPosition(1).itemView));
		assertEquals(10, items.findRow(0, 711, 0, 1, "item 10"));
		items.removeRow(0);
		assertEquals(250, items.getCount());
		assertEquals(9, items.findRow(0, 711, 0, 2, "Item 10"));
		// A tap selects a row: X6 reads the selected row's control
		FormScreen.waitUntil(() -> items.gridView.getChildCount() > 2);
		((android.view.ViewGroup) items.gridView.getChildAt(2)).getChildAt(0).performClick();
		FormScreen.waitFor(form, 72, "Item 3");
		assertEquals(items.highlightColor, ((android.graphics.drawable.ColorDrawable) items.getRow(2).view.getBackground()).getColor());
		items.selectRow(4, true);
		FormScreen.waitFor(form, 72, "Item 5");
		items.setRowHeight(4, 50);
		FormScreen.waitUntil(() -> items.gridView.findViewHolderForAdapterPosition(4).itemView.getHeight() == 50);
		assertEquals(50, items.gridView.findViewHolderForAdapterPosition(4).itemView.getHeight());
		items.setColumnWidth(-1, 250);
		FormScreen.waitUntil(() -> items.gridView.getChildCount() > 1 && items.gridView.getChildAt(1).getWidth() == 250);
		assertEquals(250, items.gridView.getChildAt(1).getWidth());
	}

	// The text of a row's first control
	static String text(View cell)
	{
		return ((TextView) ((ButtonContainer) ((CellLayout) ((android.view.ViewGroup) cell).getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString();
	}
}
