package com.milerel.kclientlibv60;

import android.content.Context;
import android.widget.ScrollView;

/** The pane of a scroll area that scrolls up and down. */
public class VerticalScrollPane extends ScrollView
{
	public VerticalScrollPane(ScrollArea area, Context context)
	{
		super(context);
	}
}
