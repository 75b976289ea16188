package com.milerel.kclientlibv60;

/**
 * Splits a text at a separator of any length. GetNextToken gives the pieces in order ("" once
 * none is left); HasTokens tells whether one is left.
 */
public class CMyToken
{
	private final String text;
	private final String separator;
	private int position;

	public CMyToken(String text, String separator)
	{
		this.text = (text == null) ? "" : text;
		this.separator = separator;
		this.position = 0;
	}

	public boolean HasTokens()
	{
		return position <= text.length();
	}

	public String GetNextToken()
	{
		if (position > text.length())
			return "";
		int end = text.indexOf(separator, position);
		if (end < 0)
			end = text.length();
		String token = text.substring(position, end);
		position = end + separator.length();
		if (end == text.length())
			position = text.length() + 1;
		return token;
	}
}
