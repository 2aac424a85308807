/*
 * Decides access rights, validation, field display and record filtering for the "ObjectTag" object
 * type, and reads per-object tag options (tag_count, tag_enforce, tag_private) from ObjectOption
 * records. The tag's target object and owner are found lazily: from the stored record when an
 * object id is set, otherwise from request parameters. Each result is cached on the instance, so
 * the first resolution holds for the rest of the operation. The read-option parameter switches a
 * read command between showing the object's option values and showing the tag itself. Two static
 * helpers let other operations store a semicolon-delimited tag list and match single tags inside
 * it.
 */
package net.milalin.classification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.object.Unit;
import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Operation of ObjectTag
 */
public final class ObjectTagOp extends ObjectOp {

	// value delim
	public final static String TAG_DELIM = ";";
	// max tag count of each field
	public final static String PARA_MAX_TAGS = "max_tags";

	/**
	 * Shared by all instances and filled once by getLanguageMap while holding its own lock; being
	 * a LinkedHashMap, it keeps the sorted locale order for the select list.
	 */
	private static final Map<String, String> LANGUAGE = new LinkedHashMap<String, String>();

	// key of read option
	private static final String KEY_READ_OPTION = "read-option";
	// key of choose owner list
	private static final String KEY_TAG_CHOOSE_LIST = "tag-choose";

	/**
	 * Sentinel owner values returned by getOwnerId: OWNER_SELECT lists public tags plus the user's
	 * own, OWNER_ALL lists every owner, and 0 means public tags only.
	 */
	private static final long OWNER_SELECT = 1;
	private static final long OWNER_ALL = 2;

	/**
	 * Cache filled by getOptionFromObjectOption; it stays null until a tag object has been found,
	 * so a failed lookup is retried on the next call.
	 */
	private StringHash option;

	public ObjectTagOp(Host host) {
		super(host);
	}

	public ObjectTagOp(String tokenCode, String clientIp, MessageListener messageListener) {
		super(tokenCode, clientIp, messageListener);

	}

	public ObjectTagOp(String tokenCode, String clientIp, StringHash htParameter,
			MessageListener messageListener) {
		super(tokenCode, clientIp, htParameter, messageListener);
	}

	@Override
	protected int _getRight() {
		// Right bits built here: 2 read, 4 add, 8 edit, 0x10 remove, as mapped from the right-set
		// names below; bit 1 is granted case by case per owner.
		int flag = 0;
		User user = this.getUser();
		// Have to set TAG OBJECT.
		String tagObj = this.getTagObject();
		// With no tag object known, only a customer service user gets bit 1, and the owner checks
		// below are skipped.
		if (tagObj == null || tagObj.isEmpty()) {
			// Without a tag object only customer service users get access.
			if (user != null && user.isNormalUser(this.getHost())
					&& user.isCustomerServiceRole()) {
				flag = flag | 1;
			}
			return flag;
		}
		// Example: no object id, tag_owner parameter "42" and current user id 42 give bit 1, plus
		// 4 when the object's tag_private option is truthy, so flag 5.
		long owner = this.getOwnerId();
		// Targeting public tags.
		if (owner == 0) {
			flag = flag | 1;
			if (user != null && user.isNormalUser(this.getHost())) {
				// User must have ObjectTag rights to manage public tags.
				StringBuilder sb = new StringBuilder();
				// Append object as right cell.
				sb.append("tag_object").append("=").append(this.getParameterValue("tag_object"));
				sb.append(",");
				// Append owner as right cell.
				sb.append("tag_owner").append("=").append(user.getId());
				Vector<String> rightV = this.getHost().getRightSet(this.getObjectName(), sb.toString());
				if (rightV != null) {
					if (rightV.contains("add")) {
						flag = flag | 4;
					}
					if (rightV.contains("edit")) {
						flag = flag | 8;
					}
					if (rightV.contains("read")) {
						flag = flag | 2;
					}
					if (rightV.contains("remove")) {
						flag = flag | 0x10;
					}
				}
			}
		} else if (owner == OWNER_SELECT) {
			// Targeting selecting words.
			flag = flag | 1;
			// Check option.
			if (DataUtility.StringToBoolean(this.getOption("tag_private"))) {
				flag = flag | 4;
			}
		} else if (owner == OWNER_ALL) {
			if (user != null && user.isNormalUser(this.getHost()) && user.isCustomerServiceRole()) {
				flag = flag | 1;
			}
		} else {
			// Targeting user.
			if (user != null && user.isNormalUser(this.getHost())) {
				if (user.getId() == owner) {
					flag = flag | 1;
					// Check option.
					if (DataUtility.StringToBoolean(this.getOption("tag_private"))) {
						flag = flag | 4;
					}
				} else if (user.isCustomerServiceRole()) {
					flag = flag | 1;
				}
			}
		}
		return (flag);
	}

