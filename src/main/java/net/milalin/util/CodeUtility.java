/*
 * Converts text into escaped byte notations: percent escapes, \x sequences, =XX pairs and &#x
 * entities, and turns entities back into text. Each character is first mapped through getCnAscii
 * to its GBK value. CodeTransformURL writes that GBK value in hex, while CodeTransformUnicode
 * writes the UTF-16 code unit of wide characters. The StringTo methods only choose a mode constant
 * and a routine; for a mode the routine has no case for, nothing is added for that character.
 */
package net.milalin.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Vector;

public class CodeUtility
{
	public static final int CODE_URL = 0;// URL转换

	public static final int CODE_WPSHALFLOW = 1;// wps低版半角转换
	public static final int CODE_WPSFULLLOW = 2;// wps低版全角转换
	public static final int CODE_WPSHALFHIGH = 3;// wps高版半角转换
	public static final int CODE_WPSFULLHIGH = 4;// wps高版全角转换

	public static final int CODE_WORDHALF = 5;// Word半角转换
	public static final int CODE_WORDFULL = 6;// Word全角转换

	public static final int CODE_HTMLHALF = 7;// html半角转换
	public static final int CODE_HTMLFULL = 8;// html全角转换

	public static final int CODE_FOXMAILHALF = 9;// FoxMail半角
	public static final int CODE_FOXMAILFULL = 10;// FoxMail全角

	public static final int CODE_UNICODE = 11;// Unicode转换

	public static String StringToWpsHalfLow(String text)
	{
		return CodeTransformURL(text, CODE_WPSHALFLOW);
	}

	public static String StringToWpsFullLow(String text)
	{
		return CodeTransformURL(text, CODE_WPSFULLLOW);
	}

	public static String StringToWpsHalfHigh(String text)
	{
		return CodeTransformUnicode(text, CODE_WPSHALFHIGH);
	}

	public static String StringToWpsFullHigh(String text)
	{
		return CodeTransformUnicode(text, CODE_WPSFULLHIGH);
	}

	public static String StringToWordHalf(String text)
	{
		return CodeTransformUnicode(text, CODE_WORDHALF);
	}

	public static String StringToWordFull(String text)
	{
		return CodeTransformUnicode(text, CODE_WORDFULL);
	}

	public static String StringToHtmlHalf(String text)
	{
		return CodeTransformURL(text, CODE_HTMLHALF);
	}

	public static String StringToHtmlFull(String text)
	{
		return CodeTransformURL(text, CODE_HTMLFULL);
	}

	public static String StringToFoxmailHalf(String text)
	{
		return CodeTransformURL(text, CODE_FOXMAILHALF);
	}

	public static String StringToFoxmailFull(String text)
	{
		return CodeTransformURL(text, CODE_FOXMAILFULL);
	}

	public static String StringToURL(String text)
	{
		return CodeTransformURL(text, CODE_URL);
	}

	public static String StringToUnicode(String text)
	{
		return CodeTransformUnicode(text, CODE_UNICODE);
	}

