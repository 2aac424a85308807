package net.milalin.system;

import net.milalin.util.DataUtility;

/**
 * Accumulates message text in one lazily created buffer. Plain and formatted appends share that
 * buffer, and getMessage reads it back.
 */
public class Listener implements MessageListener
{
	StringBuilder sb;

	@Override
	public void setMessage(String message)
	{
		// A null message leaves the existing text in place instead of clearing it.
		if (message != null)
			sb = new StringBuilder(message);
	}

	@Override
	public MessageListener append(String message)
	{
		if (message != null)
		{
			if (sb == null)
				sb = new StringBuilder(message);
			else
				sb.append(message);
		}
		return this;
	}

	@Override
	public MessageListener appendln(String message)
	{
		if (message != null)
		{
			if (sb == null)
				sb = new StringBuilder(message);
			else
				sb.append(message);
			// The CRLF is added only for a non-null message, so appendln(null) adds nothing.
			sb.append("\r\n");
		}
		return this;
	}

	@Override
	public String getMessage()
	{
		if (sb == null)
			return "";
		else
			return sb.toString();
	}

	@Override
	public MessageListener append(String format, String... args)
	{
		String msg = DataUtility.GetFormatString(format, args);
		if (msg != null)
			this.append(msg.toString());
		return this;
	}

	@Override
	public MessageListener appendln(String format, String... args)
	{
		// The CRLF is appended even if formatting yields null, because append("\r\n") picks the
		// single-argument overload.
		return this.append(format, args).append("\r\n");
	}

}
