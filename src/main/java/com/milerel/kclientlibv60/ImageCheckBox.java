package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.CheckBox;

/**
 * A check box that can show an image for each state: the images, their width-to-height ratios and
 * the state sets they are drawn for.
 */
public class ImageCheckBox extends CheckBox
{
	public StateListDrawable stateImages;
	public BitmapDrawable checkedImage;
	public BitmapDrawable uncheckedImage;
	public double checkedAspect = 1.0;
	public double uncheckedAspect = 1.0;
	public int[] checkedState;
	public int[] uncheckedState;

	public ImageCheckBox(Context context)
	{
		super(context);
	}
}
