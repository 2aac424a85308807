package net.milalin.http.message;

import net.milalin.util.StringHash;

/**
 * 提交信息接口
 * 
 * 
 */
public interface VisitMessage {

	/**
	 * @param url
	 *            the url to set
	 */
	public void setURL(String url);

	/**
	 * @return the url
	 */
	public String getURL();

	/**
	 * 存入参数
	 * 
	 * @param key
	 * @param value
	 */
	public void putParameter(String key, String value);

	/**
	 * @return the parameters
	 */
	public StringHash getParameters();

	/**
	 * 存入头
	 * 
	 * @param key
	 * @param value
	 */
	public void putHeader(String key, String value);

	/**
	 * @return the header
	 */
	public StringHash getHeader();

	/**
	 * @return the returnEnd
	 */
	public String getReturnEnd();

	/**
	 * @return the returnCharset
	 */
	public String getReturnCharset();
}
