/*
 * Binds the generic object operation to mail accounts, scoped to one resolved owner. getUserId
 * works out that owner from the request parameters or the signed-in user, and the other hooks rely
 * on it: new records get it filled in, listings are filtered by it, and rights depend on the
 * caller matching it.
 */
package net.milalin.message.email;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MailAccountOp extends ObjectOp {
	public final static String KEY_USER = "user-id";

	private long userId;

	private User accountUser;

	public MailAccountOp(Host host) {
		super(host);
	}

	public MailAccountOp(String tokenCode, String clientIp,
			StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	// ///////////////////////////////////////////////////////////////////
	// Virtual function of Operation
	// ///////////////////////////////////////////////////////////////////

	@Override
	public StringHash getInitInfo() {
		StringHash initInfo = super.getInitInfo();
		if (initInfo == null) {
			initInfo = new StringHash();
		}

		// Defaults for a new account are the resolved owner and a name: the owner's name, or the
		// object's localized name when no owner is found.
		initInfo.put(MailAccount.FIELD_USER, getUserId());

		String name;
		User accountUser = this.getAccountUser();
		if (accountUser != null) {
			name = accountUser.getName();
		} else {
			name = this.getObject().getLocaleName(this.getLocaleManager());
		}
		initInfo.put(MailAccount.FIELD_NAME, name);

		return initInfo;
	}

	@Override
	protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo,
			boolean isAdd) {
		StringHash checkinfo = super.checkInfo(originInfo, checkInfo, isAdd);
		// The resolved owner id is filled in only on add, and only when the submitted owner is
		// missing or zero; on edit the info is passed through unchanged.
		if (checkinfo != null && isAdd) {
			long userid = DataUtility.StringToLong(checkinfo
					.get(MailAccount.FIELD_USER));
			if (userid == 0)
				checkinfo.put(MailAccount.FIELD_USER, getUserId());
		}

		return checkinfo;
	}

	// ////////////////////////////////////////////////////////////////////
	// Implements of virtual function
	// ////////////////////////////////////////////////////////////////////
	@Override
	protected int _getRight() {
		int right = 0;
		User user = getUser();
		// Rights 7 go only to a normal user whose id equals the resolved owner. When no owner
		// parameter is given, the owner is that same user, so a normal user matches their own
		// accounts.
		if (user != null && user.isNormalUser(getHost())
				&& user.getId() == this.getUserId()) {
			right = 7;
		}

		return right;
	}

	@Override
	public ObjectStructure getStructure(StringHash info) {
		return this.getMailAccount(info);
	}

	// //////////////////////////////////////////////////////////////////
	// Get & Set
	// //////////////////////////////////////////////////////////////////
	@Override
	public String getObjectName() {
		return MailAccount.OBJECT;
	}

	public MailAccount getMailAccount(StringHash info) {
		MailAccount account = null;
		if (info != null) {
			account = new MailAccount(info);
		}

		return account;
	}

	public long getUserId() {
		// Resolution order is the account_user parameter, then user-id, then the signed-in user if
		// normal. Only a non-zero result is kept, so a zero owner is resolved again on every call.
		if (userId == 0) {
			StringHash para = this.getParameters();
			if (para != null) {
				userId = DataUtility.StringToLong(para
						.get(MailAccount.FIELD_USER));
				if (userId == 0)
					userId = DataUtility.StringToLong(para.get(KEY_USER));
			}
			if (userId == 0) {
				User user = this.getUser();
				if (user != null && user.isNormalUser(this.getHost())) {
					// Keeping the user here saves getAccountUser a lookup.
					this.accountUser = user;
					userId = user.getId();
				}
			}
		}
		return userId;
	}

	public User getAccountUser() {
		if (this.accountUser == null) {
			this.accountUser = User.GetUser(getHost(), this.getUserId());
		}
		return accountUser;
	}

	@Override
	public Condition getObjectCondition(TObject tobject, StringHash para) {
		Condition condition = new Condition();
		long userid = getUserId();
		// With no resolvable owner the condition stays empty and no owner filter is applied.
		if (userid != 0) {
			condition.add(MailAccount.FIELD_USER, userid);
		}

		return condition;
	}

}
