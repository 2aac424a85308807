/*
 * Implements account add, edit, password change, reset, listing and removal on top of ObjectOp,
 * linking each account to a user record and to authority records for email and mobile identity. On
 * add, checkInfo validates the password, email or mobile, login, name and per-client uniqueness,
 * then addHostInfo creates the account, adds or edits the matching user, registers or activates
 * the mobile and email authorities, and removes the account again if a later step fails. The
 * object id, object info, client id, client and update account are resolved lazily and cached in
 * fields. getObjectInfo and getObjectId fill each other, and getClientId depends on both. Rights
 * come from the current user's roles and from whether the caller's credential client matches this
 * account's client.
 */
package net.milalin.system;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 账户操作类。
 */
public class AccountOp extends ObjectOp {
	public final static String FIELD_EMAIL = "account_email";
	public final static String FIELD_MOBILE = "account_mobile";

	public final static String KEY_ACCOUNTNAME = "account-name";
	public final static String KEY_ORG = "organization";
	public final static String KEY_CONTACT = "contact";
	public final static String KEY_MOBILE = "mobile";

	public final static String PARA_UPDATE_ACCOUNT = "update-account";
	public final static String PARA_PASSWORD_MIN_SIZE = "password_min_size";
	public final static String PARA_PASSWORD_MAX_SIZE = "password_max_size";
	public final static String PARA_PASSWORD_DIFF_COUNT = "password_diff_count";
	public final static String PARA_UNBIND_DEVICE = "unbind_device";

	public final static String COMMAND_PASSWORD = "password";
	public final static String COMMAND_RESET = "reset";
	public final static String COMMAND_EXCEL_IMPORT = "excelImport";

	public final static String FIELD_PWD = "account_pwd";
	public final static String FIELD_CONFIRM = "account_confirm";
	public final static String FIELD_DEVICE = "account_device";
	public final static String FIELD_DAYMAX = "account_daymax";
	public final static String FIELD_MONTHMAX = "account_monthmax";

	public final static String PARA_INVALID_MATCHES = "invalid_matches";

	public final static String PARA_RESET_URL = "reset-url";

	public final static String PARA_OLD_TYPE = "old-type";
	/**
	 * Values of the old-type parameter read by getOldType: 1 makes checkPasswordInfo compare the
	 * stored login password, 2 the password authority token, and any other value rejects a
	 * password change.
	 */
	public final static int OLD_TYPE_LOGIN = 1;
	public final static int OLD_TYPE_SAFE = 2;

	// 事务客户
	private Client client;
	// 事务客户标识
	private long clientId;
	// 更新客户账号标识
	private long updateAccountId;
	// 更新客户账号
	private Account updateAccount;

	/**
	 * Set as a side effect of checkMobile during checkInfo and read later by activeMobile, so
	 * checkInfo must run before addHostInfo for mobile activation to happen. For non-staff users
	 * it holds the request authority matched by the active secret.
	 */
	private Authority authority;

	/**
	 * 账户操作类构造函数。
	 *
	 * @param host 用户主机。
	 */
	public AccountOp(Host host) {
		super(host);
	}

	/**
	 * 账户操作类构造函数。
	 *
	 * @param ticket   用户令牌。
	 * @param ip       用户IP。
	 * @param para     操作参数。
	 * @param listener 消息监听器。
	 */
	public AccountOp(String ticket, String ip, StringHash para, MessageListener listener) {
		super(ticket, ip, para, listener);
	}

	@Override
	protected int _getSystemRoleRight() {
		// Only user-manager roles get the full mask 255; every other user, and an absent user,
		// gets 0.
		int right = 0;

		User user = getUser();
		if ((user != null) && user.isUserManagerRole()) right = 255;

		return right;
	}

	@Override
	protected int _getRight() {
		int right = 0;

		// 用户为空的情况下，检查是否需要注册
		User user = getUser();
		// With no logged-in user, bit 4 is granted only when registration is not forbidden.
		if (user == null) {
			MilaLin milalin = getMilaLin();
			if ((milalin != null) && (!milalin.isRegisterForbid())) right |= 4;
		}

		// 新增、更新、密码操作必须有读的权限
		if (isInfoExistOperate()) right |= 1;

		// 对客户账户的操作必须要有事务客户的权限
		boolean edit = false;
		Credentials credentials = getHost().getCredentials();
		if (credentials != null) {
			Client userClient = credentials.getClient();
			if ((userClient != null) && userClient.isNormalClient() && userClient.isSystemCategory()) {
				Client client = getClient();
				if ((client != null) && (client.getId() == userClient.getId())) edit = true;
			}
		}

		// Bits 4 and 8 survive only when the caller's credential client is a normal
		// system-category client equal to this account's client; for example, right 5 without that
		// match becomes 1.
		if (!edit) right &= ~0xc;

		// 去除删除权限
		right &= ~0x10;

		return right;
	}

