package com.milerel.kclientlibv60;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * The view that holds a control's own views at the control's place on the form. With border set
 * it draws the frame of the owner's border style (STANDARD) around them.
 */
public class ButtonContainer extends AbsoluteLayout
{
	final FormControl owner;
	final boolean border;
	private final Paint paint = new Paint();

	public ButtonContainer(FormControl owner, boolean border)
	{
		super(owner.form);
		this.owner = owner;
		this.border = border;
		setWillNotDraw(false);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
	}

	// Puts the container at x, y with the size w x h, and its first view over all of it
	public void setBounds(int x, int y, int w, int h)
	{
		setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		View child = getChildAt(0);
		if (child != null)
			child.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, 0, 0));
	}

	public void setPosition(int x, int y, int w, int h) { setBounds(x, y, w, h); }

	public void setGeometry(int x, int y, int w, int h) { setBounds(x, y, w, h); }

	public void place(int x, int y, int w, int h) { setBounds(x, y, w, h); }

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (border && owner.borderStyle == FormControl.BorderStyle.STANDARD)
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
	}
}
