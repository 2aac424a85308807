/*
 * Splits an indication line on commas into a storage name, kept exactly as given, and a message
 * index parsed from the second part. Any further parts are ignored, and fewer than two parts yield
 * null.
 */
package net.milalin.message.mobile.command;

import net.milalin.util.DataUtility;

public class CMTIStructure {
	private String memoryName;
	private int number;
	
	private void setMemoryName(String memoryName){
		this.memoryName = memoryName;
	}
	
	public String getMemoryName(){
		return memoryName;
	}
	
	private void setNumber(int number){
		this.number = number;
	}
	
	public int getNumber(){
		return number;
	}
	
	public static CMTIStructure GetCMTIStructure(String comstr){
		CMTIStructure ctmi = null;
		if(comstr == null || comstr.length()<=0)
			return ctmi;
		String str[] = comstr.split(",");
		if(str == null || str.length<2)
			return ctmi;
		ctmi = new CMTIStructure();
		ctmi.setMemoryName(str[0]);
		ctmi.setNumber(DataUtility.StringToInt(str[1]));
		return ctmi;
	}

}
