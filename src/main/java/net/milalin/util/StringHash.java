/*
 * A Hashtable of strings that trims keys and values on put, skips null keys or values instead of
 * storing them, and looks keys up with case fallbacks.
 */
package net.milalin.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class StringHash extends Hashtable<String, String>
{
	private static final long serialVersionUID = 3976736977939019318L;

	/**
	 * Tries the exact key, then its upper-case and lower-case forms. A stored "ID" is found by
	 * get("id") through "ID", but a stored "Id" only by an exact match.
	 */
	public String get(String key)
	{
		String value = null;
		if (key != null)
		{
			value = super.get(key);
			if (value == null)
			{
				value = super.get(key.toUpperCase());
				if (value == null) {
					value = super.get(key.toLowerCase());
				}
			}
		}
		return value;
	}

	public String put(String key, int value)
	{
		return put(key, value + "");
	}

	public String put(String key, long value)
	{
		return put(key, value + "");
	}

	public String put(String key, double value)
	{
		return put(key, value + "");
	}

	/**
	 * Booleans are stored as "1" or "0".
	 */
	public String put(String key, boolean flag)
	{
		if (flag)
			return put(key, "1");
		else
			return put(key, "0");
	}

	@Override
	public String put(String key, String value)
	{
		// Returns null without storing, where Hashtable itself would throw NullPointerException.
		if (key == null || value == null)
			return null;

		return super.put(key.trim(), value.trim());
	}

	public void remove(String key)
	{
		if (key == null)
			return;
		super.remove(key);
	}
	
	public StringHash getCopy()
	{
		StringHash newinfo = new StringHash();
		Enumeration<?> keys = keys();
		String nk;

		while (keys.hasMoreElements())
		{
			nk = ((String) keys.nextElement()).trim();
			newinfo.put(nk, get(nk));
		}
		return newinfo;
	}

	

}
