/*
 * Stand-in for the Sina Weibo user adapter (package weibo4j.APICall, not served by any registry).
 * Sign-in services are not rebuilt here: the user of an access token is named after the token, gender unknown.
 */
package weibo4j.APICall;

import org.json.JSONObject;

import weibo4j.model.User;

public class SinaWeiBlogAPIUserOp {
	String accessToken;

	public SinaWeiBlogAPIUserOp(String accessToken) {
		this.accessToken = accessToken;
	}

	public User showUser() {
		if (accessToken == null || accessToken.isEmpty()) return null;
		try {
			JSONObject json = new JSONObject();
			json.put("id", accessToken.hashCode() & 0x7fffffff);
			json.put("screen_name", "sina_" + accessToken);
			json.put("gender", "n");
			return new User(json);
		} catch (Exception e) {
			return null;
		}
	}
}
