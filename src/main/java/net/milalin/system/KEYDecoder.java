/*
 * Reverses KEYEncoder. Input is cut into CODE_LEN-character groups, unDoReady decodes them in
 * order with unDoCode, and the results are concatenated. Each group carries its own start position
 * and byte count in two header characters.
 */
package net.milalin.system;

/**
 * Forced operations on a unified key codec (unencrypted)
 */

public class KEYDecoder
{
	private static final int KEY_LOCATION = /*ENCODE KEY LOCATION*/ 22;

	private static final int PASS_LEN =  /*ENCODE MAX BYTE GROUP LENGTH*/ 12;

	/**
	 * Each group holds two alphabet characters per source byte plus two header characters: 12 * 2
	 * + 2 = 26.
	 */
	private static final int CODE_LEN =  PASS_LEN * 2 + 2;

	/** static Decode(String pass) */
	public static String Decode(String pass)
	{
		String sourcekey = "";

		if (pass != null)
		{
			if (pass.length() < CODE_LEN)
			{ return pass; }

			// Input that cannot be whole groups, for example 25 or 40 characters, is returned
			// unchanged rather than decoded.
			if (pass.length() % CODE_LEN != 0)
			{ return pass; }

			sourcekey = unDoReady(pass, sourcekey);
		}
		return sourcekey;
	}

	static String unDoReady(String sPass, String sourcekey)
	{
		int len = sPass.length();

		if (len > CODE_LEN)
		{
			String sPass1 = sPass.substring(0, CODE_LEN);
			sPass = sPass.substring(CODE_LEN);
			sourcekey += unDoCode(sPass1);
			sourcekey = unDoReady(sPass, sourcekey);
		}
		else
		{
			sourcekey += unDoCode(sPass);
		}
		return sourcekey;
	}

	/**
	 * Decodes one group of CODE_LEN characters back into its source bytes
	 */
	static String unDoCode(String pass)
	{
		StringBuffer code = new StringBuffer(pass);

		// Header values are read here: character 23 holds the start position and character 22
		// holds start plus count. For example, values 5 and 9 give four bytes read from position
		// 5.
		int begin = pchToByte(code.charAt(KEY_LOCATION + 1)); // Start the beginning position

		int len = (pchToByte(code.charAt(KEY_LOCATION)) - begin); // number of encoded bytes

		byte[] b = new byte[len];

		byte[] ba = new byte[2];

		for (int i = 0, loc = begin; i < len; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				// The header occupies positions 22 and 23, so values written there were moved to
				// 25 and 24. The walk wraps to 0 at position 24, mirroring the encoder.
				if (loc == KEY_LOCATION)
				{
					ba[j] = pchToByte(code.charAt(KEY_LOCATION + 3));
				}
				else if (loc == KEY_LOCATION + 1)
				{
					ba[j] = pchToByte(code.charAt(KEY_LOCATION + 2));
				}
				else
				{
					if (loc >= KEY_LOCATION + 2)
					{ loc = 0; }

					ba[j] = pchToByte(code.charAt(loc));
				}
				loc++;
			}

			int ic = (ba[0] + ba[1]);
			b[i] = unByte((byte) ic);
		}
		return new String(b);
	}

	static byte pchToByte(char ch)
	{
		int ic;

		/* 62-character alphabet: A-Z, a-z, 0-9 */
		if (ch >= 'A' && ch <= 'Z')
		{
			ic = ch - 'A';
		}
		else if (ch >= 'a' && ch <= 'z')
		{
			ic = ch - 'a' + 26;
		}
		else
		{
			ic = ch - '0' + 26 + 26;
		}
		return (byte) ic;
	}

	/**
	 * Rotates a seven-bit value left by one, so 112 becomes 97.
	 */
	static byte unByte(byte b)
	{
		byte b1;

		if ((b & 0x40) > 0)
		{
			b1 = (byte) ((b << 1) | 0x01);
		}
		else
		{
			b1 = (byte) (b << 1);
		}
		return (byte) (b1 & 0x7F);
	}
}
