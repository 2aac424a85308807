/*
 * Controls access to and editing of registered application devices, and issues their access
 * tokens. Permission hooks combine the command name, the request parameters and the host
 * credentials to grant bit flags: 1 for normal users, 4 for device-side requests, 8 for reset or
 * bind, and a read bit. Add and update requests pass through checkInfo, which validates the device
 * identifier, rejects duplicates and fills in derived fields before setInfo saves them and logs
 * the device out. Device-side requests find their record by token in getObjectId, which also
 * rotates expired tokens. resetToken leaves a token in a host parameter that the next getObjectId
 * call takes, keeping state between calls on the same host.
 */
package net.milalin.application;

import java.util.Objects;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.AuthCredentials;
import net.milalin.system.Authority;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.HostManager;
import net.milalin.system.MessageListener;
import net.milalin.system.Token;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.OpUtility;
import net.milalin.util.StringHash;

public class ApplicationDeviceOp extends ObjectOp
{
	/** 有效期天数，默认七天 */
	private static final String PARA_TOKEN_SURVIVAL = "token_survival";
	
	/**
	 * Request parameter parsed as a boolean by isBind; true means bind, anything else means
	 * unbind.
	 */
	public static final String PARA_BIND = "bind";
	/**
	 * Security password field, checked on unbind and hidden from device clients on bind.
	 */
	public static final String FIELD_PWD = "application_device_pwd";
	
	public static final String COMMAND_BIND = "bind";
	public static final String COMMAND_RESET = "reset";
	
	/**
	 * Host parameter key: resetToken stores a Token here, and getObjectId takes it and removes it
	 * once a device matches.
	 */
	private static final String KEY_TEMP_TOKEN = "temp-token";
	
	public ApplicationDeviceOp(Host host)
	{
		super(host);
	}
	
	public ApplicationDeviceOp(String tokenCode, String clientIp, MessageListener listener)
	{
		super(tokenCode, clientIp, listener);
	}
	
