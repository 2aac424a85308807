/*
 * Models an authorization record: a token tied to a client and a user, with a numeric type, a
 * status and an optional start/end window. It also holds the static helpers that look such records
 * up, create them and check their time window. Records travel as StringHash maps: setInfo copies
 * map entries into the typed fields and getInfo writes them back. The lookups GetAuthority,
 * GetPasswordAuthority, getIdentityAuthority and GetAuthorities pass their results through
 * CheckAuthority, which can change the status in memory and persist an expiry. Rights for a
 * requesting user are computed per type from ownership, and GetRequest reuses or creates pending
 * request tokens through AuthorityOp.
 */
package net.milalin.system;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Authority extends ObjectStructure{

	public static final String OBJECT = "Authority";
	public static final String TABLE = "authority";
	/**
	 * The FIELD_* constants serve both as StringHash keys and as Condition field names, so
	 * renaming one changes the record mapping and every query built in this class.
	 */
	public static final String FIELD_ID = "authority_id";

	public static final String FIELD_CODE = "authority_code";
	
	public static final String FIELD_NAME = "authority_name";
	
	public static final String FIELD_TYPE = "authority_type";
	/**
	 * The category checks, the per-type rights switch and AppendCategoryCondition each list these
	 * codes by value, so a new type must be added to each of them to be classified, queried or
	 * given rights.
	 */
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_EMAIL = 2;
	public static final int TYPE_IDENTITY = 15;
	public static final int TYPE_FINGURE = 17; //指纹
	public static final int TYPE_HAND = 18; //掌纹
	public static final int TYPE_FACE = 19; //人脸
	public static final int TYPE_MAG = 33;
	public static final int TYPE_IC = 34;
	public static final int TYPE_NFC = 35;
	public static final int TYPE_DEVICE = 47;   //设备主机
	public static final int TYPE_LOGIN = 129;
	public static final int TYPE_BIND = 143;
	public static final int TYPE_PASSWORD = 160;
	public static final int TYPE_RESET = 241;  //重置密码
	public static final int TYPE_AUTOLOGIN = 242;  //自动登入
	
	public static final String FIELD_STATUS = "authority_status";

	/**
	 * Status values are ordered: GetPasswordAuthority sorts by status descending, so access (10)
	 * comes before temp (1), request (0) and expire (-1).
	 */
	public static final int STATUS_REQUEST = 0;
	public static final int STATUS_TEMP = 1;	
	public static final int STATUS_ACCESS = 10;
	
	public static final int STATUS_EXPIRE = -1;
	
	//令牌
	public static final String FIELD_TOKEN = "authority_token";
	
	//秘密令牌
	public static final String FIELD_TOKENSECRET = "authority_tokenSecret";
		
	//服务提供方
	public static final String FIELD_CLIENT = "authority_client";
	
	//所属用户
	public static final String FIELD_USER = "authority_user";
	
	//生效时间起始
	public static final String FIELD_START = "authority_start";

	//生效时间结束
	public static final String FIELD_END = "authority_end";

	//检索的虚拟字段
	public static final String FIELD_CATEGORY = "authority_category";
	
	/**
	 * AppendCategoryCondition translates these values into type conditions for identity, card,
	 * login, bind and accredit; it leaves the condition unchanged for device, autologin or any
	 * other value.
	 */
	public static final int CATEGORY_IDENTITY = 1;  //所有身份认证
	public static final int CATEGORY_CARD = 2;      //所有实物卡类
	public static final int CATEGORY_LOGIN = 3;		//所有登录密码
	public static final int CATEGORY_BIND = 4;		//所有第三方绑定
	public static final int CATEGORY_DEVICE = 5;    //所有设备认证
	public static final int CATEGORY_AUTOLOGIN = 6;  //所有自动登入认证

	public static final int CATEGORY_ACCREDIT = 7;  //开卡授权

	//额外的虚拟字段
	public static final String FIELD_PWDSTRENGTH = "authority_pwdstrength";  //密码强度
		
	/**
	 * Typed copies of the record fields, filled by setInfo or the setters and written back over
	 * the base map by getInfo.
	 */
	private int type;
	private int status;
	private String tokenCode;
	private String tokenSecret;
	private long clientId;
	/**
	 * Client cached by getClient; setClientId clears it so a changed id never returns the
	 * previously loaded object.
	 */
	private Client client;
	private long userId;
	/**
	 * User cached by getUser; setUserId clears it for the same reason as the client cache.
	 */
	private User user;
	
	/**
	 * Window bounds; CheckAuthority ignores a bound that is 0 or negative.
	 */
	private long start;
	private long end;
	
	public Authority(StringHash info) {
		super(info);
	}


	@Override
	public void setInfo(StringHash info) {
		super.setInfo(info);
		// Numeric fields are parsed from their string form through DataUtility, while the token
		// and secret are taken from the map unchanged.
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setTokenCode(info.get(FIELD_TOKEN));
		setTokenSecret(info.get(FIELD_TOKENSECRET));
		setClientId(DataUtility.StringToLong(info.get(FIELD_CLIENT)));
		setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
		setStart(DataUtility.StringToLong(info.get(FIELD_START)));
		setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
	}

	@Override
	public StringHash getInfo() {
		// If the base class returns no map, nothing is added and null is returned.
		StringHash info = super.getInfo();
		if(info != null) {
			info.put(FIELD_TYPE, getType());
			info.put(FIELD_STATUS, getStatus());
			info.put(FIELD_TOKEN, getTokenCode());
			info.put(FIELD_TOKENSECRET, getTokenSecret());
			info.put(FIELD_CLIENT, getClientId());
			info.put(FIELD_USER, getUserId());
			info.put(FIELD_START, getStart());
			info.put(FIELD_END, getEnd());
			// Only password-type records get the extra strength entry, computed by
			// Account.GetPwdStrength from the token held in this object; setInfo does not read it
			// back.
			if(getType() == TYPE_PASSWORD) {
				info.put(FIELD_PWDSTRENGTH, Account.GetPwdStrength(getTokenCode()));
			}
		}
		return info;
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
	
	/**
	 * Each status predicate compares against one constant, so a status outside the four constants
	 * makes all four return false.
	 */
	public boolean isRequestAuthority() {
		if(getStatus() == STATUS_REQUEST) {
			return true;
		}
		return false;
	}

	public boolean isTempAuthority() {
		if(getStatus() == STATUS_TEMP) {
			return true;
		}
		return false;
	}

	public boolean isAccessAuthority() {
		if(getStatus() == STATUS_ACCESS) {
			return true;
		}
		return false;
	}

	public boolean isExpireAuthority() {
		if(getStatus() == STATUS_EXPIRE) {
			return true;
		}
		return false;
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
	
	public void setClientId(long clientId) {
		this.clientId = clientId;
		client = null;
	}
	
	public long getClientId() {
		return clientId;
	}

	/**
	 * The first call fetches through Client.GetClient with the given host and caches the result; a
	 * null result is not cached, so later calls try again.
	 */
	public Client getClient(Host host) {
		if(client == null) {
			client = Client.GetClient(host, getClientId());
		}
		return client;
	}

	public void setUserId(long userId) {
		this.userId = userId;
		user = null;
	}
	
	public long getUserId() {
		return userId;
	}

	public User getUser(Host host) {
		if(user == null) {
			user = User.GetUser(host, getUserId());
		}
		return user;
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
	
	/**
	 * Checks run in a fixed order and the first match wins: identity, card, login, bind, then
	 * accredit. For example TYPE_FACE (19) is in both the identity and accredit lists and returns
	 * CATEGORY_IDENTITY, while TYPE_MAG (33) returns CATEGORY_CARD. TYPE_PASSWORD and
	 * TYPE_AUTOLOGIN match none of the checks and return 0.
	 */
	public int getCategory() {
		if(isIdentityCategory()) {
			return CATEGORY_IDENTITY;
		}else if(isCardCategory()) {
			return CATEGORY_CARD;
		}else if(isLoginCategory()) {
			return CATEGORY_LOGIN;
		}else if(isBindCategory()) {
			return CATEGORY_BIND;
		}else if(isAccreditCategory()) {
			return CATEGORY_ACCREDIT;
		}
		return 0;
	}
	
	public boolean isCardCategory() {
		// Besides the three card types, TYPE_DEVICE also counts as a card here.
		if(getType() != TYPE_MAG && getType() != TYPE_IC && getType() != TYPE_NFC && getType() != TYPE_DEVICE) {
			return false;
		}
		return true;
	}
	
	public boolean isIdentityCategory() {
		if(getType() != TYPE_MOBILE && getType() != TYPE_EMAIL && getType() != TYPE_FINGURE && getType() != TYPE_HAND && getType() != TYPE_FACE && getType() != TYPE_IDENTITY) {
			return false;
		}
		return true;
	}
	
	public boolean isLoginCategory() {
		if(getType() == TYPE_LOGIN) {
			return true;
		}
		return false;
	}

	public boolean isBindCategory() {
		if(getType() == TYPE_BIND) {
			return true;
		}
		return false;
	}

	public boolean isAccreditCategory() {
		// This list covers the fingure, hand and face types plus the card types and TYPE_DEVICE,
		// so it overlaps both the identity and the card lists.
		if(getType() != TYPE_FINGURE && getType() != TYPE_HAND && getType() != TYPE_FACE && getType() != TYPE_MAG && getType() != TYPE_IC && getType() != TYPE_NFC && getType() != TYPE_DEVICE) {
			return false;
		}
		return true;
	}

	public boolean isAutoLoginCategory() {
		if(getType() == TYPE_AUTOLOGIN) {
			return true;
		}
		return false;
	}
	

	@Override
	protected int _getSystemRoleRight(Host host, User user) {
		int right = 0;
		// Any user whose isUserManagerRole is true gets 255 on every record, regardless of
		// ownership or type; every other user gets 0 from this hook.
		if(user != null && user.isUserManagerRole()) {
			right = 255;
		}
		return right;
	}

	
	@Override
	protected int _getRight(Host host, User user) {
		int right = 0;
		// A null user gets 0; otherwise the result depends on the record type and on ownership.
		if(user != null) {
			right = getUserRight(host, user);
		}
		return right;
	}
	

	private int getUserRight(Host host, User user) {
		int right = 0;
		int type = getType();
		// Types without a case here (card, device, fingure, hand, face, reset) leave the right at
		// 0.
		switch(type) {
			case TYPE_MOBILE:
			case TYPE_EMAIL:
			case TYPE_IDENTITY:
				right = getNormalRight(host, user);
				break;
			case TYPE_LOGIN:
				right = getLoginAuthorityRight(host, user);
				break;
			case TYPE_BIND:
				right = getBindRight(host, user);
				break;
			case TYPE_PASSWORD:
				right = getPasswordRight(host, user);
				break;
			case TYPE_AUTOLOGIN:
				right = getAutoLoginRight(host, user);
				break;
		}
		return right;
	}
	
	//普通授权
	private int getNormalRight(Host host, User user) {
		int right = 0;
		// The caller must be a normal or apply user and must own the record, compared by id. The
		// owner always gets 2. The 0x10 bit is added when the record is not in access status, or
		// when it is and haveOtherAccessAuthority finds another matching access record.
		if(user != null && (user.isNormalUser(host) || user.isApplyUser(host))){
			User owner = getUser(host);
			if(owner != null && user.getId() == owner.getId()) {
				right |= 2;
				boolean remove = false;
				if(isAccessAuthority()) {
					remove = haveOtherAccessAuthority(host, user);
				}else {
					remove = true;
				}
				if(remove == true) {  //用户可以移除非有效的授权
					right |= 0x10;
				}
			}
		}
		
		return right;
	}
	
	//同类型还有其他有效授权时才可移除
	private boolean haveOtherAccessAuthority(Host host, User user) {
		// If the object named by getObjectName is missing, the method answers false, so an access
		// record then gets only 2.
		TObject tobject = host.getObject(getObjectName());
		if(tobject == null) {
			return false;
		}
		// Matches the same user, this record's type and access status, plus a condition on this
		// record's id.
		Condition condition = new Condition();
		condition.add(FIELD_USER, user.getId());
		condition.add(FIELD_TYPE, this.getType());
		condition.add(FIELD_STATUS, STATUS_ACCESS);
		condition.add(FIELD_ID, this.getId(), 10);
		int total = host.getTotalRecords(tobject, condition);
		if(total > 0) {
			return true;
		}
		return false;
	}

	//第三方绑定
	private int getBindRight(Host host, User user) {
		int right = 0;
		// Apply users get nothing here, unlike getNormalRight; an owning normal user gets 0x12,
		// which is 0x10 | 0x2.
		if(user != null && (user.isNormalUser(host))){
			User owner = getUser(host);
			if(owner != null && user.getId() == owner.getId()) {
				right |= 0x12;
			}
		}
		
		return right;
	}
	
	//登录授权
	private int getLoginAuthorityRight(Host host, User user) {
		int right = 0;
		if(user != null && (user.isNormalUser(host))){
			User owner = getUser(host);
			if(owner != null && user.getId() == owner.getId()) {
				// Login records give the owner 0x1a, which is 0x12 with the 0x8 bit added.
				right |= 0x1a;
			}
		}
		
		return right;
	}

	//修改密码
	private int getPasswordRight(Host host, User user) {
		int right = 0;
		// Both apply and normal users qualify; the owner gets 0xa, which is 0x8 | 0x2.
		if(user != null && (user.isApplyUser(host) || user.isNormalUser(host))){
			User owner = getUser(host);
			if(owner != null && user.getId() == owner.getId()) {
				right |= 0xa;
			}
		}
		
		return right;
	}

	private int getAutoLoginRight(Host host, User user) {
		int right = 0;
		// Same rule and value as getBindRight: normal-user owners only, 0x12.
		if(user != null && (user.isNormalUser(host))){
			User owner = getUser(host);
			if(owner != null && user.getId() == owner.getId()) {
				right |= 0x12;
			}
		}
		return right;
	}

	public static Authority GetAuthority(Host host, long authorityId) {
		// A null host or an id of 0 returns null without any query. A loaded record goes through
		// CheckAuthority, which may mark it expired and persist that.
		if(host != null && authorityId != 0L) {
			TObject tobject = host.getObject(OBJECT);
			if(tobject == null) {
				return null;
			}
			StringHash info = host.getInfo(tobject, authorityId);
			if(info != null) {
				Authority authority = new Authority(info);
				authority = CheckAuthority(host, tobject, authority);
				return authority;
			}else {
				return null;
			}
		}else {
			return null;
		}
	}
	
	public static Authority GetAuthority(Host host, long clientId, int type, String token, String tokenSecret) {
		// Wraps the single type in an array and delegates to the multi-type lookup.
		return GetAuthority(host, clientId, new int[] {type}, token, tokenSecret);
	}

	public static Authority GetAuthority(Host host, long clientId, int[] types, String token, String tokenSecret) {
		if(host != null && token != null && !token.isEmpty()) {
			TObject tobject = host.getObject(OBJECT);
			if(tobject == null) {
				return null;
			}
			Authority authority = null;
			Condition condition = new Condition();
			// A client id of 0 means any client matches.
			if(clientId != 0) {
				condition.add(FIELD_CLIENT, clientId);
			}
			if(types != null && types.length > 0) {
				// Types are OR-joined into a raw command; for {129, 242} the command is
				// "authority_type=129 OR authority_type=242".
				StringBuilder sql = new StringBuilder();
				boolean or = false;
				for(int i = 0; i < types.length; i++) {
					if(or) {
						sql.append(" OR ");
					}else {
						or = true;
					}
					sql.append(FIELD_TYPE).append("=").append(types[i]);
				}
				condition.addCommand(sql.toString());
			}
			// Callers pass plain values: the token, and the secret when non-empty, are passed
			// through host.passwordEncode before matching, so the stored columns are compared in
			// encoded form.
			condition.add(FIELD_TOKEN, host.passwordEncode(tobject, FIELD_TOKEN, token));
			if(tokenSecret != null && !tokenSecret.isEmpty()) {
				condition.add(FIELD_TOKENSECRET, host.passwordEncode(tobject, FIELD_TOKENSECRET, tokenSecret));
			}
			// Only the first hit is used.
			condition.setCount(1);
			Object[] obs = host.search(tobject, condition);
			if(obs != null && obs.length > 0 && obs[0] != null) {
				authority = new Authority((StringHash)obs[0]);
				authority = CheckAuthority(host, tobject, authority);
			}
			return authority;
		}else {
			return null;
		}
	}
	
	public static Authority CheckAuthority(Host host, TObject tobject, Authority authority) {
		// Returns null if any argument is null; otherwise returns the same object, possibly with a
		// changed status.
		if(host != null && tobject != null && authority != null) {
			long now = host.currentTimeMillis();
			long start = authority.getStart();
			long end = authority.getEnd();
			// A future start sets temp on this object only, with no write. A past end sets expire
			// and also writes just the status to storage. For example, with start 1000 and end
			// 5000, now 6000 gives expire plus one update, while now 500 gives temp. Nothing here
			// sets access, so a temp or request record inside its window keeps its status.
			if(!authority.isExpireAuthority()) {  //状态为过期时不再更新
				if(start > 0 && now < start) {
					authority.setStatus(Authority.STATUS_TEMP);
				}else if(end > 0 && now > end) {
					authority.setStatus(Authority.STATUS_EXPIRE);
					StringHash info = new StringHash();
					info.put(Authority.FIELD_STATUS, Authority.STATUS_EXPIRE);
					host.setInfo(tobject, authority.getId(), info);
				}
			}
			return authority;
		}
		return null;
	}
	/**
	 * 返回用户已有的申请授权，或创建新的申请授权
	 */
	public static Authority GetRequest(Host host, Client client, User user, int type, MessageListener listener) {
		// A null host is reported only to the listener. Every later failure goes to the listener
		// when there is one, otherwise to host.foregroundMessage, and each returns null.
		if(host == null) {
			String msg = "Host is null!";
			if(listener != null) {
				listener.appendln(msg);
			}
			return null;
		}
		if(client == null || !client.isNormalClient()) {
			String msg = host.getLocaleObjectString(OBJECT, "message.error.invalidClient");
			if(listener != null) {
				listener.appendln(msg);
			}else {
				host.foregroundMessage(msg);
			}
			return null;
		}
		if(user == null || !user.isNormalUser(host)) {
			String msg = host.getLocaleObjectString(OBJECT, "message.error.invalidUser");
			if(listener != null) {
				listener.appendln(msg);
			}else {
				host.foregroundMessage(msg);
			}
			return null;
		}
		TObject authObject = host.getObject(OBJECT);
		if(authObject == null) {
			StringBuilder msg = new StringBuilder();
			msg.append(OBJECT).append(":").append(host.getLocaleObjectString(OBJECT, "message.error.objectNotFound"));
			if(listener != null) {
				listener.appendln(msg.toString());
			}else {
				host.foregroundMessage(msg.toString());
			}
			return null;
		}
		// Only these five types reuse earlier records. An access record stops with hasAuthority,
		// and a request record is returned as it is. Any other status is removed through
		// AuthorityOp's remove command before the scan continues. Search returns raw maps, so
		// CheckAuthority has not adjusted these statuses.
		if(type == TYPE_MOBILE || type == TYPE_EMAIL || type == Authority.TYPE_FACE || type == Authority.TYPE_LOGIN || type == TYPE_BIND) {
			Object[] obs = Search(host, client, user, type, 0, 0, listener);
			if(obs != null && obs.length > 0) {
				for(int i = 0; i < obs.length; i++) {
					if(obs[i] != null) {
						Authority authority = new Authority((StringHash)obs[i]);
						if(authority.isAccessAuthority()) {
							String msg = host.getLocaleObjectString(OBJECT, "message.error.hasAuthority");
							if(listener != null) {
								listener.appendln(msg);
							}else {
								host.foregroundMessage(msg);
							}
							return null;
						}else if(authority.isRequestAuthority()) {
							return authority;
						}
						//删除过期的申请信息，以便重新申请
						AuthorityOp authorityOp = new AuthorityOp(host);
						authorityOp.setListener(listener);
						authorityOp.setCommand("remove");
						StringHash params = new StringHash();
						params.put(Authority.FIELD_ID, authority.getId());
						authorityOp.setParameters(params);
						authorityOp.removeInfo();
					}
				}
			}
		}
		String name = null;
		int digit = 0;
		// Only mobile gets a token length (6) and only email gets one (32). For every other type
		// digit stays 0, key stays null and the method ends with the createToken error.
		switch(type) {
			case TYPE_MOBILE:
				name = host.getLocaleObjectString(OBJECT, "property.authority_type.mobile");
				digit = 6;
				break;
			case TYPE_EMAIL:
				name = host.getLocaleObjectString(OBJECT, "property.authority_type.email");
				digit = 32;
				break;
		}
		String key = null;
		if(digit > 0) {
			int num = 0;
			// Makes up to 5 attempts. Each candidate is encoded the same way stored tokens are and
			// counted; a match clears the key and retries. Five matches in a row leave key null,
			// which leads to the createToken error.
			do {
				if(type != TYPE_EMAIL) {
					key = DataUtility.CreateVisualRandomString(digit);
				}else {
					key = DataUtility.CreateRandomString(digit);
				}
				num = num + 1;
				Condition condition = new Condition();
				//需要校验该密钥未被使用
				//根据密钥的加密方式加密
				condition.add(FIELD_TOKEN, host.passwordEncode(authObject, FIELD_TOKEN, key));
				int total = host.getTotalRecords(authObject, condition);
				if(total > 0) {
					key = null;
				}
			}while(key == null && num < 5);
		}
		if(key != null && !key.isEmpty()) {
			AuthorityOp authorityOp = new AuthorityOp(host);
			authorityOp.setListener(listener);
			authorityOp.setCommand("add");
			StringHash params = new StringHash();
			params.put(Authority.FIELD_NAME, name);
			// Client and user go in under "client_id" and "user_id", the same parameter names
			// Search passes to AuthorityOp.
			params.put("client_id", client.getId());
			params.put("user_id", user.getId());
			params.put(Authority.FIELD_TYPE, type);
			params.put(Authority.FIELD_TOKEN, key);
			long now = host.currentTimeMillis();
			params.put(Authority.FIELD_START, now);
			// The end is 1800*1000 = 1,800,000 after now, which is thirty minutes if the host
			// clock is in milliseconds; past it, CheckAuthority expires the request. Request
			// status lets a later GetRequest call return this record.
			params.put(Authority.FIELD_END, now + 1800*1000);
			params.put(Authority.FIELD_STATUS, Authority.STATUS_REQUEST);
			authorityOp.setParameters(params);
			long authId = authorityOp.addInfo(params);
			// The result is built from authorityOp.getObjectInfo; a zero id or a null map falls
			// through to the error below.
			if(authId != 0L) {
				StringHash info = authorityOp.getObjectInfo();
				if(info != null) {
					return new Authority(info);
				}
			}
		}
		String msg = host.getLocaleObjectString(OBJECT, "message.error.createToken");
		if(listener != null) {
			listener.appendln(msg);
		}else {
			host.foregroundMessage(msg);
		}
		return null;
	}
	
	public static Object[] Search(Host host, Client client, User user, int type, int skip, int count, MessageListener listener) {
		// Returns null silently when host, client or user is null, and reports an abnormal client.
		// The listing goes through AuthorityOp's list command with the given type, skip and count,
		// and its results are not passed through CheckAuthority.
		if(host != null && client != null && user != null) {
			if(!client.isNormalClient()) {
				String msg = host.getLocaleObjectString(OBJECT, "message.error.invalidClient");
				if(listener != null) {
					listener.appendln(msg);
				}else {
					host.foregroundMessage(msg);
				}
				return null;
			}
			AuthorityOp authorityOp = new AuthorityOp(host);
			authorityOp.setListener(listener);
			authorityOp.setCommand("list");
			StringHash params = new StringHash();
			params.put("client_id", client.getId());
			params.put("user_id", user.getId());
			params.put(Authority.FIELD_TYPE, type);
			params.put("skip", skip);
			params.put("count", count);
			authorityOp.setParameters(params);
			return authorityOp.search(null);
		}else {
			return null;
		}
	}

	@Override
	public String getObjectName() {
		return OBJECT;
	}
	
	/**
	 * Looks up the host user's password-type record for the credentials' client, sorted by status
	 * descending so an access record is picked first. If there is none, it creates a placeholder
	 * already expired, with start and end both 24*3600*1000 = 86,400,000 before now.
	 * CheckAuthority therefore leaves the placeholder expired, and callers see no usable password.
	 */
	public static Authority GetPasswordAuthority(Host host, User user) {
		if(host != null && user != null) {
			Credentials credentials = host.getCredentials();
			if(credentials == null) {
				return null;
			}
			TObject tobject = host.getObject("Authority");
			if(tobject == null) {
				return null;
			}
			Authority authority = null;
			Condition condition = new Condition();
			condition.add(Authority.FIELD_USER, user.getId());
			condition.add(Authority.FIELD_TYPE, Authority.TYPE_PASSWORD);
			condition.add(Authority.FIELD_CLIENT, credentials.getClientId());
			condition.setOrder(Authority.FIELD_STATUS);
			condition.setDesc(true);
			condition.setCount(1);
			Object[] obs = host.search(tobject, condition);
			if(obs != null && obs.length > 0 && obs[0] != null) {
				authority = new Authority((StringHash)obs[0]);
			}else {
				StringHash info = new StringHash();
				info.put(Authority.FIELD_NAME, host.getLocaleObjectString("Authority", "property.authority_type.password"));
				info.put(Authority.FIELD_TYPE, Authority.TYPE_PASSWORD);
				info.put(Authority.FIELD_STATUS, Authority.STATUS_EXPIRE);
				info.put(Authority.FIELD_USER, user.getId());
				info.put(Authority.FIELD_CLIENT, credentials.getClientId());
				long time = host.currentTimeMillis() - 24*3600*1000; //需要在超时时间之前
				info.put(Authority.FIELD_START, time);
				info.put(Authority.FIELD_END, time);
				long objectId = host.addInfo(tobject, info);
				if(objectId != 0L) {
					StringHash objectInfo = host.getInfo(tobject, objectId);
					if(objectInfo != null) {
						authority = new Authority(objectInfo);
					}
				}
			}
			if(authority != null) {
				authority = CheckAuthority(host, tobject, authority);
			}
			return authority;
		}
		return null;
	}
	
	/**
	 * Changes and returns the condition passed in; a null condition gives null. Multi-type
	 * categories add an OR-joined raw command, while login and bind add a plain equality.
	 */
	public static Condition AppendCategoryCondition(int category, Condition condition) {
		if(condition == null) {
			return null;
		}
		if(category == CATEGORY_CARD) {
			StringBuilder sql = new StringBuilder();
			sql.append(FIELD_TYPE).append("=").append(Authority.TYPE_MAG);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_IC);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_NFC);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_DEVICE);
			condition.addCommand(sql.toString());
		}else if(category == CATEGORY_IDENTITY) {
			StringBuilder sql = new StringBuilder();
			sql.append(FIELD_TYPE).append("=").append(Authority.TYPE_MOBILE);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_EMAIL);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_FINGURE);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_HAND);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_FACE);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_IDENTITY);
			condition.addCommand(sql.toString());
		}else if(category == CATEGORY_LOGIN) {
			condition.add(FIELD_TYPE, Authority.TYPE_LOGIN);
		}else if(category == CATEGORY_BIND) {
			condition.add(FIELD_TYPE, Authority.TYPE_BIND);
		}else if(category == CATEGORY_ACCREDIT) {
			StringBuilder sql = new StringBuilder();
			sql.append(FIELD_TYPE).append("=").append(Authority.TYPE_FINGURE);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_HAND);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_FACE);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_MAG);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_IC);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_NFC);
			sql.append(" OR ").append(FIELD_TYPE).append("=").append(Authority.TYPE_DEVICE);
			condition.addCommand(sql.toString());
		}
		return condition;
	}
	
	public static boolean CheckSecurityPassword(Host host, String password, MessageListener listener) {
		if(host == null) {
			return false;
		}
		// Returns true only when the host user's password record is in access status, has a
		// non-empty token and that token equals the given string exactly. A mismatch reports
		// message.error.password; a missing or non-access record, or an empty token, reports
		// message.error.setPassword.
		boolean flag = false;
		Authority authority = GetPasswordAuthority(host, host.getUser());
		if(authority != null && authority.isAccessAuthority()) {
			String pwd = authority.getTokenCode();
			if(pwd != null && !pwd.isEmpty()) {
				if(pwd.equals(password)) {
					flag = true;
				}else {
					if(listener != null) {
						listener.appendln(host.getLocaleObjectString(OBJECT, "message.error.password"));
					}else {
						host.foregroundMessage(host.getLocaleObjectString(OBJECT, "message.error.password"));
					}
				}
			}else {
				if(listener != null) {
					listener.appendln(host.getLocaleObjectString(OBJECT, "message.error.setPassword"));
				}else {
					host.foregroundMessage(host.getLocaleObjectString(OBJECT, "message.error.setPassword"));
				}
			}
		}else {
			if(listener != null) {
				listener.appendln(host.getLocaleObjectString(OBJECT, "message.error.setPassword"));
			}else {
				host.foregroundMessage(host.getLocaleObjectString(OBJECT, "message.error.setPassword"));
			}
		}
		return flag;
	}
	
	public static Authority getIdentityAuthority(Host host, int type, User user) {
		if(host == null || user == null) {
			return null;
		}
		// Only records of the system client are searched; a missing system client gives null.
		Client client = Client.GetSystemClient(host);
		if(client == null) {
			return null;
		}
		TObject tobject = host.getObject(OBJECT);
		if(tobject == null) {
			return null;
		}
		Condition condition = new Condition();
		condition.add(FIELD_TYPE, type);
		condition.add(FIELD_USER, user.getId());
		condition.add(FIELD_CLIENT, client.getId());
		condition.add(FIELD_STATUS, STATUS_ACCESS);
		Object[] obs = host.search(tobject, condition);
		if(obs != null && obs.length > 0) {
			for(int i = 0; i < obs.length; i++) {
				if(obs[i] != null) {
					Authority authority = new Authority((StringHash)obs[i]);
					// Each stored access record is checked again because it may be past its end or
					// before its start. The first record still in access status is returned,
					// otherwise null.
					authority = CheckAuthority(host, tobject, authority);
					if(authority.isAccessAuthority()) {
						return authority;
					}
				}
			}
		}else {
			return null;
		}
		return null;
	}
	
	/**
	 * Returns null on a null argument or when no rows are found. Otherwise the array is as long as
	 * the results, keeps null slots for null rows, and each record is time-checked.
	 */
	public static Authority[] GetAuthorities(Host host, int type, Client client, User user, int skip, int count) {
		if(host == null || client == null || user == null) {
			return null;
		}
		TObject tobject = host.getObject(OBJECT);
		if(tobject == null) {
			return null;
		}
		Condition condition = new Condition();
		condition.add(Authority.FIELD_TYPE, type);
		condition.add(Authority.FIELD_CLIENT, client.getId());
		condition.add(Authority.FIELD_USER, user.getId());
		condition.setSkip(skip);
		condition.setCount(count);
		Authority[] authorities = null;
		Object[] obs = host.search(tobject, condition);
		if(obs != null && obs.length > 0){
			int length = obs.length;
			authorities = new Authority[length];
			for(int i = 0; i < length; i++) {
				if(obs[i] != null) {
					authorities[i] = new Authority((StringHash)obs[i]);
					authorities[i] = CheckAuthority(host, tobject, authorities[i]);
				}
			}
			return authorities;
		}else {
			return authorities;
		}
	}
	
	public static long AddAuthority(Host host, String name, int type, long clientId, long userId, String tokenCode, String tokenSecret, int status, long start, long end) {
		// Returns 0 for a null host or name, a zero type, client or user id, or a null or empty
		// token. Otherwise it stores the given values, including a possibly null secret, and
		// returns the id from host.addInfo.
		if(host == null || name == null || type == 0 || clientId == 0 || userId == 0 || tokenCode == null || tokenCode.isEmpty()) {
			return 0L;
		}
		TObject tobject = host.getObject(OBJECT);
		if(tobject == null) {
			return 0L;
		}
		StringHash info = new StringHash();
		info.put(FIELD_NAME, name);
		info.put(FIELD_TYPE, type);
		info.put(FIELD_CLIENT, clientId);
		info.put(FIELD_USER, userId);
		info.put(FIELD_TOKEN, tokenCode);
		info.put(FIELD_TOKENSECRET, tokenSecret);
		info.put(FIELD_STATUS, status);
		info.put(FIELD_START, start);
		info.put(FIELD_END, end);
		return host.addInfo(tobject, info);
	}

}
