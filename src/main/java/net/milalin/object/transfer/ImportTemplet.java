/*
 * Loads an import template from a properties file and sorts its entries into an object name, an
 * import class name, field mappings, per-field formats and the remaining free parameters.
 * Inport.checkTransferInfo later uses the field and format maps to rename incoming columns and
 * convert their values. Instances are built only through GetImportTemplet.
 */
package net.milalin.object.transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ImportTemplet {

	/**
	 * Field-mapping keys keep this prefix in the fields map; for example, the key "property.birth"
	 * maps the input column birth to the value's field name.
	 */
	public static final String KEY_PREFIX_PROPERTY = "property.";
	/**
	 * A format key is the full field-mapping key plus this suffix, such as
	 * "property.birth.format", and it is stored under that full key in formats.
	 */
	public static final String KEY_SUFFIX_FORMAT = ".format";
	private static final String KEY_CLASS = "class";
	private String objectName;
	private String importClass;
	private StringHash templateParameters;
	private StringHash fields;
	private StringHash formats;

	private ImportTemplet() {
	}

	public static ImportTemplet GetImportTemplet(Host host, File templetFile,
			MessageListener listener) {
		if (host == null || templetFile == null) {
			return null;
		}
		// A file that cannot be opened gives null.
		FileInputStream ins = null;
		try {
			ins = new FileInputStream(templetFile);
		} catch (IOException e) {
			if (listener != null) {
				listener.appendln(host.getLocaleString("message.import.error.file"));
			}
		}
		if (ins == null) {
			return null;
		}
		ImportTemplet importTemplet = new ImportTemplet();
		Properties properties = new Properties();
		// A load failure is reported but not fatal: the template is still returned, built from
		// whatever entries were loaded.
		try {
			properties.load(new BufferedInputStream(ins));
		} catch (IOException e) {
			if (listener != null) {
				listener.appendln(host.getLocaleString("message.import.error.file"));
			}
		}
		StringHash templateParameters = new StringHash();
		StringHash fields = new StringHash();
		StringHash formats = new StringHash();
		Iterator<Map.Entry<Object, Object>> entries = properties.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<Object, Object> entry = entries.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// Properties can hold non-String entries when filled through the Map interface, so
			// only String pairs are kept.
			if (key == null || !(key instanceof String) || value == null
					|| !(value instanceof String)) {
				continue;
			}
			if (key.equals("objectName")) {
				importTemplet.objectName = (String) value;
				continue;
			}
			if (key.equals(ImportTemplet.KEY_CLASS)) {
				importTemplet.importClass = (String) value;
				continue;
			}
			String k = (String) key;
			// A "property." key ending in ".format" goes to formats and any other "property." key
			// goes to fields, both under their full key. Every other key except objectName and
			// class becomes a template parameter.
			if (k.startsWith(KEY_PREFIX_PROPERTY)) {
				if (k.endsWith(KEY_SUFFIX_FORMAT)) {
					formats.put(k, (String) value);
				} else {
					fields.put(k, (String) value);
				}
				continue;
			}
			templateParameters.put(k, (String) value);
		}
		importTemplet.templateParameters = templateParameters;
		importTemplet.fields = fields;
		importTemplet.formats = formats;
		// The stream is closed only here; a failure to close is logged at level 4 and does not
		// stop the template from being returned.
		try {
			ins.close();
		} catch (IOException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("IOException when close template file![");
			sb.append(templetFile.getAbsolutePath());
			sb.append("] - ");
			if (e != null) {
				sb.append(e.getMessage());
			}
			host.backgroundMessage(4, sb.toString(), 1);
		}
		return importTemplet;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getImportClass() {
		return importClass;
	}

	public StringHash getTemplateParameters() {
		return this.templateParameters;
	}

	public String getTemplateParameter(String field) {
		if (templateParameters != null && field != null) {
			return templateParameters.get(field);
		}
		return null;
	}

	public StringHash getFields() {
		return this.fields;
	}

	public String getFields(String field) {
		if (fields != null && field != null) {
			return fields.get(field);
		}
		return null;
	}

	public StringHash getFormats() {
		return this.formats;
	}

	public String getFormat(String field) {
		if (formats != null && field != null) {
			return formats.get(field);
		}
		return null;
	}

}
