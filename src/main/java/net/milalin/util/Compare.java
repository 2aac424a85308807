/*
 * Boolean ordering tests on two objects, so callers can swap in the ordering rule.
 */
package net.milalin.util;

public interface Compare
{
	public boolean lessThan(Object lhs, Object rhs);

	public boolean lessThanOrEqual(Object lhs, Object rhs);

	public boolean equal(Object lhs, Object rhs);

}
