/*
 * Models a mobile messaging account: the device it sends through, optional daily and monthly send
 * limits, the owning user (0 for the account found by GetSystemMobileAccount) and a valid flag.
 * setInfo and getInfo map these to and from a StringHash row. getAllowCount turns the limits into
 * a remaining quota by counting this account's rows in the MobileSendQueue object for the current
 * day and month. The static finders look accounts up by id, by owner, by device, or by the absence
 * of an owner.
 */
package net.milalin.message.mobile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.resource.Device;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileAccount extends ObjectStructure {
	public final static String OBJECT = "MobileAccount";

	public final static String FIELD_ID = "account_id";

	public final static String FIELD_CODE = "account_code";

	public final static String FIELD_NAME = "account_name";

	public final static String FIELD_DEVICE = "account_device";

	public final static String FIELD_DAYMAX = "account_daymax";

	public final static String FIELD_MONTHMAX = "account_monthmax";

	public final static String FIELD_USER = "account_user";

	public final static String FIELD_VALID = "account_valid";

	private long deviceId;

	/**
	 * Device kept for deviceId; setDeviceId clears it, as setUserId does for user, so the next
	 * getter call reloads it.
	 */
	private Device device;

	/**
	 * Zero means no daily limit; see getAllowCount.
	 */
	private int daymax;

	private int monthmax;

	private long userId;

	private User user;

	private boolean valid;

	public MobileAccount(StringHash info) {
		super(info);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Virtual Function of ObjectStructure
	// ////////////////////////////////////////////////////////////////////////
	@Override
	protected int _getRight(Host host, User user) {
		int right = 0;
		// Rights 2 require the user to be normal, to be the host's current user, and to own the
		// account; otherwise the result is 0.
		if (user != null && user.isNormalUser(host)) {
			User myUser = host.getUser();
			if (myUser != null && myUser.getId() == user.getId()
					&& this.getUserId() == user.getId()) {
				right = 2;
			}
		}
		return right;
	}

	@Override
	public void setInfo(StringHash info) {
		super.setInfo(info);
		if (info != null) {
			this.setDeviceId(DataUtility.StringToLong(info
					.get(FIELD_DEVICE)));
			this.setDayMax(DataUtility.StringToInt(info.get(FIELD_DAYMAX)));
			this.setMonthMax(DataUtility.StringToInt(info.get(FIELD_MONTHMAX)));
			this.setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));
			this.setValid(DataUtility.StringToBoolean(info.get(FIELD_VALID)));
		}

	}

	@Override
	public StringHash getInfo() {
		StringHash info = super.getInfo();
		if (info != null) {
			info.put(FIELD_DEVICE, this.getDeviceId());
			info.put(FIELD_DAYMAX, this.getDayMax());
			info.put(FIELD_MONTHMAX, this.getMonthMax());
			info.put(FIELD_USER, this.getUserId());
			info.put(FIELD_VALID, this.isValid());
		}
		return info;
	}

	// //////////////////////////////////////////////////////////////////
	// Set & Get
	// //////////////////////////////////////////////////////////////////

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
		this.device = null;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public Device getDevice(Host host) {
		if (device == null) {
			device = Device.GetDevice(host, this.getDeviceId());
		}

		return device;
	}

	public void setDayMax(int daymax) {
		this.daymax = daymax;
	}

	public int getDayMax() {
		return this.daymax;
	}

	public void setMonthMax(int monthmax) {
		this.monthmax = monthmax;
	}

	public int getMonthMax() {
		return this.monthmax;
	}

	public void setUserId(long userId) {
		this.userId = userId;
		this.user = null;
	}

	public long getUserId() {
		return this.userId;
	}

	public User getUser(Host host) {
		if (user == null) {
			user = User.GetUser(host, this.getUserId());
		}

		return user;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return this.valid;
	}

	// ////////////////////////////////////////////////////////////////
	// Public function
	// ////////////////////////////////////////////////////////////////
	public int getAllowCount(Host host) {
		// When both limits are zero the quota is unlimited, and -1 is returned at once without
		// touching the queue.
		if (this.getDayMax() == 0 && this.getMonthMax() == 0) {
			return -1;
		}

		int count = 0;
		if (host != null) {
			// With a null host or an unregistered queue object the result stays 0.
			TObject tobject = host.getObject("MobileSendQueue");

			if (tobject != null) {
				long now = host.currentTimeMillis();
				Condition condition = new Condition();
				condition.add("queue_account", this.getId());
				// Only queue rows whose status text contains 10, 11 or 20 are counted; the clause
				// is added as raw text beside the account filter.
				StringBuilder sql = new StringBuilder();
				sql.append("queue_status").append(" LIKE '%")
						.append(10).append("%'");
				sql.append(" OR ").append("queue_status").append(
						" LIKE '%").append(11)
						.append("%'");
				sql.append(" OR ").append("queue_status").append(
						" LIKE '%").append(20)
						.append("%'");
				condition.addCommand(sql.toString());

				// The base condition is copied so the day and month windows each get their own
				// time bounds without affecting each other.
				Condition dayCondition = condition.getCopy();
				long maxidentifier = DataUtility.GetMaxTodayTimeInMillis(now);
				long minidentifier = DataUtility.GetMinTodayTimeInMillis(now);
				dayCondition.add("queue_ontime", maxidentifier, -2);
				dayCondition.add("queue_ontime", minidentifier, 2);

				int dayAllow = 0;
				int dayMax = this.getDayMax();
				// A non-positive daily limit gives -1 (no daily cap); otherwise the remainder is
				// clamped at 0.
				if (dayMax > 0) {
					int daycount = host.getTotalRecords(tobject, dayCondition);
					dayAllow = dayMax - daycount;
					if (dayAllow < 0)
						dayAllow = 0;
				} else {
					dayAllow = -1;
				}

				// When today's quota is used up, the month query is skipped and the result stays
				// 0.
				if (dayAllow != 0) {
					int monthAllow = 0;
					Condition monthCondition = condition.getCopy();
					minidentifier = DataUtility
							.GetMonthMinTimeInMillis(now);
					monthCondition.add("queue_ontime",
							minidentifier, 2);
					maxidentifier = DataUtility.GetMonthMaxTimeInMillis(now);
					monthCondition.add("queue_ontime",
							maxidentifier, -2);
					int monthMax = this.getMonthMax();
					if (monthMax > 0) {
						int monthcount = host.getTotalRecords(tobject,
								monthCondition);
						monthAllow = monthMax - monthcount;
						if (monthAllow < 0)
							monthAllow = 0;
					} else {
						monthAllow = -1;
					}

					// No monthly cap returns the daily value, a spent month returns 0, and
					// otherwise the smaller positive value wins. Example: a daily max of 5 with 3
					// sent gives 2, and a monthly max of 100 with 99 sent gives 1, so the result
					// is 1. With no daily cap (-1), the monthly 1 is returned.
					if (monthAllow < 0) {
						count = dayAllow;
					} else if (monthAllow == 0) {
						count = 0;
					} else {
						if (dayAllow < 0 || monthAllow < dayAllow)
							count = monthAllow;
						else
							count = dayAllow;
					}
				}
			}
		}
		return count;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Methods of Class
	// ////////////////////////////////////////////////////////////////////////
	public static MobileAccount GetMobileAccount(Host host,
			long accountId) {
		MobileAccount account = null;
		// Returns null for a null host, a zero id, an unregistered object or no row; negative ids
		// are still looked up.
		if (host != null && accountId != 0) {
			TObject tobject = host.getObject(OBJECT);
			if (tobject != null) {
				StringHash info = host.getInfo(tobject, accountId);
				if (info != null) {
					account = new MobileAccount(info);
				}
			}
		}
		return account;

	}

	public static MobileAccount GetSystemMobileAccount(Host host) {
		MobileAccount account = null;
		if (host != null) {
			TObject tobject = host.getObject(OBJECT);
			if (tobject != null) {
				Condition condition = new Condition();
				// The system account is the first row whose owner is 0.
				condition.add(MobileAccount.FIELD_USER, 0L);
				condition.setCount(1);
				Object[] obs = host.search(tobject, condition);
				if (obs != null) {
					if (obs.length > 0 && obs[0] != null) {
						account = new MobileAccount((StringHash) obs[0]);
					}
				}
			}
		}

		return account;
	}

	public static MobileAccount GetUserMobileAccount(Host host,
			long userId) {
		MobileAccount account = null;
		// Returns the first account found for a non-zero owner, or null.
		if (host != null && userId != 0) {
			TObject tobject = host.getObject(OBJECT);
			if (tobject != null) {
				Condition condition = new Condition();
				condition.add(MobileAccount.FIELD_USER, userId);
				condition.setCount(1);
				Object[] obs = host.search(tobject, condition);
				if (obs != null) {
					if (obs.length > 0 && obs[0] != null) {
						account = new MobileAccount((StringHash) obs[0]);
					}
				}
			}
		}

		return account;
	}

	public static MobileAccount[] GetMobileAccounts(Host host,
			long deviceId, int skip, int count) {
		if (host == null || deviceId == 0)
			return null;
		TObject tobject = host.getObject(OBJECT);
		if (tobject == null)
			return null;

		Condition condition = new Condition();
		condition.add(MobileAccount.FIELD_DEVICE, deviceId);
		// Results are sorted descending and paged by skip and count. An empty result is null, and
		// a null row leaves a null slot.
		condition.setDesc(true);
		condition.setSkip(skip);
		condition.setCount(count);
		MobileAccount[] accounts = null;
		Object[] obs = host.search(tobject, condition);
		if (obs != null) {
			if (obs.length > 0) {
				int length = obs.length;
				accounts = new MobileAccount[length];
				for (int i = 0; i < length; i++) {
					if (obs[i] != null)
						accounts[i] = new MobileAccount(
								(StringHash) obs[i]);
				}
			}
		}
		return accounts;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Get function of Object
	// ///////////////////////////////////////////////////////////////////////
	@Override
	public String getObjectName() {
		return OBJECT;
	}

}
