package net.milalin.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;

/****
 * blob used by jdbc
 *
 */
public abstract class MilalinBlob extends ByteArrayOutputStream implements Blob
{
	/*
	 * get the blob
	 */
	@Override
	public InputStream getBinaryStream()
	{
		return new ByteArrayInputStream(toByteArray());
	}

	/*
	 * get length
	 * 
	 * @see java.sql.Blob#length()
	 */
	@Override
	public long length()
	{
		return this.count;
	}

	/*
	 * get byte
	 * 
	 * @see java.sql.Blob#getBytes(long, int)
	 */
	@Override
	public byte[] getBytes(long pos, int length)
	{
		// get bytes
		byte bs[];

		// pos counts from 1, as java.sql.Blob defines it. Past the end gives an empty array, and a
		// range past the end is cut short: 10 bytes with pos 8 and length 5 give 3 bytes.
		pos = pos - 1;
		if (pos > length() - 1)
		{
			bs = new byte[0];
		}
		else if (pos + length > length() - 1)
		{
			bs = new byte[(int) (length() - pos)];

			System.arraycopy(this.buf, (int) pos, bs, 0, (int) (length() - pos));
		}
		else
		{
			bs = new byte[length];

			System.arraycopy(this.buf, (int) pos, bs, 0, length);
		}

		return bs;
	}

	@Override
	public long position(byte[] pattern, long start)
	{
		// Always 0.
		return 0;
	}

	@Override
	public long position(Blob pattern, long start)
	{
		return 0;
	}
}