	public ApplicationDeviceOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener)
	{
		super(tokenCode, clientIp, parameters, listener);
	}
	
	@Override
	protected int _getSystemRoleRight()
	{
		int right = 0;
		// Reset gets its rights from getResetRight alone, so a reset request never receives the
		// auditor rights below.
		if(COMMAND_RESET.equals(getCommandName()))
		{
			// 重置Token操作
			right = getResetRight();
		}
		else if(!isApplicationDevice())
		{
			User user = getUser();
			if((user != null) && user.isMilaLinUser(getHost()) && user.isAuditorRole())
			{
				// 可以浏览所有的数据
				right = 251;
			}
		}
		return right;
	}
	
	@Override
	protected int _getRight()
	{
		int right = 0;
		if(COMMAND_RESET.equals(getCommandName()))
		{
			// 重置Token操作
			right = getResetRight();
		}
		else
		{
			if(isApplicationDevice())
			{
				User user = getUser();
				if((user != null) && user.isMilaLinUser(getHost()) && user.isNormalUser(getHost()))
				{
					// 注册设备的普通用户
					right |= 1;
				}
			}
			else
			{
				User user = getUser();
				if((user != null) && user.isMilaLinUser(getHost()) && user.isNormalUser(getHost()))
				{
					// 客户端的普通用户
					right |= 1;
				}
			}
			String flag = getParameterValue("application_device_flag");
			String code = getParameterValue("application_device_code");
			// Bit 4 needs a non-empty flag and code plus the application identity parameters, and
			// it is cleared otherwise so that no earlier value can leak through.
			if((flag != null) && (!flag.isEmpty()) &&
				(code != null) && (!code.isEmpty()) &&
				(isDeviceOperate()))
			{
				// 只有设备端接口(isDeviceOperate)才有此权限
				right |= 4;
			}
			else
				right &= ~4;
		}
		return right;
	}
	
	private int getResetRight()
	{
		int right = 0;
		
		// 重置Token操作，只能是注册设备
		String idname = getParameterValue("application_idname");
		long version = DataUtility.StringToLong(getParameterValue("application_version"));
		String os = getParameterValue("application_os");
		// Only an application found by name, version and OS that is in use or released can reset.
		// Otherwise the result stays 0.
		Application application = Application.GetApplication(getHost(), idname, version, os);
		if((application != null) && (application.isUseApplication() || application.isReleaseApplication()))
		{
			String flag = getParameterValue("application_device_flag");
			String ostype = getParameterValue("application_device_ostype");
			// The flag test ignores case but the OS test does not: flag "uuid" with ostype
			// "Android" gives 8, while ostype "android" gives 0.
			if((flag != null) && (!flag.isEmpty()) &&
				(ostype != null) && (!ostype.isEmpty()) &&
				(flag.equalsIgnoreCase("UUID")) && (ostype.equals("Android")))
				right = 8;
		}
		return right;
	}
	
	@Override
	protected int _getIdRight()
	{
		// 32768 is a sentinel meaning no decision here. It survives only for commands other than
		// read and bind, or a read that is not device-side, and then the superclass decides.
		int right = 32768;
		if("read".equals(getCommandName()))
		{
			// 读取数据，如果是设备端，则验证是否属于他的数据
			if(isDeviceOperate())
				right = 2;
		}
		else if(COMMAND_BIND.equals(getCommandName()))
		{
			// 绑定操作
			right = getBindRight();
		}
		if(right == 32768)
			right = super._getIdRight();
		return right;
	}
	
	private int getBindRight()
	{
		int right = 0;
		
		ApplicationDevice device = getApplicationDevice(getObjectInfo());
		User user = getUser();
		if((device != null) && (user != null))
		{
			// System-role users may bind only from a non-device client and only if they are also
			// normal users and auditors. Device ownership is not checked on this path.
			if(user.isSystemRole())
			{
				if((!isApplicationDevice()) && user.isNormalUser(getHost()) && user.isAuditorRole())
				{
					// 可以绑定设备
					right |= 8;
				}
			}
			else if(user.isNormalUser(getHost()))
			{
				// 普通用户：只有设备所有者可以绑定
				User owner = device.getOwner(getHost());
				if(isApplicationDevice())
				{
					// A device client must present the very token stored on the record before
					// ownership is considered, so one device cannot bind another.
					Token deviceToken = device.getToken();
					if((deviceToken != null) && deviceToken.equals(this.getApplicationDeviceToken()))
					{
						if(owner != null)
						{
							if(owner.getId() == user.getId())
							{
								// 当前设备绑定的用户是登录的用户，可以绑定
								right |= 8;
							}
						}
						else
						{
							if(isBind())
								// 当前设备没有绑定用户，并且是绑定设备，可以绑定
								right |= 8;
						}
					}
				}
				else if((owner != null) && (owner.getId() == user.getId()))
				{
					// 当前设备绑定的用户是登录的用户，可以绑定
					right |= 8;
				}
			}
		}
		
		return right;
	}
	
	@Override
	public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		if((originInfo == null) || (checkInfo == null))
			return null;
		String command = getCommandName();
		// Only unbind (bind command with bind=false) skips the flag and duplicate checks. Every
		// other command, including bind=true, goes through them.
		if((command != null) && (command.equals(COMMAND_BIND) && (!isBind())))
		{
			User user = getUser();
			// Auditors unbind without a password. Other users must pass the security password
			// check, and a failure rejects the whole request with null.
			if((user == null) || (!user.isAuditorRole()))
			{
				// 解绑设备
				String password = checkInfo.get(FIELD_PWD);
				boolean flag = Authority.CheckSecurityPassword(getHost(), password, getListener());
				if(!flag)
					return null;
			}
		}
		else
		{
			if(!checkFlag(originInfo, checkInfo))
			{
				// 设备标识和输入码无效
				foregroundMessage(getLocaleObjectString("message.error.flagOrCode"));
				return null;
			}
			// checkSame returns true to mean reject, which includes the case of missing flag or
			// code.
			boolean same = checkSame(originInfo, checkInfo, isAdd);
			if(same)
				return null;
		}
		
		if(checkInfo != null)
		{
			appendInfo(originInfo, checkInfo, isAdd);
			checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
		}
		
		return checkInfo;
	}
	
	private boolean checkFlag(StringHash originInfo, StringHash checkInfo)
	{
		// Values come through getInfoValue from the incoming and stored info, so an update that
		// leaves the flag unchanged is still validated.
		String type = getInfoValue("application_device_flag", checkInfo, originInfo);
		String code = getInfoValue("application_device_code", checkInfo, originInfo);
		
		if(type != null)
		{
			// IMEI needs exactly 15 decimal digits. UUID accepts any code, even a missing one. MAC
			// needs 17 characters, with '-' turned into ':' so "AA-BB-CC-DD-EE-FF" is checked as
			// "AA:BB:CC:DD:EE:FF".
			if(type.equals("IMEI"))
			{
				// 设备标识
				if((code != null) && (code.length() == 15))
				{
					if(DataUtility.IsNumber(code, 10))
						return true;
				}
			}
			else if(type.equals("UUID"))
			{
				// 设备标识
				return true;
			}
			else if(type.equals("MAC"))
			{
				if((code != null) && (code.length() == 17))
				{
					code = code.replaceAll("-", ":");
					if(DataUtility.CheckMac(code, ":"))
					{
						// 设备标识
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean checkSame(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		Condition condition = new Condition();
		String flag = getInfoValue("application_device_flag", checkInfo, originInfo);
		if((flag != null) && (!flag.isEmpty()))
		{
			String code = getInfoValue("application_device_code", checkInfo, originInfo);
			if((code != null) && (!code.isEmpty()))
			{
				condition.add("application_device_flag", flag);
				// The code is stored encoded, so the candidate is encoded the same way before it
				// is compared.
				String encode = getHost().passwordEncode(getObject(), "application_device_code", code);
				condition.add("application_device_code", encode);
				if(!isAdd)
				{
					// 更新情况，不处理当前记录
					long id = DataUtility.StringToLong(getInfoValue("application_device_id", checkInfo, originInfo));
					condition.add("application_device_id", id, 10);
				}
				// Any matching record counts as a duplicate. On update the id condition is meant
				// to keep the record itself from counting.
				int total = getHost().getTotalRecords(getObject(), condition);
				if(total > 0)
				{
					// 设备相同，不能新增改动了
					foregroundMessage(getLocaleObjectString("message.error.deviceIsExist"));
					return true;
				}
				return false;
			}
			else
				// 未填写设备标识码
				foregroundMessage(getFieldErrorString("application_device_code", "message.error.notNull"));
			return true;
		}
		else
			// 未填写设备标识类型
			foregroundMessage(getFieldErrorString("application_device_flag", "message.error.notNull"));
		return true;
	}
	
	private void appendInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		String alias = getInfoValue("application_device_alias", checkInfo, originInfo);
		if((alias == null) || (alias.isEmpty()))
		{
			String name = getInfoValue("application_device_name", checkInfo, originInfo);
			checkInfo.put("application_device_alias", name);
		}
		
		if(isAdd)
		{
			Credentials credentials = getHost().getCredentials();
			if(credentials != null)
				checkInfo.put("application_device_ip", credentials.getLoginIp());
			
			// If all token attempts collide, getRandomToken returns null and the new record is
			// saved without token fields.
			Token token = getRandomToken();
			if(token != null)
			{
				checkInfo.put("application_device_token", token.getTokenCode());
				checkInfo.put("application_device_tokenSecret", token.getTokenSecret());
				checkInfo.put("application_device_tokenTime", getHost().currentTimeMillis());
			}
		}
		else
		{
			// On update, only a reset command regenerates the token. Other updates keep the
			// existing one.
			if(COMMAND_RESET.equals(getCommandName()))
			{
				// 重置Token
				Token token = getRandomToken();
				if(token != null)
				{
					checkInfo.put("application_device_token", token.getTokenCode());
					checkInfo.put("application_device_tokenSecret", token.getTokenSecret());
					checkInfo.put("application_device_tokenTime", getHost().currentTimeMillis());
				}
			}
		}
	}
	
	@Override
	public boolean setInfo(StringHash info)
	{
		boolean flag = false;
		if(info != null)
		{
			String commandName = getCommandName();
			if((commandName != null) && (commandName.equals(COMMAND_BIND)))
			{
				ApplicationDevice device = getApplicationDevice(getObjectInfo());
				if(device != null)
				{
					if(isBind())
					{
						// 设备没有所有者时，应用设备端将当前用户设置为所有者
						if(device.getOwnerId() == 0)
						{
							if(isApplicationDevice())
							{
								User user = getUser();
								if(user != null)
									info.put("application_device_owner", user.getId());
							}
						}
					}
					else
					{
						// Unbinding clears the owner and sets status 2 in the same save.
						info.put("application_device_owner", 0L);
						info.put("application_device_status", 2);
					}
				}
			}
		}
		// Any successful save, for any command, is followed by logging the device out, which ends
		// sessions that hold the old token or owner.
		flag = super.setInfo(info);
		if(flag)
			logoutDevice();
		return flag;
	}
	
	private void logoutDevice()
	{
		ApplicationDevice device = getApplicationDevice(getObjectInfo());
		if(device == null)
			return;
		HostManager hostManager = getHostManager();
		if(hostManager != null)
		{
			Credentials credentials = getHost().getCredentials();
			// Logout runs only when the host has credentials, even though they are not passed to
			// systemLogout.
			if(credentials != null)
				hostManager.systemLogout(device, getListener());
		}
	}
	
	private Token getRandomToken()
	{
		// Up to five random 16/16 tokens are tried. A candidate is accepted only if its encoded
		// code matches neither the token column nor the secret column of any record.
		for(int times = 0; times < 5; times++)
		{
			Token token = HostManager.GetRandomToken(16, 16);
			if(token != null)
			{
				Condition condition = new Condition();
				
				StringBuilder sql = new StringBuilder();
				// The token is encoded with the same field key used for device codes.
				String encodeTokenCode = getHost().passwordEncode(getObject(), "application_device_code", token.getTokenCode());
				sql.append("application_device_token").append("='").append(encodeTokenCode).append("'");
				sql.append(" OR ");
				sql.append("application_device_tokenSecret").append("='").append(encodeTokenCode).append("'");
				condition.addCommand(sql.toString());
				
				int total = getHost().getTotalRecords(getObject(), condition);
				if(total <= 0)
					return token;
			}
		}
		return null;
	}
	
	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para)
	{
		Condition condition = new Condition();
		if(condition != null)
		{
			User user = getUser();
			if(user != null)
			{
				// Non-auditors, and auditors asking for their own devices, see only devices they
				// own. Auditors otherwise get an empty condition and see every device.
				if(isMy() || (!user.isAuditorRole()))
					// 添加筛选项，只查看当前用户下的
					condition.add("application_device_owner", user.getId());
			}
			else
				// 无权查看
				condition.add("application_device_id", 0L);
		}
		return condition;
	}
	
	@Override
	public Unit[] getItemUnits()
	{
		// The first computed unit list is cached in items and returned on every later call,
		// whatever the command is then.
		if(items != null)
			return items;
		
		items = super.getItemUnits();
		String commandName = getCommandName();
		if((items != null) && (items.length > 0) && (commandName != null))
		{
			if(commandName.equals(COMMAND_BIND))
				items = checkBindUnits(items);
			else if (commandName.equals("read"))
				items = getReadItemUnits(items);
		}
		return items;
	}
	
	private Unit[] checkBindUnits(Unit[] items)
	{
		if(isBind())
		{
			if(isApplicationDevice())
			{
				// 应用设备端不需要填写密码
				String[] invalid = {FIELD_PWD};
				items = OpUtility.RemoveInvalidUnits(items, invalid);
			}
		}
		else
		{
			// 解绑时不需要填写别名和状态
			String[] invalid = {"application_device_alias", "application_device_status"};
			items = OpUtility.RemoveInvalidUnits(items, invalid);
		}
		return items;
	}
	
	private Unit[] getReadItemUnits(Unit[] units)
	{
		boolean token = false;
		Host host = getHost();
		if(host != null)
		{
			Credentials credentials = host.getCredentials();
			// A device login sees token fields only for its own record. Device credentials that
			// belong to another record never reach the isDeviceOperate branch, so their fields
			// stay hidden.
			if(credentials != null && credentials.isApplicationDevice() && (credentials instanceof AuthCredentials))
			{
				ApplicationDevice ad = ((AuthCredentials) credentials).getApplicationDevice();
				if(ad != null && ad.getId() == getObjectId())
				{
					// 应用设备登录
					token = true;
				}
			}
			else if(isDeviceOperate())
			{
				token = true;
			}
		}
		if(!token)
		{
			String[] invalid = {"application_device_token", "application_device_tokenSecret"};
			units = OpUtility.RemoveInvalidUnits(units, invalid);
		}
		return units;
	}
	
	@Override
	protected Field getField(TObject tobject, StringHash info, Unit unit, boolean detail)
	{
		Field field = super.getField(tobject, info, unit, detail);
		if(field != null && (Objects.equals(field.getName(), "application_device_flag")
			|| Objects.equals(field.getName(), "application_device_code")
			|| Objects.equals(field.getName(), "application_device_ostype")
			|| Objects.equals(field.getName(), "application_device_osversion")))
		{
			String value = field.getValue();
			// Empty identifier and OS fields are shown as a localized unknown label rather than
			// blank.
			if(value == null || value.isEmpty())
			{
				// 未知
				field.setShow(getLocaleObjectString("message.unknown"));
			}
		}
		return field;
	}
	
	@Override
	public ObjectStructure getStructure(StringHash info)
	{
		if(info != null)
			return new ApplicationDevice(info);
		else
			return null;
	}
	
	public ApplicationDevice getApplicationDevice(StringHash info)
	{
		if(info != null)
			return new ApplicationDevice(info);
		else
			return null;
	}
	
	@Override
	public String getObjectName()
	{
		return "ApplicationDevice";
	}
	
	@Override
	public long getObjectId()
	{
		// objectId is cached, so the lookup, and any token rotation, happens at most once per
		// instance unless no device is found.
		if(objectId != 0)
			return objectId;
		if(isDeviceOperate())
		{
			String deviceToken = getParameterValue("application_device_token");
			String deviceEncode = getParameterValue("application_device_code");
			Token tempToken = (Token) getHost().getParameter(KEY_TEMP_TOKEN);
			ApplicationDevice device = null;
			// A pending temporary token from resetToken switches to a lookup through that token.
			// Otherwise the request's token and code are used.
			if(tempToken != null)
				device = ApplicationDevice.GetTempTokenDevice(getHost(), deviceToken, deviceEncode, tempToken);
			else
				device = ApplicationDevice.GetTokenDevice(getHost(), deviceToken, deviceEncode);
			if(device != null)
			{
				boolean update = false;
				if(tempToken != null)
				{
					// 重置Token，根据上一次的Token获取设备信息，如果有设备信息，就更新Token
					update = true;
					getHost().removeParameter(KEY_TEMP_TOKEN);
				}
				else
				{
					// Survival is given in days and converted to milliseconds, so "3" gives
					// 259200000. A value that is missing, zero or negative falls back to the
					// default.
					long survival = DataUtility.StringToLong(getParameterValue(PARA_TOKEN_SURVIVAL)) * 86400000L;
					if(survival <= 0)
						// 默认7天
						survival = 604800000L;
					long now = getHost().currentTimeMillis();
					// Example: a token issued at time T with 3 days of survival is rotated by the
					// first request after T+259200000.
					if(now > (device.getTokenTime() + survival))
						// 有效期超时，根据当前用户设备端的请求，重置Token
						update = true;
				}
				if(update)
				{
					// If no unique token is found, or the save fails, the device keeps its old
					// token and is still returned with the old values.
					Token token = getRandomToken();
					if(token != null)
					{
						long now = getHost().currentTimeMillis();
						
						StringHash editInfo = new StringHash();
						editInfo.put("application_device_token", token.getTokenCode());
						editInfo.put("application_device_tokenSecret", token.getTokenSecret());
						editInfo.put("application_device_tokenTime", now);
						
						boolean flag = getHost().setInfo(getObject(), device.getId(), editInfo);
						if(flag)
						{
							// 重置
							device.setTokenCode(token.getTokenCode());
							device.setTokenSecret(token.getTokenSecret());
							device.setTokenTime(now);
						}
					}
				}
				
				// objectInfo is filled from the device here, so a later getObjectInfo reuses it
				// and skips verifyDevice for device-side lookups.
				objectId = device.getId();
				objectInfo = device.getInfo();
			}
		}
		else
			objectId = super.getObjectId();
		return objectId;
	}
	
	@Override
	public StringHash getObjectInfo()
	{
		if(objectInfo != null)
			return objectInfo;
		objectInfo = super.getObjectInfo();
		if(objectInfo != null)
		{
			String commandName = getCommandName();
			// 设备端获取自身的信息，需要校验设备系统版本号是否修改了
			if((commandName != null) && (commandName.equals("read")) && isApplicationDevice())
				objectInfo = verifyDevice(objectInfo);
		}
		return objectInfo;
	}
	
	private StringHash verifyDevice(StringHash info)
	{
		String osVersion = getParameterValue("application_device_osversion");
		if((osVersion != null) && (!osVersion.isEmpty()))
		{
			ApplicationDevice device = new ApplicationDevice(info);
			if(!osVersion.equals(device.getOSVersion()))
			{
				StringHash newInfo = new StringHash();
				newInfo.put("application_device_osversion", osVersion);
				// Only the OS version is written, and the cached info changes only if the save
				// succeeded.
				boolean flag = getHost().setInfo(getObject(), device.getId(), newInfo);
				if(flag)
					info.put("application_device_osversion", osVersion);
			}
		}
		return info;
	}
	
	public Token resetToken()
	{
		Token token = getRandomToken();
		// The token is only stored here, not saved to the record. The next getObjectId call on
		// this host uses it to find the device and then rotates the token.
		if(token != null)
			getHost().setParameter(KEY_TEMP_TOKEN, token);
		return token;
	}
	
	public boolean isApplicationDevice()
	{
		boolean device = false;
		Credentials credentials = getHost().getCredentials();
		if(credentials != null)
			device = credentials.isApplicationDevice();
		return device;
	}
	
	public Token getApplicationDeviceToken()
	{
		Token token = null;
		Credentials credentials = getHost().getCredentials();
		if(credentials != null)
			token = credentials.getApplicationDeviceToken();
		return token;
	}
	
	private boolean isBind()
	{
		return DataUtility.StringToBoolean(getParameterValue(PARA_BIND));
	}
	
	private boolean isDeviceOperate()
	{
		// 请求带有应用标识、版本和系统时视为设备端发出
		String idname = getParameterValue("application_idname");
		// idname and os may be empty strings and still pass, but version must parse to more than
		// zero.
		if(idname != null)
		{
			long version = DataUtility.StringToLong(getParameterValue("application_version"));
			if(version > 0)
			{
				String os = getParameterValue("application_os");
				if(os != null)
					return true;
			}
		}
		return false;
	}
}
