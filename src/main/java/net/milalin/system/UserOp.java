/*
 * Handles User records for one request: it limits listings to the caller's client, or else to the
 * system client and the normal clients from Client.GetClient, hides fields by role and command,
 * and fills the read-only login, authority, mobile and email fields from related Account and
 * Authority rows. Saving first passes checkInfo, which rejects a token and secret pair already
 * used in the same client. addInfo or setInfo then copy the saved row to LDAP unless notldap is
 * set; setInfo also refreshes the HostManager user and renames the linked account. When a plain
 * keyword finds nothing, getTotal and search retry once with a filter built from an exact account
 * login, or from a mobile or email for auditors. objectId, objectInfo, clientId, client, items and
 * the detail caches are filled lazily, and later calls on the same instance reuse them.
 */
package net.milalin.system;

import java.io.File;
import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.protocol.ldap.AccountLDAP;
import net.milalin.remoting.Field;
import net.milalin.util.DataUtility;
import net.milalin.util.OpUtility;
import net.milalin.util.StringHash;

public class UserOp extends ObjectOp {
	public static final String KEY_USERNAME = "user-name";
	public static final String KEY_ORG = "organization";
	public static final String KEY_CONTACT = "contact";
	public static final String KEY_MOBILE = "mobile";
	public static final String PARA_UPDATE_USER = "update-user";
	public static final String PARA_DEFAULT_USERS = "defaultUsers";
	public static final String COMMAND_EXCEL_IMPORT = "excelImport";
	/**
	 * 列出或浏览时，显示手机号码与邮箱
	 */
	public static final String PARA_SHOW_DETAIL = "show-detail";
	/**
	 * 列出、搜索用户，搜索多字段(登录名，手机号，邮箱等)
	 */
	public static final String PARA_SEARCH_USER = "search-user";
	/**
	 * 显示字段。只读
	 */
	public static final String FIELD_LOGIN = "user_login";
	public static final String FIELD_AUTH = "user_auth";
	public static final String FIELD_MOBILE = "user_mobile";
	public static final String FIELD_EMAIL = "user_email";
	public static final String FIELD_DEVICE = "user_device";
	public static final String FIELD_DAYMAX = "user_daymax";
	public static final String FIELD_MONTHMAX = "user_monthmax";
	
	/**
	 * Cached client of the target user. getClient fills it, getClientId fills it with the system
	 * client in my mode, and getObjectId fills it when the user is found through account_id.
	 */
	private Client client;
	/**
	 * Zero means not resolved yet, so getClientId tries again on every call while it stays zero.
	 */
	private long clientId;
	/**
	 * One-entry caches keyed by user id. Rendering both fields for the same user queries once, and
	 * asking for another user replaces the entry.
	 */
	private Authority detailMobile;
	private Authority detailEmail;
	
	public UserOp(Host host) {
		super(host);
	}

	public UserOp(String token, String ip, StringHash para, MessageListener listener) {
		super(token, ip, para, listener);
	}

	@Override
	protected int _getRight() {
		// Gives 1 to a logged-in caller and 5 (1 | 4) when getUser() is null.
		int right = 1;
		User user = getUser();
		if (user == null) {
			right |= 4;
		}
		return right;
	}

	@Override
	public StringHash getInitInfo() {
		StringHash info = super.getInitInfo();
		if (info != null) {
			// Default user_client for a new record: the resolved request client, or else the
			// credentials' client if it is a normal client of TYPE_SYSTEM. When neither applies, 0
			// is stored.
			long clientId = getClientId();
			if (clientId == 0) {
				Credentials cred = getHost().getCredentials();
				if (cred != null) {
					Client client = cred.getClient();
					if (client != null && client.isNormalClient() && client.getType() == Client.TYPE_SYSTEM) {
						clientId = client.getId();
					}
				}
			}
			info.put("user_client", clientId);
			User user = getUser();
			// Only a normal user in the user-manager role gets the preset user_security of 16.
			// Other callers keep what the base defaults give.
			if (user != null && user.isNormalUser(getHost()) &&  user.isUserManagerRole()) {
				info.put("user_security", 16);
			}
		}
		return info;
	}

	@Override
	public ObjectStructure getStructure(StringHash info) {
		return getUser(info);
	}

