package net.milalin.system;

/** Defines the authentication information node of the user from the same system */
public abstract class Credentials
{
	// The unique user session identifier
	protected String sessionId;

	// User online status flag, true is online else offline
	protected boolean isAlive;

	// Login IP
	protected long loginIp;

	// User login absolute time
	protected long loginTime;

	// Login system
	protected String loginOS;

	// User
	private User user;

	// Client
	private Client client;

	// Description of the login client
	protected String loginClient;

	// User access Token of login authentication
	private Token token;

	// Temp security token of internal automatically logged
	private TemporaryToken autoLoginToken;

	// Permissions list obtained at login
	private String[] authorityOperates;

	// Identification key (sessionId, or tokenCode - loginIp)
	protected String key;

	// User status flag, true are trying to login, false have logged failed
	protected boolean isLoggingIn;

	// User operations last access system time
	protected long accessTime;

	// User login authentication failure times
	protected int attempts;

	// The maximum allowable Idle time(Milliseconds), overdue after the session death
	protected long maxIdleTime;

	/** Initializes a human known information */
	public Credentials(String sessionId)
	{
		this.sessionId = sessionId;
		this.isLoggingIn = false;
		this.attempts = 0;
		this.isAlive = false;
	}

	/** User status flag, true are trying to login, false have logged failed */
	public boolean isLoggingIn()
	{
		return this.isLoggingIn;
	}

	/** User status flag, true are trying to login, false have logged failed */
	public void setLoggingIn(boolean isLoggingIn)
	{
		this.isLoggingIn = isLoggingIn;
	}

	/** Returns whether the user is online, true for online, false is offline */
	public boolean isAlive()
	{
		return this.isAlive;
	}

	/** Sets the user online state */
	public void setAlive(boolean v)
	{
		this.isAlive = v;
	}

	/** Get the IP address of the user login, using long style */
	public long getLoginIp()
	{
		return loginIp;
	}

	/** Sets IP address of the user login */
	public void setLoginIp(long ip)
	{
		this.loginIp = ip;
	}

	/** User login absolute time, from (1970 01-01 00:00:00.000 GMT) milliseconds */
	public long getLoginTime()
	{
		return loginTime;
	}

	/** Sets the user absolute login time, from (1970 01-01 00:00:00.000 GMT) milliseconds */
	public void setLoginTime(long loginTime)
	{
		this.loginTime = loginTime;
	}

	/** Login system description */
	public String getLoginOS()
	{
		return loginOS;
	}

	/** Sets the operating system used for user login */
	public void setLoginOS(String os)
	{
		this.loginOS = os;
	}

	/** User session identifier */
	public String getSessionId()
	{
		return sessionId;
	}

	/** User operations last access system time, from (1970 01-01 00:00:00.000 GMT) milliseconds */
	public long getAccessTime()
	{
		return accessTime;
	}

	/** Sets the last access system time, from (1970 01-01 00:00:00.000 GMT) milliseconds */
	public void setAccessTime(long accessTime)
	{
		this.accessTime = accessTime;
	}

	/** User login authentication failure times */
	public int getAttempts()
	{
		return attempts;
	}

	/** Increase the number of failed login authentication of user */
	public void increaseAttempts()
	{
		this.attempts++;
	}

	/** User status */
	public String getStatus()
	{
		if (this.isAlive)
		{
			return "alive";
		}
		else if (this.isLoggingIn)
		{
			return "logging";
		}
		else
		{
			return "failure times=" + this.attempts;
		}
	}

	/** Identification key (sessionId, or tokenCode - loginIp) */
	public String getKey()
	{
		if (key == null)
		{
			key = this.getSessionId();
			if (key == null)
				key = this.getTokenCode() + " - " + this.getLoginIp();
		}
		return key;
	}

	// User Idle Time
	/** The maximum allowable Idle time(Milliseconds), overdue after the session death */
	public void setMaxIdleTime(long maxIdleTime)
	{
		this.maxIdleTime = maxIdleTime;
	}

