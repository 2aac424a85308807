/*
 * Contract for operations on level-coded hierarchies configured by a CodeOption: parent code, next
 * sibling or child code, and a query condition over a scope.
 */
package net.milalin.object.code;

import net.milalin.database.Condition;

public interface CodeOperation {
	/**
	 * Scope selectors; DefaultCodeOperation rejects values outside 1 to 4.
	 */
	public static final int TYPE_SAME = 1;
	public static final int TYPE_DOWN = 2;
	public static final int TYPE_ALL_DOWN = 3;
	public static final int TYPE_ALL = 4;
	
	public String getUpCode(String code, CodeOption codeOption);

	public String getNextCode(String code, int type, CodeOption codeOption);
	public Condition getCodeCondition(String codeField, String code, int type, CodeOption codeOption);
}
