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
			// every field that weibo4j.model.User reads from a users/show answer
			long id = accessToken.hashCode() & 0x7fffffff;
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("idstr", String.valueOf(id));
			json.put("screen_name", "sina_" + accessToken);
			json.put("name", "sina_" + accessToken);
			json.put("gender", "n");
			for (String key : new String[] { "location", "description", "url", "profile_image_url", "profile_url", "domain",
					"weihao", "avatar_large", "verified_reason", "lang" }) {
				json.put(key, "");
			}
			for (String key : new String[] { "province", "city", "followers_count", "friends_count", "favourites_count",
					"statuses_count", "verified_type", "online_status", "bi_followers_count" }) {
				json.put(key, 0);
			}
			for (String key : new String[] { "following", "allow_all_act_msg", "geo_enabled", "verified", "allow_all_comment",
					"follow_me" }) {
				json.put(key, false);
			}
			json.put("created_at", "Thu Jan 01 00:00:00 +0000 2015");
			return new User(json);
		} catch (Exception e) {
			return null;
		}
	}
}
