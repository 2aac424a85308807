/*
 * Holds a service account record as typed fields. setInfo parses the string map into id, code,
 * name, service host id, protocol, owner, login, password and status, and getInfo writes the same
 * keys back onto the base map. Access rights depend on whether the caller owns the account. The
 * owner and service host objects are looked up lazily and cached, and GetServiceAccount loads one
 * account by id through the host's object store.
 */
package net.milalin.message;

import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * ServiceAccount
 * service host account 
 */
public class ServiceAccount extends ObjectStructure {

	public static final String OBJECT = "ServiceAccount";

	public static final String FIELD_ID = "account_id";
	public static final String FIELD_CODE = "account_code";
	public static final String FIELD_NAME = "account_name";
	public static final String FIELD_HOST = "account_host";
	public static final String FIELD_STATUS = "account_status";
	/**
	 * Status values stored under account_status.
	 */
	public static final int STATUS_STOP = -1;
	public static final int STATUS_APPLY = 0;
	public static final int STATUS_VALID = 1;
	public static final String FIELD_PROTOCOL = "account_protocol";
	public static final String FIELD_OWNER = "account_owner";
	public static final String FIELD_LOGIN = "account_login";
	public static final String FIELD_PASS = "account_pass";
	
	int status;
	
	long serviceHostId;

	String protocol;
	
	long ownerId;

	String login;

	String pass;
	
	/**
	 * Filled lazily by getOwner and getServiceHost; a null result is looked up again on the next
	 * call.
	 */
	User owner;
	ServiceHost serviceHost;
	
	public ServiceAccount(StringHash info) {
		super(info);
		this.setInfo(info);
	}
	
	/**
	 * A null map leaves this class's fields unchanged after the base call; numeric fields go
	 * through DataUtility's string conversions.
	 */
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if(info == null) return;

		this.setId(DataUtility.StringToLong(info.get(FIELD_ID)));
		this.setCode(info.get(FIELD_CODE));
		this.setName(info.get(FIELD_NAME));

		this.setServiceHostId(DataUtility.StringToLong(info.get(FIELD_HOST)));
		this.setProtocol(info.get(FIELD_PROTOCOL));

		this.setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
		this.setLogin(info.get(FIELD_LOGIN));
		this.setPass(info.get(FIELD_PASS));

		this.setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
	}
	
	public StringHash getInfo() {
		// Starts from the base class map, or a new map if the base returns null, and adds this
		// class's fields under their keys.
		StringHash info = super.getInfo();
		if(info == null) {
			info = new StringHash();
		}

		info.put(FIELD_ID, this.getId());
		info.put(FIELD_CODE, this.getCode());
		info.put(FIELD_NAME, this.getName());
		info.put(FIELD_HOST, this.getServiceHostId());
		info.put(FIELD_PROTOCOL, this.getProtocol());
		info.put(FIELD_OWNER, this.getOwnerId());
		info.put(FIELD_LOGIN, this.getLogin());
		info.put(FIELD_PASS, this.getPass());
		info.put(FIELD_STATUS, this.getStatus());

		return info;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public String getProtocol() {
		return this.protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public long getServiceHostId() {
		return this.serviceHostId;
	}

	public void setServiceHostId(long hostId) {
		this.serviceHostId = hostId;
	}

	public long getOwnerId() {
		return this.ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public String getLogin() {
		return this.login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPass() {
		return this.pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * The account's owner gets 26, any other normal user gets 4, and anyone else, including a null
	 * user, gets 0.
	 */
	protected int _getRight(Host host, User me) {
		int right = 0;

		if (me != null && me.isNormalUser(host))
		{
			if (this.getOwnerId() == me.getId())
			{
				right = 26;
			}
			else
			{
				right = 4;
			}
		}

		return right;
	}

	public String getObjectName() {
		return OBJECT;
	}
	
	/**
	 * Once a user is cached, later calls return it even when a different host is passed.
	 */
	public User getOwner(Host host) {
		if(owner == null) {
			owner = User.GetUser(host, this.getOwnerId());
		}
		
		return owner;
	}

	public ServiceHost getServiceHost(Host host) {
		if(serviceHost == null) {
			serviceHost = ServiceHost.GetServiceHost(host, this.getServiceHostId());
		}
		
		return serviceHost;
	}
	
	/**
	 * Returns null for a null host, an id of 0, an unknown object type or a missing record.
	 */
	public static ServiceAccount GetServiceAccount(Host host, long serviceAccountId) {
		ServiceAccount account = null;

		if(host != null && serviceAccountId != 0) {
			TObject tobject = host.getObject(OBJECT);
			if(tobject != null) {
				StringHash info = host.getInfo(tobject, serviceAccountId);
				if(info != null) {
					account = new ServiceAccount(info);
				}
			}

		}

		return account;
	}
}
