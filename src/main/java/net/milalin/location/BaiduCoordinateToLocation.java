/*
 * Turns a longitude/latitude pair into a Location by calling a configured Baidu reverse-geocoding
 * endpoint with HTTP GET and reading its JSON reply. initial() must run first: it loads the url
 * and ak values that getLocation() later reads through the private getters. It returns false
 * unless both values are non-empty. Every failure path returns null and, when a listener is given,
 * passes a localized message to it.
 */
package net.milalin.location;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLinProperties;

/**
 * 根据经纬度坐标(百度)获取位置信息
 */
public class BaiduCoordinateToLocation extends CoordinateToLocation{
	/**
	 * Set only by initial(), so it stays null until initial() has run; getLocation() then reports
	 * the url as not found.
	 */
	private String url;
	private String ak;

	public BaiduCoordinateToLocation(MilaLinProperties tp, LocaleManager localeManager) {
		super(tp, localeManager);
	}

	@Override
	public boolean initial() {
		boolean flag = false;
		MilaLinProperties tp = getMilaLinProperties();
		if(tp!=null){
			// Builds the section key milalin.system.location.coordinate.baidu; url and ak are read
			// as children of that section.
			StringBuilder key = new StringBuilder();
			key.append("milalin.system");
			key.append(".");
			key.append("location");
			key.append(".");
			key.append("coordinate");
			key.append(".");
			key.append("baidu");

			this.url = tp.get(key.toString(), "url");
			this.ak = tp.get(key.toString(), "ak");

			// Both values must be non-null and non-empty, otherwise the provider reports itself
			// unusable even if one field was filled.
			if(this.url!=null && !this.url.isEmpty() && this.ak!=null && !this.ak.isEmpty()){
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public Location getLocation(double longitude, double latitude, MessageListener listener) {
		Location location = null;
		
		String url = getURL();
		if(url!=null && !url.isEmpty()){
			StringBuilder sb = new StringBuilder(url);
			// Keeps any query the base url already has: a base that contains "?" gets "&ak=..."
			// and a base without one gets "?ak=...".
			if(url.indexOf("?")>=0){
				sb.append("&");
			}else{
				sb.append("?");
			}
			sb.append("ak=").append(getAk());

			// Latitude goes first: longitude 116.4 with latitude 39.91 appends
			// "&location=39.91,116.4".
			sb.append("&location=").append(latitude).append(",").append(longitude);
			
			// A null or empty reply falls through to the urlNotVisit message below.
			String result = HttpUtility.VisitUrlWithGet(null, sb.toString(), null, null, null, null, null, listener);
			if(result!=null && !result.isEmpty()){
				JSONObject json = JSONObject.fromObject(result);
				if(json!=null){
					if(json.containsKey("status")){ //API访问状态 （0为服务正常，其它为异常）
						int status = json.getInt("status");
						// The Location is created before result is checked, so a status-0 reply
						// without result still returns a non-null Location with no fields set.
						if(status == 0){
							location = new Location();
							if(json.containsKey("result")){
								JSONObject res = json.getJSONObject("result");
								if(res.containsKey("formatted_address")){//详细地址
									String address = res.getString("formatted_address");
									// formatted_address fills both the detail and the brief
									// address, since this reply gives no separate short form.
									location.setDetailAddress(address);
									location.setBriefAddress(address);
								}
								if(res.containsKey("addressComponent")){
									JSONObject component = res.getJSONObject("addressComponent");
									if(component!=null){
										if(component.containsKey("city")){//城市
											location.setCity(component.getString("city"));
										}
										if(component.containsKey("district")){//行政区
											location.setDistrict(component.getString("district"));
										}
										if(component.containsKey("province")){//省
											location.setProvince(component.getString("province"));
										}
										if(component.containsKey("street")){//街道
											location.setStreet(component.getString("street"));
										}
										if(component.containsKey("street_number")){//门牌
											location.setNumber(component.getString("street_number"));
										}
									}
								}
								
							}
						}else{//API访问不成功，有错误信息
							if(listener!=null){
								StringBuilder msg = new StringBuilder();
								// The message is the localized error text followed by "(code=N)",
								// or "(code=N;message=...)" when the reply has a non-empty
								// message.
								msg.append(getLocaleString("message.location.error"));
								msg.append("(");
								//code表示错误代码
								msg.append("code=").append(status);
								//message：错误详细信息
								if(json.containsKey("message")){
									String message = json.getString("message");
									if(message!=null && !message.isEmpty()){
										msg.append(";message=").append(message);
									}
								}
								msg.append(")");
								listener.append(msg.toString());
							}
						}
					}else{
						/**
						 *  无法获取位置信息
						 */
						if(listener!=null){
							listener.append(getLocaleString("message.location.error"));
						}
					}
				}else{
					/**
					 *  无法获取位置信息
					 */
					if(listener!=null){
						listener.append(getLocaleString("message.location.error"));
					}
				}
			}else{
				if(listener!=null){
					listener.append(getLocaleString("message.location.error.urlNotVisit"));
				}
			}
		}else{
			if(listener!=null){
				listener.append(getLocaleString("message.location.error.urlNotFound"));
			}
		}
		
		// Non-null only when the reply's status was 0.
		return location;
	}

	private String getURL() {
		return url;
	}

	private String getAk() {
		return ak;
	}

}
