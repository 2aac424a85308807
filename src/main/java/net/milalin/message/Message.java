/*
 * Holds one outgoing message and sends it only as a mobile text. send chooses the path from the
 * account string, and only "MobileAccount" leads anywhere. sendMobile first checks the sender's
 * mobile account through checkMobileAccount, which can show localized notices to the user. If the
 * check passes, it copies the message fields into a StringHash row and adds that row to the
 * "MobileSendQueue" object through the host. All fields must be set before send is called, because
 * send reads them at that moment.
 */
package net.milalin.message;

import net.milalin.message.mobile.MobileAccount;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.util.StringHash;

/* 消息类 */
public class Message {
	private String name;	//消息名称
	private String account;	//帐号
	private long accountId;	//帐号ID
	private long sender;	//发送者ID
	private String sendAddr;	//发送者地址
	private String receiver;	//接收者名称
	private String recvAddr;	//接收者地址
	private String message;	//消息内容
	private long time;		//发送时间
	private String object;	//消息关联对象
	private long objectId;	//消息关联对象ID
	
	/* 设置消息名称
	 * name	消息名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/* 取得消息名称 */
	public String getName() {
		return name;
	}
	
	/* 设置帐号
	 * account	帐号
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	
	/* 取得帐号 */
	public String getAccount() {
		return this.account;
	}
	
	/* 设置帐号ID
	 * accountId 帐号ID
	 */
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	
	/* 取得帐号ID */
	public long getAccountId() {
		return this.accountId;
	}
	
	/* 设置发送者ID
	 * userid	发送者ID
	 */
	public void setSender(long userid) {
		this.sender = userid;
	}
	
	//取得发送者ID
	public long getSender() {
		return this.sender;
	}
	
	/* 设置发送者地址
	 * address	发送者地址
	 */
	public void setSendAddr(String address) {
		this.sendAddr = address;
	}
	
	//取得发送者地址
	public String getSendAddr() {
		return this.sendAddr;
	}
	
	/* 设置接收者名称
	 * receiver	接收者名称
	 */
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	//取得接收者名称
	public String getReceiver() {
		return this.receiver;
	}
	
	/* 设置接收者地址
	 * address	接收者地址
	 */
	public void setRecvAddr(String address) {
		this.recvAddr = address;
	}
	
	//取得接收者地址
	public String getRecvAddr() {
		return this.recvAddr;
	}
	
	/* 设置消息内容
	 * message	消息内容
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	//取得消息内容
	public String getMessage() {
		return this.message;
	}
	
	/* 设置发送时间
	 * time	发送时间
	 */
	public void setTime(long time) {
		this.time = time;
	}
	
	//取得发送时间
	public long getTime() {
		return this.time;
	}
	
	/* 设置消息关联对象
	 * objectName		消息关联对象
	 */
	public void setObject(String objectName) {
		this.object = objectName;
	}
	
	//取得消息关联对象
	public String getObject() {
		return this.object;
	}
	
	/* 设置消息关联对象ID
	 * objectId 对象ID
	 */
	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}
	
	//取得消息关联对象ID
	public long getObjectId() {
		return this.objectId;
	}
	
	/* 发送消息
	 * host		宿主机
	 * return	成功为true
	 */
	public boolean send(Host host) {
		// A null or empty account gives false at once, with nothing queued and no notice shown.
		String accountObject = getAccount();
		if(accountObject == null || accountObject.isEmpty()) {
			return false;
		}
		
		boolean result = false;
		// The match is exact and case-sensitive, and there is no other branch, so any other
		// account value also returns false.
		if(accountObject.equals("MobileAccount")) {
			result = sendMobile(host);
		}
		
		return result;
	}
	
	/* 发送手机短信
	 * host		宿主机
	 * return	成功为true
	 */
	private boolean sendMobile(Host host) {
		if(host == null) {
			return false;
		}
		
		// The account check runs before the queue object is looked up, so an invalid account or a
		// zero allowance stops the send before any row is written.
		if(!checkMobileAccount(host)) {
			return false;
		}
		
		TObject object = host.getObject("MobileSendQueue");
		if(object == null) {
			return false;
		}
		
		// Each key in this row maps one message field onto a queue column. The receiver address is
		// stored under queue_phone.
		StringHash info = new StringHash();
		info.put("queue_name", this.getName());
		info.put("queue_account", this.getAccountId());
		info.put("queue_message", getMessage());
		
		// The length is String.length() of the content, and 0 when the content is null. For
		// example, "hello" stores 5.
		long length = 0;
		if(getMessage() != null) {
			length = getMessage().length();
		}
		info.put("queue_length", length);
		info.put("queue_ontime", getTime());
		info.put("queue_sender", getSender());
		info.put("queue_phone", getRecvAddr());
		info.put("queue_receiver", getReceiver());
		info.put("queue_object", getObject());
		info.put("queue_objectid", getObjectId());
		// Every queued row starts with these fixed status and times values.
		info.put("queue_status", 10);
		info.put("queue_times", 0);
		
		// addInfo returns the new row's ID. Only a positive ID counts as success; zero or a
		// negative value returns false.
		long id = host.addInfo(object, info);
		if(id > 0) {
			return true;
		}
		
		return false;
	}
	
	/* 手机短信账户检查
	 * host 宿主机
	 * return 成功为true
	 */
	private boolean checkMobileAccount(Host host) {
		boolean result = false;
		
		// Looks up the account by accountId. A missing or invalid account shows the localized
		// error and returns false.
		MobileAccount account = MobileAccount.GetMobileAccount(host, getAccountId());
		if(account == null || !account.isValid()) {
			String error = host.getLocaleManager().getObjectString("MobileAccount", "message.error.noInvalidAccount");
			host.foregroundMessage(error);
			return result;
		}
		
		// Any nonzero allowance passes, including negative ones. A count of 5 returns true and
		// shows the remaining-count notice with 5. A count of 0 returns false but still shows the
		// notice with 0. A count of -1 returns true and shows no notice.
		int count = account.getAllowCount(host);
		if(count != 0) {
			result = true;
		}
		
		if(count >= 0) {
			StringBuilder msg = new StringBuilder();
			msg.append(host.getLocaleManager().getObjectString("MobileAccount", "message.count.remain"))
			.append(": ").append(count);
			host.foregroundMessage(msg.toString());
		}
		
		return result;
	}
}
