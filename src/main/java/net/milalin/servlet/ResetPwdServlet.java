/*
 * Handles a password reset for callers who are not signed in, in three JSON actions. "req" issues
 * a 20-character request token for a login and keeps that login in the HTTP session. "ack" proves
 * that token and a registered email address or mobile number, then emails a link token or texts a
 * 6-digit code. "reset" redeems that token to set the new password. Each stage is a type-241 row
 * in the "Authority" object (status 0 after req, status 1 after ack), valid for 10 minutes and
 * found again by user and system client, so the actions must come in that order.
 */
package net.milalin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.message.MessageRecordOp;
import net.milalin.object.Command;
import net.milalin.object.TObject;
import net.milalin.resource.Device;
import net.milalin.system.Account;
import net.milalin.system.AccountOp;
import net.milalin.system.Authority;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 重置密码Servlet
 */
public class ResetPwdServlet extends AbstractServlet
{
	private static final long serialVersionUID = -2390567040258830687L;

	// 配置方法
	public static final String ACTION_REQ = "req"; // 请求
	public static final String ACTION_ACK = "ack"; // 授权
	public static final String ACTION_RESET = "reset"; // 重置

	// 配置参数
	public static final String KEY_REQ_TOKEN = "req-token";
	/**
	 * Name of the token parameter read by reset; sendEmail also writes it into the emailed link,
	 * so the link token arrives under this name.
	 */
	public static final String KEY_ACK_TOKEN = "ack-token";
	/**
	 * When true in ack or reset, the call only validates the token and returns the masked login,
	 * writing nothing.
	 */
	public static final String KEY_CHECK = "check";
	/**
	 * Channel chosen in ack: 2 for email, 1 for mobile.
	 */
	public static final String KEY_TYPE = "type";
	public static final String KEY_IDENTITY = "identity";
	/**
	 * Read when the Authority object's "add" command has password-type 2, and passed as the old
	 * password by resetPassword unless old-type is 1.
	 */
	public static final String KEY_SECURITY_PASSWORD = "security-password";

	/**
	 * Session key that holds the login from a successful req until a successful reset removes it.
	 */
	public static final String SESSION_RESET_PASSWORD = "reset-password";

	private static final int MAX_CODE_ERRORS = 5; // 验证码允许错误次数

	/**
	 * 动作操作
	 */
	@Override
	protected JSONObject action(HttpServletRequest request,
			HttpServletResponse response, Parameters parameters, String action)
	{
		// These guards run before dispatch, so each handler can rely on a non-null request,
		// response, parameters and Host; any failure here answers 500.
		if (request == null || response == null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.servlet.error.requestOrResponseIsNull"));
			return json;
		}
		if (parameters == null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.paramIsNull"));
			return json;
		}

		// getHost is overridden below to resolve the Host from the request token and the client
		// IP.
		Host host = getHost(request, response);
		if (host == null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.hostIsNull"));
			return json;
		}

		host.getForegroundMessage(true);

		// 操作
		JSONObject json = null;

		// An unknown or null action falls through to 419. Every branch yields a non-null JSON
		// object, since each helper it reaches builds one on every path.
		if (ACTION_REQ.equals(action))
		{
			// 请求
			json = req(request, response, host, parameters);
		}
		else if (ACTION_ACK.equals(action))
		{
			// 授权
			json = ack(request, host, parameters);
		}
		else if (ACTION_RESET.equals(action))
		{
			// 重置
			json = reset(request, host, parameters);
		}
		else
		{
			// 动作不支持
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.servlet.error.actionNotSupport"));
		}
		return json;
	}

