package syncserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the printer device context ("HDC") behind the sync/data server's remote printing. A plain
 * recorder: it keeps each page as the list of what was drawn on it, in device units, and answers the
 * device's size and text measures from its resolution and font (a character is half the font height
 * wide). Printing to a real device is the server machine's and is not rebuilt.
 */
public class PrintDevice
{
	public final String name;
	public final int dpi;
	public final int pageHeightMM;
	public final List<List<String>> pages = new ArrayList<>();
	public boolean finished;

	String fontName = "";
	double fontHeight = 10;
	String fontStyle = "";


	PrintDevice(String name, int dpi, int pageHeightMM)
	{
		this.name = name;
		this.dpi = (dpi > 0) ? dpi : 300;
		this.pageHeightMM = (pageHeightMM > 0) ? pageHeightMM : 297;
		newPage();
	}


	void newPage()
	{
		pages.add(new ArrayList<>());
	}


	void draw(String what)
	{
		pages.get(pages.size() - 1).add(what);
	}


	void setFont(double height, String style, String name)
	{
		fontHeight = height;
		fontStyle = style;
		fontName = name;
		draw("font " + name + " " + height + style);
	}


	/** Horizontal and vertical resolution, and page width and height in millimetres (A4 width). */
	String caps()
	{
		return dpi + "\b" + dpi + "\b" + 210 + "\b" + pageHeightMM;
	}


	int textHeight(String text, int points)
	{
		return text.split("\r\n|\n", -1).length * points * dpi / 72;
	}


	int textWidth(String text, int points)
	{
		int widest = 0;
		for (String line : text.split("\r\n|\n", -1))
		{
			widest = Math.max(widest, line.length());
		}
		return widest * points * dpi / 144;
	}
}