	// 功能：Unicode转换
	// 参数：unitext为要转换文字；code为转换方式
	// 返回：转换后的文字
	public static String CodeTransformUnicode(String unitext, int code)
	{
		if (unitext == null)
			return null;

		int numuni;
		String hs = "", unicode = "", ascii = "";
		// 读取每一个字符，并判断该字符是否是中文字符
		String str = "";
		for (int i = 0; i < unitext.length(); i++)
		{
			char cn = unitext.charAt(i);
			// 得到字符对应的ASCII码
			numuni = getCnAscii(cn);
			cn = (char) numuni;
			// 转换成16进制的字符串
			ascii = Integer.toHexString(numuni & 0xFFFF);
			if (ascii.length() == 1)
				ascii = "0" + ascii;
			// 是中文字符
			if (ascii.length() != 2)
			{
				// Unicode码转换
				if (ascii.length() == 4)
					str = unitext.substring(i, i + 1);
				byte[] bs = null;
				try
				{
					// Java's UTF-16 encoder writes the big-endian marker FE FF first, so the
					// substring(4) below drops "feff". For U+4E2D the bytes give "feff4e2d",
					// leaving "4e2d".
					bs = str.getBytes("UTF-16");
				}
				catch (UnsupportedEncodingException e)
				{
					System.err.println(e.toString());
				}
				hs = "";
				for (int j = 0; j < bs.length; j++)
				{
					str = Integer.toHexString(bs[j] & 0xFF);
					if (str.length() == 1)
					{
						hs = hs + "0" + str;
					}
					else
					{
						hs = hs + str;
					}

					if (j < bs.length - 1)
					{
						hs = hs;
					}
				}
				hs = hs.substring(4);
				switch (code)
				{
					// wps高版半角转换
					case CODE_WPSHALFHIGH:
						// The WPS and Word modes write the low byte first; "4e2d" becomes
						// \x00\x2d\x4e\x00 here and \x2d\x4e in Word modes.
						unicode += "\\x00\\x" + hs.charAt(2) + hs.charAt(3) + "\\x" + hs.charAt(0) + hs.charAt(1) + "\\x00";
						break;
					// wps高版全角转换
					case CODE_WPSFULLHIGH:
						unicode += "\\x00\\x" + hs.charAt(2) + hs.charAt(3) + "\\x" + hs.charAt(0) + hs.charAt(1) + "\\x00";
						break;
					// Word半角转换
					case CODE_WORDHALF:
						unicode += "\\x" + hs.charAt(2) + hs.charAt(3) + "\\x" + hs.charAt(0) + hs.charAt(1);
						break;
					case CODE_WORDFULL:
						unicode += "\\x" + hs.charAt(2) + hs.charAt(3) + "\\x" + hs.charAt(0) + hs.charAt(1);
						break;
					case CODE_UNICODE:
						// The entity form keeps the lowercase digits, as in &#x1234;.
						unicode += "&#x" + hs.charAt(0) + hs.charAt(1) + hs.charAt(2) + hs.charAt(3) + ";";
						break;
					default:
						break;
				}
			}
			else
			{
				switch (code)
				{
					case CODE_WPSHALFHIGH:
						unicode += "\\x00\\x" + ascii + "\\x00\\x00";
						break;
					case CODE_WPSFULLHIGH:
						// Subtraction binds before &. For 'A' (65) this gives 65 - 288 = -223,
						// masked to ff21, upper-cased to FF21, and written low byte first as
						// \x00\x21\xFF\x00.
						ascii = Integer.toHexString(numuni - 190 - 98 & 0xFFFF);
						ascii = ascii.toUpperCase();
						unicode += "\\x00\\x" + ascii.substring(2, 4) + "\\x" + ascii.substring(0, 2) + "\\x00";
						break;
					case CODE_WORDHALF:
						unicode += "\\x" + ascii + "\\x00";
						break;
					case CODE_WORDFULL:
						ascii = Integer.toHexString(numuni - 190 - 98 & 0xFFFF);
						ascii = ascii.toUpperCase();
						unicode += "\\x" + ascii.substring(2, 4) + "\\x" + ascii.substring(0, 2);
						break;
					case CODE_UNICODE:
						unicode += cn;
						break;
					default:
						break;
				}
			}
		}

		return unicode;
	}

