/*
 * Runs a three-step reset of a user's security password on top of ResetPwdServlet: req, then ack,
 * then reset, each answering with a JSON object whose code is 0 on success. req resolves the
 * account and stores a request token in a status-0 Authority record of type 241, keeping the login
 * in the session under reset-password. ack matches req-token against that record, then creates or
 * refreshes a status-1 record with a fresh code and sends it by email (type 2) or message (type
 * 1). reset matches ack-token against the status-1 record, changes the password through
 * AuthorityOp, then removes the user's authorities and the session login.
 */
package net.milalin.servlet.system;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.milalin.http.HttpUtility;
import net.milalin.http.Parameters;
import net.milalin.object.TObject;
import net.milalin.servlet.ResetPwdServlet;
import net.milalin.system.Account;
import net.milalin.system.Authority;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 重置（请求）安全密码令牌的Servlet
 * */
public class ResetSecurityPwdServlet extends ResetPwdServlet {

	private static final long serialVersionUID = -2390567040258830687L;

	/**
	 * 请求安全密码重置授权
	 * */
	@Override
	protected JSONObject req(HttpServletRequest request,
			HttpServletResponse response, Host host, Parameters params) {
		JSONObject json;
		// Every step starts from the host's system client; a missing client or one that is not a
		// normal client ends the step with code 500 before any account lookup.
		Client client = Client.GetSystemClient(host);

		// 系统客户端无效时返回错误
		if (client == null || !client.isNormalClient()) {
			json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.systemClientIsInvalid"));
			return json;
		}

		User user = host.getUser();
		Account account = null;
		// 有用户登录的情况
		if (user != null) {
			long aid = DataUtility.StringToLong(user.getTokenCode());
			account = Account.GetAccount(host, aid);
		} else {
			// 登录帐号为空
			String login = params.getParameter("account_login");
			if (login == null || login.isEmpty()) {
				json = new JSONObject();
				json.put("code", 419);
				json.put("message", getLocaleString("message.error.loginNotExist"));
				return json;
			}

			account = Account.GetAccount(host, login, client.getId());
			if (account != null) {
				user = account.getUser(host);
			}
		}

		// A stopped user gets the same loginNotExist reply as an unknown login.
		if (account == null || user == null || user.isStopUser(host)) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));

			return json;
		}

		json = setReqAuthority(host, params, user, client);

		// 成功写入令牌将登录帐号信息写入会话属性中
		if (json != null && json.getInt("code") == 0) {
			HttpUtility.SetSessionAttribute(request, "reset-password",
					account.getLogin());
		}

		return json;
	}

	/**
	 * 生成请求令牌并写入认证库中的请求授权
	 * */
	private JSONObject setReqAuthority(Host host, Parameters params, User user,
			Client client) {

		// Answers 500 when the host has no Authority object, 417 when no token could be obtained,
		// and otherwise 0 with the token as value, or 417 with the host's foreground message
		// placed before the notAssignedToken text.
		TObject tobject = host.getObject("Authority");
		if (tobject == null) {
			JSONObject json = new JSONObject();
			json.put("code", 500);
			StringBuilder error = new StringBuilder();
			error.append("Authority").append(":")
					.append(getLocaleString("message.error.objectNotFound"));
			json.put("message", error.toString());
			return json;
		}

		String tokenCode = getToken(host, tobject, 20,
				false);
		if (tokenCode == null || tokenCode.isEmpty()) {
			JSONObject json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.notAssignedToken"));
			return json;
		}

		boolean success = false;

		// 在认证库中检查是否已存在身份认证的请求，状态为0
		Authority authority = getAuthority(host, user, client, tobject, 0);
		// 存在则更新
		if (authority != null) {
			// One pending request per user and client is reused: the update keeps the record's
			// name, type, status, user and client and replaces only the time window and token
			// secret.
			StringHash info = new StringHash();
			long now = host.currentTimeMillis();
			// 超时600秒
			info.put("authority_start", now);
			// With now = 1000, authority_end becomes 601000.
			info.put("authority_end", now + 600000L);
			info.put("authority_tokenSecret", tokenCode);

			success = host.setInfo(tobject, authority.getId(), info);
		} else {
			// 不存在则新增
			StringHash info = new StringHash();
			// A new request record gets type 241, status 0 and an empty authority_token; the token
			// lives only in authority_tokenSecret, which ack compares with req-token.
			info.put("authority_name", getLocaleString("message.resetPassword"));
			info.put("authority_type", 241);
			info.put("authority_status", 0);
			info.put("authority_user", user.getId());
			info.put("authority_client", client.getId());
			long now = host.currentTimeMillis();
			info.put("authority_start", now);
			info.put("authority_end", now + 600000L);
			info.put("authority_token", "");
			info.put("authority_tokenSecret", tokenCode);

			long id = host.addInfo(tobject, info);
			if (id != 0) {
				success = true;
			}
		}

		JSONObject json = new JSONObject();
		if (success) {
			json.put("code", 0);
			json.put("value", tokenCode);
		} else {
			json.put("code", 417);
			StringBuilder error = new StringBuilder();
			String msg = host.getForegroundMessage(true);
			if (msg != null) {
				error.append(msg);
			}
			error.append(getLocaleString("message.error.notAssignedToken"));

			json.put("message", error.toString());
		}
		return json;
	}

	@Override
	protected JSONObject ack(HttpServletRequest request, Host host,
			Parameters params) {
		JSONObject json;

		Client client = Client.GetSystemClient(host);
		// 系统客户端无效时返回错误
		if (client == null || !client.isNormalClient()) {
			json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.systemClientIsInvalid"));

			return json;
		}

		User user = null;
		Account account = null;

		// 查询出保存在会话中的登录帐号信息
		String login = null;
		// The login comes only from the session value written by a successful req, so ack in a
		// session without it fails with the param error.
		Object obj = HttpUtility.GetSessionAttribute(request, "reset-password");
		if (obj != null && (obj instanceof String)) {
			login = (String) obj;
		}

		if (login == null || login.isEmpty()) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));

			return json;
		}

		account = Account.GetAccount(host, login, client.getId());
		if (account != null) {
			user = account.getUser(host);
		}

		if (account == null || user == null || user.isStopUser(host)) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));

			return json;
		}

		// req-token must equal the token secret of the user's status-0 record for this client
		// exactly, case included.
		String requestCode = params.getParameter("req-token");
		if (requestCode == null || requestCode.isEmpty()) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));

			return json;
		}

		TObject authorityObject = host.getObject("Authority");
		// 账号中认证对象不存在
		if (authorityObject == null) {
			json = new JSONObject();
			json.put("code", 500);
			StringBuilder error = new StringBuilder();
			error.append("Authority").append(":")
					.append(getLocaleString("message.error.objectNotFound"));

			json.put("message", error.toString());
			return json;
		}

		Authority authority = getAuthority(host, user, client,
				authorityObject, 0);
		if (authority == null || !authority.isRequestAuthority()
				|| !requestCode.equals(authority.getTokenSecret())) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));

			return json;
		}

		// The record is passed through CheckAuthority and isRequestAuthority is tested again on
		// what it returns; failing there is reported with tokenExpire rather than the parameter
		// error used above.
		authority = Authority.CheckAuthority(host, authorityObject, authority);
		if (!authority.isRequestAuthority()) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.tokenExpire"));

			return json;
		}

		boolean check = DataUtility.StringToBoolean(params
				.getParameter("check"));
		// With check true the step only validates and returns the login's display name as value;
		// no code is generated or sent.
		if (check) {
			json = new JSONObject();
			json.put("code", 0);

			String loginName = account.getLogin();
			if (loginName != null && !loginName.isEmpty()) {
				json.put("value", getDisplayName(loginName));
			}
		} else {
			json = setAckAuthority(request, host, params, authorityObject, authority, account.getLogin(),
					requestCode, user, client);
		}

		return json;
	}

	private JSONObject setAckAuthority(HttpServletRequest request, Host host,
			Parameters params, TObject authorityObject, Authority requestAuthority, String loginName,
			String requestCode, User user, Client client) {

		JSONObject json;

		// type selects delivery, 2 for email and 1 for message; any other number answers 419.
		int type = DataUtility.StringToInt(params.getParameter("type"));
		if (type != 2
				&& type != 1) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));

			return json;
		}

		String identity = params.getParameter("identity");

		// 在认证库中查找是否存在接受授权的请求。
		Authority reqAuthority = getIdentityAuthority(host, type, identity,
				user, client, authorityObject);
		// The identity must lead getIdentityAuthority to a record that isAccessAuthority accepts;
		// otherwise the error names an invalid email for type 2 or an invalid mobile for type 1.
		if (reqAuthority == null || !reqAuthority.isAccessAuthority()) {
			json = new JSONObject();
			json.put("code", 419);
			String error = null;
			if (type == 2) {
				error = getLocaleObjectString("Authority", "message.error.emailIsInvalid");
			} else if (type == 1) {
				error = getLocaleObjectString("Authority", "message.error.mobileIsInvalid");
			}
			json.put("message", error);
			return json;
		}

		String tokenCode = null;
		// 生成验证编码，接收类型为1时要求验证码为数字。
		if (type == 2) {
			// Type 2 calls getToken with 20 and false, type 1 with 6 and true; reset later treats
			// an ack-token of 8 characters or fewer as the message code.
			tokenCode = getToken(host, authorityObject,
					20, false);
		} else if (type == 1) {
			tokenCode = getToken(host, authorityObject,
					6, true);
		}

		if (tokenCode == null || tokenCode.isEmpty()) {
			json = new JSONObject();
			json.put("code", 417);
			json.put("message", getLocaleString("message.error.notAssignedToken"));
			return json;
		}

		boolean success = false;

		// 在认证库中查询是否已存在密码重置的临时授权
		Authority authority = getAuthority(host, user, client, authorityObject, 1);
		// 存在则更新
		if (authority != null) {
			// Unlike the request update in setReqAuthority, this one also clears authority_token
			// and sets accessCount to 0 along with the new window and secret.
			StringHash info = new StringHash();
			long now = host.currentTimeMillis();
			// 超时600秒
			info.put("authority_start", now);
			info.put("authority_end", now + 600000L);
			info.put("authority_token", "");
			info.put("authority_tokenSecret", tokenCode);
			info.put("accessCount", 0);

			success = host.setInfo(authorityObject, authority.getId(), info);
			if (!success) {
				tokenCode = null;
			}
		} else {
			// 不存在则新增
			StringHash info = new StringHash();
			info.put("authority_name", getLocaleString("message.resetPassword"));
			info.put("authority_type", 241);
			// The temporary grant has status 1, which reset passes to getAuthority, and the same
			// type 241 as the request record.
			info.put("authority_status", 1);
			info.put("authority_user", user.getId());
			info.put("authority_client", client.getId());
			long now = host.currentTimeMillis();
			info.put("authority_start", now);
			info.put("authority_end", now + 600000L);
			info.put("authority_token", "");
			info.put("authority_tokenSecret", tokenCode);

			long id = host.addInfo(authorityObject, info);
			if (id != 0) {
				success = true;
			}
		}

		if (success) {
			// 验证码发送，如果发送失败则返回错误信息。
			success = false;
			if (type == 2) {
				success = sendEmail(request, host, loginName, identity,
						tokenCode, user, authorityObject);
			} else if (type == 1) {
				success = sendMessage(host, identity, tokenCode, user);
			}
		}

		json = new JSONObject();
		if (success) {
			json.put("code", 0);
			StringBuilder sb = new StringBuilder();
			// Only email gets a message naming the target address; a successful message send
			// returns code 0 with an empty message.
			if (type == 2) {
				sb.append(getLocaleObjectString("Authority", "message.reset.to"))
						.append(identity)
						.append(",")
						.append(getLocaleObjectString("Authority", "message.sendActive.pleaseReceive"));
			}

			json.put("message", sb.toString());
		} else {
			json.put("code", 417);
			StringBuilder error = new StringBuilder();
			String msg = host.getForegroundMessage(true);
			if (msg != null) {
				error.append(msg);
			}
			error.append(getLocaleString("message.error.notAssignedToken"));
			json.put("message", error.toString());
		}

		return json;
	}

	@Override
	protected JSONObject reset(HttpServletRequest request, Host host,
			Parameters params) {
		JSONObject json;

		Client client = Client.GetSystemClient(host);
		// 系统客户端无效时返回错误
		if (client == null || !client.isNormalClient()) {
			json = new JSONObject();
			json.put("code", 500);
			json.put("message", getLocaleString("message.error.systemClientIsInvalid"));

			return json;
		}

		String ackCode = params.getParameter("ack-token");
		if (ackCode == null || ackCode.isEmpty()) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));

			return json;
		}

		String login = null;
		// Code length picks the login source: ack-token 123456 has 6 characters and uses the
		// session login from req, while a 20-character value reads account_login from the
		// parameters.
		if (ackCode.length() <= 8) {
			// 查询出保存在会话中的登录帐号信息
			Object obj = HttpUtility.GetSessionAttribute(request,
					"reset-password");
			if (obj != null && (obj instanceof String)) {
				login = (String) obj;
			}
		} else {
			login = params.getParameter("account_login");
		}

		if (login == null || login.isEmpty()) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.resultMessage.error.param"));

			return json;
		}

		User user = null;
		Account account = null;

		account = Account.GetAccount(host, login, client.getId());
		if (account != null) {
			user = account.getUser(host);
		}

		if (account == null || user == null || user.isStopUser(host)) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.loginNotExist"));

			return json;
		}

		TObject authorityObject = host.getObject("Authority");
		// 认证对象不存在
		if (authorityObject == null) {
			json = new JSONObject();
			json.put("code", 500);
			StringBuilder error = new StringBuilder();
			error.append("Authority").append(":")
					.append(getLocaleString("message.error.objectNotFound"));

			json.put("message", error.toString());
			return json;
		}

		Authority authority = getAuthority(host, user, client, authorityObject, 1);
		// The comparison ignores case and runs against the status-1 record written in ack.
		if (authority == null || !authority.isTempAuthority()
				|| !ackCode.equalsIgnoreCase(authority.getTokenSecret())) {
			// Only short codes on a record that isTempAuthority accepts are counted as errors; a
			// wrong long code or a missing record just returns the error.
			if (authority != null && authority.isTempAuthority() && ackCode.length() <= 8) {
				// 短信验证码错误，累计错误次数，达到限定次数后作废授权
				countCodeError(host, authorityObject, authority);
			}
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.verificationCode"));

			return json;
		}

		// As in ack, the record is re-tested after CheckAuthority, here with isTempAuthority, and
		// failure is reported with tokenExpire.
		authority = Authority.CheckAuthority(host, authorityObject, authority);
		if (!authority.isTempAuthority()) {
			json = new JSONObject();
			json.put("code", 419);
			json.put("message", getLocaleString("message.error.tokenExpire"));

			return json;
		}

		boolean check = DataUtility.StringToBoolean(params
				.getParameter("check"));
		if (check) {
			json = new JSONObject();
			json.put("code", 0);

			String loginName = account.getLogin();
			json.put("value", getDisplayName(loginName));
		} else {
			json = resetAuthorityPassword(host, params, authorityObject,
					authority, user);
			// Cleanup runs only on code 0; a failed change keeps the status-1 record and the
			// session login, so the same code can be sent again.
			if (json != null && json.getInt("code") == 0) {
				removeAllAuthority(host, authorityObject,
						authority.getUserId(), authority.getClientId());
				// 成功将删除会话属性
				HttpUtility.RemoveSessionAttribute(request, "reset-password");
			}
		}

		return json;
	}

	private JSONObject resetAuthorityPassword(Host host, Parameters params,
			TObject authorityObject, Authority authority, User user) {

		// The password is changed through AuthorityOp with command password and parameters
		// authority_type 160 and the user id; the user's current password token is filled in as
		// authority_password, so the old password does not have to come from the request.
		AuthorityOp ao = new AuthorityOp(host);

		StringHash p = new StringHash();
		// 密码重置授权
		p.put("authority_type", 160);
		p.put("user_id", user.getId());
		ao.setParameters(p);
		ao.setCommand("password");

		StringHash info = new StringHash();
		Authority password = Authority.GetPasswordAuthority(host, user);
		if (password != null) {
			info.put("authority_password", password.getTokenCode());
		}
		info.put("authority_new", params.getParameter("authority_new"));
		info.put("authority_confirm", params.getParameter("authority_confirm"));

		JSONObject json = new JSONObject();

		// On success the command is recorded against the user and code 0 carries the success
		// message; on failure code 417 carries the host's foreground message only when it is
		// non-empty.
		boolean flag = ao.setInfo(info);
		if (flag) {
			ao.recordCommand(user);
			json.put("code", 0);
			json.put("message", getLocaleObjectString("Authority", "message.sendActive.success"));
		} else {
			json.put("code", 417);
			String msg = host.getForegroundMessage(true);
			if (msg != null && !msg.isEmpty()) {
				json.put("message", msg);
			}
		}

		return json;
	}
}
