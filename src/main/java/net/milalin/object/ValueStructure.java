package net.milalin.object;

/**
 * A shown name with its raw value, e.g. an enum's display text and value, or a chart type's
 * localized name and type code.
 */
public class ValueStructure {
	private String name;
	private String value;

	public ValueStructure(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
