/*
 * Holds the settings for one named database connection, loads its JDBC driver, and opens
 * connections through that driver. The configuration constructor reads each setting from
 * MilaLinProperties under keys beginning "milalin.database.driver.{name}". Url, user and password
 * are first looked up in the system Preferences node /milalin/database/{name}, and the properties
 * are used only when the node has no value. set applies the values, and its setDriver step loads,
 * instantiates and registers the driver class through the MilaLin instance. SQL commands, field
 * names and escape pairs are gathered into maps read back with getCommand, getField and
 * getTransfer. setConnectConfig writes url, user and the enCode form of the password back to
 * Preferences.
 */
package net.milalin.database;

import java.net.ProxySelector;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.Preferences;

import net.milalin.system.MilaLin;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * 数据库连接参数和加载类
 * 
 * @see java.sql.Driver
 */
public class DBDriver {

	/** 数据驱动注册表路径/milalin */
	public static final String REGKEY_DATABASE = "/milalin/database";
	/**
	 * These key names serve twice: as attribute names inside the Preferences node and as suffixes
	 * of the property keys, for example "milalin.database.driver.{name}.url".
	 */
	public static final String KEY_DBDEFAULT = "default";
	public static final String KEY_DBURL = "url";
	public static final String KEY_DBUSER = "user";
	public static final String KEY_DBPASSWORD = "password";
	public static final String KEY_TRANSFER = "transfer";
	public static final String KEY_CHAR = "char";
	/**
	 * Attributes read from each "transfer.charN" key; origin is the text to match and escape is
	 * its replacement stored in the transfer map.
	 */
	public static final String ATTR_ORIGIN = "origin";
	public static final String ATTR_ESCAPE = "escape";
	/**
	 * Root of every configuration key this class reads; the driver name and a setting name are
	 * appended with dots.
	 */
	public static final String PREFIX_DRIVER = "milalin.database.driver";

	/** 数据库名称 */
	String name;
	/** 数据驱动类路径 * */
	String driverClass;
	/** 数据库类型 * */
	String type;
	/** 数据库连接URL **/
	String url;
	/** 连接用户名 **/
	String user;
	/** 连接密码 **/
	String password;

	/** 数据驱动 **/
	Driver driver;
	/** 连接池初始大小 **/
	int minPoolSize;
	/** 连接池扩展阈值 **/
	int maxPoolSize;
	/** 连接最大使用次数-轮换 **/
	int maxUseCount;
	/** 连接超时时间 **/
	int maxTimeOut;
	/** 是否转换native-2-ascii **/
	boolean toAscii;
	/** 是否转换string2bytes-b2s **/
	boolean stringToBytes;

	/** 数据库命令 **/
	Properties commands;
	/** 数据库字段 **/
	Properties fields;

	/** 转义字符 **/
	StringHash transfer;
	/** 是否自动id-bigint **/
	boolean autoId;
	/** 支持使用BLOB拼接 **/
	boolean canBlobAppend;
	/** 不会自动关闭PreparedStatement语句对象 **/
	boolean notAutoClosePreparedStatement;

