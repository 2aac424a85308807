/*
 * Manages client records for the host's object layer: it computes access rights per command,
 * prefills and validates client info before saving, allocates tokens, and decides which fields and
 * records are shown based on the client category and the acting user's roles. A client's category
 * comes from the client_category request parameter or the stored record and is cached in the
 * category field, and many decisions branch on it or on client_type. Saving runs checkInfo, which
 * chains category-specific checks, name, time and token checks, the base check and token
 * allocation in that order. Uploading a page package through setContent unpacks a zip blob into a
 * per-client directory under the path root and records the outcome in client_page.
 */
package net.milalin.system;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.milalin.database.Condition;
import net.milalin.http.HttpUtility;
import net.milalin.object.AutoValue;
import net.milalin.object.BLOBStructure;
import net.milalin.object.BlobRecord;
import net.milalin.object.EnumValue;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.OpUtility;
import net.milalin.util.StringHash;

/**
 * The Class ClientOp.
 */
public class ClientOp extends ObjectOp
{	
	
	/** The Constant COMMAND_ALLOCATE. */
	private static final String COMMAND_ALLOCATE = "allocate";

	/** The Constant COMMAND_PAGE. */
	private static final String COMMAND_PAGE = "page";
	
	/** The Constant KEY_CALLBACK. */
	public static final String KEY_CALLBACK = "callback";

	/** The Constant PAGE_FILE_LOGIN. */
	public static final String PAGE_FILE_LOGIN = "login";
	
	/** The Constant CUSTOM_URL. */
	public static final String CUSTOM_URL = "/http/custom/login";
	
	/** The category. */
	private int category = -1;

	/**
	 * Instantiates a new client op.
	 *
	 * @param host the host
	 */
	public ClientOp(Host host)
	{
		super(host);
	}
	
	/**
	 * Instantiates a new client op.
	 *
	 * @param tokenCode the token code
	 * @param clientIp the client ip
	 * @param listener the listener
	 */
	public ClientOp(String tokenCode, String clientIp, MessageListener listener)
	{
		super(tokenCode, clientIp, listener);
	}
	
