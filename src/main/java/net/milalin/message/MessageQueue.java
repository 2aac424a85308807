/*
 * Holds one message-queue entry as typed fields backed by a StringHash row: owner, user, mode,
 * channel type, number, times, status, attempt count, message text and account. setInfo parses the
 * row's string values into fields through DataUtility, and getInfo writes them back onto the map
 * from the base class, so both must use the same FIELD_ keys. The user and the account are kept as
 * ids plus objects fetched lazily through a Host, which stay cached until the matching id setter
 * runs. GetMessageQueue loads a row by id.
 */
package net.milalin.message;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MessageQueue extends ObjectStructure
{
	public final static String OBJECT = "MessageQueue";
	
	public final static String FIELD_ID = "messagequeue_id";
	public final static String FIELD_CODE = "message_queue_code";
	public final static String FIELD_NAME = "message_queue_name";
	public final static String FIELD_OWNER = "message_queue_owner";
	public final static String FIELD_OWNERID = "message_queue_ownerId";
	public final static String FIELD_USER = "message_queue_user";
	public final static String FIELD_MODE = "message_queue_mode";
	public final static int MODE_SEND = 1;
	public final static int MODE_RECV = 2;	
	public final static String FIELD_TYPE = "message_queue_type";
	public final static int TYPE_EMAIL = 1;
	public final static int TYPE_SMS = 2;
	public final static int TYPE_QQ = 11;
	public final static int TYPE_WEIXIN = 12;
	public final static int TYPE_SINA = 21;
	public final static String FIELD_NUMBER = "message_queue_number";
	public final static String FIELD_ONTIME = "message_queue_ontime";
	public final static String FIELD_TIME = "message_queue_time";
	public final static String FIELD_STATUS = "message_queue_status";
	public final static int STATUS_FAILURE = -1;
	public final static int STATUS_UNHANDLED = 0;
	public final static int STATUS_HANDLED = 1;
	public final static String FIELD_TIMES = "message_queue_times";
	public final static String FIELD_MESSAGE = "message_queue_message";
	public final static String FIELD_ACCOUNT = "message_queue_account";
	
	private String owner;
	private long ownerId;
	private long userId;
	/**
	 * Cache for getUser(host); null until the first lookup and reset by setUserId.
	 */
	private User user;
	private int mode;
	private int type;
	private String number;
	private long ontime;
	private long time;
	private int status;
	private int times;
	private String message;
	private long accountId;
	private MessageAccount account;

	public MessageQueue(StringHash info)
	{
		super(info);
	}
	
	/**
	 * The base class runs first on the same map. When info is null only that call happens, and the
	 * typed fields keep their earlier values. Numeric fields go through DataUtility conversions,
	 * while owner, number and message are copied as strings.
	 */
	public void setInfo(StringHash info)
	{
		super.setInfo(info);
		if (info == null) return;

		setOwner(info.get(FIELD_OWNER));
		setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNERID)));
		setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
		setMode(DataUtility.StringToInt(info.get(FIELD_MODE)));
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		setNumber(info.get(FIELD_NUMBER));
		setOntime(DataUtility.StringToLong(info.get(FIELD_ONTIME)));
		setTime(DataUtility.StringToLong(info.get(FIELD_TIME)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setTimes(DataUtility.StringToInt(info.get(FIELD_TIMES)));
		setMessage(info.get(FIELD_MESSAGE));
		setAccountId(DataUtility.StringToLong(info.get(FIELD_ACCOUNT)));
	}
	
	/**
	 * Builds on the base class's map instead of a new one, so its entries stay and these keys are
	 * added or overwritten. A null from the base class is passed on as null.
	 */
	public StringHash getInfo()
	{
		StringHash info = super.getInfo();
		if (info == null) return null;

		info.put(FIELD_OWNER, getOwner());
		info.put(FIELD_OWNERID, getOwnerId());
		info.put(FIELD_USER, getUserId());
		info.put(FIELD_MODE, getMode());
		info.put(FIELD_TYPE, getType());
		info.put(FIELD_NUMBER, getNumber());
		info.put(FIELD_ONTIME, getOntime());
		info.put(FIELD_TIME, getTime());
		info.put(FIELD_STATUS, getStatus());
		info.put(FIELD_TIMES, getTimes());
		info.put(FIELD_MESSAGE, getMessage());
		info.put(FIELD_ACCOUNT, getAccountId());
		
		return info;
	}
	
	/**
	 * Gives rights only to a normal user who owns the entry: the owner must be the literal "User"
	 * and ownerId must equal the user's id. For example, owner "User" with ownerId 7 and user id 7
	 * yields 0x32. User id 8, a null user or any other owner kind yields 0.
	 */
	protected int _getRight(Host host, User user)
	{
		int right = 0;
		if (user != null && user.isNormalUser(host))
		{
			if ("User".equals(getOwner()) && user.getId() == getOwnerId()) right |= 0x32;
		}
		return right;
	}
	
	public void setOwner(String owner)
	{
		this.owner = owner;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public void setOwnerId(long id)
	{
		ownerId = id;
	}
	
	public long getOwnerId()
	{
		return ownerId;
	}
	
	/**
	 * Clearing the cached user makes the next getUser(host) look up the new id instead of
	 * returning the old user.
	 */
	public void setUserId(long id)
	{
		userId = id;
		user = null;
	}
	
	public long getUserId()
	{
		return userId;
	}
	
	/**
	 * Loads once, then returns the cached object whatever host is passed later. If the lookup
	 * returns null, nothing is cached and the next call tries again.
	 */
	public User getUser(Host host)
	{
		if (user == null)
		{
			user = User.GetUser(host, getUserId());
		}
		return user;
	}
	
	public void setMode(int n)
	{
		mode = n;
	}
	
	public int getMode()
	{
		return mode;
	}
	
	public boolean isSendMode()
	{
		if (getMode() == MODE_SEND) return true;
		return false;
	}

	public boolean isRecvMode()
	{
		if (getMode() == MODE_RECV) return true;
		return false;
	}
	
	public void setType(int n)
	{
		type = n;
	}
	
	public int getType()
	{
		return type;
	}
	
	public boolean isEmailType()
	{
		if (getType() == TYPE_EMAIL) return true;
		return false;
	}

	public boolean isSMSType()
	{
		if (getType() == TYPE_SMS) return true;
		return false;
	}
	
	public boolean isQQType()
	{
		if (getType() == TYPE_QQ) return true;
		return false;
	}

	public boolean isWeixinType()
	{
		if (getType() == TYPE_WEIXIN) return true;
		return false;
	}

	public boolean isSinaType()
	{
		if (getType() == TYPE_SINA) return true;
		return false;
	}
	
	public void setNumber(String s)
	{
		number = s;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public void setOntime(long n)
	{
		ontime = n;
	}
	
	public long getOntime()
	{
		return ontime;
	}
	
	public void setTime(long n)
	{
		time = n;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public void setStatus(int n)
	{
		status = n;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public boolean isUnhandledStatus()
	{
		if (getStatus() == STATUS_UNHANDLED) return true;
		return false;
	}

	public boolean isHandledStatus()
	{
		if (getStatus() == STATUS_HANDLED) return true;
		return false;
	}

	public void setTimes(int n)
	{
		times = n;
	}
	
	public int getTimes()
	{
		return times;
	}
	
	public void setMessage(String s)
	{
		message = s;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setAccountId(long id)
	{
		accountId = id;
		account = null;
	}
	
	public long getAccountId()
	{
		return accountId;
	}
	
	/**
	 * Same lazy pattern as getUser: the first call fetches by accountId through the host, and
	 * later calls reuse the result until setAccountId clears it.
	 */
	public MessageAccount getAccount(Host host)
	{
		if (account == null)
		{
			account = MessageAccount.GetMessageAccount(host, getAccountId());
		}
		return account;
	}
	
	public String getObjectName()
	{
		return OBJECT;
	}
	
	/**
	 * Returns null for a null host, an id of 0, a host with no MessageQueue object definition, or
	 * an id with no stored row. Otherwise it wraps the row in a new MessageQueue.
	 */
	public static MessageQueue GetMessageQueue(Host host, long id)
	{
		if (host == null || id == 0) return null;

		MessageQueue messageQueue = null;
		
		TObject tobject = host.getObject(OBJECT);
		if (tobject != null)
		{
			StringHash info = host.getInfo(tobject, id);
			if (info != null) messageQueue = new MessageQueue(info);
		}
		return messageQueue;
	}
}