	@Override
	protected int _getIdRight() {
		int right = 0;

		// For the password command the id right is either 8 or 0, decided by havePasswordRight
		// instead of the base-class rule.
		if (COMMAND_PASSWORD.equals(getCommandName())) {
			boolean flag = havePasswordRight();
			if (flag) right = 8;
		} else {
			right = super._getIdRight();
		}

		return right;
	}

	// 是否具有密码操作权限
	private boolean havePasswordRight() {
		// True only when the object info yields an account, the current user is not stopped, and
		// either the user's token code parses to this account id or the user is a supervisor with
		// the auditor role.
		boolean flag = false;

		// 账号非空
		Account account = getAccount(getObjectInfo());
		if (account != null) {
			User my = getUser();
			// 用户为正常用户且没有被停用
			if ((my != null) && (!my.isStopUser(getHost()))
					&& ((account.getId() == DataUtility.StringToLong(my.getTokenCode())) || (my.isSupervisor(getHost())
					&& my.isAuditorRole()))) flag = true;
		}

		return flag;
	}

	@Override
	public StringHash getInitInfo() {
		// Prefills the owning client only when it is a normal system-category client. It prefills
		// the name from the account given by the update-account parameter when that account
		// resolves.
		StringHash initInfo = super.getInitInfo();
		if (initInfo != null) {
			// 检查传入的事务客户是否存在，不存在则使用默认的事务客户
			Client client = getClient();
			if ((client != null) && client.isNormalClient() && client.isSystemCategory()) initInfo.put(
					"account_client", client.getId());

			Account updateAccount = getUpdateAccount();
			if (updateAccount != null) initInfo.put("account_name", updateAccount.getName());
		}

		return initInfo;
	}

	@Override
	public ObjectStructure getStructure(StringHash info) {
		// Wraps the given info in an Account, or returns null for null info.
		return getAccount(info);
	}

	/**
	 * 获取操作账户
	 *
	 * @param info 账户信息。
	 * @return 账户，如果信息为空这返回空。
	 */
	public Account getAccount(StringHash info) {
		return (info != null) ? (new Account(info)) : null;
	}

	@Override
	public String getObjectName() {
		return "Account";
	}

	@Override
	protected long addHostInfo(Host host, StringHash info) {
		long id = 0;

		// The same notldap flag goes to account creation and to the user add or edit, so both
		// sides agree.
		boolean notLDAP = DataUtility.StringToBoolean(getParameterValue("notldap"));

		Account account = Account.AddAccount(getHost(), info, notLDAP, getListener());
		if (account != null) {
			User accountUser = addUser(account, notLDAP);
			// Order matters because mobile and email authorities are tied to the user id. Since &&
			// short-circuits, a failed user or mobile step skips the email step and takes the
			// removal branch.
			if ((accountUser != null) && activeMobile(accountUser) && addEmail(accountUser)) {

				// 授权变更
				String authorizeCode = getParameterValue("authorize");
				// An authorize parameter extends the matching failed-login authority; its result
				// does not change the returned id.
				if ((authorizeCode != null) && !authorizeCode.isEmpty()) updateAuthority(authorizeCode);

				// 成功
				id = account.getId();
			} else {
				// Undo step: the account just created is removed, with no listener passed.
				Account.RemoveAccount(getHost(), account.getId(), null);
			}
		}

		return id;
	}

	@SuppressWarnings("deprecation")
	private boolean addEmail(User user) {
		// 邮箱非空
		String email = getParameterValue(FIELD_EMAIL);
		// No email means nothing to register, so the step succeeds. An email without a url-root
		// parameter fails the add with a message.
		if ((email != null) && (!email.isEmpty())) {
			String urlRoot = getParameterValue("url-root");
			if ((urlRoot != null) && !urlRoot.isEmpty()) {
				boolean flag = false;

				AuthorityOp authorityOp = new AuthorityOp(getHost());
				authorityOp.setListener(getListener());

				StringHash authorityParams = new StringHash();
				authorityParams.put("authority_client", getClientId());
				// Type 2 marks email identity authorities here and in checkEmail; type 1 marks
				// mobile ones.
				authorityParams.put("authority_type", 2);
				authorityParams.put("user_id", user.getId());
				authorityParams.put("url-root", urlRoot);
				authorityOp.setParameters(authorityParams);

				authorityOp.setCommand("identity");
				// The identity command's init info is the base record. The email is put in as
				// authority_new, and any nonzero id counts as success.
				StringHash authorityInfo = authorityOp.getInitInfo();
				if (authorityInfo != null) {
					authorityInfo.put("authority_new", email);

					long id = authorityOp.addInfo(authorityInfo);
					if (id != 0) flag = true;
				}

				return flag;
			} else {
				foregroundMessage(getLocaleObjectString("Authority", "message.error.activeParamIsNull"));
				return false;
			}
		} else {
			return true;
		}
	}

