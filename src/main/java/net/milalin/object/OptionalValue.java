package net.milalin.object;

/**
 * One value a property type offers for selection: its name and its value.
 */
public class OptionalValue {
	private String name;
	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
