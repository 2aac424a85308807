/*
 * Holds one remote call's outcome: an integer code, an optional string value, and a message built
 * up in a StringBuilder. It converts to and from a JSON object. append and appendln create the
 * builder on first use and add CRLF line endings. getMessage and toJSON drop a trailing CRLF.
 * setInfo resets every field before reading the keys, so a missing key leaves the default.
 */
package net.milalin.remoting;

import net.sf.json.JSONObject;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;

public class Result implements ResultInterface {
	/**
	 * Stays -1 until a code is set, and setInfo resets it to -1 again.
	 */
	int code = -1;
	String value;
	/**
	 * Null until a message is set or appended; getMessage reports null as "".
	 */
	StringBuilder sb;
	private boolean loginClient;

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void setCode(int code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value + "";
	}

	public void setValue(long value) {
		this.value = value + "";
	}

	/**
	 * Booleans are stored as "1" or "0".
	 */
	public void setValue(boolean value) {
		if (value) {
			this.value = "1";
		} else {
			this.value = "0";
		}
	}
	
	@Override
	public void setMessage(String message) {
		if (message != null) {
			sb = new StringBuilder(message);
		} else {
			sb = new StringBuilder();
		}
	}

	@Override
	public String getMessage() {
		String message = null;
		
		if (sb != null) {
			message = sb.toString();
			// Only one trailing CRLF is dropped, e.g. "a\r\nb\r\n" becomes "a\r\nb".
			if (message.endsWith("\r\n")) {
				message = message.substring(0, message.length() - 2);
			}
		} else {
			message = "";
		}
		
		return message;
	}

	@Override
	public MessageListener append(String message) {
		// Null or empty text is ignored and does not create the builder.
		if (message != null && !message.isEmpty()) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(message);
		}
		return this;
	}

	@Override
	public MessageListener appendln(String message) {
		if (message != null && !message.isEmpty()) {
			if (sb == null) {
				sb = new StringBuilder();
			}
			sb.append(message);
			// CRLF is added only when the text lacks one, so "x\r\n" is not doubled.
			if (message == null || message.isEmpty() || !message.endsWith("\r\n")) {
				sb.append("\r\n");
			}
		}
		return this;
	}
	
	@Override
	public MessageListener append(String format, String... args) {
		String msg = DataUtility.GetFormatString(format, args);
		if (msg != null) {
			append(msg.toString());
		}
		
		return this;
	}

	@Override
	public MessageListener appendln(String format, String... args) {
		append(format, args);
		
		// When the buffer already ends in CRLF, lastIndexOf equals length-2 and nothing is added.
		// After "ok" (length 2), lastIndexOf is -1 < 0, so CRLF is appended.
		if (sb != null && sb.lastIndexOf("\r\n") < (sb.length() - 2)) {
			sb.append("\r\n");
		}
		
		return this;
	}
	
	@Override
	public void setLoginClient(boolean loginClient) {
		this.loginClient = loginClient;
	}

	@Override
	public boolean isLoginClient() {
		return loginClient;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		json.put(JSON_CODE, getCode() + "");
		
		String value = getValue();
		if (value != null) {
			json.put(JSON_VALUE, value);
		}
		
		String message = getMessage();
		// getMessage never returns null, so the message key is always written, possibly empty.
		if (message != null) {
			if (message.endsWith("\r\n")) {
				message = message.substring(0, message.length() - 2);
			}
			json.put(JSON_MESSAGE, message);
		}
		
		return json;
	}
	
	@Override
	public void setInfo(JSONObject json) {
		if (json == null) {
			return;
		}
		
		// Clears earlier state so keys absent from this JSON don't keep old values.
		setCode(-1);
		setValue(null);
		setMessage(null);
		
		if (json.containsKey(JSON_CODE)) {
			setCode(json.getInt(JSON_CODE));
		}
		if (json.containsKey(JSON_VALUE)) {
			setValue(json.getString(JSON_VALUE));
		}
		if (json.containsKey(JSON_MESSAGE)) {
			setMessage(json.getString(JSON_MESSAGE));
		}
	}
}
