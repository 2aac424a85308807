/*
 * Models a stored I/O device record, either a serial port or a TCP endpoint, and turns stored rows
 * into concrete device instances. setInfo parses the row, including a comma-joined parameter
 * string, into fields, and getInfo writes them back, so serial settings changed through the
 * parameter setters reappear when the record is saved. Subclasses supply connect, sendMessage,
 * receiveMessages and disconnect. SendSMS shows the call order: connect, send, then disconnect.
 * All static lookups funnel into GetDevice(StringHash), the single factory, which recognises only
 * the INI_CL and INI_AT codes.
 */
package net.milalin.resource;

import net.milalin.database.Condition;
import net.milalin.message.MessageAccount;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.resource.device.ATDevice;
import net.milalin.resource.device.CLDevice;
import net.milalin.system.Host;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 设备资源对象。为io引入，包括串口、socket等。常用于短信、邮件、微信等发送和接收
 *
 */
public abstract class Device extends ObjectStructure {

	/**
	 * Returned by getObjectName and used as the key for host.getObject in every static finder.
	 */
	public final static String OBJECT = "Device";
	
	public final static String FIELD_ID = "device_id";
	public final static String FIELD_CODE = "device_code";
	public final static String FIELD_NAME = "device_name";
	public final static String FIELD_TYPE = "device_type";
	// 设备类型
	public final static int TYPE_COM = 1;
	/**
	 * TCP devices carry no serial settings. DeviceOp hides the baud rate, data bits, flow control,
	 * parity and stop bits fields when reading one.
	 */
	public final static int TYPE_TCP = 17;
	// 设备连接地址
	public final static String FIELD_ADDRESS = "device_address";
	// 设备扩展参数
	public final static String FIELD_PARAMETER = "device_parameter";
	// 设备启动代码。与程序相关的设备信息。为AA_BB格式，AA为对象类型
	public final static String FIELD_INI = "device_ini";
	// 对象类型为MSG_SMS，表示短信平台或短信猫
	public final static String INI_AT = "MSG_SMS_AT";
	/**
	 * Together with INI_AT, the only ini codes GetDevice turns into an instance. GetSMSDevice
	 * always configures this one.
	 */
	public final static String INI_CL = "MSG_SMS_CL";
	// 对象类型为MSG_SMTP，表示SMTP邮箱接口
	public final static String INI_SMTP = "MSG_SMTP_OPEN";
	// SMTP虚拟发送设备
	public final static String INI_SMTP_VIRTUAL = "MSG_SMTP_VIRTUAL";
	// 对象类型为MSG_POP3，表示POP3邮箱接口
	public final static String INI_POP3 = "MSG_POP3_OPEN";
	// 对象类型为MSG_IMAP，表示IMAP邮箱接口
	public final static String INI_IMAP = "MSG_IMAP_OPEN";
	// 对象类型为MSG_WEIXIN，表示微信信息通道的接口
	public final static String INI_WEIXIN = "MSG_WEIXIN";
	// 显示微信支付二维码，显示微信支付登录二维码
	public final static String INI_WEIXIN_QRCODE = "PAY_QRCODE_WEIXIN";
	public final static String FIELD_CREATOR = "device_creator";
	public final static String FIELD_STATUS = "device_status";
	// 设备状态
	public final static int STATUS_STOP = -1;
	public final static int STATUS_APPLY = 0;
	/**
	 * Only devices in this status are found by GetIniDevice, and GetSMSDevice marks its configured
	 * device with it.
	 */
	public final static int STATUS_NORMAL = 1;
	// 1,串口参数, 扩展参数，波特率
	public final static String FIELD_BAUDRATE = "device_baudrate";
	// 扩展参数，数据位
	public final static String FIELD_DATABITS = "device_databits";
	// 扩展参数，流控
	public final static String FIELD_FLOWCONTROL = "device_flowcontrol";
	// 扩展参数，校验
	public final static String FIELD_PARITY = "device_parity";
	// 扩展参数，停止位
	public final static String FIELD_STOPBITS = "device_stopbits";
	// 2,扩展参数，发送速度
	public final static String FIELD_SENDSPEED  = "device_sendspeed";
	
	private int type;
	private String address;
	/**
	 * Parsed form of the comma-joined device_parameter column. The serial and send-speed accessors
	 * read and write keys inside this hash.
	 */
	private StringHash parameter;
	private String ini;
	private long creatorId;
	/**
	 * Lazily loaded cache for creatorId. setCreatorId clears it so it never points at a stale
	 * user.
	 */
	private User creator;
	private int status;
	
	protected Device(StringHash info) {
		super(info);
	}
	
