package com.milerel.kclientlibv60;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The items of a list box: their labels in the field's font and colours, the selected one in
 * white on blue.
 */
public class ListBoxAdapter extends BaseAdapter
{
	final ListBoxField field;

	public ListBoxAdapter(ListBoxField field)
	{
		this.field = field;
	}

	@Override
	public int getCount()
	{
		return field.itemCount;
	}

	@Override
	public Object getItem(int position)
	{
		return field.labels[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (convertView != null) ? (TextView) convertView : new TextView(parent.getContext());
		view.setText(field.labels[position]);
		view.setTypeface(field.font, field.fontStyle);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, field.screen.scaleFontSize(field.fontSizes[field.screen.orientation]));
		boolean selected = position == field.selectedIndex;
		view.setTextColor(selected ? Color.WHITE : CUtil.parseColor(field.textColor, field.screen.subProjectPrefix));
		view.setBackgroundColor(selected ? Color.rgb(0, 120, 212) : field.backgroundColor);
		return view;
	}
}
