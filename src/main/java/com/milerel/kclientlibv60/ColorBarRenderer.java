package com.milerel.kclientlibv60;

import android.graphics.Color;

import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

/** Draws the bars of ColorBarFormatter series, each bar in the colour its series set gives it. */
public class ColorBarRenderer extends BarRenderer<ColorBarFormatter>
{
	public ColorBarRenderer(XYPlot plot)
	{
		super(plot);
	}

	@Override
	public ColorBarFormatter getFormatter(int index, XYSeries series)
	{
		ColorBarFormatter formatter = getFormatter(series);
		for (SeriesSet set : formatter.sets)
			if (set != null && set.series == series && index < set.colors.length)
				return new ColorBarFormatter(set.colors[index], Color.DKGRAY, formatter.sets);
		return formatter;
	}
}
