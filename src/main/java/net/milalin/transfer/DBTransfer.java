/*
 * Copies rows from a source database into a table of the application's own database, one row at a
 * time. A caller sets the source config file with setDBConfig, opens both connections with
 * createConnection, runs transfer and then calls closeConnection; transfer refuses to run if
 * either connection is missing. For each source row, getTransferValue maps every configured field
 * element to a value, and getInfoWhere with getInfo looks up an existing target row by the
 * identity columns. addInfo inserts the row only when no match is found. Foreground messages go to
 * the listener when one is set, otherwise to the host, while SQL text and errors also go to the
 * host's background log.
 */
package net.milalin.transfer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.milalin.database.DBDriver;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * ##########################################
 * 数据库转换类
 * ##########################################
 * 
 **/

public class DBTransfer {

	/**
	 * Source-database config file read by createOriginConnection; it must be set before
	 * createConnection is called.
	 */
	File dbFile = null;
	Host host = null;

	/**
	 * Connection to the application's own database, taken from the host's default driver; lookups
	 * and inserts run here.
	 */
	Connection currConn = null;
	/**
	 * Connection to the source database, built from dbFile; rows are only read from it.
	 */
	Connection originConn = null;
	/**
	 * When set, foreground messages go here instead of to the host.
	 */
	MessageListener listener = null;

	public DBTransfer(Host host) {
		this.host = host;

	}

	public void setDBConfig(File file) {
		dbFile = file;
	}

