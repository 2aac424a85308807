/*
 * Mutable holder for one resolved address: the administrative levels, a brief and a detailed
 * address text, and a coordinate pair. Each field is stored and returned exactly as given, with no
 * validation and no consistency checks between the text fields and the coordinates.
 */
package net.milalin.location;

/**
 * 地址信息：由IP地址或坐标解析得到的省、市、区县、街道、门牌、地址与经纬度。
 */
public class Location {
	private String province;		//省份
	private String city;			//市
	private String district;		//区县
	private String street;			//街道
	private String number;			//门牌
	private String briefAddress;	//简要地址
	private String detailAddress;	//详细地址
	/**
	 * Unset coordinates stay 0.0, and nothing here records whether longitude or latitude was ever
	 * filled in.
	 */
	private double longitude;		//经度
	private double latitude;		//纬度

	/**
	 * Starts with every string null and both coordinates 0.0.
	 */
	public Location() {
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getBriefAddress() {
		return briefAddress;
	}

	public void setBriefAddress(String briefAddress) {
		this.briefAddress = briefAddress;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public void setDetailAddress(String detailAddress) {
		this.detailAddress = detailAddress;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
