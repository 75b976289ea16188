package com.milerel.kclientlibv60;

import android.content.Context;
import android.widget.TableLayout;

/** The rows of a radio group's buttons. */
public class RadioGroupView extends TableLayout
{
	public RadioButtonItem[] buttons;

	public RadioGroupView(CMyFormDlg form, Context context)
	{
		super(context);
	}
}
