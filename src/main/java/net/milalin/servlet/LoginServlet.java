/*
 * Handles login-related JSON actions: action() dispatches by name to one private handler, and each
 * handler answers with a JSONObject carrying a numeric "code" (0 success, 401 or 417 not logged
 * in, 419 bad input). Login state is carried between requests by the session attribute
 * "tokenResult" and by cookies: the login handlers store it, the logout handlers remove it, and
 * getMy, login and bindLogin read it back. Account operations go through a new LoginRemoting per
 * call, while HostManager decides whether the request's token is logged in. The form login also
 * tallies failures per IP and per username in a LoginCountManager and refuses with 403 when its
 * status is -1.
 */
package net.milalin.servlet;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.remoting.LoginRemoting;
import net.milalin.remoting.MyInfo;
import net.milalin.remoting.Result;
import net.milalin.remoting.TokenResult;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.LoginCountManager;
import net.milalin.system.MilaLin;
import net.milalin.system.Token;
import net.milalin.util.DataUtility;

/**
 * 用户之心类
 * <p>
 * 用于管理用户登录的类
 * 
 */
public class LoginServlet extends AbstractServlet
{
	private static final long	serialVersionUID		= -4676238498994189759L;

	//Cookie在线时间将采用的值KEY
	public static final String	KEY_ONLINE					= "online";

	//身份验证用户登录
	public static final String	ACTION_AUTH_USER_LOGIN	= "authUserLogin";

	//判断是否是用户
	public static final String	ACTION_IS_ACCOUNT		= "isAccount";

	//登录
	public static final String	ACTION_LOGIN			= "login";

	//注销
	public static final String	ACTION_LOGOUT			= "logout";

	//绑定登录
	public static final String	ACTION_BIND_LOGIN		= "bindLogin";

	//绑定注销
	public static final String	ACTION_BIND_LOGOUT		= "bindLogout";

	//获取用户信息
	public static final String	ACTION_GET_MY			= "getMy";

	//默认的COOKIE路径
	public static final String	COOKIE_PATH				= "/milalin/";

	/**
	 * 子类实现的方法，用于处理具体action信息
	 */
	@Override
	protected JSONObject action(HttpServletRequest request, HttpServletResponse response, Parameters parameters, String action)
	{

		// A null request yields null; otherwise the result is whatever the chosen handler returns,
		// which can itself be null (for example authUserLogin with empty credentials).
		if (request != null)
		{//request不为空
			JSONObject	json = null;

			// Checking parameters here is what lets every handler below call
			// parameters.getParameter without its own null check.
			if (parameters == null || action == null || action.isEmpty())
			{//parameters或操作名为空
				json = new JSONObject();
				json.accumulate("code", 419);
				json.accumulate("message", this.getLocaleString("message.resultMessage.error.param"));
			}
			else if (action.equals(ACTION_GET_MY))
			{//执行获取用户信息
				json = this.getMy(request, response, parameters);
			}
			else if (action.equals(ACTION_AUTH_USER_LOGIN))
			{//执行用户登录验证
				json = this.authUserLogin(request, response, parameters);
			}
			else if (action.equals(ACTION_IS_ACCOUNT))
			{//执行用户信息判断
				json = this.isAccount(request, response, parameters);
			}
			else if (action.equals(ACTION_LOGIN))
			{//执行用户登录
				json = this.login(request, response, parameters);
			}
			else if (action.equals(ACTION_LOGOUT))
			{//执行注销
				json = this.logout(request, response, parameters);
			}
			else if (action.equals(ACTION_BIND_LOGIN))
			{//执行绑定登录
				json = this.bindLogin(request, response, parameters);
			}
			else if (action.equals(ACTION_BIND_LOGOUT))
			{//执行绑定注销
				json = this.bindLogout(request, response, parameters);
			}
			else
			{//非法的操作名
				json = new JSONObject();
				json.accumulate("code", 419);
				json.accumulate("message", this.getLocaleString("message.servlet.error.actionNotSupport"));
			}

			return	json;
		}

		return	null;
	}