	/**
	 * Returns null for a null row, so getStructure then yields no structure.
	 */
	public User getUser(StringHash info) {
		User user = null;
		if (info != null) {
			user = User.GetUser(getHost(), info);
		}
		return user;
	}

	@Override
	public String getObjectName() {
		return "User";
	}
	
	@Override
	public StringHash checkInfo(StringHash orignInfo, StringHash newInfo, boolean add) {
		// Uniqueness is checked first. A null result (a duplicate, or no client) returns at once
		// and skips the base validation.
		newInfo = checkUnique(orignInfo, newInfo, add);
		if (newInfo != null) {
			newInfo = super.checkInfo(orignInfo, newInfo, add);
		}
		return newInfo;
	}
	
	private StringHash checkUnique(StringHash orignInfo, StringHash newInfo, boolean add) {
		long clientId = DataUtility.StringToLong(getInfoValue("user_client", newInfo, orignInfo));
		// A record whose resolved user_client is zero or unparsable is rejected with no message
		// shown.
		if (clientId == 0) {
			return null;
		}
		Condition condition = new Condition();
		String code = getInfoValue("user_token", newInfo, orignInfo);
		// Token and secret are encoded the same way as when stored, so the condition compares
		// encoded values, not the raw input.
		code = getHost().passwordEncode(getObject(), "user_token", code);
		condition.add("user_token", code);
		code = getInfoValue("user_tokenSecret", newInfo, orignInfo);
		code = getHost().passwordEncode(getObject(), "user_tokenSecret", code);
		condition.add("user_tokenSecret", code);
		condition.add("user_client", clientId);
		// On edit, the record's own id is excluded, using the same form with 10 that
		// getObjectCondition uses to exclude default users. Without it, saving unchanged values
		// would count as a duplicate.
		if (!add) {
			condition.add("user_id", getObjectId(), 10);
		}
		condition.setCount(1);
		int total = getHost().getTotalRecords(getObject(), condition);
		// Example: adding token "42" in client 3 while another client-3 row holds the same encoded
		// token and secret gives total 1. The userIsExist message is shown and null is returned.
		if (total > 0) {
			String message = getLocaleObjectString("message.error.userIsExist");
			foregroundMessage(message);
			newInfo = null;
		}
		return newInfo;
	}

	@Override
	public long addInfo(StringHash info) {
		long id = super.addInfo(info);
		// LDAP sync runs only after an insert that returned a non-zero id, and not when notldap is
		// true. Its result does not change the returned id.
		if (id != 0 && !DataUtility.StringToBoolean(getParameterValue("notldap"))) {
			updateLDAP();
		}
		return id;
	}

	@Override
	public boolean setInfo(StringHash info) {
		String oldName = null;
		// The name is read before the save so the rename check below can compare it with the
		// stored value.
		StringHash orignInfo = getObjectInfo();
		if (orignInfo != null) {
			oldName = orignInfo.get("user_name");
		}
		boolean success = super.setInfo(info);
		if (success) {
			if (!DataUtility.StringToBoolean(getParameterValue("notldap"))) {
				updateLDAP();
			}
			//更新HostManager中的用户信息
			// The saved row from the table: for "my", getObjectInfo() gives the session's old copy.
			StringHash user = getHost().getInfo(getObject(), getObjectId());
			if (user != null) {
				User updUser = User.GetUser(getHost(), user.getCopy());
				// Keeps the HostManager's copy of this user in step with the save. Nothing happens
				// when no manager exists.
				updateHostUser(updUser);
				MilaLin milalin = getMilaLin();
				// The linked account name is rewritten only for MilaLin users and only when
				// user_name actually changed.
				if (milalin != null && updUser.isMilaLinUser(getHost()) && oldName != null && !oldName.equals(updUser.getName())) {
					updateAccount(updUser);
				}
			}
		}
		return success;
	}
	
	private void updateHostUser(User updUser) {
		HostManager hostManager = getHostManager();
		if (hostManager != null) {
			hostManager.updateUser(updUser);
		}
	}
	