	@Override
	protected int _getIdRight() {
		// A read with read-option set gains the read bit even when the record itself is not
		// readable, so option values can be shown without read right on the tag.
		int flag = super._getIdRight();
		if (!Right.IsCanRead(flag)) {
			if ("read".equals(this.getCommandName())) {
				if (DataUtility.StringToBoolean(this.getParameterValue(KEY_READ_OPTION))) {
					flag = (2 | flag);
				}
			}
		}
		return flag;
	}

	/**
	 * Get object name.
	 *
	 * @return String
	 */
	public String getObjectName() {
		return ("ObjectTag");
	}

	/**
	 * Get structure of this object type.
	 *
	 * @return ObjectStructure
	 */
	public ObjectStructure getStructure(StringHash info) {
		// Returns null when info is null, because getObjectTag builds nothing without data.
		return (this.getObjectTag(info));
	}

	public ObjectTag getObjectTag(StringHash info) {
		if (info != null) {
			return (new ObjectTag(info));
		}
		return (null);
	}

	public StringHash getInitInfo() {
		StringHash info = super.getInitInfo();
		if (info != null) {
			// New records default their language to the current locale string, matching what
			// getField preselects.
			String locale = this.getLocaleManager().getLocale().toString();
			info.put("tag_language", locale);
		}
		return info;
	}

	/**
	 * Inherit from ObjectOp. see the comment on ObjectOp
	 */
	protected StringHash checkInfo(StringHash oldInfo, StringHash newInfo,
			boolean addFlag) {
		StringHash info = null;
		// -1 means tag_object or tag_language is missing, a positive value counts clashing
		// records, and only 0 reaches super.checkInfo; in the other cases a message is shown and
		// null is returned.
		int checkExistKey = this.recordExistCheck(oldInfo, newInfo, addFlag);
		if (checkExistKey == -1) {
			String message = this.getLocaleObjectString("message.error.paramError");
			message = message + this.getLocaleObjectString("message.conj.or");
			message = message + this.getLocaleObjectString("message.error.paramFault");
			this.foregroundMessage(message);
		} else if (checkExistKey > 0) {
			String message = this.getLocaleObjectString("message.error.codeExisted");
			message = message + this.getLocaleObjectString("message.conj.or");
			message = message + this.getLocaleObjectString("message.error.nameExisted");
			this.foregroundMessage(message);
		} else if (checkExistKey == 0) {
			info = super.checkInfo(oldInfo, newInfo, addFlag);
		}
		return (info);
	}

	/**
	 * check whether a record with the same code or name is existed or not.
	 *
	 * @param oldInfo
	 *            StringHash
	 * @param newInfo
	 *            StringHash
	 * @param addFlag
	 *            boolean
	 * @return int -1:error field; 0:not exist; other value:number of matching
	 *         records
	 */
	private int recordExistCheck(StringHash oldInfo, StringHash newInfo, boolean addFlag) {
		// Stays -1 unless both the target object and the language are known, and checkInfo treats
		// that as a parameter error.
		int ex = -1;
		String tagObject = this.getInfoValue(
				"tag_object", newInfo, oldInfo);
		long tagOwner = DataUtility.StringToLong(this.getInfoValue("tag_owner", newInfo, oldInfo));
		String tagLg = this.getInfoValue("tag_language", newInfo, oldInfo);
		String tagCode = this.getInfoValue("tag_code", newInfo, oldInfo);
		String tagName = this.getInfoValue("tag_name", newInfo, oldInfo);
		if (tagObject != null && !tagObject.isEmpty() && tagLg != null && !tagLg.isEmpty()) {
			Condition condition = new Condition(); // create exist condition.
			condition.add("tag_object", tagObject);
			condition.add("tag_language", tagLg);
			// A private tag may not clash with public tags or with the same owner's tags; a public
			// tag (owner 0) is checked only against public ones. Example: owner 42 gives
			// "tag_owner=0 OR tag_owner=42".
			if (tagOwner != 0) {
				// for records or public records.
				String cmdOr = new StringBuilder().append("tag_owner").append("=0")
						.append(" OR ").append("tag_owner").append("=")
						.append(tagOwner).toString();
				condition.addCommand(cmdOr);
			} else {
				condition.add("tag_owner", tagOwner);
			}
			// A clash is the same code or the same name; example: code a'b becomes tag_code='a''b'
			// through escapeQuote.
			String cmdRule = new StringBuilder("(").append("tag_code").append("='").append(escapeQuote(tagCode)).append("')").toString() + " OR "
						   + new StringBuilder("(").append("tag_name").append("='").append(escapeQuote(tagName)).append("')").toString();
			condition.addCommand(cmdRule);
			// On edit the record being changed is excluded, or it would always count as its own
			// duplicate.
			if (!addFlag) {
				// exclude the record itself
				condition.add(this.getObject().getIdentity(), this.getObjectId(), 10);
			}
			ex = this.getHost().getTotalRecords(this.getObject(), condition);
		}
		return ex;
	}