	/**
	 * 用户身份验证并登录
	 * <p>
	 * HTTP请求参数
	 * <ul>
	 * <li>clientToken：客户端令牌</li>
	 * <li>userlogin：用户账号</li>
	 * <li>password：密码</li>
	 * <li>online：在线时间</li>
	 * <li>applicationDeviceCode：设备编码</li>
	 * <li>applicationDeviceToken：设备令牌</li>
	 * </ul>
	 * 返回登录结果的JSON数据，账号或密码为空时返回null
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject authUserLogin(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{
		HostManager	hostManager = this.getHostManager();
		// Any of request, response or host manager missing gives a bare code 417 with no message.
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}
		// Unlike the form login, which reads clientToken from the session, this path takes it from
		// the request parameters.
		String		clientToken = parameters.getParameter("clientToken");
		String		language = this.getLanguage(request, response);
		String		clientIp = HttpUtility.GetGuestIp(request);
		String		clientOS = HttpUtility.GetGuestInfo(request);
		JSONObject	json = null;
		LoginRemoting	lr = new LoginRemoting();
		String			username = parameters.getParameter("userlogin");
		String			password = parameters.getParameter("password");
		// Empty account or password skips the remote call and returns null, not an error JSON;
		// this method itself writes nothing to session, cookies or login counters.
		if (username != null && !username.isEmpty() && password != null && !password.isEmpty())
		{//输入参数有效
			int					online = DataUtility.StringToInt(parameters.getParameter("online"));
			String			deviceEncode = parameters.getParameter("applicationDeviceCode");
			String			deviceToken = parameters.getParameter("applicationDeviceToken");
			// The auto-login term is fixed at 0L on this path, whereas login() passes the "term"
			// parameter and getMy passes -1L.
			TokenResult	tokenResult = lr.userLogin(clientToken, username, password, language, clientOS, clientIp, online,  0L, deviceToken, deviceEncode);
			if (tokenResult != null)
			{//有返回结果
				json = tokenResult.toJSON();
			}
		}
		return	json;
	}

	/**
	 * 判断是否是用户
	 * <p>
	 * HTTP请求参数
	 * <ul>
	 * <li>clientToken：客户端令牌</li>
	 * <li>userlogin：账号ID</li>
	 * </ul>
	 * 返回判断结果的JSON数据
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject isAccount(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{
		HostManager	hostManager = this.getHostManager();
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}
		String		clientToken = parameters.getParameter("clientToken");
		// The "userlogin" parameter is parsed as a numeric account ID here rather than used as a
		// login name.
		long		accountId = DataUtility.StringToLong(parameters.getParameter("userlogin"));
		JSONObject	json = null;
		LoginRemoting	lr = new LoginRemoting();
		TokenResult	tokenResult = lr.isAccount(clientToken, accountId);
		if (tokenResult != null)
		{//有返回结果
			json = tokenResult.toJSON();
		}
		return	json;
	}

	/**
	 * 用户登录
	 * <p>
	 * HTTP请求参数
	 * <ul>
	 * <li>userlogin：用户账号</li>
	 * <li>password：密码</li>
	 * <li>online：在线时间</li>
	 * <li>term：自动登录期限</li>
	 * <li>applicationDeviceCode：设备编码</li>
	 * <li>applicationDeviceToken：设备令牌</li>
	 * </ul>
	 * 返回JSON数据格式：
	 * <ul>
	 * <li>{"code":"[0(登录成功)|403(登录错误次数过多)|417(未登录)|491(设备不符)|500(系统错误)]","message":"[返回说明]"}</li>
	 * </ul>
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject login(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{
		HostManager	hostManager = this.getHostManager();
		// Code 417 for missing request, response or host manager; 500 if MilaLin is absent, since
		// the login counters and the clock come from it.
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}
		MilaLin			milalin = this.getMilaLin();
		if (milalin == null)
		{
			JSONObject	json = new JSONObject();
			json.element("code", 500);
			json.element("message", "Milalin is null!");
			return json;
		}

		//获取标准IP地址10进制
		String		clientIp = HttpUtility.GetGuestIp(request);
		// The numeric IP serves the HostManager lookups, and its decimal string (ip + "") is the
		// key for the per-IP login counter.
		long	ip = DataUtility.IpToLong(clientIp);
		//获取令牌
		Token	token = this.getToken(request, response);
		// Short-circuit: if the current token is already logged in on a live host, the stored
		// TokenResult is returned with code forced to 0, and the submitted credentials are neither
		// checked nor counted.
		if (token != null)
		{//有令牌
			boolean	login = hostManager.isLogin(token.getTokenCode(), ip, null);
			if (login)
			{
				Host host = hostManager.getLoginHost(token.getTokenCode(), ip, null);
				if (host != null && host.isAlive())
				{
					TokenResult tokenResult = null;
					// The token may itself be a TokenResult; otherwise the one saved in the
					// session by an earlier login is used. If neither exists, execution falls
					// through to a normal login.
					if (token instanceof TokenResult)
					{
						tokenResult = (TokenResult)token;
					}
					else
					{
						tokenResult = (TokenResult) HttpUtility.GetSessionAttribute(request, "tokenResult");
					}
					if (tokenResult != null)
					{
						// Refreshed from the host before serialization so the reply carries the
						// host's current login-client flag.
						tokenResult.setLoginClient(host.isLoginClient());
						JSONObject json = tokenResult.toJSON();
						if (json == null)
						{
							json = new JSONObject();
						}
						json.put("code", 0);
						return json;
					}
				}
			}
		}

		// The system host is the context for the status check and supplies the 403 message text.
		Host host = hostManager.getSystemHost();
		LoginCountManager lcManager = milalin.getLoginCountManager();

		//判断登录错误次数过多
		String username = parameters.getParameter("userlogin");
		String password = parameters.getParameter("password");
		// The lockout check runs only when both credentials are present and a LoginCountManager
		// exists.
		if (username != null && !username.isEmpty() && password != null && !password.isEmpty() && lcManager != null)
		{
			int status = lcManager.getStatus(host, ip, username);
			// Status -1 rejects with 403 before any remote login, yet still increments both
			// counters (kind 1 keyed by IP, kind 2 by username), so each refused attempt adds to
			// the counts.
			if (status == -1)
			{
				long now = milalin.currentTimeMillis();
				lcManager.plusLoginCount(1, ip + "", now);
				lcManager.plusLoginCount(2, username, now);
				JSONObject json = new JSONObject();
				json.element("code", 403);
				json.element("message", host.getForegroundMessage(true));
				return json;
			}
		}

		int					online = DataUtility.StringToInt(parameters.getParameter("online"));
		String		deviceCode = parameters.getParameter("applicationDeviceCode");
		String		deviceToken = parameters.getParameter("applicationDeviceToken");
		// A device token remembered in the session must match the request's; a mismatch, including
		// a request with no token, gives 491 and is not counted as a failed login.
		String 		recordDeviceToken = (String)HttpUtility.GetSessionAttribute(request, "applicationDeviceToken");
		JSONObject	json = null;
		if (recordDeviceToken != null && !recordDeviceToken.equals(deviceToken))
		{//与原记录的设备号不同
			json = new JSONObject();
			json.accumulate("code", 491);
			json.accumulate("message", this.getLocaleString("message.resultMessage.error.device"));
		}
		else
		{
			long	term = DataUtility.StringToLong(parameters.getParameter("term"));
			TokenResult	tokenResult = this.login(request, response, username, password, online, deviceToken, deviceCode, term, token, clientIp, hostManager);
			if (tokenResult != null)
			{
				json = tokenResult.toJSON();
				// Code 0 clears both counters; any other code, or a null result, counts as one
				// more failure for both the IP and the username.
				if (tokenResult.getCode() == 0)
				{
					if (lcManager != null)
					{
						lcManager.removeLoginCount(1, ip + "");
						lcManager.removeLoginCount(2, username);
					}
				}
				else
				{
					if (lcManager != null)
					{
						long now = milalin.currentTimeMillis();
						lcManager.plusLoginCount(1, ip + "", now);
						lcManager.plusLoginCount(2, username, now);
					}
				}
			}
			else
			{
				if (lcManager != null)
				{
					long now = milalin.currentTimeMillis();
					lcManager.plusLoginCount(1, ip + "", now);
					lcManager.plusLoginCount(2, username, now);
				}
			}
		}

		return	json;
	}

	/**
	 * 用户登录
	 * @param request
	 * @param response
	 * @param username
	 * @param password
	 * @param online
	 * @param deviceToken
	 * @param deviceEncode
	 * @param term
	 * @param anonymousToken
	 * @param clientIp
	 * @param hostManager
	 * @return
	 */
	private TokenResult login(HttpServletRequest request, HttpServletResponse response, String username, String password, int online, String deviceToken, String deviceEncode, long term, Token anonymousToken, String clientIp, HostManager hostManager)
	{
		// Shared by login() and getMy's cookie relogin: returns null if MilaLin is missing, a
		// locally built 417 result for empty credentials, or the remote result otherwise.
		MilaLin milalin = this.getMilaLin();
		if (milalin == null)
		{
			return null;
		}

		TokenResult		tokenResult = null;
		// clientToken comes from the session here, so no clientToken request parameter reaches
		// this helper.
		String 			clientToken = (String)HttpUtility.GetSessionAttribute(request, "clientToken");
		String			language = this.getLanguage(request, response);
		String			clientOS = HttpUtility.GetGuestInfo(request);
		LoginRemoting	lr = new LoginRemoting();
		if (username != null && !username.isEmpty() && password != null && !password.isEmpty())
		{//输入参数有效
			tokenResult = lr.userLogin(clientToken, username, password, language, clientOS, clientIp, online, term, deviceToken, deviceEncode);
			if (tokenResult != null)
			{//有返回结果
				// On success the auto-login code and secret are written to the "userlogin" and
				// "password" cookies; getMy later reads these same cookies to log in again when
				// the session has no TokenResult.
				if (tokenResult.getCode() == 0)
				{//登录成功
					String autoLoginCode = tokenResult.getAutoLoginCode();
					String autoLoginSecret = tokenResult.getAutoLoginSecret();
					HttpUtility.SetSessionAttribute(request, "applicationDeviceCode", deviceEncode) ;
					HttpUtility.CreateCookieWithEncode(response, milalin, "applicationDeviceToken", deviceToken);
					HttpUtility.CreateCookieWithEncode(response, milalin, "userlogin", autoLoginCode);
					HttpUtility.CreateCookieWithEncode(response, milalin, "password", autoLoginSecret);
					String autoTerm = null;
					// With an auto-login time of 0 or less the "term" cookie gets a null value
					// instead of a number.
					if (tokenResult.getAutoLoginTime() > 0)
					{
						autoTerm = tokenResult.getAutoLoginTime() + "";
					}
					HttpUtility.CreateCookieWithEncode(response, milalin, "term", autoTerm);
					// Without a device code the auto-login fields are cleared from the returned
					// object only after the cookies were written, so the JSON reply omits them
					// while the cookies still carry them.
					if (deviceEncode == null || deviceEncode.isEmpty())
					{
						tokenResult.setAutoLoginCode(null);
						tokenResult.setAutoLoginSecret(null);
						tokenResult.setAutoLoginTime(0L);
					}
					//保存在线时间设置
					HttpUtility.CreateCookieWithEncode(response, milalin, KEY_ONLINE, online + "");

					//注销匿名登录的Token
					if (anonymousToken != null)
					{
						// The token held before this login is treated as anonymous and logged out
						// once the user login succeeds.
						lr.anonymousLogout(clientToken, anonymousToken.getTokenCode(), clientIp);
					}

					//把TokenResult对象保存到session中
					HttpUtility.SetSessionAttribute(request, "tokenResult", tokenResult);
				}
				else if (tokenResult.getCode() == 499)
				{//信息更新
					HttpUtility.SetSessionAttribute(request, "tokenResult", tokenResult);
				}
			}
		}
		else
		{
			// Built locally: empty credentials never reach LoginRemoting and give 417 with the
			// host manager's localized login error.
			tokenResult = new TokenResult();
			tokenResult.setCode(417);
			tokenResult.appendln(hostManager.getLocaleString("message.error.login"));
		}

		return tokenResult;
	}