	/**
	 * Instantiates a new client op.
	 *
	 * @param tokenCode the token code
	 * @param clientIp the client ip
	 * @param parameters the parameters
	 * @param listener the listener
	 */
	public ClientOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener)
	{
		super(tokenCode, clientIp, parameters, listener);
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#_getRight()
	 */
	@Override
    protected int _getRight ()
    {
		// A normal user of the host gets the fixed right value 33 in the login, bind, auth and
		// server categories. Any other category, a missing user or a non-normal user yields 0. The
		// three branches currently assign the same value.
		int right = 0;
		int category = getCategory();
		User user = getUser();
		if (user != null && user.isNormalUser(getHost()))
		{
			if (category == Client.CATEGORY_LOGIN)
			{
				right = 33;
			}
			else if (category == Client.CATEGORY_BIND)
			{
				right = 33;
			}
			else if (category == Client.CATEGORY_AUTH || category == Client.CATEGORY_SERVER)
			{
				right = 33;
			}
		}
		return right;
    }
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#_getIdRight()
	 */
	@Override
	protected int _getIdRight ()
	{
		// Picks a command-specific right for allocate, audit and page, and defers to the base
		// class for every other command.
		int right = 0;
		if (COMMAND_ALLOCATE.equals(getCommandName()))
		{
			right = getAllocateRight();
		}
		else if ("audit".equals(getCommandName()))
		{
			right = getAuditRight();
		}
		else if (COMMAND_PAGE.equals(getCommandName()))
		{
			right = getPageRight();
		}
		else
		{
			right = super._getIdRight();
		}
		
		// Whatever the command, bits 0x20 and 0x40 are cleared when the stored info is absent or
		// the client forbids pages. For example, a page right of 10 | 0x60 = 106 drops back to 10
		// here, while the allocate value 8 has neither bit and is unaffected.
		Client client = (Client)getStructure(getObjectInfo());
		if (client == null || client.isForbidPage())
		{
			right &= ~0x60;
		}
		
		return right;
	}

	/**
	 * Gets the allocate right.
	 *
	 * @return the allocate right
	 */
	private int getAllocateRight ()
	{
		// Returns 8 only when all of these hold: the system is an auth system; the stored client
		// is in the auth or login category and is an apply or a normal client; and the user is a
		// normal user with the customer service or auditor role. Otherwise it returns 0.
		int right = 0;
		MilaLin milalin = getMilaLin();
		if (milalin != null && milalin.isAuthSystem())
		{
			Client client = (Client)getStructure(getObjectInfo());
			if (client != null && (client.isAuthCategory() || client.isLoginCategory()) && (client.isApplyClient() || client.isNormalClient()))
			{
				User user = getUser();
				if (user != null && user.isNormalUser(getHost()) && (user.isCustomerServiceRole() || user.isAuditorRole()))
				{
					right = 8;
				}
			}
		}
		
		return right;
	}
    
	/**
	 * Gets the audit right.
	 *
	 * @return the audit right
	 */
	private int getAuditRight ()
    {
    	// Uses the same client and user checks as getAllocateRight but does not require an auth
    	// system, and grants 72 instead of 8.
    	int right = 0;
		Client client = (Client)getStructure(getObjectInfo());
		if (client != null && (client.isAuthCategory() || client.isLoginCategory()) && (client.isApplyClient() || client.isNormalClient()))
		{
			User user = getUser();
			if (user != null && user.isNormalUser(getHost()) && (user.isCustomerServiceRole() || user.isAuditorRole()))
			{
				right = 72;
			}
		}
		return right;
    }
    
	/**
	 * Gets the page right.
	 *
	 * @return the page right
	 */
	private int getPageRight ()
    {
    	// Requires an auth system and an auth- or login-category client that is an apply or a
    	// normal client; otherwise the right stays 0.
    	int right = 0;
		MilaLin milalin = getMilaLin();
		if (milalin != null && milalin.isAuthSystem())
		{
			Client client = (Client)getStructure(getObjectInfo());
			if (client != null && (client.isAuthCategory() || client.isLoginCategory()) && (client.isApplyClient() || client.isNormalClient()))
			{
				User user = getUser();
				if (user != null && user.isNormalUser(getHost()))
				{
					// In the auth category only auditors and customer service get 10, plus 0x60
					// unless pages are forbidden. In the login category the owner also gets 10,
					// but the owner branch never adds the 0x60 bits.
					if (client.isAuthCategory())
					{
						if (user.isAuditorRole() || user.isCustomerServiceRole())
						{
							right = 10;
							if (!client.isForbidPage())
							{
								right |= 0x60;
							}
						}
					}
					else if (client.isLoginCategory())
					{
						if (user.isAuditorRole() || user.isCustomerServiceRole())
						{
							right = 10;
							if (!client.isForbidPage())
							{
								right |= 0x60;
							}
						}
						else if (client.getOwnerId() == user.getId())
						{
							right = 10;
						}
					}
				}
			}
		}
		return right;
    }
    
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getInitInfo()
	 */
	@Override
	public StringHash getInitInfo ()
	{
		// Prefills a new record on top of the base class defaults; nothing is added when the base
		// returns null.
		StringHash initInfo = super.getInitInfo();
		if (initInfo != null)
		{
			// Login and auth categories receive a generated client_code. For other categories, any
			// client_code from the defaults is removed so that it is not prefilled.
			String code = getInitCode();
			if (code != null && !code.isEmpty())
			{
				initInfo.put("client_code", code);
			}
			else
			{
				initInfo.remove("client_code");
			}
			
			User user = getUser();
			if (user != null)
			{
				// The acting user becomes the owner, and auditors also get client_status 1.
				initInfo.put("client_owner", user.getId());
				if (user.isAuditorRole())
				{
					initInfo.put("client_status", 1);
				}
			}
		
			int category = getCategory();
			// Each category maps to a fixed client_type: auth 2, login 17, bind 31, server 33. An
			// unknown category leaves client_type as the base class set it.
			if (category == Client.CATEGORY_AUTH)
			{
				initInfo.put("client_type", 2);
				if (user != null && user.isNormalUser(getHost()) && (user.isCustomerServiceRole() || user.isAuditorRole()))
				{
					// For staff users, the operate field is prefilled with every non-empty enum
					// value of the client_operate property, joined by commas. Enum values "a", ""
					// and "b" give "a,b".
					Property operateProperty = getObject().getProperty("client_operate");
					if (operateProperty != null)
					{
						StringBuilder operate = new StringBuilder();
						boolean delim = false;
						EnumValue[] evs = operateProperty.getEnums();
						if (evs != null && evs.length > 0)
						{
							for (int i = 0; i < evs.length; i ++)
							{
								if (evs[i] != null)
								{
									String value = evs[i].getValue();
									if (value != null && !value.isEmpty())
									{
										// delim stays false until the first value is written, so
										// commas appear only between values.
										if (delim)
										{
											operate.append(",");
										}
										else
										{
											delim = true;
										}
										operate.append(value);
									}
								}
							}
						}
						if (operate.length() > 0)
						{
							initInfo.put("client_operate", operate.toString());
						}
					}
				}
			}
			else if (category == Client.CATEGORY_LOGIN)
			{
				initInfo.put("client_type", 17);
				// Login clients always start with status 1, whatever the user's role.
				initInfo.put("client_status", 1);
				MilaLin milalin = getMilaLin();
				// Outside an auth system, client_tokenSecret is prefilled with the literal string
				// "unused". In an auth system it is left for the user to supply.
				if (milalin != null && !milalin.isAuthSystem())
				{
					initInfo.put("client_tokenSecret", "unused");
				}
			}
			else if (category == Client.CATEGORY_BIND)
			{
				initInfo.put("client_type", 31);
			}
			else if (category == Client.CATEGORY_SERVER)
			{
				initInfo.put("client_type", 33);
			}
			// client_start defaults to the host's current time in milliseconds, which meets
			// checkTime's requirement of a positive start.
			initInfo.put("client_start", getHost().currentTimeMillis());
		}
		return initInfo;
	}

	/**
	 * Gets the initial code.
	 *
	 * @return the initial code
	 */
	private String getInitCode ()
	{
		// Only the login and auth categories get a default code. Every other category returns
		// null, which makes getInitInfo drop client_code.
		String initCode = null;
		int category = getCategory();
		if (category == Client.CATEGORY_LOGIN || category == Client.CATEGORY_AUTH)
		{
			initCode = getDefaultCode();
		}
		return initCode;
	}
	
	/**
	 * Gets the default code.
	 *
	 * @return the default code
	 */
	private String getDefaultCode ()
	{
		// Derives the next client_code from the client_code auto-value settings; without such a
		// setting no code is proposed.
		AutoValue autoValue = getObject().getAutoValue("client_code");
		if (autoValue == null)
		{
			return null;
		}
		
		Condition condition = new Condition();
		StringBuilder sb = new StringBuilder();
		String base = autoValue.getBase();
		if (base != null)
		{
			sb.append(base);
		}
		int digit = autoValue.getDigit();
		// A missing or non-positive digit count falls back to 10 positions.
		if (digit <= 0)
		{
			digit = 10;
		}
		// one single-character wildcard per digit after the base
		for (int i = 0; i < digit; i ++)
		{
			sb.append("_");
		}
		// The pattern is the base followed by one underscore per digit, matched with condition
		// mode 9. Results are sorted by client_code descending and select only that column, so the
		// first result is the highest-ordered code of the right shape. For base "C" and 4 digits
		// the pattern is "C____".
		condition.add("client_code", sb.toString(), 9);
		condition.setOrder("client_code");
		condition.setDesc(true);
		condition.setSelect("client_code");
		
		String initCode = null;
		Object[] obs = getHost().search(getObject(), condition);
		if (obs != null && obs.length > 0)
		{
			// Codes that DataUtility.IsNumber rejects are skipped. The first numeric code is
			// handed to AutoValue.getNext to produce the proposal.
			for (int i = 0; i < obs.length; i ++)
			{
				String code = ((StringHash)obs[i]).get("client_code");
				if (code != null && !code.isEmpty() && DataUtility.IsNumber(code))
				{
					initCode = autoValue.getNext(base, code);
					break;
				}
			}
		}
		// When no usable code exists, the first code is the base, then digit minus one zeros, then
		// a final 1. Base "C" with 4 digits gives "C0001", and no base with the default 10 digits
		// gives "0000000001".
		if (initCode == null)
		{
			StringBuilder code = new StringBuilder();
			if (base != null)
			{
				code.append(base);
			}
			for (int i = 0; i < digit - 1; i ++)
			{
				code.append("0");
			}
			code.append("1");
			initCode = code.toString();
		}
		return initCode;
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#checkInfo(net.milalin.util.StringHash, net.milalin.util.StringHash, boolean)
	 */
	@Override
    public StringHash checkInfo (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// A null checkInfo passes straight through as null. Each check reports its own message
		// through foregroundMessage, and the chain returns null at the first failure, so null
		// means the record was rejected.
		if (checkInfo != null)
		{
			// Server-category clients get the add-time type and code rules. Otherwise, only type
			// 17 records in an auth system get the extra contact and callback checks. Either step
			// may return null, which skips the remaining checks.
			if (getCategory() == Client.CATEGORY_SERVER)
			{
				checkInfo = checkServerInfo(originInfo, checkInfo, isAdd);
			}
			else
			{
				int type = DataUtility.StringToInt(getInfoValue("client_type", checkInfo, originInfo));
				if (type == 17 && getMilaLin().isAuthSystem())
				{
					checkInfo = checkLoginInfo(originInfo, checkInfo, isAdd);
				}
			}
			
			if (checkInfo != null)
			{
				// The checks short-circuit in this order: name uniqueness, then time range, then
				// (only in an auth system) callback uniqueness. The base validation runs only if
				// all of them pass.
				if (checkName(originInfo, checkInfo, isAdd) && 
					checkTime(originInfo, checkInfo, isAdd) && 
					(!getMilaLin().isAuthSystem() || checkToken(originInfo, checkInfo, isAdd)))
				{
					checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
					// Token allocation runs last, so tokens are written only into info that has
					// passed every check. allocateToken puts its values directly into checkInfo.
					if (checkInfo != null && getMilaLin().isAuthSystem())
					{
						allocateToken(originInfo, checkInfo, isAdd);
					}
				}
				else
				{
					checkInfo = null;
				}
			}
		}
		return checkInfo;
	}

	/**
	 * Check server info.
	 *
	 * @param originInfo the origin info
	 * @param checkInfo the check info
	 * @param isAdd the is add
	 * @return the string hash
	 */
	private StringHash checkServerInfo (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// Only adds are checked: the type must be 33 or 34, and the computed tree code overwrites
		// any client_code the user supplied. Edits pass through unchanged.
		if (isAdd)
		{
			int type = DataUtility.StringToInt(getInfoValue("client_type", checkInfo, originInfo));
			if (type != 33 && type != 34)
			{
				foregroundMessage(getFieldErrorString("client_type", getLocaleObjectString("message.error.clientType")));
				return null;
			}
			// If there is no system client or system code, getTreeCode returns null and the
			// submitted client_code is kept.
			String code = getTreeCode(type);
			if (code != null && !code.isEmpty())
			{
				checkInfo.put("client_code", code);
			}
		}
		return checkInfo;
	}
		
	/**
	 * Check login info.
	 *
	 * @param originInfo the origin info
	 * @param checkInfo the check info
	 * @param isAdd the is add
	 * @return the string hash
	 */
	private StringHash checkLoginInfo (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// User name, phone and email are each mandatory, checked in that order. Each value is read
		// through getInfoValue from checkInfo and originInfo, and the first one missing rejects
		// the record with a not-null message.
		String userName = getInfoValue("client_userName", checkInfo, originInfo);
		if (userName == null || userName.isEmpty())
		{
			foregroundMessage(getFieldErrorString("client_userName", getLocaleObjectString("message.error.notNull")));
			return null;
		}
		String phone = getInfoValue("client_phone", checkInfo, originInfo);
		if (phone == null || phone.isEmpty())
		{
			foregroundMessage(getFieldErrorString("client_phone", getLocaleObjectString("message.error.notNull")));
			return null;
		}
		String email = getInfoValue("client_email", checkInfo, originInfo);
		if (email == null || email.isEmpty())
		{
			foregroundMessage(getFieldErrorString("client_email", getLocaleObjectString("message.error.notNull")));
			return null;
		}
		
		// For these clients client_tokenSecret holds the callback URL. When it is set, it is
		// fetched with an HTTP GET during validation, and a null or empty response rejects the
		// record. Saving therefore depends on the remote endpoint answering.
		String callback = getInfoValue("client_tokenSecret", checkInfo, originInfo);
		if (callback != null && !callback.isEmpty())
		{
			String result = HttpUtility.VisitUrlWithGet(getHost(), callback, null, null, null, null, null, getListener());
			if (result == null || result.isEmpty())
			{
				foregroundMessage(getFieldErrorString("client_tokenSecret", getLocaleObjectString("message.error.callbackIsNotResponse")));
				return null;
			}
		}
			
		return checkInfo;
	}

	/**
	 * Gets the tree code.
	 *
	 * @param type the type
	 * @return the tree code
	 */
	private String getTreeCode (int type)
	{
		// Builds codes that nest under the system client's code. Without a system client, or with
		// an empty system code, no code is produced.
		Client client = Client.GetSystemClient(getHost());
		if (client == null)
		{
			return null;
		}
		String systemCode = client.getCode();
		if (systemCode == null || systemCode.isEmpty())
		{
			return null;
		}
		
		AutoValue autoValue = new AutoValue("client_code", "", 4, 1, null);
		Condition condition = new Condition();
		StringBuilder sb = new StringBuilder();
		String base = autoValue.getBase();
		if (base != null)
		{
			sb.append(base);
		}
		
		int digit = autoValue.getDigit();
		// After the base, type 34 uses the system code minus its last digit characters as the
		// prefix, and type 33 uses the full system code. If getDigit returned 4 and the system
		// code were "12345678", type 34 would search "1234____" and type 33 "12345678____".
		if (type == 34)
		{
			// When the system code is no longer than digit, len is not positive and no prefix is
			// added.
			int len = systemCode.length() - digit;
			if (len > 0)
			{
				sb.append(systemCode.substring(0, len));
			}
		}
		else if (type == 33)
		{
			sb.append(systemCode);
		}
		for (int i = 0; i < digit; i ++)
		{
			sb.append("_");
		}
		condition.add("client_code", sb.toString(), 9);
		condition.setOrder("client_code");
		condition.setDesc(true);
		condition.setSelect("client_code");
		
		// As in getDefaultCode, the highest-ordered numeric match is passed to AutoValue.getNext.
		String initCode = null;
		Object[] obs = getHost().search(getObject(), condition);
		if (obs != null && obs.length > 0)
		{
			for (int i = 0; i < obs.length; i ++)
			{
				String code = ((StringHash)obs[i]).get("client_code");
				if (code != null && !code.isEmpty() && DataUtility.IsNumber(code))
				{
					initCode = autoValue.getNext(base, code);
					break;
				}
			}
		}
		// The fallback rebuilds the same prefix and appends digit minus one zeros and a 1. With
		// the figures above and ignoring any base, type 34 yields "12340001" and type 33 yields
		// "123456780001".
		if (initCode == null)
		{
			sb = new StringBuilder();
			if (base != null)
			{
				sb.append(base);
			}
			if (type == 34)
			{
				int len = systemCode.length() - digit;
				if (len > 0)
				{
					sb.append(systemCode.substring(0, len));
				}
			}
			else if (type == 33)
			{
				sb.append(systemCode);
			}
			
			for (int i = 0; i < digit - 1; i ++)
			{
				sb.append("0");
			}
			sb.append("1");
			initCode = sb.toString();
		}
		return initCode;
	}
	
	/**
	 * Check name.
	 *
	 * @param originInfo the origin info
	 * @param checkInfo the check info
	 * @param isAdd the is add
	 * @return true, if successful
	 */
	private boolean checkName (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// Names must be unique within a type group, and a positive type is mandatory. Types 2, 17
		// and 31 are checked only against records of the same type.
		Condition condition = new Condition();
		int type = DataUtility.StringToInt(getInfoValue("client_type", checkInfo, originInfo));
		if (type > 0)
		{
			// Every other type shares one group, matched through a raw OR clause over types 1, 33,
			// 34, 35 and 47. Adding a type 33 client named "X" is therefore refused if a type 1
			// client is already named "X".
			if (type != 2 && type != 17 && type != 31)
			{
				StringBuilder sql = new StringBuilder();
				sql.append("client_type").append("=").append(1);
				sql.append(" OR ");
				sql.append("client_type").append("=").append(33);
				sql.append(" OR ");
				sql.append("client_type").append("=").append(34);
				sql.append(" OR ");
				sql.append("client_type").append("=").append(35);
				sql.append(" OR ");
				sql.append("client_type").append("=").append(47);
				condition.addCommand(sql.toString());
			}
			else
			{
				condition.add("client_type", type);
			}
		}
		else
		{
			String error = getFieldErrorString("client_type", getLocaleObjectString("message.error.notNull"));
			foregroundMessage(error);
			return false;
		}
		String name = getInfoValue("client_name", checkInfo, originInfo);
		if (name == null || name.isEmpty())
		{
			String error = getFieldErrorString("client_name", getLocaleObjectString("message.error.notNull"));
			foregroundMessage(error);
			return false;
		}
		condition.add("client_name", name);
		// On edits, the record's own id is added as a further clause with condition mode 10.
		if (!isAdd)
		{
			condition.add("client_id", getObjectId(), 10);
		}
		// Any matching record rejects the name with the name-exists message.
		int total = getHost().getTotalRecords(getObject(), condition);
		if (total > 0)
		{
			foregroundMessage(getLocaleObjectString("message.error.nameIsExist"));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Check time.
	 *
	 * @param originInfo the origin info
	 * @param checkInfo the check info
	 * @param isAdd the is add
	 * @return true, if successful
	 */
	private boolean checkTime (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// With a positive start, the end must be absent, non-positive or strictly later. Start
		// 1000 with end 1000 fails, and start 1000 with end 0 passes. Without a positive start,
		// only type 1 records are accepted.
		long start = DataUtility.StringToLong(getInfoValue("client_start", checkInfo, originInfo));
		long end = DataUtility.StringToLong(getInfoValue("client_end", checkInfo, originInfo));
		if (start > 0)
		{
			if (end > 0 && end <= start)
			{
				foregroundMessage(getLocaleObjectString("message.error.timeIsInvalid"));
				return false;
			}
		}
		else
		{
			int type = DataUtility.StringToInt(getInfoValue("client_type", checkInfo, originInfo));
			if (type != 1)
			{
				foregroundMessage(getLocaleObjectString("message.error.timeIsInvalid"));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Check token.
	 *
	 * @param originInfo the origin info
	 * @param checkInfo the check info
	 * @param isAdd the is add
	 * @return true, if successful
	 */
	private boolean checkToken (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{	
		// Only types 2 and 17 are checked. Their client_tokenSecret, which the error message
		// labels with the callback URL text, must be non-empty.
		int type = DataUtility.StringToInt(getInfoValue("client_type", checkInfo, originInfo));
		if (type == 2 || type == 17)
		{
			String tokenSecret = getInfoValue("client_tokenSecret", checkInfo, originInfo);
			if (tokenSecret == null || tokenSecret.isEmpty())
			{
				StringBuilder msg = new StringBuilder();
				msg.append(getLocaleObjectString("message.callbackURL"));
				msg.append(": ");
				msg.append(getLocaleObjectString("message.error.notNull"));
				foregroundMessage(msg.toString());
				return false;
			}
			Condition condition = new Condition();
			// The value is run through the host's passwordEncode for this field before counting,
			// so it is compared in the encoded form. Any counted match rejects the save as a
			// duplicate callback URL.
			condition.add("client_tokenSecret", getHost().passwordEncode(getObject(), "client_tokenSecret", tokenSecret));
			if (!isAdd)
			{
				condition.add("client_id", getObjectId(), 10);
			}
			int total = getHost().getTotalRecords(getObject(), condition);
			if (total > 0)
			{
				foregroundMessage(getLocaleObjectString("message.error.callbackURLIsExist"));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Allocate token.
	 *
	 * @param originInfo the origin info
	 * @param checkInfo the check info
	 * @param isAdd the is add
	 * @return the string hash
	 */
	private StringHash allocateToken (StringHash originInfo, StringHash checkInfo, boolean isAdd)
	{
		// Tokens are issued on every add except in the bind category, and on edits only for the
		// allocate command.
		if (checkInfo == null)
		{
			return null;
		}
		boolean allocate = false;
		if (isAdd)
		{
			int category = getCategory();
			if (category != Client.CATEGORY_BIND)
			{
				allocate = true;
			}
		}
		else
		{
			String commandName = getCommandName();
			if (commandName != null && commandName.equals(COMMAND_ALLOCATE))
			{
				allocate = true;
			}
		}
		
		if (allocate)
		{
			int type = DataUtility.StringToInt(getInfoValue("client_type", checkInfo, originInfo));
			Token token = null;
			// HostManager.GetRandomToken(20, 20) supplies the code and secret. Types 2 and 17 keep
			// their callback URL in client_tokenSecret, so they receive only a new client_token;
			// other types get both values.
			token = HostManager.GetRandomToken(20, 20);
			if (token != null)
			{
				checkInfo.put("client_token", token.getTokenCode());
				if (type != 2 && type != 17)
				{
					checkInfo.put("client_tokenSecret", token.getTokenSecret());
				}
			}
			else
			{
				// When no token could be generated, an invalid-token message is shown and null is
				// returned.
				foregroundMessage(getLocaleObjectString("message.error.invalidToken"));
				checkInfo = null;
			}
		}
		return checkInfo;
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#setContent(java.io.InputStream, boolean)
	 */
	@Override
	public boolean setContent (InputStream inputStream, boolean over)
	{
		// For the page command, the upload is tagged with the file code "login" before the base
		// class handles it. deploy later reads the blob back under the same name.
		if (COMMAND_PAGE.equals(getCommandName()))
		{
			StringHash params = getParameters();
			if (params != null)
			{
				params.put("file-code", PAGE_FILE_LOGIN);
			}
		}
		boolean flag = super.setContent(inputStream, over);
		
		// The client snapshot reflects the object info from before this call. Both deploy and the
		// branches below write client_page through host.setInfo, so client_page can be written
		// more than once in one request.
		Client client = (Client)getStructure(getObjectInfo());
		if (client != null && client.isNormalClient() && !client.isForbidPage() && (client.isLoginCategory() || client.isAuthCategory()))
		{
			User user = getUser();
			// Staff users (customer service or auditors) deploy the package for the page and audit
			// commands, and deploy's result replaces the base class result.
			if (user != null && user.isNormalUser(getHost()) && (user.isCustomerServiceRole() || user.isAuditorRole()))
			{
				if (COMMAND_PAGE.equals(getCommandName()) || "audit".equals(getCommandName()))
				{
					flag = deploy();
					if (flag)
					{
						// After a successful deploy, client_page becomes 0 when the remove-blob
						// parameter is true and 10 otherwise. It is written only if it differs
						// from the snapshot's page value.
						int page = 0;
						if (DataUtility.StringToBoolean(getParameterValue("remove-blob")))
						{
							page = 0;
						}
						else
						{
							page = 10;
						}
						
						if (page != client.getPage())
						{
							StringHash info = new StringHash();
							info.put("client_page", page);
							getHost().setInfo(getObject(), getObjectId(), info, true);
						}
					}
					else if (!client.isUnusedPage())
					{
						// A failed deploy resets client_page to 0 unless isUnusedPage already
						// reports true.
						StringHash info = new StringHash();
						info.put("client_page", 0);
						getHost().setInfo(getObject(), getObjectId(), info, true);
					}
				}
			}
			else if (COMMAND_PAGE.equals(getCommandName()))
			{
				// Page uploads by other users are not deployed. They only record client_page 0 for
				// a removal and 5 otherwise.
				StringHash info = new StringHash();
				if (DataUtility.StringToBoolean(getParameterValue("remove-blob")))
				{
					info.put("client_page", 0);
				}
				else
				{
					info.put("client_page", 5);
				}
				
				getHost().setInfo(getObject(), getObjectId(), info, true);
			}
		}
		
		return flag;
	}

	/**
	 * Deploy.
	 *
	 * @return true, if successful
	 */
	private boolean deploy ()
	{
		// Unpacks the stored login blob into the custom login directory under the path root, in a
		// subdirectory per client. A missing BLOB structure, blob object or directory reports an
		// error and leaves flag false.
		boolean flag = false;
		BlobRecord[] blobRecords = null;
		BLOBStructure blobStructure = getObject().getBLOBStructure();
		if (blobStructure != null)
		{
			TObject blobObject = getHost().getObject(blobStructure.getBlobObjectName());
			if (blobObject != null)
			{
				File dir = new File(getMilaLin().getPathRoot() + CUSTOM_URL);
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				if (dir.exists())
				{
					// Each client gets its own subdirectory named after its object id, so
					// deployments of different clients do not overwrite each other.
					dir = new File(dir, getObjectId() + "");
					if (!dir.exists())
					{
						dir.mkdirs();
					}
					if (dir.exists())
					{
						// flag is set to true before the blob lookup, so a client without a stored
						// login blob still counts as a successful deploy and is left with an
						// emptied directory.
						flag = true;
						FileUtility.ClearDir(dir);
						
						blobRecords = getBlobContents(getObjectId(), getObjectInfo(), blobObject, new String[] {PAGE_FILE_LOGIN});
						if (blobRecords != null && blobRecords.length > 0 && blobRecords[0] != null)
						{
							File file = blobRecords[0].getFile();
							if (file != null && file.isFile() && file.exists())
							{
								// deploy(dir, file) clears the directory again before extraction
								// and combines its result into flag.
								flag &= deploy(dir, file);
							}
						}
					}
					else
					{
						foregroundMessage(getLocaleObjectString("message.error.customDirNotFound"));
					}
				}
				else
				{
					foregroundMessage(getLocaleObjectString("message.error.customDirNotFound"));
				}
			}
			else
			{
				foregroundMessage(getLocaleObjectString("message.error.tobjectNotSupportBlob"));
			}
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.error.tobjectNotSupportBlob"));
		}
		
		// The page state changes only on transitions. After success, a client not yet in release
		// state gets 10 if blob records were found and 0 if not. After failure, a client in
		// release state is set to 5.
		Client client = (Client)getStructure(getObjectInfo());
		if (client != null)
		{
			if (flag)
			{
				if (!client.isReleasePage())
				{
					StringHash info = new StringHash();
					if (blobRecords != null && blobRecords.length > 0)
					{
						info.put("client_page", 10);
					}
					else
					{
						info.put("client_page", 0);
					}
					getHost().setInfo(getObject(), client.getId(), info, true);
				}
			}
			else if (client.isReleasePage())
			{
				StringHash info = new StringHash();
				info.put("client_page", 5);
				getHost().setInfo(getObject(), client.getId(), info, true);
			}
		}
		if (flag)
		{
			foregroundMessage(getLocaleObjectString("message.page.success"));
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.page.failure"));
		}
		return flag;
	}
	
	/**
	 * Deploy.
	 *
	 * @param dir the dir
	 * @param file the file
	 * @return true, if successful
	 */
	private boolean deploy (File dir, File file)
	{
		// Creates the directory if needed, clears it, and extracts only if clearing succeeded. A
		// failure at either step reports a message and returns false.
		boolean flag = false;
		File root = dir;
		if (!root.exists())
		{
			root.mkdirs();
		}
		if (root.exists())
		{
			flag = FileUtility.ClearDir(root);
			if (flag)
			{
				flag = _deploy(root, file);
			}
			else
			{
				foregroundMessage(getLocaleObjectString("message.error.custom.clear"));
			}
		}
		else
		{
			foregroundMessage(getLocaleObjectString("message.error.customDirNotFound"));
		}
		return flag;
	}
	
	/**
	 * Internal deploy.
	 *
	 * @param dir the dir
	 * @param file the file
	 * @return true, if successful
	 */
	private boolean _deploy (File dir, File file)
	{
		// Extracts every zip entry under dir, stopping at the first entry that fails, and then
		// requires a main page file at the top level.
		ZipFile zipFile = null;
		try
		{
			zipFile = new ZipFile(file); 
		}
		catch (IOException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct ZipFile![file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if (e != null)
			{
				error.append(e.getMessage());
			}
			backgroundMessage(3, error.toString(), 1);
		}
		// An archive that cannot be opened is logged in the background and returns false before
		// anything is written.
		if (zipFile == null)
		{
			return false;
		}
		
		boolean flag = true;
		Enumeration<?> enums = zipFile.entries();
		if (enums != null)
		{
			// The loop condition checks flag, so the first failed entry ends extraction. Entries
			// already written stay on disk in that case.
			while (flag && enums.hasMoreElements())
			{
				ZipEntry zipEntry = (ZipEntry)enums.nextElement();
				if (zipEntry == null)
				{
					continue;
				}
				File unzipFile = new File(dir, zipEntry.getName());
				// Entry names are resolved against dir and rejected when their canonical path
				// falls outside it, so a name such as "../x" fails the whole deploy instead of
				// being written.
				if (!isWithinDir(dir, unzipFile))
				{
					StringBuilder error = new StringBuilder();
					error.append("ZipEntry is outside of the deploy directory![file=");
					error.append(file.getAbsolutePath());
					error.append(", ZipEntry.name=");
					error.append(zipEntry.getName());
					error.append("]");
					backgroundMessage(3, error.toString(), 1);
					flag = false;
					continue;
				}
				if (zipEntry.isDirectory())
				{
					if (!unzipFile.exists())
					{
						// An existing directory leaves flag unchanged, and a failed mkdirs ends
						// extraction.
						flag = unzipFile.mkdirs();
					}
				}
				else
				{
					try
					{
						// Parent directories are created for files whose directory entries were
						// not listed. createNewFile returns false for a name that already exists,
						// so a duplicate entry name ends extraction.
						unzipFile.getParentFile().mkdirs();
						flag = unzipFile.createNewFile();
					}
					catch (IOException e)
					{
						flag = false;
						StringBuilder error = new StringBuilder();
						error.append("IOException when create new file![file=");
						error.append(unzipFile.getAbsolutePath());
						error.append("] - ");
						if (e != null)
						{
							error.append(e.getMessage());
						}
						backgroundMessage(3, error.toString(), 1);
					}
					if (flag)
					{
						InputStream is = null;
						try
						{
							is = zipFile.getInputStream(zipEntry);
						}
						catch (IOException e)
						{
							StringBuilder error = new StringBuilder();
							error.append("IOException when get ZipFile InputStream![file=");
							error.append(file.getAbsolutePath());
							error.append(", ZipEntry.name=");
							error.append(zipEntry.getName());
							error.append("] - ");
							if (e != null)
							{
								error.append(e.getMessage());
							}
							backgroundMessage(3, error.toString(), 1);
						}
						if (is != null)
						{
							FileOutputStream fos = null;
							try
							{
								fos = new FileOutputStream(unzipFile);
							}
							catch (FileNotFoundException e)
							{
								StringBuilder error = new StringBuilder();
								error.append("IOException when construct FileOutputStream![file=");
								error.append(unzipFile.getAbsolutePath());
								error.append("] - ");
								if (e != null)
								{
									error.append(e.getMessage());
								}
								backgroundMessage(3, error.toString(), 1);
							}
							
							if (fos != null)
							{
								BufferedInputStream bis = new BufferedInputStream(is);
								BufferedOutputStream bos = new BufferedOutputStream(fos);
								// Data is copied in 8192-byte chunks with a flush after each
								// write. read returns -1 at the end of the entry, which ends the
								// loop.
								byte[] buffer = new byte[8192];
								int avail = 0;
								try
								{
									while ((avail = bis.read(buffer)) > 0)
									{
										bos.write(buffer, 0, avail);
										bos.flush();
									}
								}
								catch (IOException e)
								{
									flag = false;
									StringBuilder error = new StringBuilder();
									error.append("IOException when close FileOutputStream![file=");
									error.append(unzipFile.getAbsolutePath());
									error.append("] - ");
									if (e != null)
									{
										error.append(e.getMessage());
									}
									backgroundMessage(3, error.toString(), 1);
								}
								
								try
								{
									// The buffered stream has been flushed after every write, so
									// closing the underlying FileOutputStream keeps all bytes
									// written.
									fos.close();
								}
								catch (IOException e)
								{
									StringBuilder error = new StringBuilder();
									error.append("IOException when close FileOutputStream![file=");
									error.append(unzipFile.getAbsolutePath());
									error.append("] - ");
									if (e != null)
									{
										error.append(e.getMessage());
									}
									backgroundMessage(3, error.toString(), 1);
								}
							}
							try
							{
								// The entry stream is closed even when the output file could not
								// be opened.
								is.close();
							}
							catch (IOException e)
							{
								StringBuilder error = new StringBuilder();
								error.append("IOException when close ZipFile InputStream![file=");
								error.append(file.getAbsolutePath());
								error.append(", ZipEntry.name=");
								error.append(zipEntry.getName());
								error.append("] - ");
								if (e != null)
								{
									error.append(e.getMessage());
								}
								backgroundMessage(3, error.toString(), 1);
							}
						}
					}
				}
			}
		}
		try
		{
			// The archive is closed whether or not extraction succeeded.
			zipFile.close();
		}
		catch (IOException e)
		{
			StringBuilder error = new StringBuilder();
			error.append("IOException when close ZipFile![file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if (e != null)
			{
				error.append(e.getMessage());
			}
			backgroundMessage(3, error.toString(), 1);
		}
		
		// A successful extraction must leave authorize.html, operate.html or register.html
		// directly in dir; a page inside a subfolder does not count. dir.list returning null or no
		// names also counts as missing, and the directory is then cleared and false returned.
		if (flag)
		{
			flag = false;
			String[] names = dir.list();
			if (names != null && names.length > 0)
			{
				for (String fileName : names)
				{
					if ("authorize.html".equals(fileName) || "operate.html".equals(fileName) || "register.html".equals(fileName))
					{
						flag = true;
						break;
					}
				}
			}
			if (!flag)	//没有主页面文件，无法部署；
			{
				FileUtility.ClearDir(dir);
				foregroundMessage(getLocaleObjectString("message.error.page.notIncludeMainPage"));
			}
		}
		return flag;
	}
	
	/**
	 * Checks whether a file lies inside a directory.
	 *
	 * @param dir the dir
	 * @param file the file
	 * @return true, if the file is inside the dir
	 */
	private static boolean isWithinDir (File dir, File file)
	{
		// Canonical paths resolve ".." segments and symbolic links before comparing. The separator
		// is appended to the base so that a sibling such as /a/bc is not accepted for base /a/b,
		// while the base itself counts as inside. An IOException while resolving either path
		// returns false.
		try
		{
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getObjectCondition(net.milalin.object.TObject, net.milalin.util.StringHash)
	 */
	@Override
    public Condition getObjectCondition (TObject tobject, StringHash para)
	{
		// Restricts listings to the client types of the current category; an unrecognized category
		// returns an empty condition.
		Condition condition = new Condition();
		
		User user = getUser();
		int category = getCategory();
		if (category == Client.CATEGORY_LOGIN)
		{
			// In login listings, when isMy() is true users see only records they own. Other
			// non-auditors see only status-1 records, auditors see every login client, and
			// requests without a user get a client_id 0 clause.
			StringBuilder sql = new StringBuilder();
			sql.append("client_type").append("=").append(17);
			condition.addCommand(sql.toString());
			
			if (user != null)
			{
				if (isMy())
				{
					condition.add("client_owner", user.getId());
				}
				else if (!user.isAuditorRole())
				{
					condition.add("client_status", 1L);
				}
			}
			else
			{
				condition.add("client_id", 0L);
			}
		}
		else if (category == Client.CATEGORY_BIND)
		{
			condition.add("client_type", 31L);
			// Bind listings hide records whose status is not 1 from logged-in non-auditors;
			// requests without a user get no status clause.
			if (user != null && !user.isAuditorRole())
			{
				condition.add("client_status", 1L);
			}
		}
		else if (category == Client.CATEGORY_SERVER)
		{
			// Server listings cover types 1, 35, 33, 34 and 47 through one raw OR clause, the same
			// set checkName uses for name uniqueness.
			StringBuilder sql = new StringBuilder();
			sql.append("client_type").append("=").append(1);
			sql.append(" OR ");
			sql.append("client_type").append("=").append(35);
			sql.append(" OR ");
			sql.append("client_type").append("=").append(33);
			sql.append(" OR ");
			sql.append("client_type").append("=").append(34);
			sql.append(" OR ");
			sql.append("client_type").append("=").append(47);
			condition.addCommand(sql.toString());
		}
		else if (category == Client.CATEGORY_AUTH)
		{
			condition.add("client_type", 2L);
			// As with bind, only logged-in non-auditors are limited to status-1 auth clients.
			if (user != null && !user.isAuditorRole())
			{
				condition.add("client_status", 1L);
			}
		}
		
		return condition;
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getItemUnits()
	 */
	@Override
	public Unit[] getItemUnits ()
	{
		// The filtered units are cached in items, so the command and category in effect on the
		// first call decide the result for later calls on this op.
		if (items != null)
		{
			return items;
		}
		items = super.getItemUnits();
		if (items != null && items.length > 0)
		{
			// Only add, edit, list and read adjust the base units; other commands get them
			// unchanged.
			if ("add".equals(getCommandName()))
			{
				items = getAddItemUnits(items);
			}
			else if ("edit".equals(getCommandName()))
			{
				items = getEditItemUnits(items);
			}
			else if ("list".equals(getCommandName()))
			{
				items = getListItemUnits(items);
			}
			else if ("read".equals(getCommandName()))
			{
				items = getReadItemUnits(items);
			}
		}
		return items;
	}
	
	/**
	 * Gets the add item units.
	 *
	 * @param units the units
	 * @return the add item units
	 */
	private Unit[] getAddItemUnits (Unit[] units)
	{
		// Add forms filter by category, since no stored type exists yet; the bind category only
		// passes client_type as invalid.
		int category = getCategory();
		if (category == Client.CATEGORY_LOGIN)
		{
			units = getLoginItemUnits(units);
		}
		else if (category == Client.CATEGORY_BIND)
		{
			String[] names = new String[] {"client_type"};
			units = OpUtility.RemoveInvalidUnits(units, names);
		}
		else if (category == Client.CATEGORY_SERVER)
		{
			units = getSyncEditItemUnits(units);
		}
		else if (category == Client.CATEGORY_AUTH)
		{
			units = getAuthItemUnits(units);
		}
		return units;
	}
	
	/**
	 * Gets the edit item units.
	 *
	 * @param units the units
	 * @return the edit item units
	 */
	private Unit[] getEditItemUnits (Unit[] units)
	{
		// Edit forms filter by the stored client_type rather than the category. Types 33 and 34
		// share the sync rules, and types not listed, such as 35 and 47, keep every base unit.
		StringHash info = getObjectInfo();
		if (info != null)
		{
			Client client = new Client(info);
			int type = client.getType();
			if (type == 1)
			{
				units = getSystemEditItemUnits(units);
			}
			else if (type == 17)
			{
				units = getLoginItemUnits(units);
			}
			else if (type == 31)
			{
				String[] names = new String[] {"client_type"};
				units = OpUtility.RemoveInvalidUnits(units, names);
			}
			else if (type == 34)
			{
				units = getSyncEditItemUnits(units);
			}
			else if (type == 33)
			{
				units = getSyncEditItemUnits(units);
			}
			else if (type == 2)
			{
				units = getAuthItemUnits(units);
			}
		}
		return units;
	}
	
	/**
	 * Gets the login item units.
	 *
	 * @param units the units
	 * @return the login item units
	 */
	private Unit[] getLoginItemUnits (Unit[] units)
	{
		// Auditors in an auth system hide type and token. Auditors elsewhere also hide the
		// callback and contact fields. Everyone else hides type, token and the start and end
		// times.
		if (units != null && units.length > 0)
		{
			String[] names = null;
			
			User user = getUser();
			if (user != null && user.isAuditorRole())
			{
				MilaLin milalin = getMilaLin();
				if (milalin != null && milalin.isAuthSystem())
				{
					names = new String[] {"client_type", "client_token"};
				}
				else
				{
					names = new String[] {"client_type", "client_tokenSecret", "client_email", "client_domain", 
							"client_address", "client_phone", "client_postCode", "client_userName"};
				}
			}
			else
			{
				names = new String[] {"client_type", "client_token", "client_start", "client_end"};
			}
			units = OpUtility.RemoveInvalidUnits(units, names);
		}
		return units;
	}
	
	/**
	 * Gets the auth item units.
	 *
	 * @param units the units
	 * @return the auth item units
	 */
	private Unit[] getAuthItemUnits (Unit[] units)
	{
		// Type, token and contact fields are hidden for every user; non-auditors also lose start
		// and end.
		if (units != null && units.length > 0)
		{
			String[] names = null;
			
			User user = getUser();
			if (user != null && user.isAuditorRole())
			{
				names = new String[] {"client_type", "client_token", "client_userName", "client_phone", "client_email", "client_postCode", "client_address"};
			}
			else
			{
				names = new String[] {"client_type", "client_token", "client_start", "client_end", "client_userName", "client_phone", "client_email", "client_postCode", "client_address"};
			}
			units = OpUtility.RemoveInvalidUnits(units, names);
		}
		return units;
	}
	
	/**
	 * Gets the system edit item units.
	 *
	 * @param units the units
	 * @return the system edit item units
	 */
	private Unit[] getSystemEditItemUnits (Unit[] units)
	{
		// Starts from the sync rules and also blanks the client_code unit when at least one client
		// of type 35 with status 1 exists.
		units = getSyncEditItemUnits(units);
		if (units != null && units.length > 0)
		{
			Condition condition = new Condition();
			condition.add("client_type", 35L);
			condition.add("client_status", 1L);
			int total = getHost().getTotalRecords(getObject(), condition);
			if (total > 0)
			{
				for (int i = 0; i < units.length; i ++)
				{
					if (units[i] != null)
					{
						String name = units[i].getName();
						if (name != null && name.equals("client_code"))
						{
							// The unit is nulled in place rather than removed, so the array keeps
							// its length and callers must allow null entries. Only the first
							// client_code unit is cleared.
							units[i] = null;
							break;
						}
					}
				}
			}
		}
		return units;
	}
	
	/**
	 * Gets the sync edit item units.
	 *
	 * @param units the units
	 * @return the sync edit item units
	 */
	private Unit[] getSyncEditItemUnits (Unit[] units)
	{
		// Code, times, token and secret are passed as invalid units for forms of server-type
		// clients.
		return OpUtility.RemoveInvalidUnits(units, new String[] {"client_code", "client_start", "client_end", "client_token", "client_tokenSecret"});
	}
	
	/**
	 * Gets the list item units.
	 *
	 * @param units the units
	 * @return the list item units
	 */
	private Unit[] getListItemUnits (Unit[] units)
	{
		if (units != null && units.length > 0)
		{
			// The hidden columns depend on the category.
			ArrayList<String> invalid = new ArrayList<String>();
			int category = getCategory();
			if (category == Client.CATEGORY_SERVER)
			{
				invalid.add("client_start");
				invalid.add("client_end");
				invalid.add("client_page");
				invalid.add("client_operate");
			}
			else if (category == Client.CATEGORY_AUTH)
			{
				// In the auth category, only auditors and customer service see codes, domain,
				// dates, creation data, contact fields and remark.
				User user = getUser();
				if (user == null || (!user.isAuditorRole() && !user.isCustomerServiceRole()))
				{
					invalid.add("client_code");
					invalid.add("client_domain");
					invalid.add("client_start");
					invalid.add("client_end");
					invalid.add("createTime");
					invalid.add("createIp");
					invalid.add("client_userName");
					invalid.add("client_phone");
					invalid.add("client_email");
					invalid.add("client_postCode");
					invalid.add("client_address");
					invalid.add("client_remark");
				}
			}
			else if (category == Client.CATEGORY_BIND)
			{
				invalid.add("client_page");
				invalid.add("client_operate");
			}
			// Token and secret are appended after the category-specific names, so no list view
			// shows them.
			invalid.add("client_token");
			invalid.add("client_tokenSecret");
			
			return OpUtility.RemoveInvalidUnits(units, invalid.toArray(new String[invalid.size()]));
		}
		return units;
	}
	
	/**
	 * Gets the read item units.
	 *
	 * @param units the units
	 * @return the read item units
	 */
	private Unit[] getReadItemUnits (Unit[] units)
	{
		if (units != null && units.length > 0)
		{
			// readUnits stays null, and null is returned, when the stored client info is missing,
			// or when a user who is absent or not normal reads a client outside the auth and login
			// categories.
			Unit[] readUnits = null;
			User user = getUser();
			Client client = (Client)getStructure(getObjectInfo());
			if (client != null)
			{
				if (user != null && user.isNormalUser(getHost()))
				{
					ArrayList<String> invalid = new ArrayList<String>();
					if (client.isLoginCategory())
					{
						// For login clients, auditors see everything and customer service loses
						// token and secret. Other users lose page and operate, and also the
						// contact details unless they own the client.
						if (!user.isAuditorRole())
						{
							if (user.isCustomerServiceRole())
							{
								invalid.add("client_token");
								invalid.add("client_tokenSecret");
							}
							else
							{
								invalid.add("client_page");
								invalid.add("client_operate");
								
								if (user.getId() != client.getOwnerId())
								{
									invalid.add("client_domain");
									invalid.add("client_userName");
									invalid.add("client_phone");
									invalid.add("client_email");
									invalid.add("client_postCode");
									invalid.add("client_address");
									invalid.add("client_remark");
								}
							}						
						}
					}
					else if (client.isBindCategory())
					{
						// Bind and server clients never show page or operate. Bind clients keep
						// dates and tokens for auditors and customer service; server clients keep
						// them only for auditors.
						invalid.add("client_page");
						invalid.add("client_operate");
						if (!user.isAuditorRole() && !user.isCustomerServiceRole())
						{
							invalid.add("client_start");
							invalid.add("client_end");
							invalid.add("client_token");
							invalid.add("client_tokenSecret");
						}
					}
					else if (client.isServerCategory())
					{
						invalid.add("client_page");
						invalid.add("client_operate");
						if (!user.isAuditorRole())
						{
							invalid.add("client_start");
							invalid.add("client_end");
							invalid.add("client_token");
							invalid.add("client_tokenSecret");
						}
					}
					else if (client.isAuthCategory())
					{
						// Auth clients show every field to auditors and customer service, and hide
						// dates, tokens, page and operate from other normal users.
						if (!user.isAuditorRole() && !user.isCustomerServiceRole())
						{
							invalid.add("client_start");
							invalid.add("client_end");
							invalid.add("client_token");
							invalid.add("client_tokenSecret");
							invalid.add("client_page");
							invalid.add("client_page");
							invalid.add("client_operate");
						}
					}
					readUnits = OpUtility.RemoveInvalidUnits(units, invalid.toArray(new String[invalid.size()]));
				}
				else
				{
					if (client.isAuthCategory() || client.isLoginCategory())
					{
						// Users who are absent or not normal see auth and login clients without
						// dates, token, secret and page.
						ArrayList<String> invalid = new ArrayList<String>();
						invalid.add("client_start");
						invalid.add("client_end");
						invalid.add("client_token");
						invalid.add("client_tokenSecret");
						invalid.add("client_page");
						readUnits = OpUtility.RemoveInvalidUnits(units, invalid.toArray(new String[invalid.size()]));
					}
				}
			}
			return readUnits;
		}
		return units;
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getField(net.milalin.object.TObject, net.milalin.util.StringHash, net.milalin.object.Unit, boolean)
	 */
	@Override
	protected Field getField (TObject tobject, StringHash info, Unit unit, boolean detail)
	{
		// Adjusts the field the base class built, for three units: client_type, client_domain and
		// client_tokenSecret.
		Field field = super.getField(tobject, info, unit, detail);
		if (field != null)
		{
			String name = unit.getName();
			if (name != null && !name.isEmpty())
			{
				if (name.equals("client_type"))
				{
					String[] selects = field.getSelects();
					String[] shows = field.getShows();
					int type = DataUtility.StringToInt(info.get("client_type"));
					int category = getCategory();
					// In the server category, a type 1 record can keep only choice 1, and any
					// other record only 33 or 34. Rejected choices are nulled at the same index in
					// both parallel arrays, so selects and shows stay aligned. Other categories
					// drop the choices entirely.
					if (category == Client.CATEGORY_SERVER)
					{
						if (selects != null && selects.length > 0)
						{
							for (int i = 0; i < selects.length; i ++)
							{
								int sel = DataUtility.StringToInt(selects[i]);
								if (type == 1)
								{
									if (sel != 1)
									{
										selects[i] = null;
										shows[i] = null;
									}
								}
								else
								{
									if (sel != 34 && sel != 33)
									{
										selects[i] = null;
										shows[i] = null;
									}
								}
							}
						}
					}
					else
					{
						field.setSelects(null);
						field.setShows(null);
					}
				}
				else if (name.equals("client_domain"))
				{
					int type = DataUtility.StringToInt(info.get("client_type"));
					int category = getCategory();
					// Auth and login clients, identified by category or by type 2 or 17, relabel
					// the domain with the message.main text. The same test below relabels
					// client_tokenSecret with the callback URL text.
					if (category == Client.CATEGORY_AUTH ||	
							category == Client.CATEGORY_LOGIN || 
							type == 2 || 
							type == 17)
					{
						field.setDisplay(getLocaleObjectString("message.main"));
					}
				}
				else if (name.equals("client_tokenSecret"))
				{
					int type = DataUtility.StringToInt(info.get("client_type"));
					int category = getCategory();
					if (category == Client.CATEGORY_AUTH ||	
							category == Client.CATEGORY_LOGIN || 
							type == 2 || 
							type == 17)
					{
						field.setDisplay(getLocaleObjectString("message.callbackURL"));
					}
				}
			}
		}
		return field;
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getObjectId()
	 */
	@Override
	public long getObjectId ()
	{
		// The id is resolved once and cached in objectId, with 0 meaning not yet resolved.
		if (objectId == 0)
		{
			objectId = super.getObjectId();
			// When the base class gives no id, the client_token parameter is looked up first as a
			// type 2 client and then as a type 17 client. A match also fills objectInfo, so later
			// calls work on that record.
			if (objectId == 0)
			{
				Client client = null;
				String clientToken = getParameterValue("client_token");
				if (clientToken != null && !clientToken.isEmpty())
				{
					client = Client.GetClient(getHost(), 2, clientToken);
					if (client == null)
					{
						client = Client.GetClient(getHost(), 17, clientToken);
					}
				}
				if (client != null)
				{
					objectId = client.getId();
					objectInfo = client.getInfo();
				}
			}
		}
		return objectId;
	}

	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getStructure(net.milalin.util.StringHash)
	 */
	@Override
	public ObjectStructure getStructure (StringHash info)
	{
		// A new Client wrapper is created on each call; null info gives null, which the rights and
		// item methods treat as no client.
		if (info != null)
		{
			return new Client(info);
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see net.milalin.object.ObjectOp#getObjectName()
	 */
	@Override
	public String getObjectName ()
	{
		return "Client";
	}
	
	/**
	 * Gets the category.
	 *
	 * @return the category
	 */
	public int getCategory ()
	{
		// A positive client_category parameter takes precedence; otherwise the stored record's
		// category is used. Once a non-negative value is in the category field, which starts at
		// -1, it is reused, so later changes to the parameter or record are not seen.
		if (category < 0)
		{
			category = DataUtility.StringToInt(getParameterValue("client_category"));
			if (category <= 0)
			{
				ObjectStructure structure = getStructure(getObjectInfo());
				if (structure != null && structure instanceof Client)
				{
					category = ((Client)structure).getCategory();
				}
			}
		}
		return category;
	}
	
	/**
	 * Gets the operate field.
	 *
	 * @param host the host
	 * @param client the client
	 * @param user the user
	 * @return the operate field
	 */
	public static Field GetOperateField (Host host, Client client, User user)
	{
		// Only normal auth or login clients with a normal user get an operate field; every other
		// case returns null.
		if (host == null || client == null || !client.isNormalClient() || (!client.isAuthCategory() && !client.isLoginCategory())
				|| user == null || !user.isNormalUser(host))
		{
			return null;
		}

		String[] operates = null;
		// Auth clients grant their own operate array from getOperateArray(2). Login clients use
		// the token secret of the first access authority returned by Authority.GetAuthorities with
		// 129, split on ";". When none is found, operates stays null and the field lists choices
		// with no value.
		if (client.isAuthCategory())
		{
			operates = client.getOperateArray(2);
		}
		else
		{
			Authority[] authorities = Authority.GetAuthorities(host, 129, client, user, 0, 0);
			if (authorities != null && authorities.length > 0)
			{
				for (int i = 0; i < authorities.length; i ++)
				{
					if (authorities[i] != null && authorities[i].isAccessAuthority())
					{
						operates = DataUtility.StringToArray(authorities[i].getTokenSecret(), ";");
						break;
					}
				}
			}
		}
		return GetOperateField(host, client, user, operates);
	}
	
	/**
	 * Gets the operate field.
	 *
	 * @param host the host
	 * @param client the client
	 * @param user the user
	 * @param operates the operates
	 * @return the operate field
	 */
	public static Field GetOperateField (Host host, Client client, User user, String[] operates)
	{
		// Repeats the client and user checks, then requires a client_operate property with enum
		// values on the client's object; any missing piece returns null.
		if (host == null || client == null || !client.isNormalClient() || (!client.isAuthCategory() && !client.isLoginCategory())
				|| user == null || !user.isNormalUser(host))
		{
			return null;
		}

		TObject clientObject = host.getObject(client.getObjectName());
		if (clientObject == null)
		{
			return null;
		}
		Property operateProperty = clientObject.getProperty("client_operate");
		if (operateProperty == null)
		{
			return null;
		}
		EnumValue[] evs = operateProperty.getEnums();
		if (evs == null || evs.length <= 0)
		{
			return null;
		}
		Field field = new Field();
		// The choices come from the client's operate array; when it has no entries, an empty Field
		// is returned.
		String[] operateArr = client.getOperateArray(2);
		if (operateArr == null || operateArr.length <= 0)
		{
			return field;
		}
		int length = operateArr.length;
		String[] selects = new String[length];
		String[] shows = new String[length];
		StringBuilder value = new StringBuilder();
		StringBuilder show = new StringBuilder();
		// selects and shows keep the positions of operateArr, leaving null where an entry is empty
		// or has no matching enum. value and show collect the entries also present in operates,
		// each followed by ";". With operateArr {"read","write"} and operates {"write"}, selects
		// is {"read","write"} and value is "write;".
		for (int i = 0; i < length; i ++)
		{
			String str = operateArr[i];
			if (str == null || str.isEmpty())
			{
				continue;
			}
			for (EnumValue ev : evs)
			{
				if (ev != null && str.equals(ev.getValue()))
				{
					String display = ev.getDisplayValue(host.getLocaleManager());
					selects[i] = str;
					shows[i] = display;
					
					if (operates != null && operates.length > 0)
					{
						for (int j = 0; j < operates.length; j ++)
						{
							if (str.equals(operates[j]))
							{
								value.append(str).append(";");
								show.append(display).append(";");
								break;
							}
						}
					}
					break;
				}
			}			
		}
		field.setValue(value.toString());
		field.setShow(show.toString());
		field.setSelects(selects);
		field.setShows(shows);
		
		return field;
	}
}