	@SuppressWarnings("deprecation")
	private boolean activeMobile(User user) {
		boolean flag = false;

		User my = getUser();

		// 用户为正常用户且没有被停用且（客服或审计）
		if ((my != null) && my.isNormalUser(getHost()) && (my.isCustomerServiceRole() || my.isAuditorRole())) {
			// 获取手机号码
			String mobile = getParameterValue(FIELD_MOBILE);
			if ((mobile != null) && (!mobile.isEmpty())) {
				AuthorityOp authorityOp = new AuthorityOp(getHost());
				authorityOp.setListener(getListener());

				StringHash authorityParams = new StringHash();
				authorityParams.put("authority_type", 1);
				authorityParams.put("user_id", user.getId());
				authorityOp.setParameters(authorityParams);

				authorityOp.setCommand("identity");

				StringHash info = new StringHash();
				info.put("authority_new", mobile);

				long id = authorityOp.addInfo(info);
				if (id != 0) flag = true;
			} else {
				// No mobile was given, so there is nothing to register and the step succeeds.
				flag = true;
			}
		} else {
			// The field is null when checkMobile did not run or saw no mobile; activation is then
			// skipped and the step succeeds.
			if (authority != null) {
				// 激活授权
				AuthorityOp authorityOp = new AuthorityOp(getHost());
				authorityOp.setListener(getListener());

				StringHash authorityParams = new StringHash();
				authorityParams.put("authority_id", authority.getId());
				// The found authority's stored secret is passed back as the active value, so
				// activation matches that same record.
				authorityParams.put("active", authority.getTokenSecret());
				authorityParams.put("user_id", user.getId());
				authorityOp.setParameters(authorityParams);

				authorityOp.setCommand("active");

				flag = authorityOp.active();
			} else {
				flag = true;
			}
		}

		return flag;
	}

	@SuppressWarnings("deprecation")
	private User addUser(Account account, boolean notLDAP) {
		UserOp userOp = new UserOp(getHost());
		userOp.setListener(getListener());

		boolean flag = false;
		// A user is looked up by client and by the account id as a text token. If one is found it
		// is renamed through edit. Otherwise a new user is added under the account's client, with
		// the account id as user_token.
		User user = User.GetUser(getHost(), getClientId(), "" + account.getId());

		if (user != null) {
			// 编辑命令
			StringHash userParams = new StringHash();
			userParams.put("user_id", user.getId());
			userParams.put("notldap", notLDAP);
			userOp.setParameters(userParams);

			userOp.setCommand("edit");

			// 用户信息
			StringHash userInfo = new StringHash();
			userInfo.put("user_name", account.getName());

			flag = userOp.setInfo(userInfo);
		} else {
			// 新增命令
			StringHash userParams = new StringHash();
			userParams.put("client_id", account.getClientId());

			userOp.setParameters(userParams);
			userOp.setCommand("add");

			// 获取初始化用户信息
			StringHash userInfo = userOp.getInitInfo();
			if (userInfo != null) {
				// Valid user fields from this operation's parameters are merged first, and then
				// name and token overwrite them, so request values never replace these two.
				userInfo.putAll(userOp.getValidInfo(getParameters()));
				userInfo.put("user_name", account.getName());
				userInfo.put("user_token", account.getId());

				long uid = userOp.addInfo(userInfo);
				if (uid != 0) flag = true;
			}
		}

		User accountUser = null;
		if (flag) {
			// 处理成功
			StringHash userInfo = userOp.getObjectInfo();
			if (userInfo != null) accountUser = User.GetUser(getHost(), userInfo);
		}

		return accountUser;
	}

	private boolean updateAuthority(String tokenCode) {
		TObject authorityObject = getHost().getObject("Authority");
		if (authorityObject == null) return false;

		// For example, if the host time is 1,000,000 ms, every matching record gets end time
		// 1,600,000. The method returns false when the Authority object is unavailable.
		Condition condition = new Condition();
		// 授权类型等于安全异常授权
		condition.add("authority_type", 129L);
		// 授权状态等于有效
		condition.add("authority_status", 0L);
		// 授权标识等于登录失败的授权码
		condition.add("authority_token", tokenCode);

		StringHash info = new StringHash();
		// 失效时间为当前时间的十分钟后
		info.put("authority_end", getHost().currentTimeMillis() + 600000L);

		return getHost().setInfo(authorityObject, condition, info, true);
	}

	@Override
	public String getRecordRemark() {
		// Cached in recordRemark. Password and reset commands record only a localized password
		// line instead of the base remark.
		if (recordRemark == null) {
			if (COMMAND_PASSWORD.equals(getCommandName()) || COMMAND_RESET.equals(getCommandName()))
				recordRemark = getPasswordRecord();
			else
				recordRemark = super.getRecordRemark();
		}

		return recordRemark;
	}

	@Override
	protected boolean setHostInfo(Host host, long id, StringHash info) {
		// 修改客户账号信息
		return Account.EditAccount(getHost(), getObjectId(), info, getListener());
	}

	protected String getPasswordRecord() {
		// Returns null when the data object is missing; otherwise one localized line ending in
		// CRLF.
		TObject tobject = getObject();
		if (tobject == null) return null;

		StringBuilder remark = new StringBuilder();
		remark.append(getLocaleObjectString("message.record.password"));
		remark.append("\r\n");

		return remark.toString();
	}