	/**
	 * 绑定登录
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject bindLogin(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{
		HostManager	hostManager = this.getHostManager();
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}

		//获取令牌
		Token	token = this.getToken(request, response);
		String		language = this.getLanguage(request, response);
		String		clientOS = HttpUtility.GetGuestInfo(request);
		String		clientIp = HttpUtility.GetGuestIp(request);
		LoginRemoting	lr = new LoginRemoting();

		// Same short-circuit as login(), but only the session's TokenResult is consulted and the
		// reply is the MyInfo JSON with code 0 rather than the token JSON.
		if (token != null)
		{//有令牌
			long	ip = DataUtility.IpToLong(clientIp);
			boolean	login = hostManager.isLogin(token.getTokenCode(), ip, null);
			if (login)
			{
				Host host = hostManager.getLoginHost(token.getTokenCode(), ip, null);
				if (host != null && host.isAlive())
				{
					TokenResult tokenResult = (TokenResult) HttpUtility.GetSessionAttribute(request, "tokenResult");
					if (tokenResult != null)
					{
						MyInfo myInfo = tokenResult.getMy();
						if (myInfo != null)
						{
							JSONObject json = myInfo.toJSON(host.isLoginClient());
							if (json == null)
							{
								json = new JSONObject();
							}
							json.put("code", 0);
							return json;
						}
					}
				}
			}
		}

		JSONObject	json = null;
		String		clientToken = parameters.getParameter("clientToken");
		String		userToken = parameters.getParameter("userToken");
		// Both clientToken and userToken must come from the request; if either is empty, or
		// bindLogin returns null, the method returns null.
		if (clientToken != null && !clientToken.isEmpty() && userToken != null && !userToken.isEmpty())
		{//clientToken和userToken有效
			int					online = DataUtility.StringToInt(parameters.getParameter("online"));
			TokenResult tokenResult = lr.bindLogin(clientToken, userToken, language, clientOS, clientIp, online);
			if (tokenResult != null)
			{
				json = tokenResult.toJSON();
				// Only a successful bind stores the TokenResult; a failure leaves any earlier
				// session entry in place.
				if (tokenResult.getCode() == 0)
				{
					//把TokenResult对象保存到session中
					HttpUtility.SetSessionAttribute(request, "tokenResult", tokenResult);
				}
			}
		}
		return	json;
	}

	/**
	 * 注销
	 * <p>
	 * HTTP请求参数
	 * <ul>
	 * <li>applicationDeviceToken：设备令牌</li>
	 * <li>applicationDeviceCode：设备编码</li>
	 * </ul>
	 * 返回注销结果的JSON数据
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	protected JSONObject logout(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{

		HostManager	hostManager = this.getHostManager();
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}

		//获取令牌
		Token	token = this.getToken(request, response);
		// Without a token the call is refused with 401 and LoginRemoting is not contacted.
		if (token == null)
		{//没有设定令牌
			JSONObject	json = new JSONObject();
			json.put("code", 401);
			json.element("message", this.getLocaleString("message.resultMessage.error.unlogin"));
			return json;
		}
		String	clientToken = (String)HttpUtility.GetSessionAttribute(request, "clientToken");
		String	clientOS = HttpUtility.GetGuestInfo(request);
		String	clientIp = HttpUtility.GetGuestIp(request);

		JSONObject	json = null;
		LoginRemoting	lr = new LoginRemoting();
		// The session's clientToken is used, matching login(); bindLogout instead takes it from
		// the request parameters.
		Result	result = lr.userLogout(clientToken, token.getTokenCode(), clientOS, clientIp);
		if (result != null)
		{//注销登录
			// Only a successful logout clears state: the session TokenResult goes, as do the
			// userlogin, password and term cookies that getMy would use to relogin. The language,
			// online and device-token cookies remain.
			if (result.getCode() == 0)
			{//成功登出，清除用户登录信息
				//将TokenResult从session中移除
				HttpUtility.RemoveSessionAttribute(request, "tokenResult");

				//把保存到Cookie中的用户登录信息删除
				HttpUtility.RemoveCookie(response, "userlogin");
				HttpUtility.RemoveCookie(response, "password");
				HttpUtility.RemoveCookie(response, "term");

				String language = this.getLanguage(request, response);
				String deviceToken = parameters.getParameter("applicationDeviceToken");
				String deviceEncode = parameters.getParameter("applicationDeviceCode");
				//获取TOKEN，建立匿名登录
				TokenResult tokenResult = lr.anonymousLogin(clientToken, language, clientOS, clientIp, deviceToken, deviceEncode);
				// A fresh anonymous login follows at once; its TokenResult is stored only on code
				// 0, and the reply stays the logout Result rather than this one.
				if (tokenResult != null)
				{//匿名登录成功
					if (tokenResult.getCode() == 0)
					{//保存匿名状态的TOKEN
						HttpUtility.SetSessionAttribute(request, "tokenResult", tokenResult);
					}
				}
			}
			json = result.toJSON();
		}
		return	json;
	}

	/**
	 * 绑定注销
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject bindLogout(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{

		HostManager	hostManager = this.getHostManager();
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}

		//获取令牌
		Token		token = this.getToken(request, response);
		if (token == null)
		{//没有设定令牌
			JSONObject	json = new JSONObject();
			json.put("code", 401);
			json.element("message", this.getLocaleString("message.resultMessage.error.unlogin"));
			return json;
		}
		// Unlike logout(), clientToken comes from the request parameters.
		String	clientToken = parameters.getParameter("clientToken");
		String	clientOS = HttpUtility.GetGuestInfo(request);
		String	clientIp = HttpUtility.GetGuestIp(request);

		JSONObject	json = null;
		LoginRemoting	lr = new LoginRemoting();
		Result	result = lr.bindLogout(clientToken, token.getTokenCode(), clientOS, clientIp);
		if (result != null)
		{//注销登录
			// A successful bind logout only drops the session TokenResult; the auto-login cookies
			// written by login() are left as they are.
			if (result.getCode() == 0)
			{//成功登出，清除用户登录信息
				//将TokenResult从session中移除
				HttpUtility.RemoveSessionAttribute(request, "tokenResult");
			}
			json = result.toJSON();
		}
		return	json;
	}

	/**
	 * 获取语言环境
	 * @param request
	 * @param response
	 * @return
	 */
	protected String getLanguage(HttpServletRequest request, HttpServletResponse response)
	{
		// Lookup order is the "language" cookie, then the logged-in user's language, then the
		// system locale, then "zh". The cookie is written only when the value did not come from
		// the cookie. Without MilaLin and a user language, null is returned.
		String	language = null;
		MilaLin milalin = this.getMilaLin();
		if (milalin != null)
		{
			//判断是否已存在语言环境设置
			language = HttpUtility.GetCookieValueWithDecode(request, milalin, "language");
		}

		if (language == null)
		{//不存在语言环境设置
			//获取当前已登录用户信息
			TokenResult	tokenResult = (TokenResult)HttpUtility.GetSessionAttribute(request, "tokenResult");
			if (tokenResult != null)
			{
				MyInfo	myInfo = tokenResult.getMy();
				if (myInfo != null)
				{
					language = myInfo.getLanguage();
				}
			}
			//仍未获取到语言环境，使用系统的语言环境
			if (language == null && milalin != null)
			{
				Locale	locale = milalin.getLocaleManager().getLocale();
				if (locale != null)
				{
					language = locale.getLanguage();
				}
				if (language == null)
				{
					//默认中文环境
					language = "zh";
				}
			}
			if (language != null)
			{//语言环境不为空，创建Cookie
				// Writing the derived value back means later requests from this client resolve at
				// the cookie step and skip the session and locale lookups.
				HttpUtility.CreateCookieWithEncode(response, milalin, "language", language);
			}
		}
		return	language;
	}

