package net.milalin.object;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milalin.classification.ObjectCatalogOp;
import net.milalin.classification.ObjectTagOp;
import net.milalin.database.Condition;
import net.milalin.database.Table;
import net.milalin.lock.ObjectLock;
import net.milalin.message.MessageRecordOp;
import net.milalin.object.report.ExcelReport;
import net.milalin.object.report.ReportCell;
import net.milalin.object.report.MilaLinReport;
import net.milalin.object.transfer.Export;
import net.milalin.object.transfer.ExportTemplet;
import net.milalin.object.transfer.TransferCount;
import net.milalin.object.transfer.TransferFactory;
import net.milalin.object.transfer.TransferInfo;
import net.milalin.remoting.Field;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLinProperties;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.ImageUtility;
import net.milalin.util.StringHash;

/**
 * ObjectOp表示操作TObject的抽象类处理。.
 * <p>
 * 定义了各个常量和参数信息,并实现了对通用操作
 * 如编辑信息,编辑附件,读取信息,增加信息和删除信息的处理.<br>
 * Note:子类必须实现#getObjectName#和#_getRight#方法.
 */
public abstract class ObjectOp extends Operation {

	public ObjectOp(Host host) {
		super(host);
	}

	public ObjectOp(String instance, String clientIp, MessageListener ml) {
		super(instance, clientIp, ml);
	}

	public ObjectOp(String instance, String clientIp, StringHash para,
			MessageListener ml) {
		super(instance, clientIp, para, ml);
	}

	public String getParameterValue(String key) {
		String v = null;
		if (key != null && !key.isEmpty()) {
			v = getSystemParameterValue(key);
			if (v == null)
				v = super.getParameterValue(key);
		}
		return v;
	}

	/**
	 * 获得系统预定义的参数值.
	 * 
	 * @param key
	 *            参数key
	 * @return String 参数值
	 */
	public String getSystemParameterValue(String key) {
		String v = null;
		if (key != null && !key.isEmpty() && command != null)
			v = command.getParameter(key);
		return v;
	}

	/** parameter for command type */
	public final static String PARA_COMMAND_TYPE = "command-type";
	/** command type = edit */
	public final static String COMMAND_TYPE_EDIT = "edit";
	/** command type = read */
	public final static String COMMAND_TYPE_READ = "read";
	/** command type = remove */
	public final static String COMMAND_TYPE_REMOVE = "remove";
	/** command type = admin */
	public final static String COMMAND_TYPE_ADMIN = "admin";

	/** parameter for keep time */
	public final static String PARA_KEEP_TIME = "keep-time";

	// search
	/** parameter for quick-search */
	public final static String PARA_QUICKSEARCH = "quick-search";
	/** parameter for search */
	public final static String PARA_SEARCH = "search-";
	/** parameter for search start time */
	public final static String PARA_SEARCH_TIME_START = "-start";
	/** parameter for search end time */
	public final static String PARA_SEARCH_TIME_END = "-end";
	/** parameter for select */
	public final static String PARA_SELECT = "select";
	/** parameter for order */
	public final static String PARA_ORDER = "order";
	/** parameter for desc */
	public final static String PARA_DESC = "desc";
	/** parameter for skip */
	public final static String PARA_SKIP = "skip";
	/** parameter for count */
	public final static String PARA_COUNT = "count";
	/** parameter for condition */
	public final static String PARA_CONDITION = "condition";
	/** parameter for groupby */
	public final static String PARA_GROUPBY = "groupby";
	/** parameter for Random search */
	public final static String PARA_RANDOM = "random";
	/** parameter for just operate when info is exist */
	public final static String PARA_INFO_EXIST = "info-exist";

	// upload
	/** parameter for overwrite */
	public final static String PARA_OVERWRITE = "overwrite";
	/** parameter for upload temp */
	public final static String PARA_UPLOAD_TEMP = "upload-temp";
	/** parameter for file code */
	public final static String PARA_FILE_CODE = "file-code";
	/** parameter for edit-blob */
	public final static String PARA_EDIT_BLOB = "edit-blob";
	/** parameter for remove-blob */
	public final static String PARA_REMOVE_BLOB = "remove-blob";

	// export and inport
	public final static String PARA_TRANSFER_PASSWORD = "transfer-password";
	public final static String PARA_TRANSFER_FILE = "transfer-file";
	public final static String PARA_TRANSFER_TYPE = "transfer-type";
	public final static String PARA_EXPORT_ISSUE = "issue";
	/** parameter for withLocalFile */
	public final static String PARA_EXPORT_WITHLOCALFILE = "withLocalFile";
	public final static String PARA_TRANSFER_TEMPLET = "transfer-templet";
	public final static String PARA_OBJECT_IDS = "object-ids";
	/** parameter for nottransfer-money */
	public final static String PARA_NOT_TRANSFER_MONEY = "nottransfer-money";
	/** parameter for nottransfer-float */
	public final static String PARA_NOT_TRANSFER_FLOAT = "nottransfer-float";

	// operation
	/** parameter for outer-operate */
	public final static String PARA_OUTER_OPERATE = "outer-operate";
	/** parameter for offen */
	public final static String PARA_OFFEN = "offen";

	/** argument for file-name */
	public final static String PARA_FILENAME = "file-name";
	public final static String PARA_SUPPORT_SUFFIX = "support-suffix";
	public final static String PARA_MAX_LENGTH = "max-length";
	/** whether is image file */
	public final static String PARA_IMAGE_FILE = "image-file";
	/** whether is adapt size image file */
	public final static String PARA_IMAGE_ADAPT = "image-adapt";
	/** minimal image width parameter */
	public final static String PARA_MIN_IMAGE_WIDTH = "min-imageWidth";
	/** maxmium image width parameter */
	public final static String PARA_MAX_IMAGE_WIDTH = "max-imageWidth";
	/** minimal image height parameter */
	public final static String PARA_MIN_IMAGE_HEIGHT = "min-imageHeight";
	/** maxmium image height parameter */
	public final static String PARA_MAX_IMAGE_HEIGHT = "max-imageHeight";
	/** minimal image scale parameter */
	public final static String PARA_MIN_IMAGE_SCALE = "min-imageScale";
	/** maxmium image scale parameter */
	public final static String PARA_MAX_IMAGE_SCALE = "max-imageScale";

	/** login session parameter whether not check ldap authority */
	public final static String PARA_NOT_LDAP = "notldap";

	/** only show my records or allow one person with only one record */
	public final static String PARA_MY = "my";

	// cut image parameters
	/** parameter for cut image x position */
	public final static String PARA_CUT_X = "cut-x";
	/** parameter for cut image y position */
	public final static String PARA_CUT_Y = "cut-y";
	/** parameter for cut image width */
	public final static String PARA_CUT_WIDTH = "cut-width";
	/** parameter for cut image height */
	public final static String PARA_CUT_HEIGHT = "cut-height";
	/** parameter for cut image zoom */
	public final static String PARA_CUT_ZOOM = "cut-zoom";

	/** backup dir of transfer store files under the temp path */
	public final static String DEAULT_STOREFILE = "/~backup";
	public final static String PARA_ALLOBJECTS = "allObjects";

	/** import engine parameter */
	public final static String PARA_IMPORT_ENGINE = "import-engine";


	public final static String PARA_REPORT_CONDITION = "report-condition";
	public final static String PARA_REPORT_FIELDS = "report-fields";
	public final static String PARA_REPORT_COMPUTES = "report-computes";
	public final static String PARA_REPORT_FIELD_DISPLAY = "-display";
	public final static String PARA_REPORT_FIELD_COMPUTE = "-compute";

	/** groupby field name */
	public final static String PARA_GROUP_FIELD = "group-field";
	/** report field name */
	public final static String PARA_REPORT_FIELD = "report-field";
	/** statistic(2nd groupby) field name */
	public final static String PARA_STAT_FIELD = "statistic-field";
	/** Whether show report total */
	public final static String PARA_REPORT_TOTAL = "report-total";
	/** Whether show group total */
	public final static String PARA_GROUP_TOTAL = "group-total";
	/** Whether show percents of report fields */
	public final static String PARA_REPORT_PERCENT = "report-percent";
	public final static String PARA_TIME_MODE = "time-mode";
	public final static int TIMEMODE_YEAR = 40;
	public final static int TIMEMODE_MONTH = 36;
	public final static int TIMEMODE_DAY = 33;
	public final static String PARA_TIME_START = "time-start";
	public final static String PARA_TIME_END = "time-end";

	private static ObjectLock lock = new ObjectLock();

	protected Condition condition;
	private int right = 0x8000;
	private int idRight = 0x8000;
	protected TObject tobject;
	ShowFormat format;

	protected Command command;

	/**stat service data */
	private ValueStructure[] groupValues;
	private ValueStructure[] reportValues;

	private String groupField;
	private String reportField;
	private String statisticField;
	private TimeGroup timeGroup;

	/**
	 * Search object information by the quick search condition.<br>
	 * call search(String,String,String,boolean,int,int,Condition)
	 */
	public Object[] search(String select, String quickSearch, String order,
			boolean desc, int skip, int count) {
		return search(select, quickSearch, order, desc, skip, count, null);
	}

	/**
	 * Search object information by the quick search condition.<br>
	 * call search(String,String,String,boolean,int,int,Condition)
	 */
	public Object[] search(Condition appendCondition) {
		return search(getParameterValue(PARA_SELECT),
				getParameterValue(PARA_QUICKSEARCH),
				getParameterValue(PARA_ORDER),
				DataUtility.StringToBoolean(getParameterValue(PARA_DESC)),
				DataUtility.StringToInt(getParameterValue(PARA_SKIP)),
				DataUtility.StringToInt(getParameterValue(PARA_COUNT)),
				appendCondition);
	}

	/**
	 * Search object information by the quick search condition and the appended
	 * condition.<br>
	 * 1) call class' getCondition method to construct the MilaLinCondition
	 * condition<br>
	 * 2) append quick search condition and given condition<br>
	 * 3) append select,order and record counts condition<br>
	 * 4) call host search method to query records<br>
	 */
	public Object[] search(String select, String quickSearch, String order,
			boolean desc, int skip, int count, Condition appendCondition) {
		Object[] obs = null;

		Host host = getHost();
		TObject tobject = getObject();
		if (host == null || tobject == null)
			return null;
		Condition c = getCondition();
		if (c != null) {
			Condition condition = c.getCopy();
			if (appendCondition != null)
				condition.add(appendCondition);
			Condition qsCondition = getQuickSearchCondition(quickSearch);
			if (qsCondition != null)
				condition.add(qsCondition);
			if (select != null && !select.isEmpty())
				condition.setSelect(select);
			if (order != null && order.length() > 0
					&& !order.equalsIgnoreCase("null"))
				condition.setOrder(order);
			condition.setSkip(skip);

			int max = DataUtility.StringToInt(getSystemParameterValue("list_counts"));
			if (max <= 0)
				max = 50;
			if (count <= 0 || count > max)
				count = max;

			condition.setCount(count);
			condition.setDesc(desc);

			if (DataUtility.StringToBoolean(getParameterValue(PARA_OFFEN)))
				obs = offenSearch(tobject, condition, getUser());
			else {
				// if random, query total records
				boolean isRandom = DataUtility
						.StringToBoolean(getParameterValue(PARA_RANDOM));
				if (isRandom && count > 0) {
					int total = getHostTotalRecords(host, tobject, condition);
					if (total > count) {
						Condition myCondition = condition.getCopy();
						myCondition.setCount(1);
						int[] randomSkip = DataUtility.GetRandomNumbers(total,
								count);
						if (randomSkip != null && randomSkip.length > 0) {
							StringHash[] strs = new StringHash[randomSkip.length];
							for (int i = 0; i < randomSkip.length; i++) {
								myCondition.setSkip(randomSkip[i]);
								Object[] myobs = searchHostInfos(host, tobject,
										myCondition);
								if (myobs != null && myobs.length > 0
										&& myobs[0] != null)
									strs[i] = (StringHash) myobs[0];
							}
							obs = strs;
						} else {
							obs = new StringHash[] {};
						}
					}
				}
				if (obs == null) {
					obs = searchHostInfos(host, tobject, condition);
				}
			}
		}
		return obs;
	}

	protected int getHostTotalRecords(Host host, TObject tobject,
			Condition condition) {
		if (host != null)
			return host.getTotalRecords(tobject, condition);
		else
			return 0;
	}

	protected Object[] searchHostInfos(Host host, TObject tobject,
			Condition condition) {
		if (host != null)
			return host.search(tobject, condition);
		else
			return null;

	}

	/**
	 * Get MilaLinCondition condition object from TObject define and parameter
	 * setting. For all fields parameter is array and value is String type, It
	 * parse as multiple conditions;<br>
	 * For other value type, just add it to condition.<br>
	 * 
	 * @return Cpndition MilaLinCondition condition object.
	 */
	public Condition getSearchCondition() {
		TObject tobject = getObject();
		Unit[] items = getItemUnits();
		if (tobject == null || items == null || items.length <= 0)
			return null;
		Condition condition = new Condition();
		if (items != null && items.length > 0) {
			for (Unit unit : items) {
				if (unit == null)
					continue;
				String fieldName = unit.getName();
				Property property = tobject.getProperty(fieldName);
				String sql = getSearchCondition(property);
				if (sql != null && !sql.isEmpty())
					condition.addCommand(sql);
			}
		}
		return condition;
	}

