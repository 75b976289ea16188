package com.milerel.kclientlibv60;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.TextView;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pelbero.util.StringHolder;

/**
 * Static helpers of the forms runtime: text, numbers, dates, encodings, files, bitmaps, colours,
 * the UI thread and result cursors. Every member is tolerant of bad input and never throws, unless
 * its signature says so. Dates are YYYYMMDD, times HHMMSS.
 */
public class CUtil
{
	//--- substrings and tokens

	public static String Left(String s, int n)
	{
		if (s == null || n <= 0)
			return "";
		return (n >= s.length()) ? s : s.substring(0, n);
	}

	public static String left(String s, int n) { return Left(s, n); }

	public static String prefix(String s, int n) { return Left(s, n); }

	public static String Right(String s, int n)
	{
		if (s == null || n <= 0)
			return "";
		return (n >= s.length()) ? s : s.substring(s.length() - n);
	}

	public static String right(String s, int n) { return Right(s, n); }

	// From a 0-based index to the end
	public static String Mid(String s, int start)
	{
		if (s == null || start >= s.length())
			return "";
		return s.substring(Math.max(start, 0));
	}

	public static String substringFrom(String s, int start) { return Mid(s, start); }

	// From a 0-based index, at most len chars
	public static String mid(String s, int start, int len)
	{
		return Left(Mid(s, start), len);
	}

	public static boolean StartsWith(String s, String p)
	{
		return s != null && p != null && s.startsWith(p);
	}

	public static boolean startsWith(String s, String p) { return StartsWith(s, p); }

	public static boolean hasPrefix(String s, String p) { return StartsWith(s, p); }

	public static String trim(String s) { return trimRight(trimLeft(s)); }

	public static String trimLeft(String s)
	{
		if (s == null)
			return "";
		int i = 0;
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
		return s.substring(i);
	}

	public static String trimRight(String s)
	{
		if (s == null)
			return "";
		int i = s.length();
		while (i > 0 && Character.isWhitespace(s.charAt(i - 1)))
			i--;
		return s.substring(0, i);
	}

	// The 0-based field of s split at sep, "" when absent
	public static String GetField(String s, int index, char sep)
	{
		if (s == null || index < 0)
			return "";
		int start = 0;
		for (int i = 0; i < index; i++)
		{
			start = s.indexOf(sep, start) + 1;
			if (start == 0)
				return "";
		}
		int end = s.indexOf(sep, start);
		return (end < 0) ? s.substring(start) : s.substring(start, end);
	}

	public static String splitPart(String s, int index, char sep) { return GetField(s, index, sep); }

	public static int CountChar(String s, char c)
	{
		int n = 0;
		for (int i = 0; s != null && i < s.length(); i++)
			if (s.charAt(i) == c)
				n++;
		return n;
	}

