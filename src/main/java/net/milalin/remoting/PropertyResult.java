package net.milalin.remoting;

/**
 * Definition of an object for a client: versions, the id, code and name fields, one Attribute per
 * property and one Mission per command. Object name and resource version come from ObjectResult.
 */
public class PropertyResult extends ObjectResult {
	private String version;
	private String idField;
	private String codeField;
	private String nameField;
	private Attribute[] attributes;
	private Mission[] missions;

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}

	public String getIdField() {
		return idField;
	}

	public void setCodeField(String codeField) {
		this.codeField = codeField;
	}

	public String getCodeField() {
		return codeField;
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public String getNameField() {
		return nameField;
	}

	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	public Attribute[] getAttributes() {
		return attributes;
	}

	public void setMissions(Mission[] missions) {
		this.missions = missions;
	}

	public Mission[] getMissions() {
		return missions;
	}
}
