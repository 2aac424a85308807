/*
 * Orders files with directories first, directories by name among themselves, and plain files by
 * byte length; every predicate goes through compareFile. A null sorts before any non-null value,
 * two nulls are equal, and two non-null arguments that are not both File make every predicate
 * false.
 */
package net.milalin.util;

import java.io.File;

public class Compare2FileLength implements Compare
{

	public boolean lessThan(Object lhs, Object rhs)
	{
		if (lhs == null && rhs == null)
		{
			return false;
		}

		if (lhs == null)
			return true;
		else if (rhs == null)
			return false;

		if (lhs instanceof File && rhs instanceof File)
		{
			int comp = compareFile((File) lhs, (File) rhs);
			if (comp < 0)
				return true;
		}

		return false;
	}

	public boolean lessThanOrEqual(Object lhs, Object rhs)
	{
		if (lhs == null && rhs == null)
		{
			return true;
		}

		if (lhs == null)
			return true;
		else if (rhs == null)
			return false;

		if (lhs instanceof File && rhs instanceof File)
		{
			int comp = compareFile((File) lhs, (File) rhs);
			if (comp <= 0)
				return true;
		}

		return false;
	}

	public boolean equal(Object lhs, Object rhs)
	{
		if (lhs == null && rhs == null)
		{
			return true;
		}

		if (lhs == null || rhs == null)
		{
			return false;
		}

		if (lhs instanceof File && rhs instanceof File)
		{
			int comp = compareFile((File) lhs, (File) rhs);
			if (comp == 0)
				return true;
		}

		return false;
	}

	/**
	 * For plain files of 10 and 20 bytes the result is -1. A directory against a plain file gives
	 * -1, so directories come first. Directory names use case-sensitive String.compareTo.
	 */
	private int compareFile(File file1, File file2)
	{
		int comp = 0;

		if (file1.isDirectory())
		{
			if (file2.isDirectory())
			{
				comp = file1.getName().compareTo(file2.getName());
			}
			else
			{
				comp = -1;
			}
		}
		else if (file2.isDirectory())
		{
			comp = 1;
		}
		else
		{
			long len1 = file1.length();
			long len2 = file2.length();
			if (len1 < len2)
				comp = -1;
			else if (len1 > len2)
				comp = 1;
			else
				comp = 0;
		}

		return comp;
	}
}