	/** Gets The maximum allowable Idle time(Milliseconds), overdue after the session death */
	public long getMaxIdleTime()
	{
		return this.maxIdleTime;
	}

	/** Get the ID Number of customer */
	public long getClientId()
	{
		if (client != null)
		{
			return client.getId();
		}
		return 0;
	}

	/** Get the Object node of client */
	public Client getClient()
	{
		return client;
	}

	/** Sets the client */
	public void setClient(Client c)
	{
		client = c;
	}

	// User

	/** User's business name */
	public String getUserName()
	{
		if (user != null)
		{
			return user.getName();
		}
		return null;
	}

	/** Get Object node of the user */
	public User getUser()
	{
		return user;
	}

	/** Set user node */
	public void setUser(User u)
	{
		user = u;
	}

	/** User business digital code */
	public String getTokenCode()
	{
		if (user != null)
		{
			return user.getTokenCode();
		}
		return null;
	}

	/** User business digital key */
	public String getTokenSecret()
	{
		if (user != null)
		{
			return user.getTokenSecret();
		}
		return null;
	}

	/** Description of the client that is trying to log in */
	public String getLoginClient()
	{
		return loginClient;
	}

	/** Set the client programming that is trying to log in */
	public void setLoginClient(String clientName)
	{
		loginClient = clientName;
	}

	/** Get the ID number of the user */
	public long getUserId()
	{
		if (user != null)
		{
			return user.getId();
		}
		return 0;
	}

	// User access token for login authentication

	/** Set user access token for login authentication */
	public void setAccessToken(Token token)
	{
		this.token = token;
	}

	/** Get user access token for login authentication */
	public Token getAccessToken()
	{
		return this.token;
	}

	/** User access token code of login authentication (tokenCode） */
	public String getAccessTokenCode()
	{
		if (token != null)
		{
			return token.getTokenCode();
		}
		return null;
	}

	/** User access token' secret of login authentication (tokenSecret） */
	public String getAccessTokenSecret()
	{
		if (token != null)
		{
			return token.getTokenSecret();
		}
		return null;
	}

	// Temp security Token of internal automatically logged

	/** Set Temp security Token of internal automatically logged */
	public void setAutoLoginToken(TemporaryToken token)
	{
		autoLoginToken = token;
	}

	/**
	 * Get Temp security Token of internal automatically logged
	 */
	public TemporaryToken getAutoLoginToken()
	{
		return this.autoLoginToken;
	}

	/** Application device' name */
	public abstract String getApplicationDeviceName();

	/** Application device' token */
	public abstract Token getApplicationDeviceToken();

	/** Returns whether it is application device or not */
	public boolean isApplicationDevice()
	{
		if (this.getApplicationDeviceToken() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Set user operation permissions list
	 */
	public void setAuthorityOperates(String[] authorities)
	{
		this.authorityOperates = authorities;
	}

	/**
	 * Get user operation permissions list
	 */
	public String[] getAuthorityOperates()
	{
		return this.authorityOperates;
	}

	/** Test the object name has operation permissions or not */
	public boolean isCanOperate(String objName)
	{
		if (objName == null || objName.isEmpty())
		{
			return false;
		}

		String[] authoritys = this.getAuthorityOperates();

		if (authoritys == null || authoritys.length <= 0)
		{
			return false;
		}

		for (int i = 0; i < authoritys.length; i++)
		{
			if (objName.equals(authoritys[i]))
			{
				return true;
			}
		}
		return false;
	}

	/** Test the object name has authority operation or not */
	public boolean isAuthorityOperate(String objName)
	{
		if (objName == null || objName.isEmpty())
		{
			return false;
		}

		Client c = this.getClient();
		if (c == null || !c.isNormalClient() || !c.isLoginCategory())
		{
			return false;
		}

		String[] authoritys = this.getAuthorityOperates();
		if (authoritys == null || authoritys.length <= 0)
		{
			return false;
		}

		for (int i = 0; i < authoritys.length; i++)
		{
			if (objName.equals(authoritys[i]))
			{
				return true;
			}
		}
		return false;
	}

}