	// Double single quotes so the value stays inside its SQL string literal.
	private static String escapeQuote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public StringHash getObjectInfo() {
		StringHash info = null;
		// A read with read-option set returns the target object's tag options instead of the tag
		// record; getFields then shows only those option units.
		if ("read".equals(this.getCommandName())) {
			if (DataUtility.StringToBoolean(this.getParameterValue(KEY_READ_OPTION))) {
				info = this.getOptionFromObjectOption();
			} else {
				info = super.getObjectInfo();
			}
		} else {
			info = super.getObjectInfo();
		}
		return info;
	}

	/**
	 * get Field objects of target object type.
	 *
	 * @param tobject
	 *            TObject
	 * @param info
	 *            StringHash
	 * @param units
	 *            Unit[]
	 * @param blankFlag
	 *            boolean
	 * @return Field[]
	 */
	public Field[] getFields(TObject tobject, StringHash info, Unit[] units, boolean blankFlag) {
		Field[] fields = null;
		// Only the read command filters units: with read-option only the three option units stay,
		// otherwise those three are removed. Null or unnamed units are dropped in both branches.
		if ("read".equals(this.getCommandName())) {
			if (DataUtility.StringToBoolean(this.getParameterValue(KEY_READ_OPTION))) {
				// Only display for option
				List<Unit> ls = new ArrayList<Unit>();
				for (int i = 0; i < units.length; i++) {
					Unit unit = units[i];
					if (unit != null && unit.getName() != null) {
						String name = unit.getName();
						if (name.equals("tag_count")
								|| name.equals("tag_enforce")
								|| name.equals("tag_private")) {
							ls.add(unit);
						}
					}
				}
				units = ls.toArray(new Unit[ls.size()]);
			} else {
				// Don't display option
				List<Unit> ls = new ArrayList<Unit>();
				for (int i = 0; i < units.length; i++) {
					Unit unit = units[i];
					if (unit != null && unit.getName() != null) {
						String name = unit.getName();
						if (!(name.equals("tag_count")
								|| name.equals("tag_enforce")
								|| name.equals("tag_private"))) {
							ls.add(unit);
						}
					}
				}
				units = ls.toArray(new Unit[ls.size()]);
			}
			// Others use father setting.
			fields = super.getFields(tobject, info, units, blankFlag);
		} else {
			fields = super.getFields(tobject, info, units, blankFlag);
		}
		return fields;
	}

