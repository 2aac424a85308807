package net.milalin.remoting;

import net.sf.json.JSONObject;
import net.milalin.system.MessageListener;

/**
 * Contract for remoting results. Codes reuse HTTP status numbers where one fits, but success is 0,
 * not 200.
 */
public interface ResultInterface extends MessageListener {	
	/* Result Code */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR_REQUEST = 400;
	public static final int RESULT_ERROR_UNLOGIN = 401;
	public static final int RESULT_ERROR_NORIGHT = 403;
	public static final int RESULT_ERROR_NOTFOUND = 404;
	public static final int RESULT_ERROR_EXPIRE = 408;
	public static final int RESULT_ERROR_EXECUTE = 417;
	public static final int RESULT_ERROR_UNREGISTER = 418;
	public static final int RESULT_ERROR_PARAM = 419;
	public static final int RESULT_ERROR_DEVICE = 491;
	public static final int RESULT_ERROR_UPDATE_CLIENT = 499;
	public static final int RESULT_ERROR_INSIDE = 500;
	public static final int RESULT_ERROR_VERSION = 505;
	public static final int RESULT_ERROR_BUSY = 506;
	public static final int RESULT_ERROR_NOTINIT = 901;
	/* End Result Code */
	
	public static final String JSON_CODE = "code";
	public static final String JSON_VALUE = "value";
	public static final String JSON_MESSAGE = "message";
	
	/**
	 * Get result code
	 * @return Error code
	 */
	public int getCode();
	
	/**
	 * Set result code
	 * @param code Error code
	 */
	public void setCode(int code);
	
	/**
	 * Set as login client
	 * @param loginClient To login only or not
	 */
	public void setLoginClient(boolean loginClient);
	
	/**
	 * Validate is login client ?
	 * @return true for client only or not
	 */
	public boolean isLoginClient();
	
	/**
	 * Message is always present, possibly empty; value appears only when set.
	 */
	public JSONObject toJSON();
	
	/**
	 * Replaces code, value and message with what json holds, defaulting missing keys.
	 */
	public void setInfo(JSONObject json);
}