	private boolean updateAccount(User user) {
		// The user's token code is parsed as the account id. Only account_name is sent, and
		// setInfo ignores the returned flag.
		long accountId = DataUtility.StringToLong(user.getTokenCode());
		StringHash accountInfo = new StringHash();
		accountInfo.put("account_name", user.getName());
		return Account.EditAccount(getHost(), accountId, accountInfo, getListener());
	}
	
	/**
	 * Copies the user row over the linked account's info, so user values win on shared keys, and
	 * passes the result to AccountLDAP.update. Returns false when user_token is not numeric, the
	 * account is missing or it has no info.
	 */
	private boolean updateLDAP() {
		boolean success = false;
		// The saved row is read from the table, because getObjectInfo() may still hold the
		// pre-edit copy.
		StringHash user = getObjectId() != 0 ? getHost().getInfo(getObject(), getObjectId()) : null;
		if (user == null) {
			// Used when no id is known yet or the saved row could not be read.
			user = getObjectInfo();
		}
		if(user != null) {
			String accountId = user.get("user_token");
			if(accountId != null && DataUtility.IsNumber(accountId)) {
				long id = DataUtility.StringToLong(accountId);
				Account account = Account.GetAccount(getHost(), id);
				if(account != null) {
					AccountLDAP ldap = new AccountLDAP(getHost());
					StringHash info = account.getInfo();
					if(info != null) {
						info.putAll(user);
						success = ldap.update(info);
					}
				}
			}
		}
		return success;
	}
	
	@Override
	public int getTotal(String keyword, Condition appendCondition) {
		int total = super.getTotal(keyword, appendCondition);
		// The fallback runs only when the plain search counted nothing, search-user is on, the
		// cached condition exists and the keyword is non-empty. It adds to the shared condition
		// field, not to appendCondition.
		if (total == 0 && isSearchUser() && condition != null && keyword != null && !keyword.isEmpty()) {
			// Example: keyword "alice" matches no user text, but an Account login "alice" has
			// account_id 7. user_token equal to the encoded "7" is added, and the recount finds
			// that user.
			boolean found = appendLoginCondition(condition, keyword);
			User user = getUser();
			// Only normal users in the auditor role may also match by mobile or email. Everyone
			// else matches only an exact account login.
			if (user != null && user.isNormalUser(getHost()) && user.isAuditorRole()) {
				found |= appendAuthorityCondition(condition, keyword);
			}
			if (found) {
				// The keyword is passed as null so the base does not apply it again on top of the
				// exact filter.
				total = super.getTotal(null, appendCondition);
			}
		}
		return total;
	}

	@Override
	public Object[] search(String types, String keyword, String order, boolean asc, int page, int rows, Condition appendCondition) {
		Object[] list = super.search(types, keyword, order, asc, page, rows, appendCondition);
		// Same fallback as getTotal, so a count and a page for the same keyword are filtered
		// alike.
		if (list != null && list.length == 0 && isSearchUser() && condition != null && keyword != null && !keyword.isEmpty()) {
			boolean found = appendLoginCondition(condition, keyword);
			User user = getUser();
			if (user != null && user.isNormalUser(getHost()) && user.isAuditorRole()) {
				found |= appendAuthorityCondition(condition, keyword);
			}
			if (found) {
				list = super.search(types, null, order, asc, page, rows, appendCondition);
			}
		}
		return list;
	}

	/**
	 * Exact match on account_login, using only the first hit. Its id is encoded like stored tokens
	 * so it compares equal to user_token.
	 */
	private boolean appendLoginCondition(Condition condition, String keyword) {
		TObject tobject = getHost().getObject("Account");
		if (tobject == null) {
			return false;
		}
		Condition cond = new Condition();
		cond.add("account_login", keyword);
		cond.setSelect("account_id");
		cond.setCount(1);
		Object[] list = getHost().search(tobject, cond);
		if (list != null && list.length > 0 && list[0] != null) {
			String id = ((StringHash)list[0]).get("account_id");
			if (id != null && !id.isEmpty()) {
				condition.add("user_token", getHost().passwordEncode(getObject(), "user_token", id));
				return true;
			}
		}
		return false;
	}

