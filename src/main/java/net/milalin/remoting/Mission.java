/*
 * Holds a name together with arrays of field names and int field types. The setters store the
 * arrays as given, and nothing here checks that their lengths match.
 */
package net.milalin.remoting;

public class Mission
{
	private String name;

	private String[] fieldNames;

	private int[] fieldTypes;

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setFieldNames(String[] fieldNames)
	{
		this.fieldNames = fieldNames;
	}

	public String[] getFieldNames()
	{
		return this.fieldNames;
	}

	public void setFieldTypes(int[] fieldTypes)
	{
		this.fieldTypes = fieldTypes;
	}

	public int[] getFieldTypes()
	{
		return this.fieldTypes;
	}
}