	/**
	 * Lets the superclass take its fields first, then fills this class's fields. With null info,
	 * only the superclass sees the call and the local fields keep their previous values.
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if(info == null) {
			return;
		}
		setType(DataUtility.StringToInt(info.get(FIELD_TYPE)));
		setAddress(info.get(FIELD_ADDRESS));
		// The parameter column is one string parsed with "," as separator, the same separator
		// getInfo and DeviceOp.checkInfo use when joining it.
		setParameter(DataUtility.StringToInfo(info.get(FIELD_PARAMETER), ","));
		setIni(info.get(FIELD_INI));
		// Going through setCreatorId also drops any creator cached from a previous record.
		setCreatorId(DataUtility.StringToLong(info.get(FIELD_CREATOR)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
	}
	
	/**
	 * Adds this class's fields on top of the superclass map so the result can be stored. The
	 * parameter hash is joined back with ",", so values written through setBaurate and the other
	 * parameter setters are included.
	 */
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if(info != null) {
			info.put(FIELD_TYPE, getType());
			info.put(FIELD_ADDRESS, getAddress());
			info.put(FIELD_PARAMETER, DataUtility.InfoToString(getParameter(), ","));
			info.put(FIELD_INI, getIni());
			info.put(FIELD_CREATOR, getCreatorId());
			info.put(FIELD_STATUS, getStatus());
		}
		return info;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return this.address;
	}

	public void setParameter(StringHash parameter) {
		this.parameter = parameter;
	}

	public StringHash getParameter() {
		return this.parameter;
	}

	public void setIni(String ini) {
		this.ini = ini;
	}

	public String getIni() {
		return this.ini;
	}

	public void setCreatorId(long creator) {
		this.creatorId = creator;
		// Clearing the cache makes the next getCreator call load the user that matches the new id.
		this.creator = null;
	}

	public long getCreatorId() {
		return this.creatorId;
	}

	/**
	 * Loads the creator through User.GetUser on first use and reuses that object until
	 * setCreatorId changes the id.
	 */
	public User getCreator(Host host) {
		if(this.creator == null) {
			this.creator = User.GetUser(host, getCreatorId());
		}
		return this.creator;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}
	
	public boolean isStopStatus() {
		if(getStatus() == Device.STATUS_STOP) {
			return true;
		}
		return false;
	}

	public boolean isApplyStatus() {
		if(getStatus() == Device.STATUS_APPLY) {
			return true;
		}
		return false;
	}

	public boolean isNormalStatus() {
		if(getStatus() == Device.STATUS_NORMAL) {
			return true;
		}
		return false;
	}

	/**
	 * Writes only into an existing parameter hash. If none was set, the value is dropped silently.
	 * The other parameter setters below behave the same way.
	 */
	public void setBaurate(int baudrate) {
		if(parameter != null) {
			parameter.put(FIELD_BAUDRATE, baudrate);
		}
	}

	/**
	 * Returns 0 when there is no parameter hash. Otherwise the stored text goes through
	 * DataUtility.StringToInt. The parity, data bits, flow control, stop bits and send speed
	 * getters follow the same pattern.
	 */
	public int getBaudrate() {
		int baudrate = 0;
		if(parameter != null) {
			baudrate = DataUtility.StringToInt(parameter.get(FIELD_BAUDRATE));
		}
		return baudrate;
	}

	public void setDatabits(int databits) {
		if(parameter != null) {
			parameter.put(FIELD_DATABITS, databits);
		}
	}

	public int getDatabits() {
		int databits = 0;
		if(parameter != null) {
			databits = DataUtility.StringToInt(parameter.get(FIELD_DATABITS));
		}
		return databits;
	}

	public void setFlowControl(int flowcontrol) {
		if(parameter != null) {
			parameter.put(FIELD_FLOWCONTROL, flowcontrol);
		}
	}

	public int getFlowControl() {
		int flowcontrol = 0;
		if(parameter != null) {
			flowcontrol = DataUtility.StringToInt(parameter.get(FIELD_FLOWCONTROL));
		}
		return flowcontrol;
	}
	
	public void setParity(int parity) {
		if(parameter != null) {
			parameter.put(FIELD_PARITY, parity);
		}
	}
	
	public int getParity() {
		int p = 0;
		if(parameter != null) {
			p = DataUtility.StringToInt(parameter.get(FIELD_PARITY));
		}
		return p;
	}
	
	public void setStopbits(int stopbits) {
		if(parameter != null) {
			parameter.put(FIELD_STOPBITS, stopbits);
		}
	}
	
	public int getStopbits() {
		int bit = 0;
		if(parameter != null) {
			bit = DataUtility.StringToInt(parameter.get(FIELD_STOPBITS));
		}
		return bit;
	}

	/**
	 * DeviceOp requires this value to be above 0 for INI_AT devices, shows it only for them, and
	 * skips it for every other ini.
	 */
	public int getSendSpeed() {
		int speed = 0;
		if(parameter != null) {
			speed = DataUtility.StringToInt(parameter.get(FIELD_SENDSPEED));
		}
		return speed;
	}
	
	/**
	 * Gives the fixed right value 2 regardless of host or user.
	 */
	@Override
	protected int _getRight(Host host, User user) {
		int right = 2;
		return right;
	}

	/**
	 * 连接。连接设备
	 * @param host host
	 * @param account 设备帐号
	 * @return 连接是否成功
	 */
	public abstract boolean connect(Host host, MessageAccount account);

	/**
	 * 发送消息。发送多条接口信息。
	 * @param host host
	 * @param messages 接口消息对象(包括接收端地址、内容等)
	 * @return 发送结果
	 */
	public DeviceResult[] sendMessages(Host host, DeviceMessageAvailable[] messages) {
		// A null host or a null or empty array gives null rather than an empty result array.
		if(host == null || messages == null || messages.length <= 0) {
			return null;
		}
		int length = messages.length;
		DeviceMessage[] deviceMessages = new DeviceMessage[length];
		// Null entries stay null in the converted array and are still passed on, so result
		// positions line up with input positions.
		for(int i = 0; i < length; i++) {
			if(messages[i] != null) {
				deviceMessages[i] = messages[i].toDeviceMessage(host);
			}
		}
		return this.sendMessages(host, deviceMessages);
	}
	
	/**
	 * 发送消息
	 * @param host host
	 * @param message 接口消息对象
	 * @return 发送结果
	 */
	public DeviceResult sendMessage(Host host, DeviceMessageAvailable message) {
		if(host == null || message == null) {
			return null;
		}
		return this.sendMessage(host, message.toDeviceMessage(host));
	}

	/**
	 * 发送消息。发送多条接口信息。
	 * @param host host
	 * @param messages 接口消息对象(包括接收端地址、内容等)
	 * @return 每条消息的发送结果
	 */
	public DeviceResult[] sendMessages(Host host, DeviceMessage[] messages) {
		if(host == null || messages == null || messages.length <= 0) {
			return null;
		}
		int length = messages.length;
		DeviceResult[] result = new DeviceResult[length];
		for(int i = 0; i < length; i++) {
			// One sendMessage call per entry, in order. result[i] belongs to messages[i], and a
			// null result from the subclass is kept as is.
			result[i] = this.sendMessage(host, messages[i]);
		}
		return result;
	}

	/**
	 * 发送消息。
	 * @param host host
	 * @param message 接口消息对象(包括接收端地址、内容等)
	 * @return 发送结果
	 */
	public abstract DeviceResult sendMessage(Host host, DeviceMessage message);

	/**
	 * 接收消息。
	 * @param host host
	 * @return 收到的消息
	 */
	public abstract DeviceMessage[] receiveMessages(Host host);
	
	/**
	 * 断开。断开接口设备
	 * @param host host
	 */
	public abstract void disconnect(Host host);
	
	@Override
	public String getObjectName() {
		return Device.OBJECT;
	}
	
	/**
	 * Id 0 means no device. The row is loaded from the Device object table and handed to
	 * GetDevice(StringHash), so rows with an unrecognised ini also yield null.
	 */
	public static Device GetDevice(Host host, long id) {
		if(host == null || id == 0) {
			return null;
		}
		Device device = null;
		TObject tobject = host.getObject(Device.OBJECT);
		if(tobject != null) {
			StringHash info = host.getInfo(tobject, id);
			device = GetDevice(info);
		}
		return device;
	}

	/**
	 * Pages through device rows with skip and count. Returns null when the host or table is
	 * missing or no rows come back. Rows that are null or carry an unrecognised ini stay null in
	 * the returned array.
	 */
	public static Device[] GetAllDevices(Host host, int skip, int count) {
		if(host == null) {
			return null;
		}
		TObject tobject = host.getObject(Device.OBJECT);
		if(tobject == null) {
			return null;
		}
		Condition condition = new Condition();
		condition.setSkip(skip);
		condition.setCount(count);
		Device[] devices = null;
		Object[] obs = host.search(tobject, condition);
		if(obs != null && obs.length > 0) {
			int length = obs.length;
			devices = new Device[length];
			for(int i = 0; i < length; i++) {
				if(obs[i] != null) {
					devices[i] = GetDevice((StringHash)obs[i]);
				}
			}
			return devices;
		}
		return devices;
	}

	/**
	 * INI_CL and INI_AT build an instance. Any other ini value gives null.
	 */
	public static Device GetDevice(StringHash info) {
		if(info == null) {
			return null;
		}
		Device device = null;
		String ini = info.get(FIELD_INI);
		if(ini == null) {
			return null;
		}
		// Matching is exact and case sensitive, and there is no default branch. For example
		// "MSG_SMTP_OPEN" matches no case, so device stays null.
		switch(ini) {
		// 短信商用接口
		case Device.INI_CL: {
			device = new CLDevice(info);
			break;
		}
		case Device.INI_AT: {
			device = new ATDevice(info);
			break;
		}
		}
		return device;
	}

	/**
	 * Finds one device whose ini starts with the given text. For example "MSG_SMS" matches both
	 * "MSG_SMS_AT" and "MSG_SMS_CL" rows.
	 */
	public static Device GetIniDevice(Host host, String ini) {
		if(host == null || ini == null || ini.isEmpty()) {
			return null;
		}
		TObject tobject = host.getObject(Device.OBJECT);
		if(tobject == null) {
			return null;
		}
		Condition condition = new Condition();
		// 9: 模糊匹配
		condition.add(Device.FIELD_INI, ini + "%", 9);
		// Only normal-status rows qualify, and the "%" appended above turns ini into a prefix
		// pattern.
		condition.add(Device.FIELD_STATUS, Device.STATUS_NORMAL);
		// Only the first match is fetched, so when several devices share the prefix, the search's
		// ordering decides which one is returned.
		condition.setCount(1);
		Object[] obs = host.search(tobject, condition);
		if(obs != null && obs.length > 0 && obs[0] != null) {
			// If that first row's ini is neither INI_CL nor INI_AT, GetDevice gives null even
			// though a row was found.
			return GetDevice((StringHash)obs[0]);
		}
		return null;
	}
	
	/**
	 * Sends one text to one number through the device from GetSMSDevice and the system SMS
	 * account, and returns whether it went through. An empty number or content shows a localized
	 * foreground error. A dead host, or a missing device or account, returns false without a
	 * message.
	 */
	public static boolean SendSMS(Host host, String recvNumber, String content) {
		if(host == null || !host.isAlive()) {
			return false;
		}
		if(recvNumber == null || recvNumber.isEmpty()) {
			host.foregroundMessage(host.getLocaleObjectString("Authority", "message.sendSMS.error.recvNumberIsNull"));
			return false;
		}
		if(content == null || content.isEmpty()) {
			host.foregroundMessage(host.getLocaleObjectString("Authority", "message.sendSMS.error.contentIsNull"));
			return false;
		}
		boolean flag = false;
		Device device = GetSMSDevice(host);
		MessageAccount account = MessageAccount.GetSystemSMSAccount(host);
		if(device != null && account != null) {
			// The connect outcome becomes the return value unless a send result replaces it below.
			flag = device.connect(host, account);
			if(flag) {
				DeviceMessage message = new DeviceMessage();
				message.setRecvAddr(recvNumber);
				message.setMessage(content);
				DeviceResult result = device.sendMessage(host, message);
				if(result != null) {
					flag = result.getResult();
					if(!flag) {
						// A failed send is logged through the background channel with the device
						// name, number and content.
						StringBuilder error = new StringBuilder();
						error.append("Send SMS error![");
						error.append("device_name=").append(device.getName());
						error.append(", mobile=").append(recvNumber);
						error.append(", content=").append(content);
						error.append("]");
						host.backgroundMessage(2, error.toString(), 1);
					}
				}
				// Disconnect runs only on the path where connect succeeded, after the send,
				// whether or not the send worked.
				device.disconnect(host);
			}
		}
		return flag;
	}
	
	/**
	 * Builds a device from system properties, not from the database. When both name and url are
	 * set under the fixed property key, it assembles a TCP, normal-status record with id 1 and ini
	 * INI_CL, which GetDevice turns into a CLDevice.
	 */
	public static Device GetSMSDevice(Host host) {
		if(host == null) {
			return null;
		}
		StringHash info = new StringHash();
		MilaLinProperties tp = host.getMilaLinProperties();
		if(tp != null) {
			String key = "milalin.system" + "." + "sms" + "." + "chuanglan";
			String name = tp.get(key, "name");
			String url = tp.get(key, "url");
			if(name != null && (!name.isEmpty()) && url != null && (!url.isEmpty())) {
				info.put(Device.FIELD_ID, 1);
				info.put(Device.FIELD_NAME, name);
				info.put(Device.FIELD_TYPE, Device.TYPE_TCP);
				info.put(Device.FIELD_ADDRESS, url);
				info.put(Device.FIELD_INI, Device.INI_CL);
				info.put(Device.FIELD_STATUS, Device.STATUS_NORMAL);
			}
		}
		// The map stays empty when there are no properties or when either name or url is missing
		// or empty, and then no device is returned.
		if(!info.isEmpty()) {
			return GetDevice(info);
		}
		return null;
	}
	
}
