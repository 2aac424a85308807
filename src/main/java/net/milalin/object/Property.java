/*
 * Holds the metadata for one field of a configured object: its display item, variable type, parse
 * and format rules, defaults, size limits, access rights and enum choices. The three-argument
 * constructor reads each setting from a MilaLinProperties source under the key path
 * "property.<name>" and puts a fallback in place where a key is absent; the setters let callers
 * override settings afterwards. getLocaleValue turns a stored value into display text, either
 * through the enum entries or by looking up a referenced object's record through a Host. getCopy
 * builds a new instance whose enum entries are copied one by one.
 */
package net.milalin.object;

import java.util.Vector;

import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.Right;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Property {

	/**
	 * Prefix joined with the property name to form configuration and locale key paths, e.g. name
	 * "status" gives "property.status".
	 */
	public static final String KEY_PROPERTY = "property";

	// The object this property belongs to
	String objectName;

	/**
	 * Only read and written through getLocaleOff and setLocaleOff; neither constructor sets it, so
	 * it starts false.
	 */
	boolean localeOff;

	/**
	 * Set to true by the configuring constructor when the autoSelect key is missing; the name-only
	 * constructor leaves it false.
	 */
	boolean autoSelect;

    // the name is the unique value of a property
	String name;

	// The item is shown at every sitution
	String item;

	// The variable type
	String variable;

	// How to parse the parameter string
	String parse;

	/**
	 * Read from the parseCondition key and exposed through getParseCondition without being
	 * interpreted here.
	 */
	String parseCondition;

	// How to format value for read
	String readFormat;
	
	// How to format the value
	String format;

	/**
	 * Read from the editFormat key; unlike readFormat it has no fallback to format.
	 */
	String editFormat;

	// default value
	String defaultValue;

	/**
	 * Falls back to the property name, both in the configuring constructor and lazily in getValue.
	 */
	String value;

	/**
	 * Loaded from the configuration key named "command", not "commandName".
	 */
	String commandName;

	// The order of each property field
	String order;

	// The type of the input
	String input;

	// The identity of the property
	String identity;

	// The display size of the property
	int size;

	// Set max length only for string proprty
	int maxlength;

	// If true, forbid the data re-edit when update
	boolean forbidEdit;

	// If true, the field could not be null or empty
	boolean notnull;

	// Show the hint string for this property
	String hint;

	// The relative icon file name for the property
	String icon;

	// Security could be used to read this property
	public int readSecurity;

	// Security could be used to edit this property
	public int editSecurity;

	// Read right for the property
	public int readRight;

	// Edit right for the property
	public int editRight;

	// The enums values for this property
	EnumValue[] enums;

	// internationalize property name
	private String localeName;

	/**
	 * Set from the notrecord key; it has no setter, and getCopy is the only other place that
	 * assigns it.
	 */
	private boolean notRecord;

	/**
	 * Creates a bare property with only the name set; every other field keeps its Java default, so
	 * autoSelect is false and readRight and editRight are 0 rather than the 2 and 8 the
	 * configuring constructor falls back to.
	 */
	public Property(String name) {
		this.setName(name);
	}

	/**
	 * Loads each setting for propertyName from the object's configuration under
	 * "property.<propertyName>"; with a null source only objectName and name are set.
	 */
	public Property(String objectName, String propertyName, MilaLinProperties xp) {
		this.objectName = objectName;
		String mypath = KEY_PROPERTY + "." + propertyName;
		this.setName(propertyName);

		if (xp == null)
			return;

		// The item name
		this.item = xp.getObjectProperty(objectName, mypath, "item");
		if (this.item == null)
			this.item = propertyName;

		// The variable code
		this.variable = xp.getObjectProperty(objectName, mypath, "variable");
		if (this.variable == null)
			this.variable = "string";

		// The value
		this.value = xp.getObjectProperty(objectName, mypath, "value");
		if (this.value == null)
			this.value = propertyName;

		// How to parse the parameter string
		this.parse = xp.getObjectProperty(objectName, mypath, "parse");
		if (this.parse == null)
			this.parse = "string";

		// Any parse string containing "enum" loads the property's child entries as enum choices,
		// in the order the source returns them.
		if (this.parse.indexOf("enum") >= 0) {
			Vector<String> v_enums = xp.getObjectProperties(objectName, mypath);
			if (v_enums != null) {
				int len_enum = v_enums.size();
				enums = new EnumValue[len_enum];
				for (int i = 0; i < len_enum; i++) {
					String enum_name = v_enums.get(i);

					String key = mypath + "." + enum_name;
					String enum_value = xp.getObjectProperty(objectName, key, "value");
					if (enum_value == null)
						enum_value = enum_name;

					String strDefault = xp.getObjectProperty(objectName, key, "default");
					// Entries flagged default are combined: the first sets defaultValue, and later
					// ones are OR-ed in as integers, e.g. defaults "1" and "4" give "5".
					if (DataUtility.StringToBoolean(strDefault)) {
						if (this.defaultValue == null)
							this.defaultValue = enum_value;
						else {
							int lastEV = DataUtility.StringToInt(this.defaultValue);
							int orEV = DataUtility.StringToInt(enum_value);

							this.defaultValue = "" + (lastEV | orEV);
						}
					}

					// variable is already resolved at this point, so each entry receives the
					// configured type, or "string" when none is configured.
					enums[i] = new EnumValue(objectName, propertyName, variable, enum_name, enum_value);
				}
			}
		}

		this.parseCondition = xp.getObjectProperty(objectName, mypath, "parseCondition");

		this.commandName = xp.getObjectProperty(objectName, mypath, "command");

		// The format (also used for read if readFormat is null)
		this.format = xp.getObjectProperty(objectName, mypath, "format");
		this.editFormat = xp.getObjectProperty(objectName, mypath, "editFormat");

		this.order = xp.getObjectProperty(objectName, mypath, "order");
		this.input = xp.getObjectProperty(objectName, mypath, "input");
		this.identity = xp.getObjectProperty(objectName, mypath, "identity");

		// The trigger property and field
		this.triggerProperty = xp.getObjectProperty(objectName, mypath, "triggerProperty");
		this.triggerField = xp.getObjectProperty(objectName, mypath, "triggerField");

		// The format for read
		this.readFormat = xp.getObjectProperty(objectName, mypath, "readFormat");
		// readFormat falls back to format when it is not configured.
		if (this.readFormat == null)
			this.readFormat = this.format;

		// The default value
		String propDefault = xp.getObjectProperty(objectName, mypath, "default");
		// An explicit default key overrides any default built from the enum entries above.
		if (propDefault != null)
			this.defaultValue = propDefault;

		// hint for property
		this.hint = xp.getObjectProperty(objectName, mypath, "hint");

		// The maxlength (for string)
		this.maxlength = DataUtility.StringToInt(xp.getObjectProperty(objectName, mypath, "maxlength"));

		// The size (for string edit)
		this.size = DataUtility.StringToInt(xp.getObjectProperty(objectName, mypath, "size"));
		// A size that is missing or below 1 becomes 40.
		if (this.size < 1)
			this.size = 40;

		// Forbid to edit
		this.forbidEdit = DataUtility.StringToBoolean(xp.getObjectProperty(objectName, mypath, "forbidEdit"));

		// The property value must not be null
		this.notnull = DataUtility.StringToBoolean(xp.getObjectProperty(objectName, mypath, "notnull"));

		this.icon = xp.getObjectProperty(objectName, mypath, "icon");

		String righttype = xp.getObjectProperty(objectName, mypath, "readright");
		this.readRight = Right.GetRight(righttype);
		// Right.GetRight returning 0 is treated as unset, so the read right falls back to 2 here
		// and the edit right to 8 below.
		if (this.readRight == 0)
			this.readRight = 2;

		righttype = xp.getObjectProperty(objectName, mypath, "editright");
		this.editRight = Right.GetRight(righttype);
		if (this.editRight == 0)
			this.editRight = 8;

		// The security levels have no fallback; GetSecurity's result is stored as-is.
		String usertype = xp.getObjectProperty(objectName, mypath, "readuser");
		this.readSecurity = Right.GetSecurity(usertype);

		usertype = xp.getObjectProperty(objectName, mypath, "edituser");
		this.editSecurity = Right.GetSecurity(usertype);

		String autoSel = xp.getObjectProperty(objectName, mypath, "autoSelect");
		// autoSelect is on unless the key is present and does not convert to true.
		if (autoSel == null)
			autoSel = "true";
		this.autoSelect = DataUtility.StringToBoolean(autoSel);

		String notRecord = xp.getObjectProperty(objectName, mypath, "notrecord");
		this.notRecord = DataUtility.StringToBoolean(notRecord);
	}

	public boolean getAutoSelect() {
		return autoSelect;
	}

	public void setAutoSelect(boolean autoSelect) {
		this.autoSelect = autoSelect;
	}

	// Return the name of the owning object
	public String getObjectName() {
		return objectName;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Fills a null value with the name on first read, so after setValue(null) this returns the
	 * name.
	 */
	public String getValue() {
		if (this.value == null) {
			this.value = this.name;
		}
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getItem() {
		return this.item;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public String getCommandName() {
		return this.commandName;
	}

	// internationalize property name
	public void setLocaleName(String localeName) {
		this.localeName = localeName;
	}

	/**
	 * Resolves the locale string for "property.<name>" under objectName and caches it; a null
	 * result is not cached, so the lookup repeats on the next call, and setLocaleName can pre-empt
	 * the lookup entirely.
	 */
	public String getLocaleName(LocaleManager localeManager) {
		if (this.localeName == null) {
			this.localeName = localeManager.getObjectString(this.objectName, KEY_PROPERTY + "." + this.name);
		}
		return this.localeName;
	}

	/**
	 * Looks up "property.<name>_hint" on every call without caching.
	 */
	public String getLocaleHint(LocaleManager localeManager) {
		return localeManager.getObjectString(this.objectName, KEY_PROPERTY + "." + this.name + "_hint");
	}

	/**
	 * Turns a stored value into display text according to parse; the value comes back unchanged
	 * when host or value is null, parse is empty, or no match is found.
	 */
	public String getLocaleValue(Host host, LocaleManager localeManager, String value, StringHash info) {
		if (host == null || value == null)
			return value;

		String parse = this.getParse();
		if (parse == null || parse.length() <= 0)
			return value;

		// Only a parse of exactly "enum" is matched here.
		if (parse.equals("enum")) {
			EnumValue[] enums = this.getEnums();
			if (enums != null && enums.length > 0) {
				for (EnumValue ev : enums) {
					if (ev == null)
						continue;

					String v = ev.getValue();
					// Entry values written with a 0x prefix are passed through StringToInt and
					// compared in their decimal form.
					if (v != null && v.startsWith("0x"))
						v = "" + DataUtility.StringToInt(v);

					if (value.equals(v)) {
						return ev.getDisplayValue(localeManager);
					}
				}
			}

			return value;
		} else if (parse.startsWith("object:")) {
			// Drops the 7-character "object:" prefix, so "object:Customer" names the Customer
			// object.
			String objectName = parse.substring(7);
			// A "this.<field>" target is resolved from the current record, e.g. "object:this.kind"
			// uses info.get("kind") as the object name; without info the literal "this.kind" is
			// looked up.
			if (objectName != null && objectName.startsWith("this.")) {
				String objectField = objectName.substring(5);
				if (info != null && objectField != null && objectField.length() > 0) {
					objectName = info.get(objectField);
				}
			}

			TObject parseObject = host.getObject(objectName);

			// The value is parsed as a record id, and that record's name-identity field becomes
			// the display text; a missing object, identity or record falls through to the raw
			// value.
			if (parseObject != null && parseObject.getNameIdentity() != null) {
				long id = DataUtility.StringToLong(value);
				StringHash parseInfo = host.getInfo(parseObject, id);
				if (parseInfo != null) {
					return parseInfo.get(parseObject.getNameIdentity());
				}
			}
		}
		return value;
	}

	public String getVariable() {
		return this.variable;
	}

	public String getParse() {
		return this.parse;
	}

	public String getParseCondition() {
		return this.parseCondition;
	}

	public String getIcon() {
		return this.icon;
	}

	public void setParse(String parse) {
		this.parse = parse;
	}

	public void setParseCondition(String parseCondition) {
		this.parseCondition = parseCondition;
	}

	public String getFormat() {
		return this.format;
	}

	public String getReadFormat() {
		return this.readFormat;
	}

	public String getTriggerProperty() {
		return this.triggerProperty;
	}

	public String getTriggerField() {
		return this.triggerField;
	}

	public int getMaxlength() {
		return this.maxlength;
	}

	public int getSize() {
		return this.size;
	}

	public boolean getForbidEdit() {
		return this.forbidEdit;
	}

	public boolean getNotnull() {
		return this.notnull;
	}

	public String getHint() {
		return this.hint;
	}

	public boolean getLocaleOff() {
		return localeOff;
	}

	public void setLocaleOff(boolean localeOff) {
		this.localeOff = localeOff;
	}

	public EnumValue[] getEnums() {
		return enums;
	}

	public void setEnums(EnumValue[] enums) {
		this.enums = enums;
	}

	public int getEditRight() {
		return editRight;
	}

	public void setEditRight(int editRight) {
		this.editRight = editRight;
	}

	public int getEditSecurity() {
		return editSecurity;
	}

	public void setEditSecurity(int editSecurity) {
		this.editSecurity = editSecurity;
	}

	public int getReadRight() {
		return readRight;
	}

	public void setReadRight(int readRight) {
		this.readRight = readRight;
	}

	public int getReadSecurity() {
		return readSecurity;
	}

	public void setReadSecurity(int readSecurity) {
		this.readSecurity = readSecurity;
	}

	// Set & get methods
	public void setReadFormat(String readFormat) {
		this.readFormat = readFormat;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public void setForbidEdit(boolean forbiddenEdit) {
		this.forbidEdit = forbiddenEdit;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public void setMaxlength(int maxlength) {
		this.maxlength = maxlength;
	}

	/**
	 * Ignores null, so a null argument leaves the current name in place.
	 */
	public void setName(String name) {
		if (name != null) {
			this.name = name;
		}
	}

	public void setNotnull(boolean notnull) {
		this.notnull = notnull;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public void setSize(int size) {
		this.size = size;
	}

	// for trigger
	String triggerProperty;

	/**
	 * Paired with triggerProperty; both are read from same-named keys in the configuring
	 * constructor.
	 */
	String triggerField;

	public void setTriggerField(String triggerField) {
		this.triggerField = triggerField;
	}

	public void setTriggerProperty(String triggerProperty) {
		this.triggerProperty = triggerProperty;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getInput() {
		return input;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String getEditFormat() {
		return editFormat;
	}

	public void setEditFormat(String editFormat) {
		this.editFormat = editFormat;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public boolean isNotRecord() {
		return notRecord;
	}

	/**
	 * Copies every configured field into a new instance; localeName is not copied, so the copy
	 * resolves it again on its first getLocaleName call.
	 */
	public Property getCopy() {
		Property property = new Property(this.name);
		property.objectName = this.objectName;
		property.localeOff = this.localeOff;
		property.autoSelect = this.autoSelect;
		property.item = this.item;
		property.variable = this.variable;
		property.parse = this.parse;
		property.parseCondition = this.parseCondition;
		property.readFormat = this.readFormat;
		property.format = this.format;
		property.editFormat = this.editFormat;
		property.defaultValue = this.defaultValue;
		property.value = this.value;
		property.commandName = this.commandName;
		property.triggerProperty = this.triggerProperty;
		property.triggerField = this.triggerField;
		property.order = this.order;
		property.input = this.input;
		property.identity = this.identity;
		property.size = this.size;
		property.maxlength = this.maxlength;
		property.forbidEdit = this.forbidEdit;
		property.notnull = this.notnull;
		property.hint = this.hint;
		property.icon = this.icon;
		property.readSecurity = this.readSecurity;
		property.editSecurity = this.editSecurity;
		property.readRight = this.readRight;
		property.editRight = this.editRight;
		property.notRecord = this.notRecord;
		
		// Builds a new array filled with each entry's getCopy result; null slots stay null, and an
		// empty array leaves the copy's enums null.
		if (this.enums != null && this.enums.length > 0) {
			int evSize = this.enums.length;
			EnumValue[] evs = new EnumValue[evSize];
			for (int i=0; i<evSize; i++) {
				if (this.enums[i] != null) {
					evs[i] = this.enums[i].getCopy();
				}
			}
			property.setEnums(evs);
		}
		
		return property;
	}
}
