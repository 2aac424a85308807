/*
 * Manages records of the Authority table: it decides who may create, list, update or delete
 * records of the mobile, email, identity, password and other types, checks submitted values per
 * type, and stores them through the ObjectOp base class. The request context (current user, owner
 * user, client, category, type, object id and object info) is resolved lazily from request
 * parameters and cached in fields, so getType, getOwner and getClient feed the right checks that
 * run before checkInfo, addInfo and setInfo. After a save, account auth flags and LDAP entries are
 * synchronized and an activation SMS or email is produced; active() later consumes the activation
 * code. Static helpers send platform mail through a configured SMTP server, falling back to a
 * background thread that delivers straight to the recipient domain's MX hosts.
 */
package net.milalin.system;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import net.milalin.database.Condition;
import net.milalin.message.MessageRecordOp;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.protocol.ldap.AccountLDAP;
import net.milalin.remoting.Field;
import net.milalin.resource.Device;
import net.milalin.util.DataUtility;
import net.milalin.util.OpUtility;
import net.milalin.util.StringHash;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * 授权表操作服务类，负责对授权表数据记录的操作服务，包括添加，删除，修改，查询和发送短信等
 */
public class AuthorityOp extends ObjectOp
{

	/**
	 * 操作命令：激活
	 */
	public static final String COMMAND_ACTIVE = "active";

	/**
	 * 操作命令：重设密码(忘记密码)
	 */
	public static final String COMMAND_RESET = "reset";

	/**
	 * 操作命令：绑定身份
	 */
	public static final String COMMAND_IDENTITY = "identity";

	/**
	 * 操作命令：绑定密码
	 */
	public static final String COMMAND_PASSWORD = "password";

	/**
	 * 参数名称：激活码
	 */
	public static final String PARA_ACTIVE = "active";

	//系统参数名称
	/**
	 * 系统参数名称：邮件和短信激活网站的域名目录
	 */
	public static final String PARA_DOMAIN = "domain";

	/**
	 * 系统参数名称：邮件和短信激活网站的页面地址
	 */
	public static final String PARA_ACTIVE_URL = "active-url";

	/**
	 * 系统参数名称：密码重设网站的页面地址
	 */
	public static final String PARA_RESET_URL = "reset-url";

	/**
	 * 系统参数名称：是否分配令牌标识号
	 */
	public static final String PARA_ALLOCATE = "allocate";

	/**
	 * 系统参数名称：密码有效期（以30天为单位）
	 */
	public static final String PARA_PASSWORD_TERM = "password_term";

	/**
	 * 系统参数名称：密码最小长度
	 */
	public static final String PARA_PASSWORD_MIN_SIZE = "password_min_size";

	/**
	 * 系统参数名称：密码最大长度
	 */
	public static final String PARA_PASSWORD_MAX_SIZE = "password_max_size";

	/**
	 * 系统参数名称：密码新旧最小差异字符数
	 */
	public static final String PARA_PASSWORD_DIFF_COUNT = "password_diff_count";

	/**
	 * 系统参数名称：管理密码的类别
	 */
	public static final String PARA_PASSWORD_TYPE = "password-type";

	/**
	 * 系统参数值：账号登录密码
	 */
	public static final int PASSWORD_TYPE_LOGIN = 1;

	/**
	 * 系统参数值：独立安全密码
	 */
	public static final int PASSWORD_TYPE_SAFE = 2;

	/**
	 * 系统参数名称：安全密码令牌
	 */
	public static final String PARA_PASSWORD_TOKEN = "password-token";

	/**
	 * 系统参数名称：是否唯一的授权记录
	 */
	public static final String PARA_UNIQUE = "unique";

	//字段名称
	/**
	 * 字段名称：旧密码
	 */
	public static final String FIELD_PASSWORD = "authority_password";

	/**
	 * 字段名称：新标识号
	 */
	public static final String FIELD_NEW = "authority_new";

	/**
	 * 字段名称：确认密码
	 */
	public static final String FIELD_CONFIRM = "authority_confirm";

	/**
	 * 用户数据映像
	 */
	private User owner;

	/**
	 * 客户端数据映像
	 */
	private Client client;

	/**
	 * 授权记录类别
	 */
	private int category;

	/**
	 * 授权记录类别标识号
	 */
	private int type;

	/**
	 * 构造方法
	 * @param host 服务器核心单元引用
	 */
	public AuthorityOp(Host host)
	{
		// Only the host reference is passed on; parameters and the command are set afterwards with
		// setParameters and setCommand, as getIdentityMobileId does with its nested instance.
		super(host);
	}

	/**
	 * 构造方法
	 * @param tokenCode		用户权限令牌标识号
	 * @param clientIp		客户端地址
	 * @param messListener	消息接口		
	 */
	public AuthorityOp(String tokenCode, String clientIp, MessageListener messListener)
	{
		super(tokenCode, clientIp, messListener);
	}

	/**
	 * 构造方法
	 * @param tokenCode		用户权限令牌标识号
	 * @param clientIp		客户端地址
	 * @param paraList		参数集合	
	 * @param messListener	消息接口
	 */
	public AuthorityOp(String tokenCode, String clientIp, StringHash paraList, MessageListener messListener)
	{
		super(tokenCode, clientIp, paraList, messListener);
	}

	/**
	 * 获得对象初始化属性集合，该集合用来赋值界面。普通客户端的授权记录默认与客户端绑定；
	 * 绑定类客户端默认为绑定类型且有效；否则按授权记录类型设置默认名称。
	 */
	@Override
	public StringHash getInitInfo()
	{
		// Starts from the base defaults; when the base returns null nothing is added and null is
		// returned unchanged.
		StringHash tempList = super.getInitInfo();

		if (tempList != null)
		{
			// This local variable shadows the client field; getClient resolves the client from
			// client_id, client_token or the record type and caches it.
			Client client = getClient();
			if (client != null)
			{
				if (client.isNormalClient())
				{
					// A normal client pre-binds the new record to itself; other clients leave
					// authority_client to the base defaults.
					tempList.put("authority_client", client.getId());
				}
				if (client.isBindCategory())
				{
					// Bind-category clients preset type 143 and status 10, the status active()
					// writes on a successful activation, so this branch sets no default name.
					tempList.put("authority_type", 143);
					tempList.put("authority_status", 10);
				}
				else
				{
					// Types 2, 1 and 15 get the localized email, mobile and identity labels as the
					// default name; any other type keeps whatever name the base supplied.
					int tempType = getType();
					switch (tempType)
					{
						case 2:
							tempList.put("authority_name", getLocaleObjectString("property.authority_type.email"));
							break;

						case 1:
							tempList.put("authority_name", getLocaleObjectString("property.authority_type.mobile"));
							break;

						case 15:
							tempList.put("authority_name", getLocaleObjectString("property.authority_type.identity"));
							break;
					}
				}
			}

			// getOwner can fall back to the current user, so the owner id is filled even when no
			// user_id parameter was given.
			User user = getOwner();
			if (user != null)
			{
				tempList.put("authority_user", user.getId());
			}
		}

		return tempList;
	}

	/**
	 * 获得当前用户的系统部门级权力
	 * <table>
	 * <caption>系统部门级权力</caption>
	 * <tr>
	 * <td>值</td>
	 * <td>说明</td>
	 * </tr>
	 * <tr>
	 * <td>0x00</td>
	 * <td>无权力</td>
	 * </tr>
	 * <tr>
	 * <td>0xff</td>
	 * <td>全部权力</td>
	 * </tr>
	 * </table>
	 */
	@Override
	protected int _getSystemRoleRight()
	{
		// Gives 0xff only to a user with the user-manager role; a missing user, as in a request
		// with no login and no password token, gets 0.
		int right = 0;

		User user = getUser();

		if (user != null)
		{
			if (user.isUserManagerRole())
			{
				right = 0xff;
			}
		}

		return right;
	}

	/**
	 * 获得部门级操作权力，包括：新增，查询。
	 * @return	部门级操作权力
	 * <table>
	 * <caption>部门级操作权力</caption>
	 * <tr>
	 * <td>值</td>
	 * <td>说明</td>
	 * </tr>
	 * <tr>
	 * <td>0x00</td>
	 * <td>无权力</td>
	 * </tr>
	 * <tr>
	 * <td>0x01</td>
	 * <td>读取权力</td>
	 * </tr>
	 * <tr>
	 * <td>0x04</td>
	 * <td>新增权力</td>
	 * </tr>
	 * </table>
	 */
	@Override
	protected int _getRight()
	{
		// The bits are OR-ed together, so a user who may both create and list gets 0x04 | 0x01 =
		// 0x05, and one who may do neither gets 0.
		int right = 0;

		User user = getUser();
		User owner = getOwner();

		if (haveCreateRight(user, owner))
		{
			right |= 0x04;
		}

		if (haveListRight(user, owner))
		{
			right |= 0x01;
		}

		return right;
	}

	/**
	 * 是否具有新增权力，具有新增权力的情形如下： 1）当前命令是绑定安全身份，类型为手机、电子邮箱或身份证，依附用户是普通用户或注册用户，且当前用户与依附用户相同（当前用户不存在时依附用户须为注册用户）；身份证类型只允许存在一个；
	 * 2）当前命令是绑定安全密码，且依附用户与当前用户一致，且当前用户是普通用户或注册用户； 3）其他命令下，系统类型的授权记录要求当前用户为普通用户且与依附用户一致。
	 * @param user 当前用户
	 * @param owner 依附用户
	 * @return 如果具有新增的权力，返回真；否则返回假
	 */
	private boolean haveCreateRight(User user, User owner)
	{
		boolean tempRight = false;

		// getType reads authority_type from the parameters and, when that is 0, from the current
		// record, then caches it.
		int tempType = getType();

		if (COMMAND_IDENTITY.equals(getCommandName()))
		{
			// Under the identity command the type must be 1, 2 or 15, and the owner must be a user
			// for which isNormalUser or isApplyUser holds on this host.
			if ((tempType == 1 || tempType == 2 || tempType == 15) && owner != null
					&& (owner.isNormalUser(getHost()) || owner.isApplyUser(getHost())))
			{
				// With a logged-in user, only the owner themself may bind; with no user, only an
				// owner for which isApplyUser holds may.
				if (user != null)
				{
					if (user.getId() == owner.getId())
					{
						tempRight = true;
					}
				}
				else
				{
					if (owner.isApplyUser(getHost()))
					{
						tempRight = true;
					}
				}

				// Type 15 records are limited to one per owner: when IdentityIsExist finds one, a
				// message is shown and the right granted above is withdrawn.
				if (tempRight && tempType == 15 && IdentityIsExist(owner))
				{
					foregroundMessage(getLocaleObjectString("message.error.multiIdentityIsInvalid"));
					tempRight = false;
				}
			}
		}
		else if (COMMAND_PASSWORD.equals(getCommandName()))
		{
			// The password command needs type 160 and a logged-in normal or apply user acting on
			// their own owner record.
			if (tempType == 160 && user != null && owner != null && user.getId() == owner.getId()
					&& (user.isNormalUser(getHost()) || user.isApplyUser(getHost())))
			{
				tempRight = true;
			}
		}
		else
		{
			// Every other command only allows creating type 129 records, and only by a normal user
			// for themself.
			if (tempType == 129 && user != null && user.isNormalUser(getHost()) && owner != null && user.getId() == owner.getId())
			{
				tempRight = true;
			}
		}

		return tempRight;
	}

	/**
	 * 依附用户是否已经具有身份证类授权记录
	 * @param owner	依附用户
	 * @return		如果已经存在，返回真；否则返回假
	 */
	private boolean IdentityIsExist(User owner)
	{
		// Starts as true, so only a count of zero or less reports that no identity record exists.
		boolean result = true;
		Condition condition = new Condition();
		condition.add("authority_user", owner.getId());
		condition.add("authority_type", 15L);
		Credentials credentials = getHost().getCredentials();
		if (credentials != null)
		{
			// With credentials present, the lookup is limited to their client, so a type 15 record
			// kept under another client does not count.
			condition.add("authority_client", credentials.getClientId());
		}
		// One match is enough to decide, so the count is capped at 1.
		condition.setCount(1);
		int totalRecords = getHost().getTotalRecords(getObject(), condition);
		if (totalRecords <= 0)
		{
			result = false;
		}
		return result;
	}

	/**
	 * 是否具有依附用户的查询权限，具有该权力的情形如下： 1） 授权记录的类别号大于0，且当前用户与依附用户相同；
	 * 2） 类别号不大于0时，正在执行信息存在性查询，且授权记录的类型为手机、电子邮箱或身份证。
	 * @param user 当前用户
	 * @param owner 依附用户
	 * @return 如果具有查询的权力，返回真；否则返回假
	 */
	private boolean haveListRight(User user, User owner)
	{
		boolean tempRight = false;

		// getCategory comes from authority_category or, when that is not positive, from the client
		// kind: 3 for login clients and 4 for bind clients.
		int tempCategory = getCategory();

		if (tempCategory > 0)
		{
			// With a category, only the owner, being a normal or apply user, may list the records.
			if (user != null && owner != null && (user.isNormalUser(getHost()) || user.isApplyUser(getHost())) && user.getId() == owner.getId())
			{
				tempRight = true;
			}
		}
		else
		{
			// Without a category, listing is allowed only during an existence check on types 1, 2
			// or 15; getObjectCondition then adds no filters at all.
			if (isInfoExistOperate())
			{
				int tempType = getType();
				if (tempType == 1 || tempType == 2 || tempType == 15)
				{
					tempRight = true;
				}
			}
		}

		return tempRight;
	}

