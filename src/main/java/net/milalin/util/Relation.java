/*
 * Holds one comparison condition: a label, a value and an operator code from the RE_ constants,
 * where less and greater use negative and positive codes.
 */
package net.milalin.util;

public class Relation
{
	/**
	 *  = 0.
	 */
	public static final int RE_EQUAL = 0;
	/**
	 * !=  不等.
	 */
	public static final int RE_NOEQUAL = 10;
	/**
	 *  > 1.
	 */
	public static final int RE_GREAT = 1;
	/**
	 *  < -1.
	 */
	public static final int RE_LESS = -1;
	/**
	 *  >= 2.
	 */
	public static final int RE_GREATEQUAL = 2;
	/**
	 *  <= -2.
	 */
	public static final int RE_LESSEQUAL = -2;
	/**
	 * like  9.
	 */
	public static final int RE_LIKE = 9;
	public static final int RE_NOTLIKE = 11;
	public String label;

	public String value;

	public int operator;
	
}