	/**
	 * With a null name the constructor returns at once, so every field keeps its Java default and
	 * driver stays null.
	 */
	public DBDriver(String name, MilaLinProperties xp) {
		if (name == null) {
			return;
		}
		// Must be assigned before readRegister, which builds the Preferences path from getName();
		// otherwise the lookups would go to the node /milalin/database/null.
		this.name = name;
		// The bare key "milalin.database.driver.{name}" carries the database type, and the
		// ".class" key names the driver class.
		String type = xp.get(PREFIX_DRIVER + '.' + name, "value");
		String driverClass = xp.get(PREFIX_DRIVER + '.' + name + "." + "class", "value");
		// A value stored in Preferences takes precedence; the properties file is only the fallback
		// when the node has no such attribute.
		String url = readRegister(KEY_DBURL);
		if (url == null) {
			url = xp.get(PREFIX_DRIVER + '.' + name + "." + KEY_DBURL, "value");
		}
		String user = readRegister(KEY_DBUSER);
		if (user == null) {
			user = xp.get(PREFIX_DRIVER + '.' + name + "." + KEY_DBUSER, "value");
		}
		String password = readRegister(KEY_DBPASSWORD);
		if (password == null) {
			password = xp.get(PREFIX_DRIVER + '.' + name + "." + KEY_DBPASSWORD, "value");
		}
		int minPoolSize = DataUtility.StringToInt(xp.get(PREFIX_DRIVER + '.' + name + "." + "minPoolSize", "value"));
		int maxPoolSize = DataUtility.StringToInt(xp.get(PREFIX_DRIVER + '.' + name + "." + "maxPoolSize", "value"));
		int maxUseCount = DataUtility.StringToInt(xp.get(PREFIX_DRIVER + '.' + name + "." + "maxUseCount", "value"));
		int maxTimeOut = DataUtility.StringToInt(xp.get(PREFIX_DRIVER + '.' + name + "." + "maxTimeOut", "value"));
		boolean isToAscii = DataUtility.StringToBoolean(xp.get(PREFIX_DRIVER + '.' + name + "." + "native2ascii", "value"));
		boolean isStringToBytes = DataUtility.StringToBoolean(xp.get(PREFIX_DRIVER + '.' + name + "." + "string2bytes",
				"value"));
		boolean isAutoId = DataUtility.StringToBoolean(xp.get(PREFIX_DRIVER + '.' + name + "." + "autoId", "value"));
		boolean isBlobAppend = DataUtility.StringToBoolean(xp.get(PREFIX_DRIVER + '.' + name + "." + "blobAppend",
				"value"));
		boolean isNotAutoClosePreparedStatement = DataUtility.StringToBoolean(xp.get(PREFIX_DRIVER + '.' + name + "."
				+ "notAutoClosePreparedStatement", "value"));
		set(name, type, driverClass, url, user, password, minPoolSize, maxPoolSize, maxUseCount, maxTimeOut, isAutoId,
				isToAscii, isStringToBytes, isBlobAppend, isNotAutoClosePreparedStatement);
		// getProperties lists the child keys under sqlCommand; each child's value is stored under
		// that child's name, so a child "now" becomes the command for getCommand("now").
		Vector<String> v = xp.getProperties(PREFIX_DRIVER + '.' + name + "." + "sqlCommand");
		if (v != null) {
			String cmdKey;
			String cmd;
			for (Enumeration<String> e = v.elements(); e.hasMoreElements();) {
				cmdKey = e.nextElement();
				cmd = xp.get(PREFIX_DRIVER + '.' + name + "." + "sqlCommand" + "." + cmdKey, "value");
				addCommand(cmdKey, cmd);
			}
		}
		v = xp.getProperties(PREFIX_DRIVER + '.' + name + "." + "field");
		if (v != null) {
			String fieldKey;
			String field;
			for (Enumeration<String> e = v.elements(); e.hasMoreElements();) {
				fieldKey = e.nextElement();
				field = xp.get(PREFIX_DRIVER + '.' + name + "." + "field" + "." + fieldKey, "value");
				addField(fieldKey, field);
			}
		}
		int index = 1;
		String key;
		String origin = null;
		String escape = null;
		// Reads char1, char2, and so on, and stops at the first missing or empty origin. With
		// char1, char2 and char4 defined, only two pairs are read and char4 is never reached. An
		// entry with an origin but no escape is skipped without ending the loop.
		do {
			key = PREFIX_DRIVER + "." + name + "." + KEY_TRANSFER + "." + KEY_CHAR + index;
			origin = xp.getProperty(key, ATTR_ORIGIN);
			if (origin == null || origin.isEmpty()) {
				break;
			}
			escape = xp.getProperty(key, ATTR_ESCAPE);
			if (escape != null) {
				addTransfer(origin, escape);
			}
			index++;
		} while (origin != null && !origin.isEmpty());
	}

