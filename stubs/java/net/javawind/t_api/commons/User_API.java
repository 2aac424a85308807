/*
 * Stand-in for the Tencent Weibo SDK's user/info call (package net.javawind.t_api, not served by any registry).
 * Sign-in services are not rebuilt here: the user of an access token is named after the token, sex and birthday unknown.
 */
package net.javawind.t_api.commons;

import net.javawind.t_api.beans.OAuth;
import net.sf.json.JSONObject;

public class User_API {

	public String info(OAuth oauth, String format) throws Exception {
		if (!"json".equals(format)) throw new Exception("format not supported: " + format);
		JSONObject json = new JSONObject();
		if (oauth == null || oauth.getOauth_token() == null) {
			json.put("errcode", 1);
		} else {
			JSONObject data = new JSONObject();
			data.put("nick", "tweibo_" + oauth.getOauth_token());
			data.put("sex", 0);
			data.put("birth_year", 0);
			data.put("birth_month", 0);
			data.put("birth_day", 0);
			json.put("errcode", 0);
			json.put("data", data);
		}
		return json.toString();
	}
}
