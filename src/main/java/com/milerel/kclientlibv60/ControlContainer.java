package com.milerel.kclientlibv60;

/** The container of a control, under the name the Looper uses. */
public class ControlContainer extends ButtonContainer
{
	public ControlContainer(FormControl owner, boolean border)
	{
		super(owner, border);
	}
}