	/**
	 * A keyword that passes the mobile check looks up type 1 authorities, anything else type 2.
	 * The encoded keyword is matched against authority_token, and the first hit's authority_user
	 * becomes a user_id filter.
	 */
	private boolean appendAuthorityCondition(Condition condition, String keyword) {
		TObject tobject = getHost().getObject("Authority");
		if (tobject == null) {
			return false;
		}
		Condition cond = new Condition();
		if (DataUtility.IsValidMobile(keyword)) {
			cond.add("authority_type", 1L);
		} else {//非手机号按邮箱查找
			cond.add("authority_type", 2L);
		}
		cond.add("authority_token", getHost().passwordEncode(tobject, "authority_token", keyword));
		cond.setSelect("authority_user");
		cond.setCount(1);
		Object[] list = getHost().search(tobject, cond);
		if (list != null && list.length > 0 && list[0] != null) {
			String user = ((StringHash)list[0]).get("authority_user");
			if (user != null && !user.isEmpty()) {
				condition.add("user_id", user);
				return true;
			}
		}
		return false;
	}

	@Override
	public Condition getCondition() {
		// Built once and kept in the inherited condition field. Later calls, including the search
		// fallbacks, reuse and extend the same instance.
		if (condition != null) {
			return condition;
		}
		condition = super.getCondition();
		if (condition != null) {
			long clientId = getClientId();
			// With a known client, users are limited to it. Otherwise the filter is an OR over the
			// system client and each normal client returned.
			if (clientId != 0) {
				condition.add("user_client", clientId);
			} else {
				StringBuilder sql = new StringBuilder();
				boolean found = false;
				Client sys = Client.GetSystemClient(getHost());
				if (sys != null && sys.isNormalClient()) {
					// Example: system client 1 and normal clients 5 and 8 give "user_client=1 OR
					// user_client=5 OR user_client=8".
					sql.append("user_client").append("=").append(sys.getId());
					found = true;
				}
				Client[] clients = Client.GetClient(getHost(), 31, 0, 0);
				if (clients != null && clients.length > 0) {
					for (Client client : clients) {
						if (client != null && client.isNormalClient()) {
							if (found) {
								sql.append(" OR ");
							} else {
								found = true;
							}
							sql.append("user_client").append("=").append(client.getId());
						}
					}
				}
				// When no client qualifies, user_client='0' is used so the list stays restricted
				// rather than unfiltered.
				if (sql.length() <= 0) {
					sql.append("user_client").append("='0'");
				}
				condition.addCommand(sql.toString());
			}
		}
		return condition;
	}

	@Override
	public Condition getObjectCondition(TObject tobject, StringHash info) {
		// User managers get no restriction. Apply users see only themselves, and stop users match
		// user_id 0. A logged-in user in none of these states gets an empty condition.
		Condition condition = new Condition();
		User user = getUser();
		if (user != null) {
			if (user.isNormalUser(getHost())) {
				if (!user.isUserManagerRole()) {//UserManager可以看到所有的用户
					//排除默认用户
					String[] array = DataUtility.StringToArray(getParameterValue(PARA_DEFAULT_USERS), ",");
					if (array != null && array.length > 0) {
						for (String uid : array) {
							condition.add("user_id", uid, 10);
						}
					}
					if (!user.isCustomerServiceRole()) {//CustomerService不受安全级别与角色限制
						condition.add("user_security", 16L);
						condition.add("user_role", 0L);
					}
				}
			} else if (user.isApplyUser(getHost())) {
				condition.add("user_id", user.getId());
			} else if (user.isStopUser(getHost())) {
				condition.add("user_id", 0L);
			}
		} else {
			//未登录用户, 只显示普通用户
			condition.add("user_security", 16L);
			condition.add("user_role", 0L);
		}
		return condition;
	}

	@Override
	protected boolean removeAttachments(TObject tobject, long[] objectIds) {
		// Linked accounts are removed first, and only when a MilaLin instance exists. Their
		// outcome does not stop the base removal.
		MilaLin milalin = getMilaLin();
		if (milalin != null) {
			removeAccounts(objectIds);
		}
		return super.removeAttachments(tobject, objectIds);
	}

