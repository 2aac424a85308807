/*
 * Stand-in for the Tencent Weibo OAuth1 sign-in adapter (package net.javawind.t_api, not served by any registry).
 * Sign-in services are not rebuilt here: this plain stand-in lets bind/TWeiboOAuthBind run without the provider.
 * The request URL sends the user straight back to the callback with a verifier; a verifier that belongs to the
 * request token is exchanged for an access pair.
 */
package net.javawind.t_api.apps;

import net.javawind.t_api.beans.OAuthFo;
import net.milalin.util.StringHash;

public class TWeiblogAuthorityAPICall {
	String appKey;
	String appSecret;
	String callBack;

	public TWeiblogAuthorityAPICall(StringHash parameters) throws Exception {
		appKey = parameters.get("appKey");
		appSecret = parameters.get("appSecret");
		callBack = parameters.get("callBack");
		if (appKey == null || appKey.isEmpty()) throw new Exception("appKey is null");
	}

	public OAuthFo getRequestUrl() {
		String token = appKey + "-" + Long.toHexString(System.nanoTime());
		String secret = Integer.toHexString((token + appSecret).hashCode());
		StringBuilder url = new StringBuilder(callBack == null ? "" : callBack);
		url.append(url.indexOf("?") < 0 ? "?" : "&").append("oauth_token=").append(token).append("&oauth_verifier=").append(secret);
		return new OAuthFo(token, secret, url.toString());
	}

	public OAuthFo getTWeiblogAccessTokenAndAccessTokenSecret(String verifier, String requestToken, String requestSecret) {
		if (verifier == null || requestToken == null || !verifier.equals(requestSecret)) return null;
		return new OAuthFo("access-" + requestToken, Integer.toHexString(("access-" + requestToken + appSecret).hashCode()), null);
	}
}
