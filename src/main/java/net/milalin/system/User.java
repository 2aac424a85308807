package net.milalin.system;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 用户
 * <p>
 * 指与主机{@link net.milalin.system.Host}关联的用户
 * <p>
 * 用户与客户{@link net.milalin.system.Client}关联
 */
public class User extends ObjectStructure {
	/**
	 * 用户对象名称
	 */
	public static final String OBJECT = "User";
	
	/**
	 * 命令 - 登录
	 */
	public static final String COMMAND_LOGIN = "login";
	/**
	 * 命令 - 注销
	 */
	public static final String COMMAND_LOGOUT = "logout";
	/**
	 * 命令 - 异常
	 */
	public static final String COMMAND_EXCEPTION = "exception";
	/**
	 * 命令 - 共享用户
	 */
	public static final String COMMAND_SHARE_USER = "shareUser";
	
	/**
	 * 用户字段 - id
	 */
	public static final String FIELD_ID = "user_id";
	/**
	 * 用户字段 - 编码
	 */
	public static final String FIELD_CODE = "user_code";
	/**
	 * 用户字段 - 名称
	 */
	public static final String FIELD_NAME = "user_name";
	/**
	 * 用户字段 - 性别
	 */
	public static final String FIELD_SEX = "user_sex";
	/**
	 * 性别 - 未指定
	 */
	public static final int SEX_NONE = 0;
	/**
	 * 性别 - 男
	 */
	public static final int SEX_MAN = 1;
	/**
	 * 性别 - 女
	 */
	public static final int SEX_FEMALE = 2;
	/**
	 * 用户字段 - 出生日
	 */
	public static final String FIELD_BIRTHDAY = "user_birthday";
	/**
	 * 用户字段 - 在线状态
	 */
	public static final String FIELD_ONLINE = "user_online";
	/**
	 * 在线状态 - 离线
	 */
	public static final int ONLINE_OFFLINE = 0b00000000;
	/**
	 * 在线状态 - 隐身
	 */
	public static final int ONLINE_INVISIBLE = 0b00010000;
	/**
	 * 在线状态 - 离开
	 */
	public static final int ONLINE_AWAY = 0b00010001;
	/**
	 * 在线状态 - 忙碌
	 */
	public static final int ONLINE_BUSY = 0b00010010;
	/**
	 * 在线状态 - 在线
	 */
	public static final int ONLINE_ONLINE = 0b00100000;
	/**
	 * 用户字段 - 状态
	 */
	public static final String FIELD_STATUS = "user_status";
	/**
	 * 用户状态 - 停止
	 */
	public static final int STATUS_STOP = -1;
	/**
	 * 用户状态 - 申请
	 */
	public static final int STATUS_APPLY = 0;
	/**
	 * 用户状态 - 正式
	 */
	public static final int STATUS_VALID = 1;
	/**
	 * 用户字段 - 有效期开始
	 */
	public static final String FIELD_START = "user_start";
	/**
	 * 用户字段 - 有效期结束
	 */
	public static final String FIELD_END = "user_end";
	/**
	 * 用户字段 - 权限等级
	 * <p>
	 * 权限等级为枚举值{链接 #USER_APPLY #USER_LOGIN #USER_NORMAL #USER_SUPER}中其中一个
	 */
	public static final String FIELD_SECURITY = "user_security";
	/**
	 * 用户权限等级 - 停止
	 */
	public static final int USER_STOP = -1;
	/**
	 * 用户权限等级 - 申请
	 */	
	public static final int USER_APPLY = 0;
	/**
	 * 用户权限等级 - 预登录
	 */	
	public static final int USER_LOGIN = 1;
	/**
	 * 用户权限等级 - 普通用户
	 */
	public static final int USER_NORMAL = 16;
	/**
	 * 用户权限等级 - 管理员
	 */
	public static final int USER_SUPER = 240;
	/**
	 * 用户字段 - 权利
	 * <p>
	 * 权利为枚举值{ROLE_NORMAL | ROLE_USER_MANAGER | ROLE_RIGHT_MANAGER | ROLE_COMPTROLLER | ROLE_AUDITOR | ROLE_CUSTOMER_SERVICE}的按位或
	 */
	public static final String FIELD_ROLE = "user_role";
	/**
	 * 权利 - 普通用户(默认)
	 */
	public static final int ROLE_NORMAL = 0;
	/**
	 * 权利 - 用户管理员
	 */
	public static final int ROLE_USER_MANAGER = 0b00000001;
	/**
	 * 权利 - 权利管理员
	 */
	public static final int ROLE_RIGHT_MANAGER = 0b00000010;
	/**
	 * 权利 - 财务管理员
	 */
	public static final int ROLE_COMPTROLLER = 0b00000100;
	/**
	 * 权利 - 审核管理员
	 */
	public static final int ROLE_AUDITOR = 0b00001000;
	/**
	 * 权利 - 客户服务
	 */
	public static final int ROLE_CUSTOMER_SERVICE = 0b00010000;
	/**
	 * 用户字段 - 分类
	 */
	public static final String FIELD_TYPE = "user_type";
	/**
	 * 用户分类 - 系统用户
	 */
	public static final int TYPE_SYSTEM = 1;
	/**
	 * 用户分类 - 平级内部用户
	 */
	public static final int TYPE_SAME = 2;
	/**
	 * 用户分类 - 上级内部用户
	 */
	public static final int TYPE_UP = 3;
	/**
	 * 用户分类 - 下级内部用户
	 */
	public static final int TYPE_DOWN = 4;
	/**
	 * 用户分类 - 授权用户
	 */
	public static final int TYPE_AUTH = 11;
	/**
	 * 用户分类 - 绑定用户
	 */
	public static final int TYPE_BIND = 21;
	/**
	 * 用户字段 - 备注
	 */
	public static final String FIELD_REMARK = "user_remark";
	/**
	 * 用户字段 - 语言
	 */
	public static final String FIELD_LANGUAGE = "user_language";
	/**
	 * 用户字段 - 总在线时间
	 */
	public static final String FIELD_ONLINETIME = "user_onlineTime";
	/**
	 * 用户字段 - 最新时间
	 */
	public static final String FIELD_LATESTTIME = "user_latestTime";
	/**
	 * 用户字段 - 最新IP
	 */
	public static final String FIELD_LATESTIP = "user_latestIp";
	/**
	 * 用户字段 - 共享目录
	 */
	public static final String FIELD_FILE = "user_file";
	/**
	 * 用户 - 客户
	 */
	public static final String FIELD_CLIENT = "user_client";
	/**
	 * 用户字段 - 令牌编码
	 */
	public static final String FIELD_TOKEN = "user_token";
	/**
	 * 用户字段 - 密码
	 */
	public static final String FIELD_TOKENSECRET = "user_tokenSecret";
	
