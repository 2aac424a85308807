package net.milalin.system;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.protocol.ldap.AccountLDAP;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * A login account is recorded on this table.
 */
public class Account extends ObjectStructure {
	public static final String OBJECT = "Account";

	// Field Name
	public static final String FIELD_ID = "account_id";
	public static final String FIELD_CODE = "account_code";
	public static final String FIELD_NAME = "account_name";
	public static final String FIELD_LOGIN = "account_login";
	public static final String FIELD_PASSWORD = "account_password";
	public static final String FIELD_AUTH = "account_auth";
	public static final int AUTH_NONE = 0x0;
	public static final int AUTH_EMAIL = 0x1;
	public static final int AUTH_MOBILE = 0x2;
	public static final int AUTH_FINGER = 0x4;
	public static final int AUTH_FACE = 0x8;
	public static final int AUTH_IDENTITY = 0xf0;
	public static final String FIELD_CLIENT = "account_client";
	public static final String FIELD_PWD_STRENGTH = "account_pwdstrength";

	public static final int PWD_STRENGTH_WEAK = 1;
	public static final int PWD_STRENGTH_NORMAL = 5;
	public static final int PWD_STRENGTH_STRONG = 10;

	/** Length of the normal entitlement */
	public static final int PWD_NORMAL_LENGTH = 8;
	/** Length of the strong entitlement */
	public static final int PWD_STRONG_LENGTH = 10;

	public static final String LOGIN_ADMIN = "admin";

	private String login;
	private String password;
	private int auth;
	long clientId;
	/**
	 * System and client objects
	 */
	Client client;
	/** Belonging body */
	private User user;

	/**
	 * Constructor
	 * 
	 * @param info
	 */
	public Account(StringHash info) {
		super(info);
	}

