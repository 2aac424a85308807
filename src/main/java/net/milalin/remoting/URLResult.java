/*
 * Result that also carries a URL; toJSON adds it under the key "url" only when the parent JSON
 * exists and the URL is non-null.
 */
package net.milalin.remoting;

import net.sf.json.JSONObject;

public class URLResult extends Result {
	
	public static final String JSON_URL = "url";

	private String url;
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public String getURL() {
		return url;
	}
	
	/**
	 * 获取对象数据信息的JSONObject
	 * @return 对象数据信息的JSONObject,否则为null
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		
		if (json != null) {
			String url = getURL();
			if (url != null) {
				json.put(JSON_URL, url);
			}
		}
		
		return json;
	}
}