	/**
	 * 获得标识号操作权力。 1） 绑定身份时，未激活的手机、电子邮箱或身份证记录，当前用户为依附用户时具有删除权力（手机记录无依附用户且无当前用户时亦可）；已生效的身份证记录同样处理；
	 * 2） 绑定密码时，当前用户为依附用户则具有删除和更新权力；
	 * 3） 激活时，未激活的电子邮箱或手机记录具有删除和更新权力。
	 * @return 标识号操作权力
	 * <table>
	 * <caption>标识号操作权力</caption>
	 * <tr>
	 * <td>值</td>
	 * <td>说明</td>
	 * </tr>
	 * <tr>
	 * <td>0x00</td>
	 * <td>无权力</td>
	 * </tr>
	 * <tr>
	 * <td>0x01</td>
	 * <td>读取权力</td>
	 * </tr>
	 * <tr>
	 * <td>0x02</td>
	 * <td>更新权力</td>
	 * </tr>
	 * <tr>
	 * <td>0x08</td>
	 * <td>删除权力</td>
	 * </tr>
	 * </table>
	 */
	@Override
	protected int _getIdRight()
	{
		// getAuthority wraps the current object info; when no record is loaded the base class
		// decides the right.
		int tempRight = 0;

		Authority authority = getAuthority(getObjectInfo());

		if (authority != null)
		{
			if (COMMAND_IDENTITY.equals(getCommandName()))
			{
				// Under the identity command, a record in request state may only be deleted,
				// giving 0x08, never updated.
				if (authority.isRequestAuthority())
				{
					// A mobile record in request state can be deleted by its owner when that owner
					// is an apply or normal user, or, with no logged-in user, when it has no owner
					// yet (user id 0).
					if (authority.getType() == Authority.TYPE_MOBILE)
					{
						User user = getUser();
						if (user != null)
						{
							if (user.getId() == authority.getUserId() && (user.isApplyUser(getHost()) || user.isNormalUser(getHost())))
							{
								tempRight = 0x08;
							}
						}
						else
						{
							if (authority.getUserId() == 0)
							{
								tempRight = 0x08;
							}
						}
					}
					else if (authority.getType() == Authority.TYPE_EMAIL || authority.getType() == Authority.TYPE_IDENTITY)
					{
						User user = getUser();
						if (user != null)
						{
							if (user.getId() == authority.getUserId() && (user.isApplyUser(getHost()) || user.isNormalUser(getHost())))
							{
								tempRight = 0x08;
							}
						}
					}
				}
				else if (authority.isTempAuthority())
				{
					// A temporary record means a token has already been sent; no right is granted
					// and the user is told so.
					foregroundMessage(getLocaleObjectString("message.error.tokenHasSend"));
				}
				else if (authority.isAccessAuthority())
				{
					// An active type 15 record can be deleted by its owner; active records of
					// other types are refused with a message that another user holds them.
					if (authority.getType() == Authority.TYPE_IDENTITY)
					{
						User user = getUser();
						if (user != null)
						{
							if (user.getId() == authority.getUserId() && (user.isApplyUser(getHost()) || user.isNormalUser(getHost())))
							{
								tempRight = 0x08;
							}
						}
					}
					else
					{
						foregroundMessage(getLocaleObjectString("message.error.hasAuthorityByOther"));
					}
				}
			}
			else if (COMMAND_PASSWORD.equals(getCommandName()))
			{
				User user = getUser();
				if (user != null)
				{
					if (authority.getUserId() == user.getId() && (user.isNormalUser(getHost()) || user.isApplyUser(getHost())))
					{
						// 0x0a is update 0x02 plus delete 0x08, granted to the record's owner when
						// that user is normal or an apply user.
						tempRight = 0x0a;
					}
				}
			}
			else if (COMMAND_ACTIVE.equals(getCommandName()))
			{
				// Activation grants update and delete on email or mobile records in request state
				// with no user check; the activation code itself is compared later in active().
				if (authority.isRequestAuthority() && (authority.getType() == Authority.TYPE_EMAIL || authority.getType() == Authority.TYPE_MOBILE))
				{
					tempRight |= 0x0a;
				}
			}
			else
			{
				// Other commands, such as add, edit or read, fall back to the base rights.
				tempRight = super._getIdRight();
			}
		}
		else
		{
			tempRight = super._getIdRight();
		}

		return tempRight;
	}

	/**
	 * 提交信息合法性检查。按授权记录类型分别检查后，再交由父类检查。
	 * @param originInfo	原对象
	 * @param checkInfo		指定新对象
	 * @param isAdd			是否为新增记录
	 * @return	验证后的新对象
	 */
	@Override
	public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// Either map being null makes the whole check fail with null.
		if (originInfo != null && checkInfo != null)
		{
			// The type is taken from the submitted values first and from the original record
			// otherwise, through getInfoValue.
			int tempType = DataUtility.StringToInt(getInfoValue("authority_type", checkInfo, originInfo));
			switch (tempType)
			{
				case 1:
					checkInfo = checkMobileInfo(originInfo, checkInfo, isAdd);
					break;

				case 2:
					checkInfo = checkEmailInfo(originInfo, checkInfo, isAdd);
					break;

				case 15:
					checkInfo = checkIdentityInfo(originInfo, checkInfo, isAdd);
					break;

				case 160:
					checkInfo = checkPasswordInfo(originInfo, checkInfo, isAdd);
					break;
			}

			// A type-specific check returning null stops here; otherwise the base checks run on
			// the adjusted map. Types without a case go straight to the base checks.
			if (checkInfo != null)
			{
				checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
			}

			return checkInfo;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 手机信息合法性检查。手机标识号只允许唯一。
	 * @param originInfo	原对象
	 * @param checkInfo		指定新对象
	 * @param isAdd			是否为新增记录
	 * @return	验证后的新对象
	 */
	private StringHash checkMobileInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// The caller's login or record password is checked first; checkPassword lets no-user,
		// apply-user and manager callers through.
		if (!checkPassword(originInfo, checkInfo))
		{
			return null;
		}

		// The new number arrives in authority_new rather than authority_token; it is copied into
		// the token only on add.
		String newMobile = checkInfo.get(FIELD_NEW);
		if (!DataUtility.IsValidMobile(newMobile))
		{
			foregroundMessage(getLocaleObjectString("message.error.mobileIsInvalid"));
			return null;
		}

		// tokenIsExist encodes the number the way stored tokens are encoded before counting
		// matches, so the comparison is on stored form.
		if (tokenIsExist(newMobile, isAdd))
		{
			foregroundMessage(getLocaleObjectString("message.error.mobileIsExist"));
			return null;
		}

		// A record with no owner is given the owner resolved by getOwner, when there is one.
		long authorityUser = DataUtility.StringToLong(getInfoValue("authority_user", checkInfo, originInfo));
		if (authorityUser == 0)
		{
			User owner = getOwner();
			if (owner != null)
			{
				checkInfo.put("authority_user", owner.getId());
			}
		}

		User currentUser = getUser();

		// A normal user with the auditor role binds the number directly: status 10, end 0, token
		// set, and no verification code is created.
		if (currentUser != null && currentUser.isNormalUser(getHost()) && currentUser.isAuditorRole())
		{
			checkInfo.put("authority_end", 0L);
			checkInfo.put("authority_token", newMobile);
			checkInfo.put("authority_status", 10);
		}
		else
		{
			long tempStart = DataUtility.StringToLong(getInfoValue("authority_start", checkInfo, originInfo));
			long tempEnd = DataUtility.StringToLong(getInfoValue("authority_end", checkInfo, originInfo));
			long time = getHost().currentTimeMillis();
			// On an edit, a code issued less than a minute ago and not yet expired blocks a
			// resend. With start T and end T+300000, an edit at T+30000 has T+60000 >= T+30000 and
			// T+300000 >= T+30000, so it is refused.
			if (!isAdd && tempStart + 60000L >= time && tempEnd >= time)
			{
				foregroundMessage(getLocaleObjectString("message.error.tokenHasSend"));
				return null;
			}

			if (isAdd)
			{
				// A new record is backdated by two minutes, so start+60000 already lies one minute
				// in the past and the resend check above passes for an edit right after creation.
				// Either way the window ends five minutes (300000 ms) after now.
				checkInfo.put("authority_start", time - 120000L);
				checkInfo.put("authority_end", time + 300000L);
			}
			else
			{
				checkInfo.put("authority_start", time);
				checkInfo.put("authority_end", time + 300000L);
			}

			if (isAdd)
			{
				// On add only the number is stored; the code is created on the following edit, and
				// setInfo sends it by SMS while the record is still in request state.
				checkInfo.put("authority_token", newMobile);
			}
			else
			{
				// The code is six characters drawn from the ten digits; an empty result aborts the
				// save with a message.
				String verifyCode = DataUtility.CreateRandomString(6, "1234567890");
				if (verifyCode == null || verifyCode.isEmpty())
				{
					foregroundMessage(getLocaleObjectString("message.sendActive.createFail"));
					return null;
				}
				checkInfo.put("authority_tokenSecret", verifyCode);
			}
			// Status 0 is the value getActiveMobileId searches for when it looks up a number to
			// activate.
			checkInfo.put("authority_status", 0);
		}

		return checkInfo;
	}

	/**
	 * 电子邮件信息合法性检查。电子邮箱标识号只允许唯一。
	 * @param originInfo	原对象
	 * @param checkInfo		指定新对象
	 * @param isAdd			是否为新增记录
	 * @return	验证后的新对象
	 */
	private StringHash checkEmailInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		if (!checkPassword(originInfo, checkInfo))
		{
			return null;
		}

		// The address is validated before lower-casing, and the lower-cased form is checked for
		// uniqueness and stored, so addresses differing only in case collide.
		String newEmail = checkInfo.get(FIELD_NEW);
		if (!DataUtility.IsValidEmail(newEmail))
		{
			foregroundMessage(getLocaleObjectString("message.error.emailIsInvalid"));
			return null;
		}

		newEmail = newEmail.toLowerCase();

		if (tokenIsExist(newEmail, isAdd))
		{
			foregroundMessage(getLocaleObjectString("message.error.emailIsExist"));
			return null;
		}

		User currentUser = getUser();

		// A normal user with the user-manager role binds the address at once: status 10, empty
		// secret, start now and end 0.
		if (currentUser != null && currentUser.isNormalUser(getHost()) && currentUser.isUserManagerRole())
		{
			checkInfo.put("authority_status", 10);
			checkInfo.put("authority_token", newEmail);
			checkInfo.put("authority_tokenSecret", "");
			checkInfo.put("authority_start", getHost().currentTimeMillis());
			checkInfo.put("authority_end", 0L);
		}
		else
		{
			long start = 0;
			long end = 0;
			String createString = null;
			// A new record gets a 30-minute window (1800000 ms) and a freshly drawn token code as
			// its activation secret.
			if (isAdd)
			{
				start = getHost().currentTimeMillis();
				end = start + 1800000L;
				Token token = HostManager.GetRandomToken(32, 32);
				if (token != null)
				{
					createString = token.getTokenCode();
				}
			}
			else
			{
				// On edit, the existing secret and window are kept while still valid, so a resend
				// mails the same link; a window not yet started, already ended, or lacking a
				// secret is renewed with a new token and a new 30 minutes.
				start = DataUtility.StringToLong(getInfoValue("authority_start", checkInfo, originInfo));
				end = DataUtility.StringToLong(getInfoValue("authority_end", checkInfo, originInfo));
				long time = getHost().currentTimeMillis();
				createString = getInfoValue("authority_tokenSecret", checkInfo, originInfo);
				if (start > time || end < time || createString == null || createString.isEmpty())
				{
					start = time;
					end = start + 1800000L;

					Token token = HostManager.GetRandomToken();
					if (token != null)
					{
						createString = token.getTokenCode();
					}
				}
			}

			// Without a secret no activation link can be built, so the save is refused with the
			// create-failure message.
			if (createString != null && !createString.isEmpty())
			{
				checkInfo.put("authority_tokenSecret", createString);
			}
			else
			{
				foregroundMessage(getLocaleObjectString("message.sendActive.createFail"));
				return null;
			}

			checkInfo.put("authority_token", newEmail);
			checkInfo.put("authority_status", 0);
			checkInfo.put("authority_start", start);
			checkInfo.put("authority_end", end);
		}

