package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.androidplot.pie.PieChart;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartFieldTest
{
	@Test
	public void pieBarAndLineChartsShowTheRowsOfTheirQueries() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "CHART");
		ChartField pie = (ChartField) form.controls.getControl(51);
		assertEquals(3, ((PieChart) pie.chartWidget).getSeriesSet().size());
		ChartField bars = (ChartField) form.controls.getControl(52);
		XYPlot plot = (XYPlot) bars.chartWidget;
		assertNotNull(plot.getRenderer(ColorBarRenderer.class));
		assertEquals(8, ((SimpleXYSeries) plot.getSeriesSet().iterator().next()).getY(2).intValue());
		assertEquals("Stock", bars.getText());
		ChartField line = (ChartField) form.controls.getControl(53);
		assertEquals(3, line.getItemCount());
		assertEquals("Trend", line.getText());
	}

	@Test
	public void aChartIsSavedAsAnImageFile() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "CHART");
		ChartField bars = (ChartField) form.controls.getControl(52);
		File png = File.createTempFile("chart", ".png");
		bars.saveImage(png.getPath(), 5);
		Bitmap image = BitmapFactory.decodeFile(png.getPath());
		assertEquals(300, image.getWidth());
		assertEquals(130, image.getHeight());
		// Each bar has the colour of its row: the default blue
		boolean blue = false;
		for (int x = 0; x < image.getWidth(); x++)
			blue |= image.getPixel(x, 100) == Color.BLUE;
		assertTrue(blue);
		File jpg = File.createTempFile("chart", ".jpg");
		bars.saveImage(jpg.getPath(), 2);
		assertEquals(300, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
	}

	@Test
	public void anEmptyQueryLeavesTheChartEmptyAndAFailingOneGivesItsErrorText() throws Exception
	{
		CMyFormDlg form = FormScreen.start(FormScreen.database("controls.sql"), "CHART");
		ChartField pie = (ChartField) form.controls.getControl(51);
		pie.sqlExpression = "\"Select NAME, QTY, '' From COLORS Where QTY > 100\"";
		assertEquals("", pie.loadData());
		assertEquals(0, ((PieChart) pie.chartWidget).getSeriesSet().size());
		pie.sqlExpression = "\"Select NOPE From COLORS\"";
		assertTrue(pie.loadData().startsWith("Error filling a combo box!\r\n"));
	}
}
