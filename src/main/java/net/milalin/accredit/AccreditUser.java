package net.milalin.accredit;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Authority;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * This class has been defined for user's accredit between different hosts
 *
 */
public class AccreditUser extends ObjectStructure
{
	//TABLE
	public static final String OBJECT = "AccreditUser";

	public static final String TABLE = "accredit_user";

	public static final String FIELD_ID = "accredit_user_id";

	public static final String FIELD_CODE = "accredit_user_code";

	public static final String FIELD_NAME = "accredit_user_name";

	public static final String FIELD_CLIENT = "accredit_user_client";

	public static final String FIELD_HOST_USER = "accredit_user_hostUser";

	public static final String FIELD_HOST_AUTHORITY = "accredit_user_hostAuthority";

	public static final String FIELD_CLIENT_USER = "accredit_user_clientUser";

	public static final String FIELD_CLIENT_AUTHORITY = "accredit_user_clientAuthority";

	public static final String FIELD_START = "accredit_user_start";

	public static final String FIELD_END = "accredit_user_end";

	public static final String FIELD_STATUS = "accredit_user_status";

	public static final int STATUS_VALID = 1;

	public static final int STATUS_REQUEST = 0;

	public static final int STATUS_INVALID = -1;

	public static final String FIELD_REMARK = "accredit_user_remark";

	//Client id
	private long clientId;

	private Client client;

	//Create User id of client
	private long hostUserId;

	private User hostUser;

	//Create User Authority id of client
	private long hostAuthorityId;

	private Authority hostAuthority;

	//Accredit host's user id (User which will be accredited)
	private long clientUserId;

	private User clientUser;

	//Which the accredit host uses to accredit host's user
	private long clientAuthorityId;

	private Authority clientAuthority;

	//Accredit start date
	private long start;

	//Accredit end date
	private long end;

	//Status
	private int status;

	//Remark
	private String remark;

	/**
	 * Constrctor
	 * @param info String name value hash
	 */
	public AccreditUser(StringHash info)
	{
		super(info);
	}

	/**
	 * Reset information
	 * @param info String name value hash
	 */
	@Override
	public void setInfo(StringHash info)
	{
		super.setInfo(info);

		setClientId(DataUtility.StringToLong(info.get(FIELD_CLIENT)));
		setHostUserId(DataUtility.StringToLong(info.get(FIELD_HOST_USER)));
		setHostAuthorityId(DataUtility.StringToLong(info.get(FIELD_HOST_AUTHORITY)));
		setClientUserId(DataUtility.StringToLong(info.get(FIELD_CLIENT_USER)));
		setClientAuthorityId(DataUtility.StringToLong(info.get(FIELD_CLIENT_AUTHORITY)));
		setStart(DataUtility.StringToLong(info.get(FIELD_START)));
		setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
		setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
		setRemark(info.get(FIELD_REMARK));
	}

	/**
	 * Get information
	 * @return Information hash
	 */
	@Override
	public StringHash getInfo()
	{
		StringHash info = super.getInfo();

		if (info != null)
		{
			info.put(FIELD_CLIENT, getClientId());
			info.put(FIELD_HOST_USER, getHostUserId());
			info.put(FIELD_HOST_AUTHORITY, getHostAuthorityId());
			info.put(FIELD_CLIENT_USER, getClientUserId());
			info.put(FIELD_CLIENT_AUTHORITY, getClientAuthorityId());
			info.put(FIELD_START, getStart());
			info.put(FIELD_END, getEnd());
			info.put(FIELD_STATUS, getStatus());
			info.put(FIELD_REMARK, getRemark());
		}

		return info;
	}

	/**
	 * Set client id
	 * @param clientId Client Id
	 */
	public void setClientId(long clientId)
	{
		this.clientId = clientId;
		//Reset
		this.client = null;
	}

	/**
	 * Get client id
	 * @return Client id
	 */
	public long getClientId()
	{
		return this.clientId;
	}