		return checkInfo;
	}

	/**
	 * 身份标识合法性检查。检查身份证号的有效性及唯一性。
	 * @param originInfo	原对象
	 * @param checkInfo		指定新对象
	 * @param isAdd			是否为新增记录
	 * @return	验证后的新对象
	 */
	private StringHash checkIdentityInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		if (!checkPassword(originInfo, checkInfo))
		{
			return null;
		}

		// The number must pass IsValidIdentifyCard and must differ from the token already on the
		// record before uniqueness is checked.
		String newIdentity = checkInfo.get(FIELD_NEW);

		if (!DataUtility.IsValidIdentifyCard(newIdentity))
		{
			foregroundMessage(getLocaleObjectString("message.error.identityIsInvalid"));
			return null;
		}

		Authority authority = new Authority(originInfo);

		if (newIdentity.equals(authority.getTokenCode()))
		{
			foregroundMessage(getLocaleObjectString("message.error.sameIdentity"));
			return null;
		}
		else
		{
			// Only a number different from the current one is checked against other records.
			if (tokenIsExist(newIdentity, isAdd))
			{
				foregroundMessage(getLocaleObjectString("message.error.identityIsExist"));
				return null;
			}
		}

		// Type 15 records are stored active straight away, with status 10 and an empty secret, so
		// no activation step follows.
		checkInfo.put("authority_token", newIdentity);
		checkInfo.put("authority_status", 10);
		checkInfo.put("authority_tokenSecret", "");

		return checkInfo;
	}

	/**
	 * 密码合法性检查。用户管理员可以跳过旧密码的检查。新密码不能为空密码，必须与确认密码一致，也不能和旧密码相同，
	 * 并需满足长度、差异字符数、正则表达式（invalid_matches参数以分号分隔）及强度的要求。
	 * @param originInfo	原对象
	 * @param checkInfo		指定新对象
	 * @param isAdd			是否为新增记录
	 * @return	验证后的新对象
	 */
	private StringHash checkPasswordInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// The stored token of the original record is the old password; an empty token means none
		// has been set yet.
		Authority oldPassword = new Authority(originInfo);
		String oldPwdString = oldPassword.getTokenCode();

		User currentUser = getUser();
		// Anyone without the user-manager role, including a caller with no user, must repeat the
		// old password in authority_password whenever one is stored.
		if (currentUser == null || !currentUser.isUserManagerRole())
		{
			boolean result = false;

			if (oldPwdString != null && !oldPwdString.isEmpty())
			{
				String oldPwd = checkInfo.get(FIELD_PASSWORD);
				if (oldPwdString.equals(oldPwd))
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}

			if (!result)
			{
				foregroundMessage(getLocaleObjectString("message.error.oldPassword"));
				return null;
			}
		}

		String newPwd = checkInfo.get(FIELD_NEW);
		String confirmPwd = checkInfo.get(FIELD_CONFIRM);
		// An empty new password is rejected outright; otherwise it must equal authority_confirm
		// and differ from the old one.
		if (newPwd != null && !newPwd.isEmpty())
		{
			if (!newPwd.equals(confirmPwd))
			{
				foregroundMessage(getLocaleObjectString("message.error.notSameConfirm"));
				return null;
			}

			if (oldPwdString != null && oldPwdString.equals(newPwd))
			{
				foregroundMessage(getLocaleObjectString("message.error.samePassword"));
				return null;
			}

			// The length and difference limits come from the password_min_size, password_max_size
			// and password_diff_count parameters and go to IsValidPassword with the fixed pattern
			// and the semicolon-separated invalid_matches list.
			int minSize = DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_MIN_SIZE));
			int maxSize = DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_MAX_SIZE));

			int diffCount = DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_DIFF_COUNT));

			// The fixed pattern requires a word character first and a letter or digit last.
			String[] validMatches = new String[]
			{ "^[\\w][\\w~!@$^*-_=\\|]*[\\da-zA-Z]$" };
			String[] invalidMatches = DataUtility.StringToArray(getParameterValue("invalid_matches"), ";");
			// The strength from GetPasswordStrong must be above 0 before the remaining rules
			// apply; failing either gives the invalid-password message.
			if (DataUtility.GetPasswordStrong(newPwd) > 0 && DataUtility.IsValidPassword(newPwd, minSize, maxSize, diffCount, false, validMatches, invalidMatches))
			{
				// Without the MilaLin instance the save is refused even though the password passed
				// every rule.
				MilaLin milalin = getMilaLin();
				if (milalin != null)
				{
					checkInfo.put("authority_token", newPwd);
					checkInfo.put("authority_status", 10);
					checkInfo.put("authority_tokenSecret", "");
					long time = getHost().currentTimeMillis();
					checkInfo.put("authority_start", time);
					// 有效期以30天为单位
					long end = 2592000000L * DataUtility.StringToLong(getParameterValue(PARA_PASSWORD_TERM));
					if (end > 0)
					{
						end = end + time;
					}
					checkInfo.put("authority_end", end);
				}
				else
				{
					foregroundMessage(getLocaleObjectString("message.error.milalinIsNull"));
					return null;
				}
			}
			else
			{
				foregroundMessage(getLocaleObjectString("message.error.passwordIsInvalid"));
				return null;
			}
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.error.nullPasswordIsForbid"));
			return null;
		}

		return checkInfo;
	}

	/**
	 * 查验当前账号的密码是否正确，如果是登录密码需要从账号信息中查验；如果是安全密码，需要从依附用户的安全密码授权记录中查验。
	 * @param originInfo	原对象
	 * @param checkInfo		指定新对象
	 * @return	密码是否正确
	 */
	private boolean checkPassword(StringHash originInfo, StringHash checkInfo)
	{
		// A caller with no user, an apply user or a user-manager passes without any password.
		User currentUser = getUser();
		if (currentUser == null || currentUser.isApplyUser(getHost()) || currentUser.isUserManagerRole())
		{
			return true;
		}
		int type = getPasswordType();
		// The password-type parameter picks the check: 1 compares with the account login password,
		// 2 with the owner's password record, and any other value passes.
		if (type == PASSWORD_TYPE_LOGIN)
		{
			Client client = getHost().getClient();
			// The login password is only checked on a system-category host client; other clients
			// pass without it.
			if (client != null && client.isSystemCategory())
			{
				// The user's token code holds the account id, read as a long.
				Account account = Account.GetAccount(getHost(), DataUtility.StringToLong(currentUser.getTokenCode()));
				if (account != null)
				{
					String securePassword = getInfoValue(FIELD_PASSWORD, checkInfo, originInfo);
					if (securePassword != null && !securePassword.isEmpty())
					{
						if (securePassword.equals(account.getPassword()))
						{
							return true;
						}
						else
						{
							foregroundMessage(getLocaleObjectString("message.error.password"));
							return false;
						}
					}
					else
					{
						foregroundMessage(getLocaleObjectString("message.error.password"));
						return false;
					}
				}
				else
				{
					// A user whose account cannot be found fails without any message.
					return false;
				}
			}
			else
			{
				return true;
			}
		}
		else if (type == PASSWORD_TYPE_SAFE)
		{
			String securePassword = getInfoValue(FIELD_PASSWORD, checkInfo, originInfo);
			if (securePassword != null && !securePassword.isEmpty())
			{
				Authority authority = null;
				// The password belongs to the record's owner (authority_user), not necessarily the
				// logged-in user; owner id 0 leaves no record and fails with the set-password
				// message.
				long userId = DataUtility.StringToLong(getInfoValue("authority_user", checkInfo, originInfo));
				if (userId != 0)
				{
					User user = User.GetUser(getHost(), userId);
					authority = Authority.GetPasswordAuthority(getHost(), user);
				}

				if (authority != null)
				{
					String string = authority.getTokenCode();
					if (string == null || string.isEmpty())
					{
						foregroundMessage(getLocaleObjectString("message.error.setPassword"));
						return false;
					}
					else
					{
						if (securePassword.equals(string))
						{
							// A matching password still fails when its record is not in access
							// state, which is reported as expired.
							if (authority.isAccessAuthority())
							{
								return true;
							}
							else
							{
								foregroundMessage(getLocaleObjectString("message.error.passwordIsExpired"));
								return false;
							}
						}
						else
						{
							foregroundMessage(getLocaleObjectString("message.error.securityPassword"));
							return false;
						}
					}
				}
				else
				{
					foregroundMessage(getLocaleObjectString("message.error.setPassword"));
					return false;
				}
			}
			else
			{
				foregroundMessage(getLocaleObjectString("message.error.securityPassword"));
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * 检查给定临时签名标识号在授权数据表中是否已被其他记录使用。
	 * @param tokenCode	临时签名标识号
	 * @param isAdd 是否为新增操作
	 * @return 	临时签名标识号是否已经存在
	 */
	private boolean tokenIsExist(String tokenCode, boolean isAdd)
	{
		Condition tempList = new Condition();
		// Tokens are stored encoded, so the candidate is encoded for the authority_token column
		// before it is matched.
		tokenCode = getHost().passwordEncode(getObject(), "authority_token", tokenCode);
		tempList.add("authority_token", tokenCode);

		// The status condition uses value -1 with flag 10, the same form getObjectCondition
		// applies for non-managers.
		tempList.add("authority_status", -1L, 10);

		if (!isAdd)
		{
			// On edits the record's own id is added with the same flag 10; on add no id condition
			// is used, so every matching record counts.
			tempList.add("authority_id", getObjectId(), 10);
		}

		int count = getHost().getTotalRecords(getObject(), tempList);

		if (count > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 新增授权记录到数据表中。根据授权记录的有效性更新账号的授权标记，未激活的电子邮箱发送激活邮件，
	 * 并且在启用认证系统时将手机或邮箱更新到LDAP服务目录中。
	 * @param info	授权记录的详细信息集合
	 * @return	授权记录的标识号，0表示添加失败
	 */
	@Override
	public long addInfo(StringHash info)
	{
		// 绑定手机：getObjectId已按手机号找到或新增其授权记录，按修改保存并发送验证码短信
		if (COMMAND_IDENTITY.equals(getCommandName()) && getType() == Authority.TYPE_MOBILE && getObjectId() != 0)
		{
			// getObjectId has already found or created the mobile record by number, so the
			// submission is saved as an edit. It needs the write bit of getIdRight and setInfo to
			// succeed; the existing id is returned, or 0 when either fails. The nested add in
			// getIdentityMobileId runs with command add, so it takes the normal path below instead
			// of re-entering this branch.
			return Right.IsCanWrite(getIdRight()) && setInfo(info) ? getObjectId() : 0;
		}

		// In every other case the base add stores the record; id 0 means it failed and none of the
		// follow-up steps run.
		long id = super.addInfo(info);

		if (id != 0)
		{
			Authority tempAuthority = getAuthority(getObjectInfo());

			if (tempAuthority != null)
			{
				// The account flag for this type is set when the new record is in access state and
				// cleared otherwise.
				if (tempAuthority.isAccessAuthority())
				{
					updateAccount(tempAuthority, true);
				}
				else
				{
					updateAccount(tempAuthority, false);
				}

				// The notldap parameter suppresses the directory update, which also needs
				// isAuthSystem on the MilaLin instance.
				boolean notLDAP = DataUtility.StringToBoolean(getParameterValue("notldap"));
				switch (tempAuthority.getType())
				{
					case 1:
						if (!notLDAP && getMilaLin().isAuthSystem())
						{
							updateLDAP(tempAuthority);
						}
						break;

					// New email records in request state get an activation mail here; mobile
					// records get their SMS from setInfo after the code is created.
					case 2:
						// 发送激活邮件
						if (tempAuthority.isRequestAuthority())
						{
							sendEmailActiveMessage(tempAuthority);
						}
						if (!notLDAP && getMilaLin().isAuthSystem())
						{
							updateLDAP(tempAuthority);
						}
						break;
				}
			}
		}

		return id;
	}

	/**
	 * 更新记录到数据库中。登录类授权记录可按参数重新分配令牌标识号与密码；身份类授权记录更新后同步账号的授权标记，
	 * 未激活的手机或电子邮箱发送激活信息，并在启用认证系统时更新LDAP服务目录。
	 * @param info	更新后的完整数据集
	 * @return 	是否更新成功
	 */
	@Override
	public boolean setInfo(StringHash info)
	{
		boolean result = true;

		Authority authority = getAuthority(getObjectInfo());
		// Login-category records get a fresh random token and secret when the allocate parameter
		// is true; a failed allocation skips the save entirely.
		if (authority != null && authority.isLoginCategory())
		{
			boolean reallocate = DataUtility.StringToBoolean(getParameterValue(PARA_ALLOCATE));
			if (reallocate)
			{
				result = allocate(info);
			}
		}


		if (result)
		{
			result = super.setInfo(info);
		}

		//更新身份类授权记录相关的账号状态
		if (result)
		{
			authority = getAuthority(getObjectInfo());

			// Only identity-category records drive the account flag, the activation messages and
			// the LDAP update after a successful save.
			if (authority != null && authority.isIdentityCategory())
			{
				if (authority.isAccessAuthority())
				{
					updateAccount(authority, true);
				}
				else
				{
					updateAccount(authority, false);
				}

				boolean notLDAP = DataUtility.StringToBoolean(getParameterValue("notldap"));
				switch (authority.getType())
				{
					case 1:
						// A mobile record still in request state gets its code by SMS; this is how
						// the code that checkMobileInfo stores on an edit reaches the phone.
						if (authority.isRequestAuthority())
						{
							sendMobileActiveMessage(authority);
						}
						if (!notLDAP && getMilaLin().isAuthSystem())
						{
							updateLDAP(authority);
						}
						break;

					case 2:
						if (authority.isRequestAuthority())
						{
							sendEmailActiveMessage(authority);
						}
						if (!notLDAP && getMilaLin().isAuthSystem())
						{
							updateLDAP(authority);
						}
						break;

				}
			}
		}

		return result;
	}

	/**
	 * 将外部LDAP中的账号记录更新为基于授权记录的电子邮箱或手机，授权记录无效时清空对应项。
	 * @param authority 授权记录
	 * @return	是否更新成功
	 */
	private boolean updateLDAP(Authority authority)
	{
		boolean result = false;

		User user = authority.getUser(getHost());
		// Only users for which isMilaLinUser holds have an account to update; anyone else returns
		// false without touching the directory.
		if (user != null && user.isMilaLinUser(getHost()))
		{
			long accountId = DataUtility.StringToLong(user.getTokenCode());
			Account account = Account.GetAccount(getHost(), accountId);

			if (account != null)
			{
				StringHash info = new StringHash();

				// The account login and password are sent along with the one contact field that
				// changes.
				info.put("account_login", account.getLogin());
				info.put("account_password", account.getPassword());

				// The email or mobile value is the record's token while it is in access state and
				// an empty string otherwise, which clears that directory entry.
				if (authority.getType() == Authority.TYPE_EMAIL)
				{
					if (authority.isAccessAuthority())
					{
						info.put("account_email", authority.getTokenCode());
					}
					else
					{
						info.put("account_email", "");
					}
				}
				else if (authority.getType() == Authority.TYPE_MOBILE)
				{
					if (authority.isAccessAuthority())
					{
						info.put("account_mobile", authority.getTokenCode());
					}
					else
					{
						info.put("account_mobile", "");
					}
				}

				AccountLDAP tempLDAP = new AccountLDAP(getHost());
				result = tempLDAP.update(info);
			}
		}

		return result;
	}

	/**
	 * 分配随机的授权标识号与密码。
	 * @param info 授权记录集合
	 * @return 是否分配成功
	 */
	private boolean allocate(StringHash info)
	{
		Token token = null;
		int count = 0;
		// At most three draws are made; a draw whose encoded token and secret pair already exists
		// in the table causes another draw.
		do
		{
			token = HostManager.GetRandomToken(32, 32);
			if (token != null)
			{
				Condition condition = new Condition();
				String tokenCode = getHost().passwordEncode(getObject(), "authority_token", token.getTokenCode());
				condition.add("authority_token", tokenCode);
				String tokenSecret = getHost().passwordEncode(getObject(), "authority_tokenSecret", token.getTokenSecret());
				condition.add("authority_tokenSecret", tokenSecret);

				int tempCount = getHost().getTotalRecords(getObject(), condition);
				if (tempCount <= 0)
				{
					break;
				}
			}
		} while (++count < 3);

		// The token from the final draw is used, and its plain code and secret go into the
		// submitted map for the base save to store.
		if (token != null)
		{
			info.put("authority_token", token.getTokenCode());
			info.put("authority_tokenSecret", token.getTokenSecret());
			return true;
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.error.createToken"));
			return false;
		}
	}

	//短信权限服务
	/**
	 * 发送手机激活或绑定短信。制作激活短信内容，调用电信服务接口，将短信发送到指定的手机中，同时在前台显示发送成功与否的信息。
	 * @param authority 授权信息
	 * @return	是否发送成功
	 */
	private boolean sendMobileActiveMessage(Authority authority)
	{
		// A null record or a missing number fails with a message; a missing code fails silently,
		// since there is nothing to send.
		if (authority == null)
		{
			foregroundMessage(getLocaleObjectString("message.sendActive.failure"));
			return false;
		}

		String mobile = authority.getTokenCode();
		if (mobile == null || mobile.isEmpty())
		{
			foregroundMessage(getLocaleObjectString("message.sendActive.failure"));
			return false;
		}

		String active = authority.getTokenSecret();
		if (active == null || active.isEmpty())
		{
			return false;
		}

		StringBuilder info = new StringBuilder();

		// The text is built as the bracketed site name, the code text and code, the action word
		// for bind or register in quotes, the operating text and a warning.
		info.append("【").append(getLocaleString("name")).append("】");
		info.append(getLocaleObjectString("message.sendSMS.token")).append(active).append("。");
		info.append(getLocaleObjectString("message.sendSMS.now")).append("“");

		String bindString = null;
		// A record with an owner gets the bind wording; a record with user id 0 gets the register
		// wording.
		if (authority.getUserId() != 0)
		{
			bindString = getLocaleObjectString("message.sendSMS.bind");
		}
		else
		{
			bindString = getLocaleObjectString("message.sendSMS.register");
		}

		info.append(bindString).append("”");
		info.append(getLocaleObjectString("message.sendSMS.operating")).append("，");
		info.append(getLocaleObjectString("message.sendSMS.warning"));

		// Device.SendSMS does the delivery; its result decides which message is shown and is
		// returned.
		boolean result = Device.SendSMS(getHost(), mobile, info.toString());

		if (result)
		{
			StringBuilder str = new StringBuilder();
			str.append(getLocaleObjectString("message.sendSMS.to"));
			str.append(mobile);

			foregroundMessage(str.toString());
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.sendSMS.failure"));
		}

		return result;
	}

	//电子邮件权限服务
	/**
	 * 发送电子邮箱激活链接。链接的格式为：[邮件和短信激活网站的域名目录]/[激活页面地址]?authority_id=[授权记录标识号]&amp;active=[激活码]。
	 * 制作激活邮件内容，并添加为待发送的消息记录，同时在前台显示发送成功与否的信息。
	 * @param authority 授权信息
	 * @return	是否发送成功
	 */
	private boolean sendEmailActiveMessage(Authority authority)
	{
		if (authority == null)
		{
			foregroundMessage(getLocaleObjectString("message.sendActive.failure"));
			return false;
		}

		String email = authority.getTokenCode();
		if (email == null || email.isEmpty())
		{
			foregroundMessage(getLocaleObjectString("message.sendActive.failure"));
			return false;
		}

		// The url-root parameter wins and domain is the fallback; the root and active-url must
		// both be present or no mail is made.
		String activeDomain = getParameterValue("url-root");

		if (activeDomain == null || activeDomain.isEmpty())
		{
			activeDomain = getParameterValue(PARA_DOMAIN);
		}
		String activeURL = getParameterValue(PARA_ACTIVE_URL);
		if (activeDomain == null || activeDomain.isEmpty() || activeURL == null || activeURL.isEmpty())
		{
			foregroundMessage(getLocaleObjectString("message.sendActive.error.urlIsNull"));
			return false;
		}

		StringBuilder url = new StringBuilder();
		url.append(activeDomain);
		// Exactly one slash joins root and page: one is added when the root lacks it, and a
		// leading slash of the page is dropped. Root 'site/' and page '/act' give 'site/act'.
		if (!activeDomain.endsWith("/"))
		{
			url.append("/");
		}

		if (activeURL.startsWith("/"))
		{
			url.append(activeURL.substring(1));
		}
		else
		{
			url.append(activeURL);
		}

		StringBuilder subject = new StringBuilder();
		subject.append(getLocaleString("name"));
		subject.append(" - ");
		User user = authority.getUser(getHost());
		// A normal user gets the bind wording in subject and body; other or missing users get the
		// activate wording.
		if (user != null && user.isNormalUser(getHost()))
		{
			subject.append(getLocaleObjectString("message.sendActive.email.bind"));
		}
		else
		{
			subject.append(getLocaleObjectString("message.sendActive.email.active"));
		}

		// With no '?' at an index above 0, a '?' is appended; with one followed by more text, '&'
		// is appended; a trailing '?' needs nothing. So 'act' becomes
		// 'act?authority_id=7&active=S' and 'act?x=1' becomes 'act?x=1&authority_id=7&active=S'.
		int loc = activeURL.indexOf("?");
		if (loc > 0)
		{
			if (loc < activeURL.length() - 1)
			{
				url.append("&");
			}
		}
		else
		{
			url.append("?");
		}

		url.append("authority_id").append("=").append(authority.getId());
		// The code parameter is named by COMMAND_ACTIVE, the same name as PARA_ACTIVE, which
		// active() reads back.
		url.append("&").append(COMMAND_ACTIVE).append("=").append(authority.getTokenSecret());

		String link = url.toString();

		StringBuilder info = new StringBuilder();
		info.append("<div style='margin:20px 40px;'>");
		info.append("<b>");
		info.append(getLocaleObjectString("message.sendEmail.email.dear"));

		String userName = null;

		// The greeting uses the user's name with the login in parentheses when one exists, or a
		// generic word when there is no user or the name is empty.
		if (user != null)
		{
			StringBuilder tempName = new StringBuilder();
			tempName.append(user.getName());
			
			String login = user.getLogin(getHost());
			if(login != null && !login.isEmpty()){
				tempName.append("(").append(login).append(")");
			}
			userName = tempName.toString();
		}

		if (userName == null || userName.isEmpty())
		{
			info.append(getLocaleObjectString("message.sendEmail.email.user"));
		}
		else
		{
			info.append(userName);
		}

		info.append(":");
		info.append("</b>");
		info.append("</div>");

		info.append("<div style='margin:auto 60px;'>");
		info.append("<div style='margin:10px 0;'>");
		info.append(getLocaleObjectString("message.sendEmail.email.hello")).append("！");
		info.append(getLocaleObjectString("message.sendEmail.email.thankToUse"));
		info.append("<i style='color:#09F;'>");
		info.append(getLocaleString("name"));
		info.append("</i>");

		info.append("。");
		info.append(getLocaleObjectString("Authority", "message.sendEmail.email.operating"));
		info.append("<i style='color:#C03;'>");
		if (user != null && user.isNormalUser(getHost()))
		{
			info.append(getLocaleObjectString("message.sendActive.email.bind"));
		}
		else
		{
			info.append(getLocaleObjectString("message.sendActive.email.active"));
		}
		info.append("</i>");
		info.append("，");
		info.append(getLocaleObjectString("Authority", "message.sendEmail.email.clickToNext"));
		info.append("：");
		info.append("</div>");

		info.append("<div>");
		info.append("<a href='").append(link).append("' target='_blank'>").append(link).append("</a>");
		info.append("</div>");
		info.append("</div>");

		info.append("<div style='margin:20px 40px;'>");
		info.append(getLocaleString("name"));
		info.append("<br>");
		// The mail is dated with the host clock in yyyy-MM-dd form.
		info.append(DataUtility.LongToDateString(getHost().currentTimeMillis(), "yyyy-MM-dd"));
		info.append("</div>");

		info.append("<div style='margin:20px 40px;'>");
		info.append(getLocaleObjectString("message.sendEmail.notReplyPlease"));
		info.append("</div>");

		boolean result = false;

		// Nothing is sent here: the mail is stored as a message record with status 0 through a
		// MessageRecordOp add, and a non-zero id counts as success.
		MessageRecordOp tempOp = new MessageRecordOp(getHost());
		tempOp.setCommand("add");

		StringHash tempList = tempOp.getInitInfo();

		if (tempList != null)
		{
			tempList.put("message_record_name", subject.toString());
			tempList.put("message_record_type", 1);
			tempList.put("message_record_content", info.toString());
			// With a user, sender and receiver are both that user; otherwise both are the
			// anonymous label. The address itself goes into message_record_number.
			if (user != null)
			{
				tempList.put("message_record_senderUser", user.getId());
				tempList.put("message_record_sender", user.getName());

				tempList.put("message_record_receiverUser", user.getId());
				tempList.put("message_record_receiver", user.getName());
			}
			else
			{
				tempList.put("message_record_sender", getLocaleString("message.anonymous"));
				tempList.put("message_record_receiver", getLocaleString("message.anonymous"));
			}
			tempList.put("message_record_number", email);
			tempList.put("message_record_mode", 1);
			tempList.put("message_record_status", 0);
			tempList.put("message_record_ontime", getHost().currentTimeMillis());
			
			long tempId = tempOp.addInfo(tempList);
			if(tempId != 0){
				result = true;
			}
		}
		
		if (result)
		{
			StringBuilder str = new StringBuilder();
			str.append(getLocaleObjectString("message.sendEmail.to"));
			str.append(email).append(",");
			str.append(getLocaleObjectString("message.sendEmail.pleaseReceive"));

			foregroundMessage(str.toString());
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.sendEmail.failure"));
		}
		
		return result;
	}

	/**
	 * 电子邮箱或手机激活账号。
	 * <ol>
	 * <li>查找是否有该授权对象，如果不存在，操作失败；</li>
	 * <li>校验激活码，设置授权表记录为有效状态；</li>
	 * <li>如果要求唯一，则删除该用户同类型的其他有效记录；</li>
	 * <li>启用认证系统时，更新账号信息到LDAP服务目录中，更新账号授权标记，并将注册用户设置为可用状态；</li>
	 * </ol>
	 * @return 是否激活成功
	 */
	public boolean active()
	{
		// The code comes from the active parameter; an empty code fails before any record is
		// looked up.
		String tempString = getParameterValue(PARA_ACTIVE);
		if (tempString == null || tempString.isEmpty())
		{
			foregroundMessage(getLocaleObjectString("message.sendActive.notFound"));
			return false;
		}

		// getStructure wraps the current object info; in the mobile case getObjectId has already
		// found the pending record by number.
		ObjectStructure structure = getStructure(getObjectInfo());

		if (structure == null || !(structure instanceof Authority))
		{
			foregroundMessage(getLocaleObjectString("message.error.infoNotFound"));
			return false;
		}

		boolean result = false;

		Authority authority = (Authority) structure;

		int type = authority.getType();

		// Activation needs the request status, a case-insensitive match of the code with the
		// stored secret, and an email or mobile type; every other case reports a parameter error.
		if (authority.getStatus() == Authority.STATUS_REQUEST && tempString.equalsIgnoreCase(authority.getTokenSecret())
				&& (type == Authority.TYPE_EMAIL || type == Authority.TYPE_MOBILE))
		{
			// The record becomes active: status 10, secret cleared, start now and end 0; with the
			// secret empty, the same code no longer matches a later call.
			StringHash info = new StringHash();
			info.put("authority_status", 10);
			info.put("authority_tokenSecret", "");
			info.put("authority_start", getHost().currentTimeMillis());
			info.put("authority_end", 0L);

			// A record with no owner is attached to the resolved owner at this point.
			if (authority.getUserId() == 0)
			{
				User owner = getOwner();
				if (owner != null)
				{
					info.put("authority_user", owner.getId());
				}
			}

			// The write goes straight to the host, so this class's setInfo and checkInfo do not
			// run for it.
			result = getHost().setInfo(getObject(), authority.getId(), info);

			if (result)
			{
				//重新读取更新后的授权记录
				this.objectInfo = null;
				// objectInfo was cleared just before, so this reloads the stored record with its
				// new status and owner.
				StringHash tempInfo = getObjectInfo();

				if (tempInfo != null)
				{
					authority = getAuthority(tempInfo);

					// When the unique system parameter is true, other active records of the same
					// user and type are deleted.
					boolean unique = DataUtility.StringToBoolean(getSystemParameterValue(PARA_UNIQUE));

					if (unique)
					{
						removeOldBind(authority);
					}

					// Without the auth system the result stays that of the record update; with it,
					// the result becomes that of the account flag update, and activeUser runs only
					// when that succeeds.
					if (getMilaLin().isAuthSystem())
					{
						//更新LDAP
						boolean notLDAP = DataUtility.StringToBoolean(getParameterValue("notldap"));
						if (!notLDAP)
						{
							updateLDAP(authority);
						}

						//更新账号基本信息
						result = updateAccount(authority, true);

						if (result)
						{
							activeUser(authority);
						}
					}
				}
			}
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.resultMessage.error.param"));
		}

		return result;
	}

	/**
	 * 更新当前账号的相应的授权标记，包括电子邮箱、手机和身份证。
	 * @param authority	授权信息
	 * @param plus 是否新增权限
	 * @return 是否更新成功
	 */
	private boolean updateAccount(Authority authority, boolean plus)
	{
		// Returns false when the Account object, a MilaLin user, or that user's account is
		// missing.
		TObject object = getHost().getObject("Account");
		if (object == null)
		{
			return false;
		}

		User user = authority.getUser(getHost());
		if (user == null || !user.isMilaLinUser(getHost()))
		{
			return false;
		}

		Account account = Account.GetAccount(getHost(), DataUtility.StringToLong(user.getTokenCode()));
		if (account == null)
		{
			return false;
		}

		// Type 1 maps to bit 2, type 2 to bit 1 and type 15 to the bits of 240; any other type
		// gives 0 and leaves the flags unchanged.
		int auth = 0;
		switch (authority.getType())
		{
			case 1:
				auth = 2;
				break;

			case 2:
				auth = 1;
				break;

			case 15:
				auth = 240;
				break;
		}

		StringHash info = new StringHash();
		// Adding ORs the bits in and removing clears them: flags 3 with a mobile record removed
		// become 3 & ~2 = 1.
		if (plus)
		{
			auth = account.getAuth() | auth;
		}
		else
		{
			auth = account.getAuth() & ~auth;
		}
		info.put("account_auth", auth);
		return getHost().setInfo(object, account.getId(), info);
	}

	/**
	 * 将相应的用户更新为正常工作类型，如果该用户本身非注册用户，不做变更处理，默认更新操作正确。
	 * @param authority 授权信息
	 * @return 是否激活成功
	 */
	private boolean activeUser(Authority authority)
	{
		User tempUser = authority.getUser(getHost());

		// Only apply users are changed, by writing user_security 16; anyone else, or a missing
		// User object, counts as success.
		if (tempUser != null && tempUser.isApplyUser(getHost()))
		{
			TObject object = getHost().getObject("User");
			if (object == null)
			{
				return true;
			}

			StringHash info = new StringHash();
			info.put("user_security", 16);

			return getHost().setInfo(object, tempUser.getId(), info);
		}

		return true;
	}

	/**
	 * 删除与当前授权记录同一用户、同一类型的其他有效状态的记录。
	 * @param authority 授权信息
	 * @return 是否删除成功
	 */
	private boolean removeOldBind(Authority authority)
	{
		// Matches the same user and type in status 10; the record's own id is added with flag 10,
		// as tokenIsExist does on edits.
		Condition tempList = new Condition();

		tempList.add("authority_user", authority.getUserId());
		tempList.add("authority_type", authority.getType());

		tempList.add("authority_status", 10L);
		tempList.add("authority_id", authority.getId(), 10);

		return getHost().delete(getObject(), tempList);
	}

	/**
	 * 获得记录查询条件。限定依附客户端；非用户管理员时排除状态为-1的记录；有依附用户时限定依附用户，
	 * 普通的非管理员用户限定为当前用户，其他情况不返回记录；最后按授权记录类别追加条件，无类别且无类型时非管理员不返回记录。
	 * @param object			对象映象
	 * @param para				用户提交字段集合
	 * @return	查询条件
	 */
	@Override
	public Condition getObjectCondition(TObject object, StringHash para)
	{
		Condition tempList = new Condition();

		// Existence checks get an empty condition, so no client, user or status filter applies to
		// them.
		if (!isInfoExistOperate())
		{
			Client client = getClient();
			if (client != null)
			{
				tempList.add("authority_client", client.getId());
			}

			User user = getUser();
			// Except for normal user-managers, the status condition with -1 and flag 10 is added.
			if (user == null || !user.isNormalUser(getHost()) || !user.isUserManagerRole())
			{
				tempList.add("authority_status", -1L, 10);
			}

			User owner = getOwner();

			// A resolved owner filters by owner; otherwise a normal MilaLin user who is not a
			// manager sees their own records, a manager gets no user filter, and everyone else
			// gets the condition authority_id 0.
			if (owner != null)
			{
				tempList.add("authority_user", owner.getId());
			}
			else if (user != null && user.isNormalUser(getHost()) && user.isMilaLinUser(getHost()))
			{
				if (!user.isUserManagerRole())
				{
					tempList.add("authority_user", user.getId());
				}
			}
			else
			{
				tempList.add("authority_id", 0L);
			}

			// A category adds its conditions through Authority.AppendCategoryCondition; with
			// neither category nor type, non-managers again get authority_id 0.
			int category = getCategory();
			if (category != 0)
			{
				tempList = Authority.AppendCategoryCondition(category, tempList);
			}
			else
			{
				if (getType() == 0)
				{
					if (user == null || !user.isNormalUser(getHost()) || !user.isUserManagerRole())
					{
						tempList.add("authority_id", 0L);
					}
				}
			}
		}

		return tempList;
	}

	/**
	 * 依据关键字、排序和相对位置，搜索符合条件的对象集合，并对每条授权记录进行校验后返回。
	 * @param func		此次检索函数标识，非空时，则只包含此的函数的检索属性可见
	 * @param key		关键字
	 * @param orderField	以哪个字段作为排序依据
	 * @param desc			是否按存储项降序排列
	 * @param skip			查询开始数
	 * @param count			查询总数
	 * @param condition	查询条件
	 * @return 对象集合
	 */
	@Override
	public Object[] search(String func, String key, String orderField, boolean desc, int skip, int count, Condition condition)
	{
		// Each returned map is replaced by the info of the record that CheckAuthority returns;
		// null entries and null results keep the original map.
		Object[] infoList = super.search(func, key, orderField, desc, skip, count, condition);

		if (infoList != null && infoList.length > 0)
		{
			for (int i = 0; i < infoList.length; i++)
			{
				if (infoList[i] != null)
				{
					Authority authority = Authority.CheckAuthority(getHost(), getObject(), new Authority((StringHash) infoList[i]));

					if (authority != null)
					{
						infoList[i] = authority.getInfo();
					}
				}
			}

			return infoList;
		}
		else
		{
			return infoList;
		}
	}

	/**
	 * 获得前台提交项集合。按当前命令去除不需要的密码、日期限制或密码强度字段。
	 * @return 前台提交项集合
	 */
	@Override
	public Unit[] getItemUnits()
	{
		// Items are built once per instance and cached, so every branch below depends on the
		// command at the first call.
		if (items != null)
		{
			return items;
		}

		items = super.getItemUnits();

		if (items != null && items.length > 0)
		{
			if (COMMAND_IDENTITY.equals(getCommandName()))
			{
				User user = getUser();
				// Supervisors never see the password field under the identity command; others see
				// it only when the password-type parameter is 1 or 2, matching checkPassword.
				if (user != null && user.isSupervisor(getHost()))
				{
					items = OpUtility.RemoveInvalidUnits(items, new String[]
					{ FIELD_PASSWORD });
				}
				else
				{
					int securePasswordType = getPasswordType();
					if (securePasswordType != PASSWORD_TYPE_LOGIN && securePasswordType != PASSWORD_TYPE_SAFE)
					{
						items = OpUtility.RemoveInvalidUnits(items, new String[]
						{ FIELD_PASSWORD });
					}
				}

			}
			else if (COMMAND_PASSWORD.equals(getCommandName()))
			{
				Authority authority = getAuthority(getObjectInfo());
				if (authority != null)
				{
					String oldPwdString = authority.getTokenCode();
					// With no stored password the old-password field is blanked, matching
					// checkPasswordInfo, which then skips the old-password check.
					if (oldPwdString == null || oldPwdString.isEmpty())
					{
						for (int i = 0; i < items.length; i++)
						{
							if (items[i] != null)
							{
								if (FIELD_PASSWORD.equals(items[i].getName()))
								{
									items[i] = null;
									break;
								}
							}
						}
					}
				}
			}
			else if ("add".equals(getCommandName()))
			{
				items = getAddItemUnits(items);
			}
			else if ("edit".equals(getCommandName()))
			{
				items = getEditItemUnits(items);
			}
			else if ("read".equals(getCommandName()))
			{
				// The strength field is only kept for the TYPE_PASSWORD type.
				if (getType() != Authority.TYPE_PASSWORD)
				{
					for (int i = 0; i < items.length; i++)
					{
						if (items[i] != null)
						{
							if ("authority_pwdstrength".equals(items[i].getName()))
							{
								items[i] = null;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// A null or empty base list becomes an empty array, so callers never receive null.
			items = new Unit[0];
		}

		return items;
	}

	/**
	 * 获得新增操作的界面字段集合。根据授权记录的类型，去除不需要的日期限制字段。
	 * @param items	界面字段集合
	 * @return	新增操作的界面字段集合
	 */
	private Unit[] getAddItemUnits(Unit[] items)
	{
		// Only type 129 has special add fields; other types keep the base list.
		int type = getType();

		switch (type)
		{
			case 129:

				items = getLoginItemUnits(items);
				break;
		}

		return items;
	}

	/**
	 * 获得编辑操作的界面字段集合。
	 * @param items	界面字段集合
	 * @return	编辑操作的界面字段集合
	 */
	private Unit[] getEditItemUnits(Unit[] items)
	{
		// Edit uses the stored record's type rather than the parameter; without a record the list
		// is returned as is.
		Authority authority = getAuthority(getObjectInfo());
		if (authority == null)
		{
			return items;
		}

		switch (authority.getType())
		{
			case 129:

				items = getLoginItemUnits(items);
				break;
		}

		return items;
	}

	/**
	 * 获得登录授权记录对象的新增或编辑操作的界面字段集合。如果当前用户存在且不是普通的用户管理员，则去除开始日期和截至日期的限制字段。
	 * @param items	界面字段集合
	 * @return	界面字段集合
	 */
	private Unit[] getLoginItemUnits(Unit[] items)
	{
		User user = getUser();
		// No user, or a normal user-manager, keeps the start and end fields; for anyone else they
		// are set to null in place in the array.
		if (user == null || (user.isNormalUser(getHost()) && user.isUserManagerRole()))
		{
			return items;
		}

		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				String name = items[i].getName();
				if (name == null || name.isEmpty())
				{
					continue;
				}
				if (name.equals("authority_start") || name.equals("authority_end"))
				{
					items[i] = null;
				}
			}
		}

		return items;
	}

	/**
	 * 获得授权记录的指定字段映像。对于身份证标识号，只显示首尾字符，中间用*号填充；对于电子邮箱，保留前4个字符；对于手机，保留前3个字符；
	 * 对于系统类的令牌密码，带上客户端操作项的选项。
	 * @param object 	授权记录的对象映像
	 * @param values	已有的授权记录集合
	 * @param unit 		授权记录的指定字段
	 * @param detail	是否为详细读取
	 * @return 授权记录的指定字段的映像
	 */
	@Override
	protected Field getField(TObject object, StringHash values, Unit unit, boolean detail)
	{
		Field field = super.getField(object, values, unit, detail);

		if (field != null && unit != null)
		{
			// Tokens are masked in both value and show, so the field carries only the masked form.
			if ("authority_token".equals(unit.getName()))
			{
				int tempValue = 0;

				String string = field.getValue();

				int tempType = DataUtility.StringToInt(values.get("authority_type"));

				// Type 15 keeps the first and last characters: 'ABCDE' shows 'A***E'. Values of
				// two characters or fewer are left unchanged.
				if (tempType == 15)
				{
					if (string == null || string.length() <= 2)
					{
						tempValue = 1;
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						sb.append(string.charAt(0));
						for (int i = 0; i < string.length() - 2; i++)
						{
							sb.append("*");
						}
						sb.append(string.charAt(string.length() - 1));
						String result = sb.toString();
						field.setValue(result);
						field.setShow(result);
						tempValue = 1;
					}
				}
				else if (tempType == 2)
				{
					if (string == null || string.length() <= 4)
					{
						tempValue = 1;
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						sb.append(string.substring(0, 4));
						for (int i = 0; i < string.length() - 4; i++)
						{
							sb.append("*");
						}
						String result = sb.toString();
						field.setValue(result);
						field.setShow(result);
						tempValue = 1;
					}
				}
				else if (tempType == 1)
				{
					if (string == null || string.length() <= 3)
					{
						tempValue = 1;
					}
					else
					{
						StringBuilder sb = new StringBuilder();
						sb.append(string.substring(0, 3));
						for (int i = 0; i < string.length() - 3; i++)
						{
							sb.append("*");
						}
						String result = sb.toString();
						field.setValue(result);
						field.setShow(result);
						tempValue = 1;
					}
				}

				if (tempValue == 1)
				{
					return field;
				}
			}
			else if ("authority_tokenSecret".equals(unit.getName()))
			{
				int type = DataUtility.StringToInt(values.get("authority_type"));
				// For type 129 in detail reads, the secret field takes its selects and shows from
				// the owning client's client_operate property.
				if (type == 129 && detail)
				{
					Client client = new Authority(values).getClient(getHost());
					TObject tempObject = client != null ? getHost().getObject(client.getObjectName()) : null;

					if (client != null && tempObject != null)
					{
						Property property = tempObject.getProperty("client_operate");
						if (property != null)
						{
							Field tempField = getFormat().getRead(tempObject, property, client.getInfo(), true);
							if (tempField != null)
							{
								field.setSelects(tempField.getSelects());

								field.setShows(tempField.getShows());
							}
						}
					}
				}
			}
			else if (FIELD_NEW.equals(unit.getName()))
			{
				String string = null;
				int type = DataUtility.StringToInt(values.get("authority_type"));
				// authority_new gets a type-specific label; for types 2 and 1 an existing token is
				// put in and made read-only.
				switch (type)
				{
					case 2:
						string = getLocaleObjectString("message.newEmail");
						field.setFormat(Field.FORMAT_TEXTFIELD);
						String email = values.get("authority_token");
						if (email != null && !email.isEmpty())
						{
							field.setValue(email);
							field.setShow(email);
							field.setEditable(false);
						}
						break;

					case 1:
						string = getLocaleObjectString("message.newMobile");
						field.setFormat(Field.FORMAT_TEXTFIELD);
						String mobile = values.get("authority_token");
						if (mobile != null && !mobile.isEmpty())
						{
							field.setValue(mobile);
							field.setShow(mobile);
							field.setEditable(false);
						}
						break;

					case 15:
						string = getLocaleObjectString("message.newIdentity");
						field.setFormat(Field.FORMAT_TEXTFIELD);
						break;

					case 160:
						string = getLocaleObjectString("message.newPassword");
						break;
				}
				if (string != null)
				{
					field.setDisplay(string);
				}
			}
			else if (FIELD_PASSWORD.equals(unit.getName()))
			{
				// Under the password command the label switches to old password only when one is
				// stored. Otherwise, with password type 1, the field is labelled as the login
				// password on system-category clients and dropped by returning null elsewhere.
				if (COMMAND_PASSWORD.equals(getCommandName()))
				{
					Authority authority = getAuthority(getObjectInfo());
					if (authority != null)
					{
						String string = authority.getTokenCode();
						if (string != null && !string.isEmpty())
						{
							field.setDisplay(getLocaleObjectString("message.oldPassword"));
						}
					}
				}
				else
				{
					int type = getPasswordType();
					if (type == PASSWORD_TYPE_LOGIN)
					{
						Client client = getHost().getClient();
						if (client != null && client.isSystemCategory())
						{
							field.setDisplay(getLocaleObjectString("message.loginPassword"));
						}
						else
						{
							field = null;
						}
					}
				}
			}
		}

		return field;
	}

	/**
	 * 获得授权记录的标识号。 1） 密码类型的读取或绑定密码操作，取依附用户的安全密码授权记录；
	 * 2） 绑定身份的手机类型，按手机号查找授权记录，不存在时新增一条；
	 * 3） 激活的手机类型，按手机号查找未激活的授权记录；其他情况由父类获得。
	 * @return 授权记录的标识号。
	 */
	@Override
	public long getObjectId()
	{
		// objectId 0 means not yet resolved; the chosen branch's result is cached, and some
		// branches also fill objectInfo.
		if (objectId == 0)
		{
			int type = DataUtility.StringToInt(getParameterValue("authority_type"));

			// Reading or setting a type 160 password targets the owner's password record, whatever
			// id the parameters carry.
			if (type == 160 && ("read".equals(getCommandName()) || COMMAND_PASSWORD.equals(getCommandName())))
			{
				Authority authority = Authority.GetPasswordAuthority(getHost(), getOwner());

				if (authority != null)
				{
					objectId = authority.getId();
					objectInfo = authority.getInfo();
				}
			}
			else if (COMMAND_IDENTITY.equals(getCommandName()) && type == 1)
			{
				// Binding a mobile number finds or creates its record by number; activating one
				// finds the pending record by number.
				objectId = getIdentityMobileId();
			}
			else if (COMMAND_ACTIVE.equals(getCommandName()) && type == 1)
			{
				objectId = getActiveMobileId();
			}
			else
			{
				objectId = super.getObjectId();
			}
		}

		return objectId;
	}

	/**
	 * 获得手机绑定授权对象的标识号。按手机号查找状态不为-1的手机授权记录，不存在时新增一条未激活的手机授权记录。
	 * @return 授权对象的标识号
	 */
	private long getIdentityMobileId()
	{
		// The number comes from authority_new and is encoded like stored tokens before matching.
		String mobile = getParameterValue(FIELD_NEW);
		if (mobile != null && !mobile.isEmpty())
		{
			Condition condition = new Condition();
			condition.add("authority_type", 1L);
			condition.add("authority_status", -1L, 10);
			String tokenCode = getHost().passwordEncode(getObject(), "authority_token", mobile);
			condition.add("authority_token", tokenCode);
			condition.setCount(1);

			long result = 0;
			Object[] list = getHost().search(getObject(), condition);
			if (list != null && list.length > 0 && list[0] != null)
			{
				// A match also fills objectInfo, so getObjectInfo needs no second lookup.
				objectInfo = (StringHash) list[0];
				result = DataUtility.StringToLong(objectInfo.get("authority_id"));
			}
			else
			{
				// With no match, a separate AuthorityOp with command add creates a status-0 mobile
				// record, carrying the caller's authority_password so the password check in
				// checkMobileInfo has a value; its id, or 0 on failure, becomes the object id.
				AuthorityOp op = new AuthorityOp(getHost());
				StringHash para = new StringHash();
				para.put("authority_type", 1);
				op.setParameters(para);
				op.setCommand("add");
				StringHash param = new StringHash();
				param.put("authority_type", 1);
				param.put("authority_status", 0);
				param.put(FIELD_PASSWORD, getParameterValue(FIELD_PASSWORD));
				param.put(FIELD_NEW, mobile);
				result = op.addInfo(param);
			}

			return result;
		}

		return 0;
	}

	/**
	 * 获得手机激活确认授权对象的标识号。按手机号查找未激活的手机授权记录。
	 * @return 授权对象的标识号
	 */
	private long getActiveMobileId()
	{
		String mobile = getParameterValue(FIELD_NEW);
		if (mobile != null && !mobile.isEmpty())
		{
			Condition condition = new Condition();
			condition.add("authority_type", 1L);
			// Only status 0 records match, so an already activated number yields 0.
			condition.add("authority_status", 0L);
			String tokenCode = getHost().passwordEncode(getObject(), "authority_token", mobile);
			condition.add("authority_token", tokenCode);
			condition.setCount(1);

			long result = 0;
			Object[] objectList = getHost().search(getObject(), condition);
			if (objectList != null && objectList.length > 0 && objectList[0] != null)
			{
				objectInfo = (StringHash) objectList[0];
				result = DataUtility.StringToLong(objectInfo.get("authority_id"));
			}

			return result;
		}

		return 0;
	}

	/**
	 * 通过设定的对象标识号获得相应的授权信息。
	 * @return 授权信息集合
	 */
	@Override
	public StringHash getObjectInfo()
	{
		if (objectInfo == null)
		{
			// getObjectId may have filled objectInfo itself, hence the second null test before
			// loading by id.
			long objectId = getObjectId();
			if (objectId != 0 && objectInfo == null)
			{
				Authority authority = Authority.GetAuthority(getHost(), getObjectId());
				if (authority != null)
				{
					objectInfo = authority.getInfo();
				}
			}
		}

		return objectInfo;
	}

	/**
	 * 获得授权信息映像。
	 * @param info	授权记录的详细信息
	 * @return	授权映像
	 */
	@Override
	public ObjectStructure getStructure(StringHash info)
	{
		if (info != null)
		{
			// Every non-null map is wrapped as an Authority, which the instanceof test in active()
			// relies on.
			return new Authority(info);
		}

		return null;
	}

	/**
	 * 获得授权信息映像。
	 * @param info	授权记录的详细信息
	 * @return	授权映像
	 */
	public Authority getAuthority(StringHash info)
	{
		if (info != null)
		{
			return new Authority(info);
		}

		return null;
	}

	/**
	 * 获得操作对象对应的授权数据库表的名称。
	 * @return 授权数据库表的名称
	 */
	@Override
	public String getObjectName()
	{
		return "Authority";
	}

	/**
	 * 获得当前服务应用的用户对象映像实例。没有登录用户时，可以通过安全密码令牌获得。
	 * @return		当前服务应用的用户对象映像实例
	 */
	@Override
	public User getUser()
	{
		// The resolved user is cached in the inherited user field, so the token lookup below runs
		// at most until a user is found.
		if (user == null)
		{
			user = super.getUser();

			if (user == null)
			{
				// Without a session user, a password-token parameter is looked up as a type 129
				// record; if it is found and not expired, its user acts as the current user.
				String token = getParameterValue(PARA_PASSWORD_TOKEN);
				if (token != null && !token.isEmpty())
				{
					Authority authority = Authority.GetAuthority(getHost(), 0L, new int[]
					{ 129 }, token, null);
					if (authority != null && !authority.isExpireAuthority())
					{
						user = authority.getUser(getHost());
					}
				}
			}
		}

		return user;
	}

	/**
	 * 获得依附用户。优先取参数中的用户编号，或在选中"my"参数时取当前用户；
	 * 仍未获得时，如果有账号编号则取账号对应的用户，否则取当前用户（普通的用户管理员除外）。
	 * @return		依附的用户映像
	 */
	public User getOwner()
	{
		if (owner == null)
		{
			// Resolution order: user_id, then the current user when my is true, then the user of
			// account_id, then the current user unless a normal user-manager. A non-zero
			// account_id whose account is missing leaves the owner null.
			long userId = DataUtility.StringToLong(getParameterValue("user_id"));
			if (userId != 0)
			{
				owner = User.GetUser(getHost(), userId);
			}
			else
			{
				boolean my = DataUtility.StringToBoolean(getParameterValue("my"));
				if (my)
				{
					owner = getUser();
				}
			}

			if (owner == null)
			{
				long accountId = DataUtility.StringToLong(getParameterValue("account_id"));
				if (accountId != 0)
				{
					Account account = Account.GetAccount(getHost(), accountId);
					if (account != null)
					{
						owner = account.getUser(getHost());
					}
				}
				else
				{
					owner = getUser();
					if (owner != null && owner.isNormalUser(getHost()) && owner.isUserManagerRole())
					{
						// A manager with no explicit target therefore has no owner, which lets
						// getObjectCondition skip the user filter for them.
						owner = null;
					}
				}
			}
		}

		return owner;
	}

	/**
	 * 获得依附客户端的信息。
	 * @return		依附客户端的信息
	 */
	public Client getClient()
	{
		if (client == null)
		{
			// client_id wins; otherwise client_token with a non-zero type looks up the client by
			// type and token, and without a token the listed types use the system client. Any
			// other case leaves client null and retries on the next call.
			long clientId = DataUtility.StringToLong(getParameterValue("client_id"));

			if (clientId != 0)
			{
				client = Client.GetClient(getHost(), clientId);
			}
			else
			{
				int type = getType();

				String clientToken = getParameterValue("client_token");
				if (clientToken != null && !clientToken.isEmpty())
				{
					if (type != 0)
					{
						client = Client.GetClient(getHost(), type, clientToken);
					}
				}
				else
				{
					if (type == 2 || type == 1 || type == 17 || type == 18 || type == 19 || type == 15 || type == 33
							|| type == 34 || type == 35 || type == 160)
					{
						client = Client.GetSystemClient(getHost());
					}
				}
			}
		}

		return client;
	}

	/**
	 * 获得授权记录类别。
	 * @return		授权记录类别
	 */
	protected int getCategory()
	{
		// Non-positive values are retried on every call, so a category found later is picked up.
		if (category <= 0)
		{
			category = DataUtility.StringToInt(getParameterValue("authority_category"));
			if (category <= 0)
			{
				Client client = getClient();
				if (client != null)
				{
					if (client.isLoginCategory())
					{
						category = 3;
					}
					else if (client.isBindCategory())
					{
						category = 4;
					}
				}
			}
		}

		return category;
	}

	/**
	 * 获得授权记录类别标识号。参数中没有时，从当前授权记录中获得。
	 * @return		授权记录类别标识号
	 */
	private int getType()
	{
		// 0 means unresolved; the parameter wins over the stored record's type, and a record of
		// type 0 keeps it unresolved.
		if (type == 0)
		{
			type = DataUtility.StringToInt(getParameterValue("authority_type"));
			if (type == 0)
			{
				Authority authority = getAuthority(getObjectInfo());
				if (authority != null)
				{
					type = authority.getType();
				}
			}
		}

		return type;
	}

	/**
	 * 获得处理密码的类别。
	 * 系统参数值：1：账号登录密码；2：独立安全密码
	 * @return	密码类别
	 */
	private int getPasswordType()
	{
		// Read fresh on each call; PASSWORD_TYPE_LOGIN and PASSWORD_TYPE_SAFE are the values the
		// checks act on.
		return DataUtility.StringToInt(getParameterValue(PARA_PASSWORD_TYPE));
	}

	//电子邮件权限服务
	/**
	 * 向用户的有效电子邮箱发送邮件。
	 * @param host	服务器核心单元引用
	 * @param user	要发送邮箱的用户
	 * @param subject 邮件主题
	 * @param content 邮件内容	
	 * @return	是否发送成功
	 */
	public static boolean SendEmail(Host host, User user, String subject, String content)
	{
		// Needs a live host and a normal user; at most five active (status 10) type 2 records of
		// the user under the user's client are looked up.
		if (host == null || !host.isAlive())
		{
			return false;
		}

		if (user == null || !user.isNormalUser(host))
		{
			host.foregroundMessage(host.getLocaleObjectString("Authority", "message.sendEmail.error.userIsInvalid"));
			return false;
		}

		TObject authorityObject = host.getObject("Authority");

		if (authorityObject == null)
		{
			StringBuilder tempString = new StringBuilder();

			tempString.append("Authority").append(": ");
			tempString.append(host.getLocaleObjectString("Authority", "message.error.objectIsNull"));

			host.foregroundMessage(tempString.toString());

			return false;
		}

		Condition tempList = new Condition();

		tempList.add("authority_type", 2L);
		tempList.add("authority_client", user.getClientId());
		tempList.add("authority_user", user.getId());
		tempList.add("authority_status", 10L);
		tempList.setCount(5);

		boolean result = false;

		Object[] authorityList = host.search(authorityObject, tempList);

		if (authorityList != null && authorityList.length > 0)
		{
			for (int i = 0; i < authorityList.length; i++)
			{
				if (authorityList[i] != null)
				{
					String address = ((StringHash) authorityList[i]).get("authority_token");

					// Each address is sent separately; the result is true if any send reports
					// success.
					result |= SendEmail(host, address, subject, content);
				}
			}
		}

		return result;
	}

	/**
	 * 发送平台的消息邮件。不带附件。
	 * @param host	服务器核心单元引用
	 * @param email 邮箱标识号
	 * @param subject 邮件主题
	 * @param content 邮件内容	
	 * @return	是否发送成功
	 */
	public static boolean SendEmail(Host host, String email, String subject, String content)
	{
		return SendEmail(host, email, subject, content, null);
	}

	/**
	 * 发送平台的消息邮件。
	 * @param host	服务器核心单元引用
	 * @param email 邮箱标识号
	 * @param subject 邮件主题
	 * @param content 邮件内容	
	 * @param files 附件文件地址
	 * @return	是否发送成功
	 */
	public static boolean SendEmail(Host host, final String email, final String subject, final String content, final File[] files)
	{
		if (host == null || !host.isAlive())
		{
			return false;
		}

		if (email == null || email.isEmpty())
		{
			host.foregroundMessage(host.getLocaleObjectString("Authority", "message.sendEmail.error.emailIsNull"));
			return false;
		}

		if (subject == null || subject.isEmpty())
		{
			host.foregroundMessage(host.getLocaleObjectString("Authority", "message.sendEmail.error.subjectIsNull"));
			return false;
		}

		if (content == null || content.isEmpty())
		{
			host.foregroundMessage(host.getLocaleObjectString("Authority", "message.sendEmail.error.contentIsNull"));
			return false;
		}

		// The configured server is tried first; if it is not configured or fails, delivery goes to
		// a background thread using direct MX delivery and true is returned at once, so the result
		// does not reflect that attempt.
		boolean result = SendEmailWithRealServer(host, email, subject, content, files);

		//虚拟邮件发送，放到子线程中处理
		if (!result)
		{
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					SendEmailWithVirtual(host, email, subject, content, files);
				}
			});

			thread.start();

			result = true;
		}

		return result;
	}

	/**
	 * 通过虚拟邮件服务器发送平台的消息邮件。发信地址从配置中读取。发送邮件时先通过JNDI获取对方的MX记录，
	 * 逐个尝试发送；失败时再通过MX记录查找对应的A记录地址发送。
	 * @param host	服务器核心单元引用
	 * @param email 邮箱标识号
	 * @param subject 邮件主题
	 * @param content 邮件内容	
	 * @param files 附件文件地址
	 * @return	是否发送成功
	 */
	private static boolean SendEmailWithVirtual(Host host, String email, String subject, String content, File[] files)
	{
		// Needs a configured sender address and at least one MX host for the recipient's domain.
		String emailAddress = GetEmailSender(host);
		if (emailAddress == null || emailAddress.isEmpty())
		{
			return false;
		}

		String[] emailHosts = GetSMTPServerByJNDI(host, email);
		if (emailHosts == null || emailHosts.length <= 0)
		{
			return false;
		}

		boolean result = false;

		// Hosts are tried in priority order until one send succeeds; if none does, their A record
		// addresses are tried the same way.
		for (int i = 0; !result && i < emailHosts.length; i++)
		{
			result = SendEmail(host, emailHosts[i], subject, content, emailAddress, email, files);
		}

		if (!result)
		{
			emailHosts = GetMXServer(host, emailHosts);

			if (emailHosts != null && emailHosts.length > 0)
			{
				for (int i = 0; !result && i < emailHosts.length; i++)
				{
					result = SendEmail(host, emailHosts[i], subject, content, emailAddress, email, files);
				}
			}
		}

		return result;
	}

	/**
	 * 通过给定的SMTP服务器、邮箱内容和发送、接收邮箱地址，使用javax.mail中的方法发送邮件。添加Content-type,format,Content-Transfer-Encoding信息，以支持UTF-8编码
	 * @param host "Host"类或其派生类的对象引用
	 * @param server SMTP服务服务器
	 * @param subject 邮件主题
	 * @param content 邮件内容
	 * @param sender 发送邮箱地址
	 * @param receiver 接收邮箱地址
	 * @param files 附件文件地址
	 * @return	是否发送成功
	 */
	private static boolean SendEmail(Host host, String server, String subject, String content, String sender, String receiver, File[] files)
	{
		if (server == null || server.isEmpty())
		{
			return false;
		}

		boolean result = false;

		// The system properties serve as defaults with only mail.smtp.host overridden, and no
		// authentication is set.
		Properties properties = new Properties(System.getProperties());
		properties.setProperty("mail.smtp.host", server);
		Session session = Session.getInstance(properties);
		MimeMessage msg = new MimeMessage(session);
		try
		{
			//邮件头转码
			msg.addHeader("Content-type", "text/HTML;charset=UTF-8");
			msg.addHeader("format", "flowed");
			msg.addHeader("Content-Transfer-Encoding", "8bit");
			//设置邮件基本信息
			msg.setFrom(new InternetAddress(sender, sender));
			msg.setReplyTo(InternetAddress.parse(sender, false));
			msg.setSubject(subject);
			msg.setSentDate(new Date());
			msg.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(receiver, false));

			// With attachments, the HTML body is the first part of a mixed multipart and each
			// non-null, non-directory file follows with an encoded name; without attachments, the
			// HTML is the whole content.
			if (files != null && files.length > 0)
			{
				MimeMultipart msgMultipart = new MimeMultipart("mixed");
				msg.setContent(msgMultipart);

				BodyPart bodyPart = new MimeBodyPart();
				bodyPart.setContent(content, "text/html;charset=utf-8");
				msgMultipart.addBodyPart(bodyPart);

				for (int i = 0; i < files.length; i++)
				{
					if (files[i] == null || files[i].isDirectory())
					{
						continue;
					}
					MimeBodyPart attch = new MimeBodyPart();
					msgMultipart.addBodyPart(attch);

					attch.setFileName(MimeUtility.encodeWord(files[i].getName()));
					DataSource ds = new FileDataSource(files[i]);
					DataHandler dh = new DataHandler(ds);
					attch.setDataHandler(dh);
				}
			}
			else
			{
				msg.setContent(content, "text/html;charset=utf-8");
			}

			//发送邮件
			Transport.send(msg);

			result = true;
		}
		catch (MessagingException | UnsupportedEncodingException e)
		{
			// A failure is logged through backgroundMessage and its stack trace printed, and false
			// lets the caller move to the next host.
			StringBuilder tempString = new StringBuilder();

			tempString.append("MessagingException or MessagingException when send email!");
			tempString.append("[emailHost=").append(server).append(", ");
			tempString.append("smtpPort=").append(server).append(", ");
			tempString.append("emailAddress=").append(sender).append(", ");

			tempString.append("email=").append(receiver).append("] - ");

			if (e != null)
			{
				tempString.append(e.getMessage());
			}

			host.backgroundMessage(3, tempString.toString(), 1);

			if (e != null)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 通过JNDI获得指定邮箱的邮件服务器（SMTP服务），具体做法为截取邮箱地址中@符号后面的部分为域名，代入到JNDI中，获得相关的邮件服务器支持。
	 * 由于MX记录有优先级别，所以需要根据优先级排序,去掉末尾的点.
	 * @param host "Host"类或其派生类的对象引用
	 * @param email 邮箱地址
	 * @return SMTP服务服务器列表
	 */
	private static String[] GetSMTPServerByJNDI(Host host, String email)
	{
		if (email == null || email.isEmpty())
		{
			return null;
		}

		// The domain is everything after the first '@'; an address that is empty or starts with
		// '@' gives null.
		int loc = email.indexOf("@");
		if (loc <= 0 || loc + 1 > email.length())
		{
			return null;
		}

		String[] emailHostList = null;
		String domain = email.substring(loc + 1);

		Properties jndiEnv = new Properties();
		// The JDK DNS provider serves the MX lookup through JNDI.
		jndiEnv.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

		InitialDirContext ctx = null;
		try
		{
			ctx = new InitialDirContext(jndiEnv);
		}
		catch (NamingException e)
		{
			StringBuilder tempString = new StringBuilder();

			tempString.append("NamingException when construct InitialDirContext!");
			tempString.append(" - ");

			if (e != null)
			{
				tempString.append(e.getMessage());
			}

			host.backgroundMessage(3, tempString.toString(), 1);

			if (e != null)
			{
				e.printStackTrace();
			}
		}

		if (ctx == null)
		{
			return emailHostList;
		}

		Attributes attributes = null;
		try
		{
			attributes = ctx.getAttributes(domain, new String[]
			{ "MX" });
		}
		catch (NamingException e)
		{
			StringBuilder tempString = new StringBuilder();

			tempString.append("NamingException when get MX records!");
			tempString.append("[domain=").append(domain).append("] - ");
			if (e != null)
			{
				tempString.append(e.getMessage());
			}

			host.backgroundMessage(3, tempString.toString(), 1);

			if (e != null)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// The context is closed in finally after the query, whether or not it succeeded.
			CloseContext(host, ctx);
		}

		if (attributes == null)
		{
			return emailHostList;
		}

		Attribute attribute = attributes.get("MX");

		if (attribute == null)
		{
			return emailHostList;
		}

		Hashtable<Integer, String> tempTable = new Hashtable<Integer, String>();
		for (int i = 0; i < attribute.size(); i++)
		{
			String str = null;
			try
			{
				str = attribute.get(i).toString();
			}
			catch (NamingException e)
			{
				StringBuilder tempString = new StringBuilder();
				tempString.append("NamingException when get MX Attribute!");
				tempString.append("[domain=").append(domain).append("] - ");
				if (e != null)
				{
					tempString.append(e.getMessage());
				}

				host.backgroundMessage(3, tempString.toString(), 1);

				if (e != null)
				{
					e.printStackTrace();
				}
			}

			if (str != null)
			{
				// Each MX value is priority, space, host with a trailing dot: priority 10 and host
				// 'mx.a.' give key 10 and 'mx.a'. Equal priorities are shifted up, so a second 10
				// becomes 11.
				int index = str.indexOf(" ");
				if (index > 0)
				{
					int priority = DataUtility.StringToInt(str.substring(0, index));
					String mx = str.substring(index + 1, str.length() - 1);
					while (tempTable.containsKey(priority))
					{
						priority++;
					}
					tempTable.put(priority, mx);
				}
			}

		}

		emailHostList = new String[tempTable.size()];
		Integer[] keys = tempTable.keySet().toArray(new Integer[tempTable.size()]);
		// Keys are sorted ascending, so the list starts with the lowest priority number.
		Arrays.sort(keys);
		for (int index = 0; index < keys.length; index++)
		{
			emailHostList[index] = tempTable.get(keys[index]);
		}

		return emailHostList;
	}

	/**
	 * 通过MX地址获得对应的A记录地址。
	 * @param host "Host"类或其派生类的对象引用
	 * @param mx MX地址
	 * @return 	服务地址列表
	 */
	private static String[] GetMXServer(Host host, String[] mx)
	{
		if (mx == null || mx.length <= 0)
		{
			return null;
		}

		// One slot per MX host; a slot stays null when its lookup fails, and when several A
		// records exist the last one read is kept.
		String[] servers = new String[mx.length];

		Properties jndiEnv = new Properties();
		jndiEnv.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

		InitialDirContext ctx = null;
		try
		{
			ctx = new InitialDirContext(jndiEnv);
		}
		catch (NamingException e)
		{
			StringBuilder tempString = new StringBuilder();

			tempString.append("NamingException when construct InitialDirContext!");
			tempString.append(" - ");

			if (e != null)
			{
				tempString.append(e.getMessage());
			}

			host.backgroundMessage(3, tempString.toString(), 1);

			if (e != null)
			{
				e.printStackTrace();
			}
		}

		// Without a context the all-null array is returned, which the caller skips through.
		if (ctx == null)
		{
			return servers;
		}

		for (int i = 0; i < mx.length; i++)
		{
			if (mx[i] == null || mx[i].isEmpty())
			{
				continue;
			}

			Attributes mxAttr = null;
			try
			{
				mxAttr = ctx.getAttributes(mx[i], new String[]
				{ "A" });
			}
			catch (NamingException e)
			{
				StringBuilder tempString = new StringBuilder();

				tempString.append("NamingException when get A records!");
				tempString.append("[mx=").append(mx[i]).append("] - ");
				if (e != null)
				{
					tempString.append(e.getMessage());
				}

				host.backgroundMessage(3, tempString.toString(), 1);

				if (e != null)
				{
					e.printStackTrace();
				}
			}

			if (mxAttr == null)
			{
				continue;
			}

			Attribute attr = mxAttr.get("A");
			if (attr == null)
			{
				continue;
			}

			for (int j = 0; j < attr.size(); j++)
			{
				try
				{
					servers[i] = attr.get(j).toString();
				}
				catch (NamingException e)
				{
					StringBuilder tempString = new StringBuilder();

					tempString.append("NamingException when get A Attribute!");
					tempString.append("[mx=").append(mx[i]).append("] - ");
					if (e != null)
					{
						tempString.append(e.getMessage());
					}

					host.backgroundMessage(3, tempString.toString(), 1);

					if (e != null)
					{
						e.printStackTrace();
					}
				}
			}
		}

		CloseContext(host, ctx);
		return servers;

	}

	/**
	 * 关闭JNDI连接。
	 * @param host "Host"类或其派生类的对象引用
	 * @param ctx JNDI连接
	 */
	private static void CloseContext(Host host, InitialDirContext ctx)
	{
		try
		{
			// Close failures are only logged.
			ctx.close();
		}
		catch (NamingException e)
		{
			host.backgroundMessage(3, "NamingException when close InitialDirContext! - " + e.getMessage(), 1);
		}
	}

	/**
	 * 获得虚拟的邮件发送地址。从配置中读取发送地址。
	 * @param host 平台核心类的引用
	 * @return 发送地址
	 */
	private static String GetEmailSender(Host host)
	{
		if (host == null)
		{
			return null;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return null;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("sender");

		// Reads the sender under milalin.system.sysmail.sender with the key email.
		return tp.get(key.toString(), "email");
	}

	/**
	 * 通过配置的真实邮件服务器发送平台的消息邮件。配置不完整时返回假。
	 * @param host	服务器核心单元引用
	 * @param email 邮箱标识号
	 * @param subject 邮件主题
	 * @param content 邮件内容
	 * @param files 附件文件地址
	 * @return	是否发送成功
	 */
	private static boolean SendEmailWithRealServer(Host host, String email, String subject, String content, File[] files)
	{
		String emailUser = GetEmailUser(host);
		String emailPass = GetEmailPassword(host);
		String emailHost = GetEmailHost(host);
		int emailPort = GetEmailPort(host);
		String emailAddress = GetEmailAddress(host);

		// All five settings (user, password, host, positive port, address) must be present;
		// otherwise false sends the caller to the fallback.
		if (emailUser == null || emailUser.isEmpty() || emailPass == null || emailPass.isEmpty() || emailHost == null || emailHost.isEmpty() || emailPort <= 0
				|| emailAddress == null || emailAddress.isEmpty())
		{
			return false;
		}

		boolean result = false;

		Email se = null;

		// With attachments an HtmlEmail carries the body and each non-directory file as an
		// attachment with an encoded name; setup errors are logged and the send still goes ahead.
		if (files != null && files.length > 0)
		{
			se = new HtmlEmail();
			se.setCharset("UTF-8");

			try
			{
				((HtmlEmail) se).setHtmlMsg(content);
			}
			catch (EmailException e)
			{
				StringBuilder tempString = new StringBuilder();

				tempString.append("EmailException when set Html content!");
				tempString.append("[emailHost=").append(emailHost).append(", ");
				tempString.append("smtpPort=").append(emailPort).append(", ");
				tempString.append("email=").append(email).append("] - ");
				if (e != null)
				{
					tempString.append(e.getMessage());
				}

				host.backgroundMessage(3, tempString.toString(), 1);
			}

			for (int i = 0; i < files.length; i++)
			{
				if (files[i] == null || files[i].isDirectory())
				{
					continue;
				}

				EmailAttachment attachment = new EmailAttachment();
				attachment.setPath(files[i].getAbsolutePath());
				attachment.setDisposition("attachment");
				try
				{
					attachment.setName(MimeUtility.encodeWord(files[i].getName()));
				}
				catch (UnsupportedEncodingException e)
				{
					StringBuilder tempString = new StringBuilder();

					tempString.append("UnsupportedEncodingException when encodeWord!");
					tempString.append("[emailHost=").append(emailHost).append(", ");
					tempString.append("smtpPort=").append(emailPort).append(", ");
					tempString.append("email=").append(email).append(", ");
					tempString.append("encodeWord=").append(files[i].getName()).append("] - ");
					if (e != null)
					{
						tempString.append(e.getMessage());
					}

					host.backgroundMessage(3, tempString.toString(), 1);
				}

				try
				{
					((HtmlEmail) se).attach(attachment);
				}
				catch (EmailException e)
				{
					StringBuilder tempString = new StringBuilder();

					tempString.append("EmailException when add email attachment!");
					tempString.append("[emailHost=").append(emailHost).append(", ");
					tempString.append("smtpPort=").append(emailPort).append(", ");
					tempString.append("email=").append(email).append("] - ");

					if (e != null)
					{
						tempString.append(e.getMessage());
					}

					host.backgroundMessage(3, tempString.toString(), 1);
				}
			}
		}
		else
		{
			// Without attachments a SimpleEmail is sent with HTML content.
			se = new SimpleEmail();
			se.setContent(content, "text/html;charset=utf-8");
		}

		se.setAuthentication(emailUser, emailPass);
		se.setHostName(emailHost);
		// The ssl setting selects the SSL SMTP port instead of the plain SMTP port; both take the
		// configured number.
		if (GetEmailSSL(host))
		{
			se.setSslSmtpPort(emailPort + "");
		}
		else
		{
			se.setSmtpPort(emailPort);
		}
		se.setSubject(subject);
		try
		{
			se.setFrom(emailAddress);
			se.addTo(email);
			se.send();

			result = true;
		}
		catch (EmailException e)
		{
			StringBuilder tempString = new StringBuilder();

			tempString.append("EmailException when send email!");
			tempString.append("[emailHost=").append(emailHost).append(", ");
			tempString.append("smtpPort=").append(emailPort).append(", ");
			tempString.append("email=").append(email).append("] - ");

			if (e != null)
			{
				tempString.append(e.getMessage());
			}

			host.backgroundMessage(3, tempString.toString(), 1);
		}

		return result;
	}

	/**
	 * 获得邮箱发送者账号。从配置中读取。
	 * @param host 平台核心类的引用
	 * @return 邮箱发送者账号
	 */
	private static String GetEmailUser(Host host)
	{
		if (host == null)
		{
			return null;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return null;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("smtp");

		// The SMTP settings share the key milalin.system.sysmail.smtp and differ only in the
		// sub-key.
		return tp.get(key.toString(), "user");
	}

	/**
	 * 获得邮箱发送者密码。从配置中读取并解码。
	 * @param host 平台核心类的引用
	 * @return 邮箱发送者密码
	 */
	private static String GetEmailPassword(Host host)
	{
		if (host == null)
		{
			return null;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return null;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("smtp");

		// The stored value is run through KEYDecoder.Decode before use.
		return KEYDecoder.Decode(tp.get(key.toString(), "password"));
	}

	/**
	 * 获得邮件服务器的域名。从配置中读取。
	 * @param host 平台核心类的引用
	 * @return 邮件服务器的域名
	 */
	private static String GetEmailHost(Host host)
	{
		if (host == null)
		{
			return null;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return null;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("smtp");

		return tp.get(key.toString(), "host");
	}

	/**
	 * 获得邮件服务器的端口号。从配置中读取。
	 * @param host 平台核心类的引用
	 * @return 邮件服务器的端口号
	 */
	private static int GetEmailPort(Host host)
	{
		if (host == null)
		{
			return 0;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return 0;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("smtp");

		// A port that does not parse to a positive number disables the real-server path in
		// SendEmailWithRealServer.
		return DataUtility.StringToInt(tp.get(key.toString(), "port"));
	}

	/**
	 * 获得邮箱发送地址。从配置中读取。
	 * @param host 平台核心类的引用
	 * @return 邮箱发送地址
	 */
	private static String GetEmailAddress(Host host)
	{
		if (host == null)
		{
			return null;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return null;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("smtp");

		return tp.get(key.toString(), "email");
	}

	/**
	 * 获得邮件服务器是否支持SSL的认证方式。从配置中读取并解码。
	 * @param host 平台核心类的引用
	 * @return 是否支持SSL的认证方式
	 */
	private static boolean GetEmailSSL(Host host)
	{
		if (host == null)
		{
			return false;
		}

		MilaLinProperties tp = host.getMilaLinProperties();

		if (tp == null)
		{
			return false;
		}

		StringBuilder key = new StringBuilder();
		key.append("milalin.system").append(".");
		key.append("sysmail").append(".");
		key.append("smtp");

		// The ssl value is decoded like the password and then read as a boolean.
		return DataUtility.StringToBoolean(KEYDecoder.Decode(tp.get(key.toString(), "ssl")));
	}

}
