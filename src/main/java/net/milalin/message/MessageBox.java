/*
 * Maps one message box record between its StringHash row and typed fields. It also gives per-user
 * access rights and lazily loads the box's owner and linked message account. The constructor
 * applies setInfo itself. getInfo always returns a hash, even when the base class gives none.
 * GetMessageBox loads a box by ID through the host.
 */
package net.milalin.message;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/* 消息箱类
 * 用于接收发送消息。
 */
public class MessageBox extends ObjectStructure {
	public static final String OBJECT = "MessageBox";	//对象
	public static final String FIELD_ID = "box_id";
	public static final String FIELD_CODE = "box_code";
	public static final String FIELD_NAME = "box_name";	//名称
	/**
	 * This ID is resolved into a MessageAccount by getAccount.
	 */
	public static final String FIELD_ACCOUNT = "box_account";	//关联消息帐号

	public static final String FIELD_TYPE = "box_type";	//类型
	/**
	 * Apart from trash (0), each type value is a single bit: 1, 16, 32, 4096 and 32768.
	 */
	public static final int TYPE_TRASH = 0;		//废料箱
	public static final int TYPE_RECEIVE = 1;	//收件箱(接收)
	public static final int TYPE_SENT = 16;		//发件箱
	public static final int TYPE_READY = 32;	//待发箱(预发箱)
	public static final int TYPE_DRAFT = 4096;	//草稿箱
	public static final int TYPE_ARCHIVE = 32768;	//归档箱
	
	/**
	 * Stored and saved back as a plain int. No bit of it is read in this class.
	 */
	public static final String FIELD_FLAG = "box_flag";	//数值分解后的位标志，用于表示各种状态。
	public static final String FIELD_OWNER = "box_owner";	//拥有者
	public static final String FIELD_LATEST = "box_latest";	//最新一条消息的ID
	
	/**
	 * These fields are package-private, so classes in the same package can read and write them
	 * directly.
	 */
	int type;
	int flag;
	
	long ownerId;		//拥有者ID
	long latest;		//最新消息ID
	long accountId;		//消息帐号ID
	User owner;			//拥有者
	MessageAccount account;	//消息帐号
	
	public MessageBox(StringHash info) {
		super(info);
		// setInfo is called explicitly so the box's own fields are filled from info. It also calls
		// super.setInfo again.
		setInfo(info);
	}
	
	/* 设置对象信息
	 * info	对象信息散列表
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if(info == null) {
			return;
		}
		
		// ID, code and name go through the inherited setters, and getInfo writes them back under
		// this class's field keys.
		this.setId(DataUtility.StringToLong(info.get(FIELD_ID)));	//ID
		this.setCode(info.get(FIELD_CODE));	//代码
		this.setName(info.get(FIELD_NAME));	//名称
		this.setAccountId(DataUtility.StringToLong(info.get(FIELD_ACCOUNT)));	//关联账户
		
		this.setFlag(DataUtility.StringToInt(info.get(FIELD_FLAG)));			//位标志
		this.setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));			//拥有者
		this.setLatest(DataUtility.StringToLong(info.get(FIELD_LATEST)));			//最新消息ID
		
		this.setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));			//类型
	}
	
	/* 取得对象信息
	 */
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		// Unlike MessageAccount.getInfo, a null from the base class is replaced with a new hash,
		// so this method never returns null.
		if(info == null) {
			info = new StringHash();
		}
		
		info.put(FIELD_ID, getId());
		info.put(FIELD_CODE, getCode());
		info.put(FIELD_NAME, getName());
		info.put(FIELD_ACCOUNT, getAccountId());
		
		info.put(FIELD_FLAG, getFlag());
		info.put(FIELD_OWNER, getOwnerId());
		info.put(FIELD_LATEST, getLatest());
		
		info.put(FIELD_TYPE, getType());
		
		return info;
	}
	
	/* 设置类型 */
	public void setType(int type) {
		this.type = type;
	}
	
	/* 取得类型 */
	public int getType() {
		return this.type;
	}
	
	/* 取得标志 */
	public int getFlag() {
		return this.flag;
	}
	
	/* 设置标志 */
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	/* 取得消息帐号ID */
	public long getAccountId() {
		return this.accountId;
	}
	
	/* 设置消息帐号ID */
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	
	/* 取得拥有者ID */
	public long getOwnerId() {
		return this.ownerId;
	}
	
	/* 设置拥有者ID */
	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}
	
	/* 取得最新消息ID */
	public long getLatest() {
		return this.latest;
	}
	
	/* 设置最新消息ID */
	public void setLatest(long latest) {
		this.latest = latest;
	}
	
	/* 取得访问权限
	 * host		宿主机
	 * user		用户
	 * return	访问权限
	 */
	protected int _getRight(Host host, User user) {
		// The user must be a normal user on a live host. A customer service user gets 2, even if
		// they own the box. Otherwise the owner gets 0x1a, which is 16+8+2, or 26. Any other user
		// gets 0.
		int right = 0;
		
		if(host != null && host.isAlive() && user != null && user.isNormalUser(host)) {
			if(user.isCustomerServiceRole()) {
				right = 2;
			}else {
				if(getOwnerId() == user.getId()) {
					right |= 0x1a;
				}
			}
		}
		
		return right;
	}
	
	/* 匿名用户权限
	 * host 宿主机
	 * credentials 凭证
	 * return 权限值
	 */
	public int getAnonymousRight(Host host, Credentials credentials) {
		// Anonymous callers get no rights on any box.
		return 0;
	}
	
	public String getObjectName() {
		return OBJECT;
	}
	
	/* 取得拥有者 */
	public User getOwner(Host host) {
		if(owner == null) {
			owner = User.GetUser(host, getOwnerId());
		}
		
		return owner;
	}
	
	/* 取得消息帐号 */
	public MessageAccount getAccount(Host host) {
		// A missing account is not cached as a value, so each call with no account tries the
		// lookup again.
		if(account == null) {
			account = MessageAccount.GetMessageAccount(host, getAccountId());
		}
		
		return account;
	}

	/* 取得消息箱
	 * host	宿主机
	 * boxId	消息箱ID
	 */
	public static MessageBox GetMessageBox(Host host, long boxId) {
		// A null host or a box ID of 0 gives null without any lookup.
		if(host == null || boxId == 0) {
			return null;
		}
		
		StringHash info = null;
		
		TObject object = host.getObject(MessageBox.OBJECT);
		if(object != null) {
			info = host.getInfo(object, boxId);
		}
		
		if(info != null) {
			return new MessageBox(info);
		}
		
		return null;
	}
	
}
