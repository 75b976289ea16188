package com.milerel.kclientlibv60;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * One section of a scroll area: its controls in a cell that takes the section's size along the
 * way the area stacks them (values, per layout, in form units), shown or hidden, in the
 * background colour its value (caption) names.
 */
public class ScrollSection
{
	final ScrollArea area;
	public ControlList controls;
	public int[] values = new int[2];
	public boolean visible = true;
	public String caption = "";
	CellLayout view;

	public ScrollSection(ScrollArea area, ControlList controls)
	{
		this.area = area;
		this.controls = controls;
	}

	public void createView(CMyFormDlg form, Context context)
	{
		view = new CellLayout(form, null, context);
		controls.view = view;
		controls.createViews();
		setValue(caption);
		layoutView();
	}

	public View getView()
	{
		return view;
	}

	public void destroyView()
	{
		controls.release();
		controls.view = view = null;
	}

	public int getSize()
	{
		return values[area.form.orientation];
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void layoutView()
	{
		CUtil.runOnHandler(true, area.form.handler, new Runnable()
		{
			@Override
			public void run()
			{
				if (view == null)
					return;
				boolean across = area.layoutModes[area.form.orientation] == 2;
				int size = area.form.toPixels(getSize(), across ? 1 : 2);
				view.setLayoutParams(across ? new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
				controls.relayout();
			}
		});
	}

	public void setSize(int size)
	{
		values[area.form.orientation] = size;
		layoutView();
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		layoutView();
	}

	public void setValue(final String colour)
	{
		caption = colour;
		CUtil.runOnHandler(true, area.form.handler, new Runnable()
		{
			@Override
			public void run()
			{
				if (view != null)
					view.setBackgroundColor(CUtil.parseBackgroundColor(colour, area.form.tablePrefix));
			}
		});
	}
}
