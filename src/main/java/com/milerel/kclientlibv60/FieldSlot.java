package com.milerel.kclientlibv60;

/** Where a control sits in one design layout: left, top, width and height in form units. */
public class FieldSlot
{
	public int left;
	public int top;
	public int width;
	public int height;

	public FieldSlot()
	{
	}

	public FieldSlot(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public int getLeft() { return left; }

	public int getTop() { return top; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public int getRight() { return left + width; }

	public int getBottom() { return top + height; }

	public int getX() { return left; }

	public int getY() { return top; }

	public int x() { return left; }

	public int y() { return top; }

	public int left() { return left; }

	public int top() { return top; }

	public int width() { return width; }

	public int height() { return height; }
}
