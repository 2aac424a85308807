/*
 * One report column: a field name, a display label and an optional arithmetic formula that is
 * evaluated against a row's values.
 */
package net.milalin.object.report;

import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ReportCell {
	private String fieldName, fieldDisplay, formula;
	public ReportCell(){

	}
	public void setFieldName(String fieldName){
		this.fieldName = fieldName;
	}
	public String getFieldName(){
		return this.fieldName;
	}
	public void setFieldDisplay(String fieldDisplay){
		this.fieldDisplay = fieldDisplay;
	}
	public String getFieldDisplay(){
		return this.fieldDisplay;
	}
	public void setFormula(String formula){
		this.formula = formula;
	}
	public String getFormula(){
		return this.formula;
	}
	/**
	 * Rewrites the formula into a numeric expression and evaluates it with
	 * `DataUtility.Calculate`. Operators, parentheses, digits and '.' are copied as they are. Any
	 * other non-space characters build up a parameter name, which is replaced by its converted
	 * `info` value when an operator character or the end is reached. For example, "a*2" with a="3"
	 * becomes "3.0*2". Because a digit ends a name, "x1" is read as x followed by 1. An empty or
	 * null formula gives 0.
	 */
	public double compute(StringHash info){
		if (this.formula == null || this.formula.isEmpty())
			return 0;
		
		StringBuilder exp = new StringBuilder();
		
		StringBuilder param = new StringBuilder();
		char ch;
		for(int i=0;i<this.formula.length();i++){
			ch = this.formula.charAt(i);
			if ((ch == '+') || (ch == '-') || (ch == '*') || (ch == '/') || (ch == '(') || (ch == ')') || (ch >= '0' && ch <= '9') || (ch == '.')){
				// param end
				if (param.length() > 0){
					exp.append(DataUtility.StringToDouble(info.get(param.toString())));
					param = new StringBuilder();
				}
                exp.append(ch);
			}else{
				if (ch != ' ')
                    param.append(ch);		// add char to param
			}
		}
		if (param.length() > 0)
			exp.append(DataUtility.StringToDouble(info.get(param.toString())));
		
		String value = DataUtility.Calculate(exp.toString());
		return DataUtility.StringToDouble(value);
	}
}
