/*
 * Models one user's mail account. It holds a receiving server (POP3 or IMAP, each with an SSL
 * variant) and a sending SMTP server, each with host, port, login and password, plus the owning
 * user's id. setInfo unpacks a StringHash row into typed fields and getInfo writes them back over
 * the base row, so the two must list the same keys. The static finders load rows through the Host
 * and wrap each one in a MailAccount. Rights are granted only to the normal user whose id matches
 * the account owner.
 */
package net.milalin.message.email;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MailAccount extends ObjectStructure {
	public final static String OBJECT = "MailAccount";

	public final static String FIELD_ID = "account_id";

	public final static String FIELD_CODE = "account_code";

	public final static String FIELD_NAME = "account_name";

	public final static String FIELD_RECVHOST = "account_recvhost";

	public final static String FIELD_RECVPORT = "account_recvport";

	public final static String FIELD_RECVUSER = "account_recvuser";

	public final static String FIELD_RECVPASS = "account_recvpass";

	public final static String FIELD_RECVTYPE = "account_recvtype";

	/**
	 * Receive type codes; each SSL variant is its plain code plus 0x10, and getRecvport picks its
	 * default port from these exact values.
	 */
	public final static int TYPE_POP3 = 0x01;

	public final static int TYPE_POP3SSL = 0x11;

	public final static int TYPE_IMAP = 0x02;

	public final static int TYPE_IMAPSSL = 0x12;

	public final static String FIELD_SENDHOST = "account_sendhost";

	public final static String FIELD_SENDPORT = "account_sendport";

	public final static String FIELD_SENDUSER = "account_senduser";

	public final static String FIELD_SENDPASS = "account_sendpass";

	public final static String FIELD_SENDTYPE = "account_sendtype";

	/**
	 * Send type codes reuse the numeric space of the receive codes (TYPE_SMTP equals TYPE_POP3),
	 * so a type value only has meaning next to the field it was read from.
	 */
	public final static int TYPE_SMTP = 0x01;

	public final static int TYPE_SMTPSSL = 0x11;

	public final static int TYPE_SMTPTLS = 0x21;

	public final static int TYPE_SMTPTLSSSL = 0x31;

	public final static String FIELD_USER = "account_user";

	private long userId;

	/**
	 * Owner object, filled lazily by getUser.
	 */
	private User user;

	String recvhost;

	int recvport;

	String recvuser;

	String recvpass;

	int recvtype;

	String sendhost;

	int sendport;

	String senduser;

	String sendpass;

	int sendtype;

	public MailAccount(StringHash info) {
		super(info);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Virtual Function of ObjectStructure
	// ////////////////////////////////////////////////////////////////////////

	@Override
	protected int _getRight(Host host, User user) {
		// Full rights (255) go only to a normal user who owns this account; any other user, or a
		// null user, gets 0.
		int right = 0;
		if (user != null && user.isNormalUser(host)
				&& this.getUserId() == user.getId())
			right = 255;

		return right;
	}

	@Override
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if (info != null) {
			// A zero port read here is replaced by a protocol default the first time its getter is
			// called.
			this.setRecvhost(info.get(FIELD_RECVHOST));
			this.setRecvport(DataUtility.StringToInt(info.get(FIELD_RECVPORT)));
			this.setRecvuser(info.get(FIELD_RECVUSER));
			this.setRecvpass(info.get(FIELD_RECVPASS));
			this.setRecvtype(DataUtility.StringToInt(info.get(FIELD_RECVTYPE)));

			this.setSendhost(info.get(FIELD_SENDHOST));
			this.setSendport(DataUtility.StringToInt(info.get(FIELD_SENDPORT)));
			this.setSenduser(info.get(FIELD_SENDUSER));
			this.setSendpass(info.get(FIELD_SENDPASS));
			this.setSendtype(DataUtility.StringToInt(info.get(FIELD_SENDTYPE)));

			this.setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
		}
	}

	@Override
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if (info != null) {
			// Ports are read through the getters, so a stored zero port is written back as its
			// default, for example 993 for IMAP over SSL.
			info.put(FIELD_RECVHOST, this.getRecvhost());
			info.put(FIELD_RECVPORT, this.getRecvport());
			info.put(FIELD_RECVUSER, this.getRecvuser());
			info.put(FIELD_RECVPASS, this.getRecvpass());
			info.put(FIELD_RECVTYPE, this.getRecvtype());

			info.put(FIELD_SENDHOST, this.getSendhost());
			info.put(FIELD_SENDPORT, this.getSendport());
			info.put(FIELD_SENDUSER, this.getSenduser());
			info.put(FIELD_SENDPASS, this.getSendpass());
			info.put(FIELD_SENDTYPE, this.getSendtype());

			info.put(FIELD_USER, this.getUserId());
		}
		return info;
	}

	// ////////////////////////////////////////////////////////////////
	// Getter & Setter
	// ////////////////////////////////////////////////////////////////

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getRecvhost() {
		return recvhost;
	}

	public void setRecvhost(String recvhost) {
		this.recvhost = recvhost;
	}

	public int getRecvport() {
		// A zero port is resolved once from recvtype and stored: 0x12 gives 993, 0x02 gives 143,
		// 0x11 gives 995, and any other type, including 0 or POP3, gives 110. Changing the type
		// later does not alter a port already resolved.
		if (recvport == 0)
			recvport = recvtype == TYPE_IMAPSSL ? 993 : recvtype == TYPE_IMAP ? 143
					: recvtype == TYPE_POP3SSL ? 995 : 110;
		return recvport;
	}

	public void setRecvport(int recvport) {
		this.recvport = recvport;
	}

	public String getRecvuser() {
		return recvuser;
	}

	public void setRecvuser(String recvuser) {
		this.recvuser = recvuser;
	}

	public String getRecvpass() {
		return recvpass;
	}

	public void setRecvpass(String recvpass) {
		this.recvpass = recvpass;
	}

	public int getRecvtype() {
		return recvtype;
	}

	public void setRecvtype(int recvtype) {
		this.recvtype = recvtype;
	}

	public String getSendhost() {
		return sendhost;
	}

	public void setSendhost(String sendhost) {
		this.sendhost = sendhost;
	}

	public int getSendport() {
		// A zero send port defaults to 25 whatever the send type, and the default is stored in the
		// field.
		if (sendport == 0)
			sendport = 25;
		return sendport;
	}

	public void setSendport(int sendport) {
		this.sendport = sendport;
	}

	public String getSenduser() {
		return senduser;
	}

	public void setSenduser(String senduser) {
		this.senduser = senduser;
	}

	public String getSendpass() {
		return sendpass;
	}

	public void setSendpass(String sendpass) {
		this.sendpass = sendpass;
	}

	public int getSendtype() {
		return sendtype;
	}

	public void setSendtype(int sendtype) {
		this.sendtype = sendtype;
	}

	public User getUser(Host host) {
		// The user is looked up once and kept; later calls return the kept object whatever host is
		// passed, and setUserId does not clear it.
		if (user == null) {
			user = User.GetUser(host, this.getUserId());
		}

		return user;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Methods of Class
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public String getObjectName() {
		return OBJECT;
	}

	public static MailAccount GetAccount(Host host, long accountId) {
		MailAccount account = null;
		// Returns null when host is null, the id is not positive, the object type is not
		// registered, or no row has that id.
		if (host != null && accountId > 0) {
			TObject tobject = host.getObject(OBJECT);
			if (tobject != null) {
				StringHash info = host.getInfo(tobject, accountId);
				if (info != null) {
					account = new MailAccount(info);
				}
			}
		}

		return account;
	}

	public static MailAccount[] GetAccounts(Host host, User user) {
		MailAccount[] accounts = null;
		if (host != null) {
			// A null user means the host's current user; the search filters by owner and orders by
			// account_code.
			if (user == null)
				user = host.getUser();
			TObject tobject = host.getObject(OBJECT);
			if (tobject != null) {
				Condition condition = new Condition();
				condition.add(MailAccount.FIELD_USER, user.getId());

				condition.setOrder(MailAccount.FIELD_CODE);
				Object[] obs = host.search(tobject, condition);
				// No match yields null rather than an empty array; a null row leaves a null slot
				// at the same index.
				if (obs != null) {
					if (obs.length > 0) {
						accounts = new MailAccount[obs.length];
						for (int i = 0; i < obs.length; i++) {
							StringHash info = (StringHash) obs[i];
							if (info != null) {
								accounts[i] = new MailAccount(info);
							}
						}
					}
				}
			}
		}

		return accounts;
	}

}