	/**
	 * Runs getSelectSQL on the source connection and hands the result set to the row loop. Returns
	 * null when a precondition fails or when the statement or query cannot be made, otherwise the
	 * two-element {handled, failed} array from the protected overload. The result set and
	 * statement are closed here even after a failure.
	 */
	public int[] transfer(String currTable, String originTable, String identity[], List<Element> elements) {
		if (host == null) {
			foregroundMessage("Host is null!");
			return null;
		}
		if (currTable == null || currTable.isEmpty() || originTable == null || originTable.isEmpty() || elements == null || elements.isEmpty()) {
			foregroundMessage("Host is null!");
			return null;
		}
		// The target connection is checked through getCurrentConnection, so an override applies,
		// while the source connection is read from the field.
		if (getCurrentConnection() == null || originConn == null) {
			String error = getLocaleString("message.transfer.error.connectionIsNull");
			foregroundMessage(error);
			return null;
		}

		int count[] = null;

		String sql = getSelectSQL(originTable);

		if (sql == null || sql.isEmpty()) {
			return count;
		}

		Statement statement = null;
		try {
			statement = originConn.createStatement();
		} catch (SQLException e) {
			exceptionOriginError(e);
		}
		if (statement == null) {
			return count;
		}

		String msg = getLocaleString("message.transfer.sql") + ":" + sql;
		foregroundMessage(msg);
		// The SQL text is logged with the "Origin DB - " prefix at type 2.
		backgroundOriginMessage(2, sql, 1);

		ResultSet rs = null;
		try {
			rs = statement.executeQuery(sql);
			if (rs != null) {
				count = transfer(currTable, originTable, rs, identity, elements);
			}

		} catch (SQLException e) {
			exceptionOriginError(e);
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				exceptionOriginError(e);
			}
		}
		try {
			statement.close();
		} catch (SQLException e) {
			exceptionOriginError(e);
		}
		return count;
	}

	/**
	 * 获取查询源数据SQL
	 * 
	 * @param originTable
	 */
	protected String getSelectSQL(String originTable) {
		// Selects every column; because the method is protected, a subclass can narrow or join
		// here, as long as the columns named in the fields' origin attributes still come back.
		return "SELECT * FROM " + originTable;
	}

	/**
	 * count[0] counts rows that were found or inserted, and count[1] counts rows where updateInfo
	 * returned false. For example, 10 source rows with 3 failed inserts give {7, 3}. The loop
	 * pauses 20 ms after each row and stops early once the host reports it is not alive.
	 */
	protected int[] transfer(String currTable, String originTable, ResultSet rs, String identity[], List<Element> elements) throws SQLException {
		int count[] = new int[2];
		count[0] = 0;
		count[1] = 0;

		// getIdentity yields at most one column, or null. With null, getInfoWhere returns null and
		// getInfo returns null, so every row goes straight to insertion without a duplicate check.
		if (identity == null) {
			identity = getIdentity(elements);
		}

		while (rs.next()) {
			// Checked before each row, so a host shutdown halts the transfer, and the row already
			// fetched is not counted.
			if (host.isAlive()) {
				boolean flag = false;
				StringHash transferInfo = getTransferInfo(currTable, originTable, rs, elements);
				if (transferInfo != null) {
					flag = updateInfo(currTable, transferInfo, identity, rs);
					if (!flag) {
						if (host != null) {
							StringBuilder msg = new StringBuilder();
							msg.append(getLocaleString("message.transfer.error.info"));
							msg.append(":");
							// Lists each identity column with its mapped value, e.g.
							// "id=42,code=A", so the failing row can be found.
							if (identity != null && identity.length > 0) {
								for (int i = 0; i < identity.length; i++) {// 显示出错数据中的ID值
									if (i > 0) {
										msg.append(",");
									}
									msg.append(identity[i]).append("=").append(transferInfo.get(identity[i]));
								}
							}
							foregroundMessage(msg.toString());
						}
					}
				}
				if (flag) {
					count[0]++;
				} else {
					count[1]++;
				}
			} else {
				foregroundMessage(getLocaleString("message.host.error.notAlive"));
				break;
			}
			try {
				// A fixed 20 ms delay per row means 1000 rows take at least 20 seconds; an
				// interrupt is reported and the loop continues.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				exceptionError(e);
			}
		}
		return count;
	}

	/**
	 * Insert-if-absent: an existing matching row counts as success and is left unchanged, because
	 * setInfo is not called on this path.
	 */
	protected boolean updateInfo(String table, StringHash transferInfo, String identity[], ResultSet rs) throws SQLException {
		boolean flag = false;

		String where = getInfoWhere(transferInfo, identity);
		StringHash info = getInfo(table, where);
		if (info == null) {
			flag = addInfo(table, transferInfo, rs);
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Keys the target row by each element's name, which is the target column. Fields that resolve
	 * to null are left out, so the insert does not name those columns.
	 */
	protected StringHash getTransferInfo(String currTable, String originTable, ResultSet rs, List<Element> elements) throws SQLException {
		StringHash newInfo = new StringHash();
		for (Element field : elements) {
			if (field == null) {
				continue;
			}
			String currName = field.getName();
			if (currName == null || currName.isEmpty()) {
				continue;
			}
			String value = getTransferValue(currTable, originTable, field, rs);
			if (value != null) {
				newInfo.put(currName, value);
			}
		}
		return newInfo;
	}

	/**
	 * Reads only the first matching row, as column name to string, with SQL NULL stored as an
	 * empty string. Returns null when nothing matches, when the where clause is null or empty, or
	 * when a statement error occurs.
	 */
	protected StringHash getInfo(String table, String where) {
		if (table == null || where == null || where.isEmpty() || currConn == null) {
			return null;
		}
		StringBuilder selectSQL = new StringBuilder();
		selectSQL.append("SELECT * FROM ").append(table);
		selectSQL.append(" WHERE ").append(where);

		String sql = selectSQL.toString();

		backgroundMessage(2, sql, 1);
		StringHash info = null;
		Statement currStatement = null;
		try {
			currStatement = currConn.createStatement();
		} catch (SQLException e) {
			exceptionError(e);
		}
		if (currStatement == null) {
			return info;
		}
		ResultSet rs = null;
		try {
			rs = currStatement.executeQuery(sql);
			if (rs != null && rs.next()) {
				ResultSetMetaData rsmd = rs.getMetaData();
				if (rsmd != null) {
					int count = rsmd.getColumnCount();
					// With zero columns info stays null and the loop below does not run.
					if (count > 0) {
						info = new StringHash();
					}
					for (int i = 1; i <= count; i++) {
						String name = rsmd.getColumnName(i);
						if (name == null || name.isEmpty()) {
							continue;
						}
						String value = rs.getString(name);
						if (value == null) {
							value = "";
						}
						info.put(name, value);
					}
				}
			}
		} catch (SQLException e) {
			exceptionError(e);
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				exceptionError(e);
			}
		}
		try {
			currStatement.close();
		} catch (SQLException e) {
			exceptionError(e);
		}
		return info;
	}

	/**
	 * Joins one condition per identity column with AND. A non-empty value becomes col='value' with
	 * single quotes doubled, so O'Brien gives name='O''Brien'. A missing or empty value matches
	 * either an empty string or NULL, e.g. (code='' OR code IS NULL).
	 */
	protected String getInfoWhere(StringHash transferInfo, String identity[]) {
		if (transferInfo == null || identity == null || identity.length < 1) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		boolean and = false;
		for (int i = 0; i < identity.length; i++) {
			if (and) {
				where.append(" AND ");
			} else {
				and = true;
			}
			String value = transferInfo.get(identity[i]);
			if (value != null && !value.isEmpty()) {
				where.append(identity[i]).append("='").append(value.replace("'", "''")).append("'");
			} else {
				where.append("(");
				where.append(identity[i]).append("=''");
				where.append(" OR ");
				where.append(identity[i]).append(" IS NULL");
				where.append(")");
			}
		}
		return where.toString();
	}

	/**
	 * 追加数据
	 * 
	 * @param currTable
	 * @param transferInfo
	 * @param rs 遍历表返回的数据
	 * @throws SQLException
	 */
	protected boolean addInfo(String currTable, StringHash transferInfo, ResultSet rs) throws SQLException {
		// The source row is ignored here; a subclass can override this overload to use it.
		return addInfo(currTable, transferInfo);
	}

	/**
	 * 追加数据
	 * 
	 * @param table
	 * @param info
	 */
	protected boolean addInfo(String table, StringHash info) {
		// Builds the column list from keys() and the value list from elements() in two separate
		// passes, so columns and values line up only if both enumerations visit entries in the
		// same order.
		if (table == null || table.isEmpty() || info == null || currConn == null) {
			return false;
		}
		// SQL：INSERT INTO 表名 ( 字段1 ， 字段2 ， 字段3 ... ) VALUES ( 值1 ， 值2 ， 值3 ... )
		StringBuilder insertSQL = new StringBuilder();
		insertSQL.append("INSERT INTO ").append(table);
		insertSQL.append(" (");
		Enumeration<String> fields = info.keys();
		if (fields != null) {
			boolean delim = false;
			while (fields.hasMoreElements()) {
				if (delim) {
					insertSQL.append(",");
				} else {
					delim = true;
				}
				insertSQL.append(fields.nextElement());
			}
		}
		insertSQL.append(" ) VALUES (");
		ArrayList<String> array = new ArrayList<>();
		Enumeration<String> values = info.elements();
		if (values != null) {
			boolean delim = false;
			while (values.hasMoreElements()) {
				if (delim) {
					insertSQL.append(",");
				} else {
					delim = true;
				}
				String value = values.nextElement();
				// setInsertSQL either inlines a quoted literal or appends "?" and queues the
				// value, so array holds the placeholder values in SQL order.
				setInsertSQL(value, insertSQL, array);
			}
		}
		insertSQL.append(")");

		String sql = insertSQL.toString();
		backgroundMessage(2, sql, 1);

		boolean flag = false;

		PreparedStatement pstmt = null;
		try {
			pstmt = currConn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// JDBC parameters are 1-based, so the i-th queued value binds to the i-th "?".
			for (int i = 0; i < array.size(); i++) {
				String s = array.get(i);
				pstmt.setString(i + 1, s);
			}
			pstmt.execute();
			// Success means execute returned without an exception; the affected row count is not
			// checked.
			flag = true;
		} catch (SQLException e) {
			exceptionError(e);
		}
		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (SQLException e) {
				exceptionError(e);
			}
		}
		return flag;
	}

	/**
	 * 修改信息
	 */
	protected boolean setInfo(String currTable, StringHash transferInfo, StringHash info, String identity) {
		// Sets every mapped column of transferInfo on the target row whose identity column equals
		// the value held in info. Returns true only when at least one row is updated; nothing in
		// this class's transfer path calls it.
		if (currTable == null || currTable.isEmpty() || transferInfo == null || info == null || identity == null || identity.isEmpty()) {
			return false;
		}

		// Goes through getCurrentConnection, while addInfo and getInfo read the field directly.
		Connection currConn = getCurrentConnection();
		if (currConn == null) {
			return false;
		}

		// 修改SQL：UPDATE 表名 SET 字段1 = 值1,字段2 = 值2,... WHERE 给定编号项=给定编号项值
		StringBuilder updateSQL = new StringBuilder();
		updateSQL.append("UPDATE ").append(currTable).append(" SET ");
		List<String> array = new ArrayList<>();
		boolean delim = false;
		Iterator<Map.Entry<String, String>> iterator = transferInfo.entrySet().iterator();
		for (; iterator.hasNext();) {
			Map.Entry<String, String> entry = iterator.next();
			if (entry == null) {
				continue;
			}
			String currName = entry.getKey();
			if (currName == null) {
				continue;
			}
			String value = entry.getValue();
			if (delim) {
				updateSQL.append(",");
			} else {
				delim = true;
			}
			updateSQL.append(currName).append("=");
			// Uses the same inline-or-placeholder choice as setInsertSQL, with the same order rule
			// for array.
			if (DataUtility.IsNormalPrintString(value)) {
				updateSQL.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
			} else {
				array.add(value);
				updateSQL.append("?");
			}
		}

		updateSQL.append(" WHERE ").append(identity).append("=").append(info.get(identity));

		String sql = updateSQL.toString();
		backgroundMessage(2, sql, 1);

		boolean flag = false;

		PreparedStatement pstmt = null;
		try {
			pstmt = currConn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			for (int i = 0; i < array.size(); i++) {
				String s = array.get(i);
				pstmt.setString(i + 1, s);
			}
			int count = pstmt.executeUpdate();
			if (count > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			exceptionError(e);
		}
		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (SQLException e) {
				exceptionError(e);
			}
		}
		return flag;
	}

	/**
	 * 获取转换值
	 * 
	 * @param currTable
	 * @param originTable
	 * @param field
	 * @param rs
	 * @throws SQLException
	 */
	protected String getTransferValue(String currTable, String originTable, Element field, ResultSet rs) throws SQLException {
		// With an origin attribute, reads that source column, optionally trims it by bytes, then
		// maps it through the enum attribute. Without origin, uses the default attribute, where
		// {now} becomes the host's current time in milliseconds and any other value, braces
		// included, is taken literally. Returns null when neither path yields a value.
		String value = null;
		// 1.源数据转换：origin
		String origin = field.attributeValue("origin");
		if (origin != null && !origin.isEmpty()) {
			value = rs.getString(origin);
			if (value != null) {
				// 1.1.截取：substring
				String format = field.attributeValue("format");
				if (format != null && !format.isEmpty()) {
					// "start" keeps the first N bytes and "end" keeps the last N, using the
					// platform default charset; the offsets 6 and 4 skip the prefix plus one
					// separator character. For example, "start:3" on "abcdef" gives "abc", and
					// "end:2" gives "ef".
					if (format.startsWith("start")) {
						int len = DataUtility.StringToInt(format.substring(6));
						byte bs[] = value.getBytes();
						if (bs.length > len) {
							byte nbs[] = new byte[len];
							System.arraycopy(bs, 0, nbs, 0, len);
							value = new String(nbs);
						}
					} else if (format.startsWith("end")) {
						int len = DataUtility.StringToInt(format.substring(4));
						byte bs[] = value.getBytes();
						int length = bs.length;
						if (length > len) {
							byte nbs[] = new byte[len];
							System.arraycopy(bs, length - len, nbs, 0, len);
							value = new String(nbs);
						}
					}
				}
			}
			// 1.2.枚举：enum
			StringHash enums = DataUtility.StringToInfo(field.attributeValue("enum"), ";");
			if (enums != null && enums.size() > 0) {
				String newValue = value != null ? enums.get(value) : null;
				if (newValue == null) {
					newValue = enums.get("other");
				}
				if (newValue != null) {
					value = newValue;
				}
			}
		} else {
			// 2.默认数据转换：default
			String def = field.attributeValue("default");
			if (def != null && !def.isEmpty()) {
				if (def.startsWith("{") && def.endsWith("}")) {// 系统属性
					String parse = def.substring(1, def.length() - 1);
					if (parse.equals("now")) {
						value = host.currentTimeMillis() + "";
					} else {
						value = def;
					}
				} else {
					value = def;
				}
			}
		}
		return value;
	}

	/**
	 * Closes any earlier connections first, so a repeated call replaces them. The source
	 * connection is tried only if the target one succeeded, and whatever opened stays open until
	 * closeConnection.
	 */
	public boolean createConnection() {
		this.closeConnection();
		boolean flag = createCurrConnection();
		if (flag) {
			flag = createOriginConnection();
		}
		return flag;
	}

	/**
	 * 获取当前系统数据库连接
	 */
	private boolean createCurrConnection() {
		if (host == null) {
			return false;
		}
		// The target database is the host database manager's default driver.
		String driverName = host.getTObjectManager().getDatabaseManager().getDefaultDriverName();
		if (driverName == null || driverName.isEmpty()) {
			String message = getLocaleString("message.transfer.error.dbDriverNameNotFound");
			foregroundMessage(message);
			return false;
		}

		DBDriver dbDriver = host.getTObjectManager().getDatabaseManager().getDriver(driverName);
		if (dbDriver == null) {
			String message = getLocaleString("message.transfer.error.dbDriverNotFound");
			foregroundMessage(message);
			return false;
		}

		boolean flag = false;
		try {
			currConn = dbDriver.getConnection();
			flag = true;
		} catch (Exception e) {
			exceptionError(e);
		}
		return flag;
	}

	/**
	 * Reads class, url, user and password from the value attributes of the children of a database
	 * element under dbFile's root. url is required, and without a class name no connection is
	 * tried and false is returned. A failed class load is only reported; DriverManager is still
	 * tried.
	 */
	private boolean createOriginConnection() {
		if (host == null) {
			return false;
		}
		if (dbFile == null) {
			String message = getLocaleString("message.transfer.error.dbFile");
			foregroundMessage(message);
			return false;
		}

		String className = null;
		String url = null;
		String user = null;
		String password = null;
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			document = reader.read(dbFile);
		} catch (DocumentException e) {
			exceptionError(e);
		}

		if (document != null) {
			Element root = document.getRootElement();

			if (root != null) {
				Element database = root.element("database");
				if (database != null) {
					Element classElement = database.element("class");
					if (classElement != null) {
						className = classElement.attributeValue("value");
					}
					Element urlElement = database.element("url");
					if (urlElement != null) {
						url = urlElement.attributeValue("value");
					}
					Element userElement = database.element("user");
					if (userElement != null) {
						user = userElement.attributeValue("value");
					}
					Element passwordElement = database.element("password");
					if (passwordElement != null) {
						password = passwordElement.attributeValue("value");
					}
				}
			}
		}

		if (url == null || url.isEmpty()) {
			String message = getLocaleString("message.transfer.error.dbFile");
			foregroundMessage(message);
			return false;
		}

		boolean flag = false;
		if (className != null && !className.isEmpty()) {
			try {
				Class.forName(className);
			} catch (ClassNotFoundException e) {
				exceptionError(e);
			}
			// The configured password is passed through MilaLin's deCode before connecting.
			String pwd = MilaLin.getInstance().deCode(password);

			try {
				originConn = DriverManager.getConnection(url, user, pwd);
				flag = true;
			} catch (SQLException e) {
				exceptionOriginError(e);
			}
		}
		return flag;
	}

	/**
	 * Both fields are nulled even if close throws, so a later transfer sees them as missing.
	 */
	public void closeConnection() {
		if (currConn != null) {
			try {
				currConn.close();
			} catch (SQLException e) {
				exceptionError(e);
			}
		}
		currConn = null;

		if (originConn != null) {
			try {
				originConn.close();
			} catch (SQLException e) {
				exceptionOriginError(e);
			}
		}
		originConn = null;
	}

	protected Connection getCurrentConnection() {
		return currConn;
	}

	protected Connection getOriginConnection() {
		return originConn;
	}

	/**
	 * 获取标识信息
	 * 
	 * @param elements
	 */
	private String[] getIdentity(List<Element> elements) {
		// Only the first element whose identity attribute is true counts; later marked elements
		// are ignored.
		if (elements != null) {
			for (Element field : elements) {
				if (field == null) {
					continue;
				}
				String currName = field.getName();
				if (currName == null || currName.isEmpty()) {
					continue;
				}
				boolean flag = DataUtility.StringToBoolean(field.attributeValue("identity"));
				if (flag) {
					return new String[] { currName };
				}
			}
		}
		return null;
	}

	protected Host getHost() {
		return host;
	}

	/**
	 * Returns null when there is no host or locale manager; foregroundMessage then drops the
	 * message because it skips null.
	 */
	protected String getLocaleString(String key) {
		if (key == null || key.isEmpty()) {
			return null;
		}

		Host host = getHost();
		if (host != null) {
			LocaleManager localeManager = host.getLocaleManager();
			if (localeManager != null) {
				return localeManager.getString(key);
			}
		}
		return null;
	}

	protected void foregroundMessage(String message) {
		if (message != null) {
			if (this.listener != null) {
				this.listener.appendln(message);
			} else if (host != null) {
				host.foregroundMessage(message);
			}
		}
	}

	/**
	 * deep is passed on one higher, and backgroundOriginMessage adds two more first, so
	 * backgroundOriginMessage(2, sql, 1) reaches the host with deep 4.
	 */
	protected void backgroundMessage(int type, String message, int deep) {
		if (host != null) {
			host.backgroundMessage(type, message, deep + 1);
		}
	}

	protected void backgroundOriginMessage(int type, String message, int deep) {
		backgroundMessage(type, "Origin DB - " + message, deep + 2);
	}

	/**
	 * Exceptions are logged at type 4 and also shown in the foreground.
	 */
	protected void exceptionError(Exception e) {
		if (e != null) {
			String error = e.getMessage();
			backgroundMessage(4, error, 2);
			foregroundMessage(error);
		}
	}

	protected void exceptionOriginError(Exception e) {
		if (e != null) {
			String error = e.getMessage();
			backgroundOriginMessage(4, error, 2);
			foregroundMessage(error);
		}
	}

	/**
	 * 设置插入语句
	 * 
	 * @param value
	 * @param sql
	 * @param values
	 */
	protected void setInsertSQL(String value, StringBuilder sql, List<String> values) {
		// Values that pass DataUtility.IsNormalPrintString are inlined as quoted literals with
		// single quotes doubled. All others become "?" and are queued in values for binding, so
		// sql and values must be built together.
		if (DataUtility.IsNormalPrintString(value)) {
			sql.append("'").append(String.valueOf(value).replace("'", "''")).append("'");
		} else {
			values.add(value);
			sql.append("?");
		}
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public MessageListener getListener() {
		return listener;
	}
}
