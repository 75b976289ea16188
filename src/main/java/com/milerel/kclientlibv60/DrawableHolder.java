package com.milerel.kclientlibv60;

/** A drawable out-parameter, filled on a worker thread. */
public class DrawableHolder
{
	public Object value;

	public DrawableHolder(Object value)
	{
		this.value = value;
	}
}