	/**
	 * Get SQL condition from TObject define and parameter setting. For all
	 * fields parameter is array and value is String type, It parse as multiple
	 * conditions;<br>
	 * For other value type, just add it to condition.<br>
	 * 
	 * @param property
	 *            Property object
	 * @return String SQL condition command string
	 */
	protected String getSearchCondition(Property property) {
		if (property == null)
			return null;
		String fieldName = property.getName();
		String variable = property.getVariable();
		String parse = property.getParse() == null ? "" : property.getParse();

		StringBuilder sql = new StringBuilder();

		if (parse.equals("int") || parse.equals("long")) {
			String value = getParameterValue(PARA_SEARCH + fieldName);
			if (value != null && !value.isEmpty())
				sql.append(fieldName).append("=").append('\'')
						.append(DataUtility.StringToLong(value)).append('\'');
		} else if (parse.startsWith("object:")) {
			// parse object by name
			TObject parseObject = getHost().getObject(parse.substring(7));
			if (parseObject != null) {
				String value = getParameterValue(PARA_SEARCH + fieldName);
				if (value != null && !value.isEmpty()) {
					String identity = parseObject.getIdentity();
					String nameIdentity = parseObject.getNameIdentity();
					Condition c = new Condition();
					c.add(nameIdentity, "%"
							+ Condition.GetLikeValue(value, getHost()) + "%",
							9);
					c.setSelect(identity);
					Object[] obs = getHost().search(parseObject, c);

					if (obs != null && obs.length > 0) {
						boolean or = false;
						for (int j = 0; j < obs.length; j++) {
							if (obs[j] != null) {
								if (or)
									sql.append(" OR ");
								else
									or = true;
								long id = DataUtility
										.StringToLong(((StringHash) obs[j])
												.get(identity));
								sql.append(fieldName).append("='").append(id)
										.append("'");
							}
						}
					}
				}
			}
		} else if (parse.equals("date")
				|| parse.equals("datetime")) {
			String start = getParameterValue(PARA_SEARCH + fieldName
					+ PARA_SEARCH_TIME_START);
			String end = getParameterValue(PARA_SEARCH + fieldName
					+ PARA_SEARCH_TIME_END);
			if (start != null && !start.isEmpty())
				sql.append(fieldName).append(">=")
						.append(Condition.GetStringValue(start, true));
			if (end != null && !end.isEmpty()) {
				if (sql.length() > 0)
					sql.append(" AND ");
				sql.append(fieldName).append("<=")
						.append(Condition.GetStringValue(end, true));
			}
		} else {
			String[] array = DataUtility.StringToArray(getParameterValue(PARA_SEARCH
					+ fieldName), " ");
			if (array != null && array.length > 0) {
				boolean or = false;
				for (int i = 0; i < array.length; i++) {
					if (array[i] == null || array[i].isEmpty())
						continue;
					if (or)
						sql.append(" OR ");
					else
						or = true;
					if (variable == null || variable.isEmpty()
							|| variable.equals("string"))
						sql.append(fieldName).append(" LIKE ").append('\'')
								.append("%")
								.append(Condition.GetLikeValue(array[i], getHost()))
								.append("%").append('\'');
					else
						sql.append(fieldName)
								.append("=")
								.append(Condition.GetStringValue(array[i], true));
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Get MilaLin record information matched the given TObject, MilaLin
	 * condition and user from table 'ObjectRecord'.<br>
	 * 1) Get 'ObjectRecord' TObject from the given host<br>
	 * 2) Get 'ObjectRecord' tables from TObject and 'object' tables from given
	 * TObject, and append field names in select command<br>
	 * 3) Append condition by given user,TObject and 'offen' command<br>
	 * 4) Join TObject and 'ObjectRecord' by primary key -id<br>
	 * 5) Order it by order value<br>
	 * 
	 * @param tobject
	 *            TObject object
	 * @param condition
	 *            Condition object
	 * @param user
	 *            User object
	 * @return Object[] StringHash Record object array
	 */
	private Object[] offenSearch(TObject tobject, Condition condition, User user) {
		TObject[] tobjects = new TObject[2];
		tobjects[0] = tobject;
		tobjects[1] = getHost().getObject("ObjectRecord");
		if (tobjects[1] == null) {
			foregroundMessage("ObjectRecord" + ":"
					+ getLocaleObjectString("message.error.objectNotFound"));
			return null;
		}

		Table[] objectTables = tobjects[0].getTables();
		Table[] recordTables = tobjects[1].getTables();
		if (objectTables == null || objectTables.length <= 0
				|| recordTables == null || recordTables.length <= 0
				|| recordTables[0] == null) {
			foregroundMessage(getLocaleObjectString("message.error.tableNotFound"));
			return null;
		}
		if (user == null) {
			foregroundMessage(getLocaleObjectString("message.error.userNotFound"));
			return null;
		}

		String cmd = condition.getCommand();
		String order = condition.getOrder();

		StringBuilder select = new StringBuilder();
		for (Table table : objectTables) {
			if (table == null)
				continue;
			Properties properties = table.getColumns();
			if (properties != null) {
				Enumeration<Object> enums = properties.keys();
				boolean delim = false;
				while (enums.hasMoreElements()) {
					String field = (String) enums.nextElement();
					String newField = table.getName() + "." + field;
					if (cmd != null && !cmd.isEmpty())
						cmd = replaceColumn(cmd, field, newField);
					if (order != null && !order.isEmpty())
						order = replaceColumn(order, field, newField);
					if (delim)
						select.append(",");
					else
						delim = true;
					select.append(newField).append(" AS ").append(field);
				}
			}
		}
		condition.setCommand(cmd);
		condition.add("record_user", user.getId());
		condition.add("record_object", tobject.getName());
		condition.addCommand(tobjects[0].getIdentity() + "=" + "record_objectid");
		condition.add("record_command", ObjectOp.PARA_OFFEN);

		condition.setSelect(select.toString());
		condition.setOrder(order);

		return getHost().search(tobjects, condition);
	}

	private static String replaceColumn(String text, String field, String newField) {
		return text.replaceAll("(?<![\\w.])" + Pattern.quote(field) + "(?![\\w.])",
				Matcher.quoteReplacement(newField));
	}

	/**
	 * Get total records of the object for such quick search condition.<br>
	 * call getTotal(String,Condition)
	 */
	public int getTotal(String quickSearch) {
		return getTotal(quickSearch, null);
	}

	/**
	 * Get total records of the object for such given condition.<br>
	 * call getTotal(String,Condition)
	 */
	public int getTotal(Condition appendCondition) {
		return getTotal(getParameterValue(PARA_QUICKSEARCH), appendCondition);
	}

	/**
	 * Get total records of the object for such quick search condition and the
	 * appended condition.<br>
	 * 1) call class' getCondition method to construct the MilaLinCondition
	 * condition<br>
	 * 2) append quick search condition and given condition<br>
	 * 3) call host getTotal method to query records<br>
	 */
	public int getTotal(String quickSearch, Condition appendCondition) {
		int total = -1;
		Host host = getHost();
		TObject tobject = getObject();
		if (host == null || tobject == null)
			return total;
		Condition c = getCondition();
		if (c != null) {
			Condition condition = c.getCopy();
			if (appendCondition != null)
				condition.add(appendCondition);
			Condition qsCondition = getQuickSearchCondition(quickSearch);
			if (qsCondition != null)
				condition.add(qsCondition);

			if (DataUtility.StringToBoolean(getParameterValue(PARA_OFFEN)))
				total = getOffenTotal(tobject, condition, getUser());
			else
				total = getHostTotalRecords(host, tobject, condition);
		}
		return total;
	}

	/**
	 * Get total records of the object for the given condition.<br>
	 */
	protected int getHostTotalRecords(Host host, Condition condition) {
		if (host != null)
			return host.getTotalRecords(getObject(), condition);
		else
			return 0;
	}

	/**
	 * Get total records of the MilaLin records matched the given TObject,
	 * MilaLin condition and user from table 'ObjectRecord'.<br>
	 * 1) Get 'ObjectRecord' TObject from the given host<br>
	 * 2) Append condition by user, TObject and 'offen' command<br>
	 * 3) Count joined records of TObject and 'ObjectRecord'<br>
	 * 
	 * @param tobject
	 *            TObject object
	 * @param condition
	 *            Condition object
	 * @param user
	 *            User object
	 * @return int Record total number
	 */
	private int getOffenTotal(TObject tobject, Condition condition, User user) {
		TObject[] tobjects = new TObject[2];
		tobjects[0] = tobject;
		tobjects[1] = getHost().getObject("ObjectRecord");
		if (tobjects[1] == null) {
			foregroundMessage("ObjectRecord" + ":"
					+ getLocaleObjectString("message.error.objectNotFound"));
			return 0;
		}

		Table[] objectTables = tobjects[0].getTables();
		Table[] recordTables = tobjects[1].getTables();
		if (objectTables == null || objectTables.length <= 0
				|| recordTables == null || recordTables.length <= 0
				|| recordTables[0] == null) {
			foregroundMessage(getLocaleObjectString("message.error.tableNotFound"));
			return 0;
		}
		if (user == null) {
			foregroundMessage(getLocaleObjectString("message.error.userNotFound"));
			return 0;
		}

		String cmd = condition.getCommand();
		if (cmd != null && !cmd.isEmpty()) {
			for (Table table : objectTables) {
				if (table == null)
					continue;
				Properties properties = table.getColumns();
				if (properties != null) {
					Enumeration<Object> enums = properties.keys();
					while (enums.hasMoreElements()) {
						String field = (String) enums.nextElement();
						String newField = table.getName() + "." + field;
						cmd = replaceColumn(cmd, field, newField);
					}
				}
			}
		}
		condition.setCommand(cmd);
		condition.add("record_user", user.getId());
		condition.add("record_object", tobject.getName());
		condition.addCommand(tobjects[0].getIdentity() + "=" + "record_objectid");
		condition.add("record_command", ObjectOp.PARA_OFFEN);

		condition.setSelect("COUNT(*) AS count");
		int total = 0;
		Object[] obs = getHost().search(tobjects, condition);
		if (obs != null && obs.length > 0 && obs[0] != null) {
			total = DataUtility.StringToInt(((StringHash) obs[0]).get("count"));
		}
		return total;
	}

	/**
	 * Get MilaLinCondition condition object from 'quick search'. 1) Get
	 * quickSearch command unit 2) Call getQuickSearchCondition(string, Unit[])
	 */
	public Condition getQuickSearchCondition(String quickSearch) {
		Condition condition = null;
		if (quickSearch != null && !quickSearch.isEmpty()
				&& !quickSearch.equals("null")) {
			if (!getMilaLin().isIllegalSQL(quickSearch)) {
				Unit[] items = null;
				// prefer textSearch item unit
				Command command = getCommand("textSearch");
				if (command != null)
					items = command.getItemUnits();
				else {
					TObject tobject = getObject();
					if (tobject != null) {
						items = new Unit[1];
						// if textSearch is not defined, searh by NameIdentity
						items[0] = new Unit(tobject.getNameIdentity());
					}
				}
				condition = getQuickSearchCondition(quickSearch, items);
			} else {
				foregroundMessage(getLocaleObjectString("message.error.invalidStr"));
				StringBuilder msg = new StringBuilder();
				msg.append(getLocaleObjectString("message.error.invalidStr"));
				msg.append("[quickSearch=").append(quickSearch).append("]");
				backgroundMessage(3, msg.toString(), 1);
			}
		}
		return condition;
	}

	/**
	 * Get MilaLinCondition condition object matched the object and its units
	 * for quick search.
	 * <p>
	 * Split quickSearch words by space, build conditions of all units for the
	 * keywords, and append them by 'OR'.<br>
	 * If no condition is built and all fields are parsed as objects, the
	 * condition is tobject.id = 0, so no records are queried.
	 */
	protected Condition getQuickSearchCondition(String quickSearch, Unit[] items) {
		if (quickSearch == null || quickSearch.isEmpty()
				|| quickSearch.equals("null") || items == null
				|| items.length <= 0)
			return null;
		TObject tobject = getObject();
		if (tobject == null)
			return null;
		Condition condition = new Condition();
		String[] array = DataUtility.StringToArray(quickSearch, " ");
		if (array != null && array.length > 0) {
			// Just search fields of tobject that set in commands.
			ArrayList<String> fields = new ArrayList<String>();
			for (Unit unit : items) {
				if (unit == null || unit.getName() == null)
					continue;
				fields.add(unit.getName());
			}
			if (fields.size() <= 0)
				return condition;

			boolean nullObjectOnly = true;
			StringBuilder sql = new StringBuilder();
			boolean or = false;

			for (int i = 0; i < array.length; i++) {
				if (array[i] != null && !array[i].isEmpty()
						&& !array[i].equals(" ")) {
					for (String fieldName : fields) {
						Property property = tobject.getProperty(fieldName);
						if (property == null)
							continue;
						String fieldCondition = getQuickSearchCondition(property, array[i]);
						if (fieldCondition != null && !fieldCondition.isEmpty()) {
							if (or)
								sql.append(" OR ");
							else
								or = true;
							sql.append(fieldCondition);

							nullObjectOnly = false;
						} else if (!ObjectFormat.IsParseObject(property.getParse())) {
							nullObjectOnly = false;
						}
					}
				}
			}
			if (sql.length() > 0)
				condition.addCommand(sql.toString());
			else if (nullObjectOnly) {
				condition.add(tobject.getIdentity(), 0L);
			}
		}
		return condition;
	}

	/**
	 * Get SQL condition string matched the object property for a quick search
	 * keyword.
	 * <p>
	 * Plain fields are searched by LIKE; object fields search the parsed object
	 * by name; catalog fields match the catalog code; enum fields match the
	 * display values; date fields stored as long match the time range.
	 */
	protected String getQuickSearchCondition(Property property, String value) {
		if (property == null)
			return null;
		String fieldName = property.getName();
		StringBuilder sql = new StringBuilder();

		String parse = property.getParse();
		if (parse == null
				|| parse.isEmpty()
				|| parse.equals("email")
				|| parse.equals("int")
				|| parse.equals("long")
				|| parse.equals("string")
				|| parse.equals("url")) {
			// parse as a string field.
			sql.append(fieldName).append(" LIKE ").append('\'').append("%")
					.append(Condition.GetLikeValue(value, getHost())).append("%")
					.append('\'');
		} else if (parse.startsWith("object:")) {
			// parse object by name
			TObject parseObject = getParseObject(parse, getParameters());
			if (parseObject != null) {
				String identity = parseObject.getIdentity();
				String nameIdentity = parseObject.getNameIdentity();
				if (identity == null || identity.isEmpty()
						|| nameIdentity == null || nameIdentity.isEmpty())
					return sql.toString();
				Condition c = new Condition();
				c.add(
						nameIdentity,
						"%" + Condition.GetLikeValue(value, getHost()) + "%",
						9);
				c.setSelect(identity);
				Object[] obs = getHost().search(parseObject, c);

				if (obs != null && obs.length > 0) {
					boolean or = false;
					for (int j = 0; j < obs.length; j++) {
						if (obs[j] != null) {
							if (or)
								sql.append(" OR ");
							else
								or = true;
							long id = DataUtility
									.StringToLong(((StringHash) obs[j])
											.get(identity));
							sql.append(fieldName).append("='").append(id)
									.append("'");
						}
					}
				}
			}
		} else if (parse.startsWith("objectName:")) {
			sql.append(fieldName).append("='").append(parse.substring(11)).append("'");
		} else if (parse.startsWith("catalog:")) {
			TObject catalogObject = getHost().getObject("ObjectCatalog");
			if (catalogObject != null) {
				Condition condition = new Condition();
				condition.add("catalog_object", parse.substring(8));
				condition.add("catalog_name", value);
				condition.setSelect("catalog_code");
				condition.setCount(1);
				Object[] obs = getHost().search(catalogObject, condition);
				if (obs != null && obs.length > 0 && obs[0] != null){
					String code = ((StringHash)obs[0]).get("catalog_code");
					if (code != null && !code.isEmpty()){
						sql.append(fieldName).append("='").append(code).append("'");
						sql.append(" OR ");
						sql.append(fieldName).append(" LIKE ").append('\'').append("%").append(code).append(",").append("%").append('\'');
					}
				}
			}
		} else if (parse.startsWith("objectName:")) {
			sql.append(fieldName).append(" LIKE ").append('\'').append("%").append(parse.substring(7)).append(";")
					.append("%").append('\'');
		} else if (parse.equals("date")
				|| parse.equals("datetime")) {
			String variable = property.getVariable();
			if (variable != null && variable.equals("long")) {
				String s = getLongDateSQL(property, value);
				if (s != null && !s.isEmpty())
					sql.append(s);
			} else {
				sql.append(fieldName).append(" LIKE ").append('\'')
						.append(Condition.GetLikeValue(value, getHost())).append("%").append('\'');
			}
		} else if (parse.equals("enum")) {
			EnumValue[] enumValues = property.getEnums();
			if (enumValues != null && enumValues.length > 0) {
				boolean or = false;
				for (EnumValue ev : enumValues) {
					if (ev != null) {
						String val = ev.getValue();
						String display = ev.getDisplayValue(getLocaleManager());
						if (display != null && display.contains(value)) {
							if (or)
								sql.append(" OR ");
							else
								or = true;
							sql.append(fieldName).append("='").append(val).append("'");
						}
					}
				}
			}
		} else {
			sql.append(fieldName).append(" LIKE ").append('\'').append("%")
					.append(Condition.GetLikeValue(value, getHost())).append("%")
					.append('\'');
		}
		return sql.toString();
	}

	/**
	 * Get TObject for parsed TObject name and parameter array.
	 * <p>
	 * Parse is like "object:user" or "object:this.key"; for "this.key" the
	 * parse object name is the value of "key" in the first parameter hash that
	 * contains it.
	 */
	protected TObject getParseObject(String parse, StringHash... parameters) {
		if (parse == null || parse.isEmpty())
			return null;
		if (parse.startsWith("object:")) {
			parse = parse.substring(7);
		}
		if (parse.startsWith("this.")) {
			parse = parse.substring(5);
			if (parameters == null || parameters.length <= 0)
				return null;
			for (StringHash info : parameters) {
				String objectName = info.get(parse);
				if (objectName == null || objectName.isEmpty())
					continue;
				return getHost().getObject(objectName);
			}
			return null;
		} else {
			return getHost().getObject(parse);
		}
	}

	/**
	 * Get for long field condition string.<br>
	 * 1) Supported formats must be: yyyy, yyyy-MM, yyyy-MM-day. 2) Parse long
	 * type format date/datetime value from year, month and day.
	 */
	private String getLongDateSQL(Property property, String value) {
		StringBuilder sql = new StringBuilder();
		if (value.length() == 4) {
			if(DataUtility.IsNumber(value)) {
				int year = DataUtility.StringToInt(value);
				sql.append("(");
				sql.append("createTime").append(">=")
						.append(DataUtility.GetMinTimeInMillis(year));
				sql.append(" AND ");
				sql.append("createTime").append("<=")
						.append(DataUtility.GetMaxTimeInMillis(year));
				sql.append(")");
			}
		} else {
			int loc = value.indexOf("-");
			if (loc > 0) {
				int year = DataUtility.StringToInt(value.substring(0, loc));
				if (year > 0 && value.length() > loc) {
					String s = value.substring(loc + 1);
					loc = s.indexOf("-");
					if (loc > 0) {
						int month = DataUtility.StringToInt(s.substring(0, loc)) - 1;
						if (month >= 0 && s.length() > loc) {
							int day = DataUtility.StringToInt(s.substring(loc + 1));
							if (day > 0) {
								sql.append("(");
								sql.append("createTime")
										.append(">=")
										.append(DataUtility.GetMinTimeInMillis(year, month, day));
								sql.append(" AND ");
								sql.append("createTime")
										.append("<=")
										.append(DataUtility.GetMaxTimeInMillis(year, month, day));
								sql.append(")");
							}
						}
					} else {
						if (s.length() < 2) {
							int month = DataUtility.StringToInt(s) - 1;
							if (month >= 0) {
								sql.append("(");
								sql.append("createTime")
										.append(">=")
										.append(DataUtility.GetMinTimeInMillis(year, month));
								sql.append(" AND ");
								sql.append("createTime")
										.append("<=")
										.append(DataUtility.GetMaxTimeInMillis(year, month));
								sql.append(")");
							}
						}
					}
				}
			}
		}
		return sql.toString();
	}

	/**
	 * Judge whether the command just process when info is exist, by the
	 * PARA_INFO_EXIST parameter value.
	 * 
	 * @return boolean true - just operate when info is exist.
	 */
	protected boolean isInfoExistOperate() {
		return DataUtility.StringToBoolean(getParameterValue(PARA_INFO_EXIST));
	}

	/**
	 * Get Field setting parameter for TObject and field infos of StringHash
	 * combined with the 'command' format. Field list just get fields defined in
	 * items of this 'command';
	 * 
	 * @param tobject
	 *            TObject object.
	 * @param commandName
	 *            commandName command name
	 * @param info
	 *            StringHash The object field infos.
	 * @param detail
	 *            true - get field detail info false - get simple field
	 * 
	 * @return Field[] Field array that store field property
	 */
	public Field[] getFields(TObject tobject, String commandName,
			StringHash info, boolean detail) {
		Field[] fields = null;
		Host host = getHost();
		if (host == null || tobject == null)
			return fields;
		Command command = tobject.getCommand(commandName);
		if (command != null) {
			Unit[] items = command.getItemUnits();
			fields = getFields(tobject, info, items, detail);
		}
		return fields;
	}

	/**
	 * Get Field setting parameter for TObject and field infos of StringHash
	 * combined with the 'command' format. Field list just get fields defined in
	 * items of this 'command';
	 * 
	 * @param tobject
	 *            TObject object.
	 * @param info
	 *            StringHash The object field infos.
	 * @param items
	 *            Unit[] fields that need be shown
	 * @param detail
	 *            boolean true - get field detail info false - get simple field
	 * @return Field[] Field array that store field property
	 */
	public Field[] getFields(TObject tobject, StringHash info, Unit[] items,
			boolean detail) {
		Field[] fields = null;
		if (tobject != null && info != null && items != null
				&& items.length > 0) {
			ShowFormat showFormat = getFormat();
			if (showFormat != null) {
				int length = items.length;
				fields = new Field[length];
				for (int i = 0; i < length; i++) {
					fields[i] = getField(tobject, info, items[i], detail);
				}
			}
		}
		return fields;
	}

	/**
	 * Get Field setting parameter for table column name, field column name,
	 * display name,format,value,size;
	 */
	protected Field getField(TObject tobject, StringHash info, Unit unit,
			boolean detail) {
		Field field = null;
		if (unit != null && getFormat() != null) {
			// get Property object
			Property property = tobject.getProperty(unit.getName());
			if (property != null) {
				// get column define
				field = getFormat().getRead(tobject, property, info, detail);
				if (field == null)
					return field;

				if (property.getForbidEdit())
					field.setEditable(false);
				else
					field.setEditable(unit.isEditable());
			}
		}
		return field;
	}

	/**
	 * Try to get command object of the operation TObject.
	 * 
	 * @param commandName
	 *            commandName command name
	 * 
	 * @return Command Command object.
	 */
	public Command getCommand(String commandName) {
		Command command = null;

		Host host = getHost();
		if (host != null && host.isAlive()) {

			TObject object = getObject();
			if (object != null && commandName != null)
				command = object.getCommand(commandName);
		}
		return command;
	}

	/** stored object structure */
	protected StringHash objectInfo;
	protected long objectId;

	protected long[] objectIds;

	/**
	 * Get stored object information, loaded at first call.
	 * <p>
	 * Get object info according ID parameter, parameter name is
	 * tobject.getIdentity()
	 * 
	 * @return StringHash The object information.
	 */
	public StringHash getObjectInfo() {
		if (objectInfo == null) {
			Host host = getHost();
			if (host != null && host.isAlive()) {
				long objectId = getObjectId();
				if (objectId != 0 && objectInfo == null) {
					objectInfo = host.getInfo(getObject(), objectId);
				}
			}
		}
		return objectInfo;
	}

	/**
	 * Set object infos, and get object id from them.
	 * 
	 * @param objectInfo
	 *            StringHash object info
	 */
	public void setObjectInfo(StringHash objectInfo) {
		this.objectInfo = objectInfo;
		// set object id
		this.objectId = 0L;
		if (objectInfo != null) {
			TObject tobject = getObject();
			if (tobject != null)
				this.objectId = DataUtility.StringToLong(objectInfo.get(tobject.getIdentity()));
		}
	}

	/**
	 * Set object id, and clear stored object information.
	 * 
	 * @param objectID
	 *            long object id
	 */
	public void setObjectId(long objectID) {
		this.objectId = objectID;
		this.objectInfo = null;
	}

	/**
	 * Get stored object ID.
	 * <p>
	 * Get object ID from the request parameter that key is set in
	 * tobject.getIdentity().<br>
	 * 1) get objectId parameter define in tobject<br>
	 * 2) get value for objectId key from request parameter list
	 * 
	 * @return long The object ID.
	 */
	public long getObjectId() {
		if (objectId == 0) {
			TObject tobject = getObject();
			if (tobject != null) {
				String identity = tobject.getIdentity();
				if (identity != null && !identity.isEmpty())
					objectId = DataUtility.StringToLong(getParameterValue(identity));
			}
		}
		return objectId;
	}

	/**
	 * Get object ID array.
	 * <p>
	 * object IDs are set in request parameter using PARA_OBJECT_IDS key, split
	 * it by have value ';', parse as long[].
	 * 
	 * @return long[] The object id array.
	 */
	public long[] getObjectIds() {
		if (objectIds == null) {
			String[] array = DataUtility.StringToArray(getParameterValue(PARA_OBJECT_IDS), ";");
			if (array != null && array.length > 0) {
				int length = array.length;
				objectIds = new long[length];
				for (int i = 0; i < length; i++)
					objectIds[i] = DataUtility.StringToLong(array[i]);
			}
		}
		return objectIds;
	}

	/**
	 * Judge whether just return 'my' records, by the PARA_MY parameter value.
	 */
	protected boolean isMy() {
		return DataUtility.StringToBoolean(getParameterValue(PARA_MY));
	}

	/**
	 * Get TObject object default information.
	 * 
	 * @return StringHash info array,element name is field name, value is field
	 *         value.
	 * 
	 */
	public StringHash getInitInfo() {
		return ObjectStructure.GetInitInfo(getHost(), getObject(), getParameters());
	}

	/**
	 * Add object information that has been checked.
	 * <p>
	 * 1) Get default infos and check infos<br>
	 * 2) If check == null, just return 0; Otherwise, combine infos<br>
	 * 3) Call addHostInfo to add object infos<br>
	 * 
	 * @param info
	 *            StringHash The object information.
	 * 
	 * @return long objectID New object ID, return 0 if failed.
	 */
	public long addInfo(StringHash info) {
		long id = 0L;
		if(lock()) {
			id = _addInfo(info);
			unlock();
		} else {
			foregroundMessage(getLocaleObjectString("message.error.operateIsUsing"));
		}
		return id;
	}
	
	protected long _addInfo(StringHash info) {
		long id = 0L;
		Host host = getHost();
		if (host == null || info == null)
			return id;

		// get init infos
		StringHash initInfo = getInitInfo();
		if (initInfo == null) {
			foregroundMessage(getLocaleObjectString("message.error.initInfoIsNull"));
			return id;
		}

		// verify input parameters
		info = checkInfo(initInfo, info, true);
		if (info == null)
			return id;

		// put check info to default info
		initInfo.putAll(info);

		// insert record
		id = addHostInfo(host, initInfo);

		if (id != 0) {
			// set object id for addItem or log run
			setObjectId(id);
		}
		return id;
	}

	/**
	 * Edit object information with checked info.<br>
	 * 1) check whether info is changed<br>
	 * 2) If info is not changed, just return true and not execute edit
	 * operation at all.<br>
	 * 3) Otherwise, verify user input field infos and call Host setInfo method
	 * to renew the object information
	 * 
	 * @param info
	 *            StringHash The object information to be edited
	 * @return boolean If finfo values were edited successfully, return true;
	 *         otherwise, return false.
	 */
	public boolean setInfo(StringHash info) {
		boolean flag = false;

		// get old values
		StringHash originInfo = getObjectInfo();
		if (checkChanged(originInfo, info)) {
			if(lock()) {
				flag = _setInfo(originInfo, info);
				unlock();
			} else {
				foregroundMessage(getLocaleObjectString("message.error.operateIsUsing"));
			}
		} else {
			flag = true;
		}
		return flag;
	}


	protected boolean _setInfo(StringHash originInfo, StringHash editInfo) {
		boolean flag = false;

		Host host = getHost();
		if (host == null)
			return false;

		// verify input parameters
		editInfo = checkInfo(originInfo, editInfo, false);
		if (editInfo != null) {
			String newName = editInfo.get(getObject().getNameIdentity());

			flag = setHostInfo(host, getObjectId(), editInfo);
			if (flag) {
				// record changed information
				setEditRecordChanged(originInfo, editInfo);

				// refresh objectInfo member
				objectInfo = null;
				// refresh cached name when name changed
				if (newName != null
						&& !newName.equals(originInfo.get(getObject()
								.getNameIdentity()))) {
					getMilaLin().updateCacheValue(
							getObjectName(),
							getObjectId() + "",
							newName);
				}
			}
		}
		return flag;
	}

	/**
	 * Get valid information for the item units of the command.
	 * 
	 * @param info
	 *            StringHash The object information
	 * @return StringHash The valid object information.
	 */
	public StringHash getValidInfo(StringHash info) {
		return getValidInfo(info, getItemUnits());
	}

	/**
	 * Get valid information for given Unit array.<br>
	 * Just keep values of fields that are in the units.
	 * 
	 * @param info
	 *            StringHash The object information
	 * @param items
	 *            Unit[] The Unit array.
	 * @return StringHash The valid object information.
	 */
	public StringHash getValidInfo(StringHash info, Unit[] items) {
		StringHash newInfo = new StringHash();
		if (items != null && items.length > 0) {
			TObject tobject = getObject();
			if (tobject == null)
				return newInfo;
			for (Unit unit : items) {
				if (unit == null)
					continue;
				String fieldName = unit.getName();
				if (fieldName != null && fieldName.length() > 0) {
					String v = info.get(fieldName);
					if (v != null)
						newInfo.put(fieldName, v);
				}
			}
		}
		return newInfo;
	}

	/**
	 * Upload blob content for object id.
	 * <p>
	 * 1) if PARA_UPLOAD_TEMP is set, upload temp files<br>
	 * 2) else if inputStream is not null, upload it<br>
	 * 3) else if PARA_REMOVE_BLOB is set, remove blob content<br>
	 * 
	 * @param inputStream
	 *            upload stream
	 * @param over
	 *            allow cover old file
	 * @return boolean true - blob save successfully false - blob save failure
	 */
	public boolean setContent(InputStream inputStream, boolean over) {

		Host host = getHost();
		LocaleManager localeManager = getLocaleManager();
		TObject tobject = getObject();
		if (host == null || localeManager == null || tobject == null)
			return false;

		BLOBStructure blobStructure = tobject.getBLOBStructure();
		if (blobStructure == null)
			return true;

		boolean flag = false;
		// upload temp files
		boolean temp = DataUtility.StringToBoolean(getParameterValue(PARA_UPLOAD_TEMP));
		if (temp) {
			flag = uploadTempFiles(blobStructure, over);
		} else if (inputStream != null) {
			flag = uploadInputStreamFile(blobStructure, inputStream, over);
		} else {
			// remove blob
			boolean remove = DataUtility.StringToBoolean(getParameterValue(PARA_REMOVE_BLOB));
			if (remove) {
				flag = removeContent(blobStructure);
			} else {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Upload temp files(have already upload from web) to the blob server.
	 * <p>
	 * 1) get temp files and select needed file to upload<br>
	 * 2) call uploadSingleBlobFile() if tobject don't allow multiple files<br>
	 * else call uploadMultipleBlobFiles()<br>
	 * 3) remove temp files after successful upload<br>
	 * Note: Just call by setContent(InputStream, boolean)
	 * 
	 * @param blobStructure
	 *            BlobStructure BlobStructure object
	 * @return boolean true - upload sucesssfully false - upload failure
	 */
	private boolean uploadTempFiles(BLOBStructure blobStructure, boolean over) {
		if (blobStructure == null)
			return false;

		// temp files uploaded
		File[] files = null;
		File dir = getHost().getPrivateUploadTempDir();
		if (dir != null)
			files = dir.listFiles();
		if (files != null && files.length > 0) {
			boolean flag = false;
			String blobField = blobStructure.getBlobField();
			if (blobField != null && !blobField.isEmpty()) {
				// when blobField is not empty, it can only save one unit;
				for (File file : files) {
					if (file != null) {
						flag = uploadSingleBlobFile(file, over);
						break;
					}
				}
			} else {
				TObject blobObject = getHost().getObject(blobStructure.getBlobObjectName());
				if (blobObject != null) {
					files = getUploadTempFiles(files);
					// save/upload files to blob server
					if (files != null && files.length > 0) {
						// save to blob server
						flag = uploadMultipleBlobFiles(blobObject, files, over);
					}
				} else {
					StringBuilder error = new StringBuilder();
					error.append(getLocaleObjectString("message.error.tobjectUndefineBlobField"));
					error.append(":").append(getObjectName());
					foregroundMessage(error.toString());
				}
			}
			// remove temp save files.
			if (flag) {
				files = dir.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file != null)
							file.delete();
					}
				}
			}
			return flag;
		} else {
			foregroundMessage(getLocaleObjectString("message.error.uploadTempFileIsNull"));
			return false;
		}
	}

	/**
	 * Get upload temp files selected by file codes.
	 * <p>
	 * 1) get PARA_FILE_CODE parameter value, split them as codes<br>
	 * 2) get uploaded temp files that file prefix is in codes
	 * 
	 * @param files
	 *            File[] uploaded temp files
	 * @return File[] Temp uploaded files.
	 */
	private File[] getUploadTempFiles(File[] files) {
		// get uploaded files.
		Vector<String> vector = DataUtility.StringToVector(
				getParameterValue(PARA_FILE_CODE), "|");
		if (vector == null || vector.size() <= 0) {
			foregroundMessage(getLocaleObjectString("message.error.uploadFileNameIsNull"));
			return null;
		}
		ArrayList<File> list = new ArrayList<File>();
		for (String code : vector) {
			if (code == null || code.isEmpty())
				continue;
			for (int i = 0; i < files.length; i++)
				if (code.equals(FileUtility.GetFilePrefix(files[i]))) {
					list.add(files[i]);
					break;
				}
		}
		if (list.size() > 0) {
			files = list.toArray(new File[list.size()]);
		} else {
			foregroundMessage(getLocaleObjectString("message.error.uploadTempFileIsNull"));
			return null;
		}
		return files;
	}

	/**
	 * Upload input stream file to the blob server.
	 * <p>
	 * The stream is first saved to a file in the host private dir.
	 * 
	 * @param blobStructure
	 *            BLOBStructure object.
	 * @param inputStream
	 *            InputStream get form file input stream.
	 * @return boolean true - upload successfully false - upload failure
	 */
	private boolean uploadInputStreamFile(BLOBStructure blobStructure, InputStream inputStream,
			boolean over) {
		if (blobStructure == null || inputStream == null)
			return false;

		// blob field must be defined
		String blobField = blobStructure.getBlobField();
		if (blobField == null || blobField.isEmpty()) {
			StringBuilder error = new StringBuilder();
			error.append(getLocaleObjectString(
					"message.error.tobjectUndefineBlobField"));
			error.append(":").append(getObjectName());
			foregroundMessage(error.toString());
			return false;
		}

		// get file name
		String fileName = getParameterValue(blobField);
		if (fileName == null || fileName.isEmpty()) {
			foregroundMessage(getLocaleObjectString("message.error.uploadFileNameIsNull"));
			return false;
		}

		BufferedInputStream bis = new BufferedInputStream(inputStream);
		int available = 0;
		try {
			available = bis.available();
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when get InputStream available! - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(3, error.toString(), 1);
			return false;
		}
		boolean flag = false;

		if (available > 0) {
			// save file to host local dir
			File dir = getHost().getPrivateHostDir();
			if (dir != null && dir.exists()) {
				// get host private dir
				File file = new File(dir, new File(fileName).getName());
				boolean output = FileUtility.OutputFile(bis, file, true);

				if (output) {
					// upload(backup) file to host.
					flag = uploadSingleBlobFile(file, over);
					file.delete();
				} else {
					foregroundMessage(getLocaleString("message.error.outputToFile"));
				}
			} else {
				foregroundMessage(getLocaleString("message.error.privateHostPath"));
			}
		} else {
			foregroundMessage(getLocaleObjectString("message.error.inputStreamAvailableIsZero"));
		}
		return flag;
	}

	/**
	 * Upload single file to blob server.
	 * <p>
	 * 1) check file need uploaded<br>
	 * 2) store it as content of the object
	 * 
	 * @param file
	 *            File uploaded file file
	 * @param over
	 *            boolean allow cover old value file
	 * @return boolean true - upload successfully false - upload failure
	 */
	private boolean uploadSingleBlobFile(File file, boolean over) {
		boolean flag = checkContent(file, over);
		if (flag) {
			flag = setHostContent(getHost(), getObject(), getObjectId(), file);
		}
		return flag;
	}

	/**
	 * Upload multiple file to blob server.
	 * <p>
	 * 1) check every file need uploaded<br>
	 * 2) store them as contents of the blob object
	 * 
	 * @param blobObject
	 *            TObject blob object
	 * @param files
	 *            File[] upload file array
	 * @param over
	 *            boolean allow cover old value file
	 * @return boolean true - upload successfully false - upload failure
	 */
	private boolean uploadMultipleBlobFiles(TObject blobObject, File[] files,
			boolean over) {
		if (blobObject == null || files == null || files.length <= 0)
			return false;

		// files verify, store files in blob server or store in db
		for (File file : files) {
			if (file != null) {
				// check upload fileName, file size and etc.
				boolean flag = checkContent(file, over);
				if (!flag)
					return false;
			}
		}
		return setHostContents(getHost(), getObjectId(), blobObject, files);
	}

	/**
	 * Check upload file is valid.
	 * <p>
	 * 
	 * @param file
	 *            File uploaded file.
	 * @param over
	 *            boolean allow cover old value file
	 * @return boolean true - upload successfully false - upload failure
	 */
	protected boolean checkContent(File file, boolean over) {
		if (file == null) {
			return true;
		}
		// File needs to be uploaded.
		String fileName = file.getName();
		int loc = fileName.lastIndexOf("/");
		if (loc < 0)
			loc = fileName.lastIndexOf("\\");
		if (loc >= 0) {
			if ((loc + 1) < fileName.length())
				fileName = fileName.substring(loc + 1);
			else if (fileName == null || fileName.isEmpty()) {
				StringBuilder msg = new StringBuilder();
				msg.append(fileName).append(": ");
				msg.append(getLocaleObjectString("message.error.fileSuffixIsInvalid"));
				foregroundMessage(msg.toString());
				return false;
			}
		}

		// 1. file suffix verify
		String suffix = FileUtility.GetFileSuffix(fileName, false);

		if (suffix == null || suffix.isEmpty()) {
			// no need check suffix
		} else {
			// support suffix define in upload command
			String[] supportSuffix = getUploadSupportSuffix();
			if (supportSuffix != null && supportSuffix.length > 0) {
				boolean valid = false;
				for (String candidate : supportSuffix) {
					if (suffix.equalsIgnoreCase(candidate)) {
						valid = true;
						break;
					}
				}
				if (!valid) {
					StringBuilder msg = new StringBuilder();
					msg.append(fileName).append(": ");
					msg.append(getLocaleObjectString("message.error.fileSuffixIsInvalid"));

					String[] supports = getUploadSupportSuffix();
					if (supports != null && supports.length > 0) {
						msg.append("[");
						msg.append(getLocaleObjectString("message.error.supportFileTypes"));
						boolean delim = false;
						for (String supp : supports) {
							if (supp != null && !supp.isEmpty()) {
								if (delim)
									msg.append(",");
								else
									delim = true;
								msg.append(supp);
							}
						}
						msg.append("]");
					}
					foregroundMessage(msg.toString());
					return false;
				}
			}
		}

		// upload file size
		if (!isValidUploadFileSize(file.length())) {
			StringBuilder msg = new StringBuilder();
			msg.append(file.getName()).append(":");
			msg.append(getLocaleObjectString("message.error.fileMustLessThan"));
			msg.append(DataUtility.LongToFileLength(getUploadMaxSize(), null));
			foregroundMessage(msg.toString());
			return false;
		}

		// if upload file is text file, then convert UTF8 file for it.
		if (FileUtility.isTextFile(file.getName())) {
			boolean flag = FileUtility.ConvertToUTF8(getHost(), file);
			if (!flag) {
				StringBuilder msg = new StringBuilder();
				msg.append(fileName).append(": ");
				msg.append(getLocaleString("message.error.convertToUTF8File"));
				foregroundMessage(msg.toString());
				return false;
			}
		} else {
			boolean image = DataUtility.StringToBoolean(getParameterValue(PARA_IMAGE_FILE));
			if (image) {
				int minWidth = DataUtility.StringToInt(getUploadCommandParameter(PARA_MIN_IMAGE_WIDTH));
				int maxWidth = DataUtility.StringToInt(getUploadCommandParameter(PARA_MAX_IMAGE_WIDTH));
				int minHeight = DataUtility.StringToInt(getUploadCommandParameter(PARA_MIN_IMAGE_HEIGHT));
				int maxHeight = DataUtility.StringToInt(getUploadCommandParameter(PARA_MAX_IMAGE_HEIGHT));
				float minScale = DataUtility.StringToFloat(getUploadCommandParameter(PARA_MIN_IMAGE_SCALE));
				float maxScale = DataUtility.StringToFloat(getUploadCommandParameter(PARA_MAX_IMAGE_SCALE));

				boolean flag = ImageUtility.IsValidImageFile(getHost(), file, 0,
						minWidth, maxWidth, minHeight, maxHeight, minScale,
						maxScale, false);
				if (!flag) {
					return false;
				}
			}
		}

		if (!over) {// check whether file is already exist
			BlobRecord blobRecord = getHost().getBlobRecord(getObject(), getObjectId(),
							getObjectInfo());
			if (blobRecord != null && blobRecord.getLength() > 0) {
				StringBuilder msg = new StringBuilder();
				msg.append(fileName).append(": ");
				msg.append(getLocaleString("message.error.blobIsExist"));
				foregroundMessage(msg.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 * Set host object content for multiple files.
	 * <p>
	 * 1) call getBlobId method to get blob id for file name<br>
	 * 2) call setHostContent method to upload file<br>
	 * 
	 * @param host
	 *            Host object
	 * @param objectId
	 *            long object id
	 * @param blobObject
	 *            TObject TObject blob object
	 * @param files
	 *            File[] file array that need be upload.
	 */
	private boolean setHostContents(Host host, long objectId,
			TObject blobObject, File[] files) {
		if (files != null && files.length > 0) {
			String name = null;

			long blobId = 0;
			boolean isAddBlob = !DataUtility.StringToBoolean(getParameterValue(PARA_EDIT_BLOB));
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null)
					continue;
				// get file name
				name = FileUtility.GetFilePrefix(files[i]);
				blobId = getBlobId(host, blobObject, objectId, name, isAddBlob, true);
				if (blobId == 0) {
					return false;
				}

				boolean flag = setHostContent(host, blobObject, blobId, files[i]);
				if (!flag) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Get blobId for file name.
	 * <p>
	 * 1) If a blob with the name exists and not add blob, return its id.<br>
	 * 2) If a blob with the name exists and autoName, find a free name by
	 * appending a number.<br>
	 * 3) Add a new blob record and return its id.<br>
	 * 
	 * @param host
	 *            Host object
	 * @param blobObject
	 *            TObject blob object
	 * @param objectId
	 *            long object id
	 * @param name
	 *            String file name
	 * @param isAddBlob
	 *            boolean - true: add single blob/muliple blob, do not edit exist
	 *            blob.
	 * @param autoName
	 *            boolean - true: allow modify file name, make sure name valid;
	 *            false: just report error for not valid name.
	 * @return long BlobId
	 */
	private long getBlobId(Host host, TObject blobObject, long objectId,
			String name, boolean isAddBlob, boolean autoName) {

		// get record count
		Condition condition = new Condition();
		condition.add(blobObject.getNameIdentity(), name);
		condition.add(blobObject.getCodeIdentity(), objectId);
		condition.setCount(1);
		Object[] obs = host.search(blobObject, condition);
		if (obs != null && obs.length > 0 && obs[0] != null) {
			if (!isAddBlob) {// select first record.
				return DataUtility.StringToLong(((StringHash) obs[0]).get(blobObject.getIdentity()));
			} else if (!autoName) {
				foregroundMessage(getLocaleObjectString("message.error.fileIsExist"));
				return 0L;
			}

			// deal with BLOB with same name
			String newName = null;
			int i = 1;
			int max = 10000;
			for (; i < max; i++) {
				condition = new Condition();
				condition.add(blobObject.getNameIdentity(), name + i);
				condition.add(blobObject.getCodeIdentity(), objectId);
				int total = host.getTotalRecords(blobObject, condition);
				if (total < 0) {
					foregroundMessage(getLocaleObjectString("message.error.getBlobInfo"));
					return 0L;
				}
				if (total == 0) {
					newName = name + i;
					break;
				}
			}
			if (newName == null || i >= max) {
				foregroundMessage(getLocaleObjectString("message.error.fileIsExist"));
				return 0L;
			}
			name = newName;
		}

		// add one blob
		StringHash editInfo = new StringHash();
		editInfo.put(blobObject.getNameIdentity(), name);
		editInfo.put(blobObject.getCodeIdentity(), objectId);
		long id = host.addInfo(blobObject, editInfo);
		if (id == 0) {
			foregroundMessage(getLocaleObjectString("message.error.getBlobInfo"));
		}
		return id;
	}

	/**
	 * Set host object file content.
	 * <p>
	 * 
	 * @param host
	 *            Host object
	 * @param tobject
	 *            TObject object
	 * @param objectId
	 *            long object id
	 * @param file
	 *            File the object file.
	 * @return boolean If failed to upload file, return false;
	 */
	protected boolean setHostContent(Host host, TObject tobject, long objectId,
			File file) {
		if (host == null || tobject == null || objectId == 0 || file == null)
			return false;
		LocaleManager localeManager = host.getLocaleManager();
		if (localeManager == null)
			return false;

		boolean flag = false;
		// file input stream
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileInputStream![file=");
			error.append(file.getAbsolutePath()).append("] - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(4, error.toString(), 1);
		}
		if (fis != null) {
			BufferedInputStream fbis = new BufferedInputStream(fis);
			int available = -1;
			try {
				available = fbis.available();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when get FileOutputStream available![");
				error.append(file.getAbsolutePath()).append("] - ");
				if (e != null)
					error.append(e.getMessage());
				backgroundMessage(4, error.toString(), 1);
				try {
					fis.close();
				} catch (IOException ce) {
				}
				return false;
			}
			// get mime type
			String mime = localeManager.getMimeTypeFromFileName(file.getName(),
					null);
			flag = host.setContent(tobject, objectId, mime, null, fbis,
					available, host.currentTimeMillis(), false);

			try {
				fis.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream![file=");
				error.append(file.getAbsolutePath()).append("] - ");
				if (e != null)
					error.append(e.getMessage());
				backgroundMessage(4, error.toString(), 1);
			}
		}
		return flag;
	}

	/**
	 * Remove blob content for object id for db host or file host.
	 * <p>
	 * 
	 * @return boolean True - Remove blob successfully False - remove blob fail
	 */
	protected boolean removeContent(BLOBStructure blobStructure) {
		if (blobStructure == null)
			return false;

		boolean flag = false;
		String blobField = blobStructure.getBlobField();
		if (blobField != null && !blobField.isEmpty()) {
			flag = removeSingleBlob(blobStructure);
		} else {
			TObject blobObject = getHost().getObject(blobStructure.getBlobObjectName());
			if (blobObject != null) {
				Vector<String> vector = DataUtility.StringToVector(
						getParameterValue(PARA_FILE_CODE), "|");
				if (vector == null || vector.isEmpty()) {
					foregroundMessage(getLocaleObjectString("message.error.uploadFileNameIsNull"));
				} else {
					flag = removeMultipleBlob(blobObject, vector);
				}
			} else {
				StringBuilder error = new StringBuilder();
				error.append(getLocaleObjectString("message.error.tobjectNotSupportBlob"));
				error.append(":").append(getObjectName());
				foregroundMessage(error.toString());
			}
		}
		return flag;
	}

	private boolean removeSingleBlob(BLOBStructure blobStructure) {
		return getHost().setContent(getObject(), getObjectId(), "", new byte[0]);
	}

	private boolean removeMultipleBlob(
			TObject blobObject, Vector<String> fileCodes) {
		if (blobObject == null || fileCodes == null || fileCodes.isEmpty())
			return false;

		Condition condition = new Condition();
		StringBuilder sql = new StringBuilder();
		boolean or = false;
		for (String code : fileCodes) {
			if(code == null)
				continue;
			if(or)
				sql.append(" OR ");
			else
				or = true;
			sql.append(blobObject.getNameIdentity()).append("=").append(Condition.GetStringValue(code, true));
		}
		condition.addCommand(sql.toString());
		return getHost().delete(blobObject, condition);
	}

	/**
	 * Get Content from server for stored object ID.<br>
	 * call getContent(long, StringHash)
	 */
	public BlobRecord[] getContent() {
		return getContent(getObjectId(), getObjectInfo());
	}

	/**
	 * Get content from server for the object ID.
	 * <p>
	 * 1) If blob object is defined, get blob records of it<br>
	 * 2) Otherwise get the blob record of the object itself
	 * 
	 * @param objectId
	 *            long object id.
	 * @param objectInfo
	 *            StringHash The object information.
	 * @return BlobRecord[] BlobRecord object array.
	 */
	public BlobRecord[] getContent(long objectId, StringHash objectInfo) {
		Host host = getHost();
		if (host == null) {
			foregroundMessage("Host is null!");
			return null;
		}
		TObject tobject = getObject();
		if (tobject == null) {
			foregroundMessage(getLocaleObjectString("message.error.objectNotFound"));
			return null;
		}

		BLOBStructure blobStructure = tobject.getBLOBStructure();
		if (blobStructure == null) {
			foregroundMessage(getLocaleObjectString("message.error.tobjectNotSupportBlob"));
			return null;
		}

		BlobRecord[] blobRecords = null;
		TObject blobObject = host.getObject(blobStructure.getBlobObjectName());
		if (blobObject != null) {
			blobRecords = getBlobContents(objectId, objectInfo, blobObject);
		} else {
			blobRecords = new BlobRecord[1];
			blobRecords[0] = host.getBlobRecord(tobject, objectId, objectInfo);
		}
		return blobRecords;
	}

	/**
	 * Get blob Contents
	 */
	private BlobRecord[] getBlobContents(long objectId, StringHash objectInfo,
			TObject blobObject) {
		String[] fileCodes = null;
		Vector<String> blobNames = DataUtility.StringToVector(getParameterValue(PARA_FILE_CODE), "|");
		if (blobNames != null && blobNames.size() > 0)
			fileCodes = blobNames.toArray(new String[blobNames.size()]);
		return getBlobContents(objectId, objectInfo, blobObject, fileCodes);
	}

	/**
	 * Get blob Contents
	 */
	protected BlobRecord[] getBlobContents(long objectId, StringHash objectInfo,
			TObject blobObject, String[] fileCodes) {
		if (blobObject == null)
			return null;

		Condition condition = new Condition();
		condition.add(blobObject.getCodeIdentity(), objectId);
		if (fileCodes != null && fileCodes.length > 0) {
			StringBuilder sql = new StringBuilder();
			boolean or = false;
			for (String blobName : fileCodes) {
				if (blobName == null || blobName.isEmpty())
					continue;
				if (or)
					sql.append(" OR ");
				else
					or = true;
				sql.append(blobObject.getNameIdentity()).append("=")
						.append(Condition.GetStringValue(blobName, true));
			}
			condition.addCommand(sql.toString());
		}
		BlobRecord[] blobRecords = null;
		Object[] obs = getHost().search(blobObject, condition);
		if (obs != null && obs.length > 0) {
			int length = obs.length;
			blobRecords = new BlobRecord[length];
			for (int i = 0; i < length; i++) {
				StringHash blobInfo = (StringHash) obs[i];
				long blobId = DataUtility.StringToLong(blobInfo.get(blobObject
						.getIdentity()));
				blobRecords[i] = getHost().getBlobRecord(blobObject, blobId,
						blobInfo);
			}
		}
		return blobRecords;
	}

	private String recordSubject;
	protected String recordRemark;
	protected String recordChanged;

	/**
	 * Set Subject of the record in table 'ObjectRecord'.
	 * 
	 * @param recordSubject
	 *            String subject message of the operation.
	 */
	public void setRecordSubject(String recordSubject) {
		this.recordSubject = recordSubject;
	}

	/**
	 * Get subject of the command for record.
	 * 
	 * @return String Record subject.
	 */
	public String getRecordSubject() {
		if (recordSubject == null) {
			StringBuilder sb = new StringBuilder();
			Host host = getHost();
			if (host != null && host.isAlive()) {
				TObject tobject = getObject();
				if (tobject != null) {
					StringHash info = getObjectInfo();
					if (info != null)
						sb.append(info.get(tobject.getNameIdentity()));
					else {
						String commandName = getCommandName();
						if (commandName != null && commandName.equals("remove"))
							sb.append(getLocaleObjectString("command.remove"));
						else
							sb.append(getLocaleObjectString("message.error.infoNotFound"));
					}
				} else {
					sb.append(host.getLocaleString("message.object.none"));
				}
				recordSubject = sb.toString();
			} else {
				recordSubject = "unknown host";
			}
		}
		return recordSubject;
	}

	/**
	 * Set remark of the operation for record.
	 * 
	 * @param recordRemark
	 *            String remark information of the operation.
	 */
	public void setRecordRemark(String recordRemark) {
		this.recordRemark = recordRemark;
	}



	/**
	 * Set recordChanged information after the info is edited.<br>
	 * 1) for every changed field of the item units, append the field name with
	 * the original and new shown values.<br>
	 * 2) for not-record fields and password fields, just note that the data is
	 * changed.
	 */
	protected void setEditRecordChanged(StringHash originInfo,
			StringHash newInfo) {
		recordChanged = null;
		if (originInfo == null || newInfo == null)
			return;
		TObject tobject = getObject();
		if (tobject == null)
			return;

		StringBuilder sb = new StringBuilder();

		// compare neworigininfo
		Unit[] items = getItemUnits();
		if (items != null && items.length > 0) {
			Vector<String> passFields = tobject.getParsePasswordFields();

			for (Unit unit : items) {
				if (unit == null)
					continue;
				String fieldName = unit.getName();
				if (fieldName == null || fieldName.isEmpty()
						|| !newInfo.containsKey(fieldName))
					continue;

				Property property = tobject.getProperty(fieldName);
				if (property == null)
					continue;

				String newValue = newInfo.get(fieldName);
				String originValue = originInfo.get(fieldName);

				boolean diff = false;
				String variable = property.getVariable();
				if ("boolean".equals(variable)) {
					diff = (DataUtility.StringToBoolean(originValue) ^ DataUtility.StringToBoolean(newValue));
				} else if ("int".equals(variable)) {
					diff = (DataUtility.StringToInt(originValue) != DataUtility.StringToInt(newValue));
				} else if ("long".equals(variable)) {
					diff = (DataUtility.StringToLong(originValue) != DataUtility.StringToLong(newValue));
				} else if ("float".equals(variable) || "double".equals(variable)) {
					diff = (DataUtility.StringToDouble(originValue) != DataUtility.StringToDouble(newValue));
				} else {
					diff = !DataUtility.IsEqual(originValue, newValue);
				}

				if (diff) {
					sb.append(property.getLocaleName(getLocaleManager()))
							.append(": ");

					// Not notRecord field
					if (property.isNotRecord()
							|| (passFields != null && passFields.contains(fieldName))) {
						sb.append("(").append(getLocaleObjectString("message.edit.dataChanged")).append(")");
					} else {
						// get original value
						Field originField = getField(tobject, originInfo, unit, false);
						if (originField != null)
							originValue = originField.getShow();

						// get new value
						Field newField = getField(tobject, newInfo, unit, false);
						if (newField != null)
							newValue = newField.getShow();

						sb.append(originValue).append(" -> ").append(newValue);
					}
					sb.append("\r\n");
				}
			}
		}

		recordChanged = sb.toString();
	}

	/**
	 * Get remark of the command for record.
	 * 
	 * @return String Record remark.
	 */
	public String getRecordRemark() {
		if (recordRemark == null) {
			Host host = getHost();
			if (host != null && host.isAlive()) {
				StringBuilder sb = new StringBuilder();
				User user = getUser();
				if (user != null)
					sb.append(user.getName());
				else
					sb.append(getLocaleString("message.anonymous"));
				sb.append("(");
				if (user != null)
					sb.append(user.getId());
				else
					sb.append(host.getClientIp());
				sb.append(")");
				sb.append(getLocaleObjectString("command."
						+ getCommandName()));
				sb.append(getRecordSubject());
				sb.append("\r\n");

				recordRemark = sb.toString();
			} else {
				recordRemark = getRecordSubject();
			}
		}
		return recordRemark;
	}

	/**
	 * Add new object information using host's addInfo method.
	 * <p>
	 * 
	 * @param host
	 *            Host object
	 * @param info
	 *            StringHash The new object information to be added.
	 * @return long New object ID. If there is any fail, return 0;
	 */
	protected long addHostInfo(Host host, StringHash info) {
		if (host != null)
			return host.addInfo(getObject(), info);
		else
			return 0;
	}

	/**
	 * Edit object information using host's setInfo method.
	 * <p>
	 * The edit time is kept when PARA_KEEP_TIME is set.
	 * 
	 * @param host
	 *            Host object
	 * @param objectId
	 *            long object id
	 * @param info
	 *            StringHash object information
	 * @return boolean If success revise finfo values, return true. otherwise if
	 *         failed to revise finfo values, return false;
	 */
	protected boolean setHostInfo(Host host, long objectId, StringHash info) {
		boolean keepTime = DataUtility
				.StringToBoolean(getParameterValue(PARA_KEEP_TIME));

		if (host != null)
			return host.setInfo(getObject(), objectId, info, keepTime);
		else
			return false;
	}

	/**
	 * Remove stored object from host using host's delete method.
	 * 
	 * @return boolean If success remove object values, return true. otherwise if
	 *         failed to remove object values, return false;
	 */
	public boolean removeInfo() {
		boolean flag = false;

		Host host = getHost();
		if (host == null || !host.isAlive())
			return flag;

		TObject tobject = getObject();
		if (tobject != null) {

			long[] ids = new long[] { getObjectId() };
			// Confirm all the attaches are deleted.
			flag = removeAttachments(tobject, ids);
			if (flag) {
				flag = host.delete(tobject, getObjectId(), getObjectInfo());
				if (flag) {
					removeFile(ids);
				}
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(getObjectName()).append(":");
			sb.append(getLocaleObjectString("message.error.tobjectNotFound"));
			foregroundMessage(sb.toString());
		}
		return flag;
	}

	/**
	 * Remove stored object list from host.
	 * <p>
	 * Removes attachments first, then removes all objects of the ids by one
	 * condition.
	 * 
	 * @return int Succeeded number.
	 */
	public int removeList() {
		int count = 0;

		Host host = getHost();
		if (host == null || !host.isAlive())
			return count;

		TObject tobject = getObject();
		if (tobject != null) {
			long[] ids = getObjectIds();
			
			if (ids != null && ids.length > 0) {
				boolean flag = false;
				// Confirm all the attaches are deleted.
				flag = removeAttachments(tobject, ids);
				if (flag) {
					Condition condition = new Condition();
					boolean or = false;
					StringBuilder sql = new StringBuilder();
					for(int i = 0; i < ids.length; i++) {
						if(or)
							sql.append(" OR ");
						else
							or = true;
						sql.append(tobject.getIdentity()).append("='").append(ids[i]).append("'");
					}
					condition.addCommand(sql.toString());
					flag = host.delete(tobject, condition);
				}
				if (flag) {
					removeFile(ids);
					count = ids.length;
				}
			} else {
				foregroundMessage(getLocaleObjectString("message.error.noObjectIds"));
			}
		} else {
			StringBuilder msg = new StringBuilder();
			msg.append(getObjectName()).append(":");
			msg.append(getLocaleObjectString("message.error.tobjectNotFound"));
			foregroundMessage(msg.toString());
		}
		return count;
	}

	/**
	 * Remove attachments object lists from host.
	 * <p>
	 * get all the attachments of the object ids and remove them recursively.
	 * 
	 * @param tobject
	 *            TObject object
	 * @return boolean true if all the attachments are removed.
	 */
	protected boolean removeAttachments(TObject tobject, long[] ids) {
		if (tobject == null || ids == null || ids.length <= 0)
			return true;
		
		Attachment[] attachments = tobject.getAttachments();
		if (attachments == null || attachments.length <= 0)
			return true;

		if (existForbidRemoveAttachments(tobject, ids)) {
			return false;
		}
		
		boolean flag = true;
		for (int i = 0; i < attachments.length; i++) {
			if (attachments[i] == null) {
				continue;
			}
			
			TObject attObject = attachments[i].getObject(getHost());
			if (attObject == null) {
				flag = false;
				StringBuilder msg = new StringBuilder();
				msg.append(attachments[i].getObjectName()).append(":");
				msg.append(getLocaleObjectString("message.error.tobjectNotFound"));
				foregroundMessage(msg.toString());
				return flag;
			}

			String column = attachments[i].getColumn();
			Property attProperty = attObject.getProperty(column);
			if (attProperty == null) {
				flag = false;
				StringBuilder msg = new StringBuilder();
				msg.append(getLocaleObjectString("attachment." + attachments[i].getName()));
				msg.append(":");
				msg.append(getLocaleObjectString("message.error.attachment.define"));
				foregroundMessage(msg.toString());
				return flag;
			}

			Condition condition = new Condition();
			String attParse = attProperty.getParse();
			if (attParse != null && attParse.startsWith("object:")) {
				attParse = attParse.substring(7);
				if (!attParse.equals(attObject.getName())
						&& attParse.startsWith("this.")) {
					condition.add(attParse.substring(5),
							getObjectName());
				}
			}

			StringBuilder sql = new StringBuilder();
			boolean or = false;
			for(long id : ids) {
				if(id == 0)
					continue;
				if(or)
					sql.append(" OR ");
				else
					or = true;
				sql.append(column).append("='").append(id).append("'");
			}
			if (sql.length() == 0)
				continue;
			condition.addCommand(sql.toString());
			condition.setSelect(attObject.getIdentity());
			Object[] obs = getHost().search(attObject, condition);
			if (obs != null && obs.length > 0) {
				long[] attIds = new long[obs.length];
				for (int j = 0; j < attIds.length; j++) {
					if(obs[j] != null)
						attIds[j] = DataUtility.StringToLong( ((StringHash)obs[j]).get(attObject.getIdentity()));
				}
				flag = removeAttachments(attObject, attIds);
				if (flag) {
					flag = getHost().delete(attObject, condition);
				}
				if (!flag)
					return flag;
			}
		}
		return flag;
	}

	/**
	 * Judge whether any attachment that forbids removing exists for the
	 * object ids.
	 * 
	 * @param tobject
	 *            TObject object
	 * @return boolean true if such attachment records exist.
	 */
	protected boolean existForbidRemoveAttachments(TObject tobject, long[] ids) {
		if (tobject == null || ids == null || ids.length <= 0)
			return false;
		
		Attachment[] attachments = tobject.getAttachments();
		if (attachments == null || attachments.length <= 0)
			return false;

		for (Attachment att : attachments) {
			if (att == null)
				continue;

			if (att.getRemove() != 2)
				continue;

			String column = att.getColumn();
			if (column == null || column.isEmpty())
				continue;

			TObject attObject = att.getObject(getHost());
			if (attObject == null)
				continue;

			Condition condition = new Condition();
			Property attProperty = attObject.getProperty(column);
			if (attProperty != null) {
				String attParse = attProperty.getParse();
				if (attParse != null && attParse.startsWith("object:")) {
					attParse = attParse.substring(7);
					if (!attParse.equals(attObject.getName())
							&& attParse.startsWith("this.")) {
						condition.add(attParse.substring(5),
								getObjectName());
					}
				}
			}

			StringBuilder sql = new StringBuilder();
			boolean or = false;
			for(long id : ids) {
				if(id == 0)
					continue;
				if(or)
					sql.append(" OR ");
				else
					or = true;
				sql.append(column).append("='").append(id).append("'");
			}
			condition.addCommand(sql.toString());
			int total = getHost().getTotalRecords(attObject, condition);
			if(total > 0) {
				StringBuilder error = new StringBuilder();
				error.append(getLocaleObjectString(
						"message.error.remove.existAttachment"));
				error.append("(")
					.append(attObject.getLocaleName(getLocaleManager()))
					.append(")");
				foregroundMessage(error.toString());
				return true;
			}
		}
		return false;
	}

	/**
	 * Get current operation object right.
	 * <p>
	 * 1) For system or bind clients, get object right and append right set<br>
	 * 2) For auth clients or login clients with authority operate, get login
	 * right<br>
	 * 
	 * @return int Return the operation right.
	 */
	public int getRight() {
		if (right == 0x8000) {
			right = 0;

			Host host = getHost();
			if (host != null && host.isAlive()) {
				if (host.isSystemClient() || host.isBindClient()) {
					// get host right,then add right set
					right = appendRightSet(_getObjectRight());
				} else if (host.isAuthClient()
						|| (host.isLoginClient() && isAuthorityOperate())) {
					// just normal user and authority users
					right = getLoginRight();
				}
			}
		}
		return right;
	}

	/**
	 * Get the operation object general right.
	 * <p>
	 * For normal users with system role, get system role right; otherwise call
	 * _getRight().
	 * 
	 * @return int Return the operation right.
	 */
	protected int _getObjectRight() {
		int right = 0;
		User user = getUser();

		if (user != null && user.isNormalUser(getHost()) && user.isSystemRole()) {
			right = _getSystemRoleRight();
		} else {
			right = _getRight();
		}
		return right;
	}

	protected int _getSystemRoleRight() {
		int right = 0;
		User user = getUser();
		if (user != null) {
			if (user.isAuditorRole())
				right = 0xff;
		}
		return right;
	}

	protected abstract int _getRight();

	/** 获得基于登录用户的权限 */
	protected int getLoginRight() {
		int right = 0;
		User user = getUser();
		if (user != null && user.isNormalUser(getHost())) {
			right = right | 0x21;
		}
		return right;
	}

	/** Get right for the current object id */
	public int getIdRight() {
		if (idRight == 0x8000) {
			idRight = 0;

			Host host = getHost();
			if (host == null)
				return idRight;

			if (host.isSystemClient() || host.isBindClient()) {
				idRight = appendRightSet(_getIdRight());
			} else if (host.isAuthClient()
					|| (host.isLoginClient() && isAuthorityOperate())) {
				idRight = getLoginIdRight();
			}
		}
		return idRight;
	}

	protected int _getIdRight() {
		int right = 0;
		ObjectStructure structure = getStructure(getObjectInfo());
		if (structure != null)
			right = structure.getRight(getHost());
		return right;
	}

	/** 获得基于登录用户的权限 */
	protected int getLoginIdRight() {
		int right = 0;
		ObjectStructure structure = getStructure(getObjectInfo());
		if (structure != null)
			right = structure.getLoginRight(getHost(), getUser());
		return right;
	}

	/**
	 * Judge whether operate by authority: the command allows login clients and
	 * the host credentials authorize the object.
	 */
	protected boolean isAuthorityOperate() {
		boolean auth = false;
		Command command = getCommand();
		if (command != null && command.isAllowLoginClient()) {
			Host host = getHost();
			if (host != null) {
				// check authorize parameter
				Credentials credentials = host.getCredentials();
				if (credentials != null) {
					auth = credentials.isAuthorityOperate(getObjectName());
				}
			}
		}
		return auth;
	}

	/**
	 * Append rights from the right set of the object for normal users.
	 * <p>
	 * add rights according to commands in the right set.
	 * 
	 * @param right
	 *            int
	 * @return int
	 */
	protected int appendRightSet(int right) {
		User user = getUser();
		if (user == null || !user.isNormalUser(getHost())) {
			return right;
		}

		TObject tobject = getObject();
		if (tobject == null)
			return right;

		String[] keys = tobject.getRightSetKeys();
		if (keys == null || keys.length <= 0)
			return right;

		StringHash info = getObjectInfo();
		StringBuilder condition = new StringBuilder();
		boolean delim = false;
		for (String key : keys) {
			if (key == null || key.isEmpty())
				continue;
			String value = null;
			if (info != null)
				value = info.get(key);
			if (value == null)
				value = getParameterValue(key);
			if (value == null)
				value = "";

			if (delim)
				condition.append(",");
			else
				delim = true;

			condition.append(key).append("=").append(value);
		}

		Vector<String> commands = getHost().getRightSet(getObjectName(),
				condition.toString());
		if (commands != null) {
			if (commands.contains("add"))
				right |= 4;
			if (commands.contains("edit"))
				right |= 8;
			if (commands.contains("read"))
				right |= 2;
			if (commands.contains("remove"))
				right |= 0x10;
		}
		return right;
	}

	/**
	 * Get MilaLinCondition condition from table classes setting and request
	 * parameters
	 * <p>
	 * 1) If request parameter is not null or empty, get Cpndition condition from
	 * them<br>
	 * 2) call getObjectCondition method to get special object condition<br>
	 * 3) get 'groupby' parameter and add to select condition
	 * 
	 * @return Condition MilaLinCondition condition to query records
	 */
	public Condition getCondition() {
		if (this.condition == null) {
			this.condition = getCondition(getObject(), getParameters());
		}
		return this.condition;
	}

	/**
	 * Get MilaLinCondition condition to search object values from table classes
	 * setting and request parameters
	 * <p>
	 * 1) If request parameter is not null or empty, get Cpndition condition from
	 * them<br>
	 * 2) call getObjectCondition method to get special object condition<br>
	 * 3) get 'groupby' parameter and add to select condition
	 * 
	 * @return Condition MilaLinCondition condition to query records
	 */
	protected Condition getCondition(TObject tobject, StringHash para) {
		Condition condition = new Condition();

		if (tobject == null || para == null)
			return condition;

		// get tables
		Table[] tables = tobject.getTables();
		if (tables != null && tables.length > 0) {
			for (int i = 0; i < tables.length; i++) {
				if (tables[i] == null)
					continue;

				// table columns
				Properties properties = tables[i].getColumns();
				if (properties != null) {
					// get field name and get value from request parameter
					Enumeration<Object> enums = properties.keys();
					while (enums.hasMoreElements()) {
						String fieldName = (String) enums.nextElement();
						String s = para.get(fieldName);
						if (s != null) {
							// get Property objct
							Property property = tobject.getProperty(fieldName);
							getCondition(tobject, property, s, condition);
						}
					}
				}
			}
		}

		// add condition by append condition
		String appendSQL = para.get(PARA_CONDITION);
		if (appendSQL != null && !appendSQL.isEmpty()
				&& !getMilaLin().isIllegalSQL(appendSQL)) {
			condition.addCommand(appendSQL);
		}

		//set object right limit
		if(!DataUtility.StringToBoolean(getParameterValue(PARA_ALLOBJECTS))) {
			Condition c = getObjectCondition(tobject, para);
			if(c != null)
				condition.add(c);
		}

		// compute group by
		String groupby = para.get(PARA_GROUPBY);
		// only a field of the object goes into the group-by clause
		if (groupby != null && !groupby.isEmpty() && tobject.getProperty(groupby) != null)
			condition.setGroupbyCommand(groupby);

		return condition;
	}

	/**
	 * Get object define MilaLinCondition condition.
	 * <p>
	 * return a default new MilaLinCondition
	 * 
	 * @return Condition MilaLinCondition condition to query records
	 */
	protected Condition getObjectCondition(TObject tobject, StringHash para) {
		return new Condition();
	}

	/**
	 * Get Condition condition to search object values from table classes setting
	 * and request parameters
	 */
	protected void getCondition(TObject tobject, Property property,
			String value, Condition condition) {
		if (property == null || value == null || value.isEmpty() || condition == null) {
			return;
		}

		String fieldName = property.getName();
		String variable = property.getVariable();
		String format = property.getFormat();

		// string type field.
		if (variable != null && variable.equals("string")) {
			String parse = property.getParse();
			if ("password".equals(parse)
					&& property.getFormat() != null) {
				condition.add(fieldName, getHost().passwordEncode(
						getObject(), fieldName, value));
			} else if ("objectName".equals(parse)) {
					condition.add(fieldName, value);
			} else if ("tag".equals(parse)) {
				condition = ObjectTagOp.AppendTagCondition(getHost(), fieldName, value, condition);
			} else if (parse != null && parse.startsWith("catalog:")) {
				String parseObject = parse.substring(8);
				if(parseObject.startsWith("this.")) {
					parseObject = getParameterValue(parseObject.substring(5));
				}
				condition = ObjectCatalogOp.AppendCatalogCondition(getHost(), getObject(), fieldName, value, parseObject, condition);
			} else if ("multiple".equals(format)) {
				condition.add(fieldName,
						new StringBuilder().append(value).append(",")
								.append("%").toString(),
						9);
			} else {
					condition.add(fieldName, "%" + value + "%", 9);
			}
		} else if ("multiple".equals(format)) {
			long val = DataUtility.StringToLong(value);
			if (val != 0)
				condition.addCommand(new StringBuilder(fieldName).append("&")
						.append(val).append("=").append(val).toString());
			else
				condition.add(fieldName, value);
		} else {
			condition.add(fieldName, value);
		}
	}

	/**
	 * Get Object name for Operation(such as Command name)
	 * <p>
	 * 
	 * @return String Operation assigned object name.
	 */
	public abstract String getObjectName();

	/**
	 * Operate check information for read command.
	 * <p>
	 * @param info StringHash info to check
	 * @return StringHash checked information, return null if failed.
	 */
	public StringHash checkReadInfo(StringHash info, MessageListener ml) {
		Host host = getHost();
		if (host != null && info != null) {
			info.put("accessTime", host.currentTimeMillis());
			info.put("accessIp", host.getClientIp());
			// 其他记录修改
			int count = DataUtility.StringToInt(info.get("accessCount"));
			info.put("accessCount", ++count);
		}
		return info;
	}

	/**
	 * Check object StringHash message changed.
	 * <p>
	 * checkInfo != null, check not null value other than origin value
	 * 
	 * @param originInfo
	 *            StringHash message value stored in server.
	 * @param checkInfo
	 *            StringHash message value need to check.
	 * @return boolean True - Message value already changed. False - Message
	 *         value has not changed.
	 */
	protected boolean checkChanged(StringHash originInfo, StringHash checkInfo) {
		if (originInfo == null || checkInfo == null)
			return false;

		Iterator<Map.Entry<String, String>> iterator = checkInfo.entrySet().iterator();
		String key;
		String value;
		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			key = entry.getKey();
			value = entry.getValue();
			if(value != null && !value.equals(originInfo.get(key)))
				return true;
		}
		return false;
	}

	/**
	 * Check object infos to add or edit.
	 * <p>
	 * 1) check field property settings of editable units<br>
	 * 2) check parse values of fields<br>
	 * 3) set mime and length fields when blob url field is set<br>
	 * 
	 * @param originInfo
	 *            StringHash old message value get from server.
	 * @param checkInfo
	 *            StringHash message value need to check.
	 * @param isAdd
	 *            boolean judge whether check for add object record.
	 * @return StringHash checked information, return null if failed.
	 */
	protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {

		Host host = getHost();
		if (host == null || originInfo == null || checkInfo == null)
			return null;
		// maybe object has not any fields defined.
		Unit[] items = getItemUnits();
		if (items == null)
			return null;

		TObject tobject = getObject();
		if (tobject == null)
			return null;

		// check parameters to edit
		boolean flag = true;
		for (Unit unit : items) {
			if (unit == null || !unit.isEditable()) {
				continue;
			}
			String fieldName = unit.getName();
			if (fieldName == null || fieldName.length() <= 0)
				continue;
			Property property = tobject.getProperty(fieldName);
			if (property == null)
				continue;
			String value = getInfoValue(fieldName, checkInfo, originInfo);

			if ((isAdd || value != null)
					&& property.getNotnull()) {
				if (checkNull(property, value)) {
					StringBuilder msg = new StringBuilder();
					msg.append(property.getLocaleName(host.getLocaleManager()));
					msg.append(": ");
					msg.append(getLocaleObjectString(tobject.getName(), "message.error.notNull"));
					foregroundMessage(msg.toString());
					flag = false;
					continue;
				}
			}

			// Return to the original value when prohibit modify.
			if (property.getForbidEdit()) {
				if (originInfo.containsKey(fieldName)) {
					if (isAdd) {
						checkInfo.put(fieldName, originInfo.get(fieldName));
					} else if (value != null) {
						checkInfo.put(fieldName, originInfo.get(fieldName));
					}
				} else {
					checkInfo.remove(fieldName);
				}
			}

			int length = property.getMaxlength();
			if (length <= 0 || value == null || length >= value.length()) {
				flag = flag & checkParseValue(originInfo, checkInfo, tobject, property, value);
				if ("tag".equals(property.getParse())) {
					checkInfo = ObjectTagOp.CheckTagInfo(this, property.getName(), originInfo, checkInfo);
					if(checkInfo == null)
						flag = false;
				}
			} else {
				StringBuilder msg = new StringBuilder();
				msg.append(property.getLocaleName(host.getLocaleManager()));
				msg.append(": ");
				msg.append(getLocaleObjectString(tobject.getName(), "message.error.moreThanMaxLength"));
				msg.append("(").append(length).append(")");
				foregroundMessage(msg.toString());
				flag = false;
				continue;
			}
		}

		if (flag) {
			BLOBStructure blobStructure = tobject.getBLOBStructure();
			if(blobStructure == null)
				return checkInfo;
			String urlField = blobStructure.getUrlField();
			String mimeField = blobStructure.getMimeField();
			if(urlField == null || urlField.isEmpty()
					|| mimeField == null || mimeField.isEmpty())
				return checkInfo;
			String url = getInfoValue(urlField, checkInfo, originInfo);
			if(url == null || url.isEmpty())
				return checkInfo;
			int loc = url.indexOf("://");
			if(loc <= 0) {
				foregroundMessage(getFieldErrorString(urlField, getLocaleObjectString("message.error.urlIsInvalid")));
				return null;
			}
			String mime = "text/html";
			String hostPath = url.substring(loc + 3);
			loc = hostPath.lastIndexOf("/");
			if(loc >= 0) {
				String fileName = hostPath.substring(loc + 1);
				if(fileName != null && fileName.indexOf(".") > 0) {
					loc = fileName.indexOf("#");
					if(loc > 0)
						fileName = fileName.substring(0,loc);
					else {
						loc = fileName.indexOf("?");
						if(loc > 0)
							fileName = fileName.substring(0,loc);
					}

					LocaleManager localeManager = getLocaleManager();
					if(localeManager != null) {
						mime = localeManager.getMimeTypeFromFileName(fileName, mime);
						if(fileName != null && !fileName.isEmpty())
							mime = DataUtility.SetMimeProperty(mime, "name", fileName);
					}
				}
			}
			checkInfo.put(mimeField, mime);
			checkInfo.put(blobStructure.getLengthField(), 0);
		} else {
			checkInfo = null;
		}
		return checkInfo;
	}

	protected boolean checkNull(Property property, String value) {
		boolean isNull = false;
		if (value == null || value.isEmpty()) {
			isNull = true;
		} else {
			String variable = property.getVariable();
			if(variable != null && variable.equals("int")) {
				String parse = property.getParse();
				if(parse != null && parse.equals("enum")) {
					EnumValue[] evs = property.getEnums();
					if(evs == null || evs.length <= 0)
						return false;
					int v = DataUtility.StringToInt(value);
					if( !("multiple".equals(property.getFormat())) || v != 0) {
						isNull = true;
						for(EnumValue ev : evs) {
							if(ev != null) {
								int val = DataUtility.StringToInt(ev.getValue());
								if( (v & val) == val) {
									isNull = false;
									break;
								}
							}
						}
					}
				}
			}
		}
		return isNull;
	}

	protected boolean checkParseValue(StringHash originInfo, StringHash checkInfo,
			TObject tobject, Property property, String value) {
		if (value == null || value.isEmpty())
			return true;
		String parse = property.getParse();
		if (parse == null || parse.isEmpty())
			return true;

		boolean flag = true;
		if (parse.equals("email")) {
			// for email format value, must be filled with valid email.
			if(!DataUtility.IsValidEmail(value)) {
				String msg = getFieldErrorString(property.getName(),
						getLocaleObjectString("message.error.email.format"));
				foregroundMessage(msg);
				flag = false;
			}
		} else if (parse.equals("mobile")) {
			if(!DataUtility.IsValidMobile(value)) {
				String msg = getFieldErrorString(property.getName(),
						getLocaleObjectString("message.error.mobile.format"));
				foregroundMessage(msg);
				flag = false;
			}
		} else if (parse.equals("identifyCard")) {
			// for idcard format value, must be filled with valid identifyCard.
			value = value.toUpperCase();
			if(!DataUtility.IsValidIdentifyCard(value)) {
				String msg = getFieldErrorString(property.getName(),
						getLocaleObjectString("message.error.identify.format"));
				foregroundMessage(msg);
				flag = false;
			}
			checkInfo.put(property.getName(), value);
		} else if (parse.equals("mac")) {
		} else if (parse.equals("enum")) {
			// operation=outer
			boolean outerOperate = DataUtility
					.StringToBoolean(getParameterValue(PARA_OUTER_OPERATE));
			if (outerOperate) {
				Unit unit = getItemUnit(property.getName());
				if (unit != null) {
					Field field = getField(tobject, originInfo, unit, true);
					if (field != null) {
						String format = property.getFormat();
						if ("single".equals(format) || "multiple".equals(format)
								||"option".equals(format)) {
							String[] selects = field.getSelects();
							if (selects == null || selects.length <= 0)
								return flag;
							// for String format, compare text.
							// for numeric format, compare value and text
							boolean isNumber = false;
							int numVal = 0;
							String variable = property.getVariable();

							String[] array = null;
							if (variable != null && variable.equals("int")) {
								isNumber = true;
								numVal = DataUtility.StringToInt(value);
							} else if ("multiple".equals(format)) {
								if (value != null && !value.isEmpty()
										&& !value.endsWith(";")) {
									value += ";";
									checkInfo.put(property.getName(), value);
								}
								array = DataUtility.StringToArray(value, ";");
							} else if("single".equals(format) || "option".equals(format)) {
								array = new String[] { value };
							}
							// multiple numeric value 0 needs no check
							if (!"multiple".equals(format)
									|| ((!isNumber || numVal != 0)
											&& value != null && !value
													.isEmpty())) {
								boolean valid = false;
								for (int i = 0; i < selects.length; i++) {
									if (selects[i] == null
											|| selects[i].isEmpty())
										continue;
									if (isNumber) {
										int n = DataUtility
												.StringToInt(selects[i]);
										if ("multiple".equals(format)) {
											if ((n == 0 && numVal == n)
													|| (numVal & n) == n) {
												valid = true;
												break;
											}
										} else if ("single".equals(format)
												|| "option".equals(format)) {
											if (numVal == n) {
												valid = true;
												break;
											}
										}
									} else {
										if (array != null && array.length > 0) {
											for (String v : array) {
												if (v != null
														&& v.equals(selects[i])) {
													valid = true;
													break;
												}
											}
										}
									}
								}
								flag = valid;
							}
						}
						if (!flag) {
							foregroundMessage(getFieldErrorString(property.getName(),
									getLocaleObjectString("message.error.invalidValue")));
						}
					} else {
						flag = false;
						foregroundMessage(getFieldErrorString(property.getName(),
								getLocaleObjectString("message.error.fieldIsNull")));
					}
				} else {
					flag = false;
					foregroundMessage(getFieldErrorString(property.getName(),
							getLocaleObjectString("message.error.unitNotFound")));
				}
			}
		} else if (parse.equals("money")
				|| parse.equals("float")
				|| parse.equals("double")) {
			boolean notTransfer = DataUtility
					.StringToBoolean(getParameterValue(PARA_NOT_TRANSFER_MONEY));
			if (!notTransfer) {
				if (!checkInfo.containsKey(property.getName()))
					return true;

				double d1 = DataUtility.StringToDouble(value);
				// format number
				String number = DataUtility
						.FormatNumber(d1, property.getFormat());
				double d2 = DataUtility.StringToDouble(number);
				if (d1 != d2) {
					StringBuilder msg = new StringBuilder();
					String format = property.getFormat();
					if (format == null || format.isEmpty())
						msg.append(getLocaleObjectString("message.error.moneyFormat"));
					else if (format.indexOf(".") >= 0)
						msg.append(getLocaleObjectString("message.format"))
								.append("(").append(format).append(")");
					else
						msg.append(getLocaleObjectString("message.format.integer"));
					foregroundMessage(getFieldErrorString(property.getName(),
							msg.toString()));
					return false;
				}

				int digit = 0;
				if (parse.equalsIgnoreCase("money")) {
					digit = 4;
				} else if (parse.equalsIgnoreCase("float")) {
					String format = property.getFormat();
					if (format == null || format.isEmpty())
						format = ".0000";
					int formatDigit = format.length() - (format.indexOf(".") + 1);
					int min = ".0000".length() - (".0000".indexOf(".") + 1);
					digit = formatDigit > min ? formatDigit : min;
				} else if(parse.equalsIgnoreCase("double")) {
					String format = property.getFormat();
					if (format == null || format.isEmpty())
						format = ".00000000";
					int formatDigit = format.length() - (format.indexOf(".") + 1);
					int min = ".00000000".length() - (".00000000".indexOf(".") + 1);
					digit = formatDigit > min ? formatDigit : min;
				}

				StringBuilder sb = new StringBuilder("0.");
				for (int i = 0; i < digit; i++)
					sb.append("0");
				value = DataUtility.FormatNumber(d1, sb.toString());
				if (value == null || value.isEmpty()) {
					foregroundMessage(getFieldErrorString(property.getName(),
							getLocaleObjectString("message.error.invalidValue")));
					return false;
				}
				// store format double
				checkInfo.put(property.getName(), DataUtility
						.StringToLong(value.replaceAll("\\.", "")));
			}
		}
		return flag;
	}

	public String getInfoValue(String key, StringHash info,
			StringHash... infos) {
		if (key == null || key.isEmpty() || info == null) {
			return null;
		}

		String value = info.get(key);
		if (value == null && infos != null && infos.length > 0) {
			for (StringHash hash : infos) {
				if (hash == null)
					continue;
				value = hash.get(key);
				if (value != null)
					break;
			}
		}
		return value;
	}

	/**
	 * Set operation command
	 * 
	 * @param commandName
	 *            String command name.
	 */
	public void setCommand(String commandName) {
		setCommand(getCommand(commandName));
	}

	/**
	 * Set operation command and clear its items
	 * 
	 * @param command
	 *            String command
	 */
	public void setCommand(Command command) {
		this.command = command;
		items = null;
		condition = null;

		objectId = 0;
		objectInfo = null;
		objectIds = null;
	}

	/**
	 * Record system command to table 'ObjectRecord' that is used to manage
	 * 'offen' and record system operation.
	 * <p>
	 * 1) get system current user<br>
	 * 2) get 'record' parameter value of the command, if values == 0, just
	 * return;<br>
	 * 3) get objectIDs for operation, if objectIDs is null, just add operation
	 * object self as one record<br>
	 * 4) foreach id of objectIDs, add one record for this objectID, removing
	 * the old records first unless record type is 128.<br>
	 */
	public void recordCommand() {
		recordCommand(getUser());
	}

	/**
	 * Record system command to table 'ObjectRecord' for the special user
	 * 
	 * @param user
	 *            User object
	 */
	public void recordCommand(User user) {
		Host host = getHost();
		Command command = getCommand();
		if (host != null && user != null) {
			// get 'record' for operation
			int recordtype = DataUtility.StringToInt(command.getParameter("record"));
			if (recordtype > 0) {
				TObject tobject = host.getObject("ObjectRecord");
				if (tobject != null) {
					long[] ids = getObjectIds();
					if (ids == null || ids.length <= 0) {
						long id = getObjectId();
						if (id != 0) {
							ids = new long[1];
							ids[0] = id;
						}
					}
					if (ids != null && ids.length > 0) {
						for (int i = 0; i < ids.length; i++) {
							Condition condition = null;

							if(recordtype != 128) {
								condition = new Condition();
								condition.add("record_object", getObjectName());
								condition.add("record_objectid", ids[i]);
								condition.add("record_command", command.getName());
							}

							// detail operate record
							if (recordtype == 16) {
								condition.add("record_user", user.getId());
							}

							if(recordtype != 128) {
								host.delete(tobject, condition);
							}

							StringHash info = new StringHash();
							info.put("record_name", getRecordSubject());
							info.put("record_object", getObjectName());
							info.put("record_objectid", ids[i]);
							info.put("record_command", command.getName());
							info.put("record_user", user.getId());
							info.put("record_userdisplay", user.getName());
							info.put("record_remark", getRecordRemark());
							info.put("record_changed", recordChanged);

							ObjectRecord.AddRecord(getHost(), info);
						}
					}
				}
			}
		}
		// clear member
		setRecordSubject(null);
		setRecordRemark(null);
	}

	/**
	 * Get command for this operation.
	 * 
	 * @return Command Operation command.
	 */
	protected Command getCommand() {
		return command;
	}

	/**
	 * Get command name for this operation.
	 * 
	 * @return String Operation command name.
	 */
	public String getCommandName() {
		if (command != null)
			return command.getName();
		else
			return null;
	}

	/** edit, read, remove, admin */
	public boolean isValidCommandType(String commandType) {
		if (commandType == null || commandType.isEmpty())
			return false;
		boolean valid = false;
		Command command = getCommand();
		if (command != null) {
			Vector<String> vector = DataUtility.StringToVector(
					command.getParameter(PARA_COMMAND_TYPE), ",");
			if (vector != null && vector.contains(commandType)) {
				valid = true;
			}
		}
		return valid;
	}

	/** Unit array of Operation command */
	protected Unit[] items;

	/**
	 * Get Unit array of Operation command to edit or read.
	 * <p>
	 * 1) get Operation command, if command is null, just return null.<br>
	 * 2) get command item units.<br>
	 * 3) get ID right if object id is set, otherwise get general right.<br>
	 * 4) reserve units for the right, user security and roles.<br>
	 * 5) if operation is not 'search' command, reserve units show fields in
	 * selects values.<br>
	 * 
	 * @return Unit[] Unit array for the right to edit or read.
	 */

	public Unit[] getItemUnits() {
		if (items != null)
			return items;

		if (command != null) {
			items = command.getItemUnits();

			int right = 0x8000;
			if (items != null && items.length > 0) {
				if (getObjectId() > 0)
					right = getIdRight();
				else
					right = getRight();

				for (int i = 0; i < items.length; i++) {
					if (items[i] != null) {
						if (getHost().isLoginClient()
								|| getHost().isAuthClient()) {
							if (!items[i].isAllowLoginClient()) {
								items[i] = null;
							} else if ((items[i].getRight() & right) != items[i].getRight()) {
								items[i] = null;
							} else {
								// get unit's security and roles infos
								int security = items[i].getUserSecurity();
								int[] roles = items[i].getUserRoles();

								User user = getUser();
								if (user == null) {
									if (security > 0) {
										items[i] = null;
									} else if (roles != null && roles.length > 0) {
										items[i] = null;
									}
								} else if (security > user.getSecurity()) {
									items[i] = null;
								} else if (roles != null
										&& roles.length > 0
										&& (!user.isNormalUser(getHost()) || !user
												.isAuditorRole())
										&& !user.isValidRole(roles)) {
									items[i] = null;
								}
							}
						} else if ((items[i].getRight() & right) != items[i].getRight()) {
							items[i] = null;
						} else {
							// get unit's security and roles infos
							int security = items[i].getUserSecurity();
							int[] roles = items[i].getUserRoles();

							User user = getUser();
							if (user == null) {
								if (security > 0) {
									items[i] = null;
								} else if (roles != null && roles.length > 0) {
									items[i] = null;
								}
							} else if (security > user.getSecurity()) {
								items[i] = null;
							} else if (roles != null
									&& roles.length > 0
									&& (!user.isNormalUser(getHost()) || !user
											.isAuditorRole())
									&& !user.isValidRole(roles)) {
								items[i] = null;
							}
						}
					}
				}

				// If units does not contains all unit in selects, remove these
				// items that are not in selects values.
				if (!"search".equals(getCommandName())) {
					String[] selects = getSelects();
					if (selects != null && selects.length > 0) {
						ArrayList<Unit> array = new ArrayList<Unit>();
						for (int j = 0; j < selects.length; j++) {
							if (selects[j] == null || selects[j].isEmpty()) {
								continue;
							}
							for (int k = 0; k < items.length; k++) {
								if (items[k] == null) {
									continue;
								}
								if (selects[j].equals(items[k].getName())) {
									array.add(items[k]);
									items[k] = null;
									break;
								}
							}
						}
						items = array.toArray(new Unit[array.size()]);
					}
				}
			}
		}
		return items;
	}

	private Unit getItemUnit(String fieldName) {
		if (fieldName == null || fieldName.isEmpty())
			return null;
		Unit[] units = getItemUnits();
		if (units != null && units.length > 0) {
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null && fieldName.equals(units[i].getName())) {
					return units[i];
				}
			}
		}
		return null;
	}

	private String[] getSelects() {
		String select = getParameterValue(PARA_SELECT);
		if (select == null || select.isEmpty())
			return null;
		int loc1 = select.indexOf("(");
		int loc2 = select.indexOf(")");
		if (loc1 > 0 && loc2 > loc1) {
			select = select.substring(loc1 + 1, loc2);
		}
		return DataUtility.StringToArray(select, ",");
	}

	/**
	 * Get TOBject Object.<br>
	 */
	public TObject getObject() {
		if (tobject == null) {
			Host host = getHost();
			if (host != null) {
				tobject = host.getObject(getObjectName());
			}
		}
		return tobject;
	}

	/**
	 * Get ShowFormat object.<br>
	 */
	public ShowFormat getFormat() {
		if (format == null) {
			Host host = getHost();
			if (host != null)
				format = new ShowFormat(host);
		}
		return format;
	}

	public abstract ObjectStructure getStructure(StringHash info);

	/**
	 * Get supported export types.
	 * 
	 * @return String[] export types.
	 */
	public String[] getExportTypes() {
		String[] types = { "milalin" };
		return types;
	}

	public String[] getExportTemplateNames(String type) {
		return TransferFactory.GetExportTempletNames(getHost(), type);
	}

	/**
	 * Export object information to the output stream with request parameters.
	 * 
	 * @param os
	 *            OutputStream export stream
	 * @return TransferCount Export information total count and errors.
	 */
	public TransferCount export(OutputStream os) {
		String issue = getParameterValue(PARA_EXPORT_ISSUE);
		String password = getParameterValue(PARA_TRANSFER_PASSWORD);
		boolean withLocalFile = DataUtility.StringToBoolean(getParameterValue(PARA_EXPORT_WITHLOCALFILE));
		String type = getParameterValue(PARA_TRANSFER_TYPE);
		return export(os, getCondition(), issue, password, withLocalFile, type, getTempletName());
	}

	public TransferCount export(OutputStream os, Condition condition, String issue, String password,
			boolean withLocalFile, String type, String templetName) {
		if (os == null || condition == null)
			return null;
		if (issue == null || issue.isEmpty())
			issue = "SAMPLECORP";
		// get Export object
		Export export = TransferFactory.GetExport(getHost(), type, templetName, getListener());
		if (export == null) {
			foregroundMessage(getLocaleObjectString("message.export.error.exportNotFound"));
			return null;
		}

		ExportTemplet templet = export.getExportTemplet();
		if (templet != null && !TObject.match(getObjectName(), templet.getObjectName())) {
			foregroundMessage(getLocaleString("message.import.error.templetIsNotMatch"));
			return null;
		}

		TransferCount count = null;
		if (export.initial(os, getObject(), issue, password)) {
			count = export(export, condition, withLocalFile);
		}
		return count;
	}



	protected TransferCount export(Export export, Condition condition, boolean withLocalFile) {
		if (export == null || condition == null)
			return null;
		TransferCount count = new TransferCount();

		int skip = 0;
		condition.setCount(20);
		Object[] obs = null;
		do {
			condition.setSkip(skip);
			obs = getHost().search(getObject(), condition);

			if (obs != null && obs.length > 0) {
				int length = obs.length;
				for (int i = 0; i < length; i++) {
					if (obs[i] == null)
						continue;
					TransferInfo transferInfo = new TransferInfo();
					StringHash info = (StringHash) obs[i];
					transferInfo.setInfo(info);

					// export local file
					if (withLocalFile) {
						long objectId = DataUtility.StringToLong(info.get(getObject().getIdentity()));
						BlobObject blobObject = getHost().getBlobObject(getObject(), objectId,
								info);
						if (blobObject != null) {
							BlobInfo blobInfo = new BlobInfo(objectId,
									blobObject);
							transferInfo.setBlobInfo(blobInfo);
						}
					}

					boolean flag = export.write(getObject(), transferInfo, withLocalFile);
					if (flag)
						count.plusSuccessCount();
					else
						count.plusFailureCount();
				}
				skip += length;
			}
		} while (obs != null && obs.length == condition.getCount());

		export.close();
		return count;
	}

	/**
	 * Get supported import types.
	 * 
	 * @return String[] import types.
	 */
	public String[] getImportTypes() {
		String[] types = { "milalin" };
		return types;
	}

	public String[] getImportTemplateNames(String type) {
		return TransferFactory.GetImportTempletNames(getHost(), type);
	}

	/**
	 * Import from the store file in temp dir
	 */
	public TransferCount inport() {
		boolean overwrite = DataUtility.StringToBoolean(getParameterValue(PARA_OVERWRITE));
		String password = getParameterValue(PARA_TRANSFER_PASSWORD);
		String type = getParameterValue(PARA_TRANSFER_TYPE);
		return inport(getStoreFile(), password, type, getTempletName(), overwrite);
	}

	/**
	 * Import from the given store file
	 */
	public TransferCount inport(File storeFile, String password, String type, String templetName,
			boolean overwrite) {
		if (storeFile == null || !storeFile.exists())
			return null;

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(storeFile));
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileInputStream![file=");
			error.append(storeFile.getAbsolutePath()).append("] - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(4, error.toString(), 1);
		}

		TransferCount count = null;
		if (bis != null) {
			count = inport(bis, password, type, templetName, overwrite);

			try {
				bis.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream![file=");
				error.append(storeFile.getAbsolutePath()).append("] - ");
				if (e != null)
					error.append(e.getMessage());
				backgroundMessage(4, error.toString(), 1);
			}
		}
		return count;
	}

	/**
	 * Import from the given input stream with request parameters
	 */
	public TransferCount inport(InputStream inputStream) {
		boolean overwrite = DataUtility.StringToBoolean(getParameterValue(PARA_OVERWRITE));
		String password = getParameterValue(PARA_TRANSFER_PASSWORD);
		String type = getParameterValue(PARA_TRANSFER_TYPE);
		return inport(inputStream, password, type, getTempletName(), overwrite);
	}

	public TransferCount inport(InputStream is, String password, String type,
			String templetName, boolean overwrite) {
		String engineClass = getSystemParameterValue(PARA_IMPORT_ENGINE);
		if (engineClass == null || engineClass.isEmpty())
			return null;
		return TransferFactory.Inport(getHost(), type, engineClass, templetName,
				getObject(), is, password, overwrite, getParameters(), getListener());
	}

	/** temp backupfile fullPath */
	File storeFile;

	/**
	 * get backUp temp file
	 */
	public File getStoreFile() {
		if (storeFile != null)
			return storeFile;

		String fileName = getParameterValue(PARA_TRANSFER_FILE);
		if (fileName != null && !fileName.isEmpty()) {
			Host host = getHost();
			if (host != null) {
				MilaLinProperties p = host.getMilaLinProperties();
				if (p != null) {
					StringBuilder dirPath = new StringBuilder();
					dirPath.append(p.get("milalin.path.temp", "path"));
					dirPath.append(DEAULT_STOREFILE);
					dirPath.append("/").append(getObjectName());
					File dir = new File(dirPath.toString());
					storeFile = new File(dir, new File(fileName).getName());
				}
			}
		}
		return storeFile;
	}

	/**
	 * Get import/export temple name
	 */
	public String getTempletName() {
		return getParameterValue(PARA_TRANSFER_TEMPLET);
	}

	/**
	 * Print report of the object.<br>
	 * 1) Get ExcelReport template file<br>
	 * 2) Get ExcelReport report temp file<br>
	 * 3) Create ExcelReport report, set report condition<br>
	 * 3) Call ExcelReport::createReport to create report<br>
	 */
	public File report() {
		File tempFile = null;

		// get report template file
		String root = getHost().getMilaLinProperties().get("milalin.path.root", "path");
		if (root != null && root.length() >= 0) {
			File file = new File(root + File.separator + "program");
			file = new File(file, "report");
			tempFile = new File(file, "default.xlsx");
		}
		if (tempFile == null || !tempFile.exists()) {
			foregroundMessage(getLocaleString("message.report.error.templateNotFound"));
			return null;
		}

		// temp report file
		File reportFile = null;
		File home = getHost().getPrivateHostDir();
		if (home != null)
			reportFile = new File(home, "report.xlsx");
		if (reportFile == null) {
			foregroundMessage(getLocaleString("message.report.error.createReportFile"));
			return null;
		}
		// create report temp file
		if(reportFile.exists()) {
			reportFile.delete();
		}
		try {
			reportFile.createNewFile();
		} catch (IOException e) {
			foregroundMessage(getLocaleString("message.report.error.createReportFile"));
			StringBuilder error = new StringBuilder();
			error.append("IOException when create report file![");
			error.append(reportFile.getAbsolutePath()).append("] - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(4, error.toString(), 1);
			return null;
		}

		boolean flag = false;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			fos = new FileOutputStream(reportFile);
			fis = new FileInputStream(tempFile);
		} catch (IOException e) {
			foregroundMessage(getLocaleString("message.report.error.createReportFile"));
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileOutputStream![");
			error.append(reportFile.getAbsolutePath()).append("] or FileInputStream[");
			error.append(tempFile.getAbsolutePath()).append("] - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(4, error.toString(), 1);
		}
		if (fos != null && fis != null) {
			MilaLinReport report = new ExcelReport(getHost(), new BufferedOutputStream(
					fos), new BufferedInputStream(fis), getFormat(),
					getListener());
			flag = report.initial();
			if (flag) {
				Condition condition = getCondition();
				if (condition != null) {
					String sql = getParameterValue(PARA_REPORT_CONDITION);
					if (sql != null && !sql.isEmpty() && !getMilaLin().isIllegalSQL(sql))
						condition.addCommand(sql);
				}
				flag = report.createReport(getObject(), condition, getReportColumns(), getReportComputes(),getParameters());
			}
			report.finish();
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				foregroundMessage(getLocaleString("message.report.error.createReportFile"));
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileOutputStream![file=");
				error.append(reportFile.getAbsolutePath()).append("] - ");
				if (e != null)
					error.append(e.getMessage());
				backgroundMessage(4, error.toString(), 1);
			}
		}
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				foregroundMessage(getLocaleString("message.report.error.createReportFile"));
				StringBuilder error = new StringBuilder();
				error.append("IOException when create FileInputStream![file=");
				error.append(tempFile.getAbsolutePath()).append("] - ");
				if (e != null)
					error.append(e.getMessage());
				backgroundMessage(4, error.toString(), 1);
			}
		}

		if (flag)
			return reportFile;
		else
			return null;
	}

	protected ReportCell[] getReportColumns() {
		ReportCell[] columns = null;
		String[] fields = DataUtility.StringToArray(getParameterValue(PARA_REPORT_FIELDS), ";");
		if (fields != null && fields.length > 0) {
			columns = new ReportCell[fields.length];
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] == null)
					continue;
				columns[i] = new ReportCell();
				columns[i].setFieldName(fields[i]);
				
				String displayKey = fields[i] + PARA_REPORT_FIELD_DISPLAY;
				String display = getParameterValue(displayKey);
				if(display == null) {
					Property property = getObject().getProperty(fields[i]);
					if(property != null) {
						display = property.getLocaleName(getLocaleManager());
					} 
				}
				
				columns[i].setFieldDisplay(display);
				
				
				String formulaKey = fields[i] + PARA_REPORT_FIELD_COMPUTE;
				columns[i].setFormula(getParameterValue(formulaKey));
			}
		}
		return columns;
	}

	protected ReportCell[] getReportComputes() {
		ReportCell[] computes = null;
		String[] array = DataUtility.StringToArray(getParameterValue(PARA_REPORT_COMPUTES), ";");
		if (array != null && array.length > 0) {
			computes = new ReportCell[array.length];
			for (int i = 0; i < array.length; i++) {
				if (array[i] == null)
					continue;
				computes[i] = new ReportCell();
				computes[i].setFieldName(array[i]);

				String displayKey = array[i] + PARA_REPORT_FIELD_DISPLAY;
				String display = getParameterValue(displayKey);
				if(display == null) {
					display = "";
				} 
				
				computes[i].setFieldDisplay(display);
				
				String formulaKey = array[i] + PARA_REPORT_FIELD_COMPUTE;
				computes[i].setFormula(getParameterValue(formulaKey));
			}
		}
		return computes;
	}

	/**
	 * Get locale string of the operation object for given key.
	 * <p>
	 * localeManager is not null, just call localeManager to get locale string;<br>
	 * Otherwise, just return the given key.
	 * 
	 * @param key
	 *            String message key.
	 * @return String locale message.
	 */
	public String getLocaleObjectString(String key) {
		if (key != null && !key.isEmpty()) {
			LocaleManager localeManager = getLocaleManager();
			if (localeManager != null)
				return localeManager.getObjectString(getObjectName(), key);
		}
		return key;
	}

	/**
	 * Operate set object access times and other infos.<br>
	 * 
	 * @return int access count.
	 */
	public int setAccess(TObject tobject, StringHash info) {
		int count = 0;
		Host host = getHost();
		if (host == null || tobject == null || info == null)
			return count;

		ObjectStructure structure = getStructure(info);
		if (structure != null && host.getClientIp() != structure.getAccessIp()) {
			count = structure.getAccessCount();
			StringHash newinfo = new StringHash();
			newinfo.put("accessCount", ++count);
			newinfo.put("accessIp", host.getClientIp());
			newinfo.put("accessTime",
					host.currentTimeMillis());
			host.setInfo(tobject, structure.getId(), newinfo, true);
		}
		return count;
	}

	public String getIconPath(ObjectStructure objectStructure) {
		String path = null;
		File file = getIconFile(objectStructure);
		if(file != null && file.exists()) {
			path = file.getPath();;
		}
		return path;
	}
	
	public File getIconFile(ObjectStructure objectStructure) {
		if(objectStructure == null)
			return null;
		Host host = getHost();
		if(host == null || !host.isAlive())
			return null;

		TObject tobject = host.getObject(objectStructure.getObjectName());
		File file = host.getIconFile(tobject, objectStructure.getId());

		if(file == null) {
			File randomFile = getRandomIconFile(objectStructure);
			if(randomFile != null) {
				String fileName = randomFile.getName();
				int index = fileName.lastIndexOf(".");
				if(index > 0) {
					fileName = getObjectName() + "." + fileName.substring(index + 1).toLowerCase();
					InputStream is = null;
					try {
						is = new FileInputStream(randomFile);
					} catch (FileNotFoundException e) {
						StringBuilder error = new StringBuilder();
						error.append("FileNotFoundException when create " +
								"FileInputStream![file=");
		                error.append(randomFile.getAbsolutePath()).append("]! - ");
		                if (e != null)
		                        error.append(e.getMessage());
		                backgroundMessage(3, error.toString(), 1);
					}
					if(is != null) {
						File temp = uploadFile(is, fileName);
						if(temp != null) {
							boolean flag = host.setIcon(tobject, objectStructure.getId(), temp, false);
							if(flag) {
								File dir = host.getObjectIdIconDir(getObjectName(), objectStructure.getId());
								if(dir != null) {
									File iconFile = new File(dir, temp.getName());
									flag = temp.renameTo(iconFile);
									if (flag)
										file = iconFile;
								}
							}
						}
						try {
							is.close();
						} catch (IOException e) {
							StringBuilder error = new StringBuilder();
							error.append("IOException when close FileInputStream![file=");
							error.append(randomFile.getAbsolutePath());
							error.append("]! - ");
							if (e != null)
									error.append(e.getMessage());
							backgroundMessage(3, error.toString(), 1);
						}
					}
				}
			}
		}

		if(file != null) {
			long now = getHost().currentTimeMillis();
			// each day flush once
			if(now - 24 * 60 * 60 * 1000 > file.lastModified()) {
				file.setLastModified(now);
			}
		}
		return file;
	}
	
	/**
	 * Get icon url for the object structure.
	 * <p>
	 * 1) get icon file by getIconFile and refresh its modified time<br>
	 * 2) get root URL for the 'icon' key in host<br>
	 * 3) build URL as root/objectName/objectId/fileName<br>
	 * 
	 * @return iconUrl String path.
	 */
	public String getIconURL(ObjectStructure objectStructure) {
		String url = null;

		Host host = getHost();
		if(host == null || !host.isAlive())
			return url;
		// get server icon dir
		File file = getIconFile(objectStructure);
		if(file != null) {
			file.setLastModified(getHost().currentTimeMillis());
			// get root URL for define key in host
			String root = host.getKeyRootUrl("icon");
			if (root == null || root.isEmpty())
				return url;

			root = root.replaceAll("\\\\", "/");
			// icon relative path
			StringBuilder sb = new StringBuilder(root);
			if (!root.endsWith("/"))
				sb.append('/');

			sb.append(objectStructure.getObjectName());
			sb.append('/');
			sb.append(objectStructure.getId());
			sb.append('/');
			sb.append(file.getName());

			url = sb.toString();
		}
		return url;
	}

	protected File getRandomIconFile(ObjectStructure objectStructure) {
		if(objectStructure == null)
			return null;
		File objectDir = getHost().getObjectIconDir(objectStructure.getObjectName());
		if(objectDir != null && objectDir.exists()) {
			File[] files = objectDir.listFiles();
			if(files != null && files.length > 0) {
				int times = 0;
				do {
					Random random = new Random();
					int number = random.nextInt(files.length);
					String fileName = files[number].getName();
					if(fileName != null && !fileName.isEmpty()) {
						int index = fileName.lastIndexOf(".");
						if(index > 0 && index < fileName.length() - 1) {
							String suffix = fileName.substring(index + 1);
							if(suffix != null && (suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("gif"))) {
								return files[number];
							}
						}
					}
				} while(++times < 3);
			}
		}
		return null;
	}
	
	/**
	 * Set icon file of the current object id from the input stream.
	 * <p>
	 * Checks the file suffix against the icon structure, saves the stream to a
	 * temp file, optionally cuts the image, stores it as icon and moves it to
	 * the object id icon dir.
	 * 
	 * @return boolean true if icon is set.
	 */
	public boolean setIconFile(InputStream is) {
		if(is == null)
			return false;

		IconStructure iconStructure = getObject().getIconStructure();
		if(iconStructure == null) {
			StringBuilder message = new StringBuilder();
			message.append(tobject.getName());
			message.append(": ");
			message.append(getLocaleObjectString(getObjectName(),
					"message.error.tobjectNotSupportIcon"));
			foregroundMessage(message.toString());
			return false;
		}

		long objectId = getObjectId();
		if(objectId == 0) {
			foregroundMessage(getLocaleObjectString("message.error.infoNotFound"));
			return false;
		}
		// get form type of uploading pic
		String fileName = getParameterValue(PARA_FILENAME);

		if (fileName == null || fileName.isEmpty()) {
			foregroundMessage(getLocaleObjectString("message.error.fileNameIsNull"));
			return false;
		}

		String suffix = null;
		int index = fileName.lastIndexOf(".");
		if (index > 0) {
			suffix = fileName.substring(index + 1);
		}

		String[] supportSuffix = iconStructure.getSupportSuffix();
		boolean flag = false;
		if (suffix == null || suffix.isEmpty()) {
			// no suffix is not supported
			flag = false;
		} else if (supportSuffix == null || supportSuffix.length <= 0) {
			// no need check suffix
			flag = true;
		} else {
			// need check suffix
			for (int i = 0; !flag && i < supportSuffix.length; i++) {
				if (suffix.equalsIgnoreCase(supportSuffix[i]))
					flag = true;
			}
		}
		// don't support the filePostfix
		if (!flag) {
			StringBuilder msg = new StringBuilder();
			msg.append(getLocaleObjectString("message.error.supportFileTypes"));
			if (supportSuffix != null && supportSuffix.length > 0) {
				msg.append(": ");
				boolean delim = false;
				for (int i = 0; i < supportSuffix.length; i++) {
					if (supportSuffix[i] == null || supportSuffix[i].isEmpty())
						continue;
					if (delim)
						msg.append(", ");
					else
						delim = true;
					msg.append(supportSuffix[i]);
				}
			}
			foregroundMessage(msg.toString());
			return false;
		}
		suffix = suffix.toLowerCase();
		// init input stream with param
		fileName = getObjectName() + "." + suffix;
		flag = false;
		Host host = getHost();
		if (host != null) {
			// get private temp dir
			File temp = uploadFile(is, fileName);
			if (temp != null) {
				// cut image when cut width is given
				int width = DataUtility.StringToInt(getParameterValue(PARA_CUT_WIDTH));
				if (width > 0) {
					int x = DataUtility.StringToInt(getParameterValue(PARA_CUT_X));
					int y = DataUtility.StringToInt(getParameterValue(PARA_CUT_Y));
					int height = DataUtility.StringToInt(getParameterValue(PARA_CUT_HEIGHT));
					double zoom = DataUtility.StringToDouble(getParameterValue(PARA_CUT_ZOOM));
					File cut = cutImage(temp, x, y, width, height, zoom, suffix);
					if (cut != null) {
						temp.delete();
						cut.renameTo(temp);
					}
				}
				if (temp != null) {
					// Upload icon file
					flag = host.setIcon(getObject(), getObjectId(), temp, iconStructure.isAdapt());
					if (flag) {
						flag = false;
						
						File dir = host.getObjectIdIconDir(getObjectName(), objectId);
						if(dir != null) {
							File[] list = dir.listFiles();
							if (list != null && list.length > 0) {
								for(int i = 0; i < list.length; i++) {
									if (list[i] != null) {
										String name = list[i].getName();
										if(name != null
												&& name.startsWith(tobject.getName())) {
											list[i].delete();
										}
									}
								}
							}
							
							File iconFile = new File(dir, temp.getName());
							flag = temp.renameTo(iconFile);
						}
					}
				}
			}
			if (!flag) {
				foregroundMessage(getLocaleString("message.error.setIconFile"));
			}
		} else {
			foregroundMessage("Host is null!");
		}
		return flag;
	}
	
	private File uploadFile(InputStream is, String fileName) {
		// create temp file
		File dir = getHost().getPrivateTempDir();
		if(dir == null)
			return dir;

		File file = new File(dir, fileName);

		boolean flag = file.exists();
		if(flag) {
			flag = file.delete();
		} else {
			flag = true;
		}

		if(flag) {
			try {
				flag = file.createNewFile();
			} catch (IOException e) {
				flag = false;
				StringBuilder error = new StringBuilder();
				error.append("IOException when create new file![file=");
		        error.append(file.getAbsolutePath()).append("]! - ");
		        if (e != null)
		                error.append(e.getMessage());
		        backgroundMessage(3, error.toString(), 1);
			}

			if(flag) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when construct FileOutputStream![file=");
					error.append(file.getAbsolutePath()).append("]! - ");
					if (e != null)
							error.append(e.getMessage());
					backgroundMessage(3, error.toString(), 1);
				}

				if(fos != null) {
					int size = 0;
					try {
						size = FileUtility.CopyStream(is, fos, false);
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when copy stream![dest file=");
						error.append(file.getAbsolutePath()).append("]! - ");
						if (e != null)
								error.append(e.getMessage());
						backgroundMessage(3, error.toString(), 1);
					}
					try {
						fos.close();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when create FileOutputStream![file=");
						error.append(file.getAbsolutePath()).append("]! - ");
						if (e != null)
								error.append(e.getMessage());
						backgroundMessage(3, error.toString(), 1);
					}

					if(size > 0)
						return file;
				}
			}
		}
		return null;
	}

	/**
	 * cut image into a temp file
	 * 
	 * @param imageFile
	 *            File
	 * @param suffix
	 *            String image file suffix
	 */
	private File cutImage(File imageFile, int x, int y, int width, int height,
			double zoom, String suffix) {

		// get private temp dir
		File tempDir = getHost().getPrivateTempDir();
		if (tempDir == null)
			return null;

		// create temp file
		String name = imageFile.getName();
		int loc = name.lastIndexOf(".");
		if (loc > 0)
			name = name.substring(0, loc) + "-" + "cut" + "." + suffix;
		else
			name += "-" + "cut" + "." + suffix;
		File tempFile = new File(tempDir, name);

		boolean flag = ImageUtility.CutImage(getHost(), imageFile, tempFile,
				x, y, width, height, zoom, suffix);
		if (flag)
			return tempFile;
		else
			return null;
	}

	public boolean removeFile(long[] ids) {
		if (ids == null || ids.length <= 0)
			return true;

		boolean flag = false;
		Host host = getHost();
		if (host == null)
			return flag;
		// get server icon dir
		String root = host.getKeyRootUrl("icon");
		if (root == null || root.isEmpty())
			return flag;

		root = host.getAbsolutePath(root);

		File dir = new File(root, getObjectName());
		if (dir.exists()) {
			for (int i = 0; i < ids.length; i++) {
				File idDir = new File(dir, ids[i] + "");
				if (idDir.exists()) {
					File[] list = idDir.listFiles();
					if (list != null && list.length > 0) {
						for (int j = 0; j < list.length; j++) {
							if (list[j] != null) {
								list[j].delete();
							}
						}
					}
					flag = idDir.delete();
				}
			}
		}
		return flag;
	}

	protected boolean isValidUploadFile(File file) {
		if (file == null)
			return false;

		if (!isValidUploadFileSize(file.length())) {
			StringBuilder msg = new StringBuilder();
			msg.append(file.getName());
			msg.append(" - ");
			msg.append(getLocaleObjectString("message.error.fileMustLessThan"));
			msg.append(DataUtility.LongToFileLength(getUploadMaxSize(), null));
			foregroundMessage(msg.toString());
			return false;
		}

		if (!isValidUploadFileSuffix(file.getName())) {
			StringBuilder msg = new StringBuilder();
			msg.append(file.getName());
			msg.append(" - ");
			msg.append(getLocaleObjectString("message.error.fileSuffixIsInvalid"));

			String[] supports = getUploadSupportSuffix();
			if (supports != null && supports.length > 0) {
				msg.append("[");
				msg.append(getLocaleObjectString("message.error.supportFileTypes"));
				boolean delim = false;
				for (String supp : supports) {
					if (supp != null && !supp.isEmpty()) {
						if (delim)
							msg.append(",");
						else
							delim = true;
						msg.append(supp);
					}
				}
				msg.append("]");
			}
			foregroundMessage(msg.toString());
			return false;
		}
		return true;
	}

	/**
	 * Judge whether upload file suffix is valid for the upload command setting.
	 */
	protected boolean isValidUploadFileSuffix(String fileName) {
		boolean flag = false;

		// support suffix define in upload command
		String[] supportSuffix = getUploadSupportSuffix();
		if (supportSuffix != null && supportSuffix.length > 0) {
			String suffix = FileUtility.GetFileSuffix(fileName, false);
			for (int i = 0; !flag && i < supportSuffix.length; i++) {
				if (supportSuffix[i] != null && !supportSuffix[i].isEmpty()
						&& supportSuffix[i].equalsIgnoreCase(suffix))
					flag = true;
			}
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Judge whether upload file size is valid for the upload command setting.
	 */
	protected boolean isValidUploadFileSize(long size) {
		long max = getUploadMaxSize();
		if (max <= 0 || max >= size)
			return true;
		else
			return false;
	}

	public long getUploadMaxSize() {
		long len = -1;
		String maxLen = getUploadCommandParameter(PARA_MAX_LENGTH);
		if (maxLen != null && !maxLen.isEmpty()
				&& DataUtility.IsNumber(maxLen)) {
			len = DataUtility.StringToLong(maxLen) * 1024 * 1024;
		}
		return len;
	}

	public String[] getUploadSupportSuffix() {
		return DataUtility.StringToArray(getUploadCommandParameter(PARA_SUPPORT_SUFFIX), ",");
	}

	private String getUploadCommandParameter(String key) {
		String value = null;
		Command command = getCommand();
		if (command != null)
			value = command.getParameter(key);

		if (value == null) {
			command = getCommand("upload");
			if (command != null)
				value = command.getParameter(key);
		}
		return value;
	}

	public String getFieldErrorString(String fieldName, String message) {
		String displayName = null;

		if(getObject() != null) {
			Property property = getObject().getProperty(fieldName);
			if(property != null) {
				displayName = property.getLocaleName(getLocaleManager());
			} else {
				displayName = fieldName;
			}
		} else {
			displayName = fieldName;
		}
		return getSimpleErrorString(displayName, message);
	}

	protected String getSimpleErrorString(String name, String message) {
		return name + ": " + message;
	}

	@Override
	public void backgroundMessage(int type, String message, int deep) {
		if(message != null && (type == 4
				|| type == 3
				|| type == 1)) {
			StringBuilder sb = new StringBuilder();
			sb.append(message);
			sb.append("[objectName=").append(getObjectName());
			sb.append(", command=").append(getCommandName());
			long id = getObjectId();
			if(id != 0) {
				sb.append(", objectId=").append(id);
			}
			sb.append("]");
			message = sb.toString();
		}
		super.backgroundMessage(type, message, deep);
	}

	protected String getEmailMessage(String path, StringHash params) {
		if(params == null)
        	params = new StringHash();
	    params.put("url-root", getParameterValue("url-root"));
	    params.put("object", getObject().getLocaleName(getLocaleManager()));
	    ObjectStructure structure = getStructure(getObjectInfo());
	    if(structure != null) {
		    params.put("object_id", structure.getId());
		    params.put("object_code", structure.getCode());
		    params.put("object_name", structure.getName());
	    }
	    return MessageRecordOp.BuildContent(getHost(), 1, path, true, true, params);
	}

	/**
	 * Search object statistic information by the condition.<br>
	 * 1)get condition of the search<br>
	 * 2)generate the statistic table by group values and report values<br>
	 * 3)get sum of statistic field if it is set, otherwise get total records<br>
	 * 4)append percents, report totals and group totals when required<br>
	 * 5)return the statistic<br>
	 */
	public Statistic[][] getStatistic() {

		ShowFormat showFormat = getFormat();
		if (showFormat == null)
			return null;

		// get tobject
		TObject tobject = getObject();
		if (tobject == null)
			return null;

		// get groupby field
		String groupField = getGroupField();
		Property groupProperty = getObject().getProperty(groupField);
		// get report field
		String reportField = getReportField();
		Property reportProperty = tobject.getProperty(reportField);
		// get statistic field
		String statFormat = null;
		String statisticField = getStatisticField();
		Property statProperty = getObject().getProperty(statisticField);
		if(statProperty != null)
			statFormat = statProperty.getFormat();
		else
			statFormat = "###,###";

		// get groupvalues
		ValueStructure[] groupbyvalues = getGroupValues();
		ValueStructure[] reportvalues = getReportValues();
		// get report sum total
		boolean isGroupTotal = isGroupTotal();
		boolean isReportTotal = isReportTotal();
		boolean isReportPercent = isReportPercent();
		TimeGroup timeGroup = getTimeGroup();

		Statistic[][] stats = null;
		if (groupbyvalues != null && groupbyvalues.length > 0) {
			final String REPORT_TOTAL_NAME = "reportTotal";
			final String GROUP_TOTAL_NAME = "groupTotal";

			// calculate total count needed;
			int length;
			if(reportvalues != null && reportvalues.length > 0)
				length = reportvalues.length;
			else 
				length = 1;
			if(isReportPercent)
				length *= 2;

			// init stats array
			if (isReportTotal && reportvalues != null && reportvalues.length > 0) {
				if (isGroupTotal)
					stats = new Statistic[groupbyvalues.length + 1][length + 1];
				else
					stats = new Statistic[groupbyvalues.length][length + 1];
			} else {
				if (isGroupTotal)
					stats = new Statistic[groupbyvalues.length + 1][length];
				else
					stats = new Statistic[groupbyvalues.length][length];
			}
			
			// foreach groupbyvalues
			double sumTotal = 0;
			double[] sumGroup = new double[length];
			double[][] subReport = null;
			if(isReportPercent) 
				subReport = new double[groupbyvalues.length][length / 2];
			for (int i = 0; i < groupbyvalues.length; i++) {
				Condition condition = getCondition();
				if(condition != null)
					condition = condition.getCopy();
				else 
					condition = new Condition();
				// co: if group by is long type and timeGroup isn't null, use group 
				// by value long to add condition
				if (timeGroup != null) {
					String variable = groupProperty.getVariable();
					if(variable != null && variable.equals("long")) {
						condition.add(groupField, groupbyvalues[i].getValue(), 2);
						
						long max = 0;
						if(i + 1 < groupbyvalues.length) {
							max = DataUtility.StringToLong(groupbyvalues[i + 1].getValue());
						} else {
							// get last group month
							long t = DataUtility.StringToLong(groupbyvalues[i].getValue());
							String format = null;
							int timeMode = timeGroup.getTimeMode();
							if(timeMode == ObjectOp.TIMEMODE_YEAR) {
								format = "yyyy";	
							} 
							if(timeMode == ObjectOp.TIMEMODE_MONTH) {
								format = "yyyy-MM";	
							} else if(timeMode == ObjectOp.TIMEMODE_DAY) {
								format = "yyyy-MM-dd";
							} 
							max = DataUtility.GetMaxTimeInMillis(t, format) + 1;
						}
						condition.add(groupField, max, -1);
					} else 
						condition.add(groupField, groupbyvalues[i].getName());
				}	else {
					condition.add(groupField, groupbyvalues[i].getValue());
				}
				if (condition != null) {
					// set total statistic field for every condition;
					double sumReport = 0;
					int j = 0;
					while(j < length) {
						if(!isReportPercent || j % 2 == 0) {
							double subTotal = 0;
							// set report condition
							Condition statCondition = condition.getCopy();
							int reportIndex = j;
							if(isReportPercent)
								reportIndex = j / 2;
							if (reportvalues != null && reportIndex < reportvalues.length) {
								statCondition.add(reportField, reportvalues[reportIndex].getValue());
							}
							// get totalrecores when statisticfield == null
							if (statisticField == null || statisticField.equals("default")) {
								subTotal = getHost().getTotalRecords(getObject(), statCondition);
							} else {
								Condition cond = statCondition.getCopy();
								cond.setSelect("SUM(" + statisticField + ") " + statisticField);
								Object[] obs = getHost().search(tobject, cond);
								if (obs != null && obs.length > 0 && obs[0] != null) {
									subTotal = DataUtility.StringToDouble(((StringHash) obs[0]).get(statisticField));
								}
							}
							// put statistic object into stats
							stats[i][j] = new Statistic();
							// don't special report by not set it
							if(reportvalues != null && reportvalues.length > 0) {
								stats[i][j].setName(reportvalues[reportIndex].getValue());
								if (reportvalues[reportIndex].getName() == null) {
									stats[i][j].setDisplay("");
								} 
								else {
									String display = null;
									StringHash info = new StringHash();
									info.put(reportField, reportvalues[reportIndex].getValue());
									Field field = showFormat.getRead(tobject, reportProperty, info, false);
									if(field != null)
										display = field.getShow();
									if(display == null || display.isEmpty()
											|| display.equals(reportvalues[reportIndex].getValue()))
										display = reportvalues[reportIndex].getName();
									stats[i][j].setDisplay(display);
								}
							} else {
								stats[i][j].setName("def");
								stats[i][j].setDisplay(getLocaleObjectString("message.statistic.default"));
							}

							stats[i][j].setTotal(DataUtility.DoubleToString(subTotal, statFormat));
							sumReport += subTotal;
							sumGroup[j] += subTotal;
							sumTotal += subTotal;
							if(isReportPercent && subReport != null)
								subReport[i][j / 2] = subTotal;
						}
						j++;
					}

					// report total of the group row
					if (isReportTotal && stats[i].length > length && reportvalues != null
							&& reportvalues.length > 0) {
						stats[i][length] = new Statistic();
						stats[i][length].setName(REPORT_TOTAL_NAME + i);
						stats[i][length].setDisplay(getLocaleObjectString("message.statistic.reportTotal"));
						stats[i][length].setTotal(DataUtility.DoubleToString(sumReport, statFormat));
					}
				}
			}

			NumberFormat format = NumberFormat.getPercentInstance();
			format.setMaximumFractionDigits(2);
			if(isReportPercent && subReport != null) {
				for (int i = 0; i < groupbyvalues.length; i++) {
					for (int j = 0; j < length; j += 2) {
						stats[i][j + 1] = new Statistic();
						stats[i][j + 1].setName("reportPercent" + j);

						if (reportvalues[j / 2].getName() == null) {
							stats[i][j + 1].setDisplay("%");
						} else {
							String display = null;
							StringHash info = new StringHash();
							info.put(reportField, reportvalues[j / 2].getValue());
							Field field = showFormat.getRead(tobject, reportProperty, info, false);
							if(field != null)
								display = field.getShow();
							if(display == null || display.isEmpty()
									|| display.equals(reportvalues[j / 2].getValue()))
								display = reportvalues[j / 2].getName();
							stats[i][j + 1].setDisplay(display + "（%）");
						}

						double value = 0;
						if(sumGroup[j] != 0)
							value = (double)subReport[i][j / 2] / sumGroup[j];
						stats[i][j + 1].setTotal(format.format(value));
					}
				}
			}

			// compute total line
			if(isGroupTotal && stats.length > groupbyvalues.length) {
				int j = 0;
				while(j < length) {
					if (isReportPercent && j % 2 != 0) {
						stats[groupbyvalues.length][j] = new Statistic();
						stats[groupbyvalues.length][j].setName("groupPercent" + j);
						stats[groupbyvalues.length][j].setDisplay(getLocaleObjectString("message.statistic.groupPercent"));
						stats[groupbyvalues.length][j].setTotal(format.format(1));
					} else {
						stats[groupbyvalues.length][j] = new Statistic();
						stats[groupbyvalues.length][j].setName(GROUP_TOTAL_NAME + j);
						String display = getLocaleObjectString("message.statistic.groupTotal");
						String sfield = statisticField;
						if (sfield != null) {
							Property sProperty = getObject().getProperty(sfield);
							if (sProperty != null)
								display += "(" + sProperty.getLocaleName(getLocaleManager()) + ")";
						}
						stats[groupbyvalues.length][j].setDisplay(display);
						stats[groupbyvalues.length][j].setTotal(DataUtility.DoubleToString(sumGroup[j], statFormat));
					}
					j++;
				}
	
				if (isReportTotal && stats[0].length > length && reportvalues != null && reportvalues.length > 0) {
					stats[groupbyvalues.length][length] = new Statistic();
					stats[groupbyvalues.length][length].setName("Total");
					stats[groupbyvalues.length][length].setDisplay(getLocaleObjectString("message.statistic.sumTotal"));
					stats[groupbyvalues.length][length].setTotal(DataUtility.DoubleToString(sumTotal, statFormat));
				}
			}
		}
		return stats;
	}

	/**
	 * get TObject object infos for special fieldName
	 */
	public ValueStructure[] getGroupValues(String fieldName) {
		ValueStructure[] groupbyvalues = null;
		// get group by Property
		Property property = getObject().getProperty(fieldName);
		if (property != null) {
			String parse = property.getParse();
			if (parse != null) {
				// get groupByValues for enum field
				if (parse.equals("boolean")
						|| parse.equals("enum")) {
					EnumValue[] enums = property.getEnums();
					if (enums != null) {
						groupbyvalues = new ValueStructure[enums.length];
						for (int i = 0; i < enums.length; i++) {
							groupbyvalues[i] = new ValueStructure(enums[i]
									.getDisplayValue(getLocaleManager()), enums[i]
									.getValue());
						}
					}
					return groupbyvalues;
				} else if(parse.equals("date") || parse.equals("datetime")) {
					// get date values
					String minvalue = getHost().getMinValue(getObject(), fieldName, null);
					String maxvalue = getHost().getMaxValue(getObject(), fieldName, null);
					long minl = 0;
					long maxl = 0;
					if(minvalue != null && maxvalue != null) {
						if(property.getVariable() != null
								&& (property.getVariable().equals("long") || property.getVariable().equals("int"))) {
							minl = DataUtility.StringToLong(minvalue);
							maxl = DataUtility.StringToLong(maxvalue);
						}
						else {
							String format = property.getFormat();
							if(format == null)
								format = "yyyy-MM-dd HH:mm:ss";
							Date minDate = DataUtility.StringToDate(minvalue, format);
							if(minDate != null)
								minl = minDate.getTime();
							Date maxDate = DataUtility.StringToDate(maxvalue, format);
							if(maxDate != null)
								maxl = maxDate.getTime();
						}
						if(minl > 0 && maxl > 0) {
							TimeGroup timeGroup = getTimeGroup();
							if(timeGroup != null) {
								int timeMode = timeGroup.getTimeMode();
								long timeStart = timeGroup.getTimeStart();
								long timeEnd = timeGroup.getTimeEnd();
								if(timeStart > minl)
									minl = timeStart;
								if(timeEnd > 0 && timeEnd < maxl)
									maxl = timeEnd;
								// group by year?
								if(timeMode == ObjectOp.TIMEMODE_YEAR) {
									// get min&max Year
									int[] years = DataUtility.GetYears(minl, maxl);
									if(years != null && years.length > 0) {
										// names[] construct values
										groupbyvalues = new ValueStructure[years.length];
										for(int i = 0; i < years.length; i++) {
											// value = min millis of the year
											long value = DataUtility.GetMinTimeInMillis(years[i]);
											groupbyvalues[i] = new ValueStructure(years[i] + "", value + "");
										}
										return groupbyvalues;
									}
								} else {
									// min max Month
									Vector<Calendar> cals = null;
									String format = null;
									if(timeMode == ObjectOp.TIMEMODE_MONTH) {
										cals = DataUtility.GetMonths(minl, maxl);
										format = "yyyy-MM";	
									} 
									// get min&max Day
									else if(timeMode == ObjectOp.TIMEMODE_DAY) {
										cals = DataUtility.GetDays(minl, maxl);
										format = "yyyy-MM-dd";	
									}
									if(cals != null && cals.size() > 0) {
										groupbyvalues = new ValueStructure[cals.size()];
										for(int i = 0; i < cals.size(); i++) {
											Calendar calendar = (Calendar)cals.get(i);
											if(calendar != null) {
												long time = calendar.getTimeInMillis();
												String name = DataUtility.LongToDateString(time, format);
												long value = DataUtility.GetMinTimeInMillis(time, format);
												groupbyvalues[i] = new ValueStructure(name, value + "");
											}
										}
										return groupbyvalues;
									}
								}
							}
						}
						return groupbyvalues;
					}
				}

				// get group values for non-enum field
				Condition condition = getCondition().getCopy();
				condition.setGroupbyCommand(fieldName);
				condition.setSelect(fieldName);
				condition.setOrder(fieldName);
				Object[] obs = getHost().search(getObject(), condition);
				if (obs != null && obs.length > 0) {
					groupbyvalues = new ValueStructure[obs.length];
					for (int i = 0; i < obs.length; i++) {
						StringHash info = (StringHash) obs[i];
						// get name from name value
						String value = info.get(fieldName);
						// if value parse is object
						if (parse.indexOf("object") >= 0) {
							String parseObjectName = null;
							String parseTarget = parse.substring(7);
							if (parseTarget.startsWith("this.")) {
								parseObjectName = info
										.get(parseTarget.substring(5));
							} else {
								parseObjectName = parseTarget;
							}
							TObject parseObject = getHost()
									.getObject(parseObjectName);
							if (parseObject != null) {
								StringHash objectInfo = getHost().getInfo(
										parseObject,
										DataUtility.StringToLong(value));
								if (objectInfo != null)
									groupbyvalues[i] = new ValueStructure(objectInfo
											.get(parseObject.getNameIdentity()),
											value);
							}
						}
						if(groupbyvalues[i] == null) {
							String name = info.get(getObject().getNameIdentity());
							if (name == null || name.length() <= 0) {
								name = property.getLocaleName(getLocaleManager());
							}
							groupbyvalues[i] = new ValueStructure(value, value);
						}
					}
				}
			}
		}
		return groupbyvalues;
	}

	public String getStatisticTitle() {
		StringBuilder sb = new StringBuilder();
		TObject tobject = getObject();
		if (tobject != null) {
			Property property = tobject
					.getProperty(getGroupField());
			if (property != null) {
				sb.append(getLocaleObjectString("message.by"));
				sb.append(property
						.getLocaleName(getLocaleManager()));
			}
		}
		sb.append(getLocaleObjectString("message.statistic"));
		sb.append(getLocaleObjectString("name"));

		return sb.toString();
	}

	public ValueStructure[] getGroupValues() {
		if(groupValues == null)
			groupValues = getGroupValues(getGroupField());
		return groupValues;
	}

	public ValueStructure[] getReportValues() {
		if(reportValues == null)
			reportValues = getGroupValues(getReportField());
		return reportValues;
	}

	public String getGroupField() {
		if(groupField == null) {
			groupField = getParameterValue(PARA_GROUP_FIELD);
		}
		return groupField;
	}

	public String getReportField() {
		if(reportField == null) {
			reportField = getParameterValue(PARA_REPORT_FIELD);
		}
		return reportField;
	}

	public String getStatisticField() {
		if(statisticField == null) {
			statisticField = getParameterValue(PARA_STAT_FIELD);
		}
		return statisticField;
	}

	public boolean isReportTotal() {
		return DataUtility.StringToBoolean(getParameterValue(PARA_REPORT_TOTAL));
	}

	public boolean isGroupTotal() {
		return DataUtility.StringToBoolean(getParameterValue(PARA_GROUP_TOTAL));
	}

	public boolean isReportPercent() {
		return DataUtility.StringToBoolean(getParameterValue(PARA_REPORT_PERCENT));
	}

	public TimeGroup getTimeGroup() {
		if(timeGroup == null) {
			int timeMode = DataUtility.StringToInt(getParameterValue(PARA_TIME_MODE));
			if(timeMode > 0) {
				timeGroup = new TimeGroup();
				timeGroup.setTimeMode(timeMode);
				timeGroup.setTimeStart(DataUtility.StringToLong(getParameterValue(PARA_TIME_START)));
				timeGroup.setTimeEnd(DataUtility.StringToLong(getParameterValue(PARA_TIME_END)));
			}
		}
		return timeGroup;
	}

	private boolean lock() {
		return lock.lock(getObjectName());
	}

	private boolean unlock() {
		return lock.unlock(getObjectName());
	}
}
