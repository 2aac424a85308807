/*
 * Represents one sent or received message as typed fields backed by a StringHash row: content,
 * sender and receiver text and user ids, number, forward, mode, channel type, times, status,
 * attempt count, archive flag, account, box, and a link to another object given by name and id.
 * setInfo and getInfo convert between the row and the fields, here including id, code and name.
 * Each referenced object (sender, receiver, account, box, link) is held as an id plus a cache that
 * a host-taking getter fills on first use. toDeviceMessage turns the record into a DeviceMessage,
 * and GetMessageRecord loads a record by id.
 */
package net.milalin.message;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.resource.DeviceMessage;
import net.milalin.resource.DeviceMessageAvailable;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MessageRecord extends ObjectStructure implements DeviceMessageAvailable
{
	public final static String OBJECT = "MessageRecord";
	
	public final static String FIELD_ID = "message_record_id";
	public final static String FIELD_CODE = "message_record_code";
	public final static String FIELD_NAME = "message_record_name";
	public final static String FIELD_CONTENT = "message_record_content";
	public final static String FIELD_SENDERUSER = "message_record_senderUser";
	public final static String FIELD_SENDER = "message_record_sender";
	public final static String FIELD_RECEIVERUSER = "message_record_receiverUser";
	public final static String FIELD_RECEIVER = "message_record_receiver";
	public final static String FIELD_NUMBER = "message_record_number";
	public final static String FIELD_FORWARD = "message_record_forward";
	public final static String FIELD_MODE = "message_record_mode";
	public final static int MODE_SEND = 1;
	public final static int MODE_RECV = 2;
	public final static String FIELD_TYPE = "message_record_type";
	public final static int TYPE_EMAIL = 1;
	public final static int TYPE_SMS = 2;
	public final static int TYPE_QQ = 11;
	public final static int TYPE_WEIXIN = 12;
	public final static int TYPE_SINA = 21;
	/**
	 * These two channel codes are not among MessageQueue's TYPE_ constants; isMilalinType and
	 * isSystemType test for them.
	 */
	public final static int TYPE_MILALIN = 99;
	public final static int TYPE_SYSTEM = 100;
	public final static String FIELD_TIME = "message_record_time";
	public final static String FIELD_ONTIME = "message_record_ontime";
	public final static String FIELD_STATUS = "message_record_status";
	public final static int STATUS_FAILURE = -1;
	/**
	 * _getRight requires this status before the sender of a send-mode record gets its right.
	 */
	public final static int STATUS_READY = 0;
	public final static int STATUS_FINISH = 1;
	public final static String FIELD_TIMES = "message_record_times";
	public final static String FIELD_ARCHIVE = "message_record_archive";
	public final static String FIELD_ACCOUNT = "message_record_account";
	public final static String FIELD_BOX = "message_record_box";
	
	public final static String FIELD_LINKNAME = "message_record_linkName";
	/**
	 * A linkName value for system links; getLink(host) resolves whatever name is stored, this one
	 * included.
	 */
	public final static String LINKNAME_SYSTEM = "system";
	public final static String FIELD_LINKID = "message_record_linkId";
	
	private String content;
	private String sender;
	private String receiver;
	private User senderUser;
	private long senderUserId;
	private User receiverUser;
	private long receiverUserId;
	private String number;
	private String forward;
	private int mode;
	private int type;
	private long time;
	private long ontime;
	private int status;
	private int times;
	private int archive;
	private long accountId;
	private MessageAccount account;
	private long boxId;
	private MessageBox box;
	private String linkName;
	private long linkId;
	/**
	 * Cache for getLink(host), resolved from linkName and linkId.
	 */
	private ObjectStructure link;
	
	public MessageRecord()
	{
		super();
	}

	public MessageRecord(StringHash info)
	{
		super(info);
	}
	
	/**
	 * Returns 0 unless host and user are present and the user is normal for the host. A
	 * customer-service user gets 2 on any record; otherwise the sender of a send-mode record still
	 * at ready status gets 8. For example, user id 5 with senderUserId 5, mode 1 and status 0 gets
	 * 8, but the same record at status 1 or with mode 2 gets 0. The role check comes first, so a
	 * customer-service user who is also the sender gets 2, not 8.
	 */
	protected int _getRight(Host host, User user)
	{
		if (host == null || user == null || user.isNormalUser(host) == false) return 0;

		int right = 0;
		if (user.isNormalUser(host))
		{
			if (user.isCustomerServiceRole())
			{
				right = 2;
			}
			else if (user.getId() == getSenderUserId() && isSend() && isReadyStatus())
			{
				right = 8;
			}
		}
		return right;
	}
	
	/**
	 * Unlike MessageQueue, id, code and name are also read here from their own FIELD_ keys after
	 * the base class has handled the map. A null map leaves all typed fields untouched.
	 */
	public void setInfo(StringHash info)
	{
		super.setInfo(info);
		if (info == null) return;

		setId(DataUtility.StringToLong(info.get(FIELD_ID)));
		setCode(info.get(FIELD_CODE));
		setName(info.get(FIELD_NAME));
		setContent(info.get(FIELD_CONTENT));
		setSender(info.get(FIELD_SENDER));
		setSenderUserId(DataUtility.StringToLong(info.get(FIELD_SENDERUSER)));
		setReceiver(info.get(FIELD_RECEIVER));
		setReceiverUserId(DataUtility.StringToLong(info.get(FIELD_RECEIVERUSER)));
		setNumber(info.get(FIELD_NUMBER));
		setForward(info.get(FIELD_FORWARD));
		setMode(DataUtility.StringToInt(info.get(FIELD_MODE)));
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		setTime(DataUtility.StringToLong(info.get(FIELD_TIME)));
		setOntime(DataUtility.StringToLong(info.get(FIELD_ONTIME)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setTimes(DataUtility.StringToInt(info.get(FIELD_TIMES)));
		setArchive(DataUtility.StringToInt(info.get(FIELD_ARCHIVE)));
		setAccountId(DataUtility.StringToLong(info.get(FIELD_ACCOUNT)));
		setBoxId(DataUtility.StringToLong(info.get(FIELD_BOX)));
		setLinkName(info.get(FIELD_LINKNAME));
		setLinkId(DataUtility.StringToLong(info.get(FIELD_LINKID)));
	}
	
	/**
	 * Writes every field, including id, code and name, onto the base class's map, so existing
	 * entries stay. The keys match those read in setInfo, so a round trip restores the same
	 * values.
	 */
	public StringHash getInfo()
	{
		StringHash info = super.getInfo();
		if (info == null) return null;

		info.put(FIELD_ID, getId());
		info.put(FIELD_CODE, getCode());
		info.put(FIELD_NAME, getName());
		info.put(FIELD_CONTENT, getContent());
		info.put(FIELD_SENDER, getSender());
		info.put(FIELD_SENDERUSER, getSenderUserId());
		info.put(FIELD_RECEIVER, getReceiver());
		info.put(FIELD_RECEIVERUSER, getReceiverUserId());
		info.put(FIELD_NUMBER, getNumber());
		info.put(FIELD_FORWARD, getForward());
		info.put(FIELD_MODE, getMode());
		info.put(FIELD_TYPE, getType());
		info.put(FIELD_TIME, getTime());
		info.put(FIELD_ONTIME, getOntime());
		info.put(FIELD_STATUS, getStatus());
		info.put(FIELD_TIMES, getTimes());
		info.put(FIELD_ARCHIVE, getArchive());
		info.put(FIELD_ACCOUNT, getAccountId());
		info.put(FIELD_BOX, getBoxId());
		info.put(FIELD_LINKNAME, getLinkName());
		info.put(FIELD_LINKID, getLinkId());
		
		return info;
	}
	
	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getReceiver()
	{
		return receiver;
	}

	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}
	
	public long getSenderUserId()
	{
		return senderUserId;
	}

	/**
	 * Changing the id drops the cached sender, so getSenderUser(host) fetches the matching user.
	 */
	public void setSenderUserId(long senderUserId)
	{
		this.senderUserId = senderUserId;
		senderUser = null;
	}

	/**
	 * Fetches once by senderUserId and caches the result. A null result is not cached, so the
	 * lookup repeats on later calls.
	 */
	public User getSenderUser(Host host)
	{
		if (senderUser == null)
		{
			senderUser = User.GetUser(host, getSenderUserId());
		}
		return senderUser;
	}
	
	/**
	 * Returns only the cache: null until getSenderUser(host) has loaded a user or setSenderUser
	 * has stored one.
	 */
	public User getSenderUser()
	{
		return senderUser;
	}
	
	/**
	 * Stores the object directly without touching senderUserId, so getSenderUser(host) returns it
	 * instead of doing a lookup.
	 */
	public void setSenderUser(User senderUser)
	{
		this.senderUser = senderUser;
	}
	
	public long getReceiverUserId()
	{
		return receiverUserId;
	}

	public void setReceiverUserId(long receiverUserId)
	{
		this.receiverUserId = receiverUserId;
		receiverUser = null;
	}

	/**
	 * Same lazy lookup as getSenderUser(host), keyed by receiverUserId.
	 */
	public User getReceiverUser(Host host)
	{
		if (receiverUser == null)
		{
			receiverUser = User.GetUser(host, getReceiverUserId());
		}
		return receiverUser;
	}
	
	public User getReceiverUser()
	{
		return receiverUser;
	}
	
	/**
	 * As with setSenderUser, receiverUserId is left as it is.
	 */
	public void setReceiverUser(User receiverUser)
	{
		this.receiverUser = receiverUser;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public String getForward()
	{
		return forward;
	}

	public void setForward(String forward)
	{
		this.forward = forward;
	}

	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public boolean isSend()
	{
		if (getMode() == MODE_SEND) return true;
		return false;
	}

	public boolean isRecv()
	{
		if (getMode() == MODE_RECV) return true;
		return false;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isEmailType()
	{
		if (getType() == TYPE_EMAIL) return true;
		return false;
	}

	public boolean isSmsType()
	{
		if (getType() == TYPE_SMS) return true;
		return false;
	}
	
	public boolean isQqType()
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
	
	public boolean isMilalinType()
	{
		if (getType() == TYPE_MILALIN) return true;
		return false;
	}

	public boolean isSystemType()
	{
		if (getType() == TYPE_SYSTEM) return true;
		return false;
	}
	
	public long getTime()
	{
		return time;
	}
	
	public void setTime(long time)
	{
		this.time = time;
	}
	
	public long getOntime()
	{
		return ontime;
	}
	
	public void setOntime(long ontime)
	{
		this.ontime = ontime;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isFailureStatus()
	{
		if (getStatus() == STATUS_FAILURE) return true;
		return false;
	}
	
	public boolean isReadyStatus()
	{
		if (getStatus() == STATUS_READY) return true;
		return false;
	}
	
	public boolean isFinishStatus()
	{
		if (getStatus() == STATUS_FINISH) return true;
		return false;
	}
	
	public int getTimes()
	{
		return times;
	}
	
	public void setTimes(int times)
	{
		this.times = times;
	}
	
	public int getArchive()
	{
		return archive;
	}
	
	public void setArchive(int archive)
	{
		this.archive = archive;
	}
	
	public MessageAccount getAccount()
	{
		return account;
	}
	
	/**
	 * Setting the cache directly leaves accountId unchanged; getAccount(host) then returns this
	 * object without a lookup.
	 */
	public void setAccount(MessageAccount account)
	{
		this.account = account;
	}
	
	public MessageBox getBox()
	{
		return box;
	}
	
	public void setBox(MessageBox box)
	{
		this.box = box;
	}
	
	public ObjectStructure getLink()
	{
		return link;
	}
	
	public void setLink(ObjectStructure link)
	{
		this.link = link;
	}
	
	public long getAccountId()
	{
		return accountId;
	}
	
	public void setAccountId(long accountId)
	{
		this.accountId = accountId;
		account = null;
	}
	
	/**
	 * Loads by accountId through MessageAccount on first use and reuses the result until
	 * setAccountId clears it.
	 */
	public MessageAccount getAccount(Host host)
	{
		if (account == null)
		{
			account = MessageAccount.GetMessageAccount(host, getAccountId());
		}
		return account;
	}
	
	public long getBoxId()
	{
		return boxId;
	}
	
	public void setBoxId(long boxId)
	{
		this.boxId = boxId;
		box = null;
	}
	
	/**
	 * Same lazy pattern for the box, keyed by boxId and cleared by setBoxId.
	 */
	public MessageBox getBox(Host host)
	{
		if (box == null)
		{
			box = MessageBox.GetMessageBox(host, getBoxId());
		}
		return box;
	}
	
	public String getLinkName()
	{
		return linkName;
	}
	
	public void setLinkName(String linkName)
	{
		this.linkName = linkName;
	}
	
	public long getLinkId()
	{
		return linkId;
	}
	
	/**
	 * Changing the id clears the cached link, so getLink(host) resolves it again from name and id.
	 */
	public void setLinkId(long linkId)
	{
		this.linkId = linkId;
		link = null;
	}
	
	/**
	 * Resolves the linked object generically through ObjectStructure from the stored object name
	 * and id. The result is cached like the other references.
	 */
	public ObjectStructure getLink(Host host)
	{
		if (link == null)
		{
			link = ObjectStructure.GetObjectStructure(host, getLinkName(), getLinkId());
		}
		return link;
	}
	
	public String getObjectName()
	{
		return OBJECT;
	}
	
	/**
	 * Maps name to title, number to receive address, content to message and ontime to time, and
	 * copies sender and receiver. The host is only checked for null. A new DeviceMessage is built
	 * on every call.
	 */
	public DeviceMessage toDeviceMessage(Host host)
	{
		if (host == null) return null;
		
		DeviceMessage m = new DeviceMessage();
		
		m.setTitle(getName());
		m.setSender(getSender());
		m.setReceiver(getReceiver());
		m.setRecvAddr(getNumber());
		m.setMessage(getContent());
		m.setTime(getOntime());
		
		return m;
	}
	
	/**
	 * Returns null for a null host, an id of 0, a host with no MessageRecord object definition, or
	 * a missing row. Otherwise it wraps the row in a new record.
	 */
	public static MessageRecord GetMessageRecord(Host host, long id)
	{
		if (host == null || id == 0) return null;
		
		TObject tobject = host.getObject(OBJECT);
		if (tobject == null) return null;
		
		StringHash info = host.getInfo(tobject, id);
		if (info != null) return new MessageRecord(info);
		
		return null;
	}
}