	/**
	 * Reads user_token for the non-zero ids and removes the non-zero account ids through an
	 * AccountOp remove, joined by semicolons in object-ids. Returns true on every path. Example:
	 * users 3 and 4 with tokens "12" and "0" give object-ids "12".
	 */
	private boolean removeAccounts(long[] userIds) {
		if (userIds != null && userIds.length > 0) {
			Condition condition = new Condition();
			StringBuilder sql = new StringBuilder();
			boolean found = false;
			for (int i = 0; i < userIds.length; i++) {
				if (userIds[i] == 0) {
					continue;
				}
				if (found) {
					sql.append(" OR ");
				} else {
					found = true;
				}
				sql.append("user_id").append("=").append(userIds[i]);
			}
			condition.addCommand(sql.toString());
			condition.setSelect("user_token");
			Object[] list = getHost().search(getObject(), condition);
			if (list != null && list.length > 0) {
				StringBuilder ids = new StringBuilder();
				boolean comma = false;
				for (int i = 0; i < list.length; i++) {
					if (list[i] == null) {
						continue;
					}
					long accountId = DataUtility.StringToLong(((StringHash)list[i]).get("user_token"));
					if (accountId == 0) {
						continue;
					}
					if (comma) {
						ids.append(";");
					} else {
						comma = true;
					}
					ids.append(accountId);
				}
				if (ids.length() > 0) {
					AccountOp op = new AccountOp(getHost());
					StringHash parameter = new StringHash();
					parameter.put("object-ids", ids.toString());
					op.setParameters(parameter);
					op.setCommand("remove");
					op.removeList();
				}
				return true;
			}
		}
		//其余情况直接返回成功
		return true;
	}
	
	@Override
	public Field[] getFields(TObject tobject, StringHash info, Unit[] units, boolean browse) {
		// Login and authority are looked up through the User only when the requested units include
		// one of these two display fields.
		boolean found = false;
		for (Unit unit : units) {
			if (unit != null && (FIELD_LOGIN.equals(unit.getName())
					|| FIELD_AUTH.equals(unit.getName()))) {
				found = true;
				break;
			}
		}
		if (found) {
			User user = getUser(info);
			if (user != null) {
				info.put(FIELD_LOGIN, user.getLogin(getHost()));
				info.put(FIELD_AUTH, user.getAuth(getHost()));
				// In search-user mode the name becomes name(login), for example "Alice(alice01)",
				// so users matched by login are recognisable. info is changed in place before the
				// base builds the fields.
				if (isSearchUser()) {
					String login = info.get(FIELD_LOGIN);
					if (login != null && !login.isEmpty()) {
						StringBuilder sb = new StringBuilder();
						String name = info.get("user_name");
						if (name != null) {
							sb.append(name);
						}
						sb.append("(").append(login).append(")");
						info.put("user_name", sb.toString());
					}
				}
			}
		}
		return super.getFields(tobject, info, units, browse);
	}

	@Override
	protected Field getField(TObject tobject, StringHash info, Unit unit, boolean browse) {
		Field field = null;
		// Mobile and email come from the row's user and client in the Authority table (status 10),
		// not from table columns, and are always read-only. Any other unit goes to the base, and
		// user_security choices are trimmed afterwards.
		if (info != null && tobject != null && unit != null && unit.getName() != null) {
			String name = unit.getName();
			if (name.equals(FIELD_MOBILE)) {//手机号
				field = new Field();
				field.setName(FIELD_MOBILE);
				Property property = tobject.getProperty(FIELD_MOBILE);
				if (property != null) {
					field.setDisplay(property.getLocaleName(getLocaleManager()));
				}
				long userId = DataUtility.StringToLong(info.get("user_id"));
				long clientId = DataUtility.StringToLong(info.get("user_client"));
				// A user with no matching record still gets the field, only without a value.
				Authority detail = getDetailMobile(userId, clientId);
				if (detail != null) {
					field.setValue(detail.getTokenCode());
					field.setShow(detail.getTokenCode());
				}
				field.setFormat(Field.FORMAT_TEXTFIELD);
				field.setEditable(false);
			} else if (name.equals(FIELD_EMAIL)) {//邮箱
				field = new Field();
				field.setName(FIELD_EMAIL);
				Property property = tobject.getProperty(FIELD_EMAIL);
				if (property != null) {
					field.setDisplay(property.getLocaleName(getLocaleManager()));
				}
				long userId = DataUtility.StringToLong(info.get("user_id"));
				long clientId = DataUtility.StringToLong(info.get("user_client"));
				Authority detail = getDetailEmail(userId, clientId);
				if (detail != null) {
					field.setValue(detail.getTokenCode());
					field.setShow(detail.getTokenCode());
				}
				field.setFormat(Field.FORMAT_TEXTFIELD);
				field.setEditable(false);
			} else {
				field = super.getField(tobject, info, unit, browse);
				if (field != null && name.equals("user_security")) {
					field = reviseSecurity(field);
				}
			}
		}
		return field;
	}