	// 功能：URL转换
	// 参数：text为要转换文字；code为转换方式
	// 返回：string转换后的文字
	public static String CodeTransformURL(String text, int code)
	{
		String url = "";
		// Null or empty input returns "", whereas CodeTransformUnicode returns null for null.
		if (text == null || text.length() <= 0)
			return url;

		String ascii = "";
		for (int i = 0; i < text.length(); i++)
		{
			char cn = text.charAt(i);
			// 得到字符对应的ASCII码
			int num = getCnAscii(cn);
			// 转换成16进制的字符串
			ascii = Integer.toHexString(num & 0xFFFF);
			ascii = ascii.toUpperCase();

			// 是中文字符
			if (ascii.length() == 4)
			{
				switch (code)
				{
					case CODE_WPSHALFLOW:
						url += "\\x00\\x" + ascii.substring(0, 2) + "\\x" + ascii.substring(2, 4) + "\\x00";
						break;
					case CODE_WPSFULLLOW:
						url += "\\x00\\x" + ascii.substring(0, 2) + "\\x" + ascii.substring(2, 4) + "\\x00";
						break;
					// URL转换
					case CODE_URL:
						url += "%" + ascii.substring(0, 2) + "%" + ascii.substring(2, 4);
						break;
					case CODE_HTMLHALF:
						url += "\\x" + ascii.substring(0, 2) + "\\x" + ascii.substring(2, 4);
						break;
					case CODE_HTMLFULL:
						url += "\\x" + ascii.substring(0, 2) + "\\x" + ascii.substring(2, 4);
						break;
					case CODE_FOXMAILHALF:
						url += "=" + ascii.substring(0, 2) + "=" + ascii.substring(2, 4);
						break;
					case CODE_FOXMAILFULL:
						url += "=" + ascii.substring(0, 2) + "=" + ascii.substring(2, 4);
						break;
					default:
						break;
				}
			}
			else
			{
				// Narrow values are padded to two digits, so a space (0x20) gives %20. A
				// three-digit value matches neither branch and adds nothing.
				if (ascii.length() == 1)
					ascii = "0" + ascii;

				if (ascii.length() == 2)
				{
					switch (code)
					{
						case CODE_WPSHALFLOW:
							url += "\\x00\\x" + ascii.substring(0, 2) + "\\x00\\x00";
							break;
						case CODE_WPSFULLLOW:
							// The full modes subtract 128 and keep one byte. For 'A' (0x41), 65 -
							// 128 = -63 masks to C1, giving \x00\xA3\xC1\x00 here, \xA3\xC1 for
							// HTML and =A3=C1 for FoxMail.
							num = num - 128;
							ascii = Integer.toHexString(num & 0xFF);
							ascii = ascii.toUpperCase();
							url += "\\x00\\xA3\\x" + ascii.substring(0, 2) + "\\x00";
							break;
						// URL转换
						case CODE_URL:
							url += "%" + ascii.substring(0, 2);
							break;
						case CODE_HTMLHALF:
							url += "\\x" + ascii.substring(0, 2);
							break;
						case CODE_HTMLFULL:
							num = num - 128;
							ascii = Integer.toHexString(num & 0xFF);
							ascii = ascii.toUpperCase();
							url += "\\xA3\\x" + ascii;
							break;
						case CODE_FOXMAILHALF:
							url += cn;
							break;
						case CODE_FOXMAILFULL:
							num = num - 128;
							ascii = Integer.toHexString(num & 0xFF);
							ascii = ascii.toUpperCase();
							url += "=A3=" + ascii;
							break;
						default:
							break;
					}
				}
			}
		}

		return url;
	}

	// 获取非ASCII码字符所对应的ASCII
	// 参数：cn为字符
	// 返回：int为整数
	public static int getCnAscii(char cn)
	{
		// Uses GBK, whatever the platform default charset. One byte returns the char value itself.
		// Two bytes are combined high byte first. Zero bytes or more than two return 0.
		byte[] bytes = String.valueOf(cn).getBytes(Charset.forName("GBK"));
		if (bytes == null || bytes.length > 2 || bytes.length <= 0)
		{ // 错误
			return 0;
		}

		if (bytes.length == 1)
		{ // 英文字符
			int ascii = cn;
			return ascii;
		}

		if (bytes.length == 2)
		{ // 中文字符
			// Java bytes are signed, so adding 256 undoes the sign. Bytes 0xD6 0xD0 arrive as -42
			// and -48, giving 214 and 208, then 54992 - 65536 = -10544. Callers mask with & 0xFFFF
			// to get D6D0.
			int hightByte = 256 + bytes[0];
			int lowByte = 256 + bytes[1];
			int ascii = 256 * hightByte + lowByte - 65536;
			return ascii;
		}

		return 0;
	}

	// 功能：Unicode转换
	// 参数：unicode为要转换文字；code为转换方式
	// 返回：转换后的文字
	public static String UnicodeTransformCode(String unicode, int code)
	{
		if (unicode == null)
			return unicode;

		String[] delim = null;
		switch (code)
		{
			case CODE_UNICODE:
				delim = new String[] { "&#x", ";" };
				break;
			default:
				break;
		}

		if (delim == null || delim.length <= 0)
			return unicode;

		for (int i = 0; i < delim.length; i++)
		{
			Vector<String> vector = DataUtility.StringToVector(unicode, delim[i]);
			if (vector != null)
			{
				StringBuilder result = new StringBuilder();
				for (int j = 0; j < vector.size(); j++)
				{
					String str = vector.get(j);
					if (str == null)
						continue;

					if (i < delim.length - 1)
					{
						result.append(str);
					}
					else if (i == delim.length - 1)
					{
						int length = str.length();
						if (length < 4)
						{
							// A short piece is left-padded, so "41" becomes "0041"; a longer one
							// keeps its last four digits, so "12345" becomes "2345".
							for (int k = 4 - length; k > 0; k--)
								str = "0" + str;
						}
						str = str.substring(str.length() - 4, str.length());
						result.append((char) Integer.parseInt(str, 16));
					}
				}
				unicode = result.toString();
			}
		}

		return unicode;
	}
}
