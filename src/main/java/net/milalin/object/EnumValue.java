/*
 * Represents one enumeration option: its value is normalized by variable type at construction, and
 * a localized label is resolved on demand.
 */
package net.milalin.object;

import net.milalin.system.LocaleManager;
import net.milalin.util.DataUtility;

public class EnumValue {
	String objectName;
	String structureName;
	String variable;
	String name;
	String value;
	String displayValue;
	boolean selected;

	/**
	 * variable must not be null. For "int" or "long" in any case, the value goes through
	 * DataUtility's conversion and back to a string.
	 */
	public EnumValue(String objectName,String structureName,String variable,String name,String value){
		this.objectName = objectName;
		this.structureName = structureName;
		this.variable = variable;
		this.name = name;
		if(variable.equalsIgnoreCase("int")) this.value = String.valueOf(DataUtility.StringToInt(value));
		else if(variable.equalsIgnoreCase("long")) this.value = String.valueOf(DataUtility.StringToLong(value));
		else this.value = value;
	}

	public String getObjectName(){
		return objectName;
	}
	
	public String getStructureName(){
		return structureName;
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

	public void setDisplayValue(String displayValue){
		this.displayValue = displayValue;
	}

	/**
	 * Looks up "property.<structure>.<name>", e.g. "property.status.open". Options named true or
	 * false whose variable is exactly "int" share "property.true" or "property.false". A result
	 * ending with the path counts as a miss and falls back to name; each call overwrites the
	 * stored displayValue.
	 */
	public String getDisplayValue(LocaleManager localeManager){
		String mypath = null;
		if(name != null && (name.equals("true") || name.equals("false")) && variable != null && variable.equals("int")){
			mypath = new StringBuilder().append("property").append(".").append(name).toString();
		}
		else
			mypath = new StringBuilder().append("property").append(".").append(structureName).append(".").append(name).toString();
		this.displayValue = localeManager.getObjectString(objectName,mypath);
		if(displayValue.endsWith(mypath)) displayValue = name;
		return this.displayValue;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public boolean isSelected(){
		return this.selected;
	}

	/**
	 * Goes through the constructor, so the value is converted again for its variable type.
	 */
	public EnumValue getCopy(){
		EnumValue enumValue = new EnumValue(this.objectName,this.structureName,this.variable,this.name,this.value);
		enumValue.setDisplayValue(this.displayValue);
		enumValue.setSelected(this.selected);
		return enumValue;
	}
}
