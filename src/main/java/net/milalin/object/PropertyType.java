package net.milalin.object;

/**
 * Plain holder for a property type's name, local name, hint, parse, format, optional values and
 * edit flag. The setters store exactly what is passed, including null, and the array is kept as
 * given.
 */
public class PropertyType {

	private String name;
	private String localName;
	private String hint;
	private String parse;
	private String format;
	private OptionalValue[] optionalValues;
	private boolean forbidEdit;

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param localName
	 *            the localName to set
	 */
	public void setLocalName(String localName) {
		this.localName = localName;
	}

	/**
	 * @return the localName
	 */
	public String getLocalName() {
		return localName;
	}

	/**
	 * @param parse
	 *            the parse to set
	 */
	public void setParse(String parse) {
		this.parse = parse;
	}

	/**
	 * @return the parse
	 */
	public String getParse() {
		return parse;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * @param optionalValues
	 *            the optionalValues to set
	 */
	public void setOptionalValues(OptionalValue[] optionalValues) {
		this.optionalValues = optionalValues;
	}

	/**
	 * @return the optionalValues
	 */
	public OptionalValue[] getOptionalValues() {
		return optionalValues;
	}

	/**
	 * @param hint
	 *            the hint to set
	 */
	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * @return the hint
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * @param forbidEdit
	 *            the forbidEdit to set
	 */
	public void setForbidEdit(boolean forbidEdit) {
		this.forbidEdit = forbidEdit;
	}

	/**
	 * @return the forbidEdit
	 */
	public boolean isForbidEdit() {
		return forbidEdit;
	}

}