	private Authority getDetailMobile(long userId, long clientId) {
		// User id 0 never triggers a lookup. A cache hit is decided by user id alone.
		if (userId == 0) {
			return null;
		}
		if (detailMobile != null && detailMobile.getUserId() == userId) {
			return detailMobile;
		}
		detailMobile = null;
		TObject tobject = getHost().getObject("Authority");
		if (tobject != null) {
			Condition condition = new Condition();
			condition.add("authority_client", clientId);
			condition.add("authority_user", userId);
			condition.add("authority_type", 1L);
			condition.add("authority_status", 10L);
			condition.setCount(1);
			Object[] objs = getHost().search(tobject, condition);
			if (objs != null && objs.length > 0 && objs[0] != null) {
				StringHash info = (StringHash)objs[0];
				detailMobile = new Authority(info);
			}
		}
		return detailMobile;
	}

	private Authority getDetailEmail(long userId, long clientId) {
		// Same lookup as getDetailMobile but with type 2 and its own cache, so mobile and email
		// entries do not evict each other.
		if (userId == 0) {
			return null;
		}
		if (detailEmail != null && detailEmail.getUserId() == userId) {
			return detailEmail;
		}
		detailEmail = null;
		TObject tobject = getHost().getObject("Authority");
		if (tobject != null) {
			Condition condition = new Condition();
			condition.add("authority_client", clientId);
			condition.add("authority_user", userId);
			condition.add("authority_type", 2L);
			condition.add("authority_status", 10L);
			condition.setCount(1);
			Object[] objs = getHost().search(tobject, condition);
			if (objs != null && objs.length > 0 && objs[0] != null) {
				StringHash info = (StringHash)objs[0];
				detailEmail = new Authority(info);
			}
		}
		return detailEmail;
	}
	
	/**
	 * For non-supervisors, blanks each option whose value is at or above the caller's own
	 * security, so only lower levels can be assigned. Entries are set to null in place, which
	 * keeps selects and shows aligned by index. Example: security 16 and options 8, 16, 32 leave
	 * only 8.
	 */
	private Field reviseSecurity(Field field) {
		User user = getUser();
		String[] selects = null;
		String[] shows = null;
		if (user != null) {
			selects = field.getSelects();
			shows = field.getShows();
			if (!user.isSupervisor(getHost()) && selects != null
					&& shows != null && selects.length == shows.length) {
				int security = user.getSecurity();
				for (int i = 0; i < selects.length; i++) {
					if (DataUtility.StringToInt(selects[i]) >= security) {
						selects[i] = null;
						shows[i] = null;
					}
				}
			}
		}
		field.setSelects(selects);
		field.setShows(shows);
		return field;
	}
	
	@Override
	public Unit[] getItemUnits() {
		// Computed once and cached in items, so the command and caller at the first call decide
		// which units are removed.
		if (items == null) {
			items = super.getItemUnits();
			if (items != null && items.length > 0) {
				ArrayList<String> invalidFields = getInvalidFields();
				if (invalidFields != null) {
					items = OpUtility.RemoveInvalidUnits(items, invalidFields.toArray(new String[invalidFields.size()]));
				}
			}
		}
		return items;
	}

	/**
	 * add and edit may hide user_security, and list and read apply role-based hiding. Any other
	 * command hides nothing, because null is returned.
	 */
	protected ArrayList<String> getInvalidFields() {
		ArrayList<String> invalidFields = null;
		if ("add".equals(getCommandName()) || "edit".equals(getCommandName())) {
			invalidFields = getEditInvalidFields();
		} else if (getCommandName().equals("list") || "read".equals(getCommandName())) {
			invalidFields = getReadInvalidFields();
		}
		return invalidFields;
	}