	/**
	 * 获取用户信息
	 * <p>
	 * HTTP请求参数
	 * <ul>
	 * <li>online：在线时间</li>
	 * <li>applicationDeviceToken：设备令牌</li>
	 * <li>applicationDeviceCode：设备编码</li>
	 * </ul>
	 * 返回JSON数据格式：
	 * <ul>
	 * <li>{"code":"[0(成功)|401(未登录)|417(未登录)|500(用户信息为空)]","message":"[返回说明]"}</li>
	 * </ul>
	 * @param request
	 * @param response
	 * @param parameters
	 * @return
	 */
	private JSONObject getMy(HttpServletRequest request, HttpServletResponse response, Parameters parameters)
	{
		HostManager	hostManager = this.getHostManager();
		if (request == null || response == null || hostManager == null)
		{//request或response或HOSTMANAGER为空
			JSONObject	json = new JSONObject();
			json.element("code", 417);
			return json;
		}

		//获取令牌
		Token	token = this.getToken(request, response);
		if (token == null)
		{//没有设定令牌
			JSONObject	json = new JSONObject();
			json.put("code", 401);
			json.element("message", this.getLocaleString("message.resultMessage.error.unlogin"));
			return json;
		}

		JSONObject	json = null;
		String			clientIp = HttpUtility.GetGuestIp(request);
		long	ip = DataUtility.IpToLong(clientIp);
		// Liveness here comes from getHost, not from the isLogin/getLoginHost pair used by login()
		// and bindLogin().
		Host		host = hostManager.getHost(token.getTokenCode(), ip, null);
		if (host != null && host.isAlive())
		{
			TokenResult tokenResult = (TokenResult) HttpUtility.GetSessionAttribute(request, "tokenResult");
			if (tokenResult != null)
			{
				MyInfo myInfo = tokenResult.getMy();
				if (myInfo != null)
				{
					// MyInfo is serialized with the host's login-client flag; a null serialization
					// is reported as 500 instead of falling back to the cookie relogin.
					json = myInfo.toJSON(host.isLoginClient());
					if (json != null)
					{
						json.put("code", 0);
					}
					else
					{
						json = new JSONObject();
						json.put("code", 500);
						json.element("message", this.getLocaleString("message.error.myInfoIsNull"));
					}
				}
			}

			// No stored user info: try to log in again with the auto-login code and secret that
			// login() saved in the "userlogin" and "password" cookies, with term -1L. Whatever
			// code that login returns, success or error, becomes the reply.
			if (json == null)
			{
				String username = HttpUtility.GetCookieValueWithDecode(request, this.getMilaLin(), "userlogin");
				String password = HttpUtility.GetCookieValueWithDecode(request, this.getMilaLin(), "password");
				if (username != null && !username.isEmpty() && password != null && !password.isEmpty())
				{
					int online = DataUtility.StringToInt(parameters.getParameter("online"));
					String deviceToken = parameters.getParameter("applicationDeviceToken");
					String deviceEncode = parameters.getParameter("applicationDeviceCode");
					TokenResult	result = this.login(request, response, username, password, online, deviceToken, deviceEncode, -1L, token, clientIp, hostManager);
					if (result != null)
					{
						json = result.toJSON();
					}
				}

				//生成非登录信息
				if (json == null)
				{
					json = new JSONObject();
					json.put("code", 401);
					json.element("message", this.getLocaleString("message.resultMessage.error.unlogin"));
				}
			}
		}
		else
		{
			// A missing or dead host is treated as not logged in.
			json = new JSONObject();
			json.element("code", 401);
			json.element("message", this.getLocaleString("message.resultMessage.error.unlogin"));
		}

		return	json;
	}
}