	/**
	 * get Field object of target object type.
	 *
	 * @param tobject
	 *            TObject
	 * @param info
	 *            StringHash
	 * @param unit
	 *            Unit
	 * @param processAuto
	 *            boolean
	 * @return Field
	 */
	public Field getField(TObject tobject, StringHash info, Unit unit, boolean processAuto) {
		Field field = super.getField(tobject, info, unit, processAuto);
		if (field != null) {
			// The language field gets the locale map as its select list on add and edit, a blank
			// value defaults to the current locale, and the shown text is the map's label for the
			// value.
			if (unit.getName().equals("tag_language")) {
				Map<String, String> lan = this.getLanguageMap();
				if (lan != null && lan.size() > 0) {
					if ("add".equals(this.getCommandName())
							|| "edit".equals(this.getCommandName())) {
						// selects and shows are parallel arrays in the map's insertion order, so
						// index i pairs a locale key with its label.
						int i = 0;
						String[] selects = new String[lan.size()];
						String[] shows = new String[lan.size()];
						Set<Map.Entry<String, String>> set = lan.entrySet();
						for (Map.Entry<String, String> entry : set) {
							selects[i] = entry.getKey();
							shows[i] = entry.getValue();
							i++;
						}
						field.setSelects(selects);
						field.setShows(shows);
					}
					if (field.getValue().isEmpty()) {
						String locale = this.getLocaleManager().getLocale().toString();
						field.setValue(locale);
					}
					if (!field.getValue().isEmpty()) {
						field.setShow(lan.get(field.getValue()));
					}
				}
			}
		}
		return (field);
	}

	/**
	 * Adds list filtering by owner: OWNER_SELECT gives public tags plus the normal user's own, 0
	 * gives public tags only, and any other owner value adds no owner clause here.
	 */
	public Condition getObjectCondition(TObject tobject, StringHash objInfo) {
		Condition condition = super.getObjectCondition(tobject, objInfo);
		if (condition == null) {
			return condition;
		}
		long owner = this.getOwnerId();
		if (owner == OWNER_SELECT) {
			StringBuilder sb = new StringBuilder();
			sb.append("tag_owner").append("=").append("0");
			User user = getUser();
			if (user != null && user.isNormalUser(this.getHost())) {
				sb.append(" OR ").append("tag_owner").append("=").append(user.getId());
			}
			condition.addCommand(sb.toString());
		} else if (owner == 0) {
			condition.add("tag_owner", owner);
		}
		return condition;
	}

	/**
	 * Built once per JVM under the LANGUAGE lock; if no LocaleManager is available or no row is
	 * complete, the map stays empty and the build is tried again on the next call.
	 */
	private Map<String, String> getLanguageMap() {
		synchronized (LANGUAGE) {
		if (LANGUAGE.size() <= 0) {
			LocaleManager lm = this.getLocaleManager();
			if (lm != null) {
				String[][] lg = lm.getValidLocales();
				// Cocktail sort by column 0, then by column 2.
				int len = lg.length;
				// A cocktail sort orders rows by column 0, then column 2. Example: (zh,…,TW),
				// (en,…,US), (zh,…,CN) become en_US, zh_CN, zh_TW.
				if (len > 1) {
					int low = 0;
					int high = len - 1;
					int i;
					// Each round bubbles the largest remaining row up to high and the smallest
					// down to low, then narrows the range from both ends.
					while (low < high) {
						for (i = low; i < high; i++) {
							if (((lg[i][0].compareTo(lg[i + 1][0])) > 0)
									|| ((lg[i][0].compareTo(lg[i + 1][0]) == 0) && lg[i][2].compareTo(lg[i + 1][2]) > 0)) {
								// Exchange two cell
								String[] temp = lg[i];
								lg[i] = lg[i + 1];
								lg[i + 1] = temp;
							}
						}
						--high;
						for (i = high; i > low; i--) {
							if (((lg[i][0].compareTo(lg[i - 1][0])) < 0)
									|| ((lg[i][0].compareTo(lg[i - 1][0]) == 0) && lg[i][2].compareTo(lg[i - 1][2]) < 0)) {
								// Exchange two cell
								String[] temp = lg[i];
								lg[i] = lg[i - 1];
								lg[i - 1] = temp;
							}
						}
						++low;
					}
				}
				// add sorted language to LANGUAGE.
				for (int i = 0; i < len; i++) {
					// Rows with an empty column 0, 1 or 2 are skipped; column 3 is also read, so
					// every row needs at least four entries.
					if (lg[i][0] != null && !lg[i][0].isEmpty()
							&& lg[i][1] != null && !lg[i][1].isEmpty()
							&& lg[i][2] != null && !lg[i][2].isEmpty()) {
						// key: [0]_[2]; value: [1], followed by ([3]) when present
						String key = new StringBuilder(lg[i][0]).append("_").append(lg[i][2]).toString();
						String value = lg[i][1];
						if (lg[i][3] != null && !lg[i][3].isEmpty()) {
							value = new StringBuilder(value).append("(").append(lg[i][3]).append(")").toString();
						}
						LANGUAGE.put(key, value);
					}
				}
			}
		}
		}
		return LANGUAGE;
	}

