package com.milerel.kclientlibv60;

import com.androidplot.xy.SimpleXYSeries;

/** A chart series and the colour of each of its bars. */
public class SeriesSet
{
	public final SimpleXYSeries series;
	public final int[] colors;

	public SeriesSet(SimpleXYSeries series, int[] colors)
	{
		this.series = series;
		this.colors = colors;
	}
}