	/**
	 * 请求
	 * 
	 * @param host
	 *            Host对象
	 * @param parameters
	 *            参数对象
	 * @return 请求结果
	 */
	protected JSONObject req(HttpServletRequest request,
			HttpServletResponse response, Host host, Parameters parameters)
	{
		// 密码重置时，不需要登录
		if (host.getUser() != null)
		{
			// Each step refuses a caller whose Host already has a signed-in user (417).
			JSONObject json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.hasLogin"));
			return json;
		}

		String login = parameters.getParameter("account_login");
		if (login == null || login.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));
			return json;
		}

		// 获取系统客户
		Client client = Client.GetSystemClient(host);
		// Accounts are looked up only under the system client, which must exist and be a normal
		// client.
		if (client == null || client.isNormalClient() == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.systemClientIsInvalid"));
			return json;
		}

		// 根据登录名和客户ID，获取帐号和用户
		Account account = Account.GetAccount(host,
				login, client.getId());
		User user = null;
		if (account != null)
		{
			user = account.getUser(host);
		}
		// A missing account, an account with no user and a stopped user all get the same 419
		// loginNotExist answer.
		if (account == null || user == null || user.isStopUser(host))
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));
			return json;
		}

		// 设置请求权限
		JSONObject json = setReqAuthority(host, parameters, user, client);

		// The login goes into the session only after the request authority is written, because ack
		// reads the account from there. The token returned in "value" must come back to ack as
		// req-token.
		if (json != null && json.getInt("code") == 0)
		{
			// 设置会话
			HttpUtility.SetSessionAttribute(request, SESSION_RESET_PASSWORD, account.getLogin());
		}

		return json;
	}

	/**
	 * 获取显示名
	 * 
	 * @param login
	 *            用户名
	 * @return 显示名
	 */
	protected String getDisplayName(String login)
	{
		// Masks a login. If it is longer than 5 characters, keeps the first 2, adds length-3 stars
		// and keeps the last character, so "abcdefgh" becomes "ab*****h". If it is 4 or 5 long,
		// keeps 2 characters ("abcd" gives "ab**"). If it is shorter, keeps 1 ("abc" gives "a**").
		// The result always has the login's length, and the login must be non-empty because of
		// substring(0, 1).
		StringBuilder sb = new StringBuilder();

		if (login.length() > 5)
		{
			sb.append(login.substring(0, 2));
			for (int i = 0; i < login.length() - 3; i++)
			{
				sb.append("*");
			}
			sb.append(login.substring(login.length() - 1));
		}
		else
		{
			int c = 0;
			if (login.length() > 3)
			{
				c = 2;
			}
			else
			{
				c = 1;
			}
			sb.append(login.substring(0, c));
			for (int i = 0; i < login.length() - c; i++)
			{
				sb.append("*");
			}
		}
		return sb.toString();
	}

	/**
	 * 设置请求权限
	 * 
	 * @return 操作结果
	 */
	private JSONObject setReqAuthority(Host host, Parameters parameters,
			User user, Client client)
	{
		// 获取授权对象
		TObject tobject = host.getObject("Authority");
		// Writes or refreshes the user's status-0 request row; the Host must have the Authority
		// object registered, or no token is made.
		if (tobject == null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			StringBuilder error = new StringBuilder();
			error.append("Authority");
			error.append(":");
			error.append(getLocaleString("message.error.objectNotFound"));
			json.put("message", error.toString());
			return json;
		}
		// 获取Token
		String tokenCode = getToken(host, tobject, 20, false);
		// getToken returns null once all three attempts collide; that case and a failed write both
		// report 417 notAssignedToken.
		if (tokenCode == null || tokenCode.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.notAssignedToken"));
			return json;
		}

		boolean flag = false;

		// An existing status-0 row is reused, and only its window and token change. Repeating req
		// therefore keeps one row, and the older token stops matching in ack. authority_end is
		// start plus 10 * 60 * 1000 = 600000 ms, a 10-minute window.
		Authority authority = getAuthority(host, user, client, tobject, 0);
		if (authority != null)
		{
			StringHash info = new StringHash();
			long now = host.currentTimeMillis();
			info.put("authority_start", now);
			info.put("authority_end", now + 10 * 60 * 1000);
			info.put("authority_token", tokenCode);
			info.put("authority_tokenSecret", "");
			flag = host.setInfo(tobject, authority.getId(), info);
		}
		else
		{
			// 增加请求授权
			StringHash info = new StringHash();
			// First request for this user and client: a new type-241, status-0 row bound to the
			// user and system client. An id of 0 from addInfo counts as failure.
			info.put("authority_name", getLocaleString("message.resetPassword"));
			info.put("authority_type", 241);
			info.put("authority_status", 0);
			info.put("authority_user", user.getId());
			info.put("authority_client", client.getId());
			long now = host.currentTimeMillis();
			info.put("authority_start", now);
			info.put("authority_end", now + 10 * 60 * 1000);
			info.put("authority_token", tokenCode);
			info.put("authority_tokenSecret", "");
			long id = host.addInfo(tobject, info);
			if (id != 0)
			{
				flag = true;
			}
		}

		JSONObject json = new JSONObject();
		if (flag == true)
		{
			json.put("code", 0);
			json.put("value", tokenCode);
		}
		else
		{
			json.put("code", 417);
			StringBuilder error = new StringBuilder();
			// Any foreground message the Host queued during the write is placed before the generic
			// error text.
			String msg = host.getForegroundMessage(true);
			if (msg != null)
			{
				error.append(msg);
			}
			error.append(getLocaleString("message.error.notAssignedToken"));
			json.put("message", error.toString());
		}
		return json;
	}

	/**
	 * 授权
	 * 
	 * @param host
	 *            Host对象
	 * @param parameters
	 *            参数对象
	 * @return 授权结果
	 */
	protected JSONObject ack(HttpServletRequest request, Host host,
			Parameters parameters)
	{
		// 密码重置时，不需要登录
		if (host.getUser() != null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.hasLogin"));
			return json;
		}

		String login = null;
		// The login comes only from the session written by req and never from request parameters,
		// so ack works only in the same HTTP session.
		Object obj = HttpUtility.GetSessionAttribute(request, SESSION_RESET_PASSWORD);
		if (obj != null && obj instanceof String)
		{
			login = (String) obj;
		}

		if (login == null || login.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}

		// req-token must equal the stored token of the user's status-0 row.
		String requestCode = parameters.getParameter(KEY_REQ_TOKEN);
		if (requestCode == null || requestCode.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}

		// 获取系统客户
		Client client = Client.GetSystemClient(host);
		if (client == null || client.isNormalClient() == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.systemClientIsInvalid"));
			return json;
		}

		// 根据登录名和客户ID，获取帐号和用户
		Account account = Account.GetAccount(host,
				login, client.getId());
		User user = null;
		if (account != null)
		{
			user = account.getUser(host);
		}
		if (account == null || user == null || user.isStopUser(host))
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));
			return json;
		}

		// 获取授权对象
		TObject tobject = host.getObject("Authority");
		if (tobject == null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			StringBuilder error = new StringBuilder();
			error.append("Authority");
			error.append(":");
			error.append(getLocaleString("message.error.objectNotFound"));
			json.put("message", error.toString());
			return json;
		}

		// 获取请求权限
		Authority authority = this.getAuthority(host, user, client, tobject, 0);
		// The stored row must count as a request authority and hold the same token.
		if (authority == null || authority.isRequestAuthority() == false
				|| requestCode.equals(authority.getTokenCode()) == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}

		// CheckAuthority then re-evaluates the row, including the 10-minute window. A row that no
		// longer counts as a request authority gives 419 tokenExpire instead of a parameter error.
		authority = Authority.CheckAuthority(host, tobject, authority);
		if (authority.isRequestAuthority() == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.tokenExpire"));
			return json;
		}

		JSONObject json = null;
		// With check=true nothing is written. The masked login is added only when the account's
		// login equals the session login by String.equals.
		boolean check = DataUtility.StringToBoolean(parameters.getParameter(KEY_CHECK));
		if (check)
		{
			// 校验，返回显示登录名
			json = new JSONObject();
			json.put("code", 0);

			String loginName = account.getLogin();
			if (loginName != null && loginName.isEmpty() == false)
			{
				if (loginName.equals(login))
				{
					json.put("value", getDisplayName(loginName));
				}
			}
		}
		else
		{
			// When the Authority object's "add" command has password-type 2,
			// checkAuthorityPassword must return null before the identity step runs. Any other
			// value, or no such command, skips the check.
			Command cmd = tobject.getCommand("add");
			if (cmd != null)
			{
				int pwdType = DataUtility.StringToInt(cmd.getParameter("password-type"));
				if (pwdType == 2)
				{
					// 校验安全密码
					json = this.checkAuthorityPassword(host, parameters,
							tobject, account, user);
				}
			}

			// A null json here means no password was required or the one given matched.
			if (json == null)
			{
				// 设置授权
				json = this.setAckAuthority(request, host, parameters, tobject,
						authority, login, requestCode, user, client);
			}
		}

		return json;
	}

	/**
	 * 校验授权密码
	 */
	private JSONObject checkAuthorityPassword(Host host, Parameters parameters,
			TObject tobject, Account account, User user)
	{
		// 检测帐号安全密码
		Authority pwd = Authority.GetPasswordAuthority(host, user);
		// Null means "passed": either the user has no password authority, or security-password
		// equals the expected value exactly. If the password authority counts as an access
		// authority, the expected value is its token code; otherwise it is the account's stored
		// password. A missing password and a wrong one give the same 419.
		if (pwd != null)
		{
			String securityPassword = parameters
					.getParameter(KEY_SECURITY_PASSWORD);
			if (securityPassword == null || securityPassword.isEmpty())
			{
				JSONObject json = new JSONObject();
				json.put("code", 419);
				json.put("message", this.getLocaleObjectString("Authority",
						"message.error.password"));
				return json;
			}

			String password = null;
			// 帐号是否存在安全密码
			if (pwd.isAccessAuthority())
			{
				password = pwd.getTokenCode();
			}
			else
			{
				password = account.getPassword();
			}

			if (securityPassword.equals(password) == false)
			{
				JSONObject json = new JSONObject();
				json.put("code", 419);
				json.put("message", this.getLocaleObjectString("Authority",
						"message.error.password"));
				return json;
			}
		}
		return null;
	}

	/**
	 * 设置授权
	 */
	private JSONObject setAckAuthority(HttpServletRequest request, Host host,
			Parameters parameters, TObject tobject, Authority authority,
			String loginName, String requestCode, User user, Client client)
	{
		// Only 1 (mobile) and 2 (email) are accepted; any other parsed value is refused with 419.
		int type = DataUtility.StringToInt(parameters.getParameter(KEY_TYPE));
		if (type != 2 && type != 1)
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}
		// identity is the address or number the caller claims. It passes only if the user has an
		// access authority of the same type whose token matches it.
		String identity = parameters.getParameter(KEY_IDENTITY);

		// 检测邮箱或手机号是否和授权中一致
		Authority identityAuthority = this.getIdentityAuthority(host, type,
				identity, user, client, tobject);
		if (identityAuthority == null || identityAuthority.isAccessAuthority() == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			String error = null;
			if (type == 2)
			{
				error = this.getLocaleObjectString("Authority",
						"message.error.emailIsInvalid");
			}
			else if (type == 1)
			{
				error = this.getLocaleObjectString("Authority",
						"message.error.mobileIsInvalid");
			}
			json.put("message", error);
			return json;
		}

		// 获取Token
		String tokenCode = null;
		// Email gets a 20-character token that goes into a link; SMS gets a 6-digit numeric code.
		// reset later tells them apart by length, with 8 or fewer characters meaning SMS.
		if (type == 2)
		{
			tokenCode = this.getToken(host, tobject, 20, false);
		}
		else if (type == 1)
		{
			tokenCode = this.getToken(host, tobject, 6, true);
		}
		if (tokenCode == null || tokenCode.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.notAssignedToken"));
			return json;
		}

		boolean flag = false;

		// The status-1 row is reused when present. Setting accessCount to 0 restarts
		// countCodeError's wrong-code counter for each new code. A failed update clears tokenCode
		// so nothing is sent.
		Authority temp = getAuthority(host, user, client, tobject, 1);
		if (temp != null)
		{
			StringHash info = new StringHash();
			long now = host.currentTimeMillis();
			info.put("authority_start", now);
			info.put("authority_end", now + 10 * 60 * 1000);
			info.put("authority_token", tokenCode);
			info.put("authority_tokenSecret", "");
			info.put("accessCount", 0);
			flag = host.setInfo(tobject, temp.getId(), info);
			if (flag == false)
			{
				tokenCode = null;
			}
		}
		else
		{
			// 增加临时授权
			StringHash info = new StringHash();
			info.put("authority_name", getLocaleString("message.resetPassword"));
			info.put("authority_type", 241);
			// Status 1 marks the acknowledged stage that reset searches for; apart from the
			// status, this row is built like the one req creates.
			info.put("authority_status", 1);
			info.put("authority_user", user.getId());
			info.put("authority_client", client.getId());
			long now = host.currentTimeMillis();
			info.put("authority_start", now);
			info.put("authority_end", now + 10 * 60 * 1000);
			info.put("authority_token", tokenCode);
			info.put("authority_tokenSecret", "");
			long id = host.addInfo(tobject, info);
			if (id != 0)
			{
				flag = true;
			}
		}

		// The token is sent only after its row is stored. flag is reset so the reply reflects
		// delivery, not just the write.
		if (flag)
		{
			flag = false;
			if (type == 2)
			{
				// 发送邮件
				TObject accountObject = host.getObject("Account");
				// The link path is configured on the Account object, so that object must also
				// exist even though the token lives in Authority.
				if (accountObject == null)
				{
					JSONObject json = new JSONObject();
					json.put("code", 500);
					StringBuilder error = new StringBuilder();
					error.append("Authority");
					error.append(":");
					error.append(getLocaleString("message.error.objectNotFound"));
					json.put("message", error.toString());
					return json;
				}
				flag = this.sendEmail(request, host, loginName, identity,
						tokenCode, user, accountObject);
			}
			else if (type == 1)
			{
				// 发送短信
				flag = this.sendMessage(host, identity, tokenCode, user);
			}
		}

		// The email success text names the address. The SMS success text relies on the foreground
		// message queued by sendMessage, which contains the phone number. On failure, any queued
		// message such as a missing URL or an SMS failure comes before notAssignedToken.
		JSONObject json = new JSONObject();
		if (flag)
		{
			json.put("code", 0);
			StringBuilder sb = new StringBuilder();
			if (type == 2)
			{
				sb.append(this.getLocaleObjectString("Authority",
						"message.reset.to"));
				sb.append(identity);
				sb.append(",");
				sb.append(this.getLocaleObjectString("Authority",
						"message.sendActive.pleaseReceive"));
				sb.append("\r\n");
			}
			String fore = host.getForegroundMessage(true);
			if (fore != null)
			{
				sb.append(fore);
			}
			json.put("message", sb.toString());
		}
		else
		{
			json.put("code", 417);
			StringBuilder error = new StringBuilder();
			String msg = host.getForegroundMessage(true);
			if (msg != null)
			{
				error.append(msg);
			}
			error.append(getLocaleString("message.error.notAssignedToken"));
			json.put("message", error.toString());
		}
		return json;
	}

	/**
	 * 获取邮箱或电话授权信息
	 */
	protected Authority getIdentityAuthority(Host host, int type,
			String identity, User user, Client client, TObject tobject)
	{
		// Searches rows whose type equals the channel number (1 or 2) and whose authority_token
		// equals the identity after host.passwordEncode, so the claimed identity is compared in
		// encoded form.
		Condition condition = new Condition();
		condition.add("authority_type", type);
		condition.add("authority_user", user.getId());
		condition.add("authority_client", client.getId());
		identity = host.passwordEncode(tobject,
				"authority_token", identity);
		condition.add("authority_token", identity);
		// Only one row is read, the one with the highest authority_code. CheckAuthority is applied
		// to it before it is returned; null means no match.
		condition.setCount(1);
		condition.setOrder("authority_code");
		condition.setDesc(true);

		Authority authority = null;
		Object[] obs = host.search(tobject, condition);
		if (obs != null && obs.length > 0 && obs[0] != null)
		{
			authority = new Authority((StringHash) obs[0]);
			// 过期授权检测
			authority = Authority.CheckAuthority(host, tobject, authority);
		}
		return authority;
	}

	/**
	 * 发送邮件
	 */
	protected boolean sendEmail(HttpServletRequest request, Host host,
			String loginName, String email, String tokenCode, User user,
			TObject tobject)
	{
		// The link needs the request's root URL and the reset-url parameter of the Account
		// object's "reset" command. If either is missing, a foreground message is queued and false
		// is returned.
		String rootDomain = HttpUtility.GetRootURL(request);
		String resetURL = null;
		Command command = tobject.getCommand("reset");
		if (command != null)
		{
			resetURL = command.getParameter("reset-url");
		}
		if (rootDomain == null || rootDomain.isEmpty() || resetURL == null
				|| resetURL.isEmpty())
		{
			host.foregroundMessage(this.getLocaleObjectString("Authority",
					"message.sendEmail.error.urlIsNull"));
			return false;
		}

		// 创建重置链接
		StringBuilder url = new StringBuilder();
		// Exactly one slash ends up between root and path: root "R" with path "/p" gives "R/p",
		// and so does root "R/" with path "p".
		url.append(rootDomain);
		if (rootDomain.endsWith("/") == false)
		{
			url.append("/");
		}
		if (resetURL.startsWith("/"))
		{
			url.append(resetURL.substring(1));
		}
		else
		{
			url.append(resetURL);
		}

		// 邮件主题
		StringBuilder subject = new StringBuilder();
		subject.append(getLocaleString("name"));
		subject.append(" - ");
		subject.append(this.getLocaleObjectString(tobject.getName(),
				"message.password.email.title"));

		// 重置链接参数
		if (resetURL.indexOf("?") < 0)
		{
			// A "?" is added only when the configured path has none. The token goes in as
			// ack-token and the login as account_login, which reset reads when the token is longer
			// than 8 characters.
			url.append("?");
		}
		url.append(KEY_ACK_TOKEN).append("=").append(tokenCode);
		url.append("&").append("account_login").append("=").append(loginName);
		String link = url.toString();

		// 邮件正文
		StringBuilder content = new StringBuilder();
		// The HTML body holds a greeting with the user's name and login, the operation title, the
		// link, the stated 10-minute validity that matches authority_end, and a timestamp.
		content.append("<div style='margin:20px 40px;'><b>");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.dear"));
		content.append("&nbsp;<i>");
		String userName = null;
		if (user != null)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(user.getName());
			String login = user.getLogin(host);
			if (login != null && login.isEmpty() == false)
			{
				sb.append("(").append(login).append(")");
			}
			userName = sb.toString();
		}
		if (userName == null || userName.isEmpty())
		{
			content.append(this.getLocaleObjectString("Authority",
					"message.sendEmail.email.user"));
		}
		content.append(userName);
		content.append("</i>&nbsp;");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.LOD"));
		content.append(":");
		content.append("</b></div>");
		content.append("<div style='margin:auto 60px;'>");
		content.append("<div style='margin:10px 0;'>");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.hello"));
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.thankToUse"));
		content.append("<i style='color:#09F;'>");
		content.append(getLocaleString("name"));
		content.append("</i>");
		content.append("。");
		content.append("</div>");
		content.append("<div style='margin:10px 0;'>");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.operating"));
		content.append("<i style='color:#C03;'>");
		content.append(this.getLocaleObjectString(tobject.getName(),
				"message.password.email.title"));
		content.append("</i>");
		content.append("，");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.clickToNext"));
		content.append("：");
		content.append("（");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.validdate"));
		content.append("10");
		content.append(this.getLocaleObjectString("Authority",
				"message.sendEmail.email.minute"));
		content.append("）");
		content.append("</div>");
		content.append("<div>");
		content.append("<a href='").append(link).append("' target='_blank'>")
				.append(link).append("</a>");
		content.append("</div>");
		content.append("</div>");
		content.append("<div style='margin:20px 40px;'>");
		content.append(getLocaleString("name"));
		content.append("<br/>");
		content.append(DataUtility.LongToDateString(host.currentTimeMillis(),
				"yyyy-MM-dd HH:mm:ss"));
		content.append("</div>");

		boolean flag = false;

		// The email is handed off as a MessageRecordOp "add" record of mode 1 addressed to the
		// email. Sender and receiver are both the user, and a non-zero id counts as success.
		MessageRecordOp op = new MessageRecordOp(host);
		op.setCommand("add");
		StringHash info = op.getInitInfo();
		if (info != null)
		{
			info.put("message_record_name", subject.toString());
			info.put("message_record_type", 1);
			info.put("message_record_content", content.toString());
			info.put("message_record_senderUser", user.getId());
			info.put("message_record_sender", user.getName());
			info.put("message_record_receiverUser", user.getId());
			info.put("message_record_receiver", user.getName());
			info.put("message_record_number", email);
			info.put("message_record_mode", 1);
			info.put("message_record_status", 0);
			info.put("message_record_ontime", host.currentTimeMillis());
			long id = op.addInfo(info);
			if (id != 0)
			{
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 发送短信
	 */
	protected boolean sendMessage(Host host, String phone, String tokenCode,
			User user)
	{
		// The SMS text is the application name in brackets, the code, then localized notices about
		// the reset operation.
		StringBuilder content = new StringBuilder();
		content.append("【").append(getLocaleString("name")).append("】");
		content.append(host
				.getLocaleObjectString("Authority", "message.sendSMS.token"))
				.append(tokenCode).append("。");
		content.append(host
				.getLocaleObjectString("Authority", "message.sendSMS.now"))
				.append("“");
		content.append(host.getLocaleObjectString("Authority",
				"message.sendSMS.resetPwd"));
		content.append("”");
		content.append(host.getLocaleObjectString("Authority",
				"message.sendSMS.operating"));
		content.append("，");
		content.append(host.getLocaleObjectString("Authority",
				"message.sendSMS.warning"));
		// Either way a foreground message is queued, and setAckAuthority folds it into its reply.
		boolean flag = Device.SendSMS(host,
				phone, content.toString());
		if (flag)
		{
			StringBuilder msg = new StringBuilder();
			msg.append(host.getLocaleObjectString("Authority",
					"message.sendSMS.to"));
			msg.append(phone);
			host.foregroundMessage(msg.toString());
		}
		else
		{
			host.foregroundMessage(this.getLocaleObjectString("Authority",
					"message.sendSMS.failure"));
		}
		return flag;
	}

	/**
	 * 重置
	 * 
	 * @param host
	 *            Host对象
	 * @param parameters
	 *            参数对象
	 * @return 重置结果
	 */
	protected JSONObject reset(HttpServletRequest request, Host host,
			Parameters parameters)
	{
		// 密码重置时，不需要登录
		if (host.getUser() != null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.hasLogin"));
			return json;
		}

		// ack-token is either the 6-digit SMS code or the 20-character emailed token.
		String ackCode = parameters.getParameter(KEY_ACK_TOKEN);
		if (ackCode == null || ackCode.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}

		// 获取登录名
		String login = null;
		// Length decides the login source. A 6-digit code (8 or fewer characters) uses the session
		// login written by req. A 20-character emailed token uses account_login from the link, so
		// the link also works outside the original session.
		if (ackCode.length() <= 8)
		{
			Object obj = HttpUtility.GetSessionAttribute(request, SESSION_RESET_PASSWORD);
			if (obj != null && obj instanceof String)
			{
				login = (String) obj;
			}
		}
		else
		{
			login = parameters
					.getParameter("account_login");
		}
		if (login == null || login.isEmpty())
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}

		// 获取系统客户
		Client client = Client.GetSystemClient(host);
		if (client == null || client.isNormalClient() == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.systemClientIsInvalid"));
			return json;
		}

		// 根据登录名和客户ID，获取帐号和用户
		Account account = Account.GetAccount(host,
				login, client.getId());
		User user = null;
		if (account != null)
		{
			user = account.getUser(host);
		}
		if (account == null || user == null || user.isStopUser(host))
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));
			return json;
		}

		TObject authorityObject = host.getObject("Authority");
		if (authorityObject == null)
		{
			JSONObject json = new JSONObject();
			json.put("code", 500);
			StringBuilder error = new StringBuilder();
			error.append("Authority");
			error.append(":");
			error.append(getLocaleString("message.error.objectNotFound"));
			json.put("message", error.toString());
			return json;
		}
		// 获取临时授权
		Authority authority = getAuthority(host, user, client,
				authorityObject, 1);
		// The status-1 row must exist, count as a temp authority and match the code ignoring case.
		// A wrong short code against a valid temp row is counted; wrong long tokens are not.
		if (authority == null || authority.isTempAuthority() == false
				|| ackCode.equalsIgnoreCase(authority.getTokenCode()) == false)
		{
			if (authority != null && authority.isTempAuthority()
					&& ackCode.length() <= 8)
			{
				// 短信验证码错误，累计错误次数，达到限定次数后作废授权
				this.countCodeError(host, authorityObject, authority);
			}
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));
			return json;
		}

		// Expiry is checked only after the code matches, so an expired but correct code answers
		// tokenExpire rather than a parameter error.
		authority = Authority.CheckAuthority(host, authorityObject, authority);
		if (authority.isTempAuthority() == false)
		{
			JSONObject json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.tokenExpire"));
			return json;
		}

		JSONObject json = null;
		// check=true validates the code and returns the masked login without resetting anything.
		boolean check = DataUtility.StringToBoolean(parameters.getParameter(KEY_CHECK));
		if (check)
		{
			// 校验，返回显示登录名
			json = new JSONObject();
			json.put("code", 0);
			json.put("value", getDisplayName(account.getLogin()));
		}
		else
		{
			// The same optional security-password gate as in ack, read from the Authority object's
			// "add" command.
			Command cmd = authorityObject.getCommand("add");
			if (cmd != null)
			{
				int pwdType = DataUtility.StringToInt(cmd.getParameter("password-type"));
				if (pwdType == 2)
				{
					// 校验安全密码
					json = this.checkAuthorityPassword(host, parameters,
							authorityObject, account, user);
				}
			}

			if (json == null)
			{
				// 重置密码
				json = this.resetPassword(host, parameters, authorityObject,
						authority, account, user);
			}
			// Only a successful reset deletes every type-241 row of both statuses for the user and
			// client and drops the session login, so the code cannot be used twice. A failed reset
			// keeps the row and its window for another try.
			if (json != null && json.getInt("code") == 0)
			{
				// 移除所有授权
				this.removeAllAuthority(host, authorityObject,
						authority.getUserId(), authority.getClientId());
				// 移除会话
				HttpUtility.RemoveSessionAttribute(request, SESSION_RESET_PASSWORD);
			}
		}

		return json;
	}

	/**
	 * 重置密码
	 */
	private JSONObject resetPassword(Host host, Parameters parameters,
			TObject authorityObject, Authority authority, Account account,
			User user)
	{
		// The account id and the "password" command are set on AccountOp first; old-type is then
		// read from that command.
		AccountOp accountOp = new AccountOp(host);
		StringHash p = new StringHash();
		p.put("account_id", account.getId());
		accountOp.setParameters(p);
		accountOp.setCommand("password");
		StringHash info = new StringHash();

		int oldType = DataUtility.StringToInt(accountOp
				.getParameterValue("old-type"));
		// The command takes the old password in account_pwd. With old-type 1 the stored password
		// itself is supplied, so the caller does not need to know it; otherwise the
		// security-password parameter is used.
		if (oldType == 1)
		{
			info.put("account_pwd", account.getPassword());
		}
		else
		{
			// 安全密码
			String securityPassword = parameters
					.getParameter(KEY_SECURITY_PASSWORD);
			info.put("account_pwd", securityPassword);
		}

		// The new password and its confirmation are passed on unchanged, and AccountOp.setInfo
		// decides whether they are accepted.
		info.put("account_password",
				parameters.getParameter("account_password"));
		info.put("account_confirm",
				parameters.getParameter("account_confirm"));

		JSONObject json = new JSONObject();
		// On success the command is recorded against the user. On failure the reply is 417 and
		// carries a message only if the Host queued a non-empty one.
		boolean flag = accountOp.setInfo(info);
		if (flag)
		{
			accountOp.recordCommand(user);
			json.put("code", 0);
			json.put("message", this.getLocaleObjectString("Account",
					"message.sendActive.success"));
		}
		else
		{
			json.put("code", 417);
			String msg = host.getForegroundMessage(true);
			if (msg != null && msg.isEmpty() == false)
			{
				json.put("message", msg);
			}
		}
		return json;
	}

	/**
	 * Resolves the Host from the request's token and the caller's remote address converted to a
	 * long. It returns null when there is no token or no host manager, and action turns that into
	 * 500.
	 */
	@Override
	protected Host getHost(HttpServletRequest request,
			HttpServletResponse response)
	{
		Token token = getToken(request, response);
		if (token == null)
		{
			return null;
		}

		HostManager hostManager = getHostManager();
		if (hostManager == null)
		{
			return null;
		}

		String clientIp = request.getRemoteAddr();
		long ip = DataUtility.IpToLong(clientIp);
		return hostManager.getHost(token.getTokenCode(), ip, null);
	}

	/**
	 * 获取授权信息
	 */
	protected Authority getAuthority(Host host, User user, Client client,
			TObject tobject, int status)
	{
		// Returns the first type-241 row for the given status, user and client, or null. Status 0
		// is the row from req and status 1 the row from ack. No order is set and no expiry check
		// is made here; callers apply CheckAuthority themselves.
		Condition condition = new Condition();
		condition.add("authority_type", 241L);
		condition.add("authority_status", status);
		condition.add("authority_user", user.getId());
		condition.add("authority_client", client.getId());
		condition.setCount(1);

		Authority authority = null;
		Object[] obs = host.search(tobject, condition);
		if (obs != null && obs.length > 0 && obs[0] != null)
		{
			authority = new Authority((StringHash) obs[0]);
		}
		return authority;
	}

	/**
	 * 累计验证码错误次数，达到限定次数后移除所有授权
	 */
	protected void countCodeError(Host host, TObject tobject,
			Authority authority)
	{
		// accessCount holds the earlier wrong codes. With MAX_CODE_ERRORS at 5, a row at 3 goes to
		// 4 and is kept. A row at 4 reaches 5 and every type-241 row of the user is deleted, so
		// the fifth wrong code ends the flow and req must start again.
		int errors = authority.getAccessCount() + 1;
		if (errors >= MAX_CODE_ERRORS)
		{
			this.removeAllAuthority(host, tobject, authority.getUserId(),
					authority.getClientId());
		}
		else
		{
			StringHash info = new StringHash();
			info.put("accessCount", errors);
			host.setInfo(tobject, authority.getId(), info);
		}
	}

	/**
	 * 移除所有授权
	 * 
	 * @return 操作结果
	 */
	protected boolean removeAllAuthority(Host host, TObject tobject,
			long userId, long clientId)
	{
		// There is no status filter, so both the request and acknowledged rows go, while identity
		// rows of type 1 or 2 stay. Returns the Host's delete result.
		Condition condition = new Condition();
		condition.add("authority_type", 241L);
		condition.add("authority_user", userId);
		condition.add("authority_client", clientId);
		// 执行移除操作
		return host.delete(tobject, condition);
	}

	/**
	 * 获取密码Token
	 * 
	 * @param host
	 *            Host对象
	 * @param length
	 *            长度
	 * @param visual
	 *            是否仅使用数字
	 * @return Token密码
	 */
	protected String getToken(Host host, TObject tobject, int length,
			boolean visual)
	{
		// Makes up to three attempts at a token not already present as any authority's token or
		// secret, and returns null if every attempt collides.
		String code = null;
		int total = 0;
		for (int times = 0; times < 3; times++)
		{
			String tokenCode = null;
			// visual=true limits the code to digits, giving the 6-digit SMS code; otherwise
			// CreateRandomString's default alphabet is used.
			if (visual)
			{
				tokenCode = DataUtility.CreateRandomString(length,
						"0123456789");
			}
			else
			{
				tokenCode = DataUtility.CreateRandomString(length);
			}
			// A secret of the same length is drawn and checked together with the code; an attempt
			// counts only if both are non-empty.
			String tokenSecret = DataUtility.CreateVisualRandomString(length);

			if (tokenCode != null && tokenCode.isEmpty() == false
					&& tokenSecret != null && tokenSecret.isEmpty() == false)
			{
				// 查询是否存在相同的Token编码
				Condition condition = new Condition();

				// Both candidates go through passwordEncode so they compare against the encoded
				// columns, and a match in either column rejects the pair.
				StringBuilder sql = new StringBuilder();
				sql.append("authority_token").append("='")
						.append(host.passwordEncode(tobject,
								"authority_token", tokenCode))
						.append("'");
				sql.append(" OR ");
				sql.append("authority_tokenSecret")
						.append("='")
						.append(host.passwordEncode(tobject,
								"authority_tokenSecret",
								tokenSecret)).append("'");
				condition.addCommand(sql.toString());
				total = host.getTotalRecords(tobject, condition);
				// With no match the code is returned; the secret served only for the uniqueness
				// check.
				if (total <= 0)
				{
					code = tokenCode;
					break;
				}

				condition = new Condition();
				sql = new StringBuilder();
				sql.append("authority_token").append("='")
						.append(host.passwordEncode(tobject,
								"authority_token", tokenCode))
						.append("'");
				sql.append(" OR ");
				sql.append("authority_tokenSecret")
						.append("='")
						.append(host.passwordEncode(tobject,
								"authority_tokenSecret",
								tokenSecret)).append("'");
				condition.addCommand(sql.toString());
				total = host.getTotalRecords(tobject, condition);
				if (total <= 0)
				{
					code = tokenSecret;
					break;
				}
			}
		}
		return code;
	}
}
