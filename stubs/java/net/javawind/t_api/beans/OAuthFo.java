/*
 * Stand-in for the Tencent Weibo SDK's token pair (package net.javawind.t_api, not served by any registry).
 */
package net.javawind.t_api.beans;

public class OAuthFo {
	String oauth_token;
	String oauth_token_secret;
	String request_url;

	public OAuthFo(String oauth_token, String oauth_token_secret, String request_url) {
		this.oauth_token = oauth_token;
		this.oauth_token_secret = oauth_token_secret;
		this.request_url = request_url;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public String getRequest_url() {
		return request_url;
	}
}
