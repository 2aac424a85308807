/*
 * Holds one queued mobile text message addressed to one or more phones. Per-phone data is kept as
 * parallel semicolon-joined strings, aligned by position with the phone list. setInfo and getInfo
 * copy every field between the object and a StringHash keyed by the FIELD_ constants, converting
 * numbers through DataUtility. The array setters join values into those strings, and the getMatch
 * methods split them back, sizing each result to the phone count so index i refers to the i-th
 * phone. toMessage uses those aligned arrays to build a Message for one chosen phone.
 */
package net.milalin.message.mobile;

import net.milalin.message.Message;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileSendQueue extends ObjectStructure {
	/**
	 * Returned by getObjectName as the object type name of queue entries.
	 */
	public static final String OBJECT = "MobileSendQueue";
	/**
	 * These keys name the StringHash entries read by setInfo and written by getInfo, so changing
	 * one changes what both sides read and write.
	 */
	public static final String FIELD_ID = "queue_id";
	public static final String FIELD_CODE = "queue_code";
	public static final String FIELD_NAME = "queue_name";
	public static final String FIELD_PHONE = "queue_phone";
	public static final String FIELD_RECEIVER = "queue_receiver";
	public static final String FIELD_SENDER = "queue_sender";
	public static final String FIELD_OBJECT = "queue_object";
	public static final String FIELD_OBJECTID = "queue_objectid";
	public static final String FIELD_TIME = "queue_time";
	public static final String FIELD_ONTIME = "queue_ontime";
	public static final String FIELD_TIMES = "queue_times";
	public static final String FIELD_MESSAGE = "queue_message";
	public static final String FIELD_LENGTH = "queue_length";
	public static final String FIELD_STATUS = "queue_status";
	/**
	 * Per-phone status codes stored in the status list; STATUS_NOSEND is also the value
	 * getMatchStatus fills in for phones that have no stored status.
	 */
	public static final int STATUS_NOSEND = 10;
	public static final int STATUS_SENT = 11;
	public static final int STATUS_RECEIVED = 20;
	public static final int STATUS_FAILURE = 99;
	public static final String FIELD_SENDCODE = "queue_sendcode";
	public static final String FIELD_ACCOUNT = "queue_account";
	
	// S|D|String phone 手机号揭码，多个用分号把号码分隔，程序必须保证相应的号码有接收者的信息
	private String phones;
	// S|D|String receiver 接收者信息明码，以分号分隔对应phone
	private String receivers;
	// S|D|long sender 发送者
	private long sender;
	// S|D|String object 绑定对象
	private String object;
	// S|D|long objectId 绑定ID
	private long objectId;
	// T|D|String time 发送时间，多个用分号与phone对应
	private String time;
	// T|D|long onTime 立体发送的时间，是通用时间
	private long onTime;
	// I|D|int times 重发次数
	private int times;
	// S|D|String message 消息实际内容
	private String message;
	// I|D|int length 消息长度
	private int length;
	// S|D|String status 发送状态，多个用分号与phone对应
	private String status;
	// S|D|String sendCode 回执状态，多个用分号与phone对应
	private String sendCode;
	// L|D|long account 使用的发送账户ID
	private long account;
	
	public MobileSendQueue(StringHash info) { super(info); }
	
	/**
	 * Loads the parent fields first, then this class's fields. With a null map only the parent
	 * call runs and this class's fields are left as they are.
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if(info != null) {
			setPhones(info.get(MobileSendQueue.FIELD_PHONE));
			setReceivers(info.get(MobileSendQueue.FIELD_RECEIVER));
			setSender(DataUtility.StringToLong(info.get(MobileSendQueue.FIELD_SENDER)));
			setObject(info.get(MobileSendQueue.FIELD_OBJECT));
			setObjectId(DataUtility.StringToLong(info.get(MobileSendQueue.FIELD_OBJECTID)));
			setTime(info.get(MobileSendQueue.FIELD_TIME));
			setOnTime(DataUtility.StringToLong(info.get(MobileSendQueue.FIELD_ONTIME)));
			setTimes(DataUtility.StringToInt(info.get(MobileSendQueue.FIELD_TIMES)));
			setMessage(info.get(MobileSendQueue.FIELD_MESSAGE));
			setLength(DataUtility.StringToInt(info.get(MobileSendQueue.FIELD_LENGTH)));
			setStatus(info.get(MobileSendQueue.FIELD_STATUS));
			setSendCode(info.get(MobileSendQueue.FIELD_SENDCODE));
			setAccount(DataUtility.StringToLong(info.get(MobileSendQueue.FIELD_ACCOUNT)));
		}
	}
	
	/**
	 * Adds this class's fields to the map the parent builds; if the parent returns null, null is
	 * returned and nothing is added.
	 */
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if(info != null) {
			info.put(MobileSendQueue.FIELD_PHONE, getPhones());
			info.put(MobileSendQueue.FIELD_RECEIVER, getReceivers());
			info.put(MobileSendQueue.FIELD_SENDER, getSender());
			info.put(MobileSendQueue.FIELD_OBJECT, getObject());
			info.put(MobileSendQueue.FIELD_OBJECTID, getObjectId());
			info.put(MobileSendQueue.FIELD_TIME, getTime());
			info.put(MobileSendQueue.FIELD_ONTIME, getOnTime());
			info.put(MobileSendQueue.FIELD_TIMES, getTimes());
			info.put(MobileSendQueue.FIELD_MESSAGE, getMessage());
			info.put(MobileSendQueue.FIELD_LENGTH, getLength());
			info.put(MobileSendQueue.FIELD_STATUS, getStatus());
			info.put(MobileSendQueue.FIELD_SENDCODE, getSendCode());
			info.put(MobileSendQueue.FIELD_ACCOUNT, getAccount());
		}
		
		return info;
	}
	
	public void setPhones(String phones) { this.phones = phones; }
	
	/**
	 * Joins the array with semicolons and writes a null element as an empty slot so later
	 * positions keep their place, e.g. {"a", null, "b"} becomes "a;;b". A null or empty array
	 * stores an empty string rather than null.
	 */
	public void setPhones(String[] phones) {
		StringBuilder sb = new StringBuilder();
		if(phones != null && phones.length > 0) {
			for(int i = 0; i < phones.length; i++) {
				if(i > 0) sb.append(";");
				if(phones[i] != null) sb.append(phones[i]);
			}
		}
		
		setPhones(sb.toString());
	}
	
	public String getPhones() { return this.phones; }
	
	/**
	 * The length of this split sets the length of every other getMatch array, so the phones must
	 * be set before those arrays mean anything.
	 */
	public String[] getMatchPhones() { return DataUtility.StringToArray(getPhones(), ";"); }
	
	public void setReceivers(String receivers) { this.receivers = receivers; }
	
	public void setReceivers(String[] receivers) {
		StringBuilder sb = new StringBuilder();
		if(receivers != null && receivers.length > 0) {
			for(int i = 0; i < receivers.length; i++) {
				if(i > 0) sb.append(";");
				if(receivers[i] != null) sb.append(receivers[i]);
			}
		}
		
		setReceivers(sb.toString());
	}
	
	public String getReceivers() { return this.receivers; }
	
	/**
	 * Returns one slot per phone. Stored receivers fill the first slots, receivers beyond the
	 * phone count are dropped, and missing ones stay null. For phones "a;b;c" and receivers "x;y"
	 * the result is {"x","y",null}. If no receivers are stored, every slot is null.
	 */
	public String[] getMatchReceivers() {
		String[] matchPhones = getMatchPhones();
		// Without a phone split there is nothing to align to, so null is passed on to the caller.
		if(matchPhones == null) return null;
		int length = matchPhones.length;
		String[] r = new String[length];
		String[] recvs = null;
		
		if(this.receivers != null) recvs = DataUtility.StringToArray(this.receivers, ";");
		if(recvs == null || recvs.length <= 0) {
			return r;
		} else {
			int len = recvs.length;
			if(length <= len) {
				for(int i = 0; i < length; i++) r[i] = recvs[i];
				
				return r;
			} else {
				for(int i = 0; i < len; i++) r[i] = recvs[i];
				
				return r;
			}
		}
	}
	
	public void setSender(long sender) { this.sender = sender; }
	
	public long getSender() { return this.sender; }
	
	public void setObject(String object) { this.object = object; }
	
	public String getObject() { return this.object; }
	
	public void setObjectId(long objectId) { this.objectId = objectId; }
	
	public long getObjectId() { return this.objectId; }
	
	public void setTime(String time) { this.time = time; }
	
	/**
	 * Writes each long in decimal joined by semicolons, in the same order as the phones it belongs
	 * to.
	 */
	public void setTime(long[] time) {
		StringBuilder sb = new StringBuilder();
		if(time != null && time.length > 0) {
			for(int i = 0; i < time.length; i++) {
				if(i > 0) sb.append(";");
				sb.append(time[i]);
			}
		}
		
		setTime(sb.toString());
	}
	
	public String getTime() { return this.time; }
	
	/**
	 * Aligns send times to phones the same way as getMatchReceivers, but converts each entry to
	 * long and pads missing ones with 0. For two phones and time "5;6;7", length 2 is at most len
	 * 3, so the result is {5,6}.
	 */
	public long[] getMatchTime() {
		String[] matchPhones = getMatchPhones();
		
		if(matchPhones == null) return null;
		int length = matchPhones.length;
		long[] t = new long[length];
		String[] ti = null;
		
		if(this.time != null) ti = DataUtility.StringToArray(this.time, ";");
		if(ti == null || ti.length <= 0) {
			for(int i = 0; i < length; i++) t[i] = 0L;
			
			return t;
		} else {
			int len = ti.length;
			if(length <= len) {
				for(int i = 0; i < length; i++) t[i] = DataUtility.StringToLong(ti[i]);
				
				return t;
			} else {
				for(int i = 0; i < len; i++) t[i] = DataUtility.StringToLong(ti[i]);
				for(int i = len; i < length; i++) t[i] = 0L;
				
				return t;
			}
		}
	}
	
	public void setOnTime(long onTime) { this.onTime = onTime; }
	
	public long getOnTime() { return this.onTime; }
	
	public void setTimes(int times) { this.times = times; }
	
	public int getTimes() { return this.times; }
	
	public void setMessage(String message) { this.message = message; }
	
	public String getMessage() { return this.message; }
	
	public void setLength(int length) { this.length = length; }
	
	public int getLength() { return this.length; }
	
	public void setStatus(String status) { this.status = status; }
	
	/**
	 * Writes each status code joined by semicolons; position i must match the i-th phone for
	 * getMatchStatus to pair them correctly.
	 */
	public void setStatus(int[] status) {
		StringBuilder sb = new StringBuilder();
		if(status != null && status.length > 0) {
			for(int i = 0; i < status.length; i++) {
				if(i > 0) sb.append(";");
				sb.append(status[i]);
			}
		}
		
		setStatus(sb.toString());
	}
	
	public String getStatus() { return this.status; }
	
	/**
	 * Aligns statuses to phones, converting each entry to int and treating any phone without a
	 * stored status as STATUS_NOSEND. For phones "a;b;c" and status "11", len 1 is less than
	 * length 3, so the result is {11,10,10}.
	 */
	public int[] getMatchStatus() {
		String[] matchPhones = getMatchPhones();
		
		if(matchPhones == null) return null;
		int length = matchPhones.length;
		int[] s = new int[length];
		String[] sts = null;
		
		if(this.status != null) sts = DataUtility.StringToArray(this.status, ";");
		if(sts == null || sts.length <= 0) {
			for(int i = 0; i < length; i++) s[i] = STATUS_NOSEND;
			
			return s;
		} else {
			int len = sts.length;
			if(length <= len) {
				for(int i = 0; i < length; i++) s[i] = DataUtility.StringToInt(sts[i]);
				
				return s;
			} else {
				for(int i = 0; i < len; i++) s[i] = DataUtility.StringToInt(sts[i]);
				for(int i = len; i < length; i++) s[i] = MobileSendQueue.STATUS_NOSEND;
				
				return s;
			}
		}
	}
	
	public void setSendCode(String sendCode) { this.sendCode = sendCode; }
	
	public void setSendCode(int[] sendCode) {
		StringBuilder sb = new StringBuilder();
		if(sendCode != null && sendCode.length > 0) {
			for(int i = 0; i < sendCode.length; i++) {
				if(i > 0) sb.append(";");
				sb.append(sendCode[i]);
			}
		}
		
		setSendCode(sb.toString());
	}
	
	public String getSendCode() { return this.sendCode; }
	
	/**
	 * Aligns send codes like getMatchStatus, but pads missing entries with -1 instead of a status
	 * constant.
	 */
	public int[] getMatchSendCode() {
		String[] matchPhones = getMatchPhones();
		
		if(matchPhones == null) return null;
		int length = matchPhones.length;
		int[] c = new int[length];
		String[] scs = null;
		
		if(this.sendCode != null) scs = DataUtility.StringToArray(this.sendCode, ";");
		if(scs == null || scs.length <= 0) {
			for(int i = 0; i < length; i++) c[i] = -1;
			
			return c;
		} else {
			int len = scs.length;
			if(length <= len) {
				for(int i = 0; i < length; i++) c[i] = DataUtility.StringToInt(scs[i]);
				
				return c;
			} else {
				for(int i = 0; i < len; i++) c[i] = DataUtility.StringToInt(scs[i]);
				for(int i = len; i < length; i++) c[i] = -1;
				
				return c;
			}
		}
	}
	
	public void setAccount(long account) { this.account = account; }
	
	public long getAccount() { return this.account; }
	
	/**
	 * Grants no rights to a null user or to one that is not a normal user on this host.
	 */
	protected int _getRight(Host host, User user) {
		int right = 0;
		if(user != null && user.isNormalUser(host)) {
			// the sender gets right bit 2 on its own queue entries
			if(user.getId() == getSender()) right |= 2;
		}
		
		return right;
	}
	
	/**
	 * Returns null for a null or empty phone, or for one not found in the phone list. Only the
	 * first position whose phone equals the argument is used, so later duplicates are never
	 * reached. Its receiver and time come from that same position.
	 */
	public Message toMessage(String phone) {
		if(phone == null || phone.isEmpty()) return null;
		String p = null, r = null;
		long t = 0L;
		int i = 0;
		String[] phones = getMatchPhones();
		String[] receivers = getMatchReceivers();
		long[] time = getMatchTime();
		
		if(phones != null && phones.length > 0 && receivers != null && receivers.length > 0 && time != null && time.length > 0) {
			int length = phones.length;
			for(i = 0; i < length; i++) {
				if(phones[i] != null && phones[i].equals(phone)) {
					// If the matched position lies outside the receiver or time array, p stays
					// null and the method returns null after the loop.
					if(i < time.length && i < receivers.length) {
						p = phones[i];
						r = receivers[i];
						t = time[i];
					}
					
					break;
				}
			}
		}
		
		if(p == null) return null;
		
		// The message carries the queue's shared text and account id, plus the receiver, address
		// and send time from the matched position.
		Message message = new Message();
		message.setAccount("MobileAccount");
		message.setAccountId(this.getAccount());
		message.setReceiver(r);
		message.setRecvAddr(p);
		message.setMessage(getMessage());
		message.setTime(t);
		return message;
	}
	
	public String getObjectName() { return MobileSendQueue.OBJECT; }
	
}
