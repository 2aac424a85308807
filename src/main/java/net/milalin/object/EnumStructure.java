/*
 * Holds one named enumeration for an object: its variable type, name and value, plus an ordered
 * list of EnumValue options. The two add overloads that take a name and value stamp each new
 * option with this structure's object name, name and variable. EnumValue's constructor then
 * normalizes the option value for that variable.
 */
package net.milalin.object;

import java.util.Vector;

public class EnumStructure {
	String objectName;
	String variable;
	String name;
	String value;
	String displayValue;
	Vector<EnumValue> enumValues;

	public EnumStructure(String objectName,String variable,String name,String value){
		this.objectName = objectName;
		this.variable = variable;
		this.name = name;
		this.value = value;
		this.enumValues = new Vector<EnumValue>();
	}

	public void setDisplayValue(String displayValue){
		this.displayValue = displayValue;
	}

	public String getDisplayValue(){
		return this.displayValue;
	}
	
	/**
	 * Silently ignores a null name or value.
	 */
	public void add(String name,String value){
		if(name != null && value != null){
			EnumValue enumValue = new EnumValue(this.objectName,this.getName(),this.getVariable(),name,value);
			this.enumValues.add(enumValue);
		}
	}

	public void add(String name,String value,boolean isSelected){
		if(name != null && value != null){
			EnumValue enumValue = new EnumValue(this.objectName,this.getName(),this.getVariable(),name,value);
			enumValue.setSelected(isSelected);
			this.enumValues.add(enumValue);
		}
	}

	/**
	 * Adds the option unchanged, with no stamping and no null check.
	 */
	public void add(EnumValue enumValue){
		this.enumValues.add(enumValue);
	}

	/**
	 * Returns the live vector, so changes to it affect this structure.
	 */
	public Vector<EnumValue> getEnumValues(){
		return this.enumValues;
	}

	public int getSize(){
		return this.enumValues.size();
	}

	public EnumValue getEnumValue(int index){
		return (EnumValue)this.enumValues.get(index);
	}

	/**
	 * Returns false instead of throwing when index is at or past the end.
	 */
	public boolean removeEnumValue(int index){
		if(this.enumValues.size() > index){
			this.enumValues.remove(index);
			return true;
		}
		else return false;
	}

	public String getVariable(){
		return this.variable;
	}

	public void setVariable(String variable){
		this.variable = variable;
	}

	public String getName(){
		return this.name;
	}

	public String getValue(){
		return this.value;
	}
}
