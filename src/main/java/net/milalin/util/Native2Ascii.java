package net.milalin.util;

import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class Native2Ascii
{

	/**
	 * Opens the file, decodes it line by line and prints the joined result once at the end; if the
	 * file cannot be opened, only an empty line is printed.
	 */
	public static void read(String fname, String charset)
	{
		File file = new File(fname);
		FileInputStream fin = null;

		try
		{
			fin = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			System.err.println("ERR: file=" + file.getPath() + " - " + e.toString());
		}
		CharArrayWriter cw = new CharArrayWriter();

		if (fin != null)
		{
			String s;
			int lines = 0;

			while ((s = FileUtility.ReadLine(fin, charset)) != null)
			{
				// The '\n' goes before every line but the first, so the printed text has no
				// trailing newline.
				if (lines++ > 0)
					cw.write('\n');
				// The text is split at spaces and tabs, which are kept as tokens.
				StringTokenizer st = new StringTokenizer(s, " \t", true);
				String nk = null;
				while (st.hasMoreTokens())
				{
					nk = st.nextToken();
					try
					{
						// Escapes in a token are decoded by reverse, one char each. Any
						// other text is copied as is.
						nk = reverse(nk);
						cw.write(nk, 0, nk.length());
					}
					catch (NumberFormatException ne)
					{
						cw.write(nk, 0, nk.length());
					}
				}
			}
			try
			{
				fin.close();
			}
			catch (IOException e)
			{
			}
		}
		System.out.println(new String(cw.toCharArray()));
	}

	/**
	 * Decodes escapes in sourceCode line by line into targetCode; if either file cannot be opened,
	 * nothing is written and an opened input stream is closed before returning.
	 */
	public static void reverse(String sourceCode, String targetCode, String charset)
	{
		FileInputStream fin = null;
		FileOutputStream fout = null;

		try
		{
			fin = new FileInputStream(sourceCode);
			fout = new FileOutputStream(targetCode);
		}
		catch (FileNotFoundException e)
		{
			System.err.println("ERR: " + e.toString());
		}
		if (fin == null || fout == null)
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException e)
				{
				}
			}
			return;
		}

		String s;

		// Lines are read up to '\n' (a '\r' before it stays in the line) and written with their '\n'.
		while ((s = FileUtility.ReadSegment(fin, charset, new char[] { '\n' }, 0, 0)) != null)
		{
			String bs = reverse(s);
			try
			{
				// The decoded line is encoded with the platform default charset, not the charset
				// used for reading.
				fout.write((bs + "\n").getBytes());
			}
			catch (IOException ioe)
			{
				System.err.println(ioe.toString());
			}
		}
		

		try
		{
			fin.close();
			fout.close();
		}
		catch (IOException exio)
		{
		}
		try
		{
			fout.close();
		}
		catch (IOException exio)
		{
		}
	}

	public static String reverse(String s)
	{
		CharArrayWriter cw = new CharArrayWriter();

		int loc = s.indexOf("\\u");
		while (loc >= 0)
		{

			if (loc > 0)
			{
				String bs = s.substring(0, loc);
				try
				{
					cw.write(bs);
				}
				catch (IOException e)
				{
				}
			}
			// Drops the two marker characters, so s now starts at the candidate digits.
			s = s.substring(loc + 2, s.length());
			String hexs = "";

			int count;
			for (count = 0; count < s.length() && count < 4; count++)
			{
				char ch = s.charAt(count);

				if ((ch <= '9' && ch >= '0') || (ch <= 'f' && ch >= 'a')
						|| (ch <= 'F' && ch >= 'A'))
					hexs += ch;
				else
					break;
			}
			try
			{
				int i = Integer.parseInt(hexs, 16);
				cw.write(i);
			}
			catch (NumberFormatException ne)
			{
				try
				{
					cw.write(hexs);
				}
				catch (IOException e)
				{
				}
			}

			// count is the number of digits consumed, so scanning resumes right after them.
			s = s.substring(count, s.length());
			loc = s.indexOf("\\u");
		}
		if (s.length() > 0)
		{
			try
			{
				cw.write(s);
			}
			catch (IOException e)
			{
			}
		}
		return cw.toString();
	}

	public static void convert(String sourceCode, String targetCode, String charset)
	{
		FileInputStream fin = null;
		FileOutputStream fout = null;

		try
		{
			fin = new FileInputStream(sourceCode);
			fout = new FileOutputStream(targetCode);
		}
		catch (FileNotFoundException e)
		{
			System.err.println("ERR: " + e.toString());
		}
		if (fin == null || fout == null)
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException e)
				{
				}
			}
			return;
		}

		DataOutputStream dout = null;
		dout = new DataOutputStream(fout);
		if (dout != null)
		{
			String s;

			while ((s = FileUtility.ReadLine(fin, charset)) != null)
			{
				char chs[] = s.toCharArray();
				for (int i = 0; i < chs.length; i++)
				{
					String s1 = String.format("\\u%04x", (int) chs[i]);
					try
					{
						fout.write(s1.getBytes());
					}
					catch (IOException e)
					{
						System.err.println(e.toString());
					}
				}
				try
				{
					fout.write('\n');
				}
				catch (IOException e)
				{
					System.err.println(e.toString());
				}
			}
			try
			{
				// Closing the DataOutputStream also closes fout, which it wraps.
				dout.close();
			}
			catch (IOException e)
			{
			}

		}
		if (fin != null)
		{
			try
			{
				fin.close();
			}
			catch (IOException e)
			{
			}
		}
		if (fout != null)
		{
			try
			{
				fout.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public static void main(String argv[])
	{
		String fname1 = "c:\\tekinfo\\takall\\common\\js\\calendar\\calendar_zh.js";

		String fname2 = "c:\\tekinfo\\takall\\common\\js\\calendar\\calendar.js";
		reverse(fname1, fname2, "gb2312");

	}

}