	@Override
	public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		// 对密码的安全性进行校验
		if ("add".equals(getCommandName()) || COMMAND_PASSWORD.equals(getCommandName()))
			checkInfo = checkPasswordInfo(originInfo, checkInfo, isAdd);

		// Only add and password run password checks. A null result from them skips everything
		// below.
		if (checkInfo != null) {
			// On add, unless device unbinding is configured, a valid unused email or mobile is
			// required. Each check returns -1 after sending its own message, 0 when the value is
			// absent, and 1 when it is usable.
			if (isAdd && !isUnbindDevice()) {
				int email = checkEmail(checkInfo);
				int mobile = checkMobile(checkInfo);

				if ((email < 0) || (mobile < 0))
					return null;
				else if ((email == 0) && (mobile == 0)) {
					foregroundMessage(getLocaleObjectString("message.error.MustBindEmailOrMobile"));
					return null;
				}

				String value = null;
				// Email wins over mobile when both are present. The lower-cased value becomes the
				// default login and name.
				if (email > 0)
					value = checkInfo.get(FIELD_EMAIL);
				else if (mobile > 0) value = checkInfo.get(FIELD_MOBILE);

				if ((value == null) || value.isEmpty()) {
					foregroundMessage(getFieldErrorString("account_login",
							getLocaleObjectString("message.notNull")));
					return null;
				}
				value = value.toLowerCase();

				// When no login is supplied, getValidLogin must first find a free numbered
				// candidate, but the value stored as account_login is the lower-cased email or
				// mobile.
				String login = getInfoValue("account_login", checkInfo, originInfo);
				if ((login == null) || login.isEmpty()) {
					login = getValidLogin(login);

					if (login == null) {
						foregroundMessage(getLocaleObjectString("message.error.notCreateValidLogin"));
						return null;
					}

					checkInfo.put("account_login", value);
				}

				String name = getInfoValue("account_name", checkInfo, originInfo);
				if ((name == null) || name.isEmpty()) checkInfo.put("account_name", value);
			}

			// 登录名符合要求
			if (checkLogin(originInfo, checkInfo) && checkName(originInfo, checkInfo)) {
				// 登录名唯一
				checkInfo = checkUnique(originInfo, checkInfo, isAdd);
				// Base checks run only after login format, name format and uniqueness pass, and
				// their result replaces checkInfo.
				if (checkInfo != null) checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
			} else
				checkInfo = null;
		}

