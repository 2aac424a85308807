/*
 * Turns a string's bytes into alphabet characters in CODE_LEN-character groups that KEYDecoder
 * reverses. Each group starts as random filler, and the encoded bytes overwrite part of it from a
 * random start.
 */
package net.milalin.system;

import java.util.Random;

/**
 * Forced operations on a unified key codec (unencrypted)
 */

public class KEYEncoder
{
	private static final int KEY_LOCATION = /*ENCODE START LOCATION*/ 22;

	private static final int PASS_LEN =  /*ENCODE MAX BYTE GROUP LENGTH*/ 12;

	private static final int CODE_LEN =  PASS_LEN * 2 + 2;

	/** static Encode(String pass) */
	public static String Encode(String pass)
	{
		String cdkey = "";

		byte[] bp = pass.getBytes();

		return enDoReady(bp, cdkey);
	}

	/**
	 * Encodes at most PASS_LEN bytes per group and recurses on the remainder. A 30-byte input
	 * therefore yields three groups, or 78 characters.
	 */
	static String enDoReady(byte[] bp, String cdkey)
	{
		int len = bp.length;

		if (len > PASS_LEN)
		{
			byte[] bp1 = new byte[PASS_LEN];

			for (int i = 0; i < PASS_LEN; i++)
			{
				bp1[i] = bp[i];
			}

			byte[] bp2 = new byte[len - PASS_LEN];

			for (int i = 0; i < len - PASS_LEN; i++)
			{
				bp2[i] = bp[i + PASS_LEN];
			}

			cdkey += new String(enDoCode(bp1));

			cdkey = enDoReady(bp2, cdkey);
		}
		else
		{
			cdkey += new String(enDoCode(bp));
		}
		return cdkey;
	}

	/**
	 * Encodes up to PASS_LEN bytes into one group of CODE_LEN characters
	 */
	static String enDoCode(byte[] bp)
	{
		StringBuffer code = new StringBuffer(CODE_LEN);

		Random random = new Random();

		int len = bp.length;

		// Random filler leaves the unused positions of a short group indistinguishable from the
		// data.
		for (int i = 0; i < CODE_LEN; i++)
		{
			int ic = (Math.abs(random.nextInt()) % (26 + 26 + 10));
			char ch = byteToPCh((byte) ic);
			code.insert(i, ch);
		}

		// The start is below 24, so both header values fit the 62-character alphabet: begin + len
		// is at most 23 + 12 = 35.
		int begin = (Math.abs(random.nextInt()) % (CODE_LEN - 2));
		char ch = byteToPCh((byte) begin);
		code.setCharAt(KEY_LOCATION + 1, ch);

		ch = byteToPCh((byte) (len + begin));
		code.setCharAt(KEY_LOCATION, ch);

		int[] ia = new int[2];

		/* RANDOM RANGE */
		for (int i = 0, loc = begin; i < len; i++)
		{
			byte b = enByte(bp[i]);

			// Each byte is split into two values that sum to it, each one alphabet character. For
			// 'a' (97), enByte gives 112. That is not below 62, so max = 62 - 56 = 6, the first
			// part is 56..61 and the second is 51..56.
			if (b < 26 + 26 + 10)
			{
				ia[0] = Math.abs(random.nextInt(b));
				ia[1] = b - ia[0];
			}
			else
			{
				int max = Math.abs(26 + 26 + 10 - b / 2);
				if (max == 0)
				{
					ia[0] = 26 + 26 + 10;
					ia[1] = 26 + 26 + 10;
				}
				else
				{
					ia[0] = Math.abs(random.nextInt(max)) + b / 2;
					ia[1] = b - ia[0];
				}
			}

			for (int j = 0; j < 2; j++)
			{
				// Header slots 22 and 23 are skipped: their values go to 25 and 24, and the walk
				// wraps from 24 to 0.
				if (loc == KEY_LOCATION)
				{
					code.setCharAt(KEY_LOCATION + 3, byteToPCh((byte) ia[j]));
				}
				else if (loc == KEY_LOCATION + 1)
				{
					code.setCharAt(KEY_LOCATION + 2, byteToPCh((byte) ia[j]));
				}
				else
				{
					if (loc >= KEY_LOCATION + 2)
					{ loc = 0; }

					code.setCharAt(loc, byteToPCh((byte) ia[j]));
				}
				loc++;
			}
		}
		return code.toString();
	}

	/* 62-character alphabet: A-Z, a-z, 0-9 */
	static char byteToPCh(byte b)
	{
		char ch;

		if (b < 26) ch = (char) ('A' + b);
		else
		{
			if ((b -= 26) < 26) ch = (char) ('a' + b);
			else
			{
				b -= 26;
				ch = (char) ('0' + b);
			}
		}
		return ch;
	}

	/**
	 * Rotates within seven bits: bit 0 moves to bit 6, so 97 becomes 112.
	 */
	static byte enByte(byte b)
	{
		if ((b & 0x01) > 0)
		{
			return (byte) ((b >> 1) | 0x040);
		}
		else
		{
			return (byte) (b >> 1);
		}
	}

	/**
	 * Inverse of enByte; the result is masked to seven bits.
	 */
	byte unByte(byte b)
	{
		byte b1;

		if ((b & 0x040) > 0)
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
