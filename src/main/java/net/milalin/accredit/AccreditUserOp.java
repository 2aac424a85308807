/*
 * Grants a host user's access authorities to other users of a client and lists the resulting
 * AccreditUser records. The "apply" command runs from apply() through a chain of overloads: for
 * each client user, then each host authority, then each matching client authority, it creates a
 * new record or reactivates an invalid one, and emails each client user who gained at least one
 * record. Request parameters are read once by the lazy getX helpers and cached in fields, so the
 * rights checks, apply and form prefilling all see the same values. When a client or an
 * authority_type parameter is present, counting and searching switch to a join of AccreditUser
 * with Authority.
 */
package net.milalin.accredit;

import java.util.ArrayList;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.Authority;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Client;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Operation bound to the AccreditUser object. Only this class sets the private fields below, which
 * cache parsed parameters and looked-up entities for the rest of the instance's life.
 */
public class AccreditUserOp extends ObjectOp {

	/**
	 * When this command is active, getClient resolves the client by client_token instead of
	 * client_id, and getField prefills the form through checkApplyField.
	 */
	public static final String COMMAND_APPLY = "apply";

	/**
	 * Each of these names is both a form field and a request parameter: host authorities arrive as
	 * a ';'-separated id list, client authorities as a ';'-separated list of authority type
	 * numbers, and client users are filled as ';'-joined ids.
	 */
	public static final String FIELD_HOST_AUTHORITIES = "accredit_user_hostAuthorities";
	public static final String FIELD_CLIENT_AUTHORITIES = "accredit_user_clientAuthorities";
	public static final String FIELD_CLIENT_USERS = "accredit_user_clientUsers";

	/**
	 * getHostUser parses this parameter as a long user id. The client user parameter is a
	 * ';'-separated list of such ids.
	 */
	public static final String PARA_HOST_USER_TOKEN = "host_user_token";
	public static final String PARA_CLIENT_USER_TOKENS = "client_user_tokens";

	/**
	 * Lazy caches. A value that resolves to null is not remembered, so the lookup runs again on
	 * the next call.
	 */
	private Client client;
	private User owner;
	private Authority clientAuthority;

	private User hostUser;
	private Authority[] hostAuthorities;
	private User[] clientUsers;

	/**
	 * start and end use 0 to mean "not read yet", so a parameter that parses to 0 is re-read each
	 * time and still yields 0.
	 */
	private String code;
	long start;
	long end;
	private String remark;
	private int[] types;

	public AccreditUserOp(Host host) {
		super(host);
	}

	public AccreditUserOp(String token, String ip, MessageListener messageListener) {
		super(token, ip, messageListener);
	}

	public AccreditUserOp(String token, String ip, StringHash para, MessageListener messageListener) {
		super(token, ip, para, messageListener);
	}

	/**
	 * Auditors get every bit of 255, minus bit 4 when haveCreateRight fails. For example, with no
	 * remark parameter the result is 255 & ~4 = 251.
	 */
	@Override
	protected int _getSystemRoleRight() {
		int result = 0;
		User user = getUser();
		if (user != null && user.isAuditorRole()) {
			// auditor: all rights, create only with complete parameters
			result = 255;
			if (!haveCreateRight()) {
				result &= ~4;
			}
		}
		return result;
	}

