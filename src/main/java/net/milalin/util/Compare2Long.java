/*
 * Compares two objects by the long that DataUtility.StringToLong reads from their toString text. A
 * null sorts before any value and two nulls are equal.
 */
package net.milalin.util;

public class Compare2Long implements Compare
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

		// This is numeric order rather than string order, so "9" is less than "10".
		if (DataUtility.StringToLong(lhs.toString()) < DataUtility.StringToLong(rhs.toString()))
			return true;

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

		if (DataUtility.StringToLong(lhs.toString()) <= DataUtility.StringToLong(rhs.toString()))
			return true;

		return false;
	}

	public boolean equal(Object lhs, Object rhs)
	{
		if (lhs == null && rhs == null)
		{
			return true;
		}

		if (lhs == null)
			return false;
		else if (rhs == null)
			return false;

		if (DataUtility.StringToLong(lhs.toString()) == DataUtility.StringToLong(rhs.toString()))
			return true;

		return false;
	}
}
