package net.milalin.object;

import net.milalin.application.ApplicationDevice;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Operation record of object.
 * 
 */
public class ObjectRecord extends ObjectStructure {

	/** 对象名称 */
	public final static String OBJECT = "ObjectRecord";

	/** 属性名称 */
	// id
	public final static String FIELD_ID = "record_id";
	// 代码
	public final static String FIELD_CODE = "record_code";
	// 名称
	public final static String FIELD_NAME = "record_name";
	// 说明
	public final static String FIELD_REMARK = "record_remark";
	// 操作者
	public final static String FIELD_USER = "record_user";
	// 操作者的名称
	public final static String FIELD_DISPLAY = "record_userdisplay";
	// 操作设备
	public final static String FIELD_DEVICE = "record_device";
	// 操作系统
	public final static String FIELD_OS = "record_os";
	// 操作时IP地址
	public final static String FIELD_IP = "record_ip";
	// 操作时时间
	public final static String FIELD_TIME = "record_time";
	// 经度
	public final static String FIELD_LONGITUDE = "record_longitude";
	// 纬度
	public final static String FIELD_LATITUDE = "record_latitude";
	// 高度
	public final static String FIELD_HEIGHT = "record_height";
	// 对象名
	public final static String FIELD_OBJECT = "record_object";
	// 对象ID
	public final static String FIELD_OBJECTID = "record_objectid";
	// 操作名
	public final static String FIELD_COMMAND = "record_command";
	// 客户端
	public final static String FIELD_CLIENT = "record_client";
	// 跟踪内容
	public final static String FIELD_CHANGED = "record_changed";

	// 一次记录类型
	public static final int RECORD_ONCE = 1;
	// 用户一次记录
	public static final int RECORD_USERONCE = RECORD_ONCE << 4;
	// 全部记录
	public static final int RECORD_ALL = RECORD_ONCE << 7;

	public static final String COMMAND_OFFEN = "offen";

	long objectId;       // 操作的对象ID
	String objectName;   // 操作的对象名称
	String commandName;  // 操作名称
	long userId;         // 操作者ID
	String userDisplay;  // 操作者显示名
	User user;           // 操作者
	private long deviceId; // 设备Id
	private ApplicationDevice device; // 设备
	long ip;	         // IP地址
	long time;	         // 时间
	String remark;	     // 说明
	double longitude;    // 经度
	double latitude;     // 纬度
	int height;          // 高度
	String os;           // 操作系统
	private long clientId; // 客户Id
	private Client client; // 客户
	private String changed; // 跟踪属性

	/**
	 * Creates info.
	 * 
	 * @param info
	 *            Information.
	 */
	public ObjectRecord(StringHash info) {
		super(info);
		// setInfo is called here so the record's own fields are read from info.
		setInfo(info);
	}

