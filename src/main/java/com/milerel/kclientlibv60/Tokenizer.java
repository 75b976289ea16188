package com.milerel.kclientlibv60;

/**
 * Splits a field expression at its delimiter chars, which it drops. A block from blockStart to
 * its blockEnd (FIELD(...)) and quoted text stay whole, spaces and all.
 */
public class Tokenizer
{
	public String blockStart = "";
	public String blockEnd = "";
	private String delimiters = " ";
	private final String text;
	private int position;

	public Tokenizer(String text)
	{
		this.text = text;
	}

	public void setDelimiters(String delimiters)
	{
		this.delimiters = delimiters;
	}

	public boolean hasMoreTokens()
	{
		while (position < text.length() && delimiters.indexOf(text.charAt(position)) >= 0)
			position++;
		return position < text.length();
	}

	public String nextToken()
	{
		if (!hasMoreTokens())
			return "";
		int start = position;
		char quote = 0;
		boolean inBlock = false;
		while (position < text.length())
		{
			char c = text.charAt(position);
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if (inBlock)
			{
				if (text.startsWith(blockEnd, position))
					inBlock = false;
			}
			else if (!blockStart.isEmpty() && text.startsWith(blockStart, position))
			{
				inBlock = true;
				position += blockStart.length() - 1;
			}
			else if (c == '\'' || c == '"')
				quote = c;
			else if (delimiters.indexOf(c) >= 0)
				break;
			position++;
		}
		return text.substring(start, position);
	}
}