	/**
	 * user_security is editable only by a normal user manager editing another user. It is hidden
	 * when there is no info, for non-managers and on a manager's own record.
	 */
	private ArrayList<String> getEditInvalidFields() {
		ArrayList<String> invalidFields = new ArrayList<String>();
		StringHash info = getObjectInfo();
		if (info != null) {
			User user = getUser();
			if(user == null || !user.isNormalUser(getHost())
					|| !user.isUserManagerRole()
					|| user.getId() == DataUtility.StringToLong(info.get("user_id"))) {
				invalidFields.add("user_security");
			}
		} else {
			invalidFields.add("user_security");
		}
		return invalidFields;
	}
	
	private ArrayList<String> getReadInvalidFields() {
		ArrayList<String> invalidFields = new ArrayList<String>();
		StringHash info = getObjectInfo();
		User user = getUser();
		// check 3 (user manager) hides nothing by role, and 2 (customer service) hides
		// account-state fields. 1 (own record) hides status, period and client, and 0 (anyone
		// else) hides most administrative fields.
		int check = 0;
		if (user != null) {
			if (user.isNormalUser(getHost())
					&& (user.isUserManagerRole() || user.isCustomerServiceRole())) {
				if (user.isUserManagerRole()) {//UserManager可以查看全部
					check = 3;
				} else if (user.isCustomerServiceRole()) {//CustomerService可查看部分字段
					check = 2;
				}
			} else if (info != null && user.getId() == DataUtility.StringToLong(info.get("user_id"))) {
				check = 1;
			}
		}
		if (check == 0) {
			//过滤其他用户不可见信息
			invalidFields.add("user_code");
			invalidFields.add("user_birthday");
			invalidFields.add("user_security");
			invalidFields.add("user_status");
			invalidFields.add("user_start");
			invalidFields.add("user_end");
			invalidFields.add("user_onlineTime");
			invalidFields.add("user_latestTime");
			invalidFields.add("user_latestIp");
			invalidFields.add("createTime");
			invalidFields.add("createIp");
			invalidFields.add("modifyTime");
			invalidFields.add("modifyIp");
			invalidFields.add("user_client");
			invalidFields.add("user_file");
			invalidFields.add("user_role");
			// Anonymous callers and users who are not normal also lose sex, remark and online
			// state.
			if (user == null || !user.isNormalUser(getHost())) {
				invalidFields.add("user_sex");
				invalidFields.add("user_remark");
				invalidFields.add("user_online");
			}
		} else if (check == 1) {
			//过滤本人不可见字段
			invalidFields.add("user_status");
			invalidFields.add("user_start");
			invalidFields.add("user_end");
			invalidFields.add("user_client");
		} else if (check == 2) {
			//过滤客服不可见字段
			invalidFields.add("user_code");
			invalidFields.add("user_status");
			invalidFields.add("user_start");
			invalidFields.add("user_end");
			invalidFields.add("user_onlineTime");
			invalidFields.add("user_client");
			invalidFields.add("user_file");
			invalidFields.add("user_role");
			invalidFields.add("user_online");//在线状态对客服不可见
		}
		// At every check level, email and mobile stay hidden unless isShowDetail allows them.
		if (!isShowDetail()) {
			invalidFields.add(FIELD_EMAIL);
			invalidFields.add(FIELD_MOBILE);
		}
		return invalidFields;
	}
	
	@Override
	protected File getRandomIconFile(ObjectStructure object) {
		File root = getHost().getObjectIconDir(object.getObjectName());
		if (root != null && root.exists()) {
			ArrayList<File> files = new ArrayList<File>();
			File[] list = root.listFiles();
			if (list != null && list.length > 0) {
				int sex = 0;
				StringHash info = getObjectInfo();
				if (info != null) {
					sex = DataUtility.StringToInt(info.get("user_sex"));
				}
				for (int i = 0; i < list.length; i++) {
					if (list[i] == null || list[i].isDirectory()) {
						continue;
					}
					String name = list[i].getName();
					if (name == null || name.isEmpty()) {
						continue;
					}
					if (sex == 1 && name.startsWith("female")) {
						continue;
					} else if (sex == 2 && name.startsWith("man")) {
						continue;
					}
					int index = name.lastIndexOf(".");
					// Skips names without a dot, with only a leading dot such as ".png", or ending
					// in a dot.
					if (index <= 0 || index >= name.length() - 1) {
						//无效文件名
						continue;
					}
					String suffix = name.substring(index + 1);
					if (!suffix.equalsIgnoreCase("png") && !suffix.equalsIgnoreCase("jpg")
							&& !suffix.equalsIgnoreCase("gif")) {
						//只支持png、jpg与gif
						continue;
					}
					files.add(list[i]);
				}
			}
			if (files.size() > 0) {
				int[] indexs = DataUtility.GetRandomNumbers(files.size(), 1);
				if (indexs != null && indexs.length > 0) {
					return files.get(indexs[0]);
				}
			}
			// The base is used only when the directory exists but yields no candidate. A missing
			// directory returns null.
			return super.getRandomIconFile(object);
		}
		return null;
	}
	
