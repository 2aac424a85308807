package net.milalin.object;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parameters of object.
 * 
 */
public class ObjectParameters implements CommandParameters {

	/** parameters table of the request */
	Hashtable<String, String> parameters;

	/**
	 * constructor.
	 * 
	 * @param parameters
	 *            Request parameters.
	 */
	public ObjectParameters(Hashtable<String, String> parameters) {
		setParameters(parameters);
	}

	/**
	 * Sets parameters.
	 * 
	 * @param parameters
	 *            Parameters.
	 */
	public void setParameters(Hashtable<String, String> parameters) {

		// A null table is replaced by an empty one, so lookups and keys() work on a table. A
		// non-null table is kept as given, so later changes by the caller show through.
		if (parameters != null) {
			this.parameters = parameters;
		} else {
			this.parameters = new Hashtable<String, String>();
		}
	}

	/**
	 * Gets parameter.
	 * 
	 * @param key
	 *            Parameter key.
	 * @return The value of the parameter named key.
	 */
	@Override
	public String getParameter(String key) {
		// A null key returns null instead of reaching Hashtable.get, which throws on null keys.
		if (this.parameters != null && key != null) {
			return this.parameters.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Gets parameter value.
	 * 
	 * @param key
	 *            Parameter key.
	 * @return The value of the parameter named key.
	 */
	@Override
	public String[] getParameterValues(String key) {
		return null;
	}

	/**
	 * Gets keys.
	 * 
	 * @return Keys.
	 */
	@Override
	public Enumeration<String> keys() {
		if (this.parameters != null) {
			return this.parameters.keys();
		} else {
			return null;
		}
	}

}