	public DBDriver(String name, String type, String driverClass, String url, String user, String password,
			int minPoolSize, int maxPoolSize, int maxUseCount, int maxTimeOut, boolean isAutoId, boolean isToAscii,
			boolean isStringToBytes, boolean isCanBlobAppend, boolean notAutoClosePreparedStatement) {
		set(name, type, driverClass, url, user, password, minPoolSize, maxPoolSize, maxUseCount, maxTimeOut, isAutoId,
				isToAscii, isStringToBytes, isCanBlobAppend, notAutoClosePreparedStatement);
	}

	/**
	 * Runs setDriver, so each call loads and registers a driver again. setName, setType, setUser
	 * and setPassword ignore nulls and keep their earlier value, but setUrl stores a null.
	 */
	public void set(String name, String type, String driverClass, String url, String user, String password,
			int minPoolSize, int maxPoolSize, int maxUseCount, int maxTimeOut, boolean isAutoId, boolean isToAscii,
			boolean isStringToBytes, boolean isCanBlobAppend, boolean notAutoClosePreparedStatement) {
		setName(name);
		setType(type);
		setDriver(driverClass);
		setUrl(url);
		setUser(user);
		setPassword(password);
		setMinPoolSize(minPoolSize);
		setMaxPoolSize(maxPoolSize);
		setMaxUseCount(maxUseCount);
		setMaxTimeOut(maxTimeOut);
		setAutoId(isAutoId);
		setToAscii(isToAscii);
		setStringToBytes(isStringToBytes);
		setCanBlobAppend(isCanBlobAppend);
		setNotAutoClosePreparedStatement(notAutoClosePreparedStatement);
	}

	public String getName() {
		return name;
	}

	/**
	 * 设置连接名
	 * 
	 * @param name
	 *            服务器名称，用于标记数据库连接
	 */
	private void setName(String name) {
		if (name != null) {
			this.name = name;
		}
	}

	/**
	 * 设置数据库类型
	 * 
	 * @param type
	 *            数据库类型
	 */
	private void setType(String type) {
		if (type != null) {
			this.type = type;
		}
	}