		return checkInfo;
	}

	/**
	 * Tries login1 through login999 and returns the first with no matching account_login record.
	 * For example, if alice1 and alice2 exist, it returns alice3. A negative count from the host
	 * stops the search with null, and so does running out of candidates.
	 */
	private String getValidLogin(String login) {
		final int max = 1000;
		Condition condition;

		String str;
		int total;
		for (int i = 1; i < max; i++) {
			str = login + i;
			condition = new Condition();
			condition.add("account_login", str);

			total = getHost().getTotalRecords(getObject(), condition);
			if (total == 0)
				return str;
			else if (total < 0) return null;
		}

		return null;
	}

	private StringHash checkPasswordInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		// Wrapping the original info gives access to the stored password for the old-password and
		// same-password checks.
		Account account = new Account(originInfo);
		if (!isAdd) {
			User user = getUser();
			// 当前用户为空或者非审计员修改自己的密码时需校验旧密码
			if ((user == null) || (!user.isAuditorRole()
					&& (DataUtility.StringToLong(user.getTokenCode()) == getObjectId()))) {
				// 修改密码
				if (COMMAND_PASSWORD.equals(getCommandName())) {
					// old-type 1 checks the stored login password and 2 checks the password
					// authority token. Any other value rejects the change with the old-password
					// message.
					int oldType = getOldType();
					if (oldType == OLD_TYPE_LOGIN) {
						if (!checkOldPassword(account, checkInfo)) return null;
					} else if (oldType == OLD_TYPE_SAFE) {
						if (!checkOldPwd(account, checkInfo)) return null;
					} else {
						foregroundMessage(getLocaleObjectString("message.error.oldPassword"));
						return null;
					}
				}
			}
		}

		// The new password must be non-empty and equal to account_confirm. When editing, it must
		// also differ from the stored one.
		String newPassword = checkInfo.get("account_password");
		String confirmPassword = checkInfo.get(FIELD_CONFIRM);

		if ((newPassword != null) && (!newPassword.isEmpty())) {
			// 确认密码相同
			if (newPassword.equals(confirmPassword)) {
				// 修改密码时不能是同一个密码
				if (!isAdd) {
					String old = account.getPassword();
					if ((old != null) && old.equals(newPassword)) {
						foregroundMessage(getLocaleObjectString("message.error.samePassword"));
						return null;
					}
				}

				// Length limits and the diff count come from operation parameters and are applied
				// inside DataUtility.IsValidPassword.
				int min = DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_MIN_SIZE));
				int max = DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_MAX_SIZE));
				int diff = DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_DIFF_COUNT));

				// 密码的验证
				String[] validMatches = new String[] {"^[\\da-zA-Z][\\w~!@$^*\\-=\\|]*[\\da-zA-Z]$"};
				// Extra rejecting patterns come from the invalid_matches parameter, separated by
				// semicolons.
				String[] invalidMatches = DataUtility.StringToArray(getParameterValue(PARA_INVALID_MATCHES), ";");

				if (DataUtility.IsValidPassword(newPassword, min, max, diff, false, validMatches, invalidMatches))
					return checkInfo;
				else {
					foregroundMessage(getLocaleObjectString("message.error.passwordIsInvalid"));
					return null;
				}
			} else {
				foregroundMessage(getLocaleObjectString("message.error.notSameConfirm"));
				return null;
			}
		} else {
			foregroundMessage(getLocaleObjectString("message.error.nullPasswordIsForbid"));
			return null;
		}
	}

	private boolean checkOldPassword(Account account, StringHash checkInfo) {
		// The same old-password message is sent whether the stored password is empty or does not
		// equal account_pwd.
		String old = account.getPassword();
		String password = checkInfo.get(FIELD_PWD);

		if ((old != null) && (!old.isEmpty())) {
			if (old.equals(password))
				return true;
			else {
				foregroundMessage(getLocaleObjectString("message.error.oldPassword"));
				return false;
			}
		} else {
			foregroundMessage(getLocaleObjectString("message.error.oldPassword"));
			return false;
		}
	}

	private boolean checkOldPwd(Account account, StringHash checkInfo) {
		// account_pwd is compared with the token code of the user's password authority, which must
		// be an access authority. A missing authority or an empty token reports that a security
		// password must be set.
		Authority authority = Authority.GetPasswordAuthority(getHost(), account.getUser(getHost()));
		if ((authority != null) && authority.isAccessAuthority()) {
			String pwd = authority.getTokenCode();
			String password = checkInfo.get(FIELD_PWD);

			if ((pwd != null) && (!pwd.isEmpty()))
				if (pwd.equals(password))
					return true;
				else {
					foregroundMessage(getLocaleObjectString("Authority", "message.error.securityPassword"));
					return false;
				}
			else {
				foregroundMessage(getLocaleObjectString("Authority", "message.error.setPassword"));
				return false;
			}
		} else {
			foregroundMessage(getLocaleObjectString("Authority", "message.error.setPassword"));
			return false;
		}
	}

	private int checkEmail(StringHash checkInfo) {
		// Returns 1 for a well-formed email not held by any type 2 authority and 0 when the email
		// is absent. It returns -1 after reporting a bad format, a missing Authority object or a
		// duplicate.
		String email = checkInfo.get(FIELD_EMAIL);
		if ((email != null) && (!email.isEmpty())) {
			// 验证邮箱是否格式正确
			if (!DataUtility.IsValidEmail(email)) {
				foregroundMessage(getLocaleObjectString("message.error.emailIsInvalid"));
				return -1;
			}

			TObject tobject = getHost().getObject("Authority");
			if (tobject == null) {
				foregroundMessage(getFieldErrorString("Authority",
						getLocaleObjectString("message.error.objectNotFound")));
				return -1;
			}

			Condition condition = new Condition();

			condition.add("authority_type", 2L);
			// Tokens are stored encoded, so the email is encoded the same way before the lookup.
			String token = getHost().passwordEncode(tobject, "authority_token", email);
			condition.add("authority_token", token);

			int total = getHost().getTotalRecords(tobject, condition);
			if (total > 0) {
				foregroundMessage(getLocaleObjectString("message.error.emailIsExist"));
				return -1;
			} else
				return 1;
		} else
			return 0;
	}

	private int checkMobile(StringHash checkInfo) {
		String mobile = checkInfo.get(FIELD_MOBILE);
		if ((mobile != null) && (!mobile.isEmpty())) {
			// 验证手机号码是否格式正确
			if (!DataUtility.IsValidMobile(mobile)) {
				foregroundMessage(getLocaleObjectString("message.error.mobileIsInvalid"));
				return -1;
			}

			User user = getUser();

			// 用户为正常用户且（客服或审计）
			if ((user != null) && user.isNormalUser(getHost()) && (user.isCustomerServiceRole() || user
					.isAuditorRole())) {
				// Both branches store the found authority in the field, and activeMobile later
				// uses it.
				authority = getAuthority(1, mobile, null);
				if ((authority != null) && authority.isAccessAuthority()) {
					foregroundMessage(getLocaleObjectString("message.error.mobileIsExist"));
					return -1;
				} else
					return 1;
			} else {
				String active = getParameterValue("active");
				if ((active != null) && !active.isEmpty()) {
					authority = getAuthority(1, mobile, active);
					if ((authority != null) && authority.isRequestAuthority())
						return 1;
					else {
						foregroundMessage(getLocaleObjectString("message.error.activeIsInvalid"));
						return -1;
					}
				} else {
					foregroundMessage(getLocaleObjectString("message.error.activeIsInvalid"));
					return -1;
				}
			}
		} else
			return 0;
	}

	private Authority getAuthority(int type, String token, String tokenSecret) {
		// Finds at most one status 0 authority of the given type whose encoded token matches, and
		// whose encoded secret also matches when a secret is given. Returns null for a blank
		// token, a missing object or no hit.
		if ((token != null) && (!token.isEmpty())) {
			TObject tobject = getHost().getObject("Authority");
			if (tobject == null) {
				foregroundMessage(getFieldErrorString("Authority", getLocaleObjectString(
						"message.error.objectNotFound")));
				return null;
			}

			Condition condition = new Condition();

			condition.add("authority_type", type);
			token = getHost().passwordEncode(tobject, "authority_token", token);
			condition.add("authority_token", token);
			if (tokenSecret != null) {
				// The secret is encoded with the authority_token field's rule.
				tokenSecret = getHost().passwordEncode(tobject, "authority_token", tokenSecret);
				condition.add("authority_tokenSecret", tokenSecret);
			}
			condition.add("authority_status", 0L);
			condition.setCount(1);

			Object[] obs = getHost().search(tobject, condition);
			if ((obs != null) && (obs.length > 0) && (obs[0] != null))
				return new Authority((StringHash) obs[0]);
			else
				return null;
		} else
			return null;
	}

	// 检查登录名是否为邮箱地址或者符合要求，包括3到32个字符，包括字母、数字、下划线、‘.’和‘-’，
	// 必须以字母或数字开头和结尾，不能空或者空格
	private boolean checkLogin(StringHash originInfo, StringHash checkInfo) {
		String login = getInfoValue("account_login", checkInfo, originInfo);
		// Length is checked before the pattern. For example, ab fails at length 2, a-b passes, and
		// -ab passes only if it is a valid email.
		if ((login == null) || login.isEmpty() || (login.length() > 32) || (login.length() < 3)) {
			foregroundMessage(getLocaleObjectString("message.error.loginIsInvalid"));
			return false;
		} else if (login.matches("^[\\da-zA-Z][\\da-zA-Z._-]*[\\da-zA-Z]$") || DataUtility.IsValidEmail(login))
			return true;
		else {
			foregroundMessage(getLocaleObjectString("message.error.loginIsInvalid"));
			return false;
		}
	}

	// 检查姓名是否为邮箱地址或者符合要求，包括2到32个字符，包括字母、数字、中文、下划线、空格、‘.’和‘-’，
	// 必须以字母数字中文开头和结尾，不能空
	private boolean checkName(StringHash originInfo, StringHash checkInfo) {
		String name = getInfoValue("account_name", checkInfo, originInfo);
		if ((name == null) || name.isEmpty()) {
			foregroundMessage(getLocaleObjectString("message.error.nameIsInvalid"));
			return false;
		} else {
			int len = name.length();
			if ((len > 32) || (len < 2)) {
				foregroundMessage(getLocaleObjectString("message.error.nameIsInvalid"));
				return false;
			} else {
				// Allowed characters are CJK ideographs U+4E00 to U+9FA5, letters and digits at
				// both ends, and spaces, dots, underscores and hyphens inside; for example, a b
				// passes.
				if (name.matches("^[\u4e00-\u9fa5\\da-zA-Z][\u4e00-\u9fa5\\da-zA-Z ._-]*[\u4e00-\u9fa5\\da-zA-Z]$") ||
						DataUtility.IsValidEmail(name))
					return true;
				else {
					foregroundMessage(getLocaleObjectString("message.error.loginIsInvalid"));
					return false;
				}
			}
		}
	}

	// 登录名在同一客户内唯一
	private StringHash checkUnique(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		// Searches the same client for any account with this login. When editing, an extra
		// account_id condition is added for the current object id.
		String login = getInfoValue("account_login", checkInfo, originInfo);
		if ((login == null) || login.isEmpty()) {
			String message = getLocaleObjectString("message.error.loginIsNull");
			message = getFieldErrorString("account_login", message);
			foregroundMessage(message);
			return null;
		}

		long clientId = DataUtility.StringToLong(getInfoValue("account_client", checkInfo, originInfo));

		Condition condition = new Condition();
		condition.add("account_client", clientId);
		// 修改时，同一个客户之间互查
		if (!isAdd) condition.add("account_id", getObjectId(), 10);
		// 区分大小写
		StringBuilder sql = new StringBuilder();
		// Single quotes in the login are doubled, so o'b is written as o''b inside the quoted
		// value.
		sql.append("account_login").append("='").append(login.replace("'", "''")).append("'");
		condition.addCommand(sql.toString());

		condition.setCount(1);

		Object[] obs = getHost().search(getObject(), condition);
		if ((obs != null) && (obs.length > 0) && (obs[0] != null)) {
			Account acc = new Account((StringHash) obs[0]);
			// A hit with exactly the same login reports loginIsExist and any other hit reports
			// infoIsExist; both reject the save.
			if ((login != null) && login.equals(acc.getLogin())) {
				String message = getLocaleObjectString("message.error.loginIsExist");
				message = getFieldErrorString("account_login", message);
				foregroundMessage(message);
			} else {
				String message = getLocaleObjectString("message.error.infoIsExist");
				message = getFieldErrorString("account_login", message);
				foregroundMessage(message);
			}

			return null;
		} else
			return checkInfo;
	}

	/**
	 * 删除账户信息。
	 *
	 * @return 成功返回真；否则返回假。
	 */
	@Override
	public boolean removeInfo() {
		// Attachments are removed first. The account is removed only if that succeeds, and files
		// only if the account removal succeeds.
		boolean flag = false;

		// 检查主机
		Host host = getHost();
		// A missing or dead host returns false with no message.
		if ((host != null) && host.isAlive()) {
			// 检查数据类
			TObject tobject = getObject();
			if (tobject != null) {
				// 获取对象标识
				long[] ids = new long[1];
				ids[0] = getObjectId();

				// 删除附件
				flag = removeAttachments(tobject, ids);
				if (flag) {
					// 删除账号
					flag = Account.RemoveAccount(host, getObjectId(), getListener());

					// 移除文件
					if (flag) removeFile(ids);
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(getObjectName());
				sb.append(":");
				sb.append(getLocaleObjectString("message.error.tobjectNotFound"));
				foregroundMessage(sb.toString());
			}
		}

		return flag;
	}

	@Override
	public int removeList() {
		// Attachments for all ids are removed together first; if that fails, no account is removed
		// and 0 is returned. The count includes only accounts whose removal succeeded.
		int count = 0;

		// 检查主机
		Host host = getHost();
		if ((host != null) && host.isAlive()) {
			// 检查数据类
			TObject tobject = getObject();
			if (tobject != null) {
				// 获取对象标识集
				long[] ids = getObjectIds();
				if ((ids != null) && (ids.length > 0)) {
					// 删除附件
					boolean flag = false;
					flag = removeAttachments(tobject, ids);

					if (flag) {
						// 删除对象
						for (int i = 0; i < ids.length; i++) {
							// 删除账号
							flag = Account.RemoveAccount(host, ids[i], getListener());
							// 移除文件
							if (flag) {
								// Files are removed per id, so an account whose removal failed
								// keeps its files.
								removeFile(new long[] {ids[i]});
								count++;
							}
						}
					}
				} else {
					// 错误
					foregroundMessage(getLocaleObjectString("message.error.noObjectIds"));
				}
			} else {
				StringBuilder error = new StringBuilder();
				error.append(getObjectName());
				error.append(":");
				error.append(getLocaleObjectString("message.error.tobjectNotFound"));
				foregroundMessage(error.toString());
			}
		}

		return count;
	}

	// 对于系统管理员显示所有账户
	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		// Absent or abnormal users get a null condition. Non-managers are limited to the account
		// id taken from their token code.
		User user = getUser();
		// 不是正常用户返回空
		if ((user == null) || (!user.isNormalUser(getHost()))) return null;

		Condition condition = new Condition();

		// 用户不是认证授权管理员
		if (!user.isUserManagerRole())
			// 只能查看自己的账号信息
			condition.add("account_id", user.getTokenCode());

		// 客户不为空时增加条件
		long clientId = getClientId();
		// getClientId falls back to the system client when no account info resolves.
		if (clientId != 0) condition.add("account_client", clientId);

		return condition;
	}

	@Override
	public Unit[] getItemUnits() {
		// Cached in items. When an invalid list exists, units whose names are in it, or whose
		// names are null or empty, are dropped.
		if (items == null) {
			// 普通添加全部数目段
			items = super.getItemUnits();

			if ((items != null) && (items.length > 0)) {
				// 去除当前命令下的无效字段
				ArrayList<String> invalid = getInvalidFields();
				if ((invalid != null) && (invalid.size() > 0)) {
					ArrayList<Unit> list = new ArrayList<Unit>();
					for (Unit unit : items)
						if (unit != null) {
							String name = unit.getName();
							if ((name != null) && (name.length() > 0) && !invalid.contains(name)) list.add(unit);
						}

					items = list.toArray(new Unit[list.size()]);
				}
			}
		}

		return items;
	}

	protected ArrayList<String> getInvalidFields() {
		ArrayList<String> invalid = null;

		// Commands other than list, add, edit and password return null, so no units are filtered.
		if ("list".equals(getCommandName())) {
			invalid = getListInvalidFields();
		} else if ("add".equals(getCommandName()) || "edit".equals(getCommandName())) {
			invalid = getEditInvalidFields();
		} else if (COMMAND_PASSWORD.equals(getCommandName())) invalid = getPasswordInvalidFields();

		return invalid;
	}

	private ArrayList<String> getListInvalidFields() {
		ArrayList<String> invalid = new ArrayList<String>();

		// 列表页面删除一些字段
		User user = getUser();
		// Non-managers, including an absent user, lose the client, auth, modify time and create IP
		// columns.
		if ((user == null) || (!user.isUserManagerRole())) {
			invalid.add("account_client");
			invalid.add("account_auth");
			invalid.add("modifyTime");
			invalid.add("createIp");
		}

		return invalid;
	}

	private ArrayList<String> getEditInvalidFields() {
		User user = getUser();
		// Returns null, so nothing is filtered, when there is no user or no object info. Email and
		// mobile are hidden only when device unbinding is configured, which matches checkInfo
		// skipping the email or mobile rule.
		if (user == null) return null;

		StringHash info = getObjectInfo();
		if (info == null) return null;
		ArrayList<String> invalid = new ArrayList<String>();

		if (isUnbindDevice()) {
			invalid.add(FIELD_EMAIL);
			invalid.add(FIELD_MOBILE);
		}

		return invalid;
	}

	// 监察审计员修改密码时不需要旧密码字段
	private ArrayList<String> getPasswordInvalidFields() {
		ArrayList<String> invalid = new ArrayList<String>();

		User user = getUser();
		if ((user != null) && user.isSupervisor(getHost()) && user.isAuditorRole()) invalid.add(FIELD_PWD);

		return invalid;
	}

	@Override
	public StringHash getObjectInfo() {
		// Falls back to the account found from the user when the base lookup gives nothing. It
		// sets objectId and objectInfo together, so getObjectId and getObjectInfo stay consistent.
		if (objectInfo == null) {
			Account account = null;
			StringHash info = super.getObjectInfo();
			if (info != null)
				account = new Account(info);
			else
				account = getUserAccount();

			if (account != null) {
				objectId = account.getId();
				objectInfo = account.getInfo();
			}
		}

		return objectInfo;
	}

	@Override
	public long getObjectId() {
		// A zero id counts as unresolved, so the base lookup and the user fallback run again on
		// the next call.
		if (objectId == 0) {
			objectId = super.getObjectId();
			if (objectId == 0) {
				Account account = getUserAccount();
				if (account != null) {
					objectId = account.getId();
					objectInfo = account.getInfo();
				}
			}
		}

		return objectId;
	}

	private Account getUserAccount() {
		Account account = null;

		// 取得操作用户对象
		User user = null;
		// isMy selects the current user; otherwise a nonzero user_id parameter selects the user.
		if (isMy())
			user = getUser();
		else {
			long userId = DataUtility.StringToLong(getParameterValue("user_id"));
			if (userId != 0) user = User.GetUser(getHost(), userId);
		}

		if (user != null) {
			// 取得用户的识别码、识别密钥
			String tokenCode = user.getTokenCode();
			String tokenSecret = user.getTokenSecret();
			// 用户标识不为空、用户密钥为空时
			if ((tokenCode != null) && (!tokenCode.isEmpty()) && ((tokenSecret == null) || tokenSecret.isEmpty()))
				account = Account.GetAccount(getHost(), DataUtility.StringToLong(tokenCode));
		} else {
			String tokenCode = getParameterValue("user_token");
			if ((tokenCode != null) && (!tokenCode.isEmpty()))
				account = Account.GetAccount(getHost(), DataUtility.StringToLong(tokenCode));
		}

		return account;
	}

	/**
	 * 获得账户所属的客户标识。
	 *
	 * @return 账户所属客户标识。
	 */
	protected long getClientId() {
		// A zero value counts as unresolved. It uses the account's client when account info
		// exists; otherwise it uses the system client, which also fills the client field.
		if (clientId == 0) {
			StringHash accountInfo = getObjectInfo();
			if (accountInfo != null) {
				Account account = new Account(accountInfo);
				clientId = account.getClientId();
			} else {
				client = Client.GetSystemClient(getHost());

				if (client != null) clientId = client.getId();
			}
		}

		return clientId;
	}

	/**
	 * 获得账户所属的客户。
	 *
	 * @return 账户所属客户。
	 */
	protected Client getClient() {
		// Resolved from getClientId; stays null when that id is 0.
		if (client == null) {
			long clientId = getClientId();
			if (clientId != 0) client = Client.GetClient(getHost(), clientId);
		}

		return client;
	}

	private long getUpdateAccountId() {
		// Zero means not set, so the parameter is parsed again on each call until it yields a
		// nonzero id.
		if (updateAccountId == 0) updateAccountId = DataUtility.StringToLong(getParameterValue(PARA_UPDATE_ACCOUNT));

		return updateAccountId;
	}

	private Account getUpdateAccount() {
		// A null result is not cached, so the lookup repeats on later calls.
		if (updateAccount == null) updateAccount = Account.GetAccount(getHost(), getUpdateAccountId());

		return updateAccount;
	}

	public int getOldType() {
		return DataUtility.StringToInt(getParameterValue(PARA_OLD_TYPE));
	}

	// 是否解除设备绑定
	private boolean isUnbindDevice() {
		// Comes from the system parameter unbind_device, not from the operation parameters.
		return DataUtility.StringToBoolean(getSystemParameterValue(PARA_UNBIND_DEVICE));
	}

}
