/*
 * Stand-in for the Tencent Weibo SDK's OAuth1 credentials (package net.javawind.t_api, not served by any registry).
 */
package net.javawind.t_api.beans;

public class OAuth {
	String oauth_consumer_key;
	String oauth_consumer_secret;
	String oauth_callback;
	String oauth_token;
	String oauth_token_secret;

	public void setOauth_consumer_key(String oauth_consumer_key) {
		this.oauth_consumer_key = oauth_consumer_key;
	}

	public void setOauth_consumer_secret(String oauth_consumer_secret) {
		this.oauth_consumer_secret = oauth_consumer_secret;
	}

	public void setOauth_callback(String oauth_callback) {
		this.oauth_callback = oauth_callback;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}
}