	/**
	 * Normal users build their rights from bits. Bit 4 requires complete create parameters and a
	 * host user parameter naming the caller. Bit 1 comes from haveListRight and 0x10 from
	 * haveDeleteRight. An owner applying as themselves with complete parameters gets 4|1|0x10 =
	 * 21.
	 */
	@Override
	protected int _getRight() {
		int result = 0;
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			// haveCreateRight runs first and guarantees getHostUser() is non-null before getId is
			// called on it.
			if (haveCreateRight() && getHostUser().getId() == user.getId()) {
				result |= 4;
			}
			if (haveListRight(user)) {
				result |= 1;
			}
			if (haveDeleteRight(user)) {
				// can delete
				result |= 0x10;
			}
		}
		return result;
	}

	/**
	 * Creation needs all of the following: a code, 0 < start < end, a valid client, a valid host
	 * user, at least one valid client user and a non-empty remark. So end must be set here, even
	 * though checkInfo alone accepts end 0.
	 */
	private boolean haveCreateRight() {
		if (getParameterCode() != null && getParameterStart() > 0 && getParameterStart() < getParameterEnd()
				&& getClient() != null && getHostUser() != null && getClientUsers() != null
				&& getClientUsers().length > 0 && getParameterRemark() != null && !getParameterRemark().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Listing is allowed to the owner resolved by getOwner and to auditors. Without an owner no
	 * one may list.
	 */
	private boolean haveListRight(User user) {
		User owner = getOwner();
		if (user != null && owner != null) {
			if (user.getId() == owner.getId()) {
				return true;
			}
			if (user.isAuditorRole()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Deletion is allowed only to the owner, with no auditor exception.
	 */
	private boolean haveDeleteRight(User user) {
		User owner = getOwner();
		if (user != null && owner != null) {
			if (user.getId() == owner.getId()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Entry point of the apply command. It checks the object definitions, host authorities,
	 * requested types, host user, client users and client in order. It reports the first failure
	 * through foregroundMessage and returns false. Otherwise it returns true if at least one
	 * client user received a record. A null host returns false with no message.
	 */
	public boolean apply() {
		boolean result = false;
		Host host = getHost();
		if (host != null) {
			TObject authorityObject = host.getObject("Authority");
			if (authorityObject != null) {
				TObject accreditUserObject = getObject();
				if (accreditUserObject != null) {
					Authority[] hostAuthorities = getHostAuthorities();
					int[] types = getParameterTypes();
					if (hostAuthorities != null && hostAuthorities.length > 0 && types != null && types.length > 0) {
						User hostUser = getHostUser();
						User[] clientUsers = getClientUsers();
						Client client = getClient();
						if (hostUser != null && clientUsers != null && clientUsers.length > 0 && client != null) {
							// Results are OR'ed, so a failure for one client user does not stop
							// the others or turn an earlier success into false.
							for (int i = 0; i < clientUsers.length; i++) {
								if (clientUsers[i] != null) {
									result |= apply(host, client, hostUser, hostAuthorities, clientUsers[i], types,
											authorityObject, accreditUserObject);
								}
							}
						} else {
							foregroundMessage(getLocaleObjectString("message.resultMessage.error.param"));
						}
					} else {
						foregroundMessage(getLocaleObjectString("message.error.authorityIsNull"));
					}
				} else {
					foregroundMessage(getFieldErrorString("AccreditUser",
							getLocaleObjectString("message.error.objectNotFound")));
				}
			} else {
				foregroundMessage(getFieldErrorString("Authority",
						getLocaleObjectString("message.error.objectNotFound")));
			}
		}
		return result;
	}

	/**
	 * Handles one client user across all host authorities. The email is sent once per user, and
	 * only when at least one record was created or reactivated. Otherwise a message naming the
	 * user is shown. The email's return value does not affect the result.
	 */
	private boolean apply(Host host, Client client, User hostUser, Authority[] hostAuthorities, User clientUser,
			int[] types, TObject authorityObject, TObject accreditUserObject) {
		boolean result = false;
		for (int i = 0; i < hostAuthorities.length; i++) {
			if (hostAuthorities[i] != null) {
				result |= apply(host, hostAuthorities[i], clientUser, types, authorityObject, accreditUserObject);
			}
		}
		if (result) {
			// success
			sendEmail(host, client, hostUser, clientUser, getParameterStart(), getParameterEnd(), getParameterRemark());
		} else {
			// fail
			StringBuilder error = new StringBuilder();
			error.append(getLocaleObjectString("message.error.applyToUser"));
			error.append(":");
			error.append(clientUser.getName());
			foregroundMessage(error.toString());
		}
		return result;
	}

	/**
	 * Builds a localized HTML notice. The subject is "<name> - <title>". The body holds the
	 * recipient, client, sending user, a link to the url-root parameter, the period, an optional
	 * remark, and a signature with the current host time. A start or end of 0 or less is omitted,
	 * leaving just "~" for a missing bound.
	 */
	private boolean sendEmail(Host host, Client client, User sendUser, User recvUser, long start, long end,
			String remark) {
		StringBuilder subject = new StringBuilder();
		subject.append(getLocaleString("name"));
		subject.append(" - ");
		subject.append(getLocaleObjectString("message.sendEmail.email.title"));

		StringBuilder content = new StringBuilder();
		content.append("<div style='margin:20px 40px;'><b>");
		content.append(getLocaleObjectString("message.sendEmail.email.dear"));
		content.append("&nbsp;<i>");
		content.append(recvUser.getName());
		content.append("</i>&nbsp;");
		content.append(getLocaleObjectString("Authority", "message.sendEmail.email.LOD"));
		content.append(":");
		content.append("</b></div>");
		content.append("<div style='margin:auto 60px;'>");
		content.append("<div style='margin:10px 0;'>");
		content.append("<i style='color:#09F;'>");
		content.append(client.getName());
		content.append("</i>");
		content.append(getLocaleObjectString("message.sendEmail.email.user"));
		content.append("<i style='color:#09F;'>");
		content.append(sendUser.getName());
		content.append("</i>");
		content.append(getLocaleObjectString("message.sendEmail.email.operating"));
		content.append("<i style='color:#09F;'>");
		content.append(getLocaleString("name"));
		content.append("</i>");
		content.append("。");
		content.append(getLocaleObjectString("message.sendEmail.email.visit"));
		content.append("<a href='").append(getParameterValue("url-root")).append("' target='_blank'>")
				.append(getLocaleString("name")).append("</a>");
		content.append(getLocaleObjectString("message.sendEmail.email.confirm"));
		content.append("。");
		content.append("</div>");
		content.append("<div style='margin:10px 0;'>");
		content.append(getLocaleObjectString("message.sendEmail.email.accreditTime"));
		content.append(": ");
		// Either bound may be missing. With start=0 and end set, the line reads ": ~ <end date>".
		if (start > 0) {
			content.append(DataUtility.LongToDateString(start));
		}
		content.append(" ~ ");
		if (end > 0) {
			content.append(DataUtility.LongToDateString(end));
		}
		content.append("</div>");
		if (remark != null && !remark.isEmpty()) {
			content.append("<div style='margin:10px 0;'>");
			content.append(getLocaleObjectString("message.sendEmail.email.remark"));
			content.append(": ");
			content.append(remark);
			content.append("</div>");
		}
		content.append("</div>");
		content.append("<div style='margin:20px 40px;'>");
		content.append(getLocaleString("name"));
		content.append("<br/>");
		content.append(DataUtility.LongToDateString(host.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		content.append("</div>");

		return AuthorityOp.SendEmail(host, recvUser, subject.toString(), content.toString());
	}

	/**
	 * For one host authority and one client user, looks up the eligible client authorities and
	 * records each one. Null slots left by the filtering in getClientAuthority are skipped.
	 */
	private boolean apply(Host host, Authority hostAuthority, User clientUser, int[] types, TObject authorityObject,
			TObject accreditUserObject) {
		boolean result = false;
		Authority[] clientAuthority = getClientAuthority(host, hostAuthority, clientUser, types, authorityObject);
		if (clientAuthority != null && clientAuthority.length > 0) {
			for (int i = 0; i < clientAuthority.length; i++) {
				if (clientAuthority[i] != null) {
					result |= apply(host, hostAuthority, clientAuthority[i], accreditUserObject);
				}
			}
		}
		return result;
	}

	/**
	 * An existing record for this pair of authorities is only changed when it is in invalid
	 * status. Then its status is set back to 0 and its period, remark and name are refreshed. An
	 * already valid record returns false and so does not count as success. Without an existing
	 * record, a new one is built from a copy of the init info plus code, client, period, remark,
	 * both authority ids and name. It counts only if checkInfo passes and addHostInfo returns an
	 * id above 0.
	 */
	private boolean apply(Host host, Authority hostAuthority, Authority clientAuthority, TObject accreditUserObject) {
		boolean result = false;
		AccreditUser accreditUser = getAccreditUser(host, hostAuthority, clientAuthority, accreditUserObject);
		if (accreditUser != null) {
			if (accreditUser.isInvalidStatus()) {
				StringHash checkInfo = new StringHash();
				checkInfo.put("accredit_user_status", 0);
				checkInfo.put("accredit_user_start", getParameterStart());
				checkInfo.put("accredit_user_end", getParameterEnd());
				checkInfo.put("accredit_user_remark", getParameterRemark());
				checkInfo.put("accredit_user_name", clientAuthority.getName());
				// With isAdd false, checkInfo falls back to the stored info for keys not in the
				// update, and its duplicate check excludes this record.
				checkInfo = checkInfo(accreditUser.getInfo(), checkInfo, false);
				if (checkInfo != null) {
					result = setHostInfo(host, accreditUser.getId(), checkInfo);
				}
			}
		} else {
			StringHash initInfo = getInitInfo();
			if (initInfo != null) {
				// The copy keeps the shared init info unchanged across the many records made in
				// one apply.
				StringHash checkInfo = initInfo.getCopy();
				checkInfo.put("accredit_user_code", getParameterCode());
				Client client = getClient();
				if (client != null) {
					checkInfo.put("accredit_user_client", client.getId());
				}
				checkInfo.put("accredit_user_start", getParameterStart());
				checkInfo.put("accredit_user_end", getParameterEnd());
				checkInfo.put("accredit_user_remark", getParameterRemark());
				checkInfo.put("accredit_user_hostAuthority", hostAuthority.getId());
				checkInfo.put("accredit_user_clientAuthority", clientAuthority.getId());
				checkInfo.put("accredit_user_name", clientAuthority.getName());
				checkInfo = checkInfo(initInfo, checkInfo, true);
				if (checkInfo != null) {
					long id = addHostInfo(host, checkInfo);
					if (id > 0) {
						result = true;
					}
				}
			} else {
				foregroundMessage(getLocaleObjectString("message.error.initInfoIsNull"));
			}

		}
		return result;
	}

	/**
	 * Looks up at most one record by client authority and host authority alone, ignoring code and
	 * client. Each pair of authorities therefore maps to a single record that later applies reuse.
	 */
	private AccreditUser getAccreditUser(Host host, Authority hostAuthority, Authority clientAuthority,
			TObject accreditUserObject) {
		Condition condition = new Condition();
		condition.add("accredit_user_clientAuthority", clientAuthority.getId());
		condition.add("accredit_user_hostAuthority", hostAuthority.getId());
		condition.setCount(1);
		Object[] obs = host.search(accreditUserObject, condition);
		if (obs != null && obs.length > 0 && obs[0] != null) {
			return AccreditUser.CheckAccreditUser(host, accreditUserObject, new AccreditUser((StringHash) obs[0]));
		}
		return null;
	}

	/**
	 * The host authority's type decides which requested types qualify. Host type 15 needs 15 among
	 * the requested types. Host type 47 accepts any requested type from its listed set, joined
	 * with OR. Any other host type yields null. For example, types [17, 33, 15] with host type 47
	 * give "authority_type=17 OR authority_type=33". The search is then limited to the host
	 * authority's client, the client user and status 10.
	 */
	private Authority[] getClientAuthority(Host host, Authority hostAuthority, User clientUser, int[] types,
			TObject authorityObject) {
		Condition condition = new Condition();
		switch (hostAuthority.getType()) {
		case 15: {
			boolean flag = false;
			for (int i = 0; i < types.length; i++) {
				// Only one matching 15 is needed, so the loop stops at the first.
				if (types[i] == 15) {
					condition.add("authority_type", types[i]);
					flag = true;
					break;
				}
			}
			if (!flag) {
				return null;
			}
		}
			break;
		case 47: {
			StringBuilder sql = new StringBuilder();
			boolean or = false;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == 17 || types[i] == 18
						|| types[i] == 19 || types[i] == 33
						|| types[i] == 34 || types[i] == 35
						|| types[i] == 47) {
					if (or) {
						sql.append(" OR ");
					} else {
						or = true;
					}
					sql.append("authority_type").append("=").append(types[i]);
				}
			}
			if (sql.length() > 0) {
				condition.addCommand(sql.toString());
			} else {
				return null;
			}
		}
			break;
		default:
			return null;
		}
		condition.add("authority_client", hostAuthority.getClientId());
		condition.add("authority_user", clientUser.getId());
		condition.add("authority_status", 10L);
		Authority[] authorities = null;
		Object[] obs = host.search(authorityObject, condition);
		if (obs != null && obs.length > 0) {
			int length = obs.length;
			authorities = new Authority[length];
			for (int i = 0; i < length; i++) {
				// Rows that fail isAccessAuthority or isAccreditCategory are set to null rather
				// than removed, so the array length still equals the row count.
				if (obs[i] != null) {
					authorities[i] = Authority.CheckAuthority(host, authorityObject, new Authority((StringHash) obs[i]));
					if (!authorities[i].isAccessAuthority() || !authorities[i].isAccreditCategory()) {
						authorities[i] = null;
					}
				}
			}
		}
		return authorities;
	}

	/**
	 * Rejects duplicates first, then checks the time: start must be above 0, and end must be 0 or
	 * after start. For example, start=1000 with end=1000 fails, while end=0 passes. On add, the
	 * host user and client user are taken from the two authorities, never from the request, before
	 * the superclass check runs.
	 */
	@Override
	public StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		boolean exist = hasExist(originInfo, checkInfo, isAdd);
		if (exist) {
			foregroundMessage(getLocaleObjectString("message.error.hasExist"));
			return null;
		}
		long start = DataUtility.StringToLong(getInfoValue("accredit_user_start", checkInfo, originInfo));
		long end = DataUtility.StringToLong(getInfoValue("accredit_user_end", checkInfo, originInfo));
		if (start <= 0 || (end != 0 && end <= start)) {
			foregroundMessage(getLocaleObjectString("message.error.time"));
			return null;
		}
		if (isAdd) {
			long hostAuthorityId = DataUtility
					.StringToLong(getInfoValue("accredit_user_hostAuthority", checkInfo, originInfo));
			Authority hostAuthority = Authority.GetAuthority(getHost(), hostAuthorityId);
			if (hostAuthority != null) {
				checkInfo.put("accredit_user_hostUser", hostAuthority.getUserId());
			}
			long clientAuthorityId = DataUtility
					.StringToLong(getInfoValue("accredit_user_clientAuthority", checkInfo, originInfo));
			Authority clientAuthority = Authority.GetAuthority(getHost(), clientAuthorityId);
			if (clientAuthority != null) {
				checkInfo.put("accredit_user_clientUser", clientAuthority.getUserId());
			}
		}
		checkInfo = super.checkInfo(originInfo, checkInfo, isAdd);
		return checkInfo;
	}

	/**
	 * A record is a duplicate when another record has the same code, client, host authority and
	 * client authority. If any of these four is missing or not positive, no check is made and
	 * false is returned.
	 */
	private boolean hasExist(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
		String code = getInfoValue("accredit_user_code", checkInfo, originInfo);
		long clientId = DataUtility.StringToLong(getInfoValue("accredit_user_client", checkInfo, originInfo));
		long hostAuthorityId = DataUtility
				.StringToLong(getInfoValue("accredit_user_hostAuthority", checkInfo, originInfo));
		long clientAuthorityId = DataUtility
				.StringToLong(getInfoValue("accredit_user_clientAuthority", checkInfo, originInfo));
		if (code == null || code.isEmpty() || clientId <= 0 || hostAuthorityId <= 0 || clientAuthorityId <= 0) {
			return false;
		}
		Condition condition = new Condition();
		condition.add("accredit_user_code", code);
		condition.add("accredit_user_client", clientId);
		condition.add("accredit_user_hostAuthority", hostAuthorityId);
		condition.add("accredit_user_clientAuthority", clientAuthorityId);
		// On update, the record's own id is added to the condition with the extra argument 10,
		// taken from the info when present, else from getObjectId().
		if (!isAdd) {
			long selfId = DataUtility.StringToLong(getInfoValue("accredit_user_id", checkInfo, originInfo));
			condition.add("accredit_user_id", selfId > 0 ? selfId : getObjectId(), 10);
		}
		int total = getHost().getTotalRecords(getObject(), condition);
		if (total > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Restricts listings to records whose client user is the resolved owner. Without an owner the
	 * condition is empty.
	 */
	@Override
	public Condition getObjectCondition(TObject object, StringHash para) {
		Condition condition = new Condition();
		User owner = getOwner();
		if (owner != null) {
			condition.add("accredit_user_clientUser", owner.getId());
		}
		return condition;
	}

	/**
	 * Without a client and without a positive authority_type parameter, the ordinary count runs.
	 * Otherwise the count runs over the join with Authority, so that it matches searchHostInfos,
	 * which takes the same branch.
	 */
	@Override
	protected int getHostTotalRecords(Host host, TObject object, Condition condition) {
		int total = 0;
		Client client = getClient();
		int type = DataUtility.StringToInt(getParameterValue("authority_type"));
		if (client == null && type <= 0) {
			// client all authority
			total = super.getHostTotalRecords(host, object, condition);
		} else {
			// client authority
			total = getAuthorityTotalRecords(host, condition, client, type);
		}
		return total;
	}

	/**
	 * Counts over the AccreditUser–Authority join by setting a COUNT select aliased "count" and
	 * reading that key from the first row. It returns 0 when either object definition or a result
	 * is missing.
	 */
	private int getAuthorityTotalRecords(Host host, Condition condition, Client client, int type) {
		if (host == null) {
			return 0;
		}
		TObject[] tobjects = new TObject[2];
		tobjects[0] = getObject();
		tobjects[1] = host.getObject("Authority");
		if (tobjects[0] != null && tobjects[1] != null) {
			int total = 0;
			Condition cond = getAuthorityCondition(condition, client, type);
			if (cond != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("COUNT('").append("accredit_client_id").append("') count");
				cond.setSelect(sb.toString());
				Object[] obs = host.search(tobjects, cond);
				if (obs != null && obs.length > 0 && obs[0] != null) {
					total = DataUtility.StringToInt(((StringHash) obs[0]).get("count"));
				}
			}
			return total;
		}
		return 0;
	}

	/**
	 * Both branches feed the same normalization: each row is passed through getStructure and
	 * replaced by AccreditUser.getInfo(), so callers see one shape whichever query ran.
	 */
	@Override
	protected Object[] searchHostInfos(Host host, TObject object, Condition condition) {
		Object[] obs = null;
		Client client = getClient();
		int type = DataUtility.StringToInt(getParameterValue("authority_type"));
		if (client == null && type <= 0) {
			// client all authority
			obs = super.searchHostInfos(host, object, condition);
		} else {
			// client authority
			obs = searchAuthorityInfos(host, condition, client, type);
		}
		if (obs != null && obs.length > 0) {
			for (int i = 0; i < obs.length; i++) {
				if (obs[i] != null) {
					AccreditUser accreditUser = (AccreditUser) getStructure((StringHash) obs[i]);
					if (accreditUser != null) {
						obs[i] = accreditUser.getInfo();
					}
				}
			}
		}
		return obs;
	}

	/**
	 * When no select is given, lists AccreditUser's real properties explicitly. A name not
	 * starting with "accredit_" is qualified with "accredit_user." so it stays unambiguous in the
	 * join. For example, a property x becomes accredit_user.x, while accredit_user_code is left as
	 * it is.
	 */
	private Object[] searchAuthorityInfos(Host host, Condition condition, Client client, int type) {
		if (host == null) {
			return null;
		}
		TObject[] tobjects = new TObject[2];
		tobjects[0] = getObject();
		tobjects[1] = host.getObject("Authority");
		if (tobjects[0] != null && tobjects[1] != null) {
			Condition cond = getAuthorityCondition(condition, client, type);
			if (cond != null) {
				String select = cond.getSelect();
				if (select == null || select.isEmpty()) {
					Property[] properties = tobjects[0].getRealProperties();
					if (properties != null && properties.length > 0) {
						StringBuilder sb = new StringBuilder();
						boolean delim = false;
						for (Property property : properties) {
							if (property != null) {
								String name = property.getName();
								if (name != null && !name.isEmpty()) {
									if (delim) {
										sb.append(",");
									} else {
										delim = true;
									}
									if (!name.startsWith("accredit_")) {
										sb.append("accredit_user").append(".");
									}
									sb.append(name);
								}
							}
						}
						cond.setSelect(sb.toString());
					}
				}
			}
			return host.search(tobjects, cond);
		}
		return null;
	}

	/**
	 * Works on a copy, so the caller's condition is not changed by the client and type filters. It
	 * then adds the join predicate linking accredit_user_clientAuthority to authority_id and the
	 * category filter from Authority.AppendCategoryCondition(7, ...).
	 */
	private Condition getAuthorityCondition(Condition condition, Client client, int type) {
		Condition cond = null;
		if (condition != null) {
			cond = condition.getCopy();
		} else {
			cond = new Condition();
		}
		if (client != null) {
			cond.add("authority_client", client.getId());
		}
		if (type > 0) {
			cond.add("authority_type", type);
		}
		cond.addCommand(new StringBuilder().append("accredit_user_clientAuthority").append("=")
				.append("authority_id").toString());
		cond = Authority.AppendCategoryCondition(7, cond);
		return cond;
	}

	/**
	 * Prefilling happens only on a refresh under the apply command, with a non-null object and
	 * unit. Other commands get the superclass field unchanged.
	 */
	@Override
	protected Field getField(TObject object, StringHash info, Unit unit, boolean refresh) {
		Field field = super.getField(object, info, unit, refresh);

		if (field != null && COMMAND_APPLY.equals(getCommandName()) && refresh && object != null && unit != null) {
			field = checkApplyField(object, field);
		}
		return field;
	}

	/**
	 * Fills the apply form field by field from the same cached lookups that apply() uses, so the
	 * form reflects exactly the parameters the command would act on.
	 */
	private Field checkApplyField(TObject object, Field field) {
		if ("accredit_user_client".equals(field.getName())) {
			Client client = getClient();
			if (client != null) {
				field.setValue(client.getId());
				field.setShow(client.getName());
			}
		} else if (FIELD_HOST_AUTHORITIES.equals(field.getName())) {
			Authority[] authorities = getHostAuthorities();
			if (authorities != null && authorities.length > 0) {
				String[] selects = new String[authorities.length];
				String[] shows = new String[authorities.length];
				for (int i = 0; i < authorities.length; i++) {
					if (authorities[i] != null) {
						// A null authority leaves null entries in both arrays, keeping selects and
						// shows aligned by index.
						selects[i] = Long.toString(authorities[i].getId());
						shows[i] = authorities[i].getName();
					}
				}
				field.setSelects(selects);
				field.setShows(shows);
			}
		} else if (FIELD_CLIENT_AUTHORITIES.equals(field.getName())) {
			TObject authorityObject = getHost().getObject("Authority");
			if (authorityObject != null) {
				ArrayList<String> selectList = new ArrayList<String>();
				ArrayList<String> showList = new ArrayList<String>();
				Authority[] authorities = getHostAuthorities();
				if (authorities != null && authorities.length > 0) {
					for (Authority authority : authorities) {
						if (authority != null) {
							// The offered types mirror the host-type rules in getClientAuthority.
							// Host type 47 lists its seven types, and host type 15 lists only 15.
							switch (authority.getType()) {
							case 47:
								selectList.add("17");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.fingure"));
								selectList.add("18");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.hand"));
								selectList.add("19");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.face"));
								selectList.add("33");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.mag"));
								selectList.add("34");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.ic"));
								selectList.add("35");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.nfc"));
								selectList.add("47");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.device"));
								break;
							case 15:
								selectList.add("15");
								showList.add(getLocaleObjectString("Authority", "property.authority_type.identity"));
								break;
							}
						}
					}
					if (selectList.size() > 0) {
						field.setSelects(selectList.toArray(new String[selectList.size()]));
						field.setShows(showList.toArray(new String[showList.size()]));
					}
				}
			}
		} else if (FIELD_CLIENT_USERS.equals(field.getName())) {
			User[] clientUsers = getClientUsers();
			if (clientUsers != null && clientUsers.length > 0) {
				// Ids and names are joined with ';' in the same order, skipping nulls, so the nth
				// value matches the nth shown name.
				StringBuilder values = new StringBuilder();
				StringBuilder show = new StringBuilder();
				boolean delim = false;
				for (int i = 0; i < clientUsers.length; i++) {
					if (clientUsers[i] != null) {
						if (delim) {
							values.append(";");
							show.append(";");
						} else {
							delim = true;
						}
						values.append(Long.toString(clientUsers[i].getId()));
						show.append(clientUsers[i].getName());
					}
				}
				field.setValue(values.toString());
				field.setShow(show.toString());
			}
		} else if ("accredit_user_hostUser".equals(field.getName())) {
			User hostUser = getHostUser();
			if (hostUser != null) {
				field.setValue(hostUser.getId());
				field.setShow(hostUser.getName());
			}

		}
		return field;
	}

	/**
	 * Normalizes the superclass info through AccreditUser once and caches it in objectInfo. Later
	 * calls return the cached map.
	 */
	@Override
	public StringHash getObjectInfo() {
		if (objectInfo == null) {
			AccreditUser accreditUser = (AccreditUser) getStructure(super.getObjectInfo());
			if (accreditUser != null) {
				objectInfo = accreditUser.getInfo();
			}
		}
		return objectInfo;
	}

	/**
	 * Wraps the info and passes it through AccreditUser.CheckAccreditUser. Null info gives null.
	 */
	@Override
	public ObjectStructure getStructure(StringHash info) {
		if (info != null) {
			return AccreditUser.CheckAccreditUser(getHost(), getObject(), new AccreditUser(info));
		}
		return null;
	}

	@Override
	public String getObjectName() {
		return "AccreditUser";
	}

	/**
	 * Under apply, the client comes from client_token, limited to client types 2 and 17. Otherwise
	 * it comes from client_id, falling back to the client authority's client. Any client that is
	 * not normal, or is in neither the auth nor the login category, is dropped.
	 */
	private Client getClient() {
		if (client == null) {
			if (COMMAND_APPLY.equals(getCommandName())) {
				String clientToken = getParameterValue("client_token");
				if (clientToken != null && !clientToken.isEmpty()) {
					client = Client.GetClient(getHost(), new int[] { 2, 17 }, clientToken);
				}
			} else {
				long clientId = DataUtility.StringToLong(getParameterValue("client_id"));
				if (clientId != 0) {
					client = Client.GetClient(getHost(), clientId);
				} else {
					Authority clientAuthority = getClientAuthority();
					if (clientAuthority != null) {
						client = clientAuthority.getClient(getHost());
					}
				}
			}
			if (client != null && (!client.isNormalClient()
					|| (!client.isAuthCategory() && !client.isLoginCategory()))) {
				client = null;
			}
		}
		return client;
	}

	/**
	 * The owner comes from the user_id parameter. Failing that, the current user is used when "my"
	 * is true, and otherwise the client authority's user.
	 */
	private User getOwner() {
		if (owner == null) {
			long ownerId = DataUtility.StringToLong(getParameterValue("user_id"));
			if (ownerId != 0) {
				owner = User.GetUser(getHost(), ownerId);
			} else if (DataUtility.StringToBoolean(getParameterValue("my"))) {
				owner = getUser();
			} else {
				Authority clientAuthority = getClientAuthority();
				if (clientAuthority != null) {
					owner = clientAuthority.getUser(getHost());
				}
			}
		}
		return owner;
	}

	/**
	 * Taken from the accredit_user_clientAuthority parameter, or else from the current record's
	 * info by way of getObjectInfo.
	 */
	private Authority getClientAuthority() {
		if (clientAuthority == null) {
			long authorityId = DataUtility.StringToLong(getParameterValue("accredit_user_clientAuthority"));
			if (authorityId != 0) {
				clientAuthority = Authority.GetAuthority(getHost(), authorityId);
			} else {
				AccreditUser accreditUser = (AccreditUser) getStructure(getObjectInfo());
				if (accreditUser != null) {
					clientAuthority = accreditUser.getClientAuthority(getHost());
				}
			}
		}
		return clientAuthority;
	}

	/**
	 * A user who is not a normal user of this host is treated as absent, which blocks creation and
	 * apply.
	 */
	private User getHostUser() {
		if (hostUser == null) {
			hostUser = User.GetUser(getHost(), DataUtility.StringToLong(getParameterValue(PARA_HOST_USER_TOKEN)));
			if (hostUser != null && !hostUser.isNormalUser(getHost())) {
				hostUser = null;
			}
		}
		return hostUser;
	}

	/**
	 * An empty or missing id list means every eligible authority the host user holds on the host's
	 * client.
	 */
	private Authority[] getHostAuthorities() {
		if (hostAuthorities == null) {
			String ids = getParameterValue(FIELD_HOST_AUTHORITIES);
			if (ids == null || ids.isEmpty()) {
				// all authority
				hostAuthorities = getAllHostAuthorities();
			} else {
				hostAuthorities = getIdsHostAuthorities(ids);
			}
		}
		return hostAuthorities;
	}

	/**
	 * A single query fetches the host user's status-10 authorities whose id matches any listed id.
	 * For "5;9" it adds "authority_id=5 OR authority_id=9". The array is sized by the id count,
	 * and results are placed by row position. Rows outside the accredit category stay null.
	 */
	private Authority[] getIdsHostAuthorities(String ids) {
		Authority[] authorities = null;
		String[] authorityIds = DataUtility.StringToArray(ids, ";");
		if (authorityIds != null && authorityIds.length > 0) {
			TObject tobject = getHost().getObject("Authority");
			User hostUser = getHostUser();
			if (tobject != null && hostUser != null) {
				int len = authorityIds.length;
				authorities = new Authority[len];
				Condition condition = new Condition();
				condition.add("authority_user", hostUser.getId());
				condition.add("authority_status", 10L);
				boolean or = false;
				StringBuilder idSQL = new StringBuilder();
				for (int i = 0; i < len; i++) {
					if (authorityIds[i] != null) {
						if (or) {
							idSQL.append(" OR ");
						} else {
							or = true;
						}
						// ids come from the request; only numeric values go into the SQL
						idSQL.append("authority_id").append("=").append(DataUtility.StringToLong(authorityIds[i]));
					}
				}
				condition.addCommand(idSQL.toString());
				Object[] obs = getHost().search(tobject, condition);
				if (obs != null && obs.length > 0) {
					for (int i = 0; i < obs.length; i++) {
						if (obs[i] != null) {
							Authority authority = new Authority((StringHash) obs[i]);
							authority = Authority.CheckAuthority(getHost(), tobject, authority);
							if (authority.isAccreditCategory()) {
								authorities[i] = authority;
							}
						}
					}
				}
			}
		}
		return authorities;
	}

	/**
	 * Collects the host user's status-10 authorities of type 47 or 15 on the host's own client, in
	 * pages of 20. The loop stops on the first page shorter than 20. For example, 45 matching rows
	 * are read as 20, 20 and 5.
	 */
	private Authority[] getAllHostAuthorities() {
		Authority[] authorities = null;
		Client client = getHost().getClient();
		if (client != null) {
			User hostUser = getHostUser();
			if (hostUser != null) {
				TObject tobject = getHost().getObject("Authority");
				Condition condition = new Condition();
				condition.add("authority_client", client.getId());
				condition.add("authority_user", hostUser.getId());
				condition.add("authority_status", 10L);
				StringBuilder sql = new StringBuilder();
				sql.append("authority_type").append("=").append(47);
				sql.append(" OR ");
				sql.append("authority_type").append("=").append(15);
				condition.addCommand(sql.toString());
				condition.setCount(20);
				int skip = 0;
				ArrayList<Authority> list = new ArrayList<Authority>();
				Object[] obs = null;
				do {
					condition.setSkip(skip);
					obs = getHost().search(tobject, condition);
					if (obs != null && obs.length > 0) {
						for (int i = 0; i < obs.length; i++) {
							if (obs[i] != null) {
								Authority authority = new Authority((StringHash) obs[i]);
								authority = Authority.CheckAuthority(getHost(), tobject, authority);
								if (authority.isAccreditCategory()) {
									list.add(authority);
								}
							}
						}
						// skip advances by the rows actually returned, so the next page starts
						// right after this one.
						skip += obs.length;
					}
				} while (obs != null && obs.length == condition.getCount());
				if (list.size() > 0) {
					authorities = list.toArray(new Authority[list.size()]);
				}
			}
		}
		return authorities;
	}

	/**
	 * Keeps only ids above 0 that resolve to normal users. A missing parameter gives an empty
	 * array rather than null, so the result is cached and apply() reports missing parameters.
	 */
	private User[] getClientUsers() {
		if (clientUsers == null) {
			String[] userTokens = DataUtility.StringToArray(getParameterValue(PARA_CLIENT_USER_TOKENS), ";");
			if (userTokens != null && userTokens.length > 0) {
				ArrayList<User> list = new ArrayList<User>();
				for (int i = 0; i < userTokens.length; i++) {
					long userId = DataUtility.StringToLong(userTokens[i]);
					if (userId > 0) {
						User user = User.GetUser(getHost(), userId);
						if (user != null && user.isNormalUser(getHost())) {
							list.add(user);
						}
					}
				}
				clientUsers = list.toArray(new User[list.size()]);
			} else {
				clientUsers = new User[0];
			}
		}
		return clientUsers;
	}

	/**
	 * Lazy readers of the remaining create parameters, each reading its request value once.
	 */
	private String getParameterCode() {
		if (code == null) {
			code = getParameterValue("accredit_user_code");
		}
		return code;
	}

	private long getParameterStart() {
		if (start == 0) {
			start = DataUtility.StringToLong(getParameterValue("accredit_user_start"));
		}
		return start;
	}

	private long getParameterEnd() {
		if (end == 0) {
			end = DataUtility.StringToLong(getParameterValue("accredit_user_end"));
		}
		return end;
	}

	private String getParameterRemark() {
		if (remark == null) {
			remark = getParameterValue("accredit_user_remark");
		}
		return remark;
	}

	/**
	 * Parses each ';'-separated entry as an int type number. A missing parameter gives an empty
	 * array, which apply() reports as an authority error.
	 */
	private int[] getParameterTypes() {
		if (types == null) {
			String[] array = DataUtility.StringToArray(getParameterValue(FIELD_CLIENT_AUTHORITIES), ";");
			if (array != null && array.length > 0) {
				int length = array.length;
				types = new int[length];
				for (int i = 0; i < length; i++) {
					types[i] = DataUtility.StringToInt(array[i]);
				}
			} else {
				types = new int[0];
			}
		}
		return types;
	}

}
