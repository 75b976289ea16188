package com.milerel.kclientlibv60;

import android.content.Context;
import android.widget.ListView;

/** The list of a list box. */
public class ChoiceListView extends ListView
{
	public ChoiceListView(ListBoxField field, Context context)
	{
		super(context);
	}
}