	/**
	 * Sets information.
	 * 
	 * @param info
	 *            Information.
	 */
	@Override
	public void setInfo(StringHash info) {
		// Null info leaves all record fields as they were.
		super.setInfo(info);
		if (info == null)
			return;

		setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
		setUserDisplay(info.get(FIELD_DISPLAY));
		setApplicationDeviceId(DataUtility.StringToLong(info.get(FIELD_DEVICE)));
		setIp(DataUtility.StringToLong(info.get(FIELD_IP)));
		setTime(DataUtility.StringToLong(info.get(FIELD_TIME)));
		setLongitude(DataUtility.StringToDouble(info.get(FIELD_LONGITUDE)));
		setLatitude(DataUtility.StringToDouble(info.get(FIELD_LATITUDE)));
		setHeight(DataUtility.StringToInt(info.get(FIELD_HEIGHT)));
		setOS(info.get(FIELD_OS));
		setRemark(info.get(FIELD_REMARK));
		setObjectName(info.get(FIELD_OBJECT));
		setObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));
		setCommandName(info.get(FIELD_COMMAND));
		setClientId(DataUtility.StringToLong(info.get(FIELD_CLIENT)));
		setChanged(info.get(FIELD_CHANGED));
	}

	/**
	 * Gets information.
	 */
	@Override
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if (info != null) {
			info.put(FIELD_USER, getUserId());
			info.put(FIELD_DISPLAY, getUserDisplay());
			info.put(FIELD_DEVICE, getApplicationDeviceId());
			info.put(FIELD_IP, getIp());
			info.put(FIELD_TIME, getTime());
			info.put(FIELD_LONGITUDE, getLongitude());
			info.put(FIELD_LATITUDE, getLatitude());
			info.put(FIELD_HEIGHT, getHeight());
			info.put(FIELD_OS, getOS());
			info.put(FIELD_REMARK, getRemark());
			info.put(FIELD_OBJECT, getObjectName());
			info.put(FIELD_OBJECTID, getObjectId());
			info.put(FIELD_COMMAND, getCommandName());
			info.put(FIELD_CLIENT, getClientId());
			info.put(FIELD_CHANGED, getChanged());
		}
		return info;
	}

	/**
	 * Sets id.
	 * 
	 * @param id
	 *            ID.
	 */
	@Override
	public void setId(long id) {
		// A new id clears the cached user and client so they reload. It also clears objectName,
		// which must be set again afterwards.
		super.setId(id);
		objectName = null;
		user = null;
		client = null;
	}

	/**
	 * Gets object name.
	 * 
	 * @return Object name.
	 */
	@Override
	public String getObjectName() {
		return objectName;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Gets role right of user to this object.
	 * 
	 * @param host
	 *            Host.
	 * @param user
	 *            User.
	 * @return Right.
	 */
	@Override
	protected int _getSystemRoleRight(Host host, User user) {
		// The comptroller role gets full right 255 on every record. The operator who made the
		// record gets 3, and everyone else gets 0.
		int right = 0;
		if (user != null) {
			if (user.isComptrollerRole()) {
				right = 255;
			} else {
				if (user.getId() == getUserId()) {
					right = 3;
				}
			}
		}
		return right;
	}

	/**
	 * Gets role right.
	 * 
	 * @param host
	 *            Host.
	 * @param user
	 *            User.
	 * @return Right.
	 */
	@Override
	protected int _getRight(Host host, User user) {
		int right = 0;

		// Needs a live host and a normal user; only the record's own operator gets right 3.
		if (host != null && host.isAlive() && user != null && user.isNormalUser(host)) {
			if (user.getId() == this.getUserId()) {
				right = 3;
			}
		}
		return right;
	}

	/**
	 * Gets object id.
	 * 
	 * @return Object id.
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * Sets object id.
	 * 
	 * @param objectId
	 *            Object id.
	 */
	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	/**
	 * Gets user id.
	 * 
	 * @return User id.
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * Sets userId.
	 * 
	 * @param userId
	 *            UserId.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
		// Drops the cached user so getUser loads the one for the new id.
		this.user = null;
	}

	/**
	 * Gets user.
	 * 
	 * @param host
	 *            host.
	 * @return User.
	 */
	public User getUser(Host host) {
		// Loaded once and cached until the id changes. A null result is retried on the next call.
		if (this.user == null) {
			this.user = User.GetUser(host, this.getUserId());
		}
		return this.user;
	}

	/**
	 * Gets command name.
	 * 
	 * @return Command name.
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * Sets command name.
	 * 
	 * @param commandName
	 *            Command name.
	 */
	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * Gets ip.
	 * 
	 * @return IP.
	 */
	public long getIp() {
		return ip;
	}

	/**
	 * Sets ip.
	 * 
	 * @param ip
	 *            IP.
	 */
	public void setIp(long ip) {
		this.ip = ip;
	}

	/**
	 * Gets time.
	 * 
	 * @return Time.
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Sets time.
	 * 
	 * @param time
	 *            Time.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Gets remark.
	 * 
	 * @return remark.
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * Sets remark.
	 * 
	 * @param remark
	 *            command call remark.
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Gets user display.
	 * 
	 * @return User display.
	 */
	public String getUserDisplay() {
		return userDisplay;
	}

	/**
	 * Sets user display.
	 * 
	 * @param userDisplay
	 *            User display.
	 */
	public void setUserDisplay(String userDisplay) {
		this.userDisplay = userDisplay;
	}

	/**
	 * Gets device id.
	 * 
	 * @return Device id.
	 */
	public long getApplicationDeviceId() {
		return deviceId;
	}

	/**
	 * Sets device id.
	 * 
	 * @param deviceId
	 *            device id.
	 */
	public void setApplicationDeviceId(long deviceId) {
		this.deviceId = deviceId;
		// Drops the cached device so the next lookup uses the new id.
		this.device = null;
	}

	/**
	 * Gets device.
	 * 
	 * @param host
	 *            host.
	 * @return Device.
	 */
	public ApplicationDevice getApplicationDevice(Host host) {
		if (this.device == null) {
			this.device = ApplicationDevice.GetDevice(host, this.getApplicationDeviceId());
		}
		return this.device;
	}

	/**
	 * Gets longitude.
	 * 
	 * @return longitude.
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Sets longitude.
	 * 
	 * @param longitude
	 *            longitude.
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Gets latitude.
	 * 
	 * @return latitude.
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Sets latitude.
	 * 
	 * @param latitude
	 *            latitude.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Gets height.
	 * 
	 * @return height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Sets object name.
	 * 
	 * @param objectName
	 *            object name.
	 */
	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * Gets os.
	 * 
	 * @return os.
	 */
	public String getOS() {
		return os;
	}

	/**
	 * Sets os.
	 * 
	 * @param os
	 *            os.
	 */
	public void setOS(String os) {
		this.os = os;
	}

	/**
	 * Gets client id.
	 * 
	 * @return client id.
	 */
	public long getClientId() {
		return clientId;
	}

	/**
	 * Sets client id.
	 * 
	 * @param clientId
	 *            client id.
	 */
	public void setClientId(long clientId) {
		this.clientId = clientId;
		// Drops the cached client so getClient loads the one for the new id.
		this.client = null;
	}

	/**
	 * Gets client.
	 * 
	 * @param host
	 *            host.
	 * @return client.
	 */
	public Client getClient(Host host) {
		if (this.client == null) {
			this.client = Client.GetClient(host, this.getClientId());
		}
		return this.client;
	}

	/**
	 * Sets changed.
	 * 
	 * @param changed
	 *            changed.
	 */
	public void setChanged(String changed) {
		this.changed = changed;
	}

	/**
	 * Gets changed.
	 * 
	 * @return changed.
	 */
	public String getChanged() {
		return changed;
	}

	/**
	 * Add record.
	 * 
	 * @param host
	 *            Host.
	 * @param info
	 *            Information.
	 * @return ID.
	 */
	public static long AddRecord(Host host, StringHash info) {
		// Returns 0 when nothing is added: no host, no info or no record schema.
		if (host == null || info == null)
			return 0;
		TObject tobject = host.getObject(OBJECT);
		if (tobject == null)
			return 0;

		// 获取当前用户
		User user = host.getUser();
		// Values the caller already put in info are kept. Only absent keys are filled from the
		// current user and host, and this applies to every default below.
		if (user != null) {
			if (!info.containsKey(FIELD_USER)) {
				info.put(FIELD_USER, user.getId());// 用户
			}
			if (!info.containsKey(FIELD_DISPLAY)) {
				info.put(FIELD_DISPLAY, user.getName());// 用户名
			}
		} else {
			// Without a user, the display name comes from the locale string "message.anonymous",
			// or the literal "anonymous" when no locale manager exists.
			if (!info.containsKey(FIELD_DISPLAY)) {
				String display = null;

				LocaleManager localeManager = host.getLocaleManager();
				if (localeManager != null) {
					display = localeManager.getString("message.anonymous");
				} else {
					display = "anonymous";
				}

				info.put(FIELD_DISPLAY, display);// 用户名
			}
		}

		Property nameProperty = tobject.getProperty(ObjectRecord.FIELD_NAME);
		// The name is cut to the schema's max length. A max length of 0 or less leaves it
		// untouched.
		if (nameProperty != null && nameProperty.getMaxlength() > 0) {
			info.put(FIELD_NAME, DataUtility.GetSubstring(info.get(FIELD_NAME), nameProperty.getMaxlength()));	// 名称
		}

		if (!info.containsKey(FIELD_OS)) {
			info.put(FIELD_OS, host.getClientOs());// 操作系统
		}
		if (!info.containsKey(FIELD_IP)) {
			info.put(FIELD_IP, host.getClientIp());// IP地址
		}
		if (!info.containsKey(FIELD_LONGITUDE)) {
			info.put(FIELD_LONGITUDE, host.getLongitude());// 经度
		}
		if (!info.containsKey(FIELD_LATITUDE)) {
			info.put(FIELD_LATITUDE, host.getLatitude());// 纬度
		}
		if (!info.containsKey(FIELD_HEIGHT)) {
			info.put(FIELD_HEIGHT, host.getHeight());// 高度
		}
		// The client is filled only when credentials exist; otherwise the key stays absent.
		if (!info.containsKey(FIELD_CLIENT)) {
			Credentials credentials = host.getCredentials();
			if (credentials != null) {
				info.put(FIELD_CLIENT, credentials.getClientId());// 客户端
			}
		}

		Property remarkProperty = tobject.getProperty(ObjectRecord.FIELD_REMARK);
		// The remark is limited the same way as the name.
		if (remarkProperty != null && remarkProperty.getMaxlength() > 0) {
			info.put(FIELD_REMARK, DataUtility.GetSubstring(info.get(FIELD_REMARK), remarkProperty.getMaxlength()));	// 说明
		}

		// Returns the id that addInfo assigns to the new record.
		return host.addInfo(tobject, info);
	}

}