	/**
	 * Get client who has been accredited
	 * @param host Host object
	 * @return Client object
	 */
	public Client getClient(Host host)
	{
		if (this.client == null)
		{
			this.client = Client.GetClient(host, getClientId());
		}

		return this.client;
	}

	/**
	 * Set host user id (which accredit client user to other host (another program))
	 * @param userId User id
	 */
	public void setHostUserId(long userId)
	{
		this.hostUserId = userId;
		//Reset
		this.hostUser = null;
	}

	/**
	 * Get host user id
	 * @return user id
	 */
	public long getHostUserId()
	{
		return this.hostUserId;
	}

	/**
	 * Get host user
	 * @param host Host object
	 * @return User object
	 */
	public User getHostUser(Host host)
	{
		if ((this.hostUser == null) && (host != null))
		{
			this.hostUser = User.GetUser(host, getHostUserId());
		}

		return this.hostUser;
	}

	/**
	 * Set host authority id (for program)
	 * @param authorityId Authority id
	 */
	public void setHostAuthorityId(long authorityId)
	{
		this.hostAuthorityId = authorityId;
		//Reset
		this.hostAuthority = null;
	}

	/**
	 * Get host user's authority id (for program)
	 * @return Authority id
	 */
	public long getHostAuthorityId()
	{
		return this.hostAuthorityId;
	}

	/**
	 * Get host Authority(for program)
	 * @param host Host object
	 * @return Authority object
	 */
	public Authority getHostAuthority(Host host)
	{
		if ((this.hostAuthority == null) && (host != null))
		{
			this.hostAuthority = Authority.GetAuthority(host, getHostAuthorityId());
		}

		return this.hostAuthority;
	}

	/**
	 * Set client user id (The id will be accredited)
	 * @param userId User id
	 */
	public void setClientUserId(long userId)
	{
		this.clientUserId = userId;
		//Reset
		this.clientUser = null;
	}

	/**
	 * Get client user id
	 * @return User id
	 */
	public long getClientUserId()
	{
		return this.clientUserId;
	}

	/**
	 * Get client user object
	 * @param host Host object
	 * @return User object
	 */
	public User getClientUser(Host host)
	{
		if ((this.clientUser == null) && (host != null))
		{
			this.clientUser = User.GetUser(host, getClientUserId());
		}

		return this.clientUser;
	}

	/**
	 * Set client authority id (for program)
	 * @param authorityId Authority id
	 */
	public void setClientAuthorityId(long authorityId)
	{
		this.clientAuthorityId = authorityId;
		//Reset
		this.clientAuthority = null;
	}

	/**
	 * Get client authority id (for program)
	 * @return Authority id
	 */
	public long getClientAuthorityId()
	{
		return this.clientAuthorityId;
	}

	/**
	 * Get client Authority object (for program)
	 * @param host Host object
	 * @return Authority object
	 */
	public Authority getClientAuthority(Host host)
	{
		if ((this.clientAuthority == null) && (host != null))
		{
			this.clientAuthority = Authority.GetAuthority(host, getClientAuthorityId());
		}

		return this.clientAuthority;
	}

	/**
	 * Set accredited date
	 * @param start accredited date
	 */
	public void setStart(long start)
	{
		this.start = start;
	}

	/**
	 * Get accredited date
	 * @return Accredited date
	 */
	public long getStart()
	{
		return this.start;
	}

	/**
	 * Set accredited end date
	 * @param end End date
	 */
	public void setEnd(long end)
	{
		this.end = end;
	}

	/**
	 * Get accredited end date
	 * @return End date
	 */
	public long getEnd()
	{
		return this.end;
	}

	/**
	 * Set status
	 * @param status Status
	 */
	private void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * Get status
	 * @return Status
	 */
	public int getStatus()
	{
		return this.status;
	}