	public static final String FIELD_AUTH = "user_auth";
	
	private String tokenSecret;
	private long clientId;
	private String tokenCode;
	private String fileHome;
	private int sex;
	private long birthday;
	private int online;
	private int status;
	private long start;
	private long end;
	private int security;
	private int role;
	private String remark;
	private String language;
	private long onlineTime;
	private long latestTime;
	private long latestIp;
	
	private Client client;
	private String login;
	/**
	 * -1 marks the account data as not yet loaded. Once loaded, auth is at least 0.
	 */
	private int auth = -1;
	
	@Override
	public void setInfo(StringHash info) {
		// The base fields are read first. A null info returns after the base class has handled it.
		super.setInfo(info);
		if (info == null) return;
		setSex(DataUtility.StringToInt(info.get(FIELD_SEX)));
		setBirthday(DataUtility.StringToLong(info.get(FIELD_BIRTHDAY)));
		setOnline(DataUtility.StringToInt(info.get(FIELD_ONLINE)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setStart(DataUtility.StringToLong(info.get(FIELD_START)));
		setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
		setSecurity(DataUtility.StringToInt(info.get(FIELD_SECURITY)));
		setRole(DataUtility.StringToInt(info.get(FIELD_ROLE)));
		setRemark(info.get(FIELD_REMARK));
		setLanguage(info.get(FIELD_LANGUAGE));
		setOnlineTime(DataUtility.StringToLong(info.get(FIELD_ONLINETIME)));
		setLatestTime(DataUtility.StringToLong(info.get(FIELD_LATESTTIME)));
		setLatestIp(DataUtility.StringToLong(info.get(FIELD_LATESTIP)));
		setFileHome(info.get(FIELD_FILE));
		setClientId(DataUtility.StringToLong(info.get(FIELD_CLIENT)));
		setTokenCode(info.get(FIELD_TOKEN));
		setTokenSecret(info.get(FIELD_TOKENSECRET));
	}
	
	@Override
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		// A fresh map is used when the base class returns none. The token secret is included in
		// the output.
		if (info == null) info = new StringHash();
		info.put(FIELD_SEX, getSex());
		info.put(FIELD_BIRTHDAY, getBirthday());
		info.put(FIELD_ONLINE, getOnline());
		info.put(FIELD_STATUS, getStatus());
		info.put(FIELD_START, getStart());
		info.put(FIELD_END, getEnd());
		info.put(FIELD_SECURITY, getSecurity());
		info.put(FIELD_ROLE, getRole());
		info.put(FIELD_REMARK, getRemark());
		info.put(FIELD_LANGUAGE, getLanguage());
		info.put(FIELD_ONLINETIME, getOnlineTime());
		info.put(FIELD_LATESTTIME, getLatestTime());
		info.put(FIELD_LATESTIP, getLatestIp());
		info.put(FIELD_FILE, getFileHome());
		info.put(FIELD_CLIENT, getClientId());
		info.put(FIELD_TOKEN, getTokenCode());
		info.put(FIELD_TOKENSECRET, getTokenSecret());
		return info;
	}

	@Override
	protected int _getSystemRoleRight(Host host, User user) {
		int right = 0;
		if (user != null) {
			if (user.isUserManagerRole()) {
				right = 255;
			} else if (user.getId() == getId()) {
				right = 106;
			}
		}
		return right;
	}
	
	/**
	 * Rights accumulate with |=. For example, a valid normal user who is not a manager and views
	 * its own record gets 0x22 | 0xea = 0xea.
	 */
	@Override
	protected int _getRight(Host host, User user) {
		int right = 0;
		// 0x22 depends only on the record's own user being normal, so it is granted even when the
		// viewer is null.
		if (isNormalUser(host)) {
			right |= 0x22;
		}
		if (user != null) {
			if (user.isNormalUser(host)) {
				if (user.isCustomerServiceRole()) {
					if (user.getId() == getId()) right |= 0xc8;
				} else if (!isManagerRole()) {
					// 0xea is 0xc8 | 0x22.
					if (user.getId() == getId() && !isStopUser(host)) right |= 0xea;
				}
			} else if (user.isApplyUser(host)) {
				// An applying viewer gets 0x48 only on its own record, and 0x48 is a subset of
				// 0xc8.
				if (user.getId() == getId()) right |= 0x48;
			}
		}
		return right;
	}

	/**
	 * 获取性别
	 * @return 性别
	 * @see #SEX_NONE
	 * @see #SEX_MAN
	 * @see #SEX_FEMALE
	 */
	public int getSex() {
		return sex;
	}
	
	/**
	 * 设置性别
	 * @param sex 性别
	 * @see #SEX_NONE
	 * @see #SEX_MAN
	 * @see #SEX_FEMALE
	 */
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	/**
	 * 获取出生日
	 * @return 出生日
	 */
	public long getBirthday() {
		return birthday;
	}
	
	/**
	 * 设置出生日
	 * @param birthday 出生日
	 */
	public void setBirthday(long birthday) {
		this.birthday = birthday;
	}
	
	/**
	 * 获取在线状态
	 * @return 在线状态
	 * @see #ONLINE_OFFLINE
	 * @see #ONLINE_INVISIBLE
	 * @see #ONLINE_AWAY
	 * @see #ONLINE_BUSY
	 * @see #ONLINE_ONLINE
	 */
	public int getOnline() {
		return online;
	}
	
	/**
	 * 设置在线状态
	 * @param online 在线状态
	 * @see #ONLINE_OFFLINE
	 * @see #ONLINE_INVISIBLE
	 * @see #ONLINE_AWAY
	 * @see #ONLINE_BUSY
	 * @see #ONLINE_ONLINE
	 */
	public void setOnline(int online) {
		this.online = online;
	}
	
	/**
	 * 获取状态
	 * @return 用户状态
	 * @see #STATUS_STOP
	 * @see #STATUS_APPLY
	 * @see #STATUS_VALID
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * 设置状态
	 * @param status 用户状态
	 * @see #STATUS_STOP
	 * @see #STATUS_APPLY
	 * @see #STATUS_VALID
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * 获取有效期开始
	 * @return 有效期开始
	 */
	public long getStart() {
		return start;
	}
	
	/**
	 * 设置有效期开始
	 * @param start 有效期开始
	 */
	public void setStart(long start) {
		this.start = start;
	}
	
	/**
	 * 获取有效期结束
	 * @return 有效期结束
	 */
	public long getEnd() {
		return end;
	}
	
	/**
	 * 设置有效期结束
	 * @param end 有效期结束
	 */
	public void setEnd(long end) {
		this.end = end;
	}
	
	/**
	 * 获取权限等级
	 * @return 权限等级
	 * @see #USER_STOP
	 * @see #USER_APPLY
	 * @see #USER_LOGIN
	 * @see #USER_NORMAL
	 * @see #USER_SUPER
	 */
	public int getSecurity() {
		return security;
	}
	
	/**
	 * 设置权限等级
	 * @param security 权限等级
	 * @see #USER_APPLY
	 * @see #USER_NORMAL
	 * @see #USER_SUPER
	 */
	public void setSecurity(int security) {
		this.security = security;
	}
	
	/**
	 * 获取权利
	 * @return 权利
	 * @see #ROLE_USER_MANAGER
	 * @see #ROLE_RIGHT_MANAGER
	 * @see #ROLE_COMPTROLLER
	 * @see #ROLE_AUDITOR
	 * @see #ROLE_CUSTOMER_SERVICE
	 */
	public int getRole() {
		return role;
	}
	
	/**
	 * 设置权利
	 * @param role 权利
	 * @see #ROLE_USER_MANAGER
	 * @see #ROLE_RIGHT_MANAGER
	 * @see #ROLE_COMPTROLLER
	 * @see #ROLE_AUDITOR
	 * @see #ROLE_CUSTOMER_SERVICE
	 */
	public void setRole(int role) {
		this.role = role;
	}
	
	/**
	 * 获取备注
	 * @return 备注
	 */
	public String getRemark() {
		return remark;
	}
	
	/**
	 * 获取用户分类
	 * @param host{@link net.milalin.system.Host}
	 * @return 用户分类
	 * @see #TYPE_SYSTEM
	 * @see #TYPE_SAME
	 * @see #TYPE_UP
	 * @see #TYPE_DOWN
	 * @see #TYPE_AUTH
	 * @see #TYPE_BIND
	 */
	public int getType(Host host) {
		if (host == null) return 0;
		int type = 0;
		User my = host.getUser();
		// A type is derived only when the host's current user is a normal user and is either
		// looking at itself or holds the auditor role. In all other cases the result is 0.
		if (my != null && my.isNormalUser(host)) {
			if (getId() == my.getId() || my.isAuditorRole()) {
				Client client = getClient(host);
				if (client != null) {
					if (client.isSystemCategory()) {
						type = TYPE_SYSTEM;
					} else if (client.isAuthCategory()) {
						type = TYPE_AUTH;
					} else if (client.isServerCategory()) {
						// Server-category clients with a type other than these three leave the
						// result at 0.
						if (client.getType() == Client.TYPE_SYNC_SAME) {
							type = TYPE_SAME;
						} else if (client.getType() == Client.TYPE_SYNC_UP) {
							type = TYPE_UP;
						} else if (client.getType() == Client.TYPE_SYNC_DOWN) {
							type = TYPE_DOWN;
						}
					} else if (client.isBindCategory()) {
						type = TYPE_BIND;
					}
				}
			}
		}
		return type;
	}
	
	/**
	 * 设置备注
	 * @param remark 备注
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * 获取语言
	 * @return 语言
	 */
	public String getLanguage() {
		return language;
	}
	
	/**
	 * 设置语言
	 * @param language 语言
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * 获取总在线时间
	 * @return 总在线时间
	 */
	public long getOnlineTime() {
		return onlineTime;
	}
	
	/**
	 * 设置总在线时间
	 * @param onlineTime 总在线时间
	 */
	public void setOnlineTime(long onlineTime) {
		this.onlineTime = onlineTime;
	}
	
	/**
	 * 获取最新时间
	 * @return 最新时间
	 */
	public long getLatestTime() {
		return latestTime;
	}
	
	/**
	 * 设置最新时间
	 * @param latestTime 最新时间
	 */
	public void setLatestTime(long latestTime) {
		this.latestTime = latestTime;
	}
	
	/**
	 * 获取最新IP
	 * @return 最新IP
	 */
	public long getLatestIp() {
		return latestIp;
	}
	
	/**
	 * 设置最新IP
	 * @param latestIp 最新IP
	 */
	public void setLatestIp(long latestIp) {
		this.latestIp = latestIp;
	}
	
	/**
	 * 返回用户的默认目录
	 * @return 目录
	 */
	public String getFileHome() {
		return fileHome;
	}
	
	/**
	 * 设置用户的默认目录
	 * @param fileHome 目录
	 */
	public void setFileHome(String fileHome) {
		this.fileHome = fileHome;
	}
	
	/**
	 * 获取客户id
	 * @return 客户id
	 */
	public long getClientId() {
		return clientId;
	}
	
	/**
	 * 设置客户id
	 * @param clientId id
	 */
	public void setClientId(long clientId) {
		this.clientId = clientId;
		// The cached client is cleared so that getClient reloads it for the new id.
		client = null;
	}
	
	/**
	 * 获取客户
	 * @return 客户
	 */
	public Client getClient(Host host) {
		// A null lookup result is not cached, so each call retries the lookup until a client is
		// found.
		if (client == null) client = Client.GetClient(host, getClientId());
		return client;
	}
	
	/**
	 * 获取用户编码
	 * @return 用户编码
	 */
	public String getTokenCode() {
		return tokenCode;
	}
	
	/**
	 * 设置用户编码
	 * @param tokenCode 用户编码
	 */
	public void setTokenCode(String tokenCode) {
		this.tokenCode = tokenCode;
	}
	
	/**
	 * 获取授权推送密钥
	 * @return 授权推送密钥
	 */
	public String getTokenSecret() {
		return tokenSecret;
	}
	
	/**
	 * 设置授权推送密钥
	 * @param tokenSecret 授权推送密钥
	 */
	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
	
	/**
	 * 是否合法的用户
	 * @param host{@link net.milalin.system.Host}
	 * @return true - 合法的用户
	 */
	public boolean isValidUser(Host host) {
		if (host == null) return false;
		boolean flag = false;
		// STOP counts as valid only outside its term, so a stop is temporary and lasts while the
		// term runs. APPLY is valid only inside its term. VALID is always valid. Any other status
		// value is invalid.
		switch (getStatus()) {
			case STATUS_STOP: {
				if (!isTerm(host)) flag = true;
				break;
			}
			case STATUS_APPLY: {
				if (isTerm(host)) flag = true;
				break;
			}
			case STATUS_VALID: {
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * 是否为用户管理员
	 * @return true - 用户管理员
	 */
	public boolean isUserManagerRole() {
		if ((getRole() & ROLE_USER_MANAGER) == ROLE_USER_MANAGER) return true;
		return false;
	}
	
	/**
	 * 是否为权利管理员
	 * @return true - 权利管理员
	 */
	public boolean isRightManagerRole() {
		if ((getRole() & ROLE_RIGHT_MANAGER) == ROLE_RIGHT_MANAGER) return true;
		return false;
	}
	
	/**
	 * 是否为财务管理员
	 * @return true - 财务管理员
	 */
	public boolean isComptrollerRole() {
		if ((getRole() & ROLE_COMPTROLLER) == ROLE_COMPTROLLER) return true;
		return false;
	}
	
	/**
	 * 是否为审核管理员
	 * @return true - 审核管理员
	 */
	public boolean isAuditorRole() {
		if ((getRole() & ROLE_AUDITOR) == ROLE_AUDITOR) return true;
		return false;
	}
	
	/**
	 * 是否为客户服务
	 * @return true - 客户服务
	 */
	public boolean isCustomerServiceRole() {
		if ((getRole() & ROLE_CUSTOMER_SERVICE) == ROLE_CUSTOMER_SERVICE) return true;
		return false;
	}
	
	/**
	 * 是否为系统管理员
	 * @return true - 系统管理员
	 */
	public boolean isSystemRole() {
		// Customer service is not a system role, but isManagerRole counts it as a manager.
		if (isUserManagerRole() || isRightManagerRole() || isComptrollerRole() || isAuditorRole()) return true;
		return false;
	}
	
	/**
	 * 是否为管理员
	 * @return true - 管理员
	 */
	public boolean isManagerRole() {
		if (isSystemRole() || isCustomerServiceRole()) return true;
		return false;
	}
	
	/**
	 * 是否处于有效期内；有效期已过时重置状态与有效期
	 */
	private boolean isTerm(Host host) {
		boolean flag = false;
		// host is dereferenced without a null check. Callers reach this method through
		// isValidUser, which rejects a null host first.
		long now = host.currentTimeMillis();
		long start = getStart();
		long end = getEnd();
		// A start of zero or less means there is no lower bound. Otherwise the term begins once
		// now reaches start.
		if (start <= 0 || start > 0 && now >= start) {
			// An end of zero or less means the term never expires.
			if (end > 0) {
				if (now <= end) {
					flag = true;
				} else {
					StringHash info = new StringHash();
					info.put(FIELD_STATUS, STATUS_VALID);
					info.put(FIELD_START, 0L);
					info.put(FIELD_END, 0L);
					if (getStatus() == STATUS_APPLY) info.put(FIELD_SECURITY, USER_STOP);
					// The result is the negation of host.setInfo, so a successful reset reports
					// the user as outside the term.
					flag = !host.setInfo(host.getObject(User.OBJECT), getId(), info);
				}
			} else {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 是否为超级用户
	 * @param host{@link net.milalin.system.Host}
	 * @return true - 超级用户
	 */
	public boolean isSupervisor(Host host) {
		if (getSecurity() >= USER_SUPER && isValidUser(host)) return true;
		return false;
	}
	
	/**
	 * 是否为普通用户
	 * @param host{@link net.milalin.system.Host}
	 * @return true - 普通用户
	 */
	public boolean isNormalUser(Host host) {
		if (getSecurity() >= USER_NORMAL && isValidUser(host)) return true;
		return false;
	}
	
	/**
	 * 是否为申请用户
	 * @param host{@link net.milalin.system.Host}
	 * @return true - 申请用户
	 */
	public boolean isApplyUser(Host host) {
		// The apply check ignores host and validity and looks only at the security level.
		if (getSecurity() == USER_APPLY) return true;
		return false;
	}
	
	/**
	 * 是否为停止用户
	 * @param host{@link net.milalin.system.Host}
	 * @return true - 停止用户
	 */
	public boolean isStopUser(Host host) {
		// This is true for any security below USER_APPLY, or for a user that is not valid on this
		// host.
		if (getSecurity() >= USER_APPLY && isValidUser(host)) return false;
		return true;
	}
	
	/**
	 * 是否为非预登录且未停止的用户
	 * @param host{@link net.milalin.system.Host}
	 * @return true - 非预登录且未停止的用户
	 */
	public boolean isMilaLinUser(Host host) {
		// Pre-login users and stopped users are excluded.
		if (getSecurity() == USER_LOGIN || (isStopUser(host))) return false;
		return true;
	}
	
	/**
	 * 是否为权利
	 * @param roles 权利
	 * @return true - 合法权利
	 */
	public boolean isValidRole(int[] roles) {
		if (roles == null || roles.length <= 0) return false;
		for (int i = 0; i < roles.length; i++) {
			// This compares the whole role value, not single bits. A user holding
			// ROLE_USER_MANAGER | ROLE_AUDITOR (9) matches neither 1 nor 8.
			if (getRole() == roles[i]) return true;
		}
		return false;
	}
	
	/**
	 * 获取用户登录
	 * @param host{@link net.milalin.system.Host}
	 * @return 用户登录
	 */
	public String getLogin(Host host) {
		// getLogin and getAuth both fill login and auth together. After either call, login is
		// non-null (empty when no account exists) and auth is at least 0, so the account lookup
		// runs at most once.
		if (login == null) {
			Account account = getAccount(host);
			if (account != null) {
				login = account.getLogin();
				auth = account.getAuth();
			}
			if (login == null) login = "";
			if (auth < 0) auth = 0;
		}
		return login;
	}
	
	/**
	 * 获取认证等级
	 * @param host{@link net.milalin.system.Host}
	 * @return 认证等级
	 */
	public int getAuth(Host host) {
		if (auth < 0) {
			Account account = getAccount(host);
			if (account != null) {
				login = account.getLogin();
				auth = account.getAuth();
			}
			if (login == null) login = "";
			if (auth < 0) auth = 0;
		}
		return auth;
	}
	
	private Account getAccount(Host host) {
		Client client = getClient(host);
		// Only normal server-category clients have accounts. The token code is parsed as the
		// account id.
		if (client != null && client.isNormalClient() && client.isServerCategory()) return Account.GetAccount(host, DataUtility.StringToLong(getTokenCode()));
		return null;
	}

	@Override
	public String getObjectName() {
		return OBJECT;
	}
	
	/**
	 * 获取用户
	 * @param host{@link net.milalin.system.Host}
	 * @param userId 用户id
	 * @return 用户
	 */
	public static User GetUser(Host host, long userId) {
		// Id 0 never refers to a user and returns null.
		if (host == null || userId == 0) return null;
		User user = null;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			StringHash info = host.getInfo(object, userId);
			if (info != null) user = GetUser(host, info);
		}
		return user;
	}
	
	/**
	 * 获取用户
	 * @param host{@link net.milalin.system.Host}
	 * @param client 系统客户{@link net.milalin.system.Client}
	 * @param userToken 系统客户用户编码
	 * @return 用户
	 */
	public static User GetUser(Host host, Client client, String userToken) {
		return client != null ? GetUser(host, client.getId(), userToken) : null;
	}
	
	/**
	 * 获取用户
	 * <p>
	 * 根据{@link net.milalin.system.Client}，通过{FIELD_TOKEN}或{FIELD_TOKENSECRET}检索用户是否存在
	 * @param host{@link net.milalin.system.Host}
	 * @param clientId 系统客户id
	 * @param userToken 系统客户用户编码
	 * @return 用户
	 */
	public static User GetUser(Host host, long clientId, String userToken) {
		// A zero client id, or a null or empty token, returns null without querying.
		if (host == null || clientId == 0 || userToken == null || userToken.isEmpty()) return null;
		User user = null;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			Condition condition = new Condition();
			condition.add(FIELD_CLIENT, clientId);
			StringBuilder sb = new StringBuilder();
			// The token may match either the stored code or the stored secret. Each comparison
			// value is encoded with its own field's rule, and single quotes are doubled before the
			// value is placed inside the quoted literal, so O'Hara becomes O''Hara.
			sb.append(FIELD_TOKEN).append("=").append("'").append(escapeLiteral(host.passwordEncode(object, FIELD_TOKEN, userToken))).append("'");
			sb.append(" OR ");
			sb.append(FIELD_TOKENSECRET).append("=").append("'").append(escapeLiteral(host.passwordEncode(object, FIELD_TOKENSECRET, userToken))).append("'");
			condition.addCommand(sb.toString());
			// Only the first match is used, even if several users share the token under this
			// client.
			condition.setCount(1);
			Object[] obs = host.search(object, condition);
			if (obs != null && obs.length > 0 && obs[0] != null) {
				StringHash info = (StringHash) obs[0];
				user = GetUser(host, info);
			}
		}
		return user;
	}
	
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 添加用户
	 * @param host{@link net.milalin.system.Host}
	 * @param userName 用户名称
	 * @param userToken 系统客户用户编码
	 * @param userTokenSecret 系统客户用户密钥
	 * @param clientId 系统客户id
	 * @param listener 消息处理器{@link net.milalin.system.MessageListener}
	 * @return 用户
	 */
	public static User AddUser(Host host, String userName, String userToken, String userTokenSecret, long clientId, MessageListener listener) {
		// A name is required, and at least one of token or secret must be non-empty. The other may
		// be null.
		if (host == null || clientId == 0 || userName == null || userName.isEmpty() || (userToken == null || userToken.isEmpty()) && (userTokenSecret == null || userTokenSecret.isEmpty())) return null;
		User user = null;
		UserOp userOp = new UserOp(host);
		userOp.setListener(listener);
		StringHash userParams = new StringHash();
		userParams.put("client_id", clientId);
		userOp.setParameters(userParams);
		userOp.setCommand("add");
		userOp.setListener(listener);
		StringHash userInfo = userOp.getInitInfo();
		if (userInfo != null) {
			if (userName == null || userName.isEmpty()) userName = userOp.getLocaleString("message.authorizeUser");
			userInfo.put(FIELD_NAME, userName);
			userInfo.put(FIELD_TOKEN, userToken);
			userInfo.put(FIELD_TOKENSECRET, userTokenSecret);
			long uid = userOp.addInfo(userInfo);
			// The returned user is built from the operation's object info after the add. If
			// addInfo returns 0, the result is null.
			if (uid != 0) user = (User) userOp.getStructure(userOp.getObjectInfo());
		}
		return user;
	}
	
	/**
	 * 获取权利
	 * @param roleNames 权利名称
	 * @return 权利
	 * @see #FIELD_ROLE
	 */
	public static int[] GetRoles(String[] roleNames) {
		// Unknown or empty names are skipped. Order and duplicates are kept. If nothing matches,
		// the result is null, not an empty array.
		if (roleNames == null || roleNames.length <= 0) return null;
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (String role : roleNames) {
			if (role == null || role.isEmpty()) continue;
			if (role.equals("userManager")) {
				list.add(ROLE_USER_MANAGER);
			} else if (role.equals("rightManager")) {
				list.add(ROLE_RIGHT_MANAGER);
			} else if (role.equals("comptroller")) {
				list.add(ROLE_COMPTROLLER);
			} else if (role.equals("auditor")) {
				list.add(ROLE_AUDITOR);
			} else if (role.equals("customerService")) {
				list.add(ROLE_CUSTOMER_SERVICE);
			}
		}
		if (list.size() > 0) {
			int size = list.size();
			int[] array = new int[size];
			for (int i = 0; i < size; i++) {
				array[i] = list.get(i);
			}
			return array;
		}
		return null;
	}
	
	/**
	 * 获取用户
	 * @param host{@link net.milalin.system.Host}
	 * @param role 权利
	 * @return 用户
	 * @see #FIELD_ROLE
	 */
	public static User[] GetRoles(Host host, int role) {
		User[] users = null;
		if (host == null || !host.isAlive()) return users;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			Condition condition = new Condition();
			condition.add(FIELD_STATUS, STATUS_VALID);
			condition.add(FIELD_SECURITY, USER_NORMAL);
			StringBuilder sb = new StringBuilder();
			// This builds a bit test such as "user_role&8=8" for ROLE_AUDITOR, which matches users
			// holding every bit in role. A role of 0 matches all users.
			sb.append(FIELD_ROLE).append("&").append(role).append("=").append(role);
			condition.addCommand(sb.toString());
			Object[] obs = host.search(object, condition);
			if (obs != null && obs.length > 0) {
				// A slot stays null when its row is null or cannot be turned into a User.
				users = new User[obs.length];
				for (int i = 0; i < obs.length; i++) {
					StringHash info = (StringHash) obs[i];
					if (info != null) users[i] = GetUser(host, info);
				}
				return users;
			}
		}
		return users;
	}
	
	/**
	 * 获取用户
	 * @param host{@link net.milalin.system.Host}
	 * @param security 用户权限
	 * @param cond 权限条件
	 * @param onlineStatus 在线状态
	 * @return 用户
	 */
	public static User[] GetRoles(Host host, int security, int cond, int onlineStatus) {
		User[] users = null;
		if (host == null || !host.isAlive()) return users;
		TObject object = host.getObject(OBJECT);
		if (object != null) {
			Condition condition = new Condition();
			condition.add(FIELD_STATUS, STATUS_VALID);
			condition.add(FIELD_ONLINE, onlineStatus);
			// The security comparison is taken from cond, and only users with the given online
			// status are returned.
			condition.add(FIELD_SECURITY, security, cond);
			Object[] obs = host.search(object, condition);
			if (obs != null && obs.length > 0) {
				// A slot stays null when its row is null or cannot be turned into a User.
				users = new User[obs.length];
				for (int i = 0; i < obs.length; i++) {
					StringHash info = (StringHash) obs[i];
					if (info != null) users[i] = GetUser(host, info);
				}
				return users;
			}
		}
		return users;
	}
	
	/**
	 * 获取用户
	 * @param host{@link net.milalin.system.Host}
	 * @param info 数据集
	 * @return 用户
	 */
	public static User GetUser(Host host, StringHash info) {
		if (host == null || info == null) return null;
		TObject object = host.getObject(OBJECT);
		if (object == null) return null;
		// The instance comes from the structure class configured for the User object. A class that
		// is not a User yields null.
		Object obj = host.makeInstance(object.getStructureClass());
		if (obj != null && obj instanceof User) {
			User user = (User) obj;
			user.setInfo(info);
			return user;
		}
		return null;
	}
}
