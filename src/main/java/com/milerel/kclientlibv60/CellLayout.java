package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.AbsoluteLayout;

/**
 * The area of an image, a container's frame or a row of a Looper: its views sit at their form
 * positions. A borderOnly cell draws just a frame in its border colour (a Looper's selection
 * mark); layoutWidth and layoutHeight are the cell's size in pixels.
 */
public class CellLayout extends AbsoluteLayout
{
	public boolean borderOnly;
	public int layoutWidth;
	public int layoutHeight;
	private final Paint border = new Paint();

	public CellLayout(CMyFormDlg form, Object slots, Context context)
	{
		super(context);
		setWillNotDraw(false);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(3);
	}

	public void setBorderColor(int color)
	{
		border.setColor(color);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (borderOnly)
			canvas.drawRect(1, 1, getWidth() - 2, getHeight() - 2, border);
	}
}
