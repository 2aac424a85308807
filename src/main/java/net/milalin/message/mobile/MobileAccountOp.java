/*
 * Binds the generic object operation to mobile accounts, scoped to an owner taken from the user_id
 * parameter or, when isMy() holds, the signed-in user. Every add and edit must name a device whose
 * ini value is MSG_SMS_AT, and an add fails if the owner already has an account. A read without an
 * id resolves the owner's account itself. When show-remain is set, each returned record gets an
 * extra remaining-quota field from MobileAccount.getAllowCount.
 */
package net.milalin.message.mobile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.resource.Device;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileAccountOp extends ObjectOp {
	public final static String KEY_SHOW_REMAIN = "show-remain";

	public final static String FIELD_REMAIN = "account_remain";

	/**
	 * Resolved owner id; values of 0 or below are resolved again on each getOwnerId call.
	 */
	private long ownerId;

	private User owner;

	public MobileAccountOp(Host host) {
		super(host);
	}

	public MobileAccountOp(String tokenCode, String clientIp,
			StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	// ///////////////////////////////////////////////////////////////////
	// Virtual function of Operation
	// ///////////////////////////////////////////////////////////////////

	@Override
	public StringHash getInitInfo() {
		StringHash initInfo = super.getInitInfo();
		if (initInfo != null) {

			initInfo.put(MobileAccount.FIELD_USER, this.getOwnerId());
			
			StringBuilder name = new StringBuilder();
			User owner = this.getOwner();
			if (owner != null)
				name.append(owner.getName());
			// The default name is the owner's name followed directly by the object's localized
			// name, with no separator; without an owner it is only the localized name.
			name.append(this.getObject().getLocaleName(this.getLocaleManager())) ;
			initInfo.put(MobileAccount.FIELD_NAME, name.toString());
		}

		return initInfo;
	}

	@Override
	protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo,
			boolean isAdd) {
		checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
		if (checkInfo != null) {
			// The device check runs on both add and edit, and a failure rejects the whole
			// submission with a message.
			if (!this.isCorrectDevice(checkInfo)) {
				foregroundMessage(getLocaleObjectString("message.error.invalidDevice"));
				return null;
			}

			if (isAdd) {
				// On add, any existing account for the same owner blocks the new one.
				if (this.isExistAccount()) {
					foregroundMessage(getLocaleObjectString("message.error.exist"));
					checkInfo = null;
				}
			}
		}

		return checkInfo;
	}

	private boolean isCorrectDevice(StringHash checkInfo) {
		long deviceId = DataUtility.StringToLong(checkInfo
				.get(MobileAccount.FIELD_DEVICE));
		Device device = Device.GetDevice(this.getHost(), deviceId);
		if ((device != null) && (device.getIni() != null)
				&& (device.getIni().equals("MSG_SMS_AT"))) {
			return true;
		}

		return false;
	}

	private boolean isExistAccount() {
		Condition condition = new Condition();
		long userId = this.getOwnerId();
		// Without a positive owner, the owner filter uses operator code -2 against 0, the same
		// form getObjectId uses.
		if (userId > 0)
			condition.add(MobileAccount.FIELD_USER, userId);
		else
			condition
					.add(MobileAccount.FIELD_USER, 0L, -2);
		if (this.getObjectId() > 0)
			condition.add(MobileAccount.FIELD_ID, this.getObjectId(),
					10);

		int total = this.getHost().getTotalRecords(this.getObject(), condition);
		if (total > 0)
			return true;

		return false;
	}

	// ////////////////////////////////////////////////////////////////////
	// Implements of virtual function
	// ////////////////////////////////////////////////////////////////////

	@Override
	protected int _getRight() {
		int right = 0;
		this.getUser();
		
		return right;
	}

	@Override
	public long getObjectId() {
		if (objectId <= 0) {
			objectId = super.getObjectId();
			// This applies only to the read command. With no id supplied, the owner's first
			// account is found and both its row and its id are kept, so later calls reuse them
			// instead of searching again.
			if (objectId <= 0 && "read".equals(this.getCommandName())) {
				TObject tobject = this.getObject();
				long userId = this.getOwnerId();
				if (tobject != null) {
					Condition condition = new Condition();
					if (userId > 0)
						condition.add(MobileAccount.FIELD_USER, userId);
					else
						condition.add(MobileAccount.FIELD_USER, 0L,
								-2);
					condition.setCount(1);
					Object[] obs = getHost().search(tobject, condition);
					if (obs != null && obs.length > 0 && obs[0] != null) {
						objectInfo = (StringHash) obs[0];
						objectId = DataUtility.StringToLong(objectInfo
								.get(tobject.getIdentity()));
					}
				}
			}
		}

		return objectId;
	}

	@Override
	public Field[] getFields(TObject tobject, StringHash info, Unit[] items,
			boolean detail) {
		// The remaining count is written into the caller's info before fields are built; an
		// unlimited quota (-1) is shown as 999.
		if (isShowRemain()) {
			MobileAccount account = new MobileAccount(info);
			int count = account.getAllowCount(this.getHost());
			if (count < 0)
				count = 999;
			info.put(FIELD_REMAIN, count);
		}

		return super.getFields(tobject, info, items, detail);
	}

	@Override
	public Unit[] getItemUnits() {
		// Units are built once. When the remaining count is hidden, the first account_remain unit
		// is set to null in place, so callers see a null slot rather than a shorter array.
		if (items != null)
			return items;

		items = super.getItemUnits();
		if (items != null && items.length > 0) {
			if (!this.isShowRemain()) {
				for (int i = 0; i < items.length; i++) {
					if (items[i] == null)
						continue;
					String name = items[i].getName();
					if (name != null && name.equals(FIELD_REMAIN)) {
						items[i] = null;
						break;
					}
				}
			}
		}

		return items;
	}

	// //////////////////////////////////////////////////////////////////
	// Get & Set
	// //////////////////////////////////////////////////////////////////
	@Override
	public ObjectStructure getStructure(StringHash info) {
		if (info != null)
			return new MobileAccount(info);
		return null;
	}

	@Override
	public String getObjectName() {
		return MobileAccount.OBJECT;
	}

	public long getOwnerId() {
		if (ownerId <= 0) {
			ownerId = DataUtility.StringToLong(this
					.getParameterValue("user_id"));
			// The signed-in user is used only when user_id is absent or zero and isMy() is true.
			if (ownerId == 0 && this.isMy()) {
				User user = this.getUser();
				if (user != null) {
					ownerId = user.getId();
				}
			}
		}

		return this.ownerId;
	}

	public User getOwner() {
		if (owner == null) {
			owner = User.GetUser(this.getHost(), this.getOwnerId());
		}

		return owner;
	}

	public boolean isShowRemain() {
		// True only when the show-remain parameter parses as true.
		return DataUtility.StringToBoolean(this
				.getParameterValue(KEY_SHOW_REMAIN));
	}

}
