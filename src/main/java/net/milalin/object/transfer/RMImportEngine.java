/*
 * Implements the import engine on top of a remote object service. _initial creates that service
 * from the class name the target object provides, and setInfo and addInfo send the record, merged
 * over the extra parameters, together with the host's access token and login address. A result
 * code of 0 counts as success; any other code shows the result's message.
 */
package net.milalin.object.transfer;

import net.milalin.object.TObject;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.system.Credentials;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class RMImportEngine extends ImportEngine {
	
	/**
	 * Set only by _initial; while it is null, every write fails.
	 */
	private ObjectRm objectRm;

	@Override
	protected boolean _initial() {
		// setObject must be called before initial, because the service class name comes from the
		// target object.
		if (getObject() == null) {
			foregroundMessage(getLocaleObjectString("message.error.objectNotFound"));
			return false;
		}
		String className = getObject().getObjectRmClass();
		if (className == null || className.isEmpty()) {
			return false;
		}
		// The instance is accepted only if it implements ObjectRm; any other class gives false.
		Object object = getHost().makeInstance(className);
		if (object != null && object instanceof ObjectRm) {
			this.objectRm = (ObjectRm) object;
			return true;
		}
		return false;
	}

	@Override
	protected boolean setInfo(TObject tobject, long id, StringHash info,
			StringHash parameters) {
		if (getHost() == null || tobject == null || id == 0 || info == null) {
			return false;
		}
		if (objectRm == null) {
			return false;
		}
		boolean r = false;
		Credentials credentials = getHost().getCredentials();
		if (credentials != null) {
			StringHash sh = null;
			// The parameters are copied and the record is laid over them, so record values win
			// when keys collide and the caller's map is left unchanged.
			if (parameters != null) {
				sh = parameters.getCopy();
			} else {
				sh = new StringHash();
			}
			sh.putAll(info);
			// With no credentials the call is not made and the result is false.
			Result result = objectRm.setInfo(credentials.getAccessTokenCode(), DataUtility.LongToIp(credentials.getLoginIp()), sh);
			if (result != null) {
				if (result.getCode() == 0) {
					r = true;
				} else {
					foregroundMessage(result.getMessage());
				}
			}
		}
		return r;
	}

	@Override
	protected long addInfo(TObject tobject, StringHash info,
			StringHash parameters) {
		if (getHost() == null || tobject == null || info == null) {
			return 0;
		}
		if (objectRm == null) {
			return 0;
		}
		long id = 0;
		Credentials credentials = getHost().getCredentials();
		if (credentials != null) {
			StringHash sh = null;
			if (parameters != null) {
				sh = parameters.getCopy();
			} else {
				sh = new StringHash();
			}
			sh.putAll(info);
			Result result = objectRm.addInfo(credentials.getAccessTokenCode(), DataUtility.LongToIp(credentials.getLoginIp()), sh);
			if (result != null) {
				if (result.getCode() == 0) {
					String value = result.getValue();
					if (value != null && !value.isEmpty()) {
						id = DataUtility.StringToLong(value);
						// When the returned value does not parse to a nonzero number, the text
						// after the first "=" is tried instead; for example "id=42" gives 42,
						// while a value with no "=" leaves the id at 0.
						if (id == 0) {
							int index = value.indexOf("=");
							if (index > 0) {
								id = DataUtility.StringToLong(value.substring(index + 1));
							}
						}
					}
				} else {
					foregroundMessage(result.getMessage());
				}
			}
		}
		return id;
	}

}
