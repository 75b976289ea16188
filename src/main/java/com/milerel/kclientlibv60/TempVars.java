package com.milerel.kclientlibv60;

import pelbero.util.ErrorState;
import pelbero.util.IntRef;

/**
 * What one evaluation works on: its temporary variables TVAR(0..99) (empty text at first), a copy of the project's
 * variables, the sub-project prefix, the last error, the record count, the popup choice and the
 * current row index.
 */
public class TempVars
{
	public String[] m_variaveis = new String[100];
	public boolean[] m_variaveisString = new boolean[100];
	public String[] variaveisProject;
	public boolean[] variaveisStringProject;
	public String subProjectPrefix = "";
	public ErrorState errorState;
	public IntRef recordCount;
	public IntRef popup;
	public int currentIndex;

	public TempVars()
	{
		java.util.Arrays.fill(m_variaveis, "");
		java.util.Arrays.fill(m_variaveisString, true);
	}
}
