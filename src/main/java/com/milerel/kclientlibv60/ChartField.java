/*
 * Draws a pie, bar or line chart with the androidplot library from rows returned by a database
 * query. loadData builds the query, either from table columns for dataSourceType 2 or from an
 * evaluated expression for type 3, and runs it. It fills the parallel arrays valueStrings,
 * categoryLabels and seriesColors, plus categoryKeys and seriesNames for multi-series types, and
 * then calls renderChart. renderChart turns those arrays into segments or XY series on the UI
 * thread under form.formLock. bindView creates or reuses the Plot; most styling methods return
 * early until it has run, and applyLayout and renderChart read per-page values at form.pageIndex.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.List;

import com.androidplot.Plot;
import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import pelbero.util.IntRef;

public class ChartField extends FormControl {
   
    /**
     * Builds a control with two layout slots and two axis step values, one for each page index, so
     * form.pageIndex must be 0 or 1 when applyLayout or renderChart runs.
     */
    public ChartField() {
		super();
		
		type = ControlType.CHART;
		subType = 0;

		slots = new FieldSlot[2];
		slots[0] = new FieldSlot();
		slots[1] = new FieldSlot();
		
		axisStepValues[0] = 0;
		axisStepValues[1] = 0;

		projectPrefix = "";
	}

	/**
	 * Every branch in bindView, renderChart, applyFontSizes and loadData dispatches on this value;
	 * types above 3 get a legend row and grouped series.
	 */
	int chartType;	//1=pie, 2/3=single series, 4/5=series column, 6/7=one series per value column
	/**
	 * Null until bindView and set back to null by unbindView. It is a PieChart when chartType is 1
	 * and an XYPlot for types 2 to 7, and the casts elsewhere rely on that rule.
	 */
	Plot chartWidget = null;
	int borderColor;
	/**
	 * Unscaled text size for axis tick labels and legend text; applyFontSizes passes it through
	 * form.scaleFontSize.
	 */
	int fontScale = 0;
	/**
	 * When not empty, used as the color expression for every row in types 1 to 5, in place of the
	 * color column selected after the value.
	 */
	String valueAlias = "";
	/**
	 * 2 selects columns from fromClause, 3 runs the query evaluated from sqlExpression, and any
	 * other value makes loadData render an empty chart.
	 */
	int dataSourceType = 0;
	String tableName = "";
	String tableOwner = "";
	/**
	 * For types 6 and 7 it holds a delimited list of value columns, one per series.
	 */
	String valueColumn = "";			//Also used to walk the Value Labels in Value fields string
	String labelColumn = "";
	/**
	 * Selected as the per-row color column for types 1 to 5; for types 6 and 7 it is a delimited
	 * list of color expressions, one per series.
	 */
	String sortColumn = "";
	/**
	 * For types 4 and 5 this is the first selected column and names each row's series; for types 6
	 * and 7 it is a delimited list of series name expressions.
	 */
	String seriesColumn = "";
	String sqlVersion = "";
    String whereClause = "";
    String orderClause = "";
    String fromClause = "";
	String sqlExpression = "";
	/**
	 * Number of filled entries in the parallel arrays; for types 6 and 7 it is result rows times
	 * series count.
	 */
	int recordCount = 0;
	String[] valueStrings = null;
	String[] categoryLabels = null;
	int[] seriesColors = null;
	/**
	 * Series name of each entry, compared with seriesNames in renderChart to group entries into
	 * series.
	 */
	String[] categoryKeys = null;
	int maxSeriesCount = 0;
	/**
	 * Labels of the series with the most real entries; the multi-series domain formatter reads
	 * axis labels from it.
	 */
	String[] maxSeriesLabels = null;
	/**
	 * Distinct series names in the order first met; only the first seriesCount entries are filled.
	 */
	String[] seriesNames = null;
	int seriesCount = 0;
	String domainLabel = "";
	String rangeLabel = "";
	String maxAxisText = "";
	String minAxisText = "";
	/**
	 * A value of 0 leaves the range step to the library.
	 */
	double[] axisStepValues = new double[2];			//Indexed by the form's page index
	/**
	 * Any value other than 2 hides the range grid lines.
	 */
	int seriesMode = 2;
	/**
	 * Largest absolute value loaded, used only to size the range label column.
	 */
	double maxValue = 0;

	/**
	 * A border is hidden by painting it in the background color instead of removing it. STANDARD
	 * restores borderColor, which bindView sets to black.
	 */
	@Override
	public void setBorderStyle(BorderStyle style) {

		borderStyle = style;
		if (chartWidget != null) {
			if (style == BorderStyle.STANDARD)
				chartWidget.getBorderPaint().setColor(borderColor);
			else
				chartWidget.getBorderPaint().setColor(CUtil.parseBackgroundColor(backgroundColorName, form.projectPrefix));
		}
	} //End setBorderStyle

	@Override
	public void setTitle(String title) {

		titleText = title;
		if (chartWidget == null)
			return;
		// The title and font are changed on the UI thread under form.formLock, and the font is
		// applied with the current page's size after the new title is set.
		CUtil.runOnUiThread(true, form.formLock, new pelbero.util.UiAction() {
			@Override
            public void run() {
				chartWidget.setTitle(title);
				applyFont(fontName, fontSizes[form.pageIndex], fontScale, fontStyle);
			} 
		});
	} //End setTitle

	/**
	 * Only stores the flag; the widget's visibility is not changed here.
	 */
	@Override
	public void setVisibleFlag(boolean visible) {

		visibleFlag = visible;
	} //End setVisibleFlag

	@Override
	public void requestFocus() {

		if (chartWidget != null)
        	chartWidget.requestFocus();
	} //End requestFocus

	/**
	 * Only stores the alignment.
	 */
	@Override
	public void setListener(Alignment alignment) {

        this.alignment = alignment;
	} //End setListener

	@Override
	public void setTextColor(String color) {

		textColorName = color;
		if (chartWidget == null)
			return;
		// Each paint is recolored and the matching label is then set again to its current value;
		// the XY labels below repeat this pattern.
		Paint paint = chartWidget.getTitleWidget().getLabelPaint();
		if (paint != null) {
			paint.setColor(CUtil.parseColor(textColorName, form.projectPrefix));
			chartWidget.setTitle(chartWidget.getTitle());
		}
		// Only the title exists on a pie chart; every other type is an XYPlot, so the cast depends
		// on chartType being 2 to 7 whenever it is not 1.
		if (chartType != 1) {
			XYPlot plot = (XYPlot) chartWidget;
			paint = plot.getDomainLabelWidget().getLabelPaint();
			if (paint != null) {
				paint.setColor(CUtil.parseColor(textColorName, form.projectPrefix));
				plot.setDomainLabel(plot.getDomainLabel());
			}
			paint = plot.getRangeLabelWidget().getLabelPaint();
			if (paint != null) {
				paint.setColor(CUtil.parseColor(textColorName, form.projectPrefix));
				plot.setRangeLabel(plot.getRangeLabel());
			}
			paint = plot.getGraphWidget().getDomainLabelPaint();
			if (paint != null) {
				paint.setColor(CUtil.parseColor(textColorName, form.projectPrefix));
				plot.setRangeLabel(plot.getRangeLabel());
			}
			paint = plot.getGraphWidget().getRangeLabelPaint();
			if (paint != null) {
				paint.setColor(CUtil.parseColor(textColorName, form.projectPrefix));
				plot.setRangeLabel(plot.getRangeLabel());
			}
			paint = plot.getLegendWidget().getTextPaint();
			if (paint != null) {
				paint.setColor(CUtil.parseColor(textColorName, form.projectPrefix));
				plot.setRangeLabel(plot.getRangeLabel());
			}
		}
	} //End setTextColor

	/**
	 * Stores the subtitle and then shows it as the chart title, which also replaces titleText
	 * through setTitle.
	 */
	@Override
	public void setSubtitle(String subtitle) {

		subtitleText = subtitle;
		this.setTitle(subtitle);
	} //End setSubtitle

	/**
	 * Title and axis names use the page font size, while tick labels and legend use fontScale. The
	 * margins reserve room for each visible text row, and nothing happens while the widget is
	 * unbound.
	 */
	@Override
	public void applyFontSizes() {

		if (chartWidget == null)
			return;
		int fontSize = form.scaleFontSize(fontSizes[form.pageIndex]);
		int legendTextSize = form.scaleFontSize(fontScale);

		Paint paint = chartWidget.getTitleWidget().getLabelPaint();
		if (paint != null) {
			paint.setTypeface(CUtil.getTypeface(fontName, fontStyle, form.projectPrefix));
			paint.setTextSize(fontSize);
			chartWidget.setTitle(chartWidget.getTitle());
		}
		if (chartType == 1) {
			PieChart plot = (PieChart) chartWidget;
			// With no title the pie gets no top margin; otherwise it gets room for one title line
			// at fontSize.
			if (titleText.length() == 0)
				plot.getPieWidget().setMarginTop(0);
			else
				plot.getPieWidget().setMarginTop(fontSize);
			return;
		}
		XYPlot plot = (XYPlot) chartWidget;
		// The top margin is 0.75 of the legend size, plus fontSize when a title exists; for
		// example, legend 16 and font 20 give 12 + 20 = 32.
		if (titleText.length() == 0)
			plot.getGraphWidget().setMarginTop((int)(legendTextSize * 0.75));
		else
			plot.getGraphWidget().setMarginTop((int)(legendTextSize * 0.75) + fontSize);
		paint = plot.getDomainLabelWidget().getLabelPaint();
		if (paint != null) {
			paint.setTypeface(CUtil.getTypeface(fontName, fontStyle, form.projectPrefix));
			paint.setTextSize(fontSize);
			plot.setDomainLabel(plot.getDomainLabel());
			// An empty domain label collapses its widget to zero height; otherwise the widget is
			// 1.2 times fontSize tall.
			if (domainLabel.length() == 0)
				plot.getDomainLabelWidget().setHeight(0, SizeLayoutType.ABSOLUTE);

			else
				plot.getDomainLabelWidget().setHeight(fontSize * 1.2f, SizeLayoutType.ABSOLUTE);
		}
		paint = plot.getRangeLabelWidget().getLabelPaint();
		if (paint != null) {

			paint.setTypeface(CUtil.getTypeface(fontName, fontStyle, form.projectPrefix));
			paint.setTextSize(fontSize);
			plot.setRangeLabel(plot.getRangeLabel());
			// The left margin reserves fontSize for the range label only when that label is not
			// empty.
			if (rangeLabel.length() == 0)
				plot.getGraphWidget().setMarginLeft(0);
			else
				plot.getGraphWidget().setMarginLeft(fontSize);
		}
		paint = plot.getGraphWidget().getDomainLabelPaint();
		if (paint != null) {

			paint.setTypeface(CUtil.getTypeface(fontName, fontStyle, form.projectPrefix));
			paint.setTextSize(legendTextSize);
			plot.setDomainLabel(plot.getDomainLabel());
		}
		paint = plot.getGraphWidget().getRangeLabelPaint();
		if (paint != null) {

			paint.setTypeface(CUtil.getTypeface(fontName, fontStyle, form.projectPrefix));
			paint.setTextSize(legendTextSize);
			plot.setRangeLabel(plot.getRangeLabel());
		}
		paint = plot.getLegendWidget().getTextPaint();
		if (paint != null) {

			paint.setTypeface(CUtil.getTypeface(fontName, fontStyle, form.projectPrefix));
			paint.setTextSize(legendTextSize);
			plot.setRangeLabel(plot.getRangeLabel());
			// The legend is given one line at 1.2 times the legend size only for multi-series
			// types; for other types its height is 0.
			if (chartType > 3)
				plot.getLegendWidget().setHeight(legendTextSize * 1.2f, SizeLayoutType.ABSOLUTE);
			else
				plot.getLegendWidget().setHeight(0, SizeLayoutType.ABSOLUTE);
		}
		// The bottom margin holds the tick label row, a legend row for types above 3, and fontSize
		// for a domain label. For example, font 20, legend 12 and type 4 with a domain label give
		// 20 + 12 + 12 = 44.
		if (domainLabel.length() == 0)
			plot.getGraphWidget().setMarginBottom(legendTextSize + (chartType > 3 ? legendTextSize : 0));
		else
			plot.getGraphWidget().setMarginBottom(fontSize + (chartType > 3 ? legendTextSize : 0) + legendTextSize);
		// Relayouts the graph so the new margins take effect.
		plot.getGraphWidget().refreshLayout();
	} //End applyFontSizes

	/**
	 * Clears both click flags and then sets them from delimited tokens compared without case: X1
	 * enables click and X18 enables long click. Other tokens are ignored, and an empty string
	 * leaves both flags false.
	 */
	@Override
	public void parseFlags(String flags) {

		clickFlag = longClickFlag = false;
		if (flags.equals(""))
			return;
		CMyToken token = new CMyToken(flags, CDadosCarregados.delimiter);
		while (token.HasTokens()) {
			String flag = token.GetNextToken();
			if (flag.equalsIgnoreCase("X1"))
				clickFlag = true;
			else if (flag.equalsIgnoreCase("X18"))
				longClickFlag = true;
		}
	} //End parseFlags

	/**
	 * Removes all series and renderers on the UI thread, so a failed or repeated load does not
	 * leave old series drawn.
	 */
	void clearRenderers() {

		if (chartWidget == null)
			return;
		CUtil.runOnUiThread(true, form.formLock, new pelbero.util.UiAction() {
			@Override
            public void run() {
				chartWidget.clear();
				List<SeriesRenderer> list = chartWidget.getRendererList();
				if (list != null)
					list.clear();
			} 
		});
	} //End clearRenderers

	//Returns the color of a series, registering the series the first time it is seen
	private int colorIndexFor(String colValue, String colIdx, int[] colorData) {

		// Linear search over the registered names. A known series keeps the color from its first
		// row and ignores colIdx on later rows. colorData and seriesNames must have room for one
		// more entry; loadData sizes them to recordCount.
		for (int i = 0; i < seriesCount; ++i) {
			if (colValue.equals(seriesNames[i]))
				return colorData[i];
		}
		//If no color is specified the same color is used for each bar of one series
		//and each series gets a different color by color index
		int colorIndex;
		// An explicit color wins. Without one, the series' registration order picks the palette
		// entry, so the third new series gets entry 2.
		if (colIdx.equals(""))
			colorIndex = CUtil.paletteColor(seriesCount, CUtil.parseColor(backgroundColorName, form.projectPrefix));
		else
			colorIndex = CUtil.parseColor(colIdx, form.projectPrefix);
		seriesNames[seriesCount] = colValue;
		colorData[seriesCount] = colorIndex;
		++seriesCount;
		return colorIndex;
	} //End colorIndexFor

	/**
	 * Rebuilds the whole chart from the loaded arrays on the UI thread. With recordCount 0 the
	 * plot is only cleared.
	 */
	private void renderChart() {

		CUtil.runOnUiThread(true, form.formLock, new pelbero.util.UiAction() {
			@Override
            public void run() {
				if (chartWidget == null)
					return;
				chartWidget.clear();
				if (recordCount == 0)
					return;
				if (chartType == 1) {
					for (int i = 0; i < recordCount; ++i) {
						// Each row becomes one pie segment named by its label, with its value
						// parsed from text and its color from seriesColors.
						Segment segment = new Segment(categoryLabels[i], CUtil.StringToDouble(valueStrings[i]));
						SegmentFormatter formatter = new SegmentFormatter(seriesColors[i]);
						chartWidget.addSeries(segment, formatter);
					}
					PieRenderer renderer = (PieRenderer)chartWidget.getRenderer(PieRenderer.class);
					// A donut size of 0 percent draws a full pie.
					renderer.setDonutSize(0, PieRenderer.DonutMode.PERCENT);
				} else if (chartType == 2 || chartType == 3) {
					XYPlot plot = (XYPlot) chartWidget;
					Number[] vals = new Number[recordCount];
					for (int i = 0; i < recordCount; ++i)
						vals[i] = CUtil.StringToDouble(valueStrings[i]);
					// With Y values only, each value's x position is its row index 0 to
					// recordCount-1, which the domain formatter below maps back to categoryLabels.
					SimpleXYSeries series1 = new SimpleXYSeries(Arrays.asList(vals), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
					
					if (chartType == 2) {
						plot.setUserRangeOrigin(0);
						// Type 2 draws bars and passes seriesColors with the series, so each bar
						// can carry its own row color.
						SeriesSet[] sets = {new SeriesSet(series1, seriesColors)};
						ColorBarFormatter renderer = new ColorBarFormatter(Color.BLUE, Color.BLUE, sets);
						plot.addSeries(series1, renderer);
					} else if (chartType == 3) {
						// The line uses the first row's color for the whole series.
						LineAndPointFormatter formatter1 = new LineAndPointFormatter(seriesColors[0], seriesColors[0], null, null);
						plot.addSeries(series1, formatter1);
					}
					plot.getLegendWidget().setVisible(false);
					plot.setTicksPerRangeLabel(1);
					// The step value for the current page; 0 keeps the library's step.
					double idx = axisStepValues[form.pageIndex];
					if (idx != 0)
						plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, idx);
					if (seriesMode != 2)
						plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);		// No axis lines
					// Fixed bounds apply only when the texts are not empty, and they are parsed as
					// integers.
					if (!maxAxisText.equals(""))
						plot.setRangeUpperBoundary(CUtil.StringToInt(maxAxisText), BoundaryMode.FIXED);
					if (!minAxisText.equals(""))
						plot.setRangeLowerBoundary(CUtil.StringToInt(minAxisText), BoundaryMode.FIXED);
					plot.setRangeLabel(rangeLabel);
					plot.setTicksPerDomainLabel(1);
					plot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
					plot.setDomainStepValue(1.0d);
					plot.setDomainLabel(domainLabel);
					
					//Prevent drawing a left to right line over the zero value point
					plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
					plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);

					// The range label width is taken from the widest expected value: the largest
					// of maxValue and the absolute axis bounds. For example, maxValue 1250 with
					// axis texts "1500" and "-2000" formats 2000, and the last character is
					// dropped before the text is measured.
					String rangeValueText = CUtil.formatNumber(Math.max(Math.max(maxValue, Math.abs(CUtil.StringToDouble(minAxisText))), 
							Math.abs(CUtil.StringToDouble(maxAxisText))), 12, 1, true);
					rangeValueText = CUtil.left(rangeValueText, rangeValueText.length() - 1);
					Paint textPaint = plot.getGraphWidget().getRangeLabelPaint();
					double componentWidth = textPaint.measureText(rangeValueText);
					plot.getGraphWidget().setRangeLabelWidth((float)componentWidth);
					
					if (chartType == 2) {
						// The grid width is 80% of the plot width minus graph margins and
						// paddings, and each bar takes 80% of an equal share. For example, width
						// 500 with 40 of margins gives 360; with 5 records that is 72 each and a
						// bar of 57.6, and grid padding of 48.8 per side keeps the outer bars
						// inside.
						int gridWidth = (int)(plot.getWidth() * 0.8)
								- (int)(plot.getGraphWidget().getMarginLeft() + plot.getGraphWidget().getMarginRight()
								+ plot.getGraphWidget().getPaddingLeft() + plot.getGraphWidget().getPaddingRight());
						float barWidth = gridWidth / recordCount * 0.8f;
						ColorBarRenderer barRenderer = (ColorBarRenderer) plot.getRenderer(ColorBarRenderer.class);
						barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH, barWidth);
						
						plot.getGraphWidget().setGridPadding(barWidth / 2 + 20, 10, barWidth / 2 + 20, 0);
						
					} else if (chartType == 3)
						plot.setDomainBoundaries(0, recordCount - 0.8d, BoundaryMode.FIXED); 

					((XYPlot) chartWidget).setDomainValueFormat(new NumberFormat() {

						@Override
						public StringBuffer format(double number,
								StringBuffer toAppendTo, FieldPosition pos) {

							long roundedNumber = Math.round(number); // Doubles get passed in by the library, they are
							// rounded to a label index
							return format(roundedNumber, toAppendTo, pos);
						}

						@Override
						public Number parse(String string, ParsePosition position) {
							throw new UnsupportedOperationException("Not yet implemented.");
						}

						@Override
						public StringBuffer format(long number,
								StringBuffer toAppendTo, FieldPosition pos) {
							if (number < recordCount) {
								String label = categoryLabels[(int) number];
								return new StringBuffer(label);
							}
							return new StringBuffer("");
						}
					});
					plot.getGraphWidget().refreshLayout();   //Apply grid changes
				} else if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) { //Multi-series charts
					XYPlot plot = (XYPlot) chartWidget;
					SeriesSet[] sets = new SeriesSet[seriesCount];
					maxSeriesCount = 0;
					//Need one renderer for each series and take the x labels from the renderer
					//with the most values
					for (int i0 = 0; i0 < seriesCount; ++i0) {
						//Count rows and create sets
						int count = 0;
						// The first pass counts this series' entries to size its arrays.
						for (int i1 = 0; i1 < recordCount; ++i1) {
							if (seriesNames[i0].equals(categoryKeys[i1]))
								++count;
						}
						//A single value gets a second, zero value
						if (chartType == 6 && count == 1)
							++count;

						// The second pass copies values, labels and colors in row order.
						Number[] vals = new Number[count];
						String[] labels = new String[count];
						int[] colors = new int[count];
						int ii = 0;
						for (int i1 = 0; i1 < recordCount; ++i1) {
							
							if (seriesNames[i0].equals(categoryKeys[i1])) {
								vals[ii] = CUtil.StringToDouble(valueStrings[i1]);
								labels[ii] = categoryLabels[i1];
								colors[ii] = seriesColors[i1];
								++ii;
							}
						}
						if (chartType == 6 && ii == 1) {
							vals[1] = 0;
							labels[1] = labels[0];
							colors[1] = colors[0];
						}
						SimpleXYSeries series = new SimpleXYSeries(Arrays.asList(vals), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
						// The title is the series name shown in the legend.
						series.setTitle(seriesNames[i0]);
						if (chartType == 4 || chartType == 6) {
							// Bar types add a SeriesSet with this series' per-entry colors to the
							// shared sets array before the formatter is created.
							sets[i0] = new SeriesSet(series, colors);
							ColorBarFormatter renderer = new ColorBarFormatter(colors[0], colors[0], sets);
							plot.addSeries(series, renderer);
							
						} else if (chartType == 5 || chartType == 7) {
							LineAndPointFormatter formatter1 = new LineAndPointFormatter(colors[0], colors[0], null, null);
							plot.addSeries(series, formatter1);
						}
						// The longest series is tracked by its real entry count ii, so a type 6
						// series padded with a zero still counts as 1.
						if (ii > maxSeriesCount) {
							maxSeriesCount = ii;
							maxSeriesLabels = labels;
						}
					}
					// Bar types start their range at zero.
					if (chartType == 4 || chartType == 6)
						plot.setUserRangeOrigin(0);
					// The legend is shown so that series can be told apart by name.
					plot.getLegendWidget().setVisible(true);
					double idx = axisStepValues[form.pageIndex];
					if (idx != 0)
						plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, idx);
					if (seriesMode != 2)
						plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);		// No axis lines
					plot.setTicksPerRangeLabel(1);
					if (!maxAxisText.equals(""))
						plot.setRangeUpperBoundary(CUtil.StringToInt(maxAxisText), BoundaryMode.FIXED);
					if (!minAxisText.equals(""))
						plot.setRangeLowerBoundary(CUtil.StringToInt(minAxisText), BoundaryMode.FIXED);
					plot.setRangeLabel(rangeLabel);
					plot.setTicksPerDomainLabel(1);
					plot.setDomainStepMode(XYStepMode.INCREMENT_BY_VAL);
					plot.setDomainStepValue(1.0d);
					plot.setDomainLabel(domainLabel);
					
					//Prevent drawing a left to right line over the zero value point
					plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
					plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
					String rangeValueText = CUtil.formatNumber(Math.max(Math.max(maxValue, Math.abs(CUtil.StringToDouble(minAxisText))), 
							Math.abs(CUtil.StringToDouble(maxAxisText))), 12, 1, true);
					// Unlike the single-series branch, two characters are dropped here before the
					// text is measured.
					rangeValueText = CUtil.left(rangeValueText, rangeValueText.length() - 2);
					Paint textPaint = plot.getGraphWidget().getRangeLabelPaint();
					double componentWidth = textPaint.measureText(rangeValueText);
					plot.getGraphWidget().setRangeLabelWidth((float)componentWidth);
					
					if (chartType == 4 || chartType == 6) {
						// The bar width uses the longest series and 90% of each slot. For example,
						// a grid of 360 with a longest series of 4 gives 81. Side-by-side
						// rendering groups the series' bars at each index.
						int gridWidth = (int)(plot.getWidth() * 0.8)
								- (int)(plot.getGraphWidget().getMarginLeft() + plot.getGraphWidget().getMarginRight()
								+ plot.getGraphWidget().getPaddingLeft() + plot.getGraphWidget().getPaddingRight());
						float barWidth = gridWidth / maxSeriesCount * 0.9f;
						ColorBarRenderer barRenderer = (ColorBarRenderer) plot.getRenderer(ColorBarRenderer.class);
						barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH, barWidth);
						
						plot.getGraphWidget().setGridPadding(barWidth / 2 + 20, 10, barWidth / 2 + 20, 0);
						
						((ColorBarRenderer) plot.getRenderer(ColorBarRenderer.class)).setBarRenderStyle(BarRenderer.BarRenderStyle.SIDE_BY_SIDE);
					} else if (chartType == 5 || chartType == 7)
						plot.setDomainBoundaries(0, maxSeriesCount - 0.8d, BoundaryMode.FIXED); 
					((XYPlot) chartWidget).setDomainValueFormat(new NumberFormat() {

						@Override
						public StringBuffer format(double number,
								StringBuffer toAppendTo, FieldPosition pos) {

							long roundedNumber = Math.round(number); // Doubles get passed in by the library, they are
							// rounded to a label index
							return format(roundedNumber, toAppendTo, pos);
						}

						@Override
						public Number parse(String string, ParsePosition position) {
							throw new UnsupportedOperationException("Not yet implemented.");
						}

						@Override
						public StringBuffer format(long number,
								StringBuffer toAppendTo, FieldPosition pos) {
							if (number < maxSeriesCount) {
								String label = maxSeriesLabels[(int) number];
								return new StringBuffer(label);
							}
							return new StringBuffer("");
						}
					});
					plot.getGraphWidget().refreshLayout();   //Apply grid changes
				}
				// Redraws once after all series and settings are applied.
				chartWidget.redraw();
			} 
		});
	} //End renderChart

	/**
	 * Loads rows and renders them. It returns an empty string on success or when the source type
	 * has nothing to query, and connection or query error text otherwise. For types 1 to 5 the
	 * columns read are an optional series column, then label, value and color; for types 6 and 7
	 * they are label followed by one value column per series.
	 */
	String loadData() {

		recordCount = 0;
		DbConnection connection = new DbConnection();
		ExpressionEvaluator evaluator = new ExpressionEvaluator(form);
		// tempVars carries a fresh error state and the project variables used by every expression
		// evaluation below.
		TempVars tempVars = new TempVars();
		tempVars.errorState = new pelbero.util.ErrorState();
		tempVars.errorState.actionId = 0;
		tempVars.errorState.code = 0;
		tempVars.errorState.message = "";
		tempVars.errorState.internalCode = "";
		
		tempVars.subProjectPrefix = form.projectPrefix;
		pelbero.util.StringArrayRef numberGlobals = new pelbero.util.StringArrayRef(null);
		pelbero.util.BoolArrayRef stringGlobals = new pelbero.util.BoolArrayRef(null); 

		// Project globals are loaded into the holders and then copied into tempVars.
		CDadosCarregados.loadProjectVariables(form.projectPrefix, numberGlobals, stringGlobals);

		tempVars.variaveisProject = numberGlobals.value;
		tempVars.variaveisStringProject = stringGlobals.value;
		// Old series and names are cleared first, so any failure below leaves an empty chart.
		clearRenderers();
		seriesNames = null;
		seriesCount = 0;
		
		String queryString, whereString = "", orderString;
		boolean foundValueExpression = false;
		
		// Other source types render the now empty chart, since recordCount is 0, and report no
		// error.
		if (dataSourceType != 2 && dataSourceType != 3) {
			renderChart();
			return "";
		}

		// Type 2 connects by project prefix and fromClause, and type 3 by tableOwner and
		// tableName.
		if ((dataSourceType == 2 || dataSourceType == 3) && 
				(dataSourceType == 2 ? !connection.connect(form.projectPrefix, "", fromClause, true) : 
					!connection.connect(tableOwner, tableName, "", true))) {
			clearRenderers();
			return connection.lastError;
		}

		String[] categoryLabels1 = null;		//Evaluated series names for chart types 6 and 7
		String[] orderExpressions1 = null;		//Evaluated series colors for chart types 6 and 7

		if (dataSourceType == 2) {
			// Types 6 and 7 select the label and then every value column token. An empty token
			// becomes the literal '', and each token counts as one series; for example, two tokens
			// give Select label, a, b and seriesCount 2.
			if (chartType == 6 || chartType == 7) {  //Find how many value/expression/alias combos there are
				if (connection.quoteIdentifiers)
					queryString = "Select \"" + labelColumn + "\"";
				else
					queryString = "Select " + labelColumn;
				CMyToken vTok = new CMyToken(valueColumn, CDadosCarregados.delimiter);
				
				while (vTok.HasTokens()) {
					String tokText = vTok.GetNextToken();
					if (tokText.length() == 0)
						tokText = "''";
					else if (connection.quoteIdentifiers) 
						tokText = "\"" + tokText + "\"";
					queryString += ", " + tokText;
					++seriesCount;
				}
				
				// Series names from seriesColumn and colors from sortColumn are evaluated one
				// token per series, in the same order as the value columns.
				categoryLabels1 = new String[seriesCount + 1];
				orderExpressions1 = new String[seriesCount + 1];
				CMyToken labeTok = new CMyToken(seriesColumn, CDadosCarregados.delimiter);
				CMyToken ordTok = new CMyToken(sortColumn, CDadosCarregados.delimiter);
				for (int i = 0; i < seriesCount; ++i) {
					String sapsColLabel = labeTok.GetNextToken();
					categoryLabels1[i] = form.CalculaExpressaoStr(sapsColLabel, tempVars);
					orderExpressions1[i] = form.CalculaExpressaoStr(ordTok.GetNextToken(), tempVars);
				}
				foundValueExpression = true;
			} else {
				// Single-value types select the series column for types 4 and 5, then label, value
				// and color. Without a value column the label is selected twice, so it is read as
				// the value.
				foundValueExpression = !valueColumn.equals("");
				if (connection.quoteIdentifiers) {
					queryString = "Select ";
					if (chartType == 4 || chartType == 5)
						queryString += "\"" + seriesColumn + "\", ";
					if (foundValueExpression)
						queryString += "\"" + labelColumn + "\", \"" + valueColumn + "\", \"" + sortColumn + "\"";
					else		//No value column, the label column is used as the value
						queryString += "\"" + labelColumn + "\", \"" + labelColumn + "\", \"" + sortColumn + "\"";
				} else {
					queryString = "Select ";
					if (chartType == 4 || chartType == 5)
						queryString += seriesColumn + ", ";
					if (foundValueExpression)
						queryString += labelColumn + ", " + valueColumn + ", " + sortColumn;
					else		//No value column, the label column is used as the value
						queryString += labelColumn + ", " + labelColumn + ", " + sortColumn;
				}
				// Quoting an empty column name yields "''", which is turned back into the literal
				// ''.
				if (connection.quoteIdentifiers)
					queryString = queryString.replace("\"''\"", "''");
			}

			// The From clause uses the connection's table prefix, with the nolock hint added when
			// the connection asks for it.
			if (connection.quoteIdentifiers)
				queryString += " From " + connection.tablePrefix + "\"" + fromClause + "\"";
			else
				queryString += " From " + connection.tablePrefix + fromClause;
			if (connection.useNoLock)
				queryString += " WITH (nolock)";

			pelbero.util.StringHolder fromText = new pelbero.util.StringHolder("");
			// For version "2.4", convertExpression may rewrite the query held in fromText. A where
			// result that starts with ORDER BY or GROUP BY, with one or two spaces, is appended as
			// is instead of after Where.
			if (sqlVersion.equals("2.4")) {
				fromText.value = queryString;
				String orderBy = evaluator.convertExpression(orderClause, fromText, connection.quoteIdentifiers, connection.useNoLock, connection.tablePrefix, tempVars);				
				whereString = evaluator.convertExpression(whereClause, fromText, connection.quoteIdentifiers, connection.useNoLock, connection.tablePrefix, tempVars);
				queryString = fromText.value;;
				
				if (!whereString.equals("")) {
					String tempString = whereString.trim();
					if (CUtil.left(tempString, 8).equalsIgnoreCase("ORDER BY") ||
							CUtil.left(tempString, 8).equalsIgnoreCase("GROUP BY") ||
							CUtil.left(tempString, 9).equalsIgnoreCase("ORDER  BY") ||
							CUtil.left(tempString, 9).equalsIgnoreCase("GROUP  BY"))
						queryString += " " + tempString;
					else
						queryString += " Where " + tempString;
				}
				if (!orderBy.equals(""))
					queryString += " Order By " + orderBy.trim();
				
			} else {
				// Otherwise both clauses go through evaluateString. Only the where call receives
				// fromText, so only it can change the query's earlier part.
				if (!whereClause.equals("")) {
					fromText.value = queryString;
					whereString = evaluator.evaluateString(whereClause, tempVars, 1, 1, fromText, connection.quoteIdentifiers, connection.useNoLock, connection.tablePrefix, null, 0, null, 0);
					queryString = fromText.value;
					if (!whereString.equals(""))
						queryString += " Where " + whereString;
				}
				if (!orderClause.equals("")) {
					orderString = evaluator.evaluateString(orderClause, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
					if (!orderString.equals(""))
						queryString += " Order By " + orderString;
				}
			}
			
		} else {	//Type 3 - the query comes from an expression
			// Type 3 takes the whole query from sqlExpression. For types 6 and 7 the series count
			// is the delimiter count in seriesColumn plus one, so three names give 3.
			queryString = evaluator.evaluateString(sqlExpression, tempVars, 1, 1, null, true, false, "", null, 0, null, 0);
			if (chartType == 6 || chartType == 7) {  //Find how many value/expression/alias combos there are
				seriesCount = CUtil.countDelimiters(seriesColumn, CDadosCarregados.delimiter) + 1;
				categoryLabels1 = new String[seriesCount + 1];
				orderExpressions1 = new String[seriesCount + 1];
				CMyToken labeTok = new CMyToken(seriesColumn, CDadosCarregados.delimiter);
				CMyToken ordTok = new CMyToken(sortColumn, CDadosCarregados.delimiter);
				for (int i = 0; i < seriesCount; ++i) {
					categoryLabels1[i] = form.CalculaExpressaoStr(labeTok.GetNextToken(), tempVars);
					orderExpressions1[i] = form.CalculaExpressaoStr(ordTok.GetNextToken(), tempVars);
				}
			}
			// Marks the value as the column after the label.
			foundValueExpression = true;
		}

		// On failure the connection is freed and the renderers cleared before the error text is
		// returned.
		if (!connection.Execute(queryString)) {
			connection.FreeConnection();
			clearRenderers();
			return "Error filling a combo box!\r\n" + connection.lastError;
		}
		// Types 6 and 7 read every row once per series, so 10 rows with 3 series give 30 entries.
		if (chartType == 6 || chartType == 7)
			recordCount += connection.GetRecordCount() * seriesCount;
		else
			recordCount += connection.GetRecordCount();
		int[] colorIndexes = null;
		// Arrays are allocated only when rows exist; otherwise recordCount 0 keeps renderChart
		// from reading them.
		if (recordCount > 0) {
			valueStrings = new String[recordCount];
			categoryLabels = new String[recordCount];
			seriesColors = new int[recordCount];
			if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
				categoryKeys = new String[recordCount];
				seriesNames = new String[recordCount];
				colorIndexes = new int[recordCount];
			}
		}

		int currColorIndex = -16777216; 	//Black
		maxValue = 0;
		int row = 0;
		new IntRef(0);
		int nextColorNumber = 0;

		// Index of the label column; it is 1 when the series column comes first.
		int optionNameColumn = 0;
		if (chartType == 4 || chartType == 5)		//Series column comes first
			optionNameColumn = 1;
		int repeatCount = 1;
		// Types 6 and 7 walk the result set once per series. Resetting seriesCount makes
		// colorIndexFor register the names again in series order.
		if (chartType == 6 || chartType == 7) {
			repeatCount = seriesCount;
			seriesCount = 0;		//colorIndexFor counts the series again
		}
		for (int m = 0; m < repeatCount; ++m) {
			// Rewinds for each pass.
			connection.MoveFirst();
			String rowValueString;
			while (!connection.IsEOF()) {
				
				// Types 4 and 5 take the series name from column 0 and its color from column 3,
				// and the first row of a series fixes its color.
				if (chartType == 4 || chartType == 5) {
					categoryKeys[row] = connection.GetFieldValueString(0);
					currColorIndex = colorIndexFor(connection.GetFieldValueString(0), 
							connection.GetFieldValueString(3), colorIndexes);
				} else if (chartType == 6 || chartType == 7) {
					categoryKeys[row] = categoryLabels1[m];
					currColorIndex = colorIndexFor(categoryLabels1[m], orderExpressions1[m], colorIndexes);
				}
				// For types 6 and 7 the value comes from column m + 1, so pass 1 reads the second
				// value column.
				categoryLabels[row] = connection.GetFieldValueString(optionNameColumn);
				if (chartType == 6 || chartType == 7)		//One value column per series
					valueStrings[row] = connection.GetFieldValueString(m + 1);
				else if (foundValueExpression)
					valueStrings[row] = connection.GetFieldValueString(optionNameColumn + 1);
				else
					valueStrings[row] = connection.GetFieldValueString(optionNameColumn);
				maxValue = Math.max(maxValue, Math.abs(CUtil.StringToDouble(valueStrings[row])));
				// Picks the color expression: the per-series color for types 6 and 7, valueAlias,
				// or the column after the value. After resource lookup, an empty result falls back
				// by type: pie rows take palette colors in row order, single series are blue, and
				// multi-series rows take their series color.
				if (chartType == 6 || chartType == 7)
					rowValueString = orderExpressions1[m];
				else if (!valueAlias.equals(""))
					rowValueString = valueAlias;
				else 
					rowValueString = connection.GetFieldValueString(optionNameColumn + 2);
				rowValueString = ResourceLookup.resolve(rowValueString, form.projectPrefix);
				if (rowValueString.equals("")) {
					if (chartType == 1) 	//Pie
						seriesColors[row] = CUtil.paletteColor(nextColorNumber++,
								CUtil.parseColor(backgroundColorName, form.projectPrefix));
					else if (chartType == 2 || chartType == 3)
						seriesColors[row] = Color.BLUE;
					else if (chartType == 4 || chartType == 5 ||
							chartType == 6 || chartType == 7)
						seriesColors[row] = currColorIndex;
				} else
					seriesColors[row] = CUtil.parseColor(rowValueString, form.projectPrefix);
				++row;
				connection.MoveNext();
			}
		}

		// The connection is released before rendering, which needs only the arrays.
		connection.FreeConnection();

		renderChart();
		return "";
	}
	/**
	 * Stores the scale and reapplies font sizes, which has no effect on the widget while it is
	 * unbound.
	 */
	public void setFontScale(int fontScale) {
		this.fontScale = fontScale;
		applyFontSizes();
	}
	/**
	 * With no container passed in, it creates a container and a plot for chartType and adds the
	 * container to layout at index. Otherwise it reuses the given container and takes its first
	 * child as the plot. It then styles the plot, renders it, positions it and attaches click
	 * listeners.
	 */
	@Override
	public boolean bindView(AbsoluteLayout layout, int index, Context context, View okButtonOnButtonContainer) {
		// Rebinding first detaches listeners from the previous widget.
		if (chartWidget != null)
			unbindView();

		if (okButtonOnButtonContainer == null) {
			container = new ButtonContainer(this, true);
						// Create view widget for this field
			if (chartType == 1)
				chartWidget = new PieChart(context, "");
			else if (chartType == 2 || chartType == 3 || chartType == 4 ||
					chartType == 5 || chartType == 6 || chartType == 7) {
				chartWidget = new XYPlot(context, "");
				if (chartType == 4 || chartType == 5 || chartType == 6 || chartType == 7) {
					((XYPlot) chartWidget).getLegendWidget().setHeight(((XYPlot) chartWidget).getLegendWidget().getTextPaint().getTextSize() * 1.2f);
				} else {
					((XYPlot) chartWidget).getLegendWidget().setHeight(0);
				}
			}
			container.addView(chartWidget);
		} else {
			container = (ButtonContainer)okButtonOnButtonContainer;
			chartWidget = (Plot) container.getChildAt(0);
		}
		// The plot margins are zeroed and the border is set to black before the stored properties
		// are applied.
		chartWidget.setPlotMargins(0, 0, 0, 0);
		borderColor = Color.BLACK;
		applyProperties();
		setTitle(titleText);
			// extra initialization
		renderChart();
		if (okButtonOnButtonContainer == null) {
			setLayoutIndex(index);
			layout.addView(getView(), index);
		}
		applyLayout();
		// Listeners are attached when the flags or pending requests ask for them.
		if (clickFlag || clickPending)
			if (chartWidget != null)
				chartWidget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						fireClick();
					}
				});
		if (longClickFlag || longClickPending)
			if (chartWidget != null)
				chartWidget.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// The form records this control before the long click fires, and returning
						// true consumes the event.
						form.setLongClickControl(ChartField.this);
						fireLongClick();
						return true;
					}
				});
		return true;
	}

	/**
	 * Draws the plot into a bitmap sized by its layout parameters and saves it. Type 1 and type 4
	 * go to CUtil helpers, 2 writes JPEG and 5 writes PNG, both at quality 100, and other types
	 * write nothing. An OutOfMemoryError is rethrown as an Exception.
	 */
	public void saveImage(String path, int type) throws Exception {

		try {

			Bitmap bmp = Bitmap.createBitmap(chartWidget.getLayoutParams().width,
					chartWidget.getLayoutParams().height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			chartWidget.layout(chartWidget.getLeft(), chartWidget.getTop(),
					chartWidget.getRight(), chartWidget.getBottom());
			// A standard border is hidden while drawing and restored afterwards.
			boolean border = false;
			if (borderStyle == BorderStyle.STANDARD) {
				setBorderStyle(BorderStyle.NONE);
				border = true;
			}
			chartWidget.draw(canvas);
			if (border)
				setBorderStyle(BorderStyle.STANDARD);

			File file = new File(path);
			switch (type) {
			case 1:
				CUtil.saveBitmapWithOptions(bmp, path, false, false);
				break;
			case 2: // .jpg
				file.createNewFile();
				FileOutputStream ostream1 = new FileOutputStream(file);
				try {
					bmp.compress(CompressFormat.JPEG, 100, ostream1);
					ostream1.flush();
				} finally {
					ostream1.close();
				}
				break;
			case 4:
				CUtil.saveBitmap(bmp, path);
				break;
			case 5: // .png
				file.createNewFile();
				FileOutputStream ostream2 = new FileOutputStream(file);
				try {
					bmp.compress(CompressFormat.PNG, 100, ostream2);
					ostream2.flush();
				} finally {
					ostream2.close();
				}
				break;
			}
		} catch (OutOfMemoryError e) {
			throw new Exception("Out of memrory!\r\n" + e.getMessage());
		}
	
	}

	/**
	 * Detaches only the listeners that bindView could have attached, then drops the container and
	 * widget references.
	 */
	@Override
	public boolean unbindView() {
		
		if (chartWidget != null) {
			if (clickFlag || clickPending)
				chartWidget.setOnClickListener(null);
			if (longClickFlag || longClickPending)
				chartWidget.setOnLongClickListener(null);
		}
		container = null;
		chartWidget = null;
		return true;
	}

	/**
	 * Returns the stored title while unbound. Otherwise it reads the widget's title in a UI
	 * action, which passes it back through holder.
	 */
	@Override
	public String getTitle() {
		if (chartWidget == null) {
			return titleText;
		}
		final pelbero.util.StringHolder holder = new pelbero.util.StringHolder(""); // Filled on the UI thread
		CUtil.runOnUiThread(true, form.formLock, new pelbero.util.UiAction() {
			@Override
            public void run() {
				if (chartWidget != null) {
					holder.value = chartWidget.getTitle();
				}
			} 
		});
		return holder.value;
	}

	@Override
	public int getItemCount() {

		// Entry count, which for types 6 and 7 is rows times series.
		return recordCount;
	}

	@Override
	public View getView() {

		return container;
	}

	@Override
	public String getText() {

		return getTitle();
	}

	/**
	 * Applies fonts and then positions the container from the current page's slot. Coordinates are
	 * scaled with 1 for left and width and 2 for top and height.
	 */
	@Override
	public void applyLayout() {
		if (chartWidget == null)
			return;
		applyFontSizes();

		int whichLayout = form.pageIndex;
		container.setPosition(form.scaleCoordinate(slots[whichLayout].getLeft(), 1), form.scaleCoordinate(slots[whichLayout].getTop(), 2),
        	        form.scaleCoordinate(slots[whichLayout].getWidth(), 1), form.scaleCoordinate(slots[whichLayout].getHeight(), 2));
	}

	/**
	 * Colors the plot, its background paint and, for XY plots, the graph and grid backgrounds. The
	 * border style is reapplied last so that a hidden border takes the new background color.
	 */
	@Override
	public void setBackgroundColorName(String colorName) {
		backgroundColorName = colorName;
		if (chartWidget == null)
			return;
		int backgroundColor = CUtil.parseBackgroundColor(colorName, form.projectPrefix);
	
		chartWidget.setBackgroundColor(backgroundColor);
		chartWidget.getBackgroundPaint().setColor(backgroundColor);
		chartWidget.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if (chartType == 1) {			
			PieChart plot = (PieChart) chartWidget;
			
		} else if (chartType == 2 || chartType == 3 || chartType == 4 ||
				chartType == 5 || chartType == 6 || chartType == 7) {
			XYPlot plot = (XYPlot) chartWidget;
			plot.getGraphWidget().getBackgroundPaint().setColor(backgroundColor);
			plot.getGraphWidget().getGridBackgroundPaint().setColor(backgroundColor);
		}
		this.setBorderStyle(borderStyle);
	}
}