	/**
	 * Cached tag target object; it stays null, and is resolved again, while no value can be found.
	 */
	private String tagObject;

	/**
	 * An existing tag takes its target from the stored record; an add has no record yet, so it
	 * uses the tag_object request parameter.
	 */
	private String getTagObject() {
		if (tagObject != null) {
			return tagObject;
		}
		if (this.getObjectId() != 0) {
			ObjectTag objTag = this.getObjectTag(this.getObjectInfo());
			if (objTag != null) {
				tagObject = objTag.getTargetObject();
			}
		} else {
			// For adding.
			tagObject = this.getParameterValue("tag_object");
		}
		return tagObject;
	}

	/**
	 * -1 marks an owner that has not been resolved yet; any resolved value is 0 or greater.
	 */
	private long ownerId = -1;

	// Get owner.
	private long getOwnerId() {
		if (ownerId < 0) {
			if (this.getObjectId() != 0) {
				ObjectTag objTag = this.getObjectTag(this.getObjectInfo());
				if (objTag != null) {
					ownerId = objTag.getOwnerId();
				}
			} else {
				String id = this.getParameterValue("tag_owner");
				if (id != null && !id.isEmpty()) {
					ownerId = DataUtility.StringToLong(id);
				} else {
					if (DataUtility.StringToBoolean(this.getParameterValue(KEY_TAG_CHOOSE_LIST))) {
						// Select public list.
						ownerId = OWNER_SELECT;
					} else {
						User user = getUser();
						if (user != null && user.isNormalUser(this.getHost())
								&& (user.isCustomerServiceRole() || user.isAuditorRole())) {
							// Get all.
							ownerId = OWNER_ALL;
						} else {
							// Default
							ownerId = 0;
						}
					}
				}
			}
		}
		return ownerId;
	}

	/**
	 * Returns null when no option hash could be built, which DataUtility.StringToBoolean is then
	 * given by _getRight.
	 */
	private String getOption(String key) {
		StringHash optionMap = getOptionFromObjectOption();
		return optionMap == null ? null : optionMap.get(key);
	}

	/**
	 * Read tag options of the tag object from ObjectOption.
	 *
	 * @return StringHash
	 */
	private StringHash getOptionFromObjectOption() {
		// Looks up object-wide option rows (objectId 0, owner 0) for the three tag option names,
		// and passes each value through StringToInt before storing it as text. A name with no row
		// becomes "", so the hash always holds all three keys once the tag object is known.
		if (option == null) {
			String tagCount = null, tagEnforce = null, tagPrivate = null;
			String tagObject = this.getFieldValueOfTagObject();
			if (tagObject != null && !tagObject.isEmpty()) {
				Condition condition = new Condition();
				condition.add("option_objectName", tagObject);
				condition.add("option_objectId", 0L);
				condition.add("option_owner", 0L);
				String cmdRule = new StringBuilder("(").append("option_name").append("='").append("tag_count").append("')").toString() + " OR "
								+ new StringBuilder("(").append("option_name").append("='").append("tag_enforce").append("')").toString() + " OR "
								+ new StringBuilder("(").append("option_name").append("='").append("tag_private").append("')").toString();
				condition.addCommand(cmdRule);
				TObject optionObject = this.getHost().getObject("ObjectOption");
				Object[] optionObj = this.getHost().search(optionObject, condition);
				if (optionObj != null && optionObj.length > 0) {
					for (int i = 0; i < optionObj.length; i++) {
						if (optionObj[i] instanceof StringHash) {
							StringHash optionInfo = (StringHash) optionObj[i];
							String optionName = optionInfo.get("option_name");
							String optionValue = optionInfo.get("option_value");
							optionValue = optionValue == null ? "" : optionValue;
							if (optionName != null) {
								if (optionName.equals("tag_count")) {
									tagCount = new StringBuilder().append(DataUtility.StringToInt(optionValue)).toString();
								}
								if (optionName.equals("tag_enforce")) {
									tagEnforce = new StringBuilder().append(DataUtility.StringToInt(optionValue)).toString();
								}
								if (optionName.equals("tag_private")) {
									tagPrivate = new StringBuilder().append(DataUtility.StringToInt(optionValue)).toString();
								}
							}
						}
					}
				}
				if (tagCount == null) {
					tagCount = "";
				}
				if (tagEnforce == null) {
					tagEnforce = "";
				}
				if (tagPrivate == null) {
					tagPrivate = "";
				}
			} else {
				// Tag object must exist.
				this.foregroundMessage(this.getLocaleObjectString("message.error.paramTagObject"));
			}
			// This holds only when the tag object was found, because the three values are then set
			// to at least "".
			if (tagCount != null || tagEnforce != null || tagPrivate != null) {
				option = new StringHash();
				option.put("tag_count", tagCount);
				option.put("tag_enforce", tagEnforce);
				option.put("tag_private", tagPrivate);
			}
		}
		return option;
	}

