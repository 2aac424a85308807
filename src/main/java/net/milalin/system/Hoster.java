package net.milalin.system;

/** 主运行环境接口 */
public interface Hoster
{
	public static final String PATH_TEMP = "_temp";

	/** Closes this environment and releases any resources associated with it. */
	void close();

	/** 获取此运行环境的主系统信息 */
	MilaLin getMilaLin();

	/** 获取此运行环境的主系统配置信息 */
	MilaLinProperties getMilaLinProperties();

	/** Sets the language manager for the Server */
	boolean setLocaleManager(String language, MessageListener msg);

	/** Returns the language manager */
	LocaleManager getLocaleManager();

	/** Get Message from LocaleManager */
	String getLocaleString(String key);

	/** Get Message of an object scope from LocaleManager */
	String getLocaleObjectString(String initScope, String key);

	/** Grammar of prompt information about the presentation layer (already formed) */
	Message getForegroundMessage();

	void setForegroundMessage(Message fgMessage);

	/** Background channel information */
	ConsoleMessage getBackgroundMessage();

	/** Background channel information */
	void setBackgroundMessage(ConsoleMessage bgMessage);

	/** Credentials basic identification information of the current */
	Credentials getCredentials();

	/** Credentials basic identification information of the current */
	void setCredentials(Credentials credentials);

	/** Maintain current session or user logged in status */
	boolean keepAlive();

	/** Current user's session try to login */
	boolean login();

	/** Get custom options */
	String getXMLValue(String node, String defaultValue);

	/** Returns the current time in milliseconds */
	long currentTimeMillis();

	/** Returns the offset (milliseconds) applied to the internal time */
	long getTimeOffset();

	/**
	 * Set the offset time(current time offset milliseconds count)
	 */
	void setTimeOffset(long timeOffsetMillis);

	/** Input the header prompt information (fmt is the color indication) */
	void backgroundMessage(int fmt, String msg, int hasTime);

	/** Get the output information of the current channel and empty the cache buffer */
	String getBackgroundMessage(boolean clear);

	/** Returns the status prompt information */
	void foregroundMessage(String msg);

	/** The current status of information output and empty the cache buffer */
	String getForegroundMessage(boolean clear);

	/** Test the current session still functioning properly or not */
	boolean isAlive();

	/** Returns the mapping of the current algorithm */
	String getAlgorithmName(String algorithmAlias);

	/** Returns the cipher mapping of the current algorithm */
	String getAlgorithmCipher(String algorithmName);

	/** Creates an instance of a fully qualified name of the class or null */
	Object makeInstance(String requestName);

	/** Returns the user of the current environment */
	User getUser();

	/** Returns the client of the current environment */
	Client getClient();

	/** Set the current context object */
	public void setParameter(String name, Object argv);

	/** Gets the current context object */
	public Object getParameter(String name);

	/** Drop the current context object */
	public Object removeParameter(String name);

	/** Returns the current user's IP address */
	public long getClientIp();

	/** Set the current user's IP address */
	public void setClientIp(long ip);

	/** Returns the current user's Operatingsystem */
	public String getClientOs();

	/** Set the current user's Operatingsystem */
	public void setClientOs(String os);

	/** Returns the current user Longitude */
	public double getLongitude();

	/** Set the current user's Longitude */
	public void setLongitude(double longitude);

	/** Returns the current user Latitude */
	public double getLatitude();

	/** Set the current user's Latitude */
	public void setLatitude(double latitude);
	/** Returns the current user Height */
	public int getHeight();

	/** Set the current user's Height */
	public void setHeight(int height);
}
