/*
 * Maps one message account record between its StringHash row and typed fields, and drives sending
 * through the device the account points to. setInfo and getInfo turn the row into fields and back.
 * Owner and device are loaded lazily by ID and cached on the instance. connect, sendMessages and
 * disconnect each fetch the device through getDevice and pass the call on to it. sendMessages does
 * not call connect itself. Two static factories build instances: one loads a stored row by ID, and
 * the other builds the system SMS account from host properties.
 */
package net.milalin.message;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.resource.Device;
import net.milalin.resource.DeviceResult;
import net.milalin.system.Host;
import net.milalin.system.KEYDecoder;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/* 消息帐号类 
 * 目前只支持发送功能。
 */
public class MessageAccount extends ObjectStructure {
	/**
	 * The host looks up this name to find the table object in GetMessageAccount.
	 */
	public static final String OBJECT = "MessageAccount";
	public static final String FIELD_ID = "message_account_id";
	public static final String FIELD_CODE = "message_account_code";
	public static final String FIELD_NAME = "message_account_name";	//名称
	public static final String FIELD_TYPE = "message_account_type";	//类别
	public static final int TYPE_EMAIL = 1;		//电子邮件
	public static final int TYPE_SMS = 2;		//短信
	public static final int TYPE_QQ = 11;		//QQ
	public static final int TYPE_WEIXIN = 12;	//微信
	public static final int TYPE_SINA = 21;		//新浪微博
	public static final int TYPE_MILALIN = 99;	//网站消息
	
	/**
	 * Each of isStopStatus, isReserveStatus and isPrimaryStatus checks for one exact value. A
	 * status outside -1, 0 and 1 makes all three return false.
	 */
	public static final String FIELD_STATUS = "message_account_status";	//状态
	public static final int STATUS_STOP = -1;		//停止(无效)
	public static final int STATUS_RESERVE = 0;		//保留(有效状态)
	public static final int STATUS_PRIMARY = 1;		//主帐号(有效状态，同一类别的帐号只允许有一个主帐号)
	
	public static final String FIELD_LOGIN = "message_account_login";	//登录名
	public static final String FIELD_PASS = "message_account_pass";		//密码
	public static final String FIELD_PARAMS = "message_account_params";	//特殊参数
	public static final String FIELD_DAYMAX = "message_account_dayMax";	//日发送上限
	public static final String FIELD_MONTHMAX = "message_account_monthMax";	//月发送上限
	public static final String FIELD_OWNER = "message_account_owner";	//拥有者
	public static final String FIELD_DEVICE = "message_account_device";	//设备
	
	private int type;		//类别
	private int status;	//状态
	private String login;	//登录名
	private String pass;	//密码
	private String params;	//特殊参数
	private int dayMax;	//日发送上限
	private int monthMax;	//月发送上限
	private long ownerId;	//拥有者
	/**
	 * Filled on the first getOwner call and reused after that.
	 */
	private User owner;

	private long deviceId;	//设备ID
	/**
	 * Cached by getDevice. setDeviceId clears it, so the next getDevice call reloads the device
	 * for the new ID.
	 */
	private Device device;	//设备
	
	/* 创建消息帐户 */
	public MessageAccount() {
		
	}
	
	/* 消息帐户
	 * info	消息帐号信息散列表
	 */
	public MessageAccount(StringHash info) {
		super(info);
	}
	
	/* 设置信息 */
	public void setInfo(StringHash info) {
		// The base class handles info first. A null info stops there and leaves the typed fields
		// unchanged. Numeric fields are parsed from strings with DataUtility.
		super.setInfo(info);
		if(info == null) {
			return;
		}
		
		this.setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		this.setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		
		this.setLogin(info.get(FIELD_LOGIN));
		this.setPass(info.get(FIELD_PASS));
		this.setParams(info.get(FIELD_PARAMS));
		this.setDayMax(DataUtility.StringToInt(info.get(FIELD_DAYMAX)));
		this.setMonthMax(DataUtility.StringToInt(info.get(FIELD_MONTHMAX)));
		
		this.setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		this.setDeviceId(DataUtility.StringToLong(info.get(FIELD_DEVICE)));
	}
	
