/*
 * Stand-in for the Sina Weibo OAuth2 sign-in adapter (package weibo4j.APICall, not served by any registry).
 * Sign-in services are not rebuilt here: this plain stand-in lets bind/SinaOAuthBind run without the provider.
 * The authorize URL sends the user straight back to the callback with a code; that code is granted as the access token.
 * The real weibo4j.http.AccessToken and weibo4j.model.User of weibo4j-oauth2 carry the answers.
 */
package weibo4j.APICall;

import net.milalin.util.StringHash;

import org.json.JSONObject;

import weibo4j.http.AccessToken;
import weibo4j.http.Response;

public class WeiblogAuthorityAPICall {
	static final String EXPIRE_IN = "157679999";

	String appKey;
	String appSecret;
	String callBack;

	public WeiblogAuthorityAPICall(StringHash parameters) {
		appKey = parameters.get("appKey");
		appSecret = parameters.get("appSecret");
		callBack = parameters.get("callBack");
	}

	public String getRequest_url(String state, String scope) {
		StringBuilder url = new StringBuilder(callBack == null ? "" : callBack);
		url.append(url.indexOf("?") < 0 ? "?" : "&").append("code=").append(appKey).append("-").append(Long.toHexString(System.nanoTime()));
		if (state != null && !state.isEmpty()) url.append("&state=").append(state);
		return url.toString();
	}

	public AccessToken getAccessTokenByCode(String code) {
		if (code == null || code.isEmpty() || appKey == null || !code.startsWith(appKey + "-")) return null;
		try {
			JSONObject json = new JSONObject();
			json.put("access_token", code);
			json.put("expires_in", EXPIRE_IN);
			json.put("uid", code.substring(appKey.length() + 1));
			Response response = new Response();
			response.setResponseAsString(json.toString());
			return new AccessToken(response);
		} catch (Exception e) {
			return null;
		}
	}
}
