package com.milerel.kclientlibv60;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.XYPlot;

/** The look of a bar series whose bars each have their own colour (the series sets). */
public class ColorBarFormatter extends BarFormatter
{
	final SeriesSet[] sets;

	public ColorBarFormatter(int fillColor, int borderColor, SeriesSet[] sets)
	{
		super(fillColor, borderColor);
		this.sets = sets;
	}

	@Override
	public Class<? extends SeriesRenderer> getRendererClass()
	{
		return ColorBarRenderer.class;
	}

	@Override
	public SeriesRenderer getRendererInstance(XYPlot plot)
	{
		return new ColorBarRenderer(plot);
	}
}
