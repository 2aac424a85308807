/*
 * Holds one Client record as typed fields, copied in from a StringHash by setInfo and written back
 * under the FIELD_* keys by getInfo. The static finders load records through Host by id, by
 * category and code, by type and token, or by type in pages. Most finders pass each hit through
 * CheckClient, which moves the stored status between normal and expired by comparing the host's
 * time with start and end, and saves the change. The parsed operate list and the owner User are
 * cached and reset by their setters. The type value decides the category, and the two protected
 * right methods turn category, status, ownership and roles into integer masks.
 */
package net.milalin.system;

import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Client extends ObjectStructure {
	public final static String OBJECT = "Client";

	public final static String FIELD_ID = "client_id";
	
	public final static String FIELD_CODE = "client_code";

	public final static String CODE_TWEIBO = "tweibo";
	public final static String CODE_SINA = "sina";
	public final static String CODE_MILALIN_AUTH = "milalin-auth";

	public final static String FIELD_NAME = "client_name";

	public final static String FIELD_TOKEN = "client_token";

	public final static String FIELD_TOKENSECRET = "client_tokenSecret";

	public final static String FIELD_TYPE = "client_type";
	public final static int TYPE_SYSTEM = 1;
	public final static int TYPE_AUTH = 2;
	public final static int TYPE_LOGIN = 17;
	public final static int TYPE_BIND = 31;
	public final static int TYPE_SYNC_DOWN = 33;
	public final static int TYPE_SYNC_SAME = 34;
	public final static int TYPE_SYNC_UP = 35;
	public final static int TYPE_SYNC_OTHER = 47;

	public final static String FIELD_STATUS = "client_status";
	public final static int STATUS_APPLY = 0;
	public final static int STATUS_NORMAL = 1;
	public final static int STATUS_EXPIRE = -1;
	public final static int STATUS_FORBID = -2;

	public final static String FIELD_DOMAIN = "client_domain";

	public final static String FIELD_START = "client_start";

	public final static String FIELD_END = "client_end";

	public final static String FIELD_OPERATE = "client_operate";
	public final static String OPERATE_SSO = "SSO";

	public final static String FIELD_PAGE = "client_page";
	public final static int PAGE_FORBID = -1;
	public final static int PAGE_UNUSED = 0;
	public final static int PAGE_APPLY = 5;
	public final static int PAGE_TEST = 9;
	public final static int PAGE_RELEASE = 10;

	public final static String FIELD_USERNAME = "client_userName";

	public final static String FIELD_PHONE = "client_phone";

	public final static String FIELD_EMAIL = "client_email";

	public final static String FIELD_POSTCODE = "client_postCode";

	public final static String FIELD_ADDRESS = "client_address";

	public final static String FIELD_REMARK = "client_remark";

	public final static String FIELD_OWNER = "client_owner";

	public final static String FIELD_CATEGORY = "client_category";
	public final static int CATEGORY_LOGIN = 1;
	public final static int CATEGORY_BIND = 2;
	public final static int CATEGORY_SERVER = 3;
	public final static int CATEGORY_AUTH = 4;

	private String tokenCode;

	private String tokenSecret;

	/**
	 * Holds one of the TYPE_* codes, which decides the category.
	 */
	private int type;

	/**
	 * Holds one of the STATUS_* codes; CheckClient can change it between STATUS_NORMAL and
	 * STATUS_EXPIRE.
	 */
	private int status;

	private String domain;

	private long start;

	private long end;

	private String operate;

	/**
	 * Lazily parsed form of operate; it is reset to null whenever setOperate runs.
	 */
	private Vector<String> operateVector;

	/**
	 * Holds one of the PAGE_* codes tested by the is*Page methods.
	 */
	private int page;

	private String userName;

	private String phone;

	private String email;

	private String postCode;

	private String address;

	private String remark;

	private long ownerId;

	/**
	 * Cached result of User.GetUser for ownerId; setOwnerId clears it.
	 */
	private User owner;

	public Client(StringHash info) {
		super(info);
	}

	/**
	 * A null info leaves all Client fields unchanged after the superclass call. Numeric fields go
	 * through DataUtility conversions, and the setters also clear the operate and owner caches.
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if (info != null) {
			setTokenCode(info.get(FIELD_TOKEN));
			setTokenSecret(info.get(FIELD_TOKENSECRET));
			setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
			setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
			setDomain(info.get(FIELD_DOMAIN));
			setStart(DataUtility.StringToLong(info.get(FIELD_START)));
			setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
			setOperate(info.get(FIELD_OPERATE));
			setPage(DataUtility.StringToInt(info.get(FIELD_PAGE)));
			setUserName(info.get(FIELD_USERNAME));
			setPhone(info.get(FIELD_PHONE));
			setEmail(info.get(FIELD_EMAIL));
			setPostCode(info.get(FIELD_POSTCODE));
			setAddress(info.get(FIELD_ADDRESS));
			setRemark(info.get(FIELD_REMARK));
			setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		}
	}

	/**
	 * Adds the Client fields to the map the superclass returns. If that map is null, null is
	 * returned and nothing is added.
	 */
	public StringHash getInfo() {
		StringHash result = super.getInfo();
		if (result != null) {
			result.put(FIELD_TOKEN, getTokenCode());
			result.put(FIELD_TOKENSECRET, getTokenSecret());
			result.put(FIELD_TYPE, getType());
			result.put(FIELD_STATUS, getStatus());
			result.put(FIELD_DOMAIN, getDomain());
			result.put(FIELD_START, getStart());
			result.put(FIELD_END, getEnd());
			result.put(FIELD_OPERATE, getOperate());
			result.put(FIELD_PAGE, getPage());
			result.put(FIELD_USERNAME, getUserName());
			result.put(FIELD_PHONE, getPhone());
			result.put(FIELD_EMAIL, getEmail());
			result.put(FIELD_POSTCODE, getPostCode());
			result.put(FIELD_ADDRESS, getAddress());
			result.put(FIELD_REMARK, getRemark());
			result.put(FIELD_OWNER, getOwnerId());
		}
		return result;
	}

	public void setTokenCode(String tokenCode) {
		this.tokenCode = tokenCode;
	}

	public String getTokenCode() {
		return tokenCode;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getMatchTokenSecret() {
		// Prefixes every question mark with a backslash. The regex matches a literal "?", and the
		// replacement writes a literal backslash before it, so "a?b" becomes "a\?b". A null secret
		// is returned as null.
		return getTokenSecret() != null ? getTokenSecret().replaceAll("\\?", "\\\\?") : getTokenSecret();
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getStart() {
		return start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getEnd() {
		return end;
	}

	public void setOperate(String operate) {
		this.operate = operate;
		this.operateVector = null;
	}

	public String getOperate() {
		return operate;
	}

	/**
	 * The cached vector is built on first use from operate split on ";", and is rebuilt after
	 * setOperate clears it.
	 */
	public Vector<String> getAllOperateVector() {
		if (operateVector == null)
			operateVector = DataUtility.StringToVector(getOperate(), ";");
		return operateVector;
	}

	public String[] getAllOperateArray() {
		Vector<String> vector = getAllOperateVector();
		if (vector != null)
			return vector.toArray(new String[vector.size()]);
		return null;
	}

	/**
	 * Type 1 yields {SSO} only when SSO is present. Type 2 yields every non-null, non-empty entry
	 * other than SSO; for entries SSO, read and "" that is {read}. Any other type, or no matching
	 * entry, returns null rather than an empty array.
	 */
	public String[] getOperateArray(int type) {
		String[] result = null;

		Vector<String> vector = getAllOperateVector();
		if (vector != null && vector.size() > 0) {
			if (type == 1) {
				if (vector.contains(OPERATE_SSO))
					result = new String[] { OPERATE_SSO };
			} else if (type == 2) {
				Vector<String> v = new Vector<String>();
				for (String operate : vector) {
					if (operate != null && !operate.isEmpty() && !operate.equals(OPERATE_SSO))
						v.add(operate);
				}
				if (v.size() > 0)
					result = v.toArray(new String[v.size()]);
			}
		}

		return result;
	}

	public boolean isSupportSSOOperate() {
		Vector<String> vector = getAllOperateVector();
		if (vector != null && vector.contains(OPERATE_SSO))
			return true;
		return false;
	}

	public boolean isContainOperate(String name) {
		if (name == null || name.isEmpty())
			return false;

		Vector<String> vector = getAllOperateVector();
		if (vector != null && vector.contains(name))
			return true;
		return false;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	public boolean isForbidPage() {
		if (getPage() == PAGE_FORBID)
			return true;
		return false;
	}

	public boolean isUnusedPage() {
		if (getPage() == PAGE_UNUSED)
			return true;
		return false;
	}

	public boolean isApplyPage() {
		if (getPage() == PAGE_APPLY)
			return true;
		return false;
	}

	public boolean isTestPage() {
		if (getPage() == PAGE_TEST)
			return true;
		return false;
	}

	public boolean isReleasePage() {
		if (getPage() == PAGE_RELEASE)
			return true;
		return false;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
		this.owner = null;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public User getOwner(Host host) {
		if (owner == null)
			owner = User.GetUser(host, getOwnerId());
		return owner;
	}

	public boolean isApplyClient() {
		if (getStatus() == STATUS_APPLY)
			return true;
		return false;
	}

	public boolean isNormalClient() {
		if (getStatus() == STATUS_NORMAL)
			return true;
		return false;
	}

	public boolean isExpireClient() {
		if (getStatus() == STATUS_EXPIRE)
			return true;
		return false;
	}

	public boolean isForbidClient() {
		if (getStatus() == STATUS_FORBID)
			return true;
		return false;
	}

	/**
	 * The server test excludes the login, bind and auth types, so an auth type still falls through
	 * to the auth check. TYPE_SYSTEM and each sync type report CATEGORY_SERVER.
	 */
	public int getCategory() {
		if (isLoginCategory())
			return CATEGORY_LOGIN;
		if (isBindCategory())
			return CATEGORY_BIND;
		if (isServerCategory())
			return CATEGORY_SERVER;
		if (isAuthCategory())
			return CATEGORY_AUTH;
		return 0;
	}

	public boolean isSystemCategory() {
		if (getType() == TYPE_SYSTEM)
			return true;
		return false;
	}

	public boolean isAuthCategory() {
		if (getType() == TYPE_AUTH)
			return true;
		return false;
	}

	public boolean isLoginCategory() {
		if (getType() == TYPE_LOGIN)
			return true;
		return false;
	}

	public boolean isBindCategory() {
		if (getType() == TYPE_BIND)
			return true;
		return false;
	}

	/**
	 * True for every type other than login, bind and auth, including TYPE_SYSTEM, the sync types
	 * and 0.
	 */
	public boolean isServerCategory() {
		if (!isLoginCategory() && !isBindCategory() && !isAuthCategory())
			return true;
		return false;
	}

	/**
	 * Non-zero only for users in the auditor role. A bind client gives 255. On an auth-system
	 * customer, a server client gives 239 for TYPE_SYSTEM, 255 for the sync-same and sync-down
	 * types, and 16 for other server types, while auth and login clients give 255. Without an
	 * auth-system customer, every non-bind client gives 251.
	 */
	protected int _getSystemRoleRight(Host host, User user) {
		int result = 0;

		if (host == null)
			return result;

		if (user != null) {
			if (isBindCategory()) { // Client-Bind
				if (user.isAuditorRole())
					result = 255;
			} else {
				MilaLin customer = host.getMilaLin();
				int type = getType();
				if (customer != null && customer.isAuthSystem()) {
					if (user.isAuditorRole()) {
						if (isServerCategory()) { // Client-Server
							if (type == TYPE_SYSTEM)
								result = 239;
							else if (type == TYPE_SYNC_SAME || type == TYPE_SYNC_DOWN)
								result = 255;
							else
								result = 16;
						} else { // Client-Auth Client-Login
							result = 255;
						}
					}
				} else {
					if (user.isAuditorRole())
						result = 251;
				}
			}
		}

		return result;
	}

	protected int _getRight(Host host, User user) {
		int result = 0;

		if (host == null)
			return result;

		// For a normal user, the role or category branches below are checked in order, and the
		// first one that matches sets the result.
		if (user != null && user.isNormalUser(host)) {
			if (user.isCustomerServiceRole()) {
				result = 2;
				// A customer-service user gets 2, or 2 | 8 = 10 for any client that is not a login
				// client.
				if (!isLoginCategory())
					result |= 8;
			} else if (isBindCategory()) { // Client-Bind
				result = 2;
			} else if (isLoginCategory()) { // Client-Login
				MilaLin customer = host.getMilaLin();
				if (customer != null && customer.isAuthSystem()) {
					boolean owner = false;
					Client client = user.getClient(host);
					// Ownership needs the user's own client to be a normal system-type client and
					// this client's owner id to equal the user's id.
					if (client != null && client.isNormalClient() && client.isSystemCategory() && getOwnerId() == user.getId())
						owner = true;

					if (owner) {
						// An owner gets 0xa (2 | 8 = 10) unless this client is forbidden; a
						// non-owner gets 2 only while this client is normal.
						if (!isForbidClient())
							result |= 0xa;
					} else {
						if (isNormalClient()) {
							result |= 2;
						}
					}
				}
			}
		} else {
			// A null or non-normal user gets 2 for bind and login clients on an auth-system
			// customer, and 0 otherwise.
			MilaLin customer = host.getMilaLin();
			if (customer != null && customer.isAuthSystem() && (isBindCategory() || isLoginCategory()))
				result = 2;
		}

		return result;
	}

	/**
	 * An id of 0 returns null without a lookup. A found record goes through CheckClient, so its
	 * status may be updated and saved before it is returned.
	 */
	public static Client GetClient(Host host, long clientId) {
		if (host == null || clientId == 0)
			return null;

		TObject object = host.getObject(OBJECT);
		if (object == null)
			return null;

		Client result = null;
		StringHash info = host.getInfo(object, clientId);
		if (info != null)
			result = CheckClient(host, object, new Client(info));

		return result;
	}

	public static Client GetCategoryClient(Host host, int category, String code) {
		if (host == null || code == null || code.isEmpty())
			return null;

		TObject object = host.getObject(OBJECT);
		if (object == null)
			return null;

		Condition condition = new Condition();
		StringBuilder sb = new StringBuilder();
		// Server category matches any of five types joined with OR. An unknown category falls back
		// to TYPE_SYSTEM alone.
		switch (category) {
		case CATEGORY_LOGIN:
			sb.append(FIELD_TYPE).append("=").append(TYPE_LOGIN);
			break;
		case CATEGORY_BIND:
			sb.append(FIELD_TYPE).append("=").append(TYPE_BIND);
			break;
		case CATEGORY_SERVER:
			sb.append(FIELD_TYPE).append("=").append(TYPE_SYSTEM);
			sb.append(" OR ");
			sb.append(FIELD_TYPE).append("=").append(TYPE_SYNC_UP);
			sb.append(" OR ");
			sb.append(FIELD_TYPE).append("=").append(TYPE_SYNC_SAME);
			sb.append(" OR ");
			sb.append(FIELD_TYPE).append("=").append(TYPE_SYNC_DOWN);
			sb.append(" OR ");
			sb.append(FIELD_TYPE).append("=").append(TYPE_SYNC_OTHER);
			break;
		case CATEGORY_AUTH:
			sb.append(FIELD_TYPE).append("=").append(TYPE_AUTH);
			break;
		default:
			sb.append(FIELD_TYPE).append("=").append(TYPE_SYSTEM);
			break;
		}
		if (sb.length() > 0)
			condition.addCommand(sb.toString());
		condition.add(FIELD_CODE, code);
		condition.setCount(1);

		Client result = null;
		Object[] obs = host.search(object, condition);
		if (obs != null && obs.length > 0 && obs[0] != null)
			result = CheckClient(host, object, new Client((StringHash) obs[0]));

		return result;
	}

	public static Client GetClient(Host host, int type, String token) {
		if (host == null || token == null || token.isEmpty())
			return null;

		TObject object = host.getObject(OBJECT);
		if (object == null)
			return null;

		Condition condition = new Condition();
		condition.add(FIELD_TYPE, type);
		// The caller passes the raw token; it is compared in the form host.passwordEncode returns
		// for the token field.
		condition.add(FIELD_TOKEN, host.passwordEncode(object, FIELD_TOKEN, token));
		condition.setCount(1);

		Client result = null;
		Object[] obs = host.search(object, condition);
		if (obs != null && obs.length > 0 && obs[0] != null)
			result = CheckClient(host, object, new Client((StringHash) obs[0]));

		return result;
	}

	public static Client GetClient(Host host, int[] type, String token) {
		if (host == null || type == null || type.length <= 0 || token == null || token.isEmpty())
			return null;

		TObject object = host.getObject(OBJECT);
		if (object == null)
			return null;

		Condition condition = new Condition();
		StringBuilder sb = new StringBuilder();
		boolean or = false;
		// Joins each type as an OR term; {17, 31} gives "client_type=17 OR client_type=31".
		for (int i = 0; i < type.length; i++) {
			if (or)
				sb.append(" OR ");
			else
				or = true;
			sb.append(FIELD_TYPE).append("=").append(type[i]);
		}
		condition.addCommand(sb.toString());
		condition.add(FIELD_TOKEN, host.passwordEncode(object, FIELD_TOKEN, token));
		condition.setCount(1);

		Client result = null;
		Object[] obs = host.search(object, condition);
		if (obs != null && obs.length > 0 && obs[0] != null)
			result = CheckClient(host, object, new Client((StringHash) obs[0]));

		return result;
	}

	/**
	 * Returns one page of clients of one type, in search order. These clients skip CheckClient, so
	 * their status is returned as stored. A null search entry leaves a null slot in the array, and
	 * no results give null.
	 */
	public static Client[] GetClient(Host host, int type, int skip, int count) {
		if (host == null)
			return null;

		TObject object = host.getObject(OBJECT);
		if (object == null)
			return null;

		Condition condition = new Condition();
		condition.add(FIELD_TYPE, type);
		condition.setSkip(skip);
		condition.setCount(count);

		Client[] result = null;
		Object[] obs = host.search(object, condition);
		if (obs != null && obs.length > 0) {
			int length = obs.length;
			result = new Client[length];
			for (int i = 0; i < length; i++) {
				if (obs[i] != null)
					result[i] = new Client((StringHash) obs[i]);
			}
		}

		return result;
	}

	public static Client GetSystemClient(Host host) {
		if (host == null)
			return null;

		TObject object = host.getObject(OBJECT);
		if (object == null)
			return null;

		Condition condition = new Condition();
		// Returns the first normal client of TYPE_SYSTEM without passing it through CheckClient.
		condition.add(FIELD_TYPE, (long) TYPE_SYSTEM);
		condition.add(FIELD_STATUS, (long) STATUS_NORMAL);
		condition.setCount(1);

		Object[] obs = host.search(object, condition);
		if (obs != null && obs.length > 0 && obs[0] != null)
			return new Client((StringHash) obs[0]);

		return null;
	}

	/**
	 * Returns the same instance it was given, after updating its status in memory and through
	 * host.setInfo.
	 */
	public static Client CheckClient(Host host, TObject object, Client client) {
		if (host == null || object == null || client == null)
			return null;

		long now = host.currentTimeMillis();
		long start = client.getStart();
		long end = client.getEnd();

		if (client.isNormalClient()) {
			// A normal client with a positive end expires once now passes end; with end = 1000 and
			// now = 1500 it becomes STATUS_EXPIRE. An end of 0 never expires it.
			if (end > 0 && now > end) {
				client.setStatus(STATUS_EXPIRE);
				StringHash info = new StringHash();
				info.put(FIELD_STATUS, STATUS_EXPIRE);
				host.setInfo(object, client.getId(), info);
			}
		} else if (client.getStatus() == STATUS_EXPIRE) {
			// An expired client is restored only while start <= now <= end. With end = 0 and a
			// positive now it stays expired. Apply and forbid statuses are never touched.
			if (now >= start && now <= end) {
				client.setStatus(STATUS_NORMAL);
				StringHash info = new StringHash();
				info.put(FIELD_STATUS, STATUS_NORMAL);
				host.setInfo(object, client.getId(), info);
			}
		}

		return client;
	}

	public String getObjectName() {
		return OBJECT;
	}

}