	/* 取得信息 */
	public StringHash getInfo() {
		// Starts from the base class hash and adds the typed fields. If the base returns null,
		// null is passed back and no fields are added.
		StringHash info = super.getInfo();
		if(info == null) {
			return info;
		}
		
		info.put(FIELD_TYPE, getType());
		info.put(FIELD_STATUS, getStatus());
		
		info.put(FIELD_LOGIN, getLogin());
		info.put(FIELD_PASS, getPass());
		info.put(FIELD_PARAMS, getParams());
		info.put(FIELD_DAYMAX, getDayMax());
		info.put(FIELD_MONTHMAX, getMonthMax());
		
		info.put(FIELD_OWNER, getOwnerId());
		info.put(FIELD_DEVICE, getDeviceId());
		
		return info;
	}
	
	/**
	 * Gives 0 to every host and user.
	 */
	protected int _getRight(Host host, User user) {
		return 0;
	}
	
	/* 设置类别 */
	public void setType(int type) {
		this.type = type;
	}
	
	/* 取得类别 */
	public int getType() {
		return this.type;
	}
	
	/* 设置状态 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/* 取得状态 */
	public int getStatus() {
		return this.status;
	}
	
	/* 判断是否停止状态 */
	public boolean isStopStatus() {
		if(getStatus() == STATUS_STOP) {
			return true;
		}
		
		return false;
	}
	
	/* 判断是否保留状态 */
	public boolean isReserveStatus() {
		if(getStatus() == STATUS_RESERVE) {
			return true;
		}
		
		return false;
	}
	
	/* 判断是否主帐号状态 */
	public boolean isPrimaryStatus() {
		if(getStatus() == STATUS_PRIMARY) {
			return true;
		}
		
		return false;
	}
	
	/* 设置登录名 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/* 取得登录名 */
	public String getLogin() {
		return this.login;
	}
	
	/* 设置密码 */
	public void setPass(String pass) {
		this.pass = pass;
	}
	
	/* 取得密码 */
	public String getPass() {
		return this.pass;
	}
	
	/* 设置特殊参数 */
	public void setParams(String params) {
		this.params = params;
	}
	
	/* 取得特殊参数 */
	public String getParams() {
		return this.params;
	}
	
	/* 设置日上限 */
	public void setDayMax(int dayMax) {
		this.dayMax = dayMax;
	}
	
	/* 取得日上限 */
	public int getDayMax() {
		return this.dayMax;
	}
	
	/* 设置月上限 */
	public void setMonthMax(int monthMax) {
		this.monthMax = monthMax;
	}
	
	/* 取得月上限 */
	public int getMonthMax() {
		return this.monthMax;
	}
	