	/**
	 * The parameter wins; otherwise super.getObjectInfo is called directly, because this class's
	 * getObjectInfo can return to getOptionFromObjectOption during a read with read-option and
	 * would recurse.
	 */
	private String getFieldValueOfTagObject() {
		String objName = this.getParameterValue("tag_object");
		if (objName == null || objName.isEmpty()) {
			StringHash info = super.getObjectInfo();
			if (info != null) {
				objName = info.get("tag_object");
			}
		}
		return objName;
	}

	/**
	 * Check tag whether over max count or not.
	 * @param op
	 * @param key
	 * @param oldInfo
	 * @param newInfo
	 * @return
	 */
	public static StringHash CheckTagInfo(ObjectOp op, String key, StringHash oldInfo, StringHash newInfo) {
		// Returns newInfo unchanged when any argument is missing or the value is empty, and
		// returns null after a message when there are more pieces than the max_tags parameter
		// allows. A max of 0 or less turns the limit off.
		if (op != null && key != null && !key.isEmpty() && oldInfo != null && newInfo != null) {
			String value = op.getInfoValue(key, newInfo, oldInfo);
			if (value == null || value.isEmpty()) {
				return newInfo;
			}
			int max = DataUtility.StringToInt(op.getParameterValue(PARA_MAX_TAGS));
			if (max > 0) {
				String[] arr = DataUtility.StringToArray(value, ObjectTagOp.TAG_DELIM);
				if (arr != null && arr.length > max) {
					String msg = op.getLocaleObjectString("ObjectTag", "message.maxTagCount");
					msg = msg + ":" + max;
					op.foregroundMessage(msg);
					return null;
				}
			}
			// A trailing delimiter lets AppendTagCondition match every tag by a "tag;" pattern.
			// Example: "a;b" is stored as "a;b;", so b matches "%;b;%".
			if (!value.endsWith(TAG_DELIM)) {
				value = new StringBuilder(value).append(TAG_DELIM).toString();
			}
			newInfo.put(key, value);
			return newInfo;
		}
		return newInfo;
	}

	/**
	 * Append condition for checking whether include a tag.
	 * @param host Host
	 * @param key String
	 * @param value String
	 * @param condition Condition
	 * @return Condition
	 */
	public static Condition AppendTagCondition(Host host, String key, String value, Condition condition) {
		// For each non-empty tag, two LIKE clauses are joined with OR: one for the first tag in
		// the list and one for a later tag between delimiters. Example: key k and value "red" give
		// "k LIKE 'red;%' OR k LIKE '%;red;%'", with the tag first passed through
		// Condition.GetLikeValue.
		if (host != null && key != null && !key.isEmpty() && value != null && !value.isEmpty() && condition != null) {
			StringBuilder sb = new StringBuilder();
			String[] arr = DataUtility.StringToArray(value, TAG_DELIM);
			if (arr != null && arr.length > 0) {
				boolean append = false;
				for (String str : arr) {
					if (str != null && !str.isEmpty()) {
						if (append) {
							sb.append(" OR ");
						} else {
							append = true;
						}
						str = Condition.GetLikeValue(str, host);
						sb.append(key).append(" LIKE ").append('\'').append(str).append(TAG_DELIM).append("%").append('\'');
						sb.append(" OR ");
						sb.append(key).append(" LIKE ").append('\'').append("%").append(TAG_DELIM).append(str).append(TAG_DELIM).append("%").append('\'');
					}
				}
			}
			condition.addCommand(sb.toString());
			return condition;
		}
		return condition;
	}

}
