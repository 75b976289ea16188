package com.milerel.kclientlibv60;

import android.content.Context;
import android.widget.HorizontalScrollView;

/** The pane of a scroll area that scrolls sideways. */
public class HorizontalScrollPane extends HorizontalScrollView
{
	public HorizontalScrollPane(ScrollArea area, Context context)
	{
		super(context);
	}
}