	/**
	 * Check current status is valid
	 * @return true-valid, false-invalid
	 */
	public boolean isValidStatus()
	{
		if (getStatus() == STATUS_VALID)
		{
			return true;
		}

		return false;
	}

	/**
	 * Check current status is request
	 * @return true-request, false-not request
	 */
	public boolean isRequestStatus()
	{
		if (getStatus() == STATUS_REQUEST)
		{
			return true;
		}

		return false;
	}

	/**
	 * Check current status is invalid
	 * @return true-invalid, false-not invalid
	 */
	public boolean isInvalidStatus()
	{
		if (getStatus() == STATUS_INVALID)
		{
			return true;
		}

		return false;
	}

	/**
	 * Set remark
	 * @param remark Remark
	 */
	private void setRemark(String remark)
	{
		this.remark = remark;
	}

	/**
	 * Get remark
	 * @return Remark
	 */
	public String getRemark()
	{
		return this.remark;
	}

	/****************************************************************************/
	//
	// Basic Methods (Override: ObjectStructure)
	/****************************************************************************/

	/**
	 * Get user's right of this object
	 * @param host Host Object
	 * @param user User Object
	 * @return 0-nothing, 2-retrieve, 8-delete
	 */
	@Override
	protected int _getRight(Host host, User user)
	{
		int right = 0;

		if ((user != null) && user.isNormalUser(host))
		{
			//Get the authority
			Authority authority = getClientAuthority(host);

			//If the accredit authority belongs to the user
			if ((authority != null) && authority.isAccreditCategory() &&
				(authority.getUserId() == user.getId()))
			{
				//Retrieve and delete
				right = 2;
				right |= 8;

			}
			else if (user.isSupervisor(host) == true)
			{
				//Only retrieval
				right = 2;
			}
		}

		return right;
	}

	/**
	 * Get Object's name
	 */
	@Override
	public String getObjectName()
	{
		return OBJECT;
	}

	/****************************************************************************/
	//
	// Static Methods
	/****************************************************************************/

	/**
	 * Find AccreditUser from database by its id
	 * @param host Host object
	 * @param accredituserId Accredituser id
	 * @return accreditUser object (null: not found)
	 */
	public static AccreditUser GetAccreditUser(Host host, long accredituserId)
	{
		if ((host != null) && (accredituserId != 0))
		{
			TObject tobject = host.getObject(OBJECT);
			if (tobject == null)
			{
				return null;
			}

			AccreditUser accredituser = null;

			//Get information from database
			StringHash info = host.getInfo(tobject, accredituserId);
			if (info != null)
			{
				accredituser = new AccreditUser(info);
				//check accredituser
				accredituser = CheckAccreditUser(host, tobject, accredituser);
			}

			return accredituser;
		}

		return null;
	}

	/**
	 * Check the accredituser (if accredit user has been invalid for the reason that the accredit has been expired
	 * then change the status immediately for future use)
	 * @param host host object
	 * @param tobject Tobject object of AccreditUser
	 * @param accredituser AccreditUser object
	 * @return AccreditUser object
	 */
	public static AccreditUser CheckAccreditUser(Host host, TObject tobject, AccreditUser accredituser)
	{
		if ((host == null) || (tobject == null) ||
			(accredituser == null))
		{
			return null;
		}

		//Get current time
		long now = host.currentTimeMillis();
		//Get end time of accredituser
		long end = accredituser.getEnd();

		//Now is greater than end time, then not valid
		if ((end > 0) && (now > end) && (accredituser.getStatus() != STATUS_INVALID))
		{
			StringHash info = new StringHash();
			info.put(FIELD_STATUS, STATUS_INVALID);
			boolean flag = host.setInfo(tobject, accredituser.getId(), info);
			if (flag == true)
			{
				//Change local object status value
				accredituser.setStatus(STATUS_INVALID);
			}
		}

		return accredituser;
	}
}
