package com.milerel.kclientlibv60;

import android.content.Context;
import android.widget.RadioButton;

/** One option of a radio group, with its index among the options. */
public class RadioButtonItem extends RadioButton
{
	public int index;

	public RadioButtonItem(Context context)
	{
		super(context);
	}
}