	/**
	 * Set object information
	 * 
	 * @param info
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if (info != null) {
			setLogin(info.get(FIELD_LOGIN));
			setPassword(info.get(FIELD_PASSWORD));
			setAuth(DataUtility.StringToInt(info
					.get(FIELD_AUTH)));
			setClientId(DataUtility.StringToLong(info
					.get(FIELD_CLIENT)));
		}
	}

	/**
	 * Get object information
	 * 
	 * @return
	 */
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if (info != null) {
			info.put(FIELD_LOGIN, getLogin());
			info.put(FIELD_PASSWORD, getPassword());
			info.put(FIELD_AUTH, getAuth());
			info.put(FIELD_CLIENT, getClientId());
			info.put(FIELD_PWD_STRENGTH, GetPwdStrength(getPassword()));
		}
		return info;
	}

	/**
	 * Get the authority of the system role
	 * 
	 * @param host
	 * @param aUser
	 * @return
	 */
	protected int _getSystemRoleRight(Host host, User aUser) {
		int right = 0;
		if (aUser != null) {
			if (aUser.isUserManagerRole()) {
				right = 255;
			}
		}
		return right;
	}

	/**
	 * Get the authority that can be operated
	 * 
	 * @param host
	 * @param aUser
	 * @return
	 */
	protected int _getRight(Host host, User aUser) {
		int right = 0;
		// The body's own operating rights
		if (aUser != null) {
			// The account itself can be operated
			if (getId() == DataUtility.StringToLong(aUser.getTokenCode())) {
				// Whether the account has expired
				if (aUser.isStopUser(host) == false) {
					right = right | 2;
				}
			}
			// Mask out bits 0x4 and 0x8
			right = right & (~0xc);
		} else {
			// Self-registration right
			if (host != null) {
				// Self-registration account, the client is a business type
				Client client = host.getClient();
				if (client != null && client.isNormalClient()) {
					// Only the system category can be self-registered
					if (client.isSystemCategory()) {
						if (aUser == null) {
							right = 4;
						}
					}
				}
			}
		}
		return right;
	}

	/**
	 * Get login account
	 * 
	 * @return
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Settings login account
	 * 
	 * @param login
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Get the login password
	 * 
	 * @return
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set a login password
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Authentication
	 * 
	 * @return
	 */
	public int getAuth() {
		return auth;
	}

	/**
	 * Settings certification
	 * 
	 * @param auth
	 */
	public void setAuth(int auth) {
		this.auth = auth;
	}

	/**
	 * Obtain system identification
	 * 
	 * @return
	 */
	public long getClientId() {
		return this.clientId;
	}

	/**
	 * System identification setting
	 * 
	 * @param id
	 */
	public void setClientId(long id) {
		this.clientId = id;
		this.client = null;
	}

	/**
	 * Gets the client of this account
	 * 
	 * @param host
	 * @return
	 */
	public Client getClient(Host host) {
		if (client == null) {
			client = Client.GetClient(host, getClientId());
		}
		return client;
	}

	/**
	 * Get the contact
	 * 
	 * @param host
	 * @return
	 */
	public User getUser(Host host) {
		if (user == null) {
			if (host != null) {
				// Search Object
				TObject userObject = host.getObject("User");
				if (userObject != null) {
					// Search information
					Condition condition = new Condition();
					// System / business entity conditions
					condition.add("user_client", getClientId());
					// Label code conditions
					String token = host.passwordEncode(userObject,
							"user_token", "" + getId());
					condition.add("user_token", token);
					// Query number
					condition.setCount(1);
					// Search User Information
					Object[] objs = host.search(userObject, condition);
					// Final result
					if (objs != null && objs.length > 0) {
						StringHash uInfo = (StringHash) objs[0];
						if (uInfo != null) {
							user = User.GetUser(host, uInfo);
						}
					}
				}
			}
		}
		return user;
	}

	/**
	 * Is certified by e-mail
	 * 
	 * @return
	 */
	public boolean isApproveEmail() {
		if ((getAuth() & AUTH_EMAIL) == AUTH_EMAIL) {
			return true;
		}
		return false;
	}

	/**
	 * Mobile phone certified
	 * 
	 * @return
	 */
	public boolean isApproveMobile() {
		if ((getAuth() & AUTH_MOBILE) == AUTH_MOBILE) {
			return true;
		}
		return false;
	}

	/**
	 * Fingerprints confirmed the
	 * 
	 * @return
	 */
	public boolean isApproveFinger() {
		if ((getAuth() & AUTH_FINGER) == AUTH_FINGER) {
			return true;
		}
		return false;
	}

	/**
	 * The real name of identity verification
	 * 
	 * @return
	 */
	public boolean isApproveIdentity() {
		if ((getAuth() & AUTH_IDENTITY) == AUTH_IDENTITY) {
			return true;
		}
		return false;
	}

	public boolean updateLDAP(Host host) {
		boolean result = false;
		StringHash info = this.getInfo();
		if (info != null) {
			AccountLDAP ldap = new AccountLDAP(host);
			result = ldap.update(info);
		}
		return result;
	}

	/**
	 * Get account
	 * 
	 * @param host
	 * @param id
	 * @return
	 */
	public static Account GetAccount(Host host, long id) {
		Account account = null;
		if (host != null && id != 0L) {
			TObject object = host.getObject(OBJECT);
			if (object != null) {
				StringHash info = host.getInfo(object, id);
				if (info != null) {
					account = new Account(info);
				}
			}
		}
		return account;
	}

	/**
	 * Get Account Information
	 * 
	 * @param host
	 * @param login
	 * @param client
	 * @return
	 */
	public static Account GetAccount(Host host, String login, long client) {
		Account account = null;
		if (host != null && login != null && !login.isEmpty() && client != 0L) {
			TObject object = host.getObject(OBJECT);
			if (object != null) {
				Condition condition = new Condition();
				condition.add(FIELD_LOGIN, login);
				condition.add(FIELD_CLIENT, client);
				condition.setCount(1);
				Object[] objs = host.search(object, condition);
				if (objs != null && objs.length > 0) {
					for (int i = 0; i < objs.length; i++) {
						StringHash info = (StringHash) objs[i];
						if (info != null) {
							account = new Account(info);
							break;
						}
					}
				}
			}
		}
		return account;
	}

	/**
	 * 获得账号信息
	 * 
	 * @param host
	 * @param login
	 * @param listener
	 * @return
	 */
	public static Account[] GetAccounts(Host host, String login,
			MessageListener listener) {
		return GetAccounts(host, login, null, false, listener);
	}

	/**
	 * 获得账号信息
	 * 
	 * @param host
	 * @param login
	 * @param password
	 * @param synchLDAP
	 * @param listener
	 * @return
	 */
	public static Account[] GetAccounts(Host host, String login,
			String password, boolean synchLDAP, MessageListener listener) {
		if (host == null) {
			return null;
		}

		if (login != null && login.length() > 0) {
			TObject object = host.getObject(OBJECT);
			if (object == null) {
				return null;
			}
			// 登录账号或系统编码
			Condition condition = new Condition();
			StringBuilder buffer = new StringBuilder();
			buffer.append(FIELD_LOGIN).append("=")
					.append(Condition.GetStringValue(login, true));
			if (password == null || password.isEmpty()) {
				buffer.append(" OR ");
				buffer.append(FIELD_CLIENT).append("=")
						.append(Condition.GetStringValue(login, true));
			}
			condition.addCommand(buffer.toString());

			ArrayList<Account> alist = new ArrayList<Account>();
			Object[] objs = host.search(object, condition);
			if (objs != null && objs.length > 0) {
				for (int i = 0; i < objs.length; i++) {
					if (objs[i] != null) {
						StringHash info = (StringHash) objs[i];
						// 进一步筛选密码
						if (password != null) {
							String pwd = info.get(FIELD_PASSWORD);
							if (password.equals(pwd)) {
								alist.add(new Account(info));
							}
						} else {
							alist.add(new Account(info));
						}
					}
				}
			} else {
				// 如果本地没有相关的账号，通过认证信息获得账号
				Account account = GetAuthorityAccount(host, login, password,
						listener);
				if (account != null) {
					alist.add(account);
				}
			}
			// 检查LDAP的数值数据是否有与本地数据存在的
			if (alist.isEmpty() && password != null && !password.isEmpty()) {
				// 本地没有
				if (synchLDAP && objs != null && (objs.length <= 0)) {
					AccountLDAP ldap = new AccountLDAP(host);
					StringHash info = ldap.getInfo(login, password);
					if (info != null) {
						// 添加到本地
						AccountOp op = new AccountOp(host);
						op.setListener(listener);
						// 参数设置
						StringHash param = info.getCopy();
						param.put("notldap", 1);
						op.setParameters(param);
						op.setCommand("add");
						// 信息设置
						StringHash initInfo = op.getInitInfo();
						if (initInfo != null) {
							initInfo.putAll(info);
							// 登录账号
							initInfo.put(FIELD_LOGIN, login);
							// 密码
							initInfo.put(FIELD_PASSWORD, password);
							// 确认密码
							initInfo.put("account_confirm", password);
							long uid = op.addInfo(initInfo);
							if (uid != 0L) {
								Account account = Account.GetAccount(host, uid);
								if (account != null) {
									// 数据更新
									User user = UpdateUser(host, account, info,
											listener);
									if (user != null) {
										String email = info
												.get("account_email");
										if (email != null && !email.isEmpty()) {
											UpdateAuthority(host, user,
													2,
													email, listener);
										}
										String mobile = info
												.get("account_mobile");
										if (mobile != null && !mobile.isEmpty()) {
											UpdateAuthority(host, user,
													1,
													mobile, listener);
										}
									}
									alist.add(account);
								}
							}
						}
					}
				}
			}
			int len = alist.size();
			if (len > 0) {
				Account[] results = new Account[len];
				return alist.toArray(results);
			}
		}
		return null;
	}

	/**
	 * 数据更新
	 * 
	 * @param host
	 * @param account
	 * @param info
	 */
	private static User UpdateUser(Host host, Account account,
			StringHash info, MessageListener listener) {
		User accountUser = null;
		User user = account.getUser(host);
		if (user != null) {
			TObject object = host.getObject("User");
			if (object != null) {
				StringHash result = new StringHash();
				Property[] properties = object.getProperties();
				if (properties != null && properties.length > 0) {
					for (int i = 0; i < properties.length; i++) {
						if (properties[i] != null) {
							// Property Name
							String pName = properties[i].getName();
							// Get data
							String value = info.get(pName);
							if (value != null && !value.isEmpty()) {
								result.put(pName, value);
							}
						}
					}
				}
				// 如果有不同情况的信息
				if (!result.isEmpty()) {
					boolean fresult = host.setInfo(object, user.getId(), result);
					if (fresult == true) {
						StringHash oinfo = host
								.getInfo(object, user.getId());
						if (oinfo != null) {
							accountUser = User.GetUser(host, oinfo);
						}
					}
				} else {
					accountUser = user;
				}
			}
		}
		return accountUser;
	}

	/**
	 * 认证信息更新
	 * 
	 * @param host
	 * @param user
	 * @param type
	 * @param value
	 */
	private static boolean UpdateAuthority(Host host, User user, int type,
			String value, MessageListener listener) {
		boolean result = false;
		// 判断是否存在
		AuthorityOp op = new AuthorityOp(host);
		op.setListener(listener);
		TObject object = op.getObject();
		if (object != null) {
			// 查找当前认证是否在数据中
			Condition condition = new Condition();
			condition.add("authority_user", user.getId());
			condition.add("authority_client", user.getClientId());
			condition.add("authority_type", type);

			condition.setCount(1);
			Object[] objs = host.search(object, condition);
			if (objs != null && objs.length > 0 && objs[0] != null) {
				StringHash info = (StringHash) objs[0];
				long id = DataUtility
						.StringToLong(info.get("authority_id"));

				// 修改数据
				StringHash param = new StringHash();
				param.put("authority_id", id);
				op.setParameters(param);
				op.setCommand("edit");
				// 修改信息
				StringHash editInfo = new StringHash();
				editInfo.put("authority_token", value);
				result = op.setInfo(editInfo);
			} else {
				// 新建认证
				StringHash param = new StringHash();
				param.put("authority_user", user.getId());
				param.put("authority_type", type);
				op.setParameters(param);
				op.setCommand("add");

				StringHash addInfo = new StringHash();
				addInfo.put("authority_token", value);
				long id = op.addInfo(addInfo);
				if (id != 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Get authority confirmed the account
	 * 
	 * @param host
	 * @param login
	 * @param password
	 * @param listener
	 * @return
	 */
	private static Account GetAuthorityAccount(Host host, String login,
			String password, MessageListener listener) {
		// Search Object
		TObject object = host.getObject("Authority");
		if (object == null) {
			return null;
		}
		Condition condition = new Condition();
		// 认证标记
		login = host.passwordEncode(object, "authority_token", login);
		condition.add("authority_token", login);
		// 分批查询
		condition.setCount(20);
		Object[] objs = null;
		Authority authority;
		int skip = 0;
		do {
			condition.setSkip(skip);
			objs = host.search(object, condition);
			if (objs != null && objs.length > 0) {
				int len = objs.length;
				for (int i = 0; i < len; i++) {
					if (objs[i] != null) {
						authority = new Authority((StringHash) objs[i]);
						authority = Authority.CheckAuthority(host, object,
								authority);
						// 是否有效
						if (authority.isAccessAuthority()) {
							// 过滤身份信息数据
							int type = authority.getType();
							if (type == 1
									|| type == 2
									|| type == 15) {
								// 获得登录身份信息
								User user = authority.getUser(host);
								if (user != null) {
									long uid = DataUtility
											.StringToLong(user.getTokenCode());
									Account account = Account.GetAccount(host,
											uid);
									// 密码匹配
									if (account != null && password != null
											&& password.equals(account
													.getPassword())) {
										return account;
									}
								}
							}
						}
					}
				}
				skip += len;
			}
		} while (objs != null && objs.length == condition.getCount());
		return null;
	}

	/**
	 * Add an account
	 * 
	 * @param host
	 * @param info
	 * @return
	 */
	public static Account AddAccount(Host host, StringHash info, boolean notLDAP,
			MessageListener listener) {
		if (host == null || info == null) {
			return null;
		}
		// Search Object
		TObject object = host.getObject(OBJECT);
		if (object == null) {
			return null;
		}
		Account account = null;
		long uid = host.addInfo(object, info);
		if (uid > 0L) {
			StringHash aInfo = host.getInfo(object, uid);
			account = new Account(aInfo);
			if (!notLDAP) {
				account.updateLDAP(host);
			}
		}
		return account;
	}

	/**
	 * Editor account
	 * 
	 * @param host
	 * @param id
	 * @param info
	 * @return
	 */
	public static boolean EditAccount(Host host, long id, StringHash info,
			MessageListener listener) {
		if (host == null || id == 0 || info == null) {
			return false;
		}
		// Search Object
		TObject object = host.getObject(OBJECT);
		if (object == null) {
			return false;
		}
		// Original data
		StringHash oinfo = host.getInfo(object, id);
		if (oinfo == null) {
			return false;
		}
		// Start updating
		boolean result = host.setInfo(object, id, info);
		if (result == true) {
			// 更新数据
			StringHash newInfo = host.getInfo(object, id);
			if (newInfo != null) {
				AccountLDAP ldap = new AccountLDAP(host);
				ldap.update(newInfo);
			}
		}
		return result;
	}

	/**
	 * 删除账号
	 * 
	 * @param host
	 * @param id
	 * @param listener
	 * @return
	 */
	public static boolean RemoveAccount(Host host, long id,
			MessageListener listener) {
		if (host == null || id == 0L) {
			return false;
		}
		// Search Object
		TObject object = host.getObject(OBJECT);
		if (object == null) {
			return false;
		}
		boolean result = false;
		Account account = Account.GetAccount(host, id);
		if (account != null) {
			// Delete local client data
			StringHash info = account.getInfo();
			result = host.delete(object, id, info);
			// Delete success
			if (result == true) {
				// Remove the data on the LDAP server
				AccountLDAP ldap = new AccountLDAP(host);
				ldap.remove(info);
			}
		} else {
			// Description does not exist
			result = true;
		}
		return result;
	}

	/**
	 * 获得对象名称
	 * 
	 * @return
	 */
	public String getObjectName() {
		return OBJECT;
	}

	/*************************************************************************
	 * 账号密码强度确定 1、密码长度小于等于8 A、密码字符种类不到3种是弱密码
	 * B、密码字符种类大于等于3种是一般密码 2、密码长度大于8而且小于等于10
	 * A、密码字符种类不到3种是弱密码 B、密码字符种类大于等于3种是一般密码 3、密码长度大于10 A、密码字符种类不到3种是一般密码
	 * B、密码字符种类大于等于3种是超强密码
	 * 
	 * @param pwd
	 * @return
	 ************************************************************************/
	public static int GetPwdStrength(String pwd) {
		int strength = PWD_STRENGTH_WEAK;
		if (pwd != null && !pwd.isEmpty()) {
			// ============== 长度 ================
			int len = pwd.length();
			if (len > PWD_NORMAL_LENGTH) {
				// 超强长度
				if (len > PWD_STRONG_LENGTH) {
					if (GetPwdTypes(pwd) >= 3) {
						// 如果复合类型大于等于3中
						strength = PWD_STRENGTH_STRONG;
					} else {
						strength = PWD_STRENGTH_NORMAL;
					}
				} else {
					// 如果复合类型大于等于3中
					if (GetPwdTypes(pwd) >= 3) {
						strength = PWD_STRENGTH_NORMAL;
					}
				}
			} else {
				// 如果复合类型大于等于3中
				if (GetPwdTypes(pwd) >= 3) {
					strength = PWD_STRENGTH_NORMAL;
				}
			}
		}
		return strength;
	}

	/**
	 * 复合类型数值
	 * 
	 * @param pwd
	 * @return
	 */
	private static int GetPwdTypes(String pwd) {
		boolean NumberFlag = false;
		boolean AlphabetFlag = false;
		boolean OtherFlag = false;
		for (int i = 0; i < pwd.length(); i++) {
			char ch = pwd.charAt(i);
			if (ch >= '0' && ch <= '9') {
				NumberFlag = true;
			} else if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
				AlphabetFlag = true;
			} else {
				OtherFlag = true;
			}
			if (NumberFlag && AlphabetFlag && OtherFlag) {
				break;
			}
		}

		int count = 0;
		if (NumberFlag) {
			count++;
		}
		if (AlphabetFlag) {
			count++;
		}
		if (OtherFlag) {
			count++;
		}
		return count;
	}
}
