/*
 * Orders files by last-modified time, with every directory after every plain file; two directories
 * or two plain files compare by time. Nulls behave as in the other comparators: null sorts first
 * and two nulls are equal. Two non-null arguments that are not both File make every predicate
 * false.
 */
package net.milalin.util;

import java.io.File;

public class Compare2FileTime implements Compare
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
	 * File.lastModified returns 0 for a missing file, so such a file sorts as the oldest.
	 */
	private int compareFile(File file1, File file2)
	{
		if (file1.isDirectory())
		{
			if (!file2.isDirectory())
				return 1;
		}
		else if (file2.isDirectory())
		{
			return -1;
		}
		long time1 = file1.lastModified();
		long time2 = file2.lastModified();
		if (time1 < time2)
			return -1;
		else if (time1 > time2)
			return 1;
		else
			return 0;
	}
}
