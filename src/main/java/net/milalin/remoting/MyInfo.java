package net.milalin.remoting;

import net.sf.json.JSONObject;
import net.milalin.object.JSONAvailable;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLin;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.system.UserOp;
import net.milalin.util.DataUtility;

/**
 * The logged-in user's session details as JSON. With the client flag set, only id, token, token
 * secret, name and icon are written; the rest stays server-side.
 */
public class MyInfo implements JSONAvailable
	{
	public static final String JSON_MY_ID = "my_id";																	//json field name for my id
	public static final String JSON_MY_TOKEN = "my_token";																//json field name for my token code
	public static final String JSON_MY_TOKENSECRET = "my_tokenSecret";													//json field name for my token secret
	public static final String JSON_MY_NAME = "my_name";																//json field name for my name
	public static final String JSON_MY_STATUS = "my_status";															//json field name for my status
	public static final String JSON_MY_START = "my_start";																//json field name for my start time
	public static final String JSON_MY_END = "my_end";																	//json field name for my end time
	public static final String JSON_MY_SECURITY = "my_security";														//json field name for my security value
	public static final String JSON_MY_ROLE = "my_role";																//json field name for my role
	public static final String JSON_MY_TYPE = "my_type";																//json field name for my type value
	public static final String JSON_MY_AUTH = "my_auth";																//json field name for my authenticated value
	public static final String JSON_MY_CHARSET = "my_charset";															//json field name for my charset value
	public static final String JSON_MY_LANGUAGE = "my_language";														//json field name for my language values
	public static final String JSON_MY_LOGINIP = "my_loginIp";															//json field name for my login ip
	public static final String JSON_MY_LOGINTIME = "my_loginTime";														//json field name for my login time
	public static final String JSON_MY_LATESTIP = "my_latestIp";														//json field name for my latest ip
	public static final String JSON_MY_LATESTTIME = "my_latestTime";													//json field name for my latest time
	public static final String JSON_MY_APPLICATIONDEVICE_NAME = "my_deviceName";										//json field name for my device name
	public static final String JSON_MY_APPLICATIONDEVICE_TOKEN = "my_deviceTokenCode";									//json field name for my device token code
	public static final String JSON_MY_ICON = "my_icon";																//json field name for my icon
	
	long id = 0;																										//user's id
	
	String name = "";																									//user's name (show title)

	String tokenCode;																									//token's code
	
	String tokenSecret;																									//token's secret code
    
	int status;																											//status
	
	long start;																								//start time for active
	
	long end;																									//end time for active
	
	int security = -1;																						//security level
	
	private int role = 0;																									//user's role
	
	private int type = 0;																									//user's type
	
	int auth = 0;																										//authenticated value
	
	String language = null;
	
	String charset = null;
	
	private String loginIp;
	
	private String loginTime;
	
	String latestIp;
	
	String latestTime;
	
	private String deviceName;
	
	private String deviceTokenCode;
	
	private String iconUrl;
	
	/**
	 * Class name for BuildMyInfo, read from configuration. Once a non-null value is read it is
	 * never re-read; while null, every call reads the configuration again.
	 */
	private static String MY_INFO_CLS = null;															//the management class for myInfo [cache]
	
	
	/**
	 * create a pure MyInfo instance without refering other dataset
	 */
	public MyInfo() 
		{
		//initial basic parameters
		id = 0;
		
		tokenCode = null;

		name="";
	    
		status = 1;
		
		start = 0;
		
		end = 0;
		
		security = -1; 
		
		// The constructor starts role at -1, while the field initialiser and setInfo's missing-key
		// default both use 0.
		role = -1;
		
		type = 0;
		
		auth = 0;
		
		deviceName = null;
		
		deviceTokenCode = null;
		
		// Charset and language come from the running LocaleManager when one exists. Otherwise they
		// fall back to "UTF-8" and "zh", so neither is null after construction.
		MilaLin milalin = MilaLin.getInstance();
		
		if(milalin != null)
			{
			LocaleManager lm = milalin.getLocaleManager();
			
			if(lm != null)
				{
				charset = lm.getCharacterEncoding();
				
				language = lm.getLocale().getLanguage();
				}
			}
		
		if(charset == null)
			{
			charset = "UTF-8";
			}
	    
		if(language == null)
			{
			language = "zh";
			}
		
		iconUrl = null;        
		}
	
	
	
	/**
	 * initialize myInfo from host
	 * @param host
	 */
	public void initial(Host host)
		{
		// A null host or null credentials returns without touching any field, so earlier values
		// stay.
		if(host == null)
			{
			return;
			}

		Credentials credentials = host.getCredentials();
		
		if(credentials == null)
			{
			return;
			}
		
		setApplicationDeviceName(credentials.getApplicationDeviceName());
		
		Token token = credentials.getApplicationDeviceToken();
		
		// Without a device token the previous device token value is kept, not cleared.
		if(token != null)
			{
			setApplicationDeviceToken(token.getTokenCode());
			}

		// Credentials hold the login IP and time as longs; they are stored here as display
		// strings.
		setLoginIp(DataUtility.LongToIp(credentials.getLoginIp()));
		
		setLoginTime(DataUtility.LongToDateString(credentials.getLoginTime()));

		// Identity fields come from the credentials' user, but the icon below is looked up through
		// host.getUser().
		updateUser(host, credentials.getUser());

		//read my user icon
		updateIcon(host);
		}
	
	
	/**
	 * update this info from the user's information
	 * @param host
	 * @param user
	 */
	public void updateUser(Host host, User user)
		{
		// A null user leaves everything unchanged. Charset and auth are never set from the user.
		if(user == null)
			{
			return;
			}

		setId(user.getId());
		
		setName(user.getName());
		
		setTokenCode(user.getTokenCode());
		
		setTokenSecret(user.getTokenSecret());
		
		setStatus(user.getStatus());
		
		setStart(user.getStart());

		setEnd(user.getEnd());
		
		setSecurity(user.getSecurity());
		
		setRole(user.getRole());
		
		setType(user.getType(host));
		
		setLanguage(user.getLanguage());
		
		long lastestIp = user.getLatestIp();
		
		// Latest IP and time are only overwritten when positive; zero or negative keeps the
		// previous string.
		if(lastestIp > 0)
			{
			setLatestIp(DataUtility.LongToIp(lastestIp));
			}
		
		long lastestTime = user.getLatestTime();
		
		if(lastestTime > 0)
			{
			setLatestTime(DataUtility.LongToDateString(lastestTime));
			}
		}
	
	
	/**
	 * Looks up the icon URL for the host's user through a UserOp in "read" mode. A null host or
	 * host user leaves iconUrl unchanged.
	 */
	public void updateIcon(Host host)
		{
		if(host == null)
			{
			return;
			}

		User host_user = host.getUser();

		if(host_user == null)
			{
			return;
			}
		
		UserOp user_op = new UserOp(host);
		
		user_op.setCommand("read");
		
		String iconURL = user_op.getIconURL(host_user);
		
		setIconUrl(iconURL);
		}
	
	
	//get Token code
	public String getTokenCode()
		{
		return tokenCode;
		}


	public void setTokenCode(String tokenCode)
		{
		this.tokenCode = tokenCode;
		}
	

	/**
	 * get Token secret
	 * @return
	 */
	public String getTokenSecret()
		{
		return tokenSecret;
		}
	

	public void setTokenSecret(String tokenSecret)
		{
		this.tokenSecret = tokenSecret;
		}
	

	/**
	 * Copies another MyInfo field by field. Role, type and auth are not copied and keep their
	 * current values; a null argument changes nothing.
	 */
	public void initial(MyInfo his)
		{
		if(his != null)
			{
			setId(his.getId());
			
			setName(his.getName());
			
			setTokenCode(his.getTokenCode());
			
			setTokenSecret(his.getTokenSecret());
			
			setStatus(his.getStatus());

			setStart(his.getStart());
			
			setEnd(his.getEnd());

			setSecurity(his.getSecurity());
			
			setLanguage(his.getLanguage());
			
			setCharset(his.getCharset());
			
			setLoginIp(his.getLoginIp());
			
			setLoginTime(his.getLoginTime());
			
			setLatestIp(his. getLatestIp());
			
			setLatestTime(his.getLatestTime());
			
			setApplicationDeviceName(his.getApplicationDeviceName());
			
			setApplicationDeviceToken(his.getApplicationDeviceToken());
			
			setIconUrl(his.getIconUrl());
			}
		}
	
	
	
	/**
	 * return Id
	 * @return
	 */
	public long getId()
		{
		return id;
		}


	/**
	 * set Id
	 * @param id_input
	 */
	public void setId(long id_input)
		{
		this.id = id_input;
		}




	/**
	 * get name
	 * @return
	 */
	public String getName()
		{
		return name;
		}



	/**
	 * set name
	 * @param name
	 */
	public void setName(String name)
		{
		this.name = name;
		}




	/**
	 * get status
	 * @return
	 */
	public int getStatus()
		{
		return status;
		}



	/**
	 * set status
	 * @param status
	 */
	public void setStatus(int status)
		{
		this.status = status;
		}




	/**
	 * get start
	 * @return
	 */
	public long getStart()
		{
		return start;
		}



	/**
	 * set start
	 * @param start
	 */
	public void setStart(long start)
		{
		this.start = start;
		}




	/**
	 * get end
	 * @return
	 */
	public long getEnd()
		{
		return end;
		}



	/**
	 * set end
	 * @param end
	 */
	public void setEnd(long end)
		{
		this.end = end;
		}




	/**
	 * get security
	 * @return
	 */
	public int getSecurity()
		{
		return security;
		}



	/**
	 * set security
	 * @param security
	 */
	public void setSecurity(int security)
		{
		this.security = security;
		}



	/**
	 * get role
	 * @return
	 */
	public int getRole()
		{
		return role;
		}



	/**
	 * set role
	 * @param role
	 */
	public void setRole(int role)
		{
		this.role = role;
		}


	
	public int getType()
		{
		return type;
		}


	
	public void setType(int type)
		{
		this.type = type;
		}
		
	

	public int getAuth()
		{
		return auth;
		}



	public void setAuth(int auth)
		{
		this.auth = auth;
		}
	
	
	public String getLanguage()
		{
		return language;
		}


	public void setLanguage(String language)
		{
		this.language = language;
		}


	public String getCharset()
		{
		return charset;
		}


	public void setCharset(String charset)
		{
		this.charset = charset;
		}


	public String getLoginIp()
		{
		return loginIp;
		}


	public void setLoginIp(String loginIp)
		{
		this.loginIp = loginIp;
		}


	public String getLoginTime()
		{
		return loginTime;
		}


	public void setLoginTime(String loginTime)
		{
		this.loginTime = loginTime;
		}


	public String getLatestIp()
		{
		return latestIp;
		}


	public void setLatestIp(String latestIp)
		{
		this.latestIp = latestIp;
		}


	public String getLatestTime()
		{
		return latestTime;
		}


	public void setLatestTime(String latestTime)
		{
		this.latestTime = latestTime;
		}


	public String getApplicationDeviceName()
		{
		return deviceName;
		}


	public void setApplicationDeviceName(String deviceName)
		{
		this.deviceName = deviceName;
		}


	public String getApplicationDeviceToken()
		{
		return deviceTokenCode;
		}


	public void setApplicationDeviceToken(String deviceTokenCode)
		{
		this.deviceTokenCode = deviceTokenCode;
		}


	public String getIconUrl()
		{
		return iconUrl;
		}


	public void setIconUrl(String iconUrl)
		{
		this.iconUrl = iconUrl;
		}


	/**
	 * Numbers (id, status, start, end, security, role, type, auth) are written as strings, and setInfo reads them back
	 * with getLong/getInt. Null string values are left out rather than written as null.
	 */
	@Override
	public JSONObject toJSON(boolean client)
		{
		JSONObject json = new JSONObject();
		
		json.element(JSON_MY_ID, ""+getId());
		
		String token = getTokenCode();
		
		if(token != null)
			{
			json.element(JSON_MY_TOKEN, token);
			}
		
		String tokenSecret = getTokenSecret();
		
		if(tokenSecret != null)
			{
			json.element(JSON_MY_TOKENSECRET, tokenSecret);
			}
		
		String name = getName();
		
		if(name != null)
			{
			json.element(JSON_MY_NAME, name);
			}
		
		// Status, start, end, security, role, type, auth, locale, login/latest IP and time, and
		// device details are server-only.
		if(!client)
			{
			json.element(JSON_MY_STATUS, ""+getStatus());
			json.element(JSON_MY_START, ""+getStart());
			json.element(JSON_MY_END, ""+getEnd());
			json.element(JSON_MY_SECURITY, ""+getSecurity());
			json.element(JSON_MY_ROLE, ""+getRole());
			json.element(JSON_MY_TYPE, ""+getType());
			json.element(JSON_MY_AUTH, ""+getAuth());
			
			String charset = getCharset();
			
			if(charset != null)
				{
				json.element(JSON_MY_CHARSET, charset);
				}
			
			String language = getLanguage();
			
			if(language != null)
				{
				json.element(JSON_MY_LANGUAGE, language);
				}
			
			String loginIP = getLoginIp();
			
			if(loginIP != null)
				{
				json.element(JSON_MY_LOGINIP, loginIP);
				}
			
			String loginTime = getLoginTime();
			
			if(loginTime != null)
				{
				json.element(JSON_MY_LOGINTIME, loginTime);
				}
			
			String latestIP = getLatestIp();
			
			if(latestIP != null)
				{
				json.element(JSON_MY_LATESTIP, latestIP);
				}
			
			String latestTime = getLatestTime();
			
			if(latestTime != null)
				{
				json.element(JSON_MY_LATESTTIME, latestTime);
				}
			
			String deviceName = getApplicationDeviceName();
			
			if(deviceName != null)
				{
				json.element(JSON_MY_APPLICATIONDEVICE_NAME, deviceName);
				}
			
			String deviceToken = getApplicationDeviceToken();
			
			if(deviceToken != null)
				{
				json.element(JSON_MY_APPLICATIONDEVICE_TOKEN, deviceToken);
				}
			}
		
		String iconUrl = getIconUrl();
		
		if(iconUrl != null)
			{
			json.element(JSON_MY_ICON, iconUrl);
			}
		
		return json;
		}


	/**
	 * Replaces the whole state rather than merging. Every missing key resets its field: id 0,
	 * security -1, role 0, auth 0, strings null. Even charset and language become null, not the
	 * constructor's defaults. Type is never read here, and status, start and end are only set when
	 * present, so otherwise they keep their current values.
	 */
	@Override
	public void setInfo(JSONObject json)
		{
		if(json == null)
			{
			return;
			}
		
		if(json.containsKey(JSON_MY_ID))
			{
			setId(json.getLong(JSON_MY_ID));
			}
		else
			{
			setId(0);
			}

		if(json.containsKey(JSON_MY_TOKEN))
			{
			setTokenCode(json.getString(JSON_MY_TOKEN));
			}
		else
			{
			setTokenCode(null);
			}

		if(json.containsKey(JSON_MY_TOKENSECRET))
			{
			setTokenSecret(json.getString(JSON_MY_TOKENSECRET));
			}
		else
			{
			setTokenSecret(null);
			}

		if(json.containsKey(JSON_MY_NAME))
			{
			setName(json.getString(JSON_MY_NAME));
			}
		else
			{
			setName(null);
			}
		
		if(json.containsKey(JSON_MY_STATUS))
			{
			setStatus(json.getInt(JSON_MY_STATUS));
			}

		if(json.containsKey(JSON_MY_START))
			{
			setStart(json.getLong(JSON_MY_START));
			}

		if(json.containsKey(JSON_MY_END))
			{
			setEnd(json.getLong(JSON_MY_END));
			}
		
		if(json.containsKey(JSON_MY_SECURITY))
			{
			setSecurity(json.getInt(JSON_MY_SECURITY));
			}
		else
			{
			setSecurity(-1);
			}
		
		if(json.containsKey(JSON_MY_ROLE))
			{
			setRole(json.getInt(JSON_MY_ROLE));
			}
		else
			{
			setRole(0);
			}

		if(json.containsKey(JSON_MY_AUTH))
			{
			setAuth(json.getInt(JSON_MY_AUTH));
			}
		else
			{
			setAuth(0);
			}
		
		if(json.containsKey(JSON_MY_CHARSET))
			{
			setCharset(json.getString(JSON_MY_CHARSET));
			}
		else
			{
			setCharset(null);
			}

		if(json.containsKey(JSON_MY_LANGUAGE))
			{
			setLanguage(json.getString(JSON_MY_LANGUAGE));
			}
		else
			{
			setLanguage(null);
			}
		
		if(json.containsKey(JSON_MY_LOGINIP))
			{
			setLoginIp(json.getString(JSON_MY_LOGINIP));
			}
		else
			{
			setLoginIp(null);
			}

		if(json.containsKey(JSON_MY_LOGINTIME))
			{
			setLoginTime(json.getString(JSON_MY_LOGINTIME));
			}
		else
			{
			setLoginTime(null);
			}

		if(json.containsKey(JSON_MY_LATESTIP))
			{
			setLatestIp(json.getString(JSON_MY_LATESTIP));
			}
		else
			{
			setLatestIp(null);
			}

		if(json.containsKey(JSON_MY_LATESTTIME))
			{
			setLatestTime(json.getString(JSON_MY_LATESTTIME));
			}
		else
			{
			setLatestTime(null);
			}

		if(json.containsKey(JSON_MY_APPLICATIONDEVICE_NAME))
			{
			setApplicationDeviceName(json.getString(JSON_MY_APPLICATIONDEVICE_NAME));
			}
		else
			{
			setApplicationDeviceName(null);
			}

		if(json.containsKey(JSON_MY_APPLICATIONDEVICE_TOKEN))
			{
			setApplicationDeviceToken(json.getString(JSON_MY_APPLICATIONDEVICE_TOKEN));
			}
		else
			{
			setApplicationDeviceToken(null);
			}		
		
		if(json.containsKey(JSON_MY_ICON))
			{
			setIconUrl(json.getString(JSON_MY_ICON));
			}
		else
			{
			setIconUrl(null);
			}
		}
	
	
	/**
	 * create an instance of BuildMyInfo with plug-in
	 * @return
	 */
	public static final MyInfo BuildMyInfo()
		{
		MyInfo myInfo = null;
		
		MilaLin milalin = MilaLin.getInstance();
		
		if(milalin != null)
			{
			//read MyInfo CLASS_NAME from the system configuration
			if(MY_INFO_CLS == null)
				{
				// Builds the configuration path "milalin.system.myInfo"; the class name is its
				// "class" attribute.
				StringBuilder path = new StringBuilder("milalin.system").append(".").append("myInfo");
				
				MY_INFO_CLS = milalin.getXMLProperties().get(path.toString(), "class");
				}

			if(MY_INFO_CLS != null)
				{
				Object obj = milalin.makeInstance(MY_INFO_CLS);
				
				if(obj != null)
					{
					if(obj instanceof MyInfo)
						{
						myInfo = (MyInfo)obj;
						}
					}
				}
			}

		return myInfo;
		}
	}
