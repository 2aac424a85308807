/*
 * Looks up the location of an IP address by calling a configured Baidu endpoint with HTTP GET and
 * mapping its JSON reply onto a Location. initial() reads the url and ak settings and must succeed
 * before getLocation() is called. On status 0 the content object supplies the brief address, the
 * address parts and the coordinates, and a detail address is then assembled from those parts.
 * Every failure path returns null and, when a listener is given, passes a localized message to it.
 */
package net.milalin.location;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLinProperties;

/**
 * 根据IP地址(百度)获取位置信息
 */
public class BaiduIPToLocation extends IPToLocation{
	private String url;
	private String ak;
	
	public BaiduIPToLocation(MilaLinProperties tp, LocaleManager localeManager) {
		super(tp, localeManager);
	}

	@Override
	public boolean initial() {
		boolean flag = false;
		MilaLinProperties tp = getMilaLinProperties();
		if(tp!=null){
			// Builds the section key milalin.system.location.ip.baidu, under which url and ak are
			// stored.
			StringBuilder key = new StringBuilder();
			key.append("milalin.system");
			key.append(".");
			key.append("location");
			key.append(".");
			key.append("ip");
			key.append(".");
			key.append("baidu");

			this.url = tp.get(key.toString(), "url");
			this.ak = tp.get(key.toString(), "ak");
			
			// Both values must be non-null and non-empty for the provider to count as usable.
			if(this.url!=null && !this.url.isEmpty() && this.ak!=null && !this.ak.isEmpty()){
				flag = true;
			}
		}
		return flag;
	}
	
	@Override
	public Location getLocation(String ip, MessageListener listener) {
		Location location = null;
		
		String url = getURL();
		if(url!=null && !url.isEmpty()){
			StringBuilder sb = new StringBuilder(url);
			// Only a trailing "?" is checked: a base ending in "?" is used as is, and any other
			// base gets "?" appended before the ak parameter.
			if(!url.endsWith("?")){
				sb.append("?");
			}
			sb.append("ak=").append(getAk());
			// The ip string is appended exactly as given, with no encoding.
			sb.append("&ip=").append(ip);
			
			String result =  HttpUtility.VisitUrlWithGet(null, sb.toString(), null, null, null, null, null, listener);
			if(result!=null && !result.isEmpty()){
				JSONObject json = JSONObject.fromObject(result);
				if(json!=null){
					if(json.containsKey("status")){//返回状态
						int status = json.getInt("status");
						if(status == 0){
							//{"address": "CN|北京|北京|None|UNICOM|0|0","content": 
							//	{"address": "北京市","address_detail": 
							//		{"city": "北京市","city_code": 131,"district": "","province": "北京市","street": "","street_number": ""},
							//		"point": {"y": "39.91528812","x": "116.40386725"}}
							//,"status": 0}
							
							location = new Location();
							
							// The Location already exists here, so a status-0 reply without
							// content still returns a non-null Location.
							if(json.containsKey("content")){
								JSONObject content = json.getJSONObject("content");
								if(content!=null){
									if(content.containsKey("address")){//直接输出的地址
										location.setBriefAddress(content.getString("address"));
									}
									if(content.containsKey("address_detail")){//地址详细信息JSON对象
										JSONObject detail = content.getJSONObject("address_detail");
										if(detail!=null){
											if(detail.containsKey("city")){//市
												location.setCity(detail.getString("city"));
											}
											if(detail.containsKey("district")){//区县
												location.setDistrict(detail.getString("district"));
											}
											if(detail.containsKey("province")){//省份
												location.setProvince(detail.getString("province"));
											}
											if(detail.containsKey("street")){//街道
												location.setStreet(detail.getString("street"));
											}
											if(detail.containsKey("street_number")){//门牌
												location.setNumber(detail.getString("street_number"));
											}
										}
									}
									if(content.containsKey("point")){//地址对应坐标指的JSON对象
										JSONObject point = content.getJSONObject("point");
										if(point!=null){
											if(point.containsKey("x")){
												// The point's x value is stored as longitude and its
												// y value as latitude.
												location.setLongitude(point.getDouble("x"));
											}
											if(point.containsKey("y")){
												location.setLatitude(point.getDouble("y"));
											}
										}
									}
								}
							}
							
							// The detail address is set only when the reply has a top-level
							// address; the parts read above are joined in the order province,
							// city, district, street, number.
							if(json.containsKey("address")){
								String province = location.getProvince();
								if(province!=null && !province.isEmpty()){
									StringBuilder detail = new StringBuilder();
									detail.append(province);
									
									String city = location.getCity();
									// City is skipped when it equals the province. In the sample
									// reply, province and city are both 北京市 and district, street
									// and number are empty, so the result is just 北京市.
									if(city!=null && !province.equals(city)){
										detail.append(city);
									}
									
									String district = location.getDistrict();
									if(district!=null){
										detail.append(district);
									}
									
									String street = location.getStreet();
									if(street!=null){
										detail.append(street);
									}
									
									String number = location.getNumber();
									if(number!=null){
										detail.append(number);
									}
									
									location.setDetailAddress(detail.toString());
								}else{
									// Without a province, the raw top-level address string is used
									// as the detail address.
									location.setDetailAddress(json.getString("address"));
								}
								
							}
						}else{
							/**
							 *  无法获取位置信息
							 */
							
							if(listener!=null){
								StringBuilder msg = new StringBuilder();
								// The message shape is the same as in the coordinate lookup: the
								// localized error text, then the status code and any non-empty
								// message in parentheses.
								msg.append(getLocaleString("message.location.error"));
								msg.append("(");
								msg.append("code=").append(status);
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


	private String getURL(){
		return this.url;
	}
	
	private String getAk(){
		return this.ak;
	}
}
