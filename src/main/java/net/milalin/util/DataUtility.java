/*
 * Static helpers that convert between strings, numbers, dates, byte arrays and collections, plus
 * validators, wildcard matching and two remote lookups. Most parsers are lenient: on null, empty
 * or unparsable input they return 0, null or a default instead of throwing. Many methods build on
 * each other: StringToInt and StringToLong feed the IP, MAC, hex, Unicode and Chinese-number code,
 * and the FORMAT_* patterns drive DateToString, StringToDate and the period-boundary helpers. The
 * class has no fields that its methods write; each call builds its own formatters, calendars and
 * buffers, using the default time zone, locale and charset unless one is passed in. The wildcard
 * methods work on byte arrays and recurse on the remainder after each '*' or '?'. The two
 * GetPosition methods fetch XML over HTTP and read it with dom4j.
 */
package net.milalin.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class DataUtility {// NO_UCD (use default)
	/**
	 * StringToInt and StringToLong remove every comma before parsing, so a grouped value such as
	 * "1,234" reads as 1234.
	 */
	public static final String OBJECT_DELIM = ",";
	public static final String FILE_DELIM = "|";
	public static final String SEARCH_DELIM = " ";
	public static final String MULTIPLE_DELIM = ";";

	public static final String FORMAT_YEAR = "yyyy";
	public static final String FORMAT_MONTH = "MM";
	public static final String FORMAT_DAY = "dd";
	public static final String FORMAT_HOUR = "HH";
	public static final String FORMAT_MINUTE = "mm";
	public static final String FORMAT_SECOND = "ss";
	/**
	 * The composed patterns below are SimpleDateFormat patterns. GetMinTimeInMillis,
	 * GetMaxTimeInMillis and the Prev/Next helpers compare their format argument with equals
	 * against these exact strings, so a pattern with the same meaning but different spelling
	 * selects no period and leaves the time unchanged.
	 */
	public static final String FORMAT_YEAR_MONTH = FORMAT_YEAR + "-" + FORMAT_MONTH;
	public static final String FORMAT_DATE = FORMAT_YEAR_MONTH + "-" + FORMAT_DAY;
	public static final String FORMAT_TIME = FORMAT_HOUR + ":" + FORMAT_MINUTE + ":" + FORMAT_SECOND;
	/**
	 * This is the default pattern of LongToTimeString, which fills each field from a duration, so
	 * "dd" there is a count of whole days and not a day of the month.
	 */
	public static final String FORMAT_TIME_DAY = FORMAT_DAY + " " + FORMAT_TIME;
	public static final String FORMAT_DATE_HOUR = FORMAT_DATE + " " + FORMAT_HOUR;
	public static final String FORMAT_DATE_HOUR_MINUTE = FORMAT_DATE + " " + FORMAT_HOUR + ":" + FORMAT_MINUTE;
	public static final String FORMAT_DATETIME = FORMAT_DATE + " " + FORMAT_TIME;

	public static final char IDSEPCHAR = '#';
	/**
	 * FORMAT_INT groups thousands and always prints at least one integer digit. FORMAT_DECIMAL is
	 * the default for StringToNumber and LongToString(long) and prints at most two fraction
	 * digits, dropping trailing zeros.
	 */
	public static final String FORMAT_INT = "###,##0";
	public static final String FORMAT_DECIMAL = "###,###.##";
	public static final String FORMAT_MONEY = ".00";
	public static final String FORMAT_FLOAT = ".0000";
	public static final String FORMAT_DOUBLE = ".00000000";
	public static final String FORMAT_IP = "***.***.***.***";
	public static final int ONCE_COUNT = 20;

	public static final int MAXLENGTH = 4096;
	public static final int MAXBUFFER = 8192;
	/**
	 * Durations in milliseconds. From ONE_HOUR on, the multipliers are long literals, so the
	 * products are computed in long. ONE_MONTH and ONE_YEAR are fixed 30-day and 365-day spans,
	 * not calendar lengths.
	 */
	public static final int ONE_SECOND = 1000;
	public static final int ONE_MINUTE = 60 * ONE_SECOND;
	public static final long ONE_HOUR = 60L * ONE_MINUTE;
	public static final long ONE_DAY = 24L * ONE_HOUR;
	public static final long ONE_YEAR = 365L * ONE_DAY;
	public static final long ONE_WEEK = 7L * ONE_DAY;
	public static final long ONE_MONTH = 30L * ONE_DAY;
	/**
	 * Binary multiples read by FileLengthToLong; each unit is 1024 times the one before, so ONE_MB
	 * is 1,048,576.
	 */
	public static final long ONE_KB = 1024L;
	public static final long ONE_MB = ONE_KB * 1024L;
	public static final long ONE_GB = ONE_MB * 1024L;
	public static final long ONE_TB = ONE_GB * 1024L;
	/**
	 * Modes for GetCarryValue. Any other int passed there is treated as CARRY_DOWN.
	 */
	public static final int CARRY_UP = 1;
	public static final int CARRY_DOWN = 2;
	public static final int CARRY_ROUND = 4;
	// 关于文件路径之中的非法字符
	public static final char[] ForbidFileName = { '?', '=', '/', '\\', ':', '*', '"', '<', '>', '|', ' ' };// 非法字符

	/**
	 * Lowercase hex digits indexed by a four-bit value from 0 to 15; EncodeHex reads two of them
	 * per byte.
	 */
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f' };
	/**
	 * Tables for GetChineseNumber. In the two numeral arrays, index n is the digit n. The
	 * small-digit arrays give the unit inside a four-digit group (ones, tens, hundreds,
	 * thousands), and CHINESE_LARGE_DIGIT gives the unit that ends each whole group of four.
	 */
	public static final String[] CHINESE_MONEY_NUMBER = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
	public static final String[] CHINESE_NUMBER = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
	public static final String[] CHINESE_LARGE_DIGIT = { "", "万", "亿", "兆" };
	public static final String[] CHINESE_MONEY_SMALL_DIGIT = { "", "拾", "佰", "仟" };
	public static final String[] CHINESE_NUMBER_SMALL_DIGIT = { "", "十", "百", "千" };
	public static final long GREENWICH_START_TIME = -8 * ONE_HOUR;
	/**
	 * Values 0x01 to 0x05 make GetPosition return one named component through GetPositionName.
	 * Values 0x10 to 0x40 make it return a whole formatted address through
	 * GetPositionCompleteName. Any other value gives null.
	 */
	public static final int LOCATION_COUNTRY = 0x01;
	public static final int LOCATION_STATE = 0x02;
	public static final int LOCATION_CITY = 0x03;
	public static final int LOCATION_REGION = 0x04;
	public static final int LOCATION_ROUTE = 0x05;
	public static final int LOCATION_COUNTRY_STATE = 0x10;
	public static final int LOCATION_COUNTRY_STATE_CITY = 0x20;
	public static final int LOCATION_COUNTRY_STATE_CITY_REGION = 0x30;
	public static final int LOCATION_COUNTRY_STATE_CITY_REGION_ROUTE = 0x40;

	public static final String VerifyFileName(final String filename, final char ch) {
		// Null passes through unchanged. Each forbidden character is replaced in its own pass, so
		// "a/b c" with '_' becomes "a_b_c", because space is on the list.
		String newfile = filename;
		if (filename != null) {
			for (int i = 0; i < ForbidFileName.length; i++) {
				newfile = newfile.replace(ForbidFileName[i], ch);
			}
		}
		return newfile;
	}

	public static final String GetFileNameSuffix(final String filename) {
		// Takes the text after the last dot: "x.tar.gz" gives "gz", "name." gives an empty suffix,
		// and a name with no dot gives null.
		String suffix = null;
		if (filename != null) {
			final int loc = filename.lastIndexOf(".");
			if (loc >= 0) {
				suffix = filename.substring(loc + 1, filename.length());
			}
		}
		return suffix;
	}

	/**
	 * 获取标准媒体类型（MIME type）：MIME由两部分组成，前面是数据的大类别，例如声音audio、图象image等，后面是定义具体的种类
	 *
	 * @param type
	 * @return 返回标准MIME编码，同时去除character set等程序不认识的后缀
	 */
	public static final String GetMimeType(final String type) {
		// Cuts only at a ';' that is not the first character, so "text/html; charset=UTF-8" gives
		// "text/html" and a string starting with ';' is returned whole.
		if (type == null) {
			return null;
		}
		final int loc = type.indexOf(";");
		if (loc > 0) {
			return type.substring(0, loc);
		}
		else {
			return type;
		}
	}

	public static final String GetMimeCharacterEncoding(final String type) {
		// Strips a trailing "_CHARSET" marker from the property, so "charset=UTF8_CHARSET" yields
		// "UTF8"; a null property stays null.
		String charset = GetMimeProperty(type, "charset");
		if (charset != null && charset.endsWith("_CHARSET")) {
			charset = charset.substring(0, charset.indexOf("_CHARSET"));
		}
		return charset;
	}

	public static final String GetMimeProperty(final String type, final String key) {
		// Tokens are trimmed and keys compared without case, and the first matching key wins. One
		// leading and one trailing double quote are removed, so "text/html; Charset=\"gbk\"" with
		// key "charset" gives gbk. A token whose '=' is at index 0 or missing is ignored.
		final StringTokenizer st = new StringTokenizer(type, ";");
		String nk = null;
		String value = null;
		while (st.hasMoreTokens()) {
			nk = st.nextToken().trim();
			final int loc = nk.indexOf("=");
			if (loc > 0) {
				final String k1 = nk.substring(0, loc);
				final String v1 = nk.substring(loc + 1, nk.length());
				if (k1.equalsIgnoreCase(key)) {
					value = v1.trim();
					break;
				}
			}
		}
		if (value != null) {
			if (value.startsWith("\"")) {
				value = value.substring(1, value.length());
			}
			if (value.endsWith("\"")) {
				value = value.substring(0, value.length() - 1);
			}
		}
		return value;
	}

	public static final String SetMimeProperty(final String mime_type, final String key, final String value) {
		// Rebuilds the type and ends every kept token with ';'. Keys are compared exactly and
		// tokens are not trimmed, so a token " charset" does not match "charset". Example:
		// "text/html;charset=gbk" set to utf-8 gives "text/html;charset=utf-8;". When no key
		// matched, "key=value" is appended with no trailing ';': "text/plain" gives
		// "text/plain;charset=utf-8".
		final StringTokenizer st = new StringTokenizer(mime_type, ";");
		String nk = null;
		String newType = "";
		boolean isSet = false;
		while (st.hasMoreTokens()) {
			nk = st.nextToken();
			final int loc = nk.indexOf("=");
			if (loc > 0) {
				final String k1 = nk.substring(0, loc);
				String v1 = nk.substring(loc + 1, nk.length());
				if (k1.equals(key)) {
					v1 = value;
					isSet = true;
				}
				newType += k1 + "=" + v1 + ";";
			}
			else {
				newType += nk + ";";
			}
		}
		if (!isSet) {
			newType += key + "=" + value;
		}
		return newType;
	}

	/**
	 * 字符串转化为int整型，注意浮点数按照 int方式处理
	 *
	 * @param s
	 *            数字字符串
	 * @return 数字解析后的int 值，无法解析或超出数值范围时返回0
	 */
	public static int StringToInt(final String s) {// 安全的将字符串数字转换为int。
		// Null or empty input gives 0, as does every other failure below.
		if (s == null || s.length() < 1) {
			return 0;
		}
		int i = 0;
		// Commas are removed and leading zeros stripped, so a prefix such as "0x1F" becomes "x1F"
		// and the switch below can read the radix letter. "007" becomes "7", and "000" becomes
		// empty and returns 0.
		String ns = Replace(s, OBJECT_DELIM, "").trim();
		while (ns.startsWith("0")) {
			ns = ns.substring(1);
		}
		if (ns.length() < 1) {
			return i;
		}
		int radix = 10;
		// A leading letter picks the base and is dropped: x or h for 16, o for 8, b for 2. So
		// "0b101" becomes "b101", then "101" in radix 2, which is 5. A sign before the prefix is
		// not recognised: in "-0x10" the 'x' ends the number, leaving "-0", which is 0.
		final char ch = ns.charAt(0);
		switch (ch) {
			case 'x':
			case 'X':
				radix = 16;
				ns = ns.substring(1);
				break;
			case 'h':
			case 'H':
				radix = 16;
				ns = ns.substring(1);
				break;
			case 'o':
			case 'O':
				radix = 8;
				ns = ns.substring(1);
				break;
			case 'b':
			case 'B':
				radix = 2;
				ns = ns.substring(1);
				break;
		}
		// The text is cut at the first character that cannot belong to the number, so "12abc"
		// gives 12 and "3.9" gives 3.
		final int loc = NoNumberIndexOf(ns, radix);
		if (loc >= 0) {
			ns = ns.substring(0, loc);
		}
		// Any NumberFormatException returns 0. This covers text with no leading number, digits
		// that are invalid for the radix (such as 9 in octal, which NoNumberIndexOf still lets
		// through) and values beyond the int range such as "2147483648".
		try {
			i = Integer.parseInt(ns, radix);
		}
		catch (final NumberFormatException e) {
		}
		return i;
	}

	public static int NoNumberIndexOf(final String s, final int radix) {
		// Returns the index where the numeric prefix ends, or -1 when the whole string qualifies
		// or s is null. Decimal digits always qualify, '-' only at index 0, and a-f or A-F only
		// when radix is 16. So ("ff-1", 16) gives 2.
		int loc = -1;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				final char ch = s.charAt(i);
				if ((ch >= '0' && ch <= '9') || (ch == '-' && i == 0) || (radix == 16 && ((ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')))) {
					continue;
				}
				else {
					loc = i;
					break;
				}
			}
		}
		return loc;
	}

	public static boolean IsNumber(final String s) {
		// Trimmed text is scanned character by character. It allows digits, one '.' that is not
		// first, a leading '-', and a radix letter (x, b, h, o) at index 1, or index 2 after '-'.
		// Hex letters are accepted only after an x or X has set radix 16. So "12.5" and "0x1F"
		// pass, while ".5", "1e5" and "0hFF" fail.
		if (s == null || s.isEmpty()) {
			return false;
		}
		boolean isNumber = true;
		final String value = s.trim();
		int radix = 0;
		boolean isMinus = false;
		boolean point = false;// 是否已经出现过小数点
		char ch;
		for (int i = 0; i < value.length(); i++) {
			ch = value.charAt(i);
			if ((ch >= '0' && ch <= '9')) {
				continue;
			}
			if (ch == '.' && point == false && i > 0) {
				point = true;
			}
			else if (ch == '-' && i == 0) {
				isMinus = true;
			}
			else if ((ch == 'x' || ch == 'X') && ((i == 1 && !isMinus) || (i == 2 && isMinus))) {
				radix = 16;
			}
			else if (((ch == 'b' || ch == 'B' || ch == 'h' || ch == 'H' || ch == 'o' || ch == 'O') && ((i == 1 && !isMinus) || (i == 2 && isMinus))) || (((ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) && radix == 16)) {
				continue;
			}
			else {
				isNumber = false;
				break;
			}
		}
		return isNumber;
	}

	public static boolean IsNumber(final String s, final int radix) {
		// Unlike the one-argument form, radix prefixes are not accepted. Hex letters are allowed
		// anywhere when radix is 16, and every other radix is checked like decimal.
		if (s == null) {
			return false;
		}
		boolean isNumber = true;
		final String value = s.trim();
		boolean point = false;// 是否已经出现过小数点
		char ch;
		for (int i = 0; i < value.length(); i++) {
			ch = value.charAt(i);
			if ((ch >= '0' && ch <= '9')) {
				continue;
			}
			if (ch == '.' && point == false && i > 0) {
				point = true;
			}
			else if ((ch == '-' && i == 0) || (((ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) && radix == 16)) {
				continue;
			}
			else {
				isNumber = false;
				break;
			}
		}
		return isNumber;
	}

	public static long StringToLong(final String s) {
		// Same algorithm as StringToInt but with Long.parseLong: "1,000,000" gives 1000000, and
		// values outside the long range give 0.
		if (s == null || s.length() < 1) {
			return 0L;
		}
		long l = 0L;
		String ns = Replace(s, OBJECT_DELIM, "").trim();
		while (ns.startsWith("0")) {
			ns = ns.substring(1, ns.length());
		}
		if (ns.length() < 1) {
			return l;
		}
		int radix = 10;
		final char ch = ns.charAt(0);
		switch (ch) {
			case 'x':
			case 'X':
				radix = 16;
				ns = ns.substring(1, ns.length());
				break;
			case 'h':
			case 'H':
				radix = 16;
				ns = ns.substring(1, ns.length());
				break;
			case 'o':
			case 'O':
				radix = 8;
				ns = ns.substring(1, ns.length());
				break;
			case 'b':
			case 'B':
				radix = 2;
				ns = ns.substring(1, ns.length());
				break;
		}
		final int loc = NoNumberIndexOf(ns, radix);
		if (loc >= 0) {
			ns = ns.substring(0, loc);
		}
		try {
			l = Long.parseLong(ns, radix);
		}
		catch (final NumberFormatException e) {
		}
		return l;
	}

	public static byte[] StringToBytes(final String s, final String charset) {
		// A null or unsupported charset falls back to the platform default encoding; a null string
		// gives null.
		byte[] bs = null;
		if (s != null) {
			if (charset != null) {
				try {
					bs = s.getBytes(charset);
				}
				catch (final UnsupportedEncodingException e) {
				}
			}
			if (bs == null) {
				bs = s.getBytes();
			}
		}
		return bs;
	}

	public static boolean StringToBoolean(final String s) {
		boolean f = false;
		if (s == null || s.length() < 1) {
			return f;
		}
		// A 't' or 'T' anywhere makes the result true before any number is read, so "true" and "T"
		// are true. Otherwise the text is true only when StringToLong reads a non-zero value: "1"
		// and "0x2" are true, "false", "no" and "0" are false.
		if (s.indexOf('t') >= 0 || s.indexOf('T') >= 0) {
			f = true;
		}
		else {
			if (StringToLong(s) != 0L) {
				f = true;
			}
		}
		return f;
	}

	public static Date StringToDate(final String s) {
		return StringToDate(s, FORMAT_DATETIME);
	}

	public static Date StringToDate(final String s, final String format) {
		return StringToDate(s, format, null);
	}

	public static Date StringToDate(final String s, String format, final Locale locale) {
		// A null format means FORMAT_DATETIME, and a fresh SimpleDateFormat is built on each call.
		// Any parse failure, including a null string, is caught and returns null; text that lacks
		// a field of the pattern does not parse.
		if (format == null) {
			format = FORMAT_DATETIME;
		}
		SimpleDateFormat sdf;
		if (locale != null) {
			sdf = new SimpleDateFormat(format, locale);
		}
		else {
			sdf = new SimpleDateFormat(format);
		}
		Date date;
		try {
			date = sdf.parse(s);
		}
		catch (final Exception e) {
			date = null;
		}
		return date;
	}

	public static char[] StringToChars(final String s, final String delim) {
		// Each token of s becomes one char. A token not starting with a backslash gives its first
		// char. "\r", "\n" and "\t" give the control chars, a lone "\" gives a backslash, and "\"
		// followed by anything else is read by StringToInt, so "\65" and "\x41" both give 'A'.
		// Null input or no tokens gives null.
		char[] chars = null;
		final Vector<String> v = StringToVector(s, delim);
		if (v != null && v.size() > 0) {
			chars = new char[v.size()];
			for (int i = 0; i < chars.length; i++) {
				final String subs = v.get(i);
				if (subs.length() < 1) {
					chars[i] = '0';
				}
				else if (subs.charAt(0) != '\\') {
					chars[i] = subs.charAt(0);
				}
				else {
					if (subs.length() > 1) {
						if (subs.charAt(1) == 'r') {
							chars[i] = '\r';
						}
						else if (subs.charAt(1) == 'n') {
							chars[i] = '\n';
						}
						else if (subs.charAt(1) == 't') {
							chars[i] = '\t';
						}
						else {
							chars[i] = (char) StringToInt(subs.substring(1));
						}
					}
					else {
						chars[i] = '\\';
					}
				}
			}
		}
		return chars;
	}

	public static Calendar StringToCalendar(final String s) {
		// Parses with FORMAT_DATETIME and copies the instant into a Calendar in the default zone;
		// a failed parse gives null.
		Calendar calendar = null;
		final Date date = StringToDate(s);
		if (date != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
		}
		return calendar;
	}

	public static Calendar StringToCalendar(final String s, final String format) {
		Calendar calendar = null;
		final Date date = StringToDate(s, format);
		if (date != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());
		}
		return calendar;
	}

	public static float StringToFloat(final String s) {
		// Parses with FORMAT_DECIMAL, which stops at the first character it cannot use, so
		// "12.5kg" gives 12.5. When nothing parses, 0 is returned.
		final Number nm = StringToNumber(s, null);
		if (nm != null) {
			return nm.floatValue();
		}
		return 0.0f;
	}

	public static double StringToDouble(final String s) {
		// Grouped input is accepted: "1,234.5" gives 1234.5, while "abc" has no number and gives
		// 0.0.
		final Number nm = StringToNumber(s, null);
		if (nm != null) {
			return nm.doubleValue();
		}
		return 0.0;
	}

	public static double StringToDouble(final String s, final String format) {
		// A pattern that DecimalFormat rejects makes StringToNumber return null, so the result is
		// 0.0.
		final Number nm = StringToNumber(s, format);
		if (nm != null) {
			return nm.doubleValue();
		}
		return 0.0;
	}

	public static Number StringToNumber(String s, String format) {
		// Null text is parsed as "0". DecimalFormat.parse returns a Long when the value is
		// integral and a Double otherwise, so "12" gives a Long and "12.5" a Double. It gives null
		// when nothing at position 0 can be parsed.
		if (s == null) {
			s = "0";
		}
		Number nm = null;
		if (format == null) {
			format = FORMAT_DECIMAL;
		}
		DecimalFormat df = null;
		try {
			// An invalid pattern is swallowed here and leads to a null result; FormatNumber below
			// does not catch it.
			df = new DecimalFormat(format);
		}
		catch (final IllegalArgumentException e) {
		}
		if (df != null) {
			nm = df.parse(s, new ParsePosition(0));
		}
		return nm;
	}

	public static String FormatNumber(final Number number, final String format) {
		// Null number or null pattern gives null. An invalid pattern throws
		// IllegalArgumentException from the DecimalFormat constructor.
		if (number == null || format == null) {
			return null;
		}
		final DecimalFormat df = new DecimalFormat(format);
		return df.format(number);
	}

	public static Object StringToObject(final String value, String variableType) {
		// The type name is matched without case: "int" or "long" gives a Long, "double" or "float"
		// gives a Double, and anything else, including a null type, returns the string itself. The
		// boxing constructors do not accept grouping, so "1,000" as "int" becomes 0.
		if (value == null) {
			return null;
		}
		if (variableType == null) {
			variableType = "string";
		}
		if (variableType.equalsIgnoreCase("int") || variableType.equalsIgnoreCase("long")) {
			try {
				return new Long(value);
			}
			catch (final NumberFormatException e1) {
				return new Long(0);
			}
		}
		if (variableType.equalsIgnoreCase("double") || variableType.equalsIgnoreCase("float")) {
			try {
				return new Double(value);
			}
			catch (final NumberFormatException e1) {
				return new Double(0.0);
			}
		}
		return value;
	}

	public static Vector<String> StringToVector(final String s, final String delim) {
		// StringTokenizer skips empty tokens, so "a,,b" with "," gives [a, b]. Null s gives null,
		// and empty s gives an empty vector.
		Vector<String> v = null;
		if (s != null) {
			v = new Vector<String>();
			final StringTokenizer st = new StringTokenizer(s, delim);
			while (st.hasMoreTokens()) {
				v.add(st.nextToken());
			}
		}
		return v;
	}

	public static final String[] StringToArray(final String s, final String delim) {
		// Returns null both for null s and when no token is found, unlike StringToVector, which
		// returns an empty vector for empty text.
		String[] array = null;
		final Vector<String> v = DataUtility.StringToVector(s, delim);
		if (v != null && v.size() > 0) {
			array = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				array[i] = v.get(i);
			}
		}
		return array;
	}

	public static Vector<Long> StringToLongVector(final String s, final String delim) {
		// Every token goes through StringToLong, so text that is not a number becomes 0 and is
		// kept, not dropped: "3,x,0x10" gives [3, 0, 16].
		Vector<Long> v = null;
		if (s != null) {
			v = new Vector<Long>();
			final StringTokenizer st = new StringTokenizer(s, delim);
			while (st.hasMoreTokens()) {
				v.add(StringToLong(st.nextToken()));
			}
		}
		return v;
	}

	/**
	 * 去除指定字符串之中的相关字符（一般为操作系统解释时候的转义字符）
	 *
	 * @param s
	 * @param delim
	 * @return
	 */
	public static final String StringEliminateChar(final String s, final char[] delim) {
		// Null or empty s, or a null or empty set of chars, returns s unchanged. Otherwise every
		// char in delim is removed: "a\"b'c" with the two quote chars gives "abc".
		if (s == null || s.length() < 1) {
			return s;
		}
		final StringBuffer sb = new StringBuffer();
		if (delim == null || delim.length < 1) {
			return s;
		}
		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);
			boolean flag = true;
			for (int j = 0; j < delim.length; j++) {
				if (ch == delim[j]) {
					flag = false;
					break;
				}
			}
			if (flag) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static final String InfoToString(final StringHash info, final String delim) {
		final StringBuffer sb = new StringBuffer();
		if (info == null) {
			return sb.toString();
		}
		final char[] transfer = { '\r', '\n', ';', '\\' };
		boolean b = false;
		String key;
		String value;
		for (final Enumeration e = info.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			value = info.get(key);
			if (key != null && value != null) {
				if (b) {
					sb.append(delim);
				}
				else {
					b = true;
				}
				sb.append(key);
				sb.append("=");
				sb.append(StringToUnicode(value, transfer));
			}
		}
		return sb.toString();
	}

	/**
	 * 将向量转化为字符
	 *
	 * @param vector
	 *            向量信息
	 * @param delim
	 *            字符分隔
	 * @return 字符串
	 */
	public static String VectorToString(final Vector<?> vector, final String delim) {
		// Null vector or null delim gives null. Null elements are skipped and leave no empty slot:
		// [a, null, b] with "," gives "a,b".
		if (vector == null || delim == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		Object obj;
		boolean de = false;
		for (final Iterator<?> it = vector.iterator(); it.hasNext();) {
			obj = it.next();
			if (obj == null) {
				continue;
			}
			if (de) {
				sb.append(delim);
			}
			else {
				de = true;
			}
			sb.append(obj.toString());
		}
		return sb.toString();
	}

	public static final String DateToString(final Date date) {
		return DateToString(date, FORMAT_DATETIME);
	}

	public static final String LongToDateString(final long l) {
		return DateToString(new Date(l));
	}

	public static final String LongToDateString(final long l, final String format) {
		return DateToString(new Date(l), format);
	}

	public static final String LongToDateString(final long l, final String format, final Locale locale) {
		return DateToString(new Date(l), format, locale);
	}

	public static final String DateToString(final Date date, final String format) {
		return DateToString(date, format, null);
	}

	public static final String DateToString(final Date date, String format, final Locale locale) {
		// A null format means FORMAT_DATETIME; a null date gives null. A new SimpleDateFormat is
		// built per call.
		String s = null;
		if (format == null) {
			format = FORMAT_DATETIME;
		}
		if (date != null) {
			SimpleDateFormat sdf;
			if (locale != null) {
				sdf = new SimpleDateFormat(format, locale);
			}
			else {
				sdf = new SimpleDateFormat(format);
			}
			s = sdf.format(date);
		}
		return s;
	}

	public static String LongToTimeString(final long time, final String format) {
		// Formats a duration from its absolute value. Each field takes the remainder of the next
		// larger field only when that larger field is in the pattern, otherwise the full total.
		// Numbers are not zero-padded. Example: 90,061,000 ms with "dd HH:mm:ss" gives "1 1:1:1",
		// and with "HH:mm" gives "25:1". A negative time gets a leading '-'.
		String t = format;
		if (t == null) {
			t = FORMAT_TIME_DAY;
		}
		final long span = Math.abs(time);
		// The day field is replaced first and its position is kept in dLoc; the later fields use
		// it to decide whether to take a remainder. The replaced text is digits only, so it cannot
		// match a later pattern.
		final int dLoc = t.indexOf(FORMAT_DAY);
		if (dLoc >= 0) {
			final long d = span / ONE_DAY;
			t = t.replaceAll(FORMAT_DAY, d + "");
		}
		final int hLoc = t.indexOf(FORMAT_HOUR);
		if (hLoc >= 0) {
			long h = span / ONE_HOUR;
			if (dLoc >= 0) {
				h = h % 24;
			}
			t = t.replaceAll(FORMAT_HOUR, h + "");
		}
		final int mLoc = t.indexOf(FORMAT_MINUTE);
		if (mLoc >= 0) {
			long m = span / ONE_MINUTE;
			if (hLoc >= 0) {
				m = m % 60;
			}
			t = t.replaceAll(FORMAT_MINUTE, m + "");
		}
		final int sLoc = t.indexOf(FORMAT_SECOND);
		if (sLoc >= 0) {
			long s = span / ONE_SECOND;
			if (mLoc >= 0) {
				s = s % 60;
			}
			t = t.replaceAll(FORMAT_SECOND, s + "");
		}
		if (time < 0) {
			t = "-" + t;
		}
		return t;
	}

	/**
	 * 将字节数组转化为系统默认编码的字符串
	 *
	 * @param buf
	 * @return
	 */
	public static final String BytesToString(final byte[] buf) {
		// Null or empty input gives an empty string, while the overload with an encoding returns
		// null for a null array.
		if (buf == null || buf.length < 1) {
			return "";
		}
		return BytesToString(buf, null);
	}

	public static final String BytesToString(final byte[] buf, final String encode) {
		if (buf == null) {
			return null;
		}
		return BytesToString(buf, 0, buf.length, encode);
	}

	public static final String ByteToString(final ByteArrayOutputStream bout, final String encode) {
		// A null stream gives null. An unsupported encoding prints the stack trace and falls back
		// to the platform default charset.
		String s = null;
		if (bout == null) {
			return s;
		}
		if (encode != null) {
			try {
				s = bout.toString(encode);
			}
			catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
				s = bout.toString();
			}
		}
		else {
			s = bout.toString();
		}
		return s;
	}

	public static final String BytesToString(final byte[] buf, final int start, final int length, final String encode) {
		// Passing '0' as the delimiter turns off the escape decoding of the five-argument form.
		return BytesToString(buf, start, length, encode, '0');
	}

	/**
	 * 去除字节流之中的特有字符
	 *
	 * @param buf
	 *            字节流
	 * @param start
	 *            截取起始
	 * @param length
	 *            截取长度
	 * @param delim
	 *            终止字符
	 * @return 如果没有终止字符则返回截取后的字节数组，如果有则返回终止字符之前的字节数组
	 */
	public static byte[] CutBytes(final byte[] buf, final int start, final int length, final byte delim) {
		// A zero delimiter returns the input array itself, not a copy. Otherwise the bytes from
		// start are copied up to, but not including, the first delimiter byte in the window. When
		// the bounds check fails the result is null.
		if (delim == 0) {
			return buf;
		}
		ByteArrayOutputStream bout = null;
		if (buf != null && start >= 0 && start < buf.length && length > 0 && start + length < buf.length) {
			bout = new ByteArrayOutputStream();
			for (int i = start; i < start + length; i++) {
				if (buf[i] == delim) {
					break;
				}
				else {
					bout.write(buf[i]);
				}
			}
		}
		if (bout != null) {
			return bout.toByteArray();
		}
		return null;
	}

	public static char StringToChar(final String s) {
		// Reads s as a hexadecimal char code. An 'x' is prepended when missing, so "41" becomes
		// "x41", which StringToInt reads as 0x41, 'A'. Null or empty input, or a second char that
		// is not a hex digit, gives '0', so '0' is both a failure marker and a real result.
		if (s == null || s.length() <= 0) {
			return '0';
		}
		char ch = s.charAt(0);
		final char first;
		String s1;
		if (ch == 'x' || ch == 'X') {
			first = 'x';
			s1 = s;
		}
		else {
			first = 'x';
			s1 = first + s;
		}
		final char ch2 = s1.charAt(1);
		if ((ch2 >= '0' && ch2 <= '9') || (ch2 >= 'a' && ch2 <= 'f') || (ch2 >= 'A' && ch2 <= 'F')) {
			ch = (char) StringToInt(s1);
		}
		else {
			ch = '0';
		}
		return ch;
	}

	public static final String BytesToString(final byte[] buf, final int start, final int length, final String encode, final char delim) {
		// Null input gives null and an empty array gives "". A start outside the array resets to
		// 0, and a length of zero or less means the whole array. An unsupported encoding prints
		// its trace and decodes with the platform default.
		if (buf == null) {
			return null;
		}
		if (buf.length < 1) {
			return "";
		}
		int begin = start;
		if (begin < 0 || begin >= buf.length) {
			begin = 0;
		}
		int len = length;
		if (len <= 0) {
			len = buf.length;
		}
		String s = null;
		if (encode != null) {
			try {
				s = new String(buf, begin, len, encode);
			}
			catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (s == null) {
			s = new String(buf, begin, len);
		}
		// With a delimiter, text before the first delimiter is kept as is, and each segment
		// between two consecutive delimiters is read as a hex code. So "%41%42%" with '%' gives
		// "AB".
		if (s != null && delim != '0') {
			final StringBuffer sb = new StringBuffer();
			int loc = s.indexOf(delim);
			if (loc >= 0) {
				sb.append(s.substring(0, loc));
				begin = loc + 1;
				String s1;
				char ch;
				while (begin < s.length()) {
					loc = s.indexOf(delim, begin);
					if (loc <= 0) {
						break;
					}
					s1 = s.substring(begin, loc);
					ch = StringToChar(s1);
					// StringToChar returns '0' both on failure and for the real code 0x30, so the
					// code is parsed again: "30" gives 48, which is '0', and the char is kept,
					// while "zz" gives 0, not '0', and the raw segment text is appended instead.
					if (ch != '0' || (char) StringToInt((s1.startsWith("x") || s1.startsWith("X")) ? s1 : "x" + s1) == '0') {
						sb.append(ch);
					}
					else {
						sb.append(s1);
					}
					begin = loc + 1;
				}
				s = sb.toString();
			}
		}
		return s;
	}

	public static final String IntToString(final int n, final int digit) {
		// Left-pads the decimal text with zeros to digit characters: (7, 3) gives "007". A number
		// already as wide or wider, such as (1234, 3), is unchanged.
		String number = n + "";
		final int left = digit - number.length();
		if (left > 0) {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < left; i++) {
				sb.append("0");
			}
			sb.append(number);
			number = sb.toString();
		}
		return number;
	}

	public static final String LongToString(final long n, final int digit) {
		// Same zero padding as IntToString, built by prepending one '0' per missing position.
		String number = n + "";
		final int left = digit - number.length();
		if (left > 0) {
			for (int i = 0; i < left; i++) {
				number = "0" + number;
			}
		}
		return number;
	}

	public static final String LongToString(final long l) {
		// Uses FORMAT_DECIMAL, so 1234567 prints as "1,234,567".
		return LongToString(l, FORMAT_DECIMAL);
	}

	public static final String LongToString(final long l, final String format) {
		// A null pattern prints the plain Long.toString form without grouping.
		String s;
		if (format != null) {
			final DecimalFormat df = new DecimalFormat();
			df.applyPattern(format);
			s = df.format(l);
		}
		else {
			s = Long.toString(l);
		}
		return s;
	}

	/**
	 * 将数值转化为文件长度方式输出
	 *
	 * @param l
	 *            转换的数值
	 * @param unit
	 *            null,B,KB,MB,GB,TB
	 * @return
	 */
	public static final String LongToFileLength(final long l, final String unit) {
		// The loop finds the index of the chosen unit plus one, and the step after the loop takes
		// one off. With a named unit, a match adds one and breaks: "MB" stops with i = 3 and ends
		// at 2. With no unit, it stops at the first power of 1024 above l: 1536 stops at i = 2,
		// giving KB. An unknown unit runs off the end and gives TB.
		final String[] u = { "B", "KB", "MB", "GB", "TB" };
		int i = 0;
		do {
			if (unit != null) {
				if (unit.equalsIgnoreCase(u[i])) {
					i++;
					break;
				}
			}
			else {
				if (i > 0) {// 小于当前单位的上限时停止判定
					if (l < Math.pow(1024, i)) {
						break;
					}
				}
				else {
					// A zero or negative size stops at bytes, so 0 prints "0B".
					if (l <= 0) {
						break;
					}
				}
			}
			i++;
		}
		while (i < u.length);
		if (i > 0) {
			i--;
		}
		// The fraction is cut, not rounded, to two digits and zero-padded: 1536 gives 1.50KB, and
		// 1100 gives (76 * 100) / 1024 = 7, printed as "1.07KB". A zero fraction is omitted, so
		// 500 gives "500B".
		final long size = (long) Math.pow(1024, i);
		final StringBuilder sb = new StringBuilder();
		long inte = l / size;
		if (inte < 0) {
			inte = 0;
		}
		sb.append(LongToString(inte));
		final int decimal = (int) ((l % size) * 100 / size);
		if (decimal > 0) {
			sb.append(".").append(decimal < 10 ? "0" : "").append(decimal);
		}
		sb.append(u[i]);
		return sb.toString();
	}

	public static long FileLengthToLong(final String filelength) {
		// The number comes from StringToLong, which stops at the first non-digit, so "1.5MB"
		// counts as 1 MB, 1,048,576. The unit is the text after the last digit and must be
		// uppercase and follow directly: "2KB" gives 2048, while "2kb" and "2 KB" give 2.
		long length = 0L;
		if (filelength == null || filelength.isEmpty()) {
			return length;
		}
		length = StringToLong(filelength);
		int i;
		char ch;
		for (i = filelength.length() - 1; i >= 0; i--) {
			ch = filelength.charAt(i);
			if (ch >= '0' && ch <= '9') {
				break;
			}
		}
		final String unit = filelength.substring(i + 1);
		if (unit.equals("KB")) {
			length *= ONE_KB;
		}
		else if (unit.equals("MB")) {
			length *= ONE_MB;
		}
		else if (unit.equals("GB")) {
			length *= ONE_GB;
		}
		else if (unit.equals("TB")) {
			length *= ONE_TB;
		}
		return length;
	}

	public static boolean CheckIpAddress(final String ipAddress) {
		// Null or empty text is invalid. The text must split on '.' into exactly four tokens, each
		// read by StringToInt and in 0..255. StringTokenizer skips empty segments.
		boolean flag = false;
		if (ipAddress == null || ipAddress.length() <= 0) {
			return flag;
		}
		final StringTokenizer st = new StringTokenizer(ipAddress, ".");
		String nk;
		int count = 0;
		flag = true;
		int value;
		while (st.hasMoreTokens()) {
			nk = st.nextToken().trim();
			count++;
			value = StringToInt(nk);
			if (value < 0 || value > 255) {
				flag = false;
				return false;
			}
		}
		if (count != 4) {
			flag = false;
		}
		return flag;
	}

	public static boolean CheckMac(final String mac, String delim) {
		// A null delimiter means ':'. Tokens are parsed strictly as hex by the two-argument
		// StringToInt. Counting stops at the first value outside 0..255, and the result is true
		// only for exactly six counted tokens, so a seventh valid token makes it false.
		boolean flag = false;
		if (delim == null) {
			delim = ":";
		}
		if (mac != null) {
			int count = 0;
			final StringTokenizer st = new StringTokenizer(mac, delim);
			while (st.hasMoreElements()) {
				final String code = st.nextToken();
				final int num = StringToInt(code, 16);
				if (num >= 0 && num <= 255) {// 一个字节
					count++;
				}
				else {
					break;
				}
			}
			if (count == 6) {
				flag = true;
			}
		}
		return flag;
	}

	public static long IpToLong(final String ipAddress) {
		// Invalid text gives -1. Valid text a.b.c.d is weighted big-endian as a*256^3 + b*256^2 +
		// c*256 + d; lip starts at -1 and the +1 makes the sum start from 0.
		long lip = -1;
		if (DataUtility.CheckIpAddress(ipAddress)) {
			lip += 1;
			final StringTokenizer st = new StringTokenizer(ipAddress, ".");
			String nk;
			int count = 3;
			long value;
			while (st.hasMoreTokens()) {
				nk = st.nextToken().trim();
				value = StringToLong(nk);
				for (int i = 0; i < count; i++) {
					value *= 256;
				}
				lip += value;
				count--;
			}
			if (count > 0) {
				lip = -1;
			}
		}
		return lip;
	}

	public static final String LongToIp(long ip) {
		// Divides by 256^3, 256^2, 256 and 1 in turn, taking each quotient as a part and keeping
		// the remainder. A negative value returns an empty string, and a value of 2^32 or more
		// gives a first part above 255, which fails CheckIpAddress and returns null.
		String ipAddress = "";
		if (ip > -1) {
			for (int i = 3; i >= 0; i--) {
				long count = 1;
				for (int j = 0; j < i; j++) {
					count *= 256;
				}
				ipAddress += DataUtility.LongToString(ip / count);
				if (i != 0) {
					ipAddress += ".";
				}
				ip = ip % count;
			}
			if (!DataUtility.CheckIpAddress(ipAddress)) {
				ipAddress = null;
			}
		}
		return ipAddress;
	}

	/**
	 * 获取开始时间开始到结束时间所包含的时间信息
	 *
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @return 年
	 */
	public static int[] GetYears(final long start, final long end) {
		// Produces every calendar year from the start's year through the end's year in ascending
		// order; end_year is one past the end's year, so a span within one year gives a
		// one-element array.
		int[] years = null;
		// 计算开始时间的年份信息
		final Calendar start_cal = Calendar.getInstance();
		start_cal.setTimeInMillis(start);
		// 计算结束时间的年份信息
		final Calendar end_cal = Calendar.getInstance();
		end_cal.setTimeInMillis(end);
		final int start_year = start_cal.get(Calendar.YEAR);
		final int end_year = end_cal.get(Calendar.YEAR) + 1;// 包含结束年份
		final int length = Math.abs(end_year - start_year);
		if (length > 0) {
			years = new int[length];
			final int min = Math.min(start_year, end_year);
			for (int i = 0; i < length; i++) {
				years[i] = min + i;
			}
		}
		return years;
	}

	public static Vector<Calendar> GetMonths(final long start, final long end) {
		// Argument order does not matter, because min and max are taken. Each element is a clone
		// of a start or end calendar with only the month changed, so it keeps that calendar's time
		// of day.
		Vector<Calendar> v = new Vector<Calendar>();
		final Calendar start_cal = Calendar.getInstance();
		start_cal.setTimeInMillis(Math.min(start, end));
		// Day 1 is set before any month is changed, so a source on day 31 cannot roll into the
		// following month when a shorter month is set.
		start_cal.set(Calendar.DAY_OF_MONTH, 1);
		final Calendar end_cal = Calendar.getInstance();
		end_cal.setTimeInMillis(Math.max(start, end));
		end_cal.set(Calendar.DAY_OF_MONTH, 1);
		final int start_year = start_cal.get(Calendar.YEAR);
		final int end_year = end_cal.get(Calendar.YEAR);
		// Across years the list has three parts: the rest of the start year, every month of each
		// year in between, then the end year up to the end month. Within one year, only the months
		// from start to end are listed.
		if (start_year < end_year) {
			for (int i = start_cal.get(Calendar.MONTH); i <= start_cal.getActualMaximum(Calendar.MONTH); i++) {
				final Calendar cal = (Calendar) start_cal.clone();
				cal.set(Calendar.MONTH, i);
				v.add(cal);
			}
			for (int i = start_year + 1; i < end_year; i++) {
				final Calendar cal = (Calendar) start_cal.clone();
				cal.set(Calendar.YEAR, i);
				for (int j = cal.getActualMinimum(Calendar.MONTH); j <= cal.getActualMaximum(Calendar.MONTH); j++) {
					final Calendar mcal = (Calendar) cal.clone();
					mcal.set(Calendar.MONTH, j);
					v.add(mcal);
				}
			}
			for (int i = end_cal.getActualMinimum(Calendar.MONTH); i <= end_cal.get(Calendar.MONTH); i++) {
				final Calendar cal = (Calendar) end_cal.clone();
				cal.set(Calendar.MONTH, i);
				v.add(cal);
			}
		}
		else {
			if (start_year == end_year) {
				for (int i = start_cal.get(Calendar.MONTH); i <= end_cal.get(Calendar.MONTH); i++) {
					final Calendar cal = (Calendar) start_cal.clone();
					cal.set(Calendar.MONTH, i);
					v.add(cal);
				}
			}
			else {// 参数有误则返回空
				v = new Vector<Calendar>();
			}
		}
		return v;
	}

	public static Vector<Calendar> GetDays(final long start, final long end) {
		// Both bounds are moved to the start of their day, which GetMinTimeInMillis(y, m, d) gives
		// as the whole second plus 1 ms. The first element is start_cal itself. Each further day
		// adds a fixed ONE_DAY until the end day is reached, so two consecutive days give two
		// elements and a single day gives one.
		final Vector<Calendar> v = new Vector<Calendar>();
		final Calendar start_cal = Calendar.getInstance();
		start_cal.setTimeInMillis(Math.min(start, end));
		start_cal.setTimeInMillis(GetMinTimeInMillis(start_cal.get(Calendar.YEAR), start_cal.get(Calendar.MONTH), start_cal.get(Calendar.DATE)));
		final Calendar end_cal = Calendar.getInstance();
		end_cal.setTimeInMillis(Math.max(start, end));
		end_cal.setTimeInMillis(GetMinTimeInMillis(end_cal.get(Calendar.YEAR), end_cal.get(Calendar.MONTH), end_cal.get(Calendar.DATE)));
		final Calendar cal = (Calendar) start_cal.clone();
		cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
		v.add(start_cal);
		long nexttime = cal.getTimeInMillis();
		while (nexttime < end_cal.getTimeInMillis()) {
			nexttime += ONE_DAY;
			cal.setTimeInMillis(nexttime);
			v.add((Calendar) cal.clone());
		}
		return v;
	}

	public static final String DoubleToString(final double f) {
		// Builds a pattern with as many optional decimals as Double.toString printed, so the value
		// is not forced to a fixed scale. 0.125 prints "0.125", and 1234567.0 prints "1,234,567",
		// because '#' drops the zero.
		final String value = Double.toString(f);
		String format = GetNumberFormat(value);
		if (format == null) {
			format = FORMAT_INT + ".####";
		}
		return DoubleToString(f, format);
	}

	/**
	 * Builds a DecimalFormat pattern with one '#' per printed decimal, less the exponent from
	 * scientific notation. "1.25" gives "###,##0.##", and "1.2345E3" gives "###,##0.#" for
	 * 1234.5. Null or empty input gives null.
	 */
	private static String GetNumberFormat(String number) {
		if (number == null || number.length() <= 0) {
			return null;
		}
		final StringBuilder formatSb = new StringBuilder();
		int loc = number.lastIndexOf("E");
		if (loc < 0) {
			loc = number.lastIndexOf("e");
		}
		int deci = 0;
		int multiple = 0;
		if (loc > 0 && loc < number.length()) {
			multiple = StringToInt(number.substring(loc + 1));
			number = number.substring(0, loc);
		}
		final int pointLoc = number.indexOf(".");
		if (pointLoc > 0) {
			deci = number.substring(pointLoc + 1).length();
		}
		// A negative exponent adds decimals: "1.5E-5" has 1 printed decimal minus -5, so six '#'
		// follow the point.
		deci -= multiple;// 按指数大小调整小数位数
		formatSb.append(FORMAT_INT);
		if (deci > 0) {
			formatSb.append(".");
			for (int i = 0; i < deci; i++) {
				formatSb.append("#");
			}
		}
		return formatSb.toString();
	}

	public static final String DoubleToString(final double f, final String format) {
		// A null pattern falls back to Double.toString, which may print scientific notation for
		// very large or small values.
		String s;
		if (format != null) {
			final DecimalFormat df = new DecimalFormat();
			df.applyPattern(format);
			s = df.format(f);
		}
		else {
			s = Double.toString(f);
		}
		return s;
	}

	public static String GetCarryValue(String value, final int digit, int carry) {
		// Null value or negative digit count gives null, and an unknown carry mode becomes
		// CARRY_DOWN.
		if (value == null || digit < 0) {
			return null;
		}
		if (carry != CARRY_ROUND && carry != CARRY_DOWN && carry != CARRY_UP) {
			carry = CARRY_DOWN;
		}
		// The value is normalized by parsing it and printing it back, then commas are removed, so
		// "1.2E3" becomes "1200" and text that does not parse becomes "0".
		final String format = GetNumberFormat(value);
		final double d = StringToDouble(value, format);
		String va = DoubleToString(d, format);
		if (va != null && va.length() > 0) {
			final StringBuilder sb = new StringBuilder();
			char ch;
			for (int i = 0; i < va.length(); i++) {
				ch = va.charAt(i);
				if (ch != ',') {
					sb.append(ch);
				}
			}
			value = sb.toString();
		}
		StringBuilder sb = new StringBuilder();
		int num = value.indexOf(".");
		// With a fraction present, shorter fractions are zero-padded to digit places: ("1.5", 3)
		// gives "1.500".
		if (num >= 0 && num != value.length() - 1) {
			sb.append(value.substring(0, num + 1));
			final String digitValue = value.substring(num + 1);
			if (digitValue.length() <= digit) {
				sb.append(digitValue);
				for (int i = digitValue.length(); i < digit; i++) {
					sb.append("0");
				}
				return sb.toString();
			}
			else {
				for (int i = 0; i < digit; i++) {
					sb.append(digitValue.charAt(i));
				}
				boolean add = false;
				// The first dropped digit alone decides the carry: CARRY_ROUND adds one at 5 or
				// more, CARRY_UP at 1 or more, and CARRY_DOWN never. So ("1.201", 2, CARRY_UP)
				// gives "1.21".
				final int v = StringToInt(digitValue.substring(digit, digit + 1));
				if (carry == CARRY_ROUND) {
					if (v >= 5) {
						add = true;
					}
				}
				else if (carry == CARRY_UP) {
					if (v > 0) {
						add = true;
					}
				}
				if (add) {// 发生了进位的情况下需要产生
					int len = sb.length();
					final char[] ch = new char[len];
					for (int i = 0; i < len; i++) {
						ch[i] = sb.charAt(i);
					}
					// The carry moves right to left over the kept chars, skipping '.', turning
					// each '9' into '0'. If it passes the leftmost char, a "1" is prepended:
					// ("9.996", 2, CARRY_ROUND) gives "10.00".
					for (int j = len - 1; add && j >= 0; j--) {
						if (ch[j] != '.') {
							if (ch[j] < '9') {
								add = false;
								ch[j]++;
								break;
							}
							else {
								ch[j] = '0';
							}
						}
					}
					sb = new StringBuilder();
					if (add) {
						sb.append("1");
					}
					for (int k = 0; k < len; k++) {
						sb.append(ch[k]);
					}
				}
				return sb.toString();
			}
		}
		else {
			// A value with no fraction, or ending in '.', gets a point and digit zeros: ("12", 2)
			// gives "12.00". With digit 0 it is returned as is.
			sb.append(value);
			if (digit > 0) {
				if (sb.charAt(sb.length() - 1) != '.') {
					sb.append(".");
				}
				for (int i = 0; i < digit; i++) {
					sb.append("0");
				}
			}
			return sb.toString();
		}
	}

	public static final String Replace(final String s, final String oldsub, final String newsub) {
		// Null or empty s or oldsub returns s unchanged; a null newsub deletes the matches.
		if (s == null || oldsub == null || s.length() < 1 || oldsub.length() < 1) {
			return s;
		}
		String ns;
		int loc = 0;
		String ns1 = s;
		String no;
		// Replaces every match left to right and resumes the search after the inserted text, so a
		// replacement that contains oldsub is not scanned again: Replace("aa", "a", "aa") gives
		// "aaaa".
		while ((loc = ns1.indexOf(oldsub, loc)) >= 0) {
			no = newsub;
			if (no == null) {
				no = "";
			}
			ns = ns1.substring(0, loc) + no + ns1.substring(loc + oldsub.length(), ns1.length());
			ns1 = ns;
			loc += no.length();
		}
		return ns1;
	}

	public static final String HashtableToString(final Hashtable<String, String> info) {
		// Null gives the text "Null". Otherwise there is one "key=value" line per entry in
		// enumeration order, each ending with "\n".
		String s = "Null";
		if (info == null) {
			return s;
		}
		Object obj;
		String key;
		s = "";
		for (final Enumeration<?> e = info.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			s += key + "=";
			obj = info.get(key);
			s += obj + "\n";
		}
		return s;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] PlusArray(final T[] arr1, final T[] arr2, final Class<?> type) {
		if (arr1 == null && arr2 == null) {
			return null;
		}
		else if (arr1 == null && arr2 != null) {
			return arr2;
		}
		else if (arr1 != null && arr2 == null) {
			return arr1;
		}
		final T[] arr = (T[]) Array.newInstance(type, arr1.length + arr2.length);
		System.arraycopy(arr1, 0, arr, 0, arr1.length);
		System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);
		return arr;
	}

	public static byte[] PlusBytes(final byte[] bs1, final byte[] bs2) {
		// An empty array counts like null, and the other array is returned itself; only when both
		// have bytes is a new array built.
		if (bs1 == null || bs1.length <= 0) {
			return bs2;
		}
		if (bs2 == null || bs2.length <= 0) {
			return bs1;
		}
		final int len1 = bs1.length;
		final int len2 = bs2.length;
		final byte[] bytes = new byte[len1 + len2];
		System.arraycopy(bs1, 0, bytes, 0, len1);
		System.arraycopy(bs2, 0, bytes, len1, len2);
		return bytes;
	}

	public static final String[] PlusStringArray(final String[] obs1, final String[] obs2) {
		// Only null is treated as missing; empty arrays still produce a new combined copy, with
		// obs1 first.
		if (obs1 == null) {
			return obs2;
		}
		if (obs2 == null) {
			return obs1;
		}
		final int len = obs1.length + obs2.length;
		final String[] obs = new String[len];
		for (int i = 0; i < len; i++) {
			if (i < obs1.length) {
				obs[i] = obs1[i];
			}
			else {
				obs[i] = obs2[i - obs1.length];
			}
		}
		return obs;
	}

	public static final StringHash[] PlusHashArray(final StringHash[] obs1, final StringHash[] obs2) {
		// Same concatenation as PlusStringArray for StringHash arrays; the elements are shared,
		// not copied.
		if (obs1 == null) {
			return obs2;
		}
		if (obs2 == null) {
			return obs1;
		}
		final int len = obs1.length + obs2.length;
		final StringHash[] obs = new StringHash[len];
		for (int i = 0; i < len; i++) {
			if (i < obs1.length) {
				obs[i] = obs1[i];
			}
			else {
				obs[i] = obs2[i - obs1.length];
			}
		}
		return obs;
	}

	public static final StringHash PlusStringHash(StringHash info1, final StringHash info2) {
		// Merges into info1 in place, and values from info2 overwrite those with the same key.
		// When info1 is null, info2 itself is returned, so the caller then shares it; the
		// reassignment of the parameter does not reach the caller.
		if (info1 == null) {
			if (info2 == null) {
				return null;
			}
			info1 = info2;
			return info2;
		}
		if (info2 == null) {
			return info1;
		}
		String key;
		for (final Enumeration<?> e = info2.keys(); e.hasMoreElements();) {
			key = (String) e.nextElement();
			info1.put(key, info2.get(key));
		}
		return info1;
	}

	public static final Hashtable<Object, Object> PlusHashtable(Hashtable<Object, Object> info1, final Hashtable<Object, Object> info2) {
		// Same in-place merge as PlusStringHash: info1 is changed and returned, and info2 wins on
		// duplicate keys.
		if (info1 == null) {
			if (info2 == null) {
				return null;
			}
			info1 = info2;
			return info2;
		}
		if (info2 == null) {
			return info1;
		}
		Object key;
		for (final Enumeration<?> e = info2.keys(); e.hasMoreElements();) {
			key = e.nextElement();
			info1.put(key, info2.get(key));
		}
		return info1;
	}

	public static Vector<Object> PlusVector(Vector<Object> v1, final Vector<Object> v2) {
		// Appends v2's elements to v1 in place and returns v1; when v1 is null, v2 itself is
		// returned.
		if (v1 == null) {
			if (v2 == null) {
				return null;
			}
			v1 = v2;
			return v2;
		}
		if (v2 == null) {
			return v1;
		}
		Object key;
		for (final Enumeration<?> e = v2.elements(); e.hasMoreElements();) {
			key = e.nextElement();
			v1.add(key);
		}
		return v1;
	}

	public static Vector<File> PlusFileVector(Vector<File> v1, final Vector<File> v2) {
		// Same in-place append as PlusVector for File vectors.
		if (v1 == null) {
			if (v2 == null) {
				return null;
			}
			v1 = v2;
			return v2;
		}
		if (v2 == null) {
			return v1;
		}
		File key;
		for (final Enumeration<?> e = v2.elements(); e.hasMoreElements();) {
			key = (File) e.nextElement();
			v1.add(key);
		}
		return v1;
	}

	public static Vector<String> PlusStringVector(Vector<String> v1, final Vector<String> v2) {
		// Same in-place append as PlusVector for String vectors.
		if (v1 == null) {
			if (v2 == null) {
				return null;
			}
			v1 = v2;
			return v2;
		}
		if (v2 == null) {
			return v1;
		}
		String key;
		for (final Enumeration<String> e = v2.elements(); e.hasMoreElements();) {
			key = e.nextElement();
			v1.add(key);
		}
		return v1;
	}

	public static <T> T[] ObjectArrayToTArray(final Object[] obs, final T[] t) {
		// Fills the caller's array t in place and returns it; null input or unequal lengths give
		// null. The cast is unchecked, but storing into t still performs the runtime array store
		// check.
		if (obs == null || t == null) {
			return null;
		}
		if (obs.length != t.length) {
			return null;
		}
		for (int i = 0; i < obs.length; i++) {
			t[i] = (T) obs[i];
		}
		return t;
	}

	public static boolean EqualsString(final String s1, final String s2) {
		// Null equals only null; otherwise String.equals decides.
		boolean flag = false;
		if (s1 == null) {
			if (s2 == null) {
				flag = true;
			}
		}
		else {
			flag = s1.equals(s2);
		}
		return flag;
	}

	/**
	 * <strong>判定字符串是否是正常的打印字符串</strong>
	 * 
	 * @param s
	 *            判定的标志
	 * @return 结构
	 */
	public static boolean IsNormalPrintString(final String s) {
		// Null counts as printable, and text over 250 chars does not. Only ASCII letters, digits,
		// space and the listed punctuation pass. '#' is tested first and so fails even though it
		// appears in the list, as do quotes, brackets, '@', '?' and any non-ASCII char.
		boolean flag = true;
		if (s == null) {
			return flag;
		}
		if (s.length() > 250) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			final char ch = s.charAt(i);
			if (ch == '#' || !((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == ' ' || ch == '+' || ch == '-' || ch == '*' || ch == '_' || ch == '/' || ch == '\\' || ch == '~' || ch == '!' || ch == '#' || ch == '$' || ch == '%' || ch == '^' || ch == '&' || ch == '|' || ch == ':' || ch == ';' || ch == ',' || ch == '.' || ch == '<' || ch == '>' || ch == '=')) {// 找到就说明不是
				// 一般字符
				flag = false;
				break;
			}
		}
		return flag;
	}

	public static String GetFormatString(final String format, final String... str) {
		// Each unescaped '?' takes the next argument in order, and extra '?' stay literal: ("? + ?
		// = ?", "1", "2") gives "1 + 2 = ?". A backslash makes the next '?' literal, two
		// backslashes give one, and a backslash before any other char is dropped. A null argument
		// prints as "null".
		if (format == null || format.isEmpty()) {
			return null;
		}
		char ch;
		final StringBuilder msg = new StringBuilder();
		int index = 0;
		final int length = format.length();
		boolean slant = false;
		for (int i = 0; i < length; i++) {
			ch = format.charAt(i);
			if (ch == '?') {
				if (slant) {
					msg.append(ch);
				}
				else {
					if (str != null && str.length > index) {
						msg.append(str[index++]);
					}
					else {
						msg.append(ch);
					}
				}
				slant = false;
			}
			else if (ch == '\\') {
				if (slant) {
					msg.append("\\");
				}
				slant = true;
			}
			else {
				msg.append(ch);
				slant = false;
			}
		}
		// A trailing lone backslash has no char to escape, so it is written back.
		if (slant) {
			msg.append("\\");
		}
		return msg.toString();
	}

	public static final String ToHtmlBrString(String s, final int digit) {
		final StringBuffer sb = new StringBuffer();
		if (s != null && s.indexOf(' ') > 0) {
			sb.append("<html>");
			int loc = -1;
			do {
				loc = s.indexOf(' ');
				if (loc >= 0) {
					sb.append(s.substring(0, loc));
					sb.append("<BR>");
					s = s.substring(loc + 1);
				}
			} while (loc >= 0);
			sb.append("</html>");
		}
		else if (!IsNormalPrintString(s) && s.length() > digit) {
			sb.append("<html>");
			int loc = digit;
			do {
				if (loc >= 0) {
					sb.append(s.substring(0, loc));
					sb.append("<BR>");
					s = s.substring(loc);
					if (s.length() <= digit) {
						sb.append(s);
						break;
					}
					loc = digit;
				}
			} while (loc >= 0);
			sb.append("</html>");
		}
		else {
			sb.append(s);
		}
		return sb.toString();
	}

	public static final String CheckPath(final String path) {
		// Only on platforms whose separator is not '/' are forward slashes turned into that
		// separator and the path trimmed; elsewhere the path is returned untrimmed.
		String np = path;
		if (np != null && File.separatorChar != '/') {
			np = np.replace('/', File.separatorChar);
			np = np.trim();
		}
		return np;
	}

	public static final String FormatPath(final String path) {
		// Reverse of CheckPath: on platforms whose separator is not '/', it is replaced by '/' and
		// the path trimmed; otherwise the path is unchanged.
		String np = path;
		if (np != null && File.separatorChar != '/') {
			np = np.replace(File.separatorChar, '/');
			np = np.trim();
		}
		return np;
	}

	public static void CheckNull(final StringHash info, final String key, final String value) {
		// Writes value only when the key has no value and value is not null, so an existing entry
		// is never overwritten.
		final String vs = info.get(key);
		if (vs == null && value != null) {
			info.remove(key);
			info.put(key, value);
		}
	}

	public static void CheckNull(final StringHash info, final String key, final int value) {
		// A primitive cannot be null, so whenever the key is absent this overload stores the
		// number through StringHash.put.
		final String vs = info.get(key);
		if (vs == null) {
			info.remove(key);
			info.put(key, value);
		}
	}

	public static void CheckNull(final StringHash info, final String key, final long value) {
		// Same as the int overload: it writes only when the key is absent.
		final String vs = info.get(key);
		if (vs == null) {
			info.remove(key);
			info.put(key, value);
		}
	}

	public static boolean IsLongInString(final long id, final String s) {
		// Tokens are separated by comma, semicolon, slash or space, and each is read by the
		// lenient StringToLong before the comparison.
		final StringTokenizer st = new StringTokenizer(s, ",;/ ");
		String nk = null;
		long selected_id;
		while (st.hasMoreTokens()) {
			nk = st.nextToken();
			selected_id = DataUtility.StringToLong(nk);
			if (selected_id == id) {
				return true;
			}
		}
		return false;
	}

	public static final String Ascii2Native(String s) {
		final CharArrayWriter cw = new CharArrayWriter();
		int loc = s.indexOf("\\u");
		String bs;
		while (loc >= 0) {
			if (loc > 0) {// 已经截取了一部分汉字
				bs = s.substring(0, loc);
				try {
					cw.write(bs);
				}
				catch (final IOException e) {
				}
			}
			s = s.substring(loc + 2, s.length());
			String hexs = "";
			int count = 0;
			int ss = 0;
			char ch;
			while (count < s.length()) {
				ch = s.charAt(count);
				// The counter ss stops the run after four digits, and the break at the first other
				// char leaves count pointing at the first char that was not used.
				if ((ch <= '9' && ch >= '0') || (ch <= 'f' && ch >= 'a')) {
					if (ss < 4) {// 只取得四位16进制数
						hexs += ch;
					}
					else {
						ss = 0;
						break;
					}
				}
				else {
					ss = 0;
					break;
				}
				count++;
				ss++;
			}
			int i;
			try {
				i = Integer.parseInt(hexs, 16);
				cw.write(i);
			}
			catch (final NumberFormatException ne) {
				try {
					cw.write(hexs);
				}
				catch (final IOException e) {
				}
			}
			s = s.substring(count, s.length());
			loc = s.indexOf("\\u");
		}
		if (s.length() > 0) {
			try {
				cw.write(s);
			}
			catch (final IOException e) {
			}
		}
		return cw.toString();
	}

	public static boolean IsStringInVector(final Vector<String> v, final String s) {
		// Either argument null gives false; otherwise each element is compared with s.equals.
		if (v == null || s == null) {
			return false;
		}
		String key;
		for (final Enumeration<String> e = v.elements(); e.hasMoreElements();) {
			key = e.nextElement();
			if (s.equals(key)) {
				return true;
			}
		}
		return false;
	}

	public static boolean IsNameInString(final String name, final String s, final String delim) {
		// A null name is never found; the text is split on delim with empty tokens skipped, and
		// tokens are compared exactly.
		boolean flag = false;
		if (name == null) {
			return flag;
		}
		final StringTokenizer st = new StringTokenizer(s, delim);
		String sp;
		while (st.hasMoreTokens()) {
			sp = st.nextToken();
			if (name.equals(sp)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public static boolean IsIntInVector(final Vector<String> v, final int i) {
		// Each element is read by the lenient StringToInt before the comparison.
		if (v == null) {
			return false;
		}
		String key;
		for (final Enumeration<String> e = v.elements(); e.hasMoreElements();) {
			key = e.nextElement();
			if (i == StringToInt(key)) {
				return true;
			}
		}
		return false;
	}

	public static boolean IsLongInVector(final Vector<String> v, final long l) {
		// Each element is read by the lenient StringToLong before the comparison.
		if (v == null) {
			return false;
		}
		String key;
		for (final Enumeration<String> e = v.elements(); e.hasMoreElements();) {
			key = e.nextElement();
			if (l == StringToLong(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将以0x开头的16进制编码字符串解码为字符串，其它字符串原样返回
	 *
	 * @param s
	 * @return
	 */
	public static final String Hex2Native(final String s) {
		// Only text starting with "0x" or "0X" is decoded; null or any other text is returned as
		// is.
		if (s == null) {
			return s;
		}
		int radix = 0;
		if (s.startsWith("0x") || s.startsWith("0X")) {
			radix = 16;
		}
		else {
			return s;
		}
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Every pair of hex digits after the prefix becomes one byte, and the bytes are decoded
		// with the platform default charset: "0x4142" gives "AB".
		for (int i = 2; i < s.length(); i += 2) {
			final String subs = s.substring(i, i + 2);
			final int ich = StringToInt(subs, radix);
			bout.write(ich);
		}
		return bout.toString();
	}

	public static int StringToInt(final String s, final int radix) {
		// Strict Integer.parseInt with no comma removal, prefixes or truncation. Any
		// NumberFormatException, including one for null or empty text, gives 0.
		int i = 0;
		try {
			i = Integer.parseInt(s, radix);
		}
		catch (final NumberFormatException e) {
		}
		return i;
	}

	public static int[] StringToInts(final String s, final String delim) {
		// Each token goes through the lenient one-argument StringToInt; null s or no tokens gives
		// null.
		int[] ints = null;
		if (s != null) {
			final Vector<String> v = StringToVector(s, delim);
			if (v != null && v.size() > 0) {
				ints = new int[v.size()];
				for (int i = 0; i < ints.length; i++) {
					ints[i] = StringToInt(v.get(i));
				}
			}
		}
		return ints;
	}

	/**
	 * 将非单字节字符编码为\\u形式的十六进制字符串
	 *
	 * @param s
	 * @return
	 */
	public static final String Native2Ascii(final String s) {
		final CharArrayWriter cw = new CharArrayWriter();
		final char[] chs = s.toCharArray();
		String s1 = null;
		for (int i = 0; i < chs.length; i++) {
			if (!(chs[i] < 0xff)) {// Unicode字符大于一个字节
				s1 = "\\u" + Integer.toHexString(chs[i]);
				try {
					cw.write(s1);
				}
				catch (final IOException e) {
				}
			}
			else {
				cw.write(chs[i]);
			}
		}
		return cw.toString();
	}

	/**
	 * Escapes every character, ASCII included, as a hex character reference: "A" gives "&#x41;".
	 */
	public static final String Native2XML(final String s) {
		if (s == null) {
			return null;
		}
		String s1 = "";
		char ch;
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			s1 += "&#x" + Integer.toHexString(ch) + ";";
		}
		return s1;
	}

	public static void ShortToBytes(final short s, final byte[] to, final int pos) {
		// Big-endian: 0x1234 writes 0x12 at pos and 0x34 at pos + 1; the caller must leave room
		// for both.
		final byte high = (byte) ((s >> 8) & 0xff);
		final byte low = (byte) (s & 0xff);
		to[pos] = high;
		to[pos + 1] = low;
	}

	public static short BytesToShort(final byte[] from, final int pos) {
		// Each byte is masked to 0..255 before combining, so a negative byte does not sign-extend
		// into the high bits.
		final int high = from[pos] & 0xff;
		final int low = from[pos + 1] & 0xff;
		return (short) ((high << 8) | low);
	}

	public static void IntToBytes(final int i, final byte[] to, final int pos) {
		// Writes four bytes big-endian as two shorts, the high half first, at pos and pos + 2.
		final short high = (short) ((i >> 16) & 0xffff);
		final short low = (short) (i & 0xffff);
		ShortToBytes(high, to, pos);
		ShortToBytes(low, to, pos + 2);
	}

	public static int BytesToInt(final byte[] from, final int pos) {
		// The shorts are masked with 0xffff, because BytesToShort returns a signed value that
		// would otherwise fill the upper bits.
		final int high = BytesToShort(from, pos) & 0xffff;
		final int low = BytesToShort(from, pos + 2) & 0xffff;
		return (high << 16) | low;
	}

	/**
	 * 将字节按无符号方式转化为int格式
	 *
	 * @param b
	 * @return
	 */
	public static int ByteToInt(final byte b) {
		// Reads the byte as unsigned: -1 gives 255, the same as b & 0xFF.
		int i = b;
		if (i < 0) {
			i += 256;
		}
		return i;
	}

	public static String FormatToCurrency(final Currency currency, final double f) {
		// The pattern takes as many fixed decimals as the currency's default: two gives
		// "###,##0.00", so 1234.5 prints "1,234.50". A pseudo-currency reports -1 and gets no
		// decimals, and a null currency prints plain Double.toString.
		String s = null;
		if (currency != null) {
			final int fd = currency.getDefaultFractionDigits();
			String format = FORMAT_INT;
			if (fd > 0) {
				format += ".";
				for (int i = 0; i < fd; i++) {
					format += "0";
				}
			}
			final DecimalFormat df = new DecimalFormat();
			df.applyPattern(format);
			s = df.format(f);
		}
		else {
			s = Double.toString(f);
		}
		return s;
	}

	public static void LongToBytes(final long l, final byte[] to, final int pos) {
		// Eight bytes big-endian, high int first, through IntToBytes.
		final int high = (int) ((l >> 32) & 0xffffffff);
		final int low = (int) (l & 0xffffffff);
		DataUtility.IntToBytes(high, to, pos);
		DataUtility.IntToBytes(low, to, pos + 4);
	}

	public static long BytesToLong(final byte[] from, final int pos) {
		// Both halves are masked with 0xffffffffL, so a negative low int does not fill the high 32
		// bits.
		final long high = DataUtility.BytesToInt(from, pos) & 0xffffffffL;
		final long low = DataUtility.BytesToInt(from, pos + 4) & 0xffffffffL;
		return (high << 32) | low;
	}

	public static InetAddress BytesToInetAddress(final byte[] buf, final int from) {
		// Needs four bytes from `from`. The three-argument BytesToString renders them as
		// zero-padded dotted decimals ending in a newline, and the last char is cut before the
		// name is resolved. An UnknownHostException gives null.
		if (buf != null) {
			if (buf.length >= from + 4) {
				try {
					final String s = DataUtility.BytesToString(buf, from, 4);
					final String ip = s.substring(0, s.length() - 1);
					return InetAddress.getByName(ip);
				}
				catch (final UnknownHostException e) {
				}
			}
		}
		return null;
	}

	/**
	 * 用于判定给定的信息对象数组中存在的满足条件的对象，传入值对应键不能被对象信息中其它对象值存在过
	 *
	 * @param infos
	 *            信息对象数组
	 * @param myInfo
	 *            验证对象，该对象可以被对象信息数组中存在
	 * @param key
	 *            验证对象信息中对应键
	 * @return 返回是否满足条件
	 */
	public static boolean IsConformValueInInfos(final Object[] infos, final StringHash myInfo, final String key) {
		// True when some other element has the same value under key. An element counts as myInfo
		// itself when its InfoToString text is identical, so a content-equal copy is skipped as
		// well. Every element must be a StringHash, or the cast fails.
		if (infos == null || infos.length == 0) {
			return false;
		}
		if (myInfo == null || key == null) {
			return false;
		}
		final String value = myInfo.get(key);
		if (value == null) {
			return false;
		}
		final String myInfoText = InfoToString(myInfo, ";");
		String infoText;
		StringHash info;
		String myValue;
		for (int i = 0; i < infos.length; i++) {
			info = (StringHash) infos[i];
			infoText = InfoToString(info, ";");
			if (infoText.equals(myInfoText)) {// 是自己的信息
				continue;
			}
			myValue = info.get(key);
			if (myValue != null && myValue.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static void InetAddressToBytes(final InetAddress a, final byte[] to, final int pos) {
		// Copies only the first four raw address bytes, so for a 16-byte IPv6 address only its
		// start is written; too little room in to writes nothing.
		if (a != null && to != null) {
			if (to.length >= pos + 4) {
				final byte[] raw = a.getAddress();
				System.arraycopy(raw, 0, to, pos, 4);
			}
		}
	}

	static final String BytesToString(final byte[] buf, int from, int len) {
		final StringBuffer s = new StringBuffer();
		int relPos = 0;
		while (len-- > 0) {
			final int i = buf[from++] & 0xFF;
			s.append(i / 100);
			final int reminder = i % 100;
			s.append(reminder / 10);
			s.append(reminder % 10);
			if (relPos++ % 4 == 3) {
				s.append('\n');
			}
			else {
				s.append('.');
			}
		}
		if (relPos % 4 != 0) {
			s.append('\n');
		}
		return s.toString();
	}

	public static String GetChineseNumber(final String money) {
		// Uses the money numerals and money small units, with the shared large units.
		return GetChineseNumber(money, CHINESE_MONEY_NUMBER, CHINESE_LARGE_DIGIT, CHINESE_MONEY_SMALL_DIGIT);
	}

	/**
	 * 获取数字的中文表示，numbers为0-9对应的中文数字，largeDigit为大单位（万，亿，兆），smallDigit为小单位（十，百，千）
	 *
	 * @param money
	 * @param numbers
	 * @param largeDigit
	 * @param smallDigit
	 * @return
	 */
	public static String GetChineseNumber(final String money, final String[] numbers, final String[] largeDigit, final String[] smallDigit) {
		// Null tables, fewer than 9 numerals, empty unit tables, or text that IsNumber rejects
		// give null. A value equal to zero returns smallDigit[0].
		if (money == null || numbers == null || numbers.length < 9 || largeDigit == null || largeDigit.length <= 0 || smallDigit == null || smallDigit.length <= 0) {
			return null;
		}
		if (!IsNumber(money)) {
			return null;
		}
		final double d = StringToDouble(money);
		if (d == 0d) {
			return smallDigit[0];
		}
		final StringBuilder chinese = new StringBuilder();
		String integer = null;
		String decimal = null;
		final int loc = money.indexOf(".");
		if (loc >= 0) {
			integer = money.substring(0, loc);
			decimal = money.substring(loc + 1);
		}
		else {
			integer = money;
		}
		final int integetLen = integer.length();
		final int largeLen = largeDigit.length;
		final int smallLen = smallDigit.length;
		int digit;
		int n;
		boolean zero = false;
		boolean have = false;
		int dNum;
		// Digits are read left to right, and digit is the place from the right, 1 being ones. A
		// non-zero digit writes any pending zero numeral, then its numeral and small unit. Runs of
		// zeros only set the flag, so they collapse into one numeral. "10005" gives numbers[1],
		// largeDigit[1], numbers[0], numbers[5].
		for (int i = 0; i < integetLen; i++) {
			digit = integetLen - i;
			n = StringToInt(new StringBuilder().append(integer.charAt(i)).toString());
			if (n < 0 || n > 9) {
				n = 0;
			}
			if (n != 0) {
				if (zero) {
					chinese.append(numbers[0]);
				}
				chinese.append(numbers[n]);
				chinese.append(smallDigit[(digit - 1) % smallLen]);
				zero = false;
				have = true;
			}
			else {
				zero = true;
			}
			// At the ones place of each four-digit group that held a non-zero digit, the group's
			// large unit is added; groups beyond the large-unit table get none.
			if (digit % smallLen == 1 && have) {
				dNum = digit / smallLen;
				if (largeLen > dNum) {
					chinese.append(largeDigit[dNum]);
				}
				have = false;
			}
		}
		// The point and fraction digits are added only when the fraction is non-zero, so "12.00"
		// has none and "1.05" writes numbers[0] then numbers[5].
		if (decimal != null && StringToLong(decimal) > 0L) {
			chinese.append("点");
			for (int i = 0; i < decimal.length(); i++) {
				n = StringToInt(new StringBuilder().append(decimal.charAt(i)).toString());
				if (n >= 0 && n <= 9) {
					chinese.append(numbers[n]);
				}
			}
		}
		return chinese.toString();
	}

	/**
	 * 功 能：将数字按位转换为罗马数字样式的编号
	 *
	 * @param count
	 *            编号
	 * @return
	 */
	public static final String GetRomanCount(final int count) {
		// Every decimal digit is mapped separately through the table, with no Roman arithmetic: 12
		// gives the symbols for 1 then 2. Zero or a negative count gives "".
		final String[] roman = { "○", "Ⅰ", "Ⅱ", "Ⅲ", "Ⅳ", "Ⅴ", "Ⅵ", "Ⅶ", "Ⅷ", "Ⅸ", "Ⅹ" };
		return GetCountString(count, roman);
	}

	public static final String GetCompartString(final String s, final int num, final String compart) {
		// Splits s into num-char pieces joined by compart, and the last piece keeps the remainder:
		// ("abcdefg", 3, "-") gives "abc-def-g", and "abcdef" gives "abc-def".
		final StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i + num < s.length()) {
			if (i > 0) {
				sb.append(compart);
			}
			sb.append(s.substring(i, i + num));
			i += num;
		}
		if (i != 0) {
			sb.append(compart);
		}
		sb.append(s.substring(i, s.length()));
		return sb.toString();
	}

	public static final String GetChineseCount(final int count) {
		final String[] chinese = { "○", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
		return GetCountString(count, chinese);
	}

	public static final String GetCountString(int count, final String[] label) {
		// Peels decimal digits from the right and inserts each label at the front, so 305 gives
		// label[3] + label[0] + label[5]. Only indexes 0 to 9 are read, and a count of zero or
		// less gives "".
		final StringBuffer sb = new StringBuffer();
		final int base = 10;
		int i;
		while (count > 0) {
			i = count % base;
			count = count / base;
			sb.insert(0, label[i]);
		}
		return sb.toString();
	}

	public static final String PrintHashtable(final Hashtable<String, String> info) {
		// The default template prints one "key=value" line per entry, each ending in CRLF.
		final String temp = "{$key}={$value}\r\n";
		return PrintHashtable(info, temp);
	}

	/**
	 * 用info值与templet模板值进行数据替换处理
	 *
	 * @param info
	 * @param templet
	 * @return
	 */
	public static final String PrintHashtable(final Hashtable<String, String> info, final String templet) {
		// Null table or template gives "". For each entry, every "{$key}" and "{$value}" in the
		// template is replaced, with a null value printed as empty text, and the results are
		// joined in enumeration order.
		if (info == null || templet == null) {
			return "";
		}
		final StringBuffer sb = new StringBuffer();
		final Enumeration<String> e = info.keys();
		String key;
		String value;
		String s1;
		Object object;
		while (e.hasMoreElements()) {
			key = e.nextElement();
			object = info.get(key);
			value = "";
			if (object != null) {
				value = (String) object;
			}
			s1 = templet;
			s1 = Replace(s1, "{$key}", key);
			s1 = Replace(s1, "{$value}", value);
			sb.append(s1);
		}
		return sb.toString();
	}

	/**
	 * 将；=转化为properties数据成对处理关系
	 *
	 * @param s
	 *            对象信息
	 * @param delim
	 *            分隔符
	 * @return properties数据
	 */
	public static Properties StringToProperties(final String s, String delim) {
		// Null text gives null, and a null delimiter means ';'. Each token is split at its first
		// '=', so values may contain '='. Tokens with no key are skipped, as are values spelled
		// "null". Values are decoded with UnicodeToString.
		if (s == null) {
			return null;
		}
		if (delim == null) {
			delim = ";";
		}
		final Properties p = new Properties();
		final StringTokenizer st = new StringTokenizer(s, delim);
		String sp;
		String key;
		String value;
		int loc;
		while (st.hasMoreTokens()) {
			sp = st.nextToken();
			loc = sp.indexOf("=");
			if (loc > 0) {
				key = sp.substring(0, loc);
				value = sp.substring(loc + 1, sp.length());
				if (key != null && value != null && !value.equals("null")) {
					p.setProperty(key, UnicodeToString(value));
				}
			}
		}
		return p;
	}

	public static final StringHash StringToInfo(final String s, String delim) {
		// Like StringToProperties, but the table is created only on the first pair, so text with
		// no pairs gives null, and "null" values are kept. Text written by InfoToString reads back
		// with the same values.
		if (s == null) {
			return null;
		}
		if (delim == null) {
			delim = ";";
		}
		StringHash info = null;
		final StringTokenizer st = new StringTokenizer(s, delim);
		String sp;
		String key;
		String value;
		int loc;
		while (st.hasMoreTokens()) {
			sp = st.nextToken();
			loc = sp.indexOf('=');
			if (loc > 0) {
				key = sp.substring(0, loc);
				value = sp.substring(loc + 1, sp.length());
				if (key != null && value != null) {
					if (info == null) {
						info = new StringHash();
					}
					info.put(key, UnicodeToString(value));
				}
			}
		}
		return info;
	}

	/**
	 * 验证字符串对象是否包括key相关键与设置值
	 *
	 * @param info
	 *            验证字符串对象
	 * @param key
	 *            验证值
	 * @param newvalue
	 *            未给出时的指定值
	 * @return
	 */
	public static final StringHash VerifyInfo(final StringHash info, final String key, final String newvalue) {
		// Any null argument returns info untouched; otherwise newvalue is stored only when the key
		// has no value, and the same object is returned.
		if (info == null || key == null || newvalue == null) {
			return info;
		}
		if (info.get(key) == null) {
			info.put(key, newvalue);
		}
		return info;
	}

	/**
	 * 查找相关文件路径，可以设定文件名称的相关描述进行查找。
	 *
	 * @param file
	 *            文件根路径，如果是null表示当前路径
	 * @param filename
	 *            希望查找的相关文件名
	 * @param isUp
	 *            是否可以向上查找，如果在下级已经找到则不再进行向上的查找
	 * @return 相关文件名的目录，注意这里给出的是文件的父目录，用于查找类似.svn
	 */
	public static File FindFilePath(File file, final String filename, final boolean isUp) {
		File filepath = null;
		// A null start means the relative "." directory, whose getParentFile() is null, so no
		// upward search happens from it. Each step up searches the parent's whole tree again,
		// including the subtree already searched.
		if (file == null) {
			file = new File(".");
		}
		filepath = FindFilePath(file, filename);
		if (filepath == null && isUp) {
			final File up = file.getParentFile();
			if (up != null && !up.equals(file)) {
				filepath = FindFilePath(up, filename, isUp);
			}
		}
		return filepath;
	}

	public static File FindFilePath(final File file, final String filename) {
		// A depth-first search in listFiles order. A subdirectory is searched before its own name
		// is tested, so a match deep inside an earlier directory wins over a later direct child.
		// The result is the directory that contains the match, and an unreadable or non-directory
		// file gives null.
		File filepath = null;
		final File[] subdirs = file.listFiles();
		if (subdirs == null || subdirs.length < 1) {
			return filepath;
		}
		for (int i = 0; i < subdirs.length; i++) {
			if (subdirs[i].isDirectory()) {
				filepath = FindFilePath(subdirs[i], filename);
				if (filepath != null) {
					break;
				}
			}
			if (subdirs[i].getName().equals(filename)) {
				filepath = file;
				break;
			}
		}
		return filepath;
	}

	public static boolean ParseComparisonCondition(String text, final double value) {
		if (text == null || text.length() <= 0) {
			return false;
		}
		// The text is lowercased and split at the first 'x': the left part ends with it and the
		// right part starts with it. A side that is only "x" sets no limit. ("10<x<=20", 15) gives
		// true, because 10 < 15 and 15 <= 20.
		text = text.toLowerCase();
		final int index = text.indexOf("x");
		if (index == -1) {
			return false;
		}
		String leftT = text.substring(0, index + 1);
		String rightT = text.substring(index, text.length());
		boolean leftb = false;
		boolean rightb = false;
		if (leftT.trim().equals("x")) {
			leftb = true;
		}
		else {
			String signS = null;
			// "<=" is tested before "<" and ">=" before ">", so a two-char operator is read whole.
			// A side with no operator or no number stays false, so a plain "=" condition never
			// holds.
			if (leftT.indexOf("<=") != -1) {
				signS = "<=";
			}
			else if (leftT.indexOf("<") != -1) {
				signS = "<";
			}
			else if (leftT.indexOf(">=") != -1) {
				signS = ">=";
			}
			else if (leftT.indexOf(">") != -1) {
				signS = ">";
			}
			if (signS != null) {
				// On the left the number is before the operator and is the left operand: "5>x"
				// holds when 5 > value.
				final String numberS = leftT.substring(0, leftT.indexOf(signS));
				if (numberS != null && numberS.length() > 0) {
					final double number = StringToDouble(numberS);
					if (signS.equals("<=")) {
						if (number <= value) {
							leftb = true;
						}
					}
					else if (signS.equals("<")) {
						if (number < value) {
							leftb = true;
						}
					}
					else if (signS.equals(">=")) {
						if (number >= value) {
							leftb = true;
						}
					}
					else if (signS.equals(">")) {
						if (number > value) {
							leftb = true;
						}
					}
				}
			}
		}
		if (rightT.trim().equals("x")) {
			rightb = true;
		}
		else {
			String signS = null;
			if (rightT.indexOf("<=") != -1) {
				signS = "<=";
			}
			else if (rightT.indexOf("<") != -1) {
				signS = "<";
			}
			else if (rightT.indexOf(">=") != -1) {
				signS = ">=";
			}
			else if (rightT.indexOf(">") != -1) {
				signS = ">";
			}
			if (signS != null) {
				// On the right the number follows the operator and value is the left operand:
				// "x>5" holds when value > 5.
				final String numberS = rightT.substring(rightT.indexOf(signS) + signS.length(), rightT.length());
				if (numberS != null && numberS.length() > 0) {
					final double number = StringToDouble(numberS);
					if (signS.equals("<=")) {
						if (value <= number) {
							rightb = true;
						}
					}
					else if (signS.equals("<")) {
						if (value < number) {
							rightb = true;
						}
					}
					else if (signS.equals(">=")) {
						if (value >= number) {
							rightb = true;
						}
					}
					else if (signS.equals(">")) {
						if (value > number) {
							rightb = true;
						}
					}
				}
			}
		}
		if (leftb && rightb) {
			return true;
		}
		return false;
	}

	/**
	 * 功 能：用于将符号转换为关系处理
	 *
	 * @param msg
	 * @return
	 */
	public static final String SignSwitch(String msg) {
		// Each bracketed token becomes its operator through Replace; callers must spell the tokens
		// exactly as written here, including "[lesseuqal]" and "[greateuqal]".
		if (msg == null || msg.length() <= 0) {
			return msg;
		}
		msg = Replace(msg, "[equal]", "=");
		msg = Replace(msg, "[notequal]", "!=");
		msg = Replace(msg, "[less]", "<");
		msg = Replace(msg, "[lesseuqal]", "<=");
		msg = Replace(msg, "[great]", ">");
		msg = Replace(msg, "[greateuqal]", ">=");
		msg = Replace(msg, "[like]", "like");
		return msg;
	}

	/**
	 * 将汉字字符解码为Unicode编码字符串
	 *
	 * @param ch
	 * @return
	 */
	public static final String CharToUnicode(final char ch) {
		final StringBuffer sb = new StringBuffer(6);
		sb.append("\\u");
		final String s = Integer.toHexString(ch);
		for (int i = 0; i < 4 - s.length(); i++) {
			sb.append("0");
		}
		sb.append(s);
		return sb.toString();
	}

	public static final String UnicodeToString(final String s) {
		if (s == null) {
			return s;
		}
		final StringBuffer sb = new StringBuffer();
		char ch;
		char oldch = 0;
		StringBuffer chsb = new StringBuffer();
		boolean flag = false;
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch == '\\') {
				if (oldch == '\\') {
					sb.append(oldch);
				}
				else {
					oldch = ch;
				}
			}
			else {
				if (ch == 'u' && oldch == '\\') {
					flag = true;
					chsb = new StringBuffer();
					chsb.append("0x");
				}
				else if (flag) {
					chsb.append(ch);
					// "0x" plus four digits makes six chars, so the code is converted once the
					// fourth digit arrives.
					if (chsb.length() >= 6) {
						sb.append((char) StringToInt(chsb.toString()));
						flag = false;
						oldch = 0;
					}
				}
				else {
					if (oldch != 0) {
						sb.append(oldch);
						oldch = 0;
					}
					sb.append(ch);
				}
				oldch = 0;
			}
		}
		return sb.toString();
	}

	/**
	 * 将指定的unicode或者转义符或者相关字符进行Unicode编码转换处理
	 *
	 * @param s
	 * @return
	 */
	public static final String StringToUniCode(final String s) {
		// Escapes backslash, CR, LF, '=' and ';', which is one char more than InfoToString
		// escapes.
		final char[] transferChar = { '\\', '\r', '\n', '=', ';' };
		return StringToUnicode(s, transferChar);
	}

	/**
	 * 将字符串之中的某些转移字符进行Unicode编码转换处理
	 *
	 * @param s
	 *            需要转换的字符周
	 * @param tm
	 *            需要特殊转换的字符列表
	 * @return
	 */
	public static final String StringToUnicode(final String s, final char[] tm) {
		// Null text or a null set returns s. Only chars in tm become CharToUnicode escapes; the
		// rest are copied.
		if (s == null || tm == null) {
			return s;
		}
		final StringBuffer sb = new StringBuffer();
		char ch;
		boolean istm;
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			istm = false;
			for (int j = 0; j < tm.length; j++) {
				if (ch == tm[j]) {
					sb.append(CharToUnicode(ch));
					istm = true;
					break;
				}
			}
			if (istm == false) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * 按照指定的格式获取最小时间
	 *
	 * @param time
	 *            指定的时间数值
	 * @param format
	 * @return
	 */
	public static long GetMinTimeInMillis(long time, final String format) {
		// Formats time with the pattern and reads the numbers back through GetTimeNumber, then
		// calls the year, month or day overload that matches the pattern. Any other pattern, or a
		// year not above 0, returns time unchanged.
		if (format == null || format.length() <= 0) {
			return time;
		}
		final String timeStr = DataUtility.LongToDateString(time, format);
		final int[] number = GetTimeNumber(timeStr);
		if (number == null || number.length <= 0) {
			return time;
		}
		if (format.equals(FORMAT_YEAR)) {
			if (number[0] > 0) {
				time = GetMinTimeInMillis(number[0]);
			}
		}
		else if (format.equals(FORMAT_YEAR_MONTH)) {
			if (number[0] > 0 && number[1] >= 0) {
				time = GetMinTimeInMillis(number[0], number[1]);
			}
		}
		else if (format.equals(FORMAT_DATE)) {
			if (number[0] > 0 && number[1] >= 0 && number[2] >= 0) {
				time = GetMinTimeInMillis(number[0], number[1], number[2]);
			}
		}
		return time;
	}

	/**
	 * 按照指定的格式获取最大时间
	 *
	 * @param time
	 *            指定的时间数值
	 * @param format
	 * @return
	 */
	public static long GetMaxTimeInMillis(long time, final String format) {
		// The mirror of the minimum version: FORMAT_YEAR, FORMAT_YEAR_MONTH and FORMAT_DATE pick
		// the year, month or day end, and other patterns return time unchanged.
		if (format == null || format.length() <= 0) {
			return time;
		}
		final String timeStr = DataUtility.LongToDateString(time, format);
		final int[] number = GetTimeNumber(timeStr);
		if (number == null || number.length <= 0) {
			return time;
		}
		if (format.equals(FORMAT_YEAR)) {
			if (number[0] > 0) {
				time = GetMaxTimeInMillis(number[0]);
			}
		}
		else if (format.equals(FORMAT_YEAR_MONTH)) {
			if (number[0] > 0 && number[1] >= 0) {
				time = GetMaxTimeInMillis(number[0], number[1]);
			}
		}
		else if (format.equals(FORMAT_DATE)) {
			if (number[0] > 0 && number[1] >= 0 && number[2] >= 0) {
				time = GetMaxTimeInMillis(number[0], number[1], number[2]);
			}
		}
		return time;
	}

	/**
	 * Splits text at the first '-', the second '-' and the first space into {year, month - 1,
	 * day}, so the month is zero-based for Calendar. Missing parts stay 0, and any time after the
	 * space is ignored.
	 */
	private static int[] GetTimeNumber(String time) {
		if (time == null || time.length() <= 0) {
			return null;
		}
		final int[] number = new int[3];
		int loc = time.indexOf("-");
		if (loc > 0) {
			number[0] = DataUtility.StringToInt(time.substring(0, loc));
			if (loc + 1 < time.length()) {
				time = time.substring(loc + 1);
			}
			else {
				time = "";
			}

			loc = time.indexOf("-");
			if (loc > 0) {
				number[1] = DataUtility.StringToInt(time.substring(0, loc)) - 1;
				if (loc + 1 < time.length()) {
					time = time.substring(loc + 1);
				}
				else {
					time = "";
				}

				loc = time.indexOf(" ");
				if (loc > 0) {
					number[2] = DataUtility.StringToInt(time.substring(0, loc));
					if (loc + 1 < time.length()) {
						time = time.substring(loc + 1);
					}
					else {
						time = "";
					}
				}
				else {
					number[2] = DataUtility.StringToInt(time);
				}
			}
			else {
				number[1] = DataUtility.StringToInt(time) - 1;
			}
		}
		else {
			number[0] = DataUtility.StringToInt(time);
		}

		return number;

	}

	/**
	 * 功 能：获得时间最小值,无毫秒误差，年初始时间
	 *
	 * @param year
	 * @return
	 */
	public static long GetMinTimeInMillis(final int year) {
		// Calendar.getInstance starts from the current time, so every field down to seconds is
		// set. The milliseconds left from now are cleared, and then 1 ms is added, so the result
		// is the first second of the year plus 1 ms.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000 + 1;// 消除时间扰动（主要是保持秒数0）
		return time;
	}

	/**
	 * 功 能：获得时间最大值,无毫秒误差，年尾时间
	 *
	 * @param year
	 * @return
	 */
	public static long GetMaxTimeInMillis(final int year) {
		// The milliseconds are cleared and 999 added, giving the last millisecond of the year's
		// last second.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, calendar.getActualMaximum(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000 + 1000 - 1;// 整秒的末时间
		return time;
	}

	/**
	 * 功 能：获得时间最小值,无毫秒误差，月初始时间
	 *
	 * @param year
	 * @return
	 */
	public static long GetMinTimeInMillis(final int year, final int month) {
		// The month is zero-based as in Calendar. Unlike the year and day overloads, no extra
		// millisecond is added.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000;// 消除时间扰动（主要是保持秒数0）
		return time;
	}

	/**
	 * 功 能：获得时间最大值,无毫秒误差，月末时间
	 *
	 * @param year
	 * @return
	 */
	public static long GetMaxTimeInMillis(final int year, final int month) {
		final Calendar calendar = Calendar.getInstance();
		// Day 1 is set before year and month, so the current day of the month cannot roll the date
		// past a shorter target month before its real last day is read.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000 + 1000 - 1;// 整秒的末尾
		return time;
	}

	/**
	 * 功 能：获得时间最小值,无毫秒误差，日初始时间
	 *
	 * @param year
	 * @return
	 */
	public static long GetMinTimeInMillis(final int year, final int month, final int day) {
		// The month is zero-based and the day is taken as given; as in the year overload, 1 ms is
		// added after the second is cleared.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000 + 1;// 消除时间扰动（主要是保持秒数0）
		return time;
	}

	/**
	 * 功 能：获得时间最大值,无毫秒误差，日末时间
	 *
	 * @param year
	 * @return
	 */
	public static long GetMaxTimeInMillis(final int year, final int month, final int day) {
		// The month is zero-based; the result is the last millisecond of that day.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000 + 1000 - 1;// 整秒的末时间
		return time;
	}

	/**
	 * 功 能：获得某年份最小时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetYearMinTimeInMillis(final long millis) {
		// Passes month 0 and day 1 to the day overload, so the result carries that overload's
		// extra millisecond.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		final int year = calendar.get(Calendar.YEAR);
		return GetMinTimeInMillis(year, 0, 1);
	}

	/**
	 * 功 能：获得某年份最大时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetYearMaxTimeInMillis(final long millis) {
		// Passes month 11 and day 31 to the day overload for the last millisecond of the year.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		final int year = calendar.get(Calendar.YEAR);
		return GetMaxTimeInMillis(year, 11, 31);
	}

	/**
	 * 功 能：获取指定时间戳的月初时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetMonthMinTimeInMillis(final long millis) {
		// The instant keeps its year and month, and the start of day 1 is returned with the
		// milliseconds cleared.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000;// 消除时间扰动（主要是保持秒数0）
		return time;
	}

	/**
	 * 功 能：获取指定时间戳的月末时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetMonthMaxTimeInMillis(final long millis) {
		// The last second of the month is returned with milliseconds at zero, not 999 as in
		// GetMaxTimeInMillis(int, int).
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000;// 消除时间扰动（主要是保持秒数0）
		return time;
	}

	/**
	 * 功 能：获取所在周（以周日开始）的开始时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetMinWeekTimeInMillis(final long millis) {
		// DAY_OF_WEEK is 1 for Sunday, so a Wednesday, value 4, steps back 3 fixed days and then
		// takes the start of that date.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		final int num = calendar.get(Calendar.DAY_OF_WEEK);
		final long t = (num - 1) * ONE_DAY;
		return GetMinTimeInMillis(millis - t, FORMAT_DATE);
	}

	/**
	 * 功 能：获取所在周（以周六结束）的结束时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetMaxWeekTimeInMillis(final long millis) {
		// Steps forward 7 minus DAY_OF_WEEK days to the Saturday and returns the end of that date.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		final int num = calendar.get(Calendar.DAY_OF_WEEK);
		final long t = (7 - num) * ONE_DAY;
		return GetMaxTimeInMillis(millis + t, FORMAT_DATE);
	}

	/**
	 * 功 能：返回当日开始时间
	 *
	 * @param millis
	 * @return
	 */
	public static long GetMinTodayTimeInMillis(final long millis) {
		// The date of millis is kept and hour, minute, second and millisecond are cleared.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000;// 消除时间扰动（主要是保持秒数0）
		return time;
	}

	/**
	 * The last millisecond of the date of millis.
	 */
	public static long GetMaxTodayTimeInMillis(final long millis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		long time = calendar.getTimeInMillis();
		time = time / 1000 * 1000 + 1000 - 1;// 整秒的末时间
		return time;
	}

	/**
	 * 功 能：获得前一段时间
	 *
	 * @param millis
	 * @param format
	 * @return
	 */
	public static long GetPrevTimeInMillis(final long millis, final String format) {
		// A null format gives 0. The unit stepped back is chosen by exact match with the FORMAT_*
		// patterns: year, month, day, hour, minute or second. Any other pattern returns millis
		// unchanged. The calendar is lenient, so month 0 minus one becomes the last month of the
		// previous year.
		if (format == null) {
			return 0L;
		}
		long prevTime = 0L;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		if (format.equals(FORMAT_YEAR)) {
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
		}
		else if (format.equals(FORMAT_YEAR_MONTH)) {
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
		}
		else if (format.equals(FORMAT_DATE)) {
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
		}
		else if (format.equals(FORMAT_DATE_HOUR)) {
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
		}
		else if (format.equals(FORMAT_DATE_HOUR_MINUTE)) {
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - 1);
		}
		else if (format.equals(FORMAT_DATETIME)) {
			calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) - 1);
		}
		prevTime = calendar.getTimeInMillis();
		return prevTime;
	}

	/**
	 * 功 能：获得前一段时间的最小时间
	 *
	 * @param millis
	 * @param format
	 * @return
	 */
	public static long GetPrevtMinTimeInMillis(final long millis, final String format) {
		// Steps back one unit, then takes its start; only the year, month and date patterns are
		// floored, and the finer ones keep the stepped time.
		long time = GetPrevTimeInMillis(millis, format);
		time = GetMinTimeInMillis(time, format);
		return time;
	}

	/**
	 * 功 能：获得前一段时间的最大时间
	 *
	 * @param millis
	 * @param format
	 * @return
	 */
	public static long GetPrevMaxTimeInMillis(final long millis, final String format) {
		// Steps back one unit, then takes its end; the finer patterns keep the stepped time, as in
		// the minimum version.
		long time = GetPrevTimeInMillis(millis, format);
		time = GetMaxTimeInMillis(time, format);
		return time;
	}

	/**
	 * 功 能：获得后一段时间
	 *
	 * @param millis
	 * @param format
	 * @return
	 */
	public static long GetNextTimeInMillis(final long millis, final String format) {
		// The forward twin of GetPrevTimeInMillis, with the same pattern matching, the same null
		// result and the same rolling over.
		if (format == null) {
			return 0L;
		}
		long nextTime = 0L;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		if (format.equals(FORMAT_YEAR)) {
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
		}
		else if (format.equals(FORMAT_YEAR_MONTH)) {
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
		}
		else if (format.equals(FORMAT_DATE)) {
			calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
		}
		else if (format.equals(FORMAT_DATE_HOUR)) {
			calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1);
		}
		else if (format.equals(FORMAT_DATE_HOUR_MINUTE)) {
			calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + 1);
		}
		else if (format.equals(FORMAT_DATETIME)) {
			calendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND) + 1);
		}
		nextTime = calendar.getTimeInMillis();
		return nextTime;
	}

	/**
	 * 功 能：获得后一段时间的最小时间
	 *
	 * @param millis
	 * @param format
	 * @return
	 */
	public static long GetNextMinTimeInMillis(final long millis, final String format) {
		// Steps forward one unit, then takes its start for the year, month or date patterns.
		long time = GetNextTimeInMillis(millis, format);
		time = GetMinTimeInMillis(time, format);
		return time;
	}

	/**
	 * 功 能：获得后一段时间的最大时间
	 *
	 * @param millis
	 * @param format
	 * @return
	 */
	public static long GetNextMaxTimeInMillis(final long millis, final String format) {
		// Steps forward one unit, then takes its end for the year, month or date patterns.
		long time = GetNextTimeInMillis(millis, format);
		time = GetMaxTimeInMillis(time, format);
		return time;
	}

	/**
	 * 功 能：判定是否满足通配条件，通配符为?，*
	 * <p>
	 * * 匹配零个或多个字符 <br/>
	 * ? 匹配任何单个字符 <br/>
	 *
	 * @param pattern
	 *            匹配模式
	 * @param string
	 *            判定的字符串
	 * @return
	 */
	public static boolean WildcardMatch(final String pattern, final String string) {
		// Both strings are encoded with the platform default charset, so '?' matches one byte, and
		// a char encoded in several bytes needs several.
		return WildcardMatch(pattern.getBytes(), string.getBytes());
	}

	public static boolean WildcardMatch(final String pattern, final String string, final String charsetName) {
		// An unsupported charset prints the trace and returns false.
		try {
			return WildcardMatch(pattern.getBytes(charsetName), string.getBytes(charsetName));
		}
		catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判定是否满足通配条件，即递归通配
	 *
	 * @param pattern
	 * @param string
	 * @return
	 */
	public static boolean WildcardMatch(final byte[] pattern, final byte[] string) {
		// A null pattern or string gives false. Literal bytes must match one for one, and '?'
		// consumes one byte, failing past the end.
		if (pattern == null || string == null) {
			return false;
		}
		int stringLength = string.length;
		int patternIndex = 0;
		int stringIndex = 0;
		for (; patternIndex < pattern.length; patternIndex++) {
			final byte b = pattern[patternIndex];
			// '*' tries the rest of the pattern against each remaining suffix and returns on the
			// first match. If none matches, stringIndex stops at the end, so the rest of the
			// pattern must match empty. That is how "a*" matches "abc", while "a*c" matches
			// through the suffix "c".
			if (b == '*') {
				final byte[] subpat = GetBytes(pattern, patternIndex + 1, pattern.length);
				for (; stringIndex < stringLength; stringIndex++) {
					final byte[] substr = GetBytes(string, stringIndex, string.length);
					if (WildcardMatch(subpat, substr)) { return true; }
				}
			}
			else if (b == '?') {
				stringIndex++;
				if (stringIndex <= stringLength) {
					continue;
				}
				else {
					return false;
				}
			}
			else {
				if (stringIndex < stringLength) {
					stringIndex++;
					if (b == string[stringIndex - 1]) {
						continue;
					}
				}
				return false;
			}
		}
		if (stringIndex == stringLength) {
			return true;
		}
		return false;
	}

	/**
	 * 将from的第一个匹配的部分替换成to部分
	 *
	 * @param from
	 *            源数据
	 * @param to
	 *            替换模式
	 * @param buff
	 * @return
	 */
	public static final String WildcardMatchReplaceOne(final String from, final String to, final String buff) {
		// Uses platform default bytes and decodes the result the same way; no match gives null.
		final byte[] b = WildcardMatchReplaceOne(from.getBytes(), to.getBytes(), buff.getBytes());
		if (b != null) {
			return new String(b);
		}
		else {
			return null;
		}
	}

	public static final String WildcardMatchReplaceOne(final String from, final String to, final String buff, final String charsetName) {
		try {
			// An unsupported charset, or a result of null, gives null.
			final byte[] b = WildcardMatchReplaceOne(from.getBytes(charsetName), to.getBytes(charsetName), buff.getBytes(charsetName));
			if (b != null) {
				return new String(b, charsetName);
			}
		}
		catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将pattern的第一个匹配的部分替换成to部分，剩余部分依然保持
	 *
	 * @param pattern
	 * @param to
	 * @param string
	 * @return
	 */
	public static byte[] WildcardMatchReplaceOne(final byte[] pattern, final byte[] to, final byte[] string) {
		// Replaces only the first match; the original pattern and template go along for the
		// recursion.
		return WildcardMatchReplace(pattern, to, string, pattern, to, false);
	}

	/**
	 * 将pattern的全部可以对应的部分替换成to部分
	 *
	 * @param pattern
	 * @param to
	 * @param string
	 * @return
	 */
	public static byte[] WildcardMatchReplaceAll(final byte[] pattern, final byte[] to, final byte[] string) {
		// Replaces every match: once the pattern is used up, the rest of the string is matched
		// again from the start of the original pattern.
		return WildcardMatchReplace(pattern, to, string, pattern, to, true);
	}

	/**
	 * 通配式的递归替换
	 *
	 * @param pattern
	 * @param to
	 * @param string
	 * @param patternOld
	 * @param toOld
	 * @param isAll
	 * @return
	 */
	public static byte[] WildcardMatchReplace(final byte[] pattern, final byte[] to, final byte[] string, final byte[] patternOld, final byte[] toOld, final boolean isAll) {
		if (string == null || pattern == null || to == null) {
			return null;
		}
		// 递归到最底层后处理全部替换
		if (isAll && pattern.length == 0 && string.length > 0) {
			// 对剩余部分继续进行全部替换
			return WildcardMatchReplaceAll(patternOld, toOld, string);
		}
		// The literal prefix of the pattern must match the start of the string, or the result is
		// null, so the match is anchored at index 0.
		int patternIndex = 0;
		int stringIndex = 0;
		int stringLength = string.length;
		while (patternIndex < pattern.length) {
			final byte c = pattern[patternIndex];
			if (c == '*') {
				final byte[] headpat = GetBytes(pattern, 0, patternIndex);
				final byte[] subpat = GetBytes(pattern, patternIndex + 1, pattern.length);
				// For each split point, the text before it is rewritten by replacing the pattern
				// head with the template head, and the text after it is handled by recursing with
				// the rest of the pattern and the template after its own '*'. Example: pattern
				// "a*", template "b*", string "axy" gives "b" + "xy" = "bxy".
				while (stringIndex < stringLength) {
					final byte[] headstr = GetBytes(string, 0, stringIndex);
					final byte[] substr = GetBytes(string, stringIndex, string.length);
					int index = -1;
					for (int k = 0; k < to.length; k++) {
						if (to[k] == '*') {
							index = k;
							break;
						}
					}
					final byte[] headto = GetBytes(to, 0, index);
					final byte[] subto = GetBytes(to, index + 1, to.length);
					final byte[] subre = WildcardMatchReplace(subpat, subto, substr, patternOld, toOld, isAll);
					if (subre != null && subre.length > 0) {// 判断替代后的字符串不为空，是因为空也可以理解为没有对应
						byte[] res = ReplaceOne(headstr, headpat, headto);
						if (res != null) {
							final ByteArrayOutputStream reByte = new ByteArrayOutputStream();
							reByte.write(res, 0, res.length);
							reByte.write(subre, 0, subre.length);
							return reByte.toByteArray();
						}
					}
					stringIndex++;
				}
				break;// 进行处理后不再循环处理
			}
			else if (c == '?') {
				// '?' uses the same rewrite as '*', but only one split point, one byte further on,
				// is tried.
				stringIndex++;
				if (stringIndex <= stringLength) {
					final byte[] headpat = GetBytes(pattern, 0, patternIndex);
					final byte[] subpat = GetBytes(pattern, patternIndex + 1, pattern.length);
					final byte[] headstr = GetBytes(string, 0, stringIndex);
					final byte[] substr = GetBytes(string, stringIndex, string.length);
					int index = -1;
					for (int k = 0; k < to.length; k++) {
						if (to[k] == '?') {
							index = k;
							break;
						}
					}
					final byte[] headto = GetBytes(to, 0, index);
					final byte[] subto = GetBytes(to, index + 1, to.length);
					final byte[] subre = WildcardMatchReplace(subpat, subto, substr, patternOld, toOld, isAll);
					if (subre != null && subre.length > 0) {// 判断替代后的字符串不为空，是因为空也可以理解为没有对应
						byte[] res = ReplaceOne(headstr, headpat, headto);
						if (res != null) {
							final ByteArrayOutputStream reByte = new ByteArrayOutputStream();
							reByte.write(res, 0, res.length);
							reByte.write(subre, 0, subre.length);
							return reByte.toByteArray();
						}
					}
				}
				break;
			}
			else {
				if (stringIndex < stringLength && c == string[stringIndex]) {
					stringIndex++;
					patternIndex++;
				}
				else {
					return null;// 普通字符必须在本级完全匹配
				}
			}
		}
		// When the string holds no '*' or '?' byte, the first occurrence of the pattern without
		// one leading and one trailing wildcard is replaced by the template without its wildcards.
		boolean is = true;
		for (int k = 0; k < string.length; k++) {
			if (string[k] == '*' || string[k] == '?') {
				is = false;
				break;
			}
		}
		if (is) {// 表示不再有要替换
			byte[] res = ReplaceOne(string, RemovePatternByte(pattern), RemovePatternByte(to));
			if (res != null) {
				return res;
			}
		}
		return string;// 没有替换的返回当前数据
	}

	public static byte[] RemovePatternByte(byte[] bs) {
		// Strips one leading and then one trailing '*' or '?': "*ab?" gives "ab". Arrays of length
		// one or less, such as "*", are returned unchanged.
		if (bs != null && bs.length > 1) {
			if (bs[0] == '*' || bs[0] == '?') {
				byte[] temps = new byte[bs.length - 1];
				for (int j = 0; j < temps.length; j++) {
					temps[j] = bs[j + 1];
				}
				bs = temps;
			}
			if (bs[bs.length - 1] == '*' || bs[bs.length - 1] == '?') {
				byte[] temps = new byte[bs.length - 1];
				for (int j = 0; j < temps.length; j++) {
					temps[j] = bs[j];
				}
				bs = temps;
			}
		}
		return bs;
	}

	/**
	 * 功 能：替换单次
	 *
	 * @param s
	 * @param oldsub
	 * @param newsub
	 * @return
	 */
	public static byte[] ReplaceOne(final byte[] s, final byte[] oldsub, final byte[] newsub) {
		// Null or empty oldsub or newsub returns s itself, so an empty replacement cannot delete;
		// null or empty s gives null.
		if (oldsub == null || oldsub.length == 0 || newsub == null || newsub.length == 0) {
			return s;
		}
		if (s == null || s.length <= 0) {
			return null;
		}
		final ByteArrayOutputStream reByte = new ByteArrayOutputStream();
		byte b;
		byte c;
		int patternIndex = 0;
		int head = -1;
		int end = -1;
		int writeIndex = 0;
		// A naive search. On a mismatch after a partial match, the loop restarts one byte after
		// where that match began. Only the first match is replaced, and with no match a copy of s
		// is returned: ("abcbc", "bc", "X") gives "aXbc".
		for (int stringLength = 0; stringLength < s.length; stringLength++) {
			b = s[stringLength];
			c = oldsub[patternIndex];
			if (c == b) {
				if (head == -1) {
					head = stringLength;
					if (oldsub.length == 1) {// 只有一个比较字符
						end = stringLength;
					}
				}
				else {
					end = stringLength;
				}
				patternIndex++;
				if (patternIndex == oldsub.length) {
					if (head != -1 && end != -1 && head <= end) {
						// 首先写入匹配之前的部分
						reByte.write(s, 0, head);
						// 写入替换部分
						reByte.write(newsub, 0, newsub.length);
						writeIndex = end + 1;
						break;
					}
					else {// 除了上面的判定，只能为以上的情况
						head = -1;
						end = -1;
						patternIndex = 0;
					}
				}
			}
			else {
				if (head != -1) {
					stringLength = head;
				}
				head = -1;
				end = -1;
				patternIndex = 0;
			}
		}
		if (writeIndex < s.length) {
			reByte.write(s, writeIndex, s.length - writeIndex);
		}
		return reByte.toByteArray();
	}

	/**
	 * Returns a copy of [start, end). Null or empty source, start or end past the length, or end
	 * before start gives null. start == end gives an empty array, which the wildcard code uses for
	 * an exhausted pattern.
	 */
	public static byte[] GetBytes(final byte[] s, final int start, final int end) {
		if (s == null || s.length <= 0) {
			return null;
		}
		if (start > s.length || end > s.length) {
			return null;
		}
		if (end < start) {
			return null;
		}
		final int length = end - start;
		final byte[] res = new byte[length];
		for (int i = 0; i < length; i++) {
			res[i] = s[start + i];
		}
		return res;
	}

	/**
	 * 功 能：用于获取总数范围内的不重复的随机数
	 *
	 * @param total
	 * @param count
	 * @return
	 */
	public static int[] GetRandomNumbers(final int total, final int count) {
		int[] num = null;
		// Zero or negative counts give null. When count exceeds total, every index 0..total-1 is
		// returned in order, not shuffled.
		if (total <= 0 || count <= 0) { return num; }
		int[] totalNum = new int[total];
		for (int i = 0; i < total; i++) {
			totalNum[i] = i;
		}
		if (total < count) {// 随机的长度超过总数，则返回总数
			return totalNum;
		}
		int select;
		num = new int[count];
		int t = total;
		// A partial Fisher-Yates shuffle: a random slot among the t remaining is taken, and the
		// last remaining value moves into it, so no value repeats.
		for (int i = 0; i < count; i++, t--) {
			select = (int) (t * Math.random());
			num[i] = totalNum[select];
			totalNum[select] = totalNum[t - 1];
		}
		return num;
	}

	/**
	 * 功 能：将字符串解码为16进制的数据，比较适合byte[]类型数据的解码
	 *
	 * @param str
	 * @return
	 */
	public static byte[] StringToHexByte(final String str) {
		// Space-separated tokens, each parsed strictly as hex; a bad token gives 0, and a value
		// above 0xFF keeps its low byte. "0a ff" gives {10, -1}.
		if (str == null || str.length() <= 0) {
			return null;
		}
		byte[] bytes = null;
		Vector<String> vector = null;
		vector = StringToVector(str, " ");
		bytes = new byte[vector.size()];
		if (vector != null) {
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) StringToInt(vector.get(i), 16);
			}
		}
		return bytes;
	}

	/**
	 * 功 能：将指定的二进制编码为以空格分隔的16进制字符串
	 *
	 * @param bytes
	 * @return
	 */
	public static String ByteToHexString(final byte[] bytes) {
		// Integer.toHexString of a negative byte gives eight digits, for example "ffffff80" for
		// -128, so the last two are kept, and small values are padded to two. Each pair is
		// followed by a space, so {10, -1} gives "0a ff ".
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		String n;
		for (final byte b : bytes) {
			n = Integer.toHexString(b);
			if (n != null && n.length() > 0) {
				if (n.length() > 2) {
					n = n.substring(n.length() - 2);
				}
				for (int i = n.length(); i < 2; i++) {
					n = "0" + n;
				}
				sb.append(n).append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * 判定是否是有效18位身份证号码
	 *
	 * @param identity
	 * @return
	 */
	public static boolean IsValidIdentifyCard(final String identity) {
		// Only 18 chars pass the first check. The first 17 digits times their weights are summed,
		// and the sum mod 11 picks the expected last char; only an uppercase 'X' matches the tenth
		// entry. The check table holds char codes as ints, which compare directly with the char.
		if (identity == null || identity.length() != 18) { return false; }
		boolean flag = false;
		final int[] weight = new int[] { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		final int[] check = new int[] { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };
		int value = 0;
		for (int i = 0; i < 17; i++) {
			value += StringToInt(identity.charAt(i) + "") * weight[i];
		}
		if (identity.charAt(17) == check[value % 11]) {
			flag = true;
		}
		return flag;
	}

	public static boolean IsValidEmail(final String email) {
		// The whole string must match: alphanumeric runs joined by single separator chars, one
		// '@', and a domain ending in a dot and letters only.
		final String regex = "^([a-zA-Z0-9]+[-|_|.]?)*[a-zA-Z0-9]+@([a-zA-Z0-9]+[-|_|.]?)*[a-zA-Z0-9]+\\.[a-zA-Z]+$";
		if (email != null && email.matches(regex)) {
			return true;
		}
		return false;
	}

	/**
	 * 判定电话号码（按照国际化电话标准编写，适用面较广）
	 *
	 * @param phone
	 * @return
	 */
	public static boolean IsValidMobile(final String phone) {
		final String regex = "^([\\(]?\\+[\\d]{2,3}[\\)]?[-|]?[\\s]*)?([\\(]?[\\d]{1,4}[\\)]?[-]?[\\s]*)?[\\d*#pP]+$";// +86#10086pp#9527
		// Needs more than six chars. An optional country code of 2 or 3 digits after '+', maybe in
		// parentheses, and an optional 1 to 4 digit area group come before the main run of digits,
		// '*', '#', 'p' and 'P'.
		if (phone != null && phone.length() > 6 && phone.matches(regex)) {
			return true;
		}
		return false;
	}

	/**
	 * 判定密码是否是有效密码
	 *
	 * @param password
	 *            密码字符串
	 * @param min
	 *            最小长度
	 * @param max
	 *            最大长度，当未指定，或者小于等于0的情况下忽略该值
	 * @param diff
	 *            不同字符的最小数量，当未指定或者小于等于0的情况下，忽略该值
	 * @param order
	 *            是否接受连续顺序的字符
	 * @param validMatches
	 *            必须满足的匹配规则值
	 * @param invalidMatches
	 *            必须不满足的匹配规则值
	 * @return 结果
	 */
	public static boolean IsValidPassword(String password, final int min, final int max, final int diff, final boolean order, final String[] validMatches, final String[] invalidMatches) {
		// A null password counts as empty. Length is measured in bytes of the platform default
		// charset, so a multibyte char counts more than once against min and max.
		if (password == null) {
			password = "";
		}
		int len = 0;
		if (!password.isEmpty()) {
			len = password.getBytes().length;
		}
		// 根据最大长度判定是否超出最大值，最小值，当未设置max或者小于等于0时，检验无上限值
		if (len < min || (max > 0 && len > max)) { return false; }
		// 判定不同字符的数量最小值，当未设置diff或者小于等于0时，检验无下限值
		if (diff > 0 && GetDiffCharCount(password) < diff) { return false; }
		// 不接受顺序时，连续递增或递减的字符序列（如abcde、54321）属于非法
		if (len > 0 && !order) {
			// When order is false, a password that is one consecutive run is rejected, such as
			// "abcd" or "4321". A one-char password counts as both directions and is rejected too,
			// while "abcx" passes. String.matches must match the whole password for both rule
			// lists.
			final char ch = password.charAt(0);
			boolean asc = true;
			boolean desc = true;
			char c;
			for (int i = 1; i < password.length(); i++) {
				c = password.charAt(i);
				if (c != ch + i) {
					asc = false;
				}
				if (c != ch - i) {
					desc = false;
				}
				if (!asc && !desc) {
					break;
				}
			}
			if (asc || desc) { return false; }
		}
		// 验证必须包含的匹配规则
		if (validMatches != null && validMatches.length > 0) {
			for (int i = 0; i < validMatches.length; i++) {
				if (validMatches[i] != null && !validMatches[i].isEmpty()) {
					if (!password.matches(validMatches[i])) { return false; }
				}
			}
		}
		// 验证不能包含的内容规则
		if (invalidMatches != null && invalidMatches.length > 0) {
			for (int i = 0; i < invalidMatches.length; i++) {
				if (invalidMatches[i] != null && !invalidMatches[i].isEmpty()) {
					if (password.matches(invalidMatches[i])) { return false; }
				}
			}
		}
		return true;
	}

	/**
	 * 功 能：获取密码强度，密码强度的计算如下：包含字符种类：数字\大写字母\小写字母\特殊字符
	 * <p>
	 * 1-长度小于六位，弱 <br/>
	 * 2-长度大于等于六位小于10位，包含全部4种字符且不同字符不少于8个为中，否则为弱<br/>
	 * 3-长度不小于10位，包含3种以上字符时，不同字符不少于8个为强，否则为中；包含2种字符时，不同字符不少于8个为中，否则为弱；其余为弱
	 *
	 * </p>
	 * 
	 * @param password
	 * @return 0-弱，1-中，2-强。
	 */
	public static int GetPasswordStrong(final String password) {
		// type counts four categories: digits, lowercase, uppercase, and \W. \W excludes '_', so
		// an underscore counts for none.
		if (password == null || password.isEmpty()) { return 0; }
		int type = 0;
		Pattern p;// 正则表达式
		Matcher m;
		p = Pattern.compile("[0-9]");
		m = p.matcher(password);
		if (m.find()) {
			type++;
		}
		p = Pattern.compile("[a-z]");
		m = p.matcher(password);
		if (m.find()) {
			type++;
		}
		p = Pattern.compile("[A-Z]");
		m = p.matcher(password);
		if (m.find()) {
			type++;
		}
		p = Pattern.compile("[\\W]");
		m = p.matcher(password);
		if (m.find()) {
			type++;
		}
		final int diff = GetDiffCharCount(password);
		final int length = password.length();
		int strong = 0;
		// Length is in chars here, unlike IsValidPassword. From 6 to 9 chars, all four categories
		// and at least 8 distinct chars are needed for 1. From 10 chars, three or more categories
		// give 2 with 8 distinct chars and 1 without; two categories give 1 or 0. So "Abcdef12!x"
		// gives 2.
		if (length < 6) {// 弱
			strong = 0;
		}
		else if (length >= 6 && length < 10) {// 长度大于等于六位小于10位
			if (type > 3 && diff >= 8) {// 包含字符种类大于3，且不同字符个数不少于8，为中
				strong = 1;
			}
			else {// 否则为弱
				strong = 0;
			}
		}
		else {// 长度不小于10位
			if (type > 2) {
				if (diff >= 8) {
					strong = 2;
				}
				else {
					strong = 1;
				}
			}
			else if (type == 2) {
				if (diff >= 8) {
					strong = 1;
				}
				else {
					strong = 0;
				}
			}
			else {// 通常为小于2的情况
				strong = 0;
			}
		}
		return strong;
	}

	/**
	 * 获取字符串中，字符种类的数量，相同的字符判定为相同
	 *
	 * @param string
	 * @return 字符种类数量
	 */
	public static int GetDiffCharCount(final String string) {
		// Case-sensitive count of distinct chars: "aAba" gives 3. Null or empty gives 0.
		if (string == null || string.isEmpty()) { return 0; }
		char ch;
		final ArrayList<Character> list = new ArrayList<Character>();
		for (int i = 0; i < string.length(); i++) {
			ch = string.charAt(i);
			if (!list.contains(ch)) {
				list.add(ch);
			}
		}
		return list.size();
	}

	public static String Md5(final String text, final String charset) {
		// A missing MD5 provider, or an unsupported charset, becomes IllegalStateException. An
		// empty charset means the platform default. The 16-byte digest becomes 32 lowercase hex
		// chars through EncodeHex.
		MessageDigest msgDigest = null;
		try {
			msgDigest = MessageDigest.getInstance("MD5");
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("System doesn't support MD5 algorithm.");
		}
		if (charset != null && charset.length() > 0) {
			try {
				msgDigest.update(text.getBytes(charset));
			}
			catch (final UnsupportedEncodingException e) {
				throw new IllegalStateException("System doesn't support your  EncodingException.");
			}
		}
		else {
			msgDigest.update(text.getBytes());
		}
		final byte[] bytes = msgDigest.digest();
		return new String(EncodeHex(bytes));
	}

	public static char[] EncodeHex(final byte[] data) {
		// Two chars per byte, high nibble first. The mask is applied after the byte widens to int,
		// so a negative byte still gives a nibble 0..15: -1 gives "ff".
		final int l = data.length;
		final char[] out = new char[l << 1];
		for (int i = 0, j = 0; i < l; i++) {
			out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS[0x0F & data[i]];
		}
		return out;
	}

	public static final String[] SortArray(final String[] array, final String key, final int index) {
		// Moves the last element equal to key to the 1-based position index by swapping
		// neighbours, and shifts the rest by one; the array is changed in place. ["a","b","c","d"]
		// with key "a" and index 3 gives ["b","c","a","d"]. A missing key or an index outside
		// 1..length leaves the array unchanged.
		if (array == null || array.length <= 0 || key == null || key.length() <= 0 || index <= 0 || index > array.length) { return array; }
		int myindex = -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				if (array[i].equals(key)) {
					myindex = i;
				}
			}
		}
		if (myindex >= 0 && myindex + 1 != index) {
			final int sum = index - (myindex + 1);
			if (sum > 0) {
				String temp;
				for (int j = 0; j < sum; j++) {
					temp = array[myindex + j];
					array[myindex + j] = array[myindex + j + 1];
					array[myindex + j + 1] = temp;
				}
			}
			else if (sum < 0) {
				String temp;
				int ssum = sum * (-1);
				for (int j = 0; j < ssum; j++) {
					temp = array[myindex - j];
					array[myindex - j] = array[myindex - j - 1];
					array[myindex - j - 1] = temp;
				}
			}
			else {// 运行到此处，表明指定属性在数列中已经是在应该在的位置
				return array;
			}
		}
		return array;
	}

	public static String Calculate(final String formula) {
		// Passes a null format, so the single-argument evaluateString is used.
		return Calculate(formula, null);
	}

	public static String Calculate(final String formula, final String format) {
		// Builds a new Parser for each call, and hands the format on only when it is non-empty.
		final Parser p = new Parser();
		if (format != null && format.length() > 0) {
			return p.evaluateString(formula, format);
		}
		else {
			return p.evaluateString(formula);
		}
	}

	/**
	 * 功 能：将rgb十六进制字符串（可带前缀#）转换为颜色，例如“#000000”
	 * 
	 * @param rgb
	 * @return
	 */
	public static Color StringToColor(String rgb) {
		// The length test runs before '#' is removed, so "#fff" gives null and "#12345" gives null
		// after stripping. Only the first six hex chars are used, so "#ff8000" gives (255, 128, 0)
		// and any alpha digits after them are ignored. A bad pair gives 0.
		if (rgb == null || rgb.length() < 6) { return null; }
		if (rgb.startsWith("#")) {
			rgb = rgb.substring(1);
		}
		Color color = null;
		if (rgb.length() >= 6) {
			int r = StringToInt(rgb.substring(0, 2), 16);
			int g = StringToInt(rgb.substring(2, 4), 16);
			int b = StringToInt(rgb.substring(4, 6), 16);
			color = new Color(r, g, b);
		}
		return color;
	}

	/**
	 * 比较两组字符串是否相同，允许null与空对象等同
	 * 
	 * @param value1
	 *            字符串1
	 * @param value2
	 *            字符串2
	 * @return 是否相同
	 */
	public static boolean IsEqual(final String value1, final String value2) {
		// Null and "" count as equal to each other; otherwise the strings must be equal.
		boolean same = false;
		if (value1 == null || value1.isEmpty()) {
			if (value2 == null || value2.isEmpty()) {
				same = true;
			}
		}
		else {
			if (value1.equals(value2)) {
				same = true;
			}
		}
		return same;
	}

	/**
	 * 功 能：将指定的字符串转换为Html网页格式处理， 1-对应“<”，“>”字符进行逃逸处理
	 * 2-将回车或者换行字符转换为换行处理
	 * 3-将空格字符转换为页面空格处理
	 * 4-对应“‘”，‘”’’字符进行逃逸处理
	 *
	 * @param str
	 * @return
	 */
	public static String StringToHtml(String str) {
		// Angle brackets are escaped first, so the "<br/>" tags added later are not escaped. CRLF
		// is replaced before LF, so a CRLF yields one tag, not two.
		if (str == null || str.isEmpty()) { return str; }// 为空不需要继续操作
		str = str.replaceAll("<", "&lt;").replaceAll(">", "&gt;");// 逃逸字符函数逃逸尖括号
		str = str.replaceAll("\\r\\n", "<br/>").replaceAll("\\n", "<br/>");// 将换行字符转换为回车标签
		str = str.replaceAll(" ", "&nbsp;");// 将普通空格转换为页面空格
		str = str.replaceAll("'", "&prime;");// 逃逸单引号
		str = str.replaceAll("\"", "&Prime;");// 逃逸双引号
		return str;
	}

	/**
	 * 功 能：将页面转换为字符串，剔除脚本与所有标签，并还原尖括号、空格及引号的逃逸字符
	 *
	 * @param html
	 * @return
	 */
	public static String HtmlToString(String html) {
		if (html == null || html.isEmpty()) { return html; }// 为空不需要继续操作
		// Only the exact lowercase "<body>" and "</body>" markers are found; a body tag with
		// attributes leaves the text untrimmed.
		int loc = html.indexOf("<body>");
		if (loc >= 0) {
			html = html.substring(loc + 6);
		}
		loc = html.indexOf("</body>");
		if (loc >= 0) {
			html = html.substring(0, loc);
		}
		int loc2;
		int loc3;
		final StringBuilder sb = new StringBuilder();
		// Text before each "<script" is kept, and the rest resumes after whichever comes first of
		// "/>" and "</script>". If neither is found, both indexes are -1 and the loop stops,
		// leaving the rest to the tag regex.
		while ((loc = html.indexOf("<script")) >= 0) {// 需要在判定其它标签之前处理脚本语句建立预处理
			sb.append(html.substring(0, loc));
			loc2 = html.indexOf("/>", loc);
			loc3 = html.indexOf("</script>", loc);
			if (loc2 < loc3) {
				if (loc2 >= 0) {
					html = html.substring(loc2 + 2);
				}
				else {
					html = html.substring(loc3 + 9);
				}
			}
			else if (loc2 > loc3) {
				if (loc3 > 0) {
					html = html.substring(loc3 + 9);
				}
				else {
					html = html.substring(loc2 + 2);
				}
			}
			else {
				break;
			}
		}
		sb.append(html);
		html = sb.toString();
		final String regex = "<[ ]*[/]?[\\w]+.*?[/]?[ ]*>|<!--.*?-->";// 普通标签验证
		// Tags and comments on one line are removed before the entities are restored, so an
		// escaped "&lt;b&gt;" becomes literal text and is not taken as a tag. '.' does not cross
		// line breaks, so a tag or comment split over lines stays.
		html = html.replaceAll(regex, "");// 将所有标签剔除
		html = html.replaceAll("&lt[;]?", "<").replaceAll("&gt[;]?", ">");// 将尖括号恢复处理
		html = html.replaceAll("&nbsp[;]?", " ");// 将页面空格恢复处理
		html = html.replaceAll("&prime[;]?", "'");// 将单引号恢复处理
		html = html.replaceAll("&Prime[;]?", "\"");// 将双引号恢复处理
		return html;
	}

	/**
	 * 功 能：确定给出的url在服务器上是否可以被相关资源访问
	 *
	 * @param url
	 *            地址
	 * @return 是否可访问
	 */
	public static boolean URLIsAccessable(final String url) {
		// The address counts as reachable when openStream succeeds; the stream is closed at once
		// without reading. A malformed URL or an IOException prints its trace and gives false.
		boolean flag = false;
		URL u = null;
		try {
			u = new URL(url);
		}
		catch (final MalformedURLException e) {
			if (e != null) {
				e.printStackTrace();// 直接输出异常信息
			}
		}// 处理URL异常
		if (u != null) {
			InputStream is = null;
			try {
				is = u.openStream();// 如果可以通过输入流读取说明可以被访问
			}
			catch (final IOException e) {
				if (e != null) {
					e.printStackTrace();// 直接输出异常信息
				}
			}
			if (is != null) {// 当为null表示流无法Open，或者读取失败
				flag = true;
				try {
					is.close();// 释放输入流资源
				}
				catch (final IOException e) {
					if (e != null) {
						e.printStackTrace();// 直接输出异常信息
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 功 能：通过文件后缀名判定是否是网页文件
	 *
	 * @param name
	 * @return
	 */
	public static boolean IsWebPage(final String name) {
		// Only the text after the last dot counts, matched case-sensitively, so "INDEX.HTML" and a
		// name like ".html" with the dot at index 0 give false.
		boolean flag = false;
		if (name != null) {
			final int loc = name.lastIndexOf(".");
			if (loc > 0) {
				final String suffix = name.substring(loc + 1);
				if (Objects.equals(suffix, "html") ||
					Objects.equals(suffix, "htm") ||
					Objects.equals(suffix, "xhtml") ||
					Objects.equals(suffix, "jsp") ||
					Objects.equals(suffix, "asp") ||
					Objects.equals(suffix, "aspx") ||
					Objects.equals(suffix, "php")) {
					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * 功 能：获取位置信息
	 *
	 * @param longitude
	 *            经度
	 * @param latitude
	 *            纬度
	 * @param language
	 *            显示语言
	 * @param locationType
	 *            定位的精度等级与完整度
	 * @return
	 */
	public static String GetPosition(final double longitude, final double latitude, final String language, final int locationType) {
		// The query sends latitude before longitude, and the language is appended without URL
		// encoding.
		final StringBuilder http = new StringBuilder();
		http.append("http://maps.google.com/maps/api/geocode/xml?latlng=");
		http.append(latitude).append(",").append(longitude);
		http.append("&language=").append(language).append("&sensor=true");
		List<Element> resultNodes = null;
		try {
			final URL url = new URL(http.toString());
			final URLConnection conn = url.openConnection();
			try (final InputStream input = conn.getInputStream()) {
				if (input != null) {
					final SAXReader saxReader = new SAXReader();
					// 禁止文档类型声明，防止外部实体注入
					saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					final Document document = saxReader.read(input);
					// The result elements are the root's "result" children. Any network or parse
					// failure prints its trace and leaves the list null, which makes both name
					// lookups return null.
					resultNodes = document.getRootElement().elements("result");
				}
			}
		}
		catch (final MalformedURLException e) {
			e.printStackTrace();
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		catch (final DocumentException e) {
			e.printStackTrace();
		}
		catch (final SAXException e) {
			e.printStackTrace();
		}
		String address = null;
		switch (locationType) {
			case LOCATION_COUNTRY:
			case LOCATION_STATE:
			case LOCATION_CITY:
			case LOCATION_REGION:
			case LOCATION_ROUTE:
				address = GetPositionName(resultNodes, locationType);
				break;
			case LOCATION_COUNTRY_STATE:
			case LOCATION_COUNTRY_STATE_CITY:
			case LOCATION_COUNTRY_STATE_CITY_REGION:
			case LOCATION_COUNTRY_STATE_CITY_REGION_ROUTE:
				address = GetPositionCompleteName(resultNodes, locationType);
				break;
			default:
				break;
		}
		return address;
	}

	/**
	 * Null or empty results give null.
	 */
	private static String GetPositionName(final List<Element> resultNodes, final int locationType) {
		if (resultNodes == null || resultNodes.size() <= 0) {
			return null;
		}
		String[] typeNames = null;
		switch (locationType) {
			case LOCATION_COUNTRY:
				typeNames = new String[1];
				typeNames[0] = "country";
				break;
			case LOCATION_STATE:
				typeNames = new String[2];
				typeNames[0] = "administrative_area_level_1";
				typeNames[1] = "country";
				break;
			case LOCATION_CITY:
				typeNames = new String[3];
				typeNames[0] = "locality";
				typeNames[1] = "administrative_area_level_1";
				typeNames[2] = "country";
				break;
			case LOCATION_REGION:
				typeNames = new String[4];
				typeNames[0] = "sublocality";
				typeNames[1] = "locality";
				typeNames[2] = "administrative_area_level_1";
				typeNames[3] = "country";
				break;
			case LOCATION_ROUTE:
				typeNames = new String[5];
				typeNames[0] = "route";
				typeNames[1] = "sublocality";
				typeNames[2] = "locality";
				typeNames[3] = "administrative_area_level_1";
				typeNames[4] = "country";
				break;
			default:
				break;
		}
		if (typeNames == null || typeNames.length <= 0) {
			return null;
		}
		String address = null;
		Iterator<Element> ir;
		Iterator<Element> iac;
		Iterator<Element> it;
		Element result;
		Element ac;
		Element t;
		List<Element> addressComponents;
		List<Element> types;
		String text;
		// 按照指定的优先级顺序依次查找匹配的行政地区名称
		for (int i = 0; address == null && i < typeNames.length; i++) {
			if (typeNames[i] != null) {
				ir = resultNodes.iterator();
				while (address == null && ir.hasNext()) {// 按照一般的地址顺序依次对应验证相关值
					result = ir.next();
					if (result == null) {
						continue;
					}
					addressComponents = result.elements("address_component");
					if (addressComponents != null && addressComponents.size() > 0) {
						iac = addressComponents.iterator();
						while (address == null && iac.hasNext()) {// 匹配
							ac = iac.next();
							if (ac == null) {
								continue;
							}
							types = ac.elements("type");
							if (types != null && types.size() > 0) {
								it = types.iterator();
								while (address == null && it.hasNext()) {
									t = it.next();
									if (t == null) {
										continue;
									}
									text = t.getText();
									if (text != null && text.equals(typeNames[i])) {
										address = ac.elementText("long_name");
									}
								}
							}
						}
					}
				}
			}
		}
		return address;
	}

	/**
	 * Null or empty results give null.
	 */
	private static String GetPositionCompleteName(final List<Element> resultNodes, final int locationType) {
		if (resultNodes == null || resultNodes.size() <= 0) {
			return null;
		}
		String[] typeNames = null;
		switch (locationType) {
			case LOCATION_COUNTRY_STATE:
				typeNames = new String[2];
				typeNames[0] = "administrative_area_level_1";
				typeNames[1] = "country";
				break;
			case LOCATION_COUNTRY_STATE_CITY:
				typeNames = new String[3];
				typeNames[0] = "locality";
				typeNames[1] = "administrative_area_level_1";
				typeNames[2] = "country";
				break;
			case LOCATION_COUNTRY_STATE_CITY_REGION:
				typeNames = new String[4];
				typeNames[0] = "sublocality";
				typeNames[1] = "locality";
				typeNames[2] = "administrative_area_level_1";
				typeNames[3] = "country";
				break;
			case LOCATION_COUNTRY_STATE_CITY_REGION_ROUTE:
				typeNames = new String[6];
				typeNames[0] = "street_address";
				typeNames[1] = "route";
				typeNames[2] = "sublocality";
				typeNames[3] = "locality";
				typeNames[4] = "administrative_area_level_1";
				typeNames[5] = "country";
				break;
			default:
				break;
		}
		if (typeNames == null || typeNames.length <= 0) {
			return null;
		}
		String address = null;
		Iterator<Element> ir;
		Iterator<Element> it;
		Element result;
		Element t;
		List<Element> types;
		String text;
		// 按照指定的优先级顺序依次查找匹配的行政地区名称
		for (int i = 0; address == null && i < typeNames.length; i++) {
			if (typeNames[i] != null) {
				ir = resultNodes.iterator();
				while (address == null && ir.hasNext()) {// 按照一般的地址顺序依次对应验证相关值
					result = ir.next();
					if (result == null) {
						continue;
					}
					types = result.elements("type");
					if (types != null && types.size() > 0) {
						it = types.iterator();
						while (address == null && it.hasNext()) {
							t = it.next();
							if (t == null) {
								continue;
							}
							text = t.getText();
							if (text != null && text.equals(typeNames[i])) {
								address = result.elementText("formatted_address");
							}
						}
					}
				}
			}
		}
		return address;
	}

	/**
	 * 功 能：获取ip的位置信息（国家，城市），通过http访问webservice.webxml.com.cn查询，每次都需要LongToIp
	 *
	 * @param ip
	 *            ip地址
	 * @param language
	 *            语言
	 * @return ip的位置信息
	 */
	public static String GetPosition(final long ip, final String language) {
		// Returns null unless the language is exactly "zh_CN". The number goes through LongToIp,
		// so a negative value sends an empty address.
		if (language == null || !language.equals("zh_CN")) {
			return null;// 仅支持中文
		}
		final StringBuilder http = new StringBuilder();
		http.append("http://webservice.webxml.com.cn/WebServices/IpAddressSearchWebService.asmx/getCountryCityByIp?theIpAddress=");
		http.append(LongToIp(ip));
		List<Element> elements = null;
		try {
			final URL url = new URL(http.toString());
			final URLConnection conn = url.openConnection();
			try (final InputStream input = conn.getInputStream()) {
				if (input != null) {
					final SAXReader saxReader = new SAXReader();
					// 禁止文档类型声明，防止外部实体注入
					saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					final Document document = saxReader.read(input);
					elements = document.getRootElement().elements("string");
				}
			}
		}
		catch (final MalformedURLException e) {
			e.printStackTrace();
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		catch (final DocumentException e) {
			e.printStackTrace();
		}
		catch (final SAXException e) {
			e.printStackTrace();
		}
		String position = null;
		// The answer is the text of the root's second "string" child; fewer than two children, or
		// any failure above, give null.
		if (elements != null && elements.size() >= 2) {
			final Element element = elements.get(1);
			if (element != null) {
				position = element.getText();
			}
		}
		return position;
	}

	/**
	 * 功 能：转化为角度、分、秒形式的坐标
	 *
	 * @param degree
	 * @return
	 */
	public static String DoubleToDegree(final double degree) {
		// Degrees, minutes and seconds, each cut and not rounded: 12.5 gives 12°30'0", and 0.0001
		// gives 0°0'0", because its 0.36 seconds are truncated.
		final String[] symbol = new String[] { "°", "'", "\"" };
		final int[] radix = new int[] { 60, 60, 60 };
		return DoubleToUnit(degree, symbol, radix);
	}

	/**
	 * 功 能：从60进制坐标转换为10进制坐标
	 *
	 * @param degree
	 * @return
	 */
	public static double DegreeToDouble(final String degree) {
		// Reverses DoubleToDegree through UnitToDouble: "12°30'0\"" gives 12 + 30/60 = 12.5.
		final String[] symbol = new String[] { "°", "'", "\"" };
		final int[] radix = new int[] { 60, 60, 60 };
		return UnitToDouble(degree, symbol, radix);
	}

	/**
	 * 功 能：将指定数据转换为基于多单位相应计算机制的单位，其中单位都是与前一个单位1:radix[i]的倍数关系
	 *
	 * @param value
	 *            转化的数值
	 * @param symbol
	 *            单位集合
	 * @param radix
	 *            基数
	 * @return 字符处理后结果
	 */
	public static String DoubleToUnit(double value, final String[] symbol, final int[] radix) {
		// Symbols and bases must be non-empty and of equal length. Each level prints the integer
		// part and carries the fraction times radix[i] to the next level, so the last base only
		// scales a value that is not printed.
		if (symbol == null || symbol.length <= 0 || radix == null || radix.length <= 0 || symbol.length != radix.length) { return null; }
		// 分级转化处理
		final StringBuilder unit = new StringBuilder();
		int v;
		final int level = symbol.length;
		for (int i = 0; i < level; i++) {
			v = (int) value;
			unit.append(v).append(symbol[i]);// 添加相关描述
			value = value - v;// 去除整数
			value = value * radix[i];// 扩大到下一级单位
		}
		return unit.toString();
	}

	/**
	 * 功 能：将指定字符转化为基于指定分级单位处理后得到的数据
	 * 1. 单位与单位基数，由于单位之间存在关系所以必须按照单位从大到小进行放置
	 * 2. 不接受浮点数
	 * 3. 基数大于为一的正整数
	 * 4.该方法不存在非法值判定
	 * 
	 * @param value
	 *            字符组合
	 * @param symbol
	 *            单位
	 * @param radix
	 *            单位基数，与前面单位的倍数关系
	 * @return 转换后的10进制数值
	 */
	public static double UnitToDouble(final String value, final String[] symbol, final int[] radix) {
		// Missing or mismatched arguments give 0.
		if (value == null || value.length() <= 0 || symbol == null || symbol.length <= 0 || radix == null || radix.length <= 0 || symbol.length != radix.length) { return 0D; }
		double d = 0.0D;
		String str = value;
		int index;
		int v;
		final int level = symbol.length;
		// Level i divides its value by radix[i] raised to i, so with 60 everywhere, 30 minutes add
		// 30/60 and 36 seconds add 36/3600. A symbol that is missing skips its level without
		// moving on in the text. Each part goes through StringToInt, so a fraction such as "30.5'"
		// counts as 30.
		for (int i = 0; str != null && i < level; i++) {
			index = str.indexOf(symbol[i]);
			if (index >= 0) {
				v = Math.abs(StringToInt(str.substring(0, index)));
				if (v > 0) {
					d += v / Math.pow(radix[i], i);
				}
				if (str.length() > index + 1) {
					str = str.substring(index + 1);
				}
				else {
					str = null;
				}
			}
		}
		// 判定是否是负值
		if (value.startsWith("-")) {
			d = 0D - d;
		}
		return d;
	}

	/**
	 * 功 能：确认指定文件的父目录是否存在，否则进行创建
	 *
	 * @param file
	 *            文件，即确定该文件的父目录是否存在
	 * @param create
	 *            如果不存在是否进行需要创建
	 * @return 是否存在或者建立成功
	 */
	public static boolean CheckParent(final File file, final boolean create) {
		// A file with no parent part, such as a bare relative name, gives false. mkdirs is called
		// only when create is set; success is judged by exists() afterwards, so a parent made by
		// someone else also counts.
		if (file == null) { return false; }// 无法判定
		boolean flag = false;
		final File parent = file.getParentFile();
		if (parent != null) {
			if (!parent.exists() && create) {
				parent.mkdirs();
			}
			if (parent.exists()) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 功 能：用于将字符串数组对象转化为属性对象格式，属性名称与属性值一一对应执行，按两者中较短的长度处理
	 *
	 * @param keys
	 *            属性名称
	 * @param values
	 *            属性值
	 * @return 属性对象结果
	 */
	public static StringHash ArrayToInfo(final String[] keys, final String[] values) {
		// Pairs up to the shorter array; pairs with a null key or value are skipped.
		if (keys == null || values == null) { return null; }
		final StringHash parameters = new StringHash();
		int len = keys.length;
		if (len > values.length) {
			len = values.length;
		}
		for (int i = 0; i < len; i++) {
			if (keys[i] != null && values[i] != null) {
				parameters.put(keys[i], values[i]);
			}
		}
		return parameters;
	}

	/**
	 * 功 能：按指定字节长度截取字符串，汉字无法截断只能完成取值处理
	 *
	 * @param str
	 *            指定的字符串
	 * @param length
	 *            最大字节长度
	 * @return 字符串截取后值
	 */
	public static String GetSubstring(final String str, final int length) {
		// Passes no suffix, so a cut string ends without a marker.
		return GetSubstring(str, length, null);
	}

	public static String GetSubstring(final String str, final int length, final String appendStr) {
		// Null text or a length of zero or less gives null. Each char is measured in bytes of the
		// platform default charset, and the text stops before the char that would exceed length,
		// so a multibyte char is never split. The suffix is added only when text was cut and does
		// not count toward the limit: ("abcdef", 4, "...") gives "abcd...".
		if (str == null || length <= 0) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
		byte[] bytes;
		int n_byte = 0;
		String s;
		for (int i = 0; i < str.length(); i++) {
			s = str.substring(i, i + 1);
			bytes = s.getBytes();
			if (bytes == null) {
				break;
			}
			else {
				n_byte += bytes.length;
				if (n_byte <= length) {
					sb.append(s);
				}
				else {
					if (appendStr != null) {
						sb.append(appendStr);
					}
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Repeats ch length times; zero or a negative length gives "".
	 */
	public static String GetString(final int length, final char ch) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * 功 能：用于生成特定的数字与字母组合随机字符串，排除容易导致歧义的字符
	 *
	 * @param digit
	 *            位数
	 * @return 字符串
	 */
	public static String CreateVisualRandomString(final int digit) {
		// 排除0与O，1与i、l等相似度较高的字符
		final String validToken = "23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKMNPQRSTUVWXYZ";
		// The alphabet leaves out look-alike chars such as 0, 1, i, l and o in both cases.
		return CreateRandomString(digit, validToken);
	}

	/**
	 * 功 能：创建0-9、a-z、A-Z字符组成的字符串
	 *
	 * @param digit
	 *            字符串位数
	 * @return 字符串
	 */
	public static String CreateRandomString(final int digit) {
		// The alphabet is the digits, then a-z, then A-Z.
		final StringBuilder validToken = new StringBuilder();
		for (char ch = '0'; ch <= '9'; ch++) {
			validToken.append(ch);
		}
		for (char ch = 'a'; ch <= 'z'; ch++) {
			validToken.append(ch);
		}
		for (char ch = 'A'; ch <= 'Z'; ch++) {
			validToken.append(ch);
		}
		return CreateRandomString(digit, validToken.toString());
	}

	/**
	 * 功 能：创建随机字符串
	 *
	 * @param digit
	 *            位数
	 * @param validChars
	 *            合法字符，最小有效应该大于1，超过1的不能保证分散效果
	 * @return 字符串
	 */
	public static String CreateRandomString(final int digit, final String validChars) {
		// Zero or negative length, or an empty alphabet, gives null. Each position is drawn on its
		// own from a new SecureRandom, so chars can repeat. A char listed twice in validChars is
		// drawn twice as often.
		if (digit <= 0 || validChars == null || validChars.length() <= 0) { return null; }
		final StringBuilder chars = new StringBuilder();
		final Random random = new SecureRandom();
		int n;
		final int max = validChars.length();
		for (int i = 0; i < digit; i++) {
			n = random.nextInt(max);
			while (n < 0 || n >= max) {
				n = random.nextInt(max);
			}
			chars.append(validChars.charAt(n));
		}
		return chars.toString();
	}

	/**
	 * 功 能：获取指定栈深的函数调用关系
	 *
	 * @param deep
	 * @return
	 */
	public static String GetCallTrace(final int deep) {
		// A negative depth gives null. When the JVM reports every frame, index 0 is getStackTrace
		// and index 1 this method, so deep 1 names the direct caller. The result reads
		// "ClassName:methodName".
		if (deep < 0) { return null; }
		String name = null;
		final Thread thread = Thread.currentThread();
		if (thread != null) {
			final StackTraceElement[] elements = thread.getStackTrace();
			if (elements != null && elements.length > deep + 2 && elements[deep + 1] != null) {
				final StringBuilder sb = new StringBuilder();
				sb.append(elements[deep + 1].getClassName()).append(':').append(elements[deep + 1].getMethodName());
				name = sb.toString();
			}
		}
		return name;
	}
}