	/**
	 * 数据库驱动类名称
	 * 
	 * @param driverClass
	 *            驱动类名称
	 */
	public void setDriver(String driverClass) {
		// Without a MilaLin instance the class is never loaded, and only a "can't load" message is
		// logged. If instantiation fails, the driver field keeps whatever it held before.
		Class<?> c = null;
		// The class is resolved through MilaLin's loadClass rather than Class.forName.
		MilaLin milalin = MilaLin.getInstance();
		if (milalin != null) {
			c = milalin.loadClass(driverClass);
		}
		if (c != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Load Database Driver Class- ");
			sb.append(c.toString());
			appendMessage(255, sb.toString(), 1);
			try {
				driver = (Driver) c.newInstance();
			} catch (NoClassDefFoundError | IllegalAccessException | InstantiationException e) {
				StringBuilder error = new StringBuilder();
				error.append("Exception when create Driver instance![class=");
				error.append(driverClass);
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
			// This line is logged even when instantiation failed, so the log alone does not show
			// success; the driver != null check below decides whether registration happens.
			sb = new StringBuilder();
			sb.append("Load Database Driver - ");
			sb.append(driverClass);
			appendMessage(255, sb.toString(), 1);
			if (driver != null) {
				try {
					// Registering with DriverManager lets code elsewhere find the driver by URL;
					// getConnection in this class calls the Driver object directly and does not
					// need it.
					DriverManager.registerDriver(driver);
				} catch (SQLException e) {
					StringBuilder error = new StringBuilder();
					error.append("SQLException when register driver![driver=");
					error.append(driver);
					error.append("] - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					appendMessage(4, error.toString(), 1);
				}
				// Logged after the try block, so it also appears when registerDriver threw.
				appendMessage(255, "Register Database Driver!", 1);
			} else {
				StringBuilder error = new StringBuilder();
				error.append("load driver is null by class - ");
				error.append(driverClass);
				appendMessage(4, error.toString(), 1);
			}
		} else {
			StringBuilder error = new StringBuilder();
			error.append("can't load driver class - ");
			error.append(driverClass);
			appendMessage(4, error.toString(), 1);
		}

	}

	public Driver getDriver() {
		return driver;
	}

	public boolean isAutoId() {
		return autoId;
	}

	public boolean isToAscii() {
		return toAscii;
	}

	public boolean isStringToBytes() {
		return stringToBytes;
	}

	/** 设置连接URL **/
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/** 设置连接用户名 **/
	public void setUser(String user) {
		if (user != null) {
			this.user = user;
		}

	}

	/** 获取连接用户名 **/
	public String getUser() {
		return user;
	}

	/** 设置连接密码 **/
	public void setPassword(String password) {
		if (password != null) {
			this.password = password;
		}
	}

	/** 获取连接密码 **/
	public String getPassword() {
		return password;
	}

	public Connection getConnection() throws Exception{
		return getConnection(getUser(), getPassword());
    }
  
  /**
   * Uses the url currently stored, which may be null when setUrl was given null.
   */
  public Connection getConnection(String user, String password) throws Exception{
    return getConnection(getUrl(), user, password);
  }
  
  /**
   * Returns null when no driver was loaded. Under JDBC, Driver.connect also returns null when the
   * driver does not accept the URL, so callers must check the result.
   */
  public Connection getConnection(String url, String user, String password) throws Exception{
    Connection connection = null;
    if (driver != null) {
      Properties p = new Properties();
      if (user != null) {
        // The "user" entry is left out when user is null; the driver then applies its own default.
        p.setProperty("user", user);
      }
      // The password is expected in its enCode form, as setConnectConfig writes it, and is passed
      // through deCode just before connecting.
      p.setProperty("password", MilaLin.getInstance().deCode(password));
      // This clears the process-wide default ProxySelector on every connection attempt, not just
      // for this driver.
      ProxySelector.setDefault(null);
      connection = driver.connect(url, p);
    }
    return connection;
  }

	public void addCommand(String key, String cmd) {
		if (commands == null) {
			commands = new Properties();
		}
		commands.setProperty(key, cmd);
	}

	public void addField(String key, String cmd) {
		if (fields == null) {
			fields = new Properties();
		}
		fields.setProperty(key, cmd);
	}

	/**
	 * The map is created even when key or value is null, so after any call getTransfer no longer
	 * returns null, though it may be empty.
	 */
	public void addTransfer(String key, String value) {
		if (transfer == null) {
			transfer = new StringHash();
		}
		if (key != null && value != null) {
			transfer.put(key, value);
		}
	}

	/**
	 * Returns the live Properties object, or null if no command was ever added.
	 */
	public Properties getCommands() {
		return commands;
	}

	/**
	 * 获取SQL命令，未配置时返回key本身
	 */
	public String getCommand(String key) {
		String cmd = null;
		if (commands != null) {
			cmd = commands.getProperty(key);
		}
		if (cmd == null) {
			cmd = key;
		}
		return cmd;
	}

	/**
	 * Like getCommand, falls back to the key itself, so an unmapped field name is used unchanged.
	 */
	public String getField(String key) {
		String field = null;
		if (fields != null) {
			field = fields.getProperty(key);
		}
		if (field == null) {
			field = key;
		}
		return field;
	}

	public StringHash getTransfer() {
		return transfer;
	}

	/**
	 * 设置主要的数据连接属性
	 * 
	 * @param user
	 *            连接用户名
	 * @param password
	 *            连接密码
	 * @param url
	 *            连接ULR
	 * @return 是否成功设置属性
	 */
	public boolean setConnectConfig(String url, String user, String password) {
		boolean flag = true;
		if (!writeRegister(KEY_DBURL, url)) {
			flag = false;
		}
		if (!writeRegister(KEY_DBUSER, user)) {
			flag = false;
		}
		if (!writeRegister(KEY_DBPASSWORD, MilaLin.getInstance().enCode(password))) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 获取注册表值
	 * <p>
	 * 从System.Preference注册表的目录/milalin/database/{name}获取属性，key=attribute，默认值为null
	 * 
	 * @param attribute
	 *            属性名
	 * @return 属性值
	 */
	protected String readRegister(String attribute) {
		String value = null;
		// Preferences.node creates the node if it does not exist yet, so a read can also create an
		// empty node under the system root.
		Preferences preferences = Preferences.systemRoot().node(REGKEY_DATABASE + '/' + getName());
		if (preferences != null) {
			try {
				value = preferences.get(attribute, null);
			} catch (IllegalStateException | NullPointerException e) {
				StringBuilder error = new StringBuilder();
				error.append("Exception when get preference![key=");
				error.append(attribute);
				error.append(", def=null] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(3, error.toString(), 1);
			}
		}
		return value;
	}

	/**
	 * 写注册表值
	 * <p>
	 * 对系统注册表项/milalin/database/{name}添加属性，key=attribute，值为value
	 * 
	 * @param attribute
	 *            属性名称
	 * @param value
	 *            属性值
	 * @return 添加属性是否成功
	 */
	protected boolean writeRegister(String attribute, String value) {
		// Writes to the node of the current name, so the target node changes if the name changes.
		boolean flag = false;
		Preferences preferences = Preferences.systemRoot().node(REGKEY_DATABASE + '/' + getName());
		if (preferences != null) {
			try {
				preferences.put(attribute, value);
				flag = true;
			} catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {
				StringBuilder error = new StringBuilder();
				error.append("Exception when get preference![key=");
				error.append(attribute);
				error.append(", value=");
				// 密码值不写入日志
				error.append(KEY_DBPASSWORD.equals(attribute) ? "******" : value);
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(3, error.toString(), 1);
			}
		}
		return flag;
	}

	public int getMaxTimeOut() {
		// A stored value of zero or less is replaced by 60 and kept, so later calls return 60
		// without checking again.
		if (maxTimeOut <= 0) {
			maxTimeOut = 60;
		}
		return maxTimeOut;
	}

	public void setMaxTimeOut(int maxTimeOut) {
		this.maxTimeOut = maxTimeOut;
	}

	public int getMaxPoolSize() {
		// When the maximum is below the minimum, it is reset to 0 and kept. For example, min 5 and
		// max 3 gives 0 from then on, even if the minimum is later lowered.
		if (maxPoolSize < minPoolSize) {
			maxPoolSize = 0;
		}
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public int getMaxUseCount() {
		// Zero or a negative count is replaced by 5 and stored permanently.
		if (maxUseCount <= 0) {
			maxUseCount = 5;
		}
		return maxUseCount;
	}

	public void setMaxUseCount(int maxUseCount) {
		this.maxUseCount = maxUseCount;
	}

	public void setAutoId(boolean autoId) {
		this.autoId = autoId;
	}

	public boolean isCanBlobAppend() {
		return canBlobAppend;
	}

	public void setCanBlobAppend(boolean canBlobAppend) {
		this.canBlobAppend = canBlobAppend;
	}

	public boolean isNotAutoClosePreparedStatement() {
		return notAutoClosePreparedStatement;
	}

	public void setNotAutoClosePreparedStatement(boolean notAutoClosePreparedStatement) {
		this.notAutoClosePreparedStatement = notAutoClosePreparedStatement;
	}

	public void setToAscii(boolean toAscii) {
		this.toAscii = toAscii;
	}

	public void setStringToBytes(boolean stringToBytes) {
		this.stringToBytes = stringToBytes;
	}

	@Override
	public String toString() {
		// The password is left out of this text. Calling getMaxPoolSize here can reset maxPoolSize
		// to 0 as a side effect of printing.
		return new StringBuilder(String.valueOf(getName())).append(":").append(getUrl()).append(";user=").append(getUser())
				.append(";").append(getMinPoolSize()).append("-").append(getMaxPoolSize()).append(";driver=")
				.append(getDriver()).toString();
	}

	/**
	 * Messages are dropped silently when no MilaLin instance exists. Deep is raised by one for
	 * this extra call level.
	 */
	private void appendMessage(int type, String message, int deep) {
		MilaLin milalin = MilaLin.getInstance();
		if (milalin != null) {
			milalin.appendMessage(type, message, deep + 1);
		}
	}

}