	/**
	 * 我的用户信息取自当前登录用户
	 */
	@Override
	public StringHash getObjectInfo() {
		// In my mode the info is the session user's own map, not a table read. That is why setInfo
		// and updateLDAP read the saved row again.
		if (objectInfo == null) {
			if (isMy()) {
				User user = getHost().getUser();
				if (user != null) {
					objectInfo = user.getInfo();
				}
			} else {
				objectInfo = super.getObjectInfo();
			}
		}
		return objectInfo;
	}

	/**
	 * 未指定对象ID时，可通过account_id参数定位用户。
	 */
	@Override
	public long getObjectId() {
		// Tries the base id first, then the session user in my mode, then the user bound to the
		// account_id parameter. The account path also fills objectInfo, clientId and client, so
		// later calls skip their own lookups.
		if (objectId == 0) {
			objectId = super.getObjectId();
			if (objectId == 0) {
				if (isMy()) {
					Host host = getHost();
					if (host != null && host.isAlive()) {
						User user = host.getUser();
						if (user != null) {
							objectId = user.getId();
						}
					}
				} else {
					long accountId = DataUtility.StringToLong(getParameterValue("account_id"));
					if (accountId != 0) {
						Account account = Account.GetAccount(getHost(), accountId);
						if (account != null) {
							// Looks up the user by the account's client and the account id as a
							// string.
							User user = User.GetUser(getHost(), account.getClientId(), account.getId() + "");
							if (user != null) {
								objectId = user.getId();
								objectInfo = user.getInfo();
								clientId = user.getClientId();
								client = user.getClient(getHost());
							}
						}
					}
				}
			}
		}
		return objectId;
	}
	
	protected long getClientId() {
		// A request client_id takes precedence. In my mode without one, the system client is used
		// and cached. A zero result is not cached, so the lookup repeats.
		if (clientId == 0) {
			clientId = DataUtility.StringToLong(getParameterValue("client_id"));
			if (clientId == 0 && isMy()) {
				client = Client.GetSystemClient(getHost());
				if (client != null) {
					clientId = client.getId();
				}
			}
		}
		return clientId;
	}
	
	protected Client getClient() {
		// Only a non-zero client id triggers a lookup. Otherwise null is returned and the lookup
		// is tried again on the next call.
		if (client == null) {
			long clientId = getClientId();
			if (clientId != 0) {
				client = Client.GetClient(getHost(), clientId);
			}
		}
		return client;
	}
	
	protected boolean isShowDetail() {
		// The parameter alone is not enough. User managers get details on list and read, and other
		// normal users only when reading their own record.
		boolean show = DataUtility.StringToBoolean(getParameterValue(PARA_SHOW_DETAIL));
		if (show) {
			show = false;
			User user = getUser();
			if (user != null && user.isNormalUser(getHost())) {
				if (user.isUserManagerRole()) {
					if ("list".equals(getCommandName()) || "read".equals(getCommandName())) {
						show = true;
					}
				} else if (user.getId() == getObjectId() && "read".equals(getCommandName())) {
					show = true;
				}
			}
		}
		return show;
	}
	
	/**
	 * 是否搜索用户账户(登录名，邮箱，手机号等)
	 * @return 是否搜索用户账户
	 */
	private boolean isSearchUser() {
		return DataUtility.StringToBoolean(getParameterValue(PARA_SEARCH_USER));
	}
}
