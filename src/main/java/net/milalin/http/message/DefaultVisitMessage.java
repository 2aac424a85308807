package net.milalin.http.message;

import net.milalin.util.StringHash;

/**
 * 默认提交信息
 * 
 * 
 */
public class DefaultVisitMessage implements VisitMessage {
	private String URL;
	private StringHash parameters;
	private StringHash header;
	private String returnEnd;
	private String returnCharset;

	/**
	 * @param url
	 *            the url to set
	 */
	@Override
	public void setURL(String url) {
		URL = url;
	}

	/**
	 * @return the url
	 */
	@Override
	public String getURL() {
		return URL;
	}

	/**
	 * 存入参数
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void putParameter(String key, String value) {
		if (key == null || value == null)
			return;
		getParameters().put(key, value);
	}

	/**
	 * @return the parameters
	 */
	@Override
	public StringHash getParameters() {
		if (parameters == null) {
			parameters = new StringHash();
		}
		return parameters;
	}

	/**
	 * 存入头
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void putHeader(String key, String value) {
		if (key == null || value == null)
			return;
		getHeader().put(key, value);
	}

	/**
	 * @return the header
	 */
	@Override
	public StringHash getHeader() {
		if (header == null) {
			header = new StringHash();
		}
		return header;
	}

	/**
	 * @param returnEnd
	 *            the returnEnd to set
	 */
	protected void setReturnEnd(String returnEnd) {
		this.returnEnd = returnEnd;
	}

	/**
	 * @return the returnEnd
	 */
	@Override
	public String getReturnEnd() {
		return returnEnd;
	}

	/**
	 * @param returnCharset
	 *            the returnCharset to set
	 */
	protected void setReturnCharset(String returnCharset) {
		this.returnCharset = returnCharset;
	}

	/**
	 * @return the returnCharset
	 */
	@Override
	public String getReturnCharset() {
		return returnCharset;
	}

}