	// Occurrences of sep in s: one less than the pieces it cuts s into
	public static int countTokens(String s, String sep)
	{
		if (s == null || sep == null || sep.isEmpty())
			return 0;
		int n = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + sep.length()))
			n++;
		return n;
	}

	public static int countDelimiters(String s, String sep) { return countTokens(s, sep); }

	// The pieces of s cut at each of the delimiter chars; empty pieces count
	static java.util.List<String> tokens(String s, String delimiters)
	{
		java.util.List<String> list = new java.util.ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
			if (delimiters.indexOf(s.charAt(i)) >= 0)
			{
				list.add(s.substring(start, i));
				start = i + 1;
			}
		list.add(s.substring(start));
		return list;
	}

	public static String extractToken(String s, int index, String delimiters)
	{
		java.util.List<String> list = tokens(s, delimiters);
		return (index < 0 || index >= list.size()) ? "" : list.get(index);
	}

	// s with its index-th token replaced; missing tokens are added empty
	public static String setToken(String s, int index, String delimiters, String value)
	{
		if (index < 0)
			return s;
		java.util.List<String> list = tokens(s, delimiters);
		while (list.size() <= index)
			list.add("");
		list.set(index, value);
		return String.join(String.valueOf(delimiters.charAt(0)), list);
	}

	// The text between a leading open and the last close
	public static String extractArguments(String open, String text, String close)
	{
		if (text == null)
			return "";
		int start = text.startsWith(open) ? open.length() : 0;
		int end = text.lastIndexOf(close);
		if (end < start)
			end = text.length();
		return text.substring(start, end);
	}

	public static String extractBetween(String open, String text, String close) { return extractArguments(open, text, close); }

	/**
	 * The argument list of the operand that text starts with: from open to the close that balances
	 * it (quoted text aside), so what follows the operand is left out. With whole set, text is that
	 * one operand and the list ends at its last close.
	 */
	public static String extractArgumentList(String open, String text, String close, boolean whole)
	{
		if (whole)
			return extractArguments(open, text, close);
		int start = text.startsWith(open) ? open.length() : 0;
		int depth = 1;
		char quote = 0;
		for (int i = start; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (quote != 0)
			{
				if (c == quote)
					quote = 0;
			}
			else if (c == '"' || c == '\'')
				quote = c;
			else if (c == '(')
				depth++;
			else if (text.startsWith(close, i) && --depth == 0)
				return text.substring(start, i);
		}
		return text.substring(start);
	}

	// The part of text before the separator: its first operand
	public static String stripSeparator(String text, String sep)
	{
		int pos = text.indexOf(sep);
		return (pos < 0) ? text : text.substring(0, pos);
	}

	// s cut or right-padded with '0' to len chars
	public static String fixLength(String s, int len)
	{
		StringBuilder b = new StringBuilder(Left(s, len));
		while (b.length() < len)
			b.append('0');
		return b.toString();
	}

	public static String zeroPad(int value, int width)
	{
		String s = Integer.toString(Math.abs(value));
		while (s.length() < width)
			s = "0" + s;
		return (value < 0) ? "-" + s : s;
	}

	public static String IntToPaddedString(int value, int width) { return zeroPad(value, width); }

	// Whether the first len chars of s are a plain decimal number: a sign, digits, one point
	public static boolean isNumber(String s, int len)
	{
		s = Left(s, len);
		int digits = 0, points = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				digits++;
			else if (c == '.')
				points++;
			else if (!(i == 0 && (c == '-' || c == '+')))
				return false;
		}
		return digits > 0 && points <= 1;
	}

	// The leading number of s, as number text; "0" when there is none
	public static String val(String s)
	{
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)").matcher(s);
		return m.find() ? DoubleToString(StringToDouble(m.group().trim()), 30, 10) : "0";
	}

	//--- numbers

	public static int StringToInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return (int)StringToDouble(s);
		}
	}

	public static long StringToLong(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return (long)StringToDouble(s);
		}
	}

	public static double StringToDouble(String s)
	{
		try
		{
			double d = Double.parseDouble(s.trim());
			return (Double.isNaN(d) || Double.isInfinite(d)) ? 0 : d;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static String IntToString(long value) { return Long.toString(value); }

	public static String intToString(long value) { return Long.toString(value); }

	public static String LongToString(long value) { return Long.toString(value); }

	public static String toSql(long value) { return Long.toString(value); }

	public static String formatId(long value) { return Long.toString(value); }

	// Rounded to maxDecimals, without trailing zeros, a bare point or an exponent
	public static String DoubleToString(double value, int width, int maxDecimals)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		String s = BigDecimal.valueOf(value).setScale(maxDecimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	public static String formatNumber(double value, int width, int decimals, boolean grouping)
	{
		BigDecimal d = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
		return grouping ? String.format(java.util.Locale.US, "%,." + decimals + "f", d) : d.toPlainString();
	}

	public static String BoolToString(boolean value) { return value ? "1" : "0"; }

	public static double roundTo(double value, int decimals)
	{
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	public static double nthRoot(double value, int n)
	{
		if (value < 0 && n % 2 != 0)
			return -Math.pow(-value, 1.0 / n);
		return Math.pow(value, 1.0 / n);
	}

	public static long randomBetween(long a, long b)
	{
		long low = Math.min(a, b);
		return low + (long)(Math.random() * (Math.abs(b - a) + 1));
	}

	static long parseRadix(String s, int radix)
	{
		try
		{
			return Long.parseLong(s.trim(), radix);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static long hexToLong(String hex) { return parseRadix(hex, 16); }

	public static String longToHex(long value) { return Long.toHexString(value).toUpperCase(); }

	public static long binToLong(String bin) { return parseRadix(bin, 2); }

	public static String intToBin(int value) { return Integer.toBinaryString(value); }

	public static String binToHex(String bin) { return longToHex(binToLong(bin)); }

	public static String hexToBin(String hex) { return Long.toBinaryString(hexToLong(hex)); }

	//--- text encodings (a char of such text holds one byte)

	public static String stringToHex(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
			b.append(String.format("%02X", s.charAt(i) & 0xFF));
		return b.toString();
	}

	// Two hex digits a char, or four with unicode
	public static String hexToString(String hex, boolean unicode)
	{
		int step = unicode ? 4 : 2;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + step <= hex.length(); i += step)
			b.append((char)parseRadix(hex.substring(i, i + step), 16));
		return b.toString();
	}

	public static byte[] toBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

	public static String bytesToString(byte[] b, int len) { return new String(b, 0, len, StandardCharsets.ISO_8859_1); }

	public static String utf8ToString(String s) { return new String(toBytes(s), StandardCharsets.UTF_8); }

	public static String stringToUtf8(String s) { return bytesToText(s.getBytes(StandardCharsets.UTF_8)); }

	public static String ansiToString(String s) { return new String(toBytes(s), Charset.forName("windows-1252")); }

	public static String stringToAnsi(String s) { return bytesToText(s.getBytes(Charset.forName("windows-1252"))); }

	static final String UTF7_DIRECT = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789'(),-./:? \t\r\n";

	// UTF-7 (RFC 2152): other chars go as "+" and the Base64 of their UTF-16 form, closed by "-"
	public static String stringToUtf7(String s)
	{
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			if (UTF7_DIRECT.indexOf(c) >= 0)
			{
				b.append(c);
				i++;
			}
			else if (c == '+')
			{
				b.append("+-");
				i++;
			}
			else
			{
				int j = i;
				while (j < s.length() && UTF7_DIRECT.indexOf(s.charAt(j)) < 0 && s.charAt(j) != '+')
					j++;
				String run = Base64.encodeToString(s.substring(i, j).getBytes(StandardCharsets.UTF_16BE), Base64.NO_WRAP | Base64.NO_PADDING);
				b.append('+').append(run).append('-');
				i = j;
			}
		}
		return b.toString();
	}

	public static String utf7ToString(String s)
	{
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i++);
			if (c != '+')
			{
				b.append(c);
				continue;
			}
			int j = i;
			while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '+' || s.charAt(j) == '/'))
				j++;
			if (j == i)
				b.append('+');
			else
			{
				byte[] bytes = Base64.decode(s.substring(i, j), Base64.NO_WRAP | Base64.NO_PADDING);
				b.append(new String(bytes, 0, bytes.length & ~1, StandardCharsets.UTF_16BE));
			}
			i = (j < s.length() && s.charAt(j) == '-') ? j + 1 : j;
		}
		return b.toString();
	}

	public static String bytesToDecimal(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; b != null && i < b.length; i++)
			s.append(i == 0 ? "" : " ").append(b[i] & 0xFF);
		return s.toString();
	}

	public static String bytesToHex(byte[] b) { return (b == null) ? "" : stringToHex(bytesToString(b, b.length)); }

	public static String bytesToText(byte[] b) { return (b == null) ? "" : bytesToString(b, b.length); }

	public static String jsonEncode(String s)
	{
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				case '\b': b.append("\\b"); break;
				case '\f': b.append("\\f"); break;
				default:
					if (c < 0x20)
						b.append(String.format("\\u%04x", (int)c));
					else
						b.append(c);
			}
		}
		return b.toString();
	}

	public static String jsonDecode(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length())
			{
				b.append(c);
				continue;
			}
			c = s.charAt(++i);
			switch (c)
			{
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u':
					b.append((char)parseRadix(mid(s, i + 1, 4), 16));
					i += 4;
					break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	// The product's language numbers, by index
	static final String[] LANGUAGES = { "", "pt", "en", "es", "fr", "de", "it", "nl", "pl", "ru", "zh", "ja" };

	public static String languageToIso(int language)
	{
		return (language < 0 || language >= LANGUAGES.length) ? "" : LANGUAGES[language];
	}

	public static int isoToLanguage(String iso)
	{
		return Math.max(java.util.Arrays.asList(LANGUAGES).indexOf(Left(trim(iso), 2).toLowerCase()), 0);
	}

	//--- dates and times

	// YYYYMMDD from YYYYMMDD, YYYY-MM-DD or DD/MM/YYYY (and DD.MM.YYYY)
	public static String normalizeDate(String date)
	{
		date = trim(date);
		String[] parts = date.split("[/.]");
		if (parts.length == 3 && parts[0].length() <= 2)
			return fixLength(parts[2], 4) + zeroPad(StringToInt(parts[1]), 2) + zeroPad(StringToInt(parts[0]), 2);
		String digits = date.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? "" : fixLength(digits, 8);
	}

	// HHMMSS from HHMMSS, HH:MM:SS or HH:MM
	public static String normalizeTime(String time)
	{
		return fixLength(trim(time).replaceAll("[^0-9]", ""), 6);
	}

	static Calendar toCalendar(String date)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(StringToInt(Left(date, 4)), StringToInt(mid(date, 4, 2)) - 1, StringToInt(mid(date, 6, 2)));
		return c;
	}

	static String dateOf(Calendar c)
	{
		return zeroPad(c.get(Calendar.YEAR), 4) + zeroPad(c.get(Calendar.MONTH) + 1, 2) + zeroPad(c.get(Calendar.DAY_OF_MONTH), 2);
	}

	static String timeOf(Calendar c)
	{
		return zeroPad(c.get(Calendar.HOUR_OF_DAY), 2) + zeroPad(c.get(Calendar.MINUTE), 2) + zeroPad(c.get(Calendar.SECOND), 2);
	}

	// 1 Sunday .. 7 Saturday
	public static int weekDay(String date) { return toCalendar(date).get(Calendar.DAY_OF_WEEK); }

	// ISO 8601 week of the year
	public static int weekNumber(String date)
	{
		Calendar c = toCalendar(date);
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setMinimalDaysInFirstWeek(4);
		c.setTime(c.getTime());
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	// Day of the year, 1 .. 366
	public static int julianDay(String date) { return toCalendar(date).get(Calendar.DAY_OF_YEAR); }

	public static String addDays(String date, int days)
	{
		Calendar c = toCalendar(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return dateOf(c);
	}

	// Days between the two dates
	public static String dateDiff(String date1, String date2)
	{
		long ms = Math.abs(toCalendar(date2).getTimeInMillis() - toCalendar(date1).getTimeInMillis());
		return LongToString(Math.round(ms / 86400000.0));
	}

	// later - earlier as HHMMSS
	public static String timeDiff(String later, String earlier)
	{
		int s = seconds(later) - seconds(earlier);
		if (s < 0)
			s += 86400;
		return zeroPad(s / 3600, 2) + zeroPad(s / 60 % 60, 2) + zeroPad(s % 60, 2);
	}

	static int seconds(String time)
	{
		return StringToInt(Left(time, 2)) * 3600 + StringToInt(mid(time, 2, 2)) * 60 + StringToInt(mid(time, 4, 2));
	}

	// Either holder may be null
	public static void getSystemDate(StringHolder date, StringHolder time)
	{
		Calendar c = Calendar.getInstance();
		if (date != null)
			date.value = dateOf(c);
		if (time != null)
			time.value = timeOf(c);
	}

	public static void getSystemTime(StringHolder date, StringHolder time) { getSystemDate(date, time); }

	public static String calendarToString(Calendar c, boolean milliseconds)
	{
		return dateOf(c) + timeOf(c) + (milliseconds ? zeroPad(c.get(Calendar.MILLISECOND), 3) : "");
	}

	static void convertZone(String date, String time, TimeZone from, TimeZone to, StringHolder outDate, StringHolder outTime)
	{
		Calendar c = Calendar.getInstance(from);
		c.clear();
		date = normalizeDate(date);
		time = normalizeTime(time);
		c.set(StringToInt(Left(date, 4)), StringToInt(mid(date, 4, 2)) - 1, StringToInt(mid(date, 6, 2)),
			StringToInt(Left(time, 2)), StringToInt(mid(time, 2, 2)), StringToInt(mid(time, 4, 2)));
		Calendar out = Calendar.getInstance(to);
		out.setTimeInMillis(c.getTimeInMillis());
		outDate.value = dateOf(out);
		outTime.value = timeOf(out);
	}

	public static void utcToLocalTime(String date, String time, StringHolder outDate, StringHolder outTime)
	{
		convertZone(date, time, TimeZone.getTimeZone("UTC"), TimeZone.getDefault(), outDate, outTime);
	}

	public static void localToUtcTime(String date, String time, StringHolder outDate, StringHolder outTime)
	{
		convertZone(date, time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"), outDate, outTime);
	}

	// A date by a pattern of YYYY, YY, MM and DD
	public static String formatDate(String date, String format)
	{
		date = normalizeDate(date);
		return format.replace("YYYY", Left(date, 4)).replace("YY", mid(date, 2, 2)).replace("MM", mid(date, 4, 2)).replace("DD", mid(date, 6, 2));
	}

	// A time by a pattern of HH, MM (or MI) and SS
	public static String formatTime(String time, String format)
	{
		time = normalizeTime(time);
		return format.replace("HH", Left(time, 2)).replace("MI", mid(time, 2, 2)).replace("MM", mid(time, 2, 2)).replace("SS", mid(time, 4, 2));
	}

	public static long GetTickCount() { return System.nanoTime() / 1000000; }

	public static long tickCount() { return GetTickCount(); }

	public static String newGuid() { return UUID.randomUUID().toString().toUpperCase(); }

	//--- files, compression, encryption

	static Cipher cipher(int mode, String key, byte[] iv) throws Exception
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		return c;
	}

	/**
	 * The app's data encryption: AES with the key's SHA-256, as Base64 text of the IV and the
	 * cipher text. With randomIv each call gives another text; without, the same text gives the
	 * same cipher. decryptText reads both.
	 */
	public static String EncryptString(String text, String key, boolean randomIv)
	{
		if (text == null || text.isEmpty())
			return "";
		try
		{
			byte[] iv = new byte[16];
			if (randomIv)
				new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[16 + data.length];
			System.arraycopy(iv, 0, all, 0, 16);
			System.arraycopy(data, 0, all, 16, data.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	// "" when the text was not encrypted with this key
	public static String decryptText(String cipherText, String key)
	{
		try
		{
			byte[] all = Base64.decode(cipherText, Base64.DEFAULT);
			if (all.length <= 16)
				return "";
			byte[] iv = java.util.Arrays.copyOf(all, 16);
			return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	// The script's ENCODE/FULLENCODE and DECODE: the data encryption with the app's key
	public static String encode(String text, boolean full) { return EncryptString(text, CDadosCarregados.cryptKey, full); }

	public static String decode(String text) { return decryptText(text, CDadosCarregados.cryptKey); }

	// "" on success, else the error text. Method 2 is LZMA (".LZM")
	public static String CompressFile(int method, String source, String destination)
	{
		if (method != 2)
			return "Unknown compression method (" + method + ")!";
		try (InputStream in = new FileInputStream(source);
			OutputStream out = new LZMAOutputStream(new FileOutputStream(destination), new LZMA2Options(), new File(source).length()))
		{
			copy(in, out);
			return "";
		}
		catch (Exception e)
		{
			return "Error compressing file!\r\n" + exceptionText(e);
		}
	}

	static void copy(InputStream in, OutputStream out) throws java.io.IOException
	{
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
	}

	public static long GetFileSize(String path) { return new File(path).length(); }

	// '\' becomes '/', and doubled '/' one (the "//" of a scheme stays)
	public static String normalizePath(String path)
	{
		if (path == null)
			return "";
		return path.replace('\\', '/').replaceAll("(?<!:)/{2,}", "/").replace("/./", "/");
	}

	public static String fixPath(String path) { return normalizePath(path); }

	// The file in the app's cache folder (".KUR") that holds a web URL; download fetches it when absent
	public static String toFileUrl(String url, boolean download)
	{
		File file = new File(CDadosCarregados.dataFolder + "/.KUR", Integer.toHexString(url.hashCode()) + "_" + new File(url).getName());
		if (download && !file.exists())
		{
			file.getParentFile().mkdirs();
			try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file))
			{
				copy(in, out);
			}
			catch (Exception e)
			{
				file.delete();
			}
		}
		return file.getAbsolutePath();
	}

	//--- threads and the UI

	// Runs action on the handler's thread; wait blocks until it ran. On that thread it runs inline.
	public static void runOnHandler(boolean wait, Handler handler, final Runnable action)
	{
		if (handler == null || handler.getLooper() == Looper.myLooper())
		{
			action.run();
			return;
		}
		if (!wait)
		{
			handler.post(action);
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					action.run();
				}
				finally
				{
					done.countDown();
				}
			}
		});
		try
		{
			done.await();
		}
		catch (InterruptedException e) { }
	}

	public static void runOnUi(boolean wait, Handler handler, Runnable action) { runOnHandler(wait, handler, action); }

	public static void runOnUiThread(boolean wait, Handler handler, Runnable action) { runOnHandler(wait, handler, action); }

	public static void RunOnUiThread(boolean wait, Handler handler, Runnable action) { runOnHandler(wait, handler, action); }

	public static void Sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e) { }
	}

	public static void sleep(int ms) { Sleep(ms); }

	// A message box on the form's UI thread; the caller goes on
	public static void showMessage(final String title, final String text, final CMyFormDlg form, Handler handler)
	{
		android.util.Log.i("CUtil", title + ": " + text);
		if (form == null || form.isFinishing())
			return;
		runOnHandler(false, handler, new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(form).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	//--- exceptions and scan types

	public static String exceptionText(Throwable e)
	{
		if (e == null)
			return "";
		String message = e.getMessage();
		return e.getClass().getSimpleName() + ((message == null) ? "" : ": " + message);
	}

	public static String getExceptionText(Throwable e) { return exceptionText(e); }

	public static String ExceptionToString(Throwable e) { return exceptionText(e); }

	// The name of a symbology code (the codes BarcodeScannerReceiver maps); unknown codes as number
	public static String scanTypeName(int code)
	{
		switch (code)
		{
			case 1: return "EAN13";
			case 2: return "EAN8";
			case 3: return "UPCA";
			case 4: return "UPCE";
			case 13: return "CODE39";
			case 15: return "INTERLEAVED25";
			case 16: return "DISCRETE25";
			case 17: return "MATRIX25";
			case 19: return "CODABAR";
			case 21: return "MSI";
			case 23: return "CODE128";
			case 25: return "CODE93";
			case 26: return "CODE11";
			case 33: return "PDF417";
			case 34: return "GS1_128";
			case 36: return "MICROPDF417";
			case 37: return "GS1_14";
			case 38: return "GS1_LIMIT";
			case 39: return "GS1_EXP";
			case 40: return "DATAMATRIX";
			case 41: return "QRCODE";
			case 42: return "MAXICODE";
			case 61: return "POSTAL_POSTNET";
			case 62: return "POSTAL_PLANET";
			case 65: return "POSTAL_AUSTRALIAN";
			case 66: return "POSTAL_JAPAN";
			case 68: return "CHINESE25";
			case 71: return "TRIOPTIC";
			case 74: return "AZTEC";
			case 103: return "CODE32";
			case 106: return "POSTAL_ROYALMAIL";
			case 108: return "UPCE1";
		}
		return IntToString(code);
	}

	public static String typeCodeToString(int code) { return scanTypeName(code); }

	//--- bitmaps

	static InputStream open(String path, Context context) throws Exception
	{
		if (startsWith(path, "content://"))
			return context.getContentResolver().openInputStream(Uri.parse(path));
		return new FileInputStream(startsWith(path, "file://") ? Uri.parse(path).getPath() : path);
	}

	// The whole image of a file or content URI; null when it can't be read
	public static Bitmap loadBitmap(String path, Context context)
	{
		try (InputStream in = open(path, context))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// The bitmap turned and mirrored as the file's EXIF orientation says
	public static Bitmap applyExif(Bitmap bitmap, String path, Context context)
	{
		if (bitmap == null)
			return null;
		int orientation;
		try (InputStream in = open(path, context))
		{
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (Exception e)
		{
			return bitmap;
		}
		Matrix m = new Matrix();
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
			default: return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	public static Bitmap adjustBitmapForFile(Bitmap bitmap, String path, Context context) { return applyExif(bitmap, path, context); }

	static void writeLE(OutputStream out, int value, int bytes) throws java.io.IOException
	{
		for (int i = 0; i < bytes; i++)
			out.write(value >> (8 * i));
	}

	// A 24-bit BMP; grayscale and monochrome (black below half brightness) map the pixels first
	public static void saveBitmap(Bitmap bitmap, String path, boolean grayscale, boolean monochrome) throws Exception
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight(), row = (w * 3 + 3) & ~3;
		try (OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(path)))
		{
			out.write('B');
			out.write('M');
			writeLE(out, 54 + row * h, 4);
			writeLE(out, 0, 4);
			writeLE(out, 54, 4);
			writeLE(out, 40, 4);
			writeLE(out, w, 4);
			writeLE(out, h, 4);
			writeLE(out, 1, 2);
			writeLE(out, 24, 2);
			writeLE(out, 0, 4);
			writeLE(out, row * h, 4);
			writeLE(out, 2835, 4);
			writeLE(out, 2835, 4);
			writeLE(out, 0, 8);
			for (int y = h - 1; y >= 0; y--)
			{
				for (int x = 0; x < w; x++)
				{
					int c = bitmap.getPixel(x, y);
					int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
					if (grayscale || monochrome)
					{
						r = (r * 30 + g * 59 + b * 11) / 100;
						if (monochrome)
							r = (r < 128) ? 0 : 255;
						g = b = r;
					}
					out.write(b);
					out.write(g);
					out.write(r);
				}
				for (int i = w * 3; i < row; i++)
					out.write(0);
			}
		}
	}

	public static void saveBitmapWithOptions(Bitmap bitmap, String path, boolean grayscale, boolean monochrome) throws Exception
	{
		saveBitmap(bitmap, path, grayscale, monochrome);
	}

	// A 24-bit PCX: three run-length coded planes a line
	public static void saveBitmapAsPcx(Bitmap bitmap, String path) throws Exception
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight(), line = (w + 1) & ~1;
		try (OutputStream out = new java.io.BufferedOutputStream(new FileOutputStream(path)))
		{
			out.write(new byte[] { 10, 5, 1, 8 });
			writeLE(out, 0, 4);
			writeLE(out, w - 1, 2);
			writeLE(out, h - 1, 2);
			writeLE(out, 72, 2);
			writeLE(out, 72, 2);
			out.write(new byte[49]);
			out.write(3);
			writeLE(out, line, 2);
			writeLE(out, 1, 2);
			out.write(new byte[58]);
			for (int y = 0; y < h; y++)
				for (int plane = 16; plane >= 0; plane -= 8)
				{
					int x = 0;
					while (x < line)
					{
						int value = (x < w) ? (bitmap.getPixel(x, y) >> plane) & 0xFF : 0;
						int run = 1;
						while (x + run < line && run < 63 && ((x + run < w) ? (bitmap.getPixel(x + run, y) >> plane) & 0xFF : 0) == value)
							run++;
						if (run > 1 || value >= 0xC0)
							out.write(0xC0 | run);
						out.write(value);
						x += run;
					}
				}
		}
	}

	public static void saveBitmap(Bitmap bitmap, String path) throws Exception { saveBitmapAsPcx(bitmap, path); }

	//--- the design database and result cursors

	// A value of the project's system-values table (prefix null for the main project)
	public static String readSystemValue(DbQuery query, String key, String prefix)
	{
		if (!query.execute("Select SYSVAL From " + ((prefix == null) ? "" : prefix) + "MFSYS Where SYSKEY = ?", key))
			return "";
		query.moveFirst();
		return query.isEof() ? "" : query.getString(0);
	}

	public static String columnValue(CursorState state, int column)
	{
		if (state == null || state.eof || column < 0 || column >= state.columnCount)
			return "";
		if (!state.detached)
			return ((DbQuery)state.data).getString(column);
		String value = ((String[][])state.data)[state.position][column];
		return (value == null) ? "" : value;
	}

	public static String cursorFieldString(CursorState state, int column) { return columnValue(state, column); }

	public static int cursorRecordCount(CursorState state) { return state.recordCount; }

	public static void cursorMoveFirst(CursorState state)
	{
		state.position = 0;
		if (!state.detached)
			((DbQuery)state.data).moveFirst();
		state.eof = state.detached ? state.recordCount == 0 : ((DbQuery)state.data).isEof();
	}

	public static void cursorMoveNext(CursorState state)
	{
		state.position++;
		if (!state.detached)
			((DbQuery)state.data).moveNext();
		state.eof = state.detached ? state.position >= state.recordCount : ((DbQuery)state.data).isEof();
	}

	//--- colours and fonts

	/**
	 * A colour text as ARGB: "RRRGGGBBB" with three decimal digits each ("041164204" is rgb(41, 164,
	 * 204)), "#RRGGBB", or a resource that holds one. Anything else is black.
	 */
	public static int parseColor(String colour, String prefix)
	{
		try
		{
			return getColor(colour, prefix);
		}
		catch (Exception e)
		{
			return Color.BLACK;
		}
	}

	// As parseColor, but no colour or one that can't be resolved throws (a radio button keeps its default background)
	public static int getColor(String colour, String prefix)
	{
		colour = trim(ResourceLookup.resolve(colour, prefix));
		if (colour.length() == 9 && isNumber(colour, 9))
			return Color.rgb(StringToInt(Left(colour, 3)), StringToInt(mid(colour, 3, 3)), StringToInt(mid(colour, 6, 3)));
		return Color.parseColor(colour);
	}

	public static int GetColor(String colour, String prefix) { return parseColor(colour, prefix); }

	public static int getTextColor(String colour, String prefix) { return parseColor(colour, prefix); }

	public static int parseTextColor(String colour, String prefix) { return parseColor(colour, prefix); }

	public static int resolveColor(String colour, String prefix) { return parseColor(colour, prefix); }

	// As parseColor; the codes -1 (transparent) and -2 (default) give no colour
	public static int parseBackgroundColor(String colour, String prefix)
	{
		if (StringToInt(colour) < 0)
			return Color.TRANSPARENT;
		return parseColor(colour, prefix);
	}

	public static int getBackgroundColor(String colour, String prefix) { return parseBackgroundColor(colour, prefix); }

	public static String colorToString(int colour)
	{
		return zeroPad(Color.red(colour), 3) + zeroPad(Color.green(colour), 3) + zeroPad(Color.blue(colour), 3);
	}

	static final int[] PALETTE = { Color.rgb(41, 164, 204), Color.rgb(230, 126, 34), Color.rgb(46, 204, 113),
		Color.rgb(231, 76, 60), Color.rgb(155, 89, 182), Color.rgb(241, 196, 15), Color.rgb(52, 73, 94),
		Color.rgb(26, 188, 156), Color.rgb(127, 140, 141), Color.rgb(211, 84, 0), Color.WHITE, Color.BLACK };

	// The index-th colour of the palette, leaving out the one to avoid
	public static int paletteColor(int index, int avoid)
	{
		int n = 0;
		for (int i = 0; ; i = (i + 1) % PALETTE.length)
			if (PALETTE[i] != avoid && n++ == Math.abs(index) % (PALETTE.length - 1))
				return PALETTE[i];
	}

	// Style codes: 0 normal, 1 bold, 2 underline, 3 italic, 4 bold italic, 5 bold underline,
	// 6 bold italic underline, 7 italic underline
	public static Typeface getTypeface(String name, int style, String prefix)
	{
		boolean bold = style == 1 || style == 4 || style == 5 || style == 6;
		boolean italic = style == 3 || style == 4 || style == 6 || style == 7;
		int s = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
		name = ResourceLookup.resolve(name, prefix);
		return Typeface.create((name == null || name.isEmpty()) ? null : name, s);
	}

	public static Typeface GetTypeface(String name, int style, String prefix) { return getTypeface(name, style, prefix); }

	// Typeface, underline and the size scaled by the form
	public static void applyFont(CMyFormDlg form, TextView view, String name, int size, int style, String prefix)
	{
		view.setTypeface(getTypeface(name, style, prefix));
		if (size > 0)
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, form.scaleFontSize(size));
		boolean underline = style == 2 || style == 5 || style == 6 || style == 7;
		view.setPaintFlags(underline ? view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}

	public static void styleText(CMyFormDlg form, TextView view, String name, int size, int style, String prefix)
	{
		applyFont(form, view, name, size, style, prefix);
	}

	public static String expandPrefix(String text, String prefix) { return ResourceLookup.resolve(text, prefix); }
}
