package net.milalin.remoting;

/**
 * Description of one property for a client: name, localized display, variable type, parse and
 * format, the enum names, values and display texts as parallel arrays, and the field it
 * triggers (affet).
 */
public class Attribute {
	private String name;
	private String display;
	private String variable;
	private String parse;
	private String format;
	private String[] enums;
	private String[] values;
	private String[] shows;
	private String affet;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public String getVariable() {
		return variable;
	}

	public void setParse(String parse) {
		this.parse = parse;
	}

	public String getParse() {
		return parse;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public void setEnums(String[] enums) {
		this.enums = enums;
	}

	public String[] getEnums() {
		return enums;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}

	public void setShows(String[] shows) {
		this.shows = shows;
	}

	public String[] getShows() {
		return shows;
	}

	public void setAffet(String affet) {
		this.affet = affet;
	}

	public String getAffet() {
		return affet;
	}
}