	/* 设置拥有者ID */
	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}
	
	/* 取得拥有者ID */
	public long getOwnerId() {
		return this.ownerId;
	}
	
	/* 取得拥有者 */
	public User getOwner(Host host) {
		if(owner == null) {
			owner = User.GetUser(host, getOwnerId());
		}
		
		return this.owner;
	}
	
	/* 设置设备ID */
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
		this.device = null;
	}
	
	/* 取得设备ID */
	public long getDeviceId() {
		return this.deviceId;
	}
	
	/* 取得设备 */
	public Device getDevice(Host host) {
		if(device == null) {
			device = Device.GetDevice(host, getDeviceId());
		}
		
		return device;
	}
	
	/* 连接该消息账户设备。
	 * 为发送消息做准备，如分配资源，初始化等。
	 * @param host 宿主机
	 * @return 成功为true
	 */
	public boolean connect(Host host) {
		boolean result = false;
		
		// Returns false without calling the device when there is no device or the device is in
		// stop status. Otherwise the device's own connect result is returned.
		Device device = getDevice(host);
		if(device == null || device.isStopStatus()) {
			return result;
		}
		
		result = device.connect(host, this);
		
		return result;
	}
	
	/* 通过该消息账户发送普通消息或广告消息。
	 * @param host 宿主机
	 * @param messages 消息集
	 * @return 成功发送的消息数
	 */
	public int sendMessages(Host host, MessageRecord[] messages) {
		// A null host, a null message array or an empty message array gives 0 before any device
		// lookup.
		if(host == null || messages == null || messages.length <= 0) {
			return 0;
		}
		
		Device device = getDevice(host);
		if(device == null) {
			return 0;
		}
		
		int result = 0;
		// Only the device results are counted, not the input array. For example, results of
		// [success, null, failure] give 1.
		DeviceResult[] deviceResults = device.sendMessages(host, messages);
		if(deviceResults == null || deviceResults.length <= 0) {
			return result;
		}
		
		for(int i = 0; i < deviceResults.length; i++) {
			if(deviceResults[i] != null && deviceResults[i].getResult()) {
				result++;
			}
		}
		
		return result;
	}
	
	/* 断开该消息账户。
	 * @param host 宿主机
	 * @return 无
	 */
	public void disconnect(Host host) {
		Device device = getDevice(host);
		if(device != null) {
			device.disconnect(host);
		}
	}
	
	public String getObjectName() {
		return OBJECT;
	}
	
	/* 取得消息帐号
	 * host	宿主机
	 * messageAccountId 消息帐号ID
	 */
	public static MessageAccount GetMessageAccount(Host host, long messageAccountId) {
		// An ID of 0 means no account. Null is also returned when the object type or the row is
		// missing.
		if(host == null || messageAccountId == 0){
			return null;
		}
		
		MessageAccount messageaccount = null;
		
		TObject object = host.getObject(OBJECT);
		if(object != null) {
			StringHash info = host.getInfo(object, messageAccountId);
			if(info != null) {
				messageaccount = new MessageAccount(info);
			}
		}
		
		return messageaccount;
	}
	
	/* 取得系统短信帐号
	 * host	宿主机
	 */
	public static MessageAccount GetSystemSMSAccount(Host host) {
		if(host == null) {
			return null;
		}
		
		// Without an SMS device there is no system account, so the properties are never read.
		Device device = Device.GetSMSDevice(host);
		if(device == null) {
			return null;
		}
		
		StringHash info = new StringHash();
		MilaLinProperties tp = host.getMilaLinProperties();
		if(tp != null) {
			// This is the property section from which the name, account and password below are
			// read.
			String key = "milalin.system"
					+ "."
					+ "sms"
					+ "."
					+ "chuanglan";
			String name = tp.get(key, "name");
			String account = KEYDecoder.Decode(tp.get(key, "account"));
			String password = KEYDecoder.Decode(tp.get(key, "password"));

			// All three values must be non-empty, and the account and password are checked after
			// KEYDecoder.Decode. Any missing value gives null.
			if(name == null || name.isEmpty() 
					|| account == null || account.isEmpty()
					|| password == null || password.isEmpty()) {
				return null;
			}
			
			// The synthetic row has a fixed ID of 1, SMS type and primary status, and is linked to
			// the found device.
			info.put(FIELD_ID, 1);
			info.put(FIELD_DEVICE, device.getId());
			info.put(FIELD_NAME, name);
			info.put(FIELD_TYPE, MessageAccount.TYPE_SMS);
			info.put(FIELD_LOGIN, account);
			info.put(FIELD_PASS, password);
			info.put(FIELD_STATUS, MessageAccount.STATUS_PRIMARY);
		}
		
		// The hash stays empty only when the host has no properties object, and that case returns
		// null.
		if(!info.isEmpty()) {
			MessageAccount messageAccount = new MessageAccount(info);
			// Assigned after construction, so getDevice returns this device directly instead of
			// looking it up by ID.
			messageAccount.device = device;
			
			return messageAccount;
		}
		
		return null;
	}
}
