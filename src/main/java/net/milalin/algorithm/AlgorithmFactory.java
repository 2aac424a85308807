package net.milalin.algorithm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * This class has been defined for information encode
 *
 */
public class AlgorithmFactory
{
	//Algorithms (Encode - 加密，Hash - 散列, Signature - 签名);
	public static final String ALGO_AES = "AES";

	public static final String ALGO_MD5 = "MD5";

	public static final String ALGO_SHA = "SHA";

	public static final String ALGO_HMAC_SHA1 = "HmacSHA1";

	//Charset
	private static final String CHARSET_UTF8 = "UTF-8";

	/**
	 * Encode string
	 * @param algorithm The algorithm of encode/hash
	 * @param keyStr Key string
	 * @param string String to be encoded
	 * @return Encoded string
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String Encode(String algorithm, String keyStr, String string)
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
		IllegalBlockSizeException, BadPaddingException
	{
		if ((algorithm == null) || algorithm.isEmpty() ||
			(keyStr == null) || keyStr.isEmpty() ||
			(string == null) || string.isEmpty())
		{
			return null;
		}

		byte[] stringBytes = null;
		byte[] keyStrBytes = null;

		//Convert string to bytes
		try
		{
			stringBytes = string.getBytes(CHARSET_UTF8);
			keyStrBytes = keyStr.getBytes(CHARSET_UTF8);
		}
		catch (UnsupportedEncodingException e)
		{
			MilaLin milalin = MilaLin.getInstance();
			if (milalin != null)
			{
				StringBuilder error = new StringBuilder();
				error.append("UnsupportedEncodingException when transfer string to bytes");
				error.append(" using ").append(CHARSET_UTF8);
				error.append("[string1=").append(string).append("]! - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}

				milalin.appendMessage(3, error.toString(), 1);
			}
		}

		String resultString = null;

		if ((stringBytes != null) && (stringBytes.length > 0) &&
			(keyStrBytes != null) && (keyStrBytes.length > 0))
		{
			byte[] resultBytes = Encode(algorithm, keyStrBytes, stringBytes);
			if (resultBytes != null)
			{
				//Hex string
				resultString = BytesToHexString(resultBytes);
			}
		}

		return resultString;
	}

	/**
	 * Encode bytes
	 * @param algorithm The algorithm of encode/hash
	 * @param keyBytes Key bytes
	 * @param bytes Bytes to be encoded
	 * @return Encoded bytes
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] Encode(String algorithm, byte[] keyBytes, byte[] bytes)
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
		IllegalBlockSizeException, BadPaddingException
	{
		if ((algorithm == null) || (algorithm.length() <= 0) ||
			(keyBytes == null) || (keyBytes.length <= 0) ||
			(bytes == null) || (bytes.length <= 0))
		{
			return null;
		}

		//Encode method
		if (algorithm.equals(ALGO_AES))
		{
			byte[] resultBytes = null;
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			resultBytes = cipher.doFinal(bytes);

			return resultBytes;
		}

		return null;
	}

	/**
	 * Decode string to bytes
	 * @param algorithm The algorithm of encode/hash
	 * @param keyStr Key string
	 * @param string String to be decoded
	 * @return Decoded string
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String Decode(String algorithm, String keyStr, String string)
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
		IllegalBlockSizeException, BadPaddingException
	{
		if ((algorithm == null) || algorithm.isEmpty() ||
			(keyStr == null) || keyStr.isEmpty() ||
			(string == null) || string.isEmpty())
		{
			return null;
		}

		byte[] keyStrBytes = null;

		//Convert string to bytes
		try
		{
			keyStrBytes = keyStr.getBytes(CHARSET_UTF8);
		}
		catch (UnsupportedEncodingException e)
		{
			MilaLin milalin = MilaLin.getInstance();
			if (milalin != null)
			{
				StringBuilder error = new StringBuilder();
				error.append("UnsupportedEncodingException when transfer string to bytes");
				error.append(" using ").append(CHARSET_UTF8);
				error.append("! - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}

				milalin.appendMessage(3, error.toString(), 1);
			}
		}

		String ret = null;

		if ((keyStrBytes != null) && (keyStrBytes.length > 0))
		{
			byte[] bytes = Decode(algorithm, keyStrBytes, HexStringToBytes(string));
			if (bytes != null)
			{
				//Convert bytes to string
				try
				{
					ret = new String(bytes, CHARSET_UTF8);
				}
				catch (UnsupportedEncodingException e)
				{
					MilaLin milalin = MilaLin.getInstance();
					if (milalin != null)
					{
						StringBuilder error = new StringBuilder();
						error.append("UnsupportedEncodingException when transfer bytes to string");
						error.append(" using ").append(CHARSET_UTF8);
						error.append("[bytes=");
						for (int i = 0; i < bytes.length; i++)
						{
							if (i > 0)
							{
								error.append(",");
							}
							error.append(bytes[i]);
						}
						error.append("]! - ");
						if (e != null)
						{
							error.append(e.getMessage());
						}

						milalin.appendMessage(3, error.toString(), 1);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Decode bytes
	 * @param algorithm The algorithm of encode/hash
	 * @param keyBytes Key bytes
	 * @param bytes Bytes to be decoded
	 * @return Decoded bytes
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static byte[] Decode(String algorithm, byte[] keyBytes, byte[] bytes)
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
		IllegalBlockSizeException, BadPaddingException
	{
		if ((algorithm == null) || (algorithm.length() <= 0) ||
			(keyBytes == null) || (keyBytes.length <= 0) ||
			(bytes == null) || (bytes.length <= 0))
		{
			return null;
		}
		//Decode method
		if (algorithm.equals(ALGO_AES))
		{
			byte[] resultBytes = null;
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			resultBytes = cipher.doFinal(bytes);

			return resultBytes;
		}

		return null;
	}

	/**
	 * Encode data (no key)
	 * @param algorithm The algorithm of encode/hash
	 * @param string String to be hashed
	 * @return Hashed string
	 * @throws NoSuchAlgorithmException
	 */
	public static String Encode(String algorithm, String string) throws NoSuchAlgorithmException
	{
		if ((algorithm == null) || algorithm.isEmpty() ||
			(string == null) || string.isEmpty())
		{
			return null;
		}

		byte[] stringBytes = null;

		//Convert string to bytes
		try
		{
			stringBytes = string.getBytes(CHARSET_UTF8);
		}
		catch (UnsupportedEncodingException e)
		{
			MilaLin milalin = MilaLin.getInstance();
			if (milalin != null)
			{
				StringBuilder error = new StringBuilder();
				error.append("UnsupportedEncodingException when transfer string to bytes");
				error.append(" using ").append(CHARSET_UTF8);
				error.append("[string=").append(string).append("]! - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}

				milalin.appendMessage(3, error.toString(), 1);
			}
		}

		String resultString = null;

		if ((stringBytes != null) && (stringBytes.length > 0))
		{
			byte[] resultBytes = Encode(algorithm, stringBytes);
			if (resultBytes != null)
			{
				//Hex string
				resultString = BytesToHexString(resultBytes);
			}
		}

		return resultString;
	}

	/**
	 * Encode data (no key)
	 * @param algorithm The algorithm of encode/hash
	 * @param bytes Bytes to be encode
	 * @return Encoded bytes
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] Encode(String algorithm, byte[] bytes) throws NoSuchAlgorithmException
	{
		if ((algorithm == null) || (algorithm.length() <= 0) ||
			(bytes == null) || (bytes.length <= 0))
		{
			return null;
		}

		if (algorithm.equals(ALGO_MD5) || algorithm.equals(ALGO_SHA))
		{
			byte[] resultBytes = null;
			MessageDigest md = MessageDigest.getInstance(algorithm);
			if (md != null)
			{
				md.update(bytes);
				resultBytes = md.digest();
			}

			return resultBytes;
		}

		return null;
	}

	/**
	 * GetMacSignature
	 * @param algorithm The algorithm of encode/hash
	 * @param keyString Key string
	 * @param bytes Bytes to be encode
	 * @return Encoded string
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static byte[] GetMacSignature(String algorithm, String keyString, byte[] bytes)
		throws NoSuchAlgorithmException, InvalidKeyException
	{
		if ((algorithm != null) && algorithm.equals(ALGO_HMAC_SHA1))
		{
			if ((keyString != null) && (keyString.isEmpty() == false) &&
				(bytes != null) && (bytes.length > 0))
			{
				SecretKeySpec signingKey = new SecretKeySpec(keyString.getBytes(), algorithm);

				Mac mac = Mac.getInstance(algorithm);

				byte[] resultBytes = null;

				if (mac != null)
				{
					mac.init(signingKey);
					resultBytes = mac.doFinal(bytes);
				}

				return resultBytes;
			}
		}

		return null;
	}

	/****************************************************************************/
	//
	// Basic methods
	/****************************************************************************/

	/**
	 * Convert bytes to hex string
	 * @param bytes Bytes
	 * @return Hex string
	 */
	public static String BytesToHexString(byte[] bytes)
	{
		if ((bytes == null) || (bytes.length <= 0))
		{
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < bytes.length; i++)
		{
			String temp = Integer.toHexString(((bytes[i] >>> 4) & 0xF));
			sb.append(temp);
			temp = Integer.toHexString((bytes[i] & 0xF));
			sb.append(temp);
		}

		return sb.toString();
	}

	/**
	 * Convert hex string to bytes
	 * @param string Hex string
	 * @return Bytes array
	 */
	public static byte[] HexStringToBytes(String string)
    {
        if ((string == null) || (string.length() <= 0) || (((string.length() & 1) == 1)))
        {
            return null;
        }

        byte[] result = new byte[string.length()/2];

        int index = 0;
        //Two hex characters form one byte
        for (int i = 0, length = string.length(); (i < length) && (i + 1 < length);)
        {
            char first = string.charAt(i++);
            char last = string.charAt(i++);

            int stringInt1 = DataUtility.StringToInt(Character.toString(first), 16);
            int stringInt2 = DataUtility.StringToInt(Character.toString(last), 16);

            byte b = (byte)(((stringInt1<<4)&0x00f0) | (stringInt2&0x000f));

            result[index++] = b;
        }

        return result;
    }

	/**
	 * Convert bytes to BASE64 code
	 * @param bytes Bytes to be converted
	 * @return BASE64 code string
	 */
	public static String BytesToBase64(byte[] bytes)
	{
		if ((bytes != null) && (bytes.length > 0))
		{
			//Base64 encoder
			BASE64Encoder encoder = new BASE64Encoder();
			return encoder.encode(bytes);
		}

		return null;
	}

	/**
	 * Decode BASE64 code string to bytes
	 * @param code BASE64 code
	 * @return Bytes array
	 */
	public static byte[] Base64ToBytes(String code)
	{
		if ((code == null) || (code.length() <= 0))
		{
			return null;
		}

		byte[] bytes = null;

		//Base64 decoder
		BASE64Decoder decoder = new BASE64Decoder();
		try
		{
			bytes = decoder.decodeBuffer(code);
		}
		catch (IOException e)
		{
			MilaLin milalin = MilaLin.getInstance();
			if (milalin != null)
			{
				StringBuilder error = new StringBuilder();
				error.append("IOException when decode string to BASE64 bytes");
				error.append("[string=").append(code).append("]! - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}

				milalin.appendMessage(3, error.toString(), 1);
			}
		}

		return bytes;
	}

	/**
	 * Main method
	 * @param args String arguments
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 */
	public static final void main(String[] args)
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		String algo = ALGO_SHA;

		String originalString = "222";

		System.out.println("原始数据：" + originalString);
		System.out.println(Encode(algo, originalString));

		byte[] originalBytes = null;
		try {

			originalBytes = originalString.getBytes(CHARSET_UTF8);
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		if (originalBytes == null)
		{
			return;
		}

		System.out.println("原文字符串：" + originalString);
		System.out.println("原文字节：" + BytesToHexString(originalBytes));

		byte[] encryptBytes = Encode(algo, originalString.getBytes());
		System.out.println("密文：" + BytesToBase64(encryptBytes));

		System.out.println("密文：" + new String(encryptBytes));

	}
}
