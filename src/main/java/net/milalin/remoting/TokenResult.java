/*
 * Carries a token together with a result code and an accumulated message, plus optional auto-login
 * data and the user's MyInfo, for returning login outcomes. Messages build up through the append
 * methods into a lazily created buffer. toJSON starts from MyInfo's JSON and adds the token,
 * auto-login, code and message keys on top. setInfo reverses this: it resets every field and then
 * reads back whichever keys are present, including the token and MyInfo.
 */
package net.milalin.remoting;

import net.sf.json.JSONObject;
import net.milalin.system.MessageListener;
import net.milalin.system.Token;
import net.milalin.util.DataUtility;

public class TokenResult extends Token implements ResultInterface {
	public static final String JSON_TOKEN_CODE = "tokenCode";
	public static final String JSON_TOKEN_SECRET = "tokenSecret";
	public static final String JSON_AUTO_LOGIN_CODE = "autoLoginCode";
	public static final String JSON_AUTO_LOGIN_SECRET = "autoLoginSecret";
	public static final String JSON_AUTO_LOGIN_TIME = "autoLoginTime";
	private int code;
	/**
	 * Created on the first non-null append; while it is null, getMessage returns an empty string.
	 */
	private StringBuilder sb;
	private String autoLoginCode;
	private String autoLoginSecret;
	private long autoLoginTime;
	private MyInfo my;
	
	/**
	 * Passed to MyInfo.toJSON to decide how the user data is written.
	 */
	private boolean loginClient;
	
	public TokenResult () {}
	
	public TokenResult(String tokenCode, String tokenSecret) {
		super(tokenCode, tokenSecret);
	}
	
	/**
	 * A null token is ignored, leaving the current code and secret unchanged.
	 */
	public void setToken(Token token) {
		if (token == null) return;
		setTokenCode(token.getTokenCode());
		setTokenSecret(token.getTokenSecret());
	}
	
	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
	
	public MessageListener append(String value) {
		if (value != null) {
	        if (sb == null) sb = new StringBuilder();
		    sb.append(value);
		}
	    return this;
	}

	public MessageListener appendln(String value) {
		// Each line ends with "\r\n", and toJSON strips one such ending from the message.
		this.append(value).append("\r\n");
		return this;
	}

	/**
	 * The text is formatted by DataUtility.GetFormatString; a null result appends nothing.
	 */
	public MessageListener append(String format, String... params) {
    	String value = DataUtility.GetFormatString(format, params);
    	if (value != null) append(value.toString());
	    return this;
	}
	
	public MessageListener appendln(String format, String... params) {
		return append(format, params).append("\r\n");
	}

	/**
	 * A null message resets the buffer to empty rather than null.
	 */
	public void setMessage(String message) {
		if (message != null) {
			this.sb = new StringBuilder(message);
		} else this.sb = new StringBuilder();
	}

	public String getMessage() {
		if (this.sb != null)
    	    return this.sb.toString();
        return "";
	}

	public void setAutoLoginCode(String autoLoginCode) {
		this.autoLoginCode = autoLoginCode;
	}

	public String getAutoLoginCode() {
		return this.autoLoginCode;
	}

	public void setAutoLoginSecret(String autoLoginSecret) {
		this.autoLoginSecret = autoLoginSecret;
	}

	public String getAutoLoginSecret() {
		return this.autoLoginSecret;
	}
	
	public void setAutoLoginTime(long autoLoginTime) {
		this.autoLoginTime = autoLoginTime;
	}
	
	public long getAutoLoginTime() {
		return this.autoLoginTime;
	}

	public MyInfo getMy() {
		return this.my;
	}

	public void setMy(MyInfo my) {
		this.my = my;
	}
	
	public void setLoginClient(boolean loginClient) {
		this.loginClient = loginClient;
	}
	
	public boolean isLoginClient() {
		return this.loginClient;
	}
	
	public JSONObject toJSON() {
		JSONObject jo = null;
    	MyInfo my = getMy();
		if (my != null) {
			jo = my.toJSON(this.isLoginClient());
		}
		// Token and auto-login keys are written after MyInfo's fields, so they replace any
		// same-named keys in its JSON.
		if (jo == null) jo = new JSONObject();
		String s = getTokenCode();
		if (s != null) jo.element(JSON_TOKEN_CODE, s);
		s = getTokenSecret();
		if (s != null)jo.element(JSON_TOKEN_SECRET, s);
		s = getAutoLoginCode();
		if (s != null) jo.element(JSON_AUTO_LOGIN_CODE, s);
		s = this.getAutoLoginSecret();
		if (s != null) jo.element(JSON_AUTO_LOGIN_SECRET, s);
		long autoLoginTime = getAutoLoginTime();
		// An autoLoginTime of zero is treated as unset and left out.
		if (autoLoginTime != 0) jo.element(JSON_AUTO_LOGIN_TIME, autoLoginTime);
		int code = getCode();
		// The code is stored as a string, for example "0"; setInfo reads it back with getInt.
		jo.element("code", code + "");
        String value = getMessage();
        if (value != null) {
        	// Only one trailing "\r\n" is removed, so "a\r\nb\r\n" becomes "a\r\nb".
        	if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            jo.element("message", value);
        }
        return jo;
	}
	
	public void setInfo(JSONObject info) {
        if (info == null) return;
        // Every field is reset first, so keys missing from info leave code -1, an empty message
        // and no auto-login data.
        setCode(-1);
        setMessage(null);
        setMy(null);
        setAutoLoginCode(null);
        setAutoLoginSecret(null);
        setAutoLoginTime(0);
        if (info.containsKey("code")) this.setCode(info.getInt("code"));
        if (info.containsKey("message")) this.setMessage(info.getString("message"));
        if (info.containsKey("autoLoginCode")) this.setAutoLoginCode(info.getString("autoLoginCode"));
        if (info.containsKey("autoLoginSecret")) this.setAutoLoginSecret(info.getString("autoLoginSecret"));
        if (info.containsKey("autoLoginTime")) this.setAutoLoginTime(info.getLong("autoLoginTime"));
        // A fresh Token is filled from the JSON and copied in, so any absent key takes the value a
        // new Token holds.
        Token token = new Token();
        if (info.containsKey(JSON_TOKEN_CODE)) token.setTokenCode(info.getString(JSON_TOKEN_CODE));
        if (info.containsKey(JSON_TOKEN_SECRET)) token.setTokenSecret(info.getString(JSON_TOKEN_SECRET));
        this.setToken(token);
        // MyInfo fills itself from the same JSON object.
        MyInfo my = MyInfo.BuildMyInfo();
        if (my != null) my.setInfo(info);
        this.setMy(my);
    }
}
