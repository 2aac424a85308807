/*
 * Holds process-wide runtime state in a lazily created singleton. initial() records the config
 * file and the root paths. reset() then rebuilds, in order, the XML configuration, locale manager,
 * log, database manager and the settings read from config keys. The component getters create their
 * object on first use and read the XML properties first, so getXMLProperties() sits under locale,
 * log, database and object manager. Shared components are published into the sysParameters table
 * under fixed keys. The class also covers login retry limits, HTTP probing of configured auth
 * servers, an offset-adjusted clock, SQL keyword screening, a name cache and reflective class
 * loading.
 */
package net.milalin.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.milalin.cache.NameCache;
import net.milalin.database.DatabaseManager;
import net.milalin.http.HttpUtility;
import net.milalin.location.CoordinateToLocation;
import net.milalin.location.IPToLocation;
import net.milalin.location.LocationFactory;
import net.milalin.object.TObjectManager;
import net.milalin.util.DataUtility;
import net.milalin.util.NtpTimer;
import net.milalin.util.StringHash;

import org.joda.time.DateTime;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>
 * 扩充了XML属性，config file为XMLProperties格式 如果整个服务器只有一个Config文件，可以利用XMLProperties的include机制来细化配置
 * <br>
 */
public class MilaLin {
	public final static String REGPATH_MILALIN = "/milalin";
	// 系统启动时显示的Splash图片
	public final static String START_IMAGE = "MilaLin-Cover.jpg";

	/**
	 * Values for the type argument of getAlgorithmName() and getAlgorithmCipher(); "cookie" reads
	 * milalin.algorithm.cookie.
	 */
	public final static String ALGORITHM_WEBSERVICE = "webservice";
	public final static String ALGORITHM_COOKIE = "cookie";
	public final static String ALGORITHM_PRIVACY = "privacy";

	// singleton instance
	volatile static MilaLin instance;
	// ClassLoader
	ClassLoader classLoader;

	// Config File Name. Optional.
	protected String config;
	// Program Path Root. Optional.
	protected String pathRoot;
	// Servlet Root. Optional.
	protected String servletRoot;
	// Http Root(Application Server Root). Optional.
	protected String httpRoot;
	// 数据备份路径，不是所有的程序都需要
	protected File backupFile;

	// XMLConfig Properties
	protected XMLProperties xmlProperties;
	// Locale Resource Properties
	protected LocaleManager localeManager;
	// Database Manager
	protected DatabaseManager databaseManager;

	// 仅用于Console模式下对TObject, Role, WorkFlow等的管理
	TObjectManager tobjectManager;

	// 用于非Web环境下的登录管理器
	LoginCountManager lcManager;

	// suffix - mime type 文件映射表
	Properties mimeProperties;

	// Version
	int mainVer = 1;
	int subVer = 9;
	/**
	 * Built once when the object is created, giving "1.9" from mainVer 1 and subVer 9; nothing in
	 * this class recomputes it, so the string does not follow later changes to mainVer or subVer.
	 */
	String version = "" + mainVer + "." + subVer;
	String versionType = "MilaLin IPSAY";

	// 公共目录，程序启动路径，用于读取用户资料等------------------------------------------------------------------------
	String startRoot;
	/**
	 * Set at the end of each reset() through currentTimeMillis(), so it already includes
	 * timeOffset and is refreshed by every reset.
	 */
	long initialTime;

	// 程序标志,用于区分多节点或多服务器运行同一ServiceName配置下
	protected String serviceName;

	/**
	 * Filled from the attributes of the milalin.system.login.auth node. When it ends up non-empty,
	 * initAuthServer returns before authServer is built, so the two styles of auth configuration
	 * exclude each other.
	 */
	private StringHash authAttributes;
	/**
	 * One StringHash per configured server, holding root, the token fields and every url attribute
	 * joined onto root. A server is added only when it has a url child node.
	 */
	private Vector<StringHash> authServer;
	/**
	 * Position in authServer of the server last found reachable, or -1 when none has been chosen;
	 * findAuthServer computes it and getAuthClientProperty stores it while holding the instance
	 * lock.
	 */
	private int authIndex = -1;

	// 与时间服务器同步
	NtpTimer ntpTimer;

	// Retry login times on same ip;
	int retryIpTimes;
	// Retry login delay(minute) on same ip;
	long retryIpDelay;
	// Retry login times on same user;
	int retryUserTimes;
	// Retry login delay(minute) on same user;
	long retryUserDelay;

	// 是否禁止注册
	private boolean registerForbid;

	// 注册申请通知管理员
	private String[] adminEmails;
	/**
	 * Comma-separated list read in initAdministrator, like adminEmails.
	 */
	private String[] adminMobiles;

	// 系统公共参数
	protected Hashtable<String, Object> sysParameters;

	// Validate
	boolean valid;
	// 系统时间的标准时间差(ms时间数值)
	private long timeOffset;

	// 地址定位接口
	private IPToLocation ipToLocation;
	
	/**
	 * Created by LocationFactory at each reset, next to ipToLocation and with the same properties
	 * and locale manager.
	 */
	private CoordinateToLocation cToLocation;

	// 系统允许的上传文件后缀名
	private String[] textSuffix;
	// 非法的SQL修改语句
	private Vector<String> illegalSQL;
	
	// 词典缓存
	private NameCache nameCache;
	
	//生成唯一ID时的基数
	private static int base;

	/**
	 * Read from milalin.locale.log.debug at each reset; getLog() uses it to choose log level 1
	 * instead of 2.
	 */
	private boolean debug;

	/**
	 * Creation is synchronized, but the object it returns is not configured until initial() runs.
	 * setInstance() and destroy() write the static field directly, so a later call can return a
	 * replaced instance or build a fresh one after destroy().
	 */
	public static synchronized MilaLin getInstance() {
		if (instance == null) {
			instance = new MilaLin();
		}
		return instance;
	}

	/**
	 * Milliseconds added to every reading of currentTimeMillis(); reset() fills it from the NTP
	 * and OS offset config the first time a timer is created.
	 */
	public long getTimeOffset() {
		return timeOffset;
	}

	/**
	 * Replaces the whole offset, including any hours that reset() derived from ntphosts and
	 * adjustOsOffset.
	 */
	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	/**
	 * Although an instance method, this overwrites the static singleton for every later
	 * getInstance() caller, without taking the lock that getInstance() holds.
	 */
	public void setInstance(MilaLin milaLin) {
		MilaLin.instance = milaLin;
	}

	/**
	 * Must run before the configuration getters return useful data, because getNewXMLProperties()
	 * reads the config field set here. Holding the instance lock keeps two initialization calls
	 * from mixing their parameters and reset steps.
	 */
	public synchronized void initial(String config, String pathRoot, String servletRoot, String httpRoot) {
		// parameters
		this.config = config;
		this.pathRoot = pathRoot;
		this.servletRoot = servletRoot;
		this.httpRoot = httpRoot;

		// 启动目录
		startRoot = System.getProperty("user.dir");

		// A null path root falls back to the launch directory, so milalin.path.root and the
		// default log directory "<root>/logs" both resolve under where the process was started.
		if (this.pathRoot == null) {
			this.pathRoot = startRoot;
		}

		// startRoot is captured before user.dir is overwritten. getStartRoot() and the "MilaLin
		// Config" lookup therefore keep the launch directory, while user.dir now points at
		// pathRoot. The first line printed shows the launch directory.
		System.setProperty("user.dir", this.pathRoot);
		System.out.println("SYS: user.dir=" + startRoot);
		System.out.println("SYS: user.home=" + System.getProperty("user.home"));
		System.out.println("SYS: config=" + config);
		// Prints the argument, not the field, so a null path root still shows as null here even
		// though the field has taken the launch directory.
		System.out.println("SYS: path root=" + pathRoot);
		System.out.println("SYS: servlet root=" + servletRoot);
		System.out.println("SYS: http root=" + httpRoot);

		// Everything below depends on the fields just assigned; reset() loads the config from
		// this.config and injects the three roots into it.
		reset();
	}

	/**
	 * shutdown and rewake Database,Log,Properties
	 */
	public void reset() {
		// Stays false while components are rebuilt. If any step up to resetTObjectManager throws,
		// isValid() keeps reporting false.
		valid = false;

		// A new table drops entries left by an earlier run. Each component rebuilt below publishes
		// itself into it again through setSysParameter.
		sysParameters = new Hashtable<>();

		// loadSystemProperties
		resetXMLProperties();
		// The same object that resetXMLProperties() just installed; every config read in this
		// method comes from it.
		MilaLinProperties props = getXMLProperties();

		// Read before the log is rebuilt, because getLog() chooses its level from debug. The order
		// of the next steps matters: the locale comes before the log because the log takes its
		// locale and encoding, and the log comes before the database because DatabaseManager
		// receives the log field as it stands.
		debug = DataUtility.StringToBoolean(props.getProperty("milalin.locale.log.debug", "value"));

		// Locale
		resetLocaleManager();

		// Logger
		resetLog();

		// Database
		resetDatabase();

		// mimeProperties
		String filepath = props.get("milalin.path" + "." + "suffix2mime", "path");
		// Null when milalin.path.suffix2mime has no path attribute or the file cannot be opened;
		// loadMimeDefine logs open and read failures at level 4.
		mimeProperties = loadMimeDefine(filepath);

		// Backup file
		initBackupFile(props);

		// Auth Server
		initAuthServer(props);

		// 用户设置
		registerForbid = DataUtility.StringToBoolean(props.get("milalin.system.login" + "." + "registerForbid", "value"));

		// retryTimes
		initReplyLogin(props);

		// Administator
		initAdministrator(props);

		// Location
		initLocation(props);

		// tobjectManager
		resetTObjectManager();

		// Set before the NTP, suffix, SQL and cache steps, so failures in those steps do not
		// change what isValid() reports.
		valid = true;

		// ntpTimer
		if (ntpTimer == null) {
			// This block runs only while no timer exists. A later reset, or a timer supplied
			// through setNtpTimer beforehand, skips it, so timeOffset and the host list are not
			// recomputed from changed config.
			ntpTimer = new NtpTimer();
			String ntphostsXML = "milalin.system" + "." + "ntphosts";
			// Each entry returned for ntphosts is used as one host name and copied into the array
			// handed to the timer.
			Vector<String> hostList = props.getProperties(ntphostsXML);
			if (hostList != null && hostList.size() > 0) {
				String[] ntpHosts = new String[hostList.size()];
				for (int i = 0; i < hostList.size(); i++) {
					ntpHosts[i] = hostList.get(i);
				}
				ntpTimer.setNtpHots(ntpHosts);

				// 系统时间用我中后台的时间服务器时间-------------------------------------------------------
				String time_s = props.getProperty(ntphostsXML, "timeOffset");
				// The configured offset is in hours. Example: timeOffset "8" gives 8 × 3600000 =
				// 28800000 ms. It replaces any earlier value and is applied only when at least one
				// NTP host is listed.
				timeOffset = DataUtility.StringToLong(time_s) * 3600000L;
			}

			// 操作系统时间调整---------------------------------------------------------------------------------------------------
			String adjustOsOffsetXML = "milalin.system" + "." + "adjustOsOffset";
			// Each child of adjustOsOffset whose os and osversion prefixes match the running
			// system adds its own hour offset. Example: os.name "Linux", os.version "5.4.0", and
			// an entry with os="Linux", osversion="5", offset="2" adds 7200000 ms.
			Vector<String> offsetList = props.getProperties(adjustOsOffsetXML);
			if (offsetList != null && offsetList.size() > 0) {
				for (int i = 0; i < offsetList.size(); i++) {
					String adjustXML = adjustOsOffsetXML + "." + offsetList.get(i);
					String time_os = props.getProperty(adjustXML, "os");
					// Each entry needs os and osversion attributes, because String.startsWith
					// throws NullPointerException when its argument is null.
					if (System.getProperties().getProperty("os.name").startsWith(time_os)) {
						String time_osversion = props.getProperty(adjustXML, "osversion");
						if (System.getProperties().getProperty("os.version").startsWith(time_osversion)) {
							long offset = DataUtility.StringToLong(props.getProperty(adjustXML, "offset")) * 3600000L;
							timeOffset += offset;
						}
					}
				}
			}
			// The timer thread starts only after the host list and offsets are set. Because of the
			// guard above, reset() starts it at most once per timer object.
			Thread thread = new Thread(ntpTimer);
			thread.start();
		}
		// Taken through currentTimeMillis(), so when a timer exists the value comes from the timer
		// plus timeOffset, not straight from the system clock.
		initialTime = currentTimeMillis();

		// 系统允许的上传文件后缀名
		textSuffix = DataUtility.StringToArray(props.getProperty("milalin.system" + "." + "textSuffix", "value"), ";");
		// 非法的SQL修改语句
		Vector<String> sqlList = props.getProperties(("milalin.system" + "." + "illegalSQL"));
		// When the illegalSQL key is absent, the list built by an earlier reset is kept as it is
		// rather than cleared.
		if (sqlList != null) {
			illegalSQL = new Vector<>();
			for (String sql : sqlList) {
				if (sql == null || sql.isEmpty())
					continue;
				// Config entries use underscores for spaces and are upper-cased to match
				// isIllegalSQL, which upper-cases the text it checks. Example: "drop_table" is
				// stored as "DROP TABLE".
				illegalSQL.add(sql.replaceAll("_", " ").toUpperCase());
			}
		}
		// 词汇缓存
		String name = "milalin.cache" + "." + "nameCache";
		// The cache is created only when at least one object name is listed; otherwise the cache
		// methods do nothing and getCacheValue returns null.
		Vector<String> cacheNames = props.getProperties(name);
		if (cacheNames != null && cacheNames.size() > 0) {
			nameCache = new NameCache();
			for (int i = 0; i < cacheNames.size(); i++) {
				String objectName = cacheNames.get(i);
				// The child's value attribute gives that object's limit. Zero, a negative number
				// or anything StringToInt turns into a value of 0 or less leaves the object
				// without a limit set.
				int max = DataUtility.StringToInt(props.getProperty(name + "." + objectName, "value"));
				if (max > 0) {
					nameCache.setObjectMax(objectName, max);
				}
			}
		}
	}

	/**
	 * Tries to create the directory, then checks again. If it still does not exist, the field
	 * becomes null so getBackupDir() reports no backup location. When no path is configured, the
	 * field keeps whatever an earlier reset left.
	 */
	private void initBackupFile(MilaLinProperties props) {
		String backupPath = props.get("milalin.path.backup", "path");
		if (backupPath != null && !backupPath.isEmpty()) {
			backupFile = new File(backupPath);
			if (!backupFile.exists()) {
				backupFile.mkdirs();
			}
			if (!backupFile.exists()) {
				backupFile = null;
			}
		}
	}

	/**
	 * 从XML配置文件中读取第三方验证服务器地址配置信息
	 * 如果在system config file中发现有auth属性的系统配置信息，以它为准，而不会再去检查后续的系统配置信息
	 * 例如：
	 * <pre>
	 *   <auth login="/mcrm/wap/login.xhtml" logout="/mcrm/wap/logout.xhtml" checkRoot="/mcrm/checkRoot.do" checkNode="/mcrm/checkNode.do" runCmd="/mcrm/wap/runCmd.xhtml" wsdl="/mcrm/ws/dbam/AuthenticationWebService?wsdl" logoutImage="/mcrm/wapcommon/logoutLogo.gif" redirectUrl="/wapportal/department/index.xhtml" tokenCode="abcd" tokenSecret="abcd" callbackURL="http://localhost/" />
	 *   <auth.server1 root="http://localhost:88/mcrm/">
     *       <url logout="wap/logout.xhtml" logoutImage="wapcommon/logoutLogo.gif" redirectUrl="/wapportal/department/index.xhtml" />
     *   </auth.server1>
	 *   <auth.server2 root="http://localhost:88/dbam/">
	 *   </auth.server2>
	 *   <auth.server3 root="ssl://localhost:88/dbam/">
	 *   </auth.server3>
	 * </pre>
	 * @param props
	 */
	private void initAuthServer(MilaLinProperties props) {
		// Without an auth node the method returns at once, leaving authAttributes and authServer
		// as an earlier reset left them.
		String path = "milalin.system.login" + "." + "auth";
		Node node = props.getNode(path);
		if (node == null)
			return;
		
		// system config file中直接指定的验证服务器地址
		authAttributes = new StringHash();
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				if (attr == null)
					continue;
				String name = attr.getNodeName();
				String value = attr.getNodeValue();
				if (value != null && !"tokenCode".equals(name) && !"tokenSecret".equals(name) && !"callbackURL".equals(name) && !value.contains("://")) {
					// Path values get a leading slash; tokens, callbackURL and absolute URLs are
					// kept as given.
					if (!value.startsWith("/"))
						value = "/" + value;
				}
				// Every attribute is stored, including those whose value is null and therefore
				// skipped the slash rule.
				authAttributes.put(name, value);
			}
		}
		// 如果有以它为准，直接返回
		if (authAttributes.size() > 0)
			return;

		// 用户配置信息auth.xml in user's config dir
		authServer = new Vector<>();
		authIndex = -1;

		// Numbering starts at 1 and must be contiguous: the scan stops at the first server whose
		// root is missing or empty, so server3 is never read if server2 is absent.
		int index = 1;
		do {
			// 指定一个服务器
			String serverPath = "milalin.system.login" + "." + "auth" + "." + "server" + index;
			String root = props.get(serverPath, "root");
			// An empty root ends the scan the same way a missing node does.
			if (root == null || root.isEmpty()) {
				break;
			}

			StringHash hash = new StringHash();
			// The trailing slash is removed because every url attribute below is given a leading
			// slash before being joined to root.
			if (root.endsWith("/"))
				root = root.substring(0, root.length() - 1);
			hash.put("root", root);
			// The token fields are copied as found and may be null when the server node does not
			// carry them.
			hash.put("tokenCode", props.get(serverPath, "tokenCode"));
			hash.put("tokenSecret", props.get(serverPath, "tokenSecret"));
			hash.put("callbackURL", props.get(serverPath, "callbackURL"));
			// 取得这个服务器的URL设置
			String urlPath = serverPath + "." + "url";
			Node url = props.getNode(urlPath);
			if (url != null) {
				NamedNodeMap urlAttr = url.getAttributes();
				if (urlAttr != null) {
					for (int i = 0; i < urlAttr.getLength(); i++) {
						Node attr = urlAttr.item(i);
						if (attr == null)
							continue;
						String name = attr.getNodeName();
						String value = attr.getNodeValue();
						if (value != null) {
							if (!value.startsWith("/"))
								value = "/" + value;
						}
						hash.put(name, root + value);
					}
				}
				// A server without a url child is skipped, but the index still advances, so later
				// servers are still read.
				authServer.add(hash);
			}
			index++;
		} while (true);
	}

	/**
	 * 登录重试次数及延迟的配置
	 * @param props
	 */
	private void initReplyLogin(MilaLinProperties props) {
		String login = "milalin.system" + "." + "login" + ".";
		// Keys are milalin.system.login.retryIpTimes and the like, each read from its value
		// attribute.
		retryIpTimes = DataUtility.StringToInt(props.get(login + "retryIpTimes", "value"));
		retryIpDelay = DataUtility.StringToLong(props.get(login + "retryIpDelay", "value"));
		// 转换成毫秒
		retryIpDelay = 60000L * retryIpDelay;
		retryUserTimes = DataUtility.StringToInt(props.get(login + "retryUserTimes", "value"));
		retryUserDelay = DataUtility.StringToLong(props.get(login + "retryUserDelay", "value"));
		retryUserDelay = 60000L * retryUserDelay;
	}

	/**
	 * 注册等事件发生后通知管理员
	 * @param props
	 */
	private void initAdministrator(MilaLinProperties props) {
		String administrator = "milalin.system" + "." + "administrator" + ".";
		adminEmails = DataUtility.StringToArray(props.get(administrator + "email", "value"), ",");
		adminMobiles = DataUtility.StringToArray(props.get(administrator + "mobile", "value"), ",");

	}

	/**
	 * 空间地址转换接口初始化
	 * @param props
	 */
	private void initLocation(MilaLinProperties props) {
		// Uses the locale manager already rebuilt earlier in reset(), so both location objects see
		// the current locale.
		ipToLocation = LocationFactory.GetIPToLocation(props, getLocaleManager());
		cToLocation = LocationFactory.GetCoordinateToLocation(props, getLocaleManager());
	}

	/**
	 * Releases sysParameters, the database manager, the locale manager and the MIME table, then
	 * clears the static instance so the next getInstance() creates a new object.
	 */
	public void destroy() throws Throwable {
		if (sysParameters != null) {
			sysParameters.clear();
			sysParameters = null;
		}
		// The close message is logged before the manager is destroyed, while the log is still
		// usable.
		if (databaseManager != null) {
			appendMessage(2, "Close Database Manager!");
			databaseManager.destroy();
			databaseManager = null;
		}
		if (localeManager != null) {
			localeManager.destroy();
			localeManager = null;
		}

		if (mimeProperties != null) {
			mimeProperties.clear();
			mimeProperties = null;
		}

		// After this point getInstance() no longer returns this object.
		instance = null;

		finalize();
	}

	/**
	 * 重设系统日志
	 */
	protected void resetLog() {
		// Flushes buffered output before dropping the old log; getLog() then builds a new one from
		// the current config and locale.
		if (log != null) {
			log.flush();
			log = null;
		}
		getLog();
	}

	public String getPathRoot() {
		return pathRoot;
	}

	public String getHttpRoot() {
		return httpRoot;
	}

	// Configure --------------------------------------------------------------------------
	protected void resetXMLProperties() {
		// Also publishes the new object under "system.properties" through setXMLProperties.
		setXMLProperties(getNewXMLProperties());
	}

	/**
	 * 重设本地化定义
	 */
	protected void resetLocaleManager() {
		// Clearing the field forces getLocaleManager() to build a new manager from the newly
		// loaded XML properties instead of returning the old one.
		localeManager = null;
		getLocaleManager();
	}

	/**
	 * 重设数据库
	 */
	protected void resetDatabase() {
		// The old manager is destroyed first, so only one database manager is alive at a time;
		// getDatabaseManager() then builds and publishes the new one.
		if (databaseManager != null) {
			databaseManager.destroy();
			databaseManager = null;
		}
		getDatabaseManager();
	}

	// Components------------------------------------------------------------------------
	/**
	 * 加载后缀名与mime类型的对应表，如果没有，目前来要是servlet引擎需要，会采用它自己的。
	 * @param filepath
	 */
	public Properties loadMimeDefine(String filepath) {
		// Returns null when the path is null or the file cannot be opened. If reading fails
		// partway, it returns a Properties object that may be empty or hold only the entries read
		// so far.
		Properties prop = null;
		if (filepath == null)
			return prop;

		// Opened separately from loading so an open failure can return null, while a read failure
		// still returns the partly filled table.
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(filepath);
		} catch (Exception e) {
			StringBuilder error = new StringBuilder();
			error.append("Open suffix2mime config file=");
			error.append(filepath);
			error.append(" - ");
			if (e != null)
				error.append(e.toString());
			appendMessage(4, error.toString());
			return null;
		}
		prop = new Properties();

		try {
			// Properties.load on a byte stream reads the file as ISO 8859-1 in the standard
			// key=value properties format.
			prop.load(fin);
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("load suffix2mime config file=");
			error.append(filepath);
			error.append(" - ");
			if (e != null)
				error.append(e.toString());
			appendMessage(4, error.toString());
		}

		// Close stream
		if (fin != null) {
			try {
				fin.close();
			} catch (Exception e) {
				StringBuilder error = new StringBuilder();
				error.append("Can't close FileInputStream![");
				error.append(filepath);
				error.append("] - ");
				if (e != null)
					error.append(e.getMessage());
				appendMessage(4, error.toString());
			}
		}
		// The stream is closed above on both the success and the read-failure paths before the
		// table is returned.
		return prop;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Two outcomes. If milalin.system.configfile names a different, existing file that parses as
	 * valid, it replaces the main config completely. Otherwise the main config is kept, and the
	 * config directory and the "MilaLin Config" folder under the start directory are included into
	 * it. The three roots are set on whichever object is returned.
	 */
	public XMLProperties getNewXMLProperties() {
		// The main config is always parsed first, because it holds milalin.system.configfile,
		// which can point to a replacement.
		XMLProperties xmlConfig = null;
		XMLProperties xmlSystem = null;

		System.out.println("SYS:load system config=" + config);

		xmlConfig = new XMLProperties(config);

		// 设置几个基础配置 -------------------------------------------------------
		xmlConfig.set("milalin.path.root", "path", pathRoot);
		// The roots are injected before anything is read, so a config read through this object
		// always carries the values passed to initial().
		xmlConfig.set("milalin.servlet.root", "url", servletRoot);
		xmlConfig.set("milalin.http.root", "url", httpRoot);

		// 重配置用户系统配置文件 如果有我们把它作为主配置文件
		String systemConfigFile = xmlConfig.get("milalin.system.configfile", "path");
		// A configfile entry equal to the main config name is skipped, so the same file is not
		// loaded twice as its own replacement.
		if (systemConfigFile != null && !systemConfigFile.equals(config)) {
			File file = new File(systemConfigFile);
			if (file.exists()) {
				System.out.println("SYS:load user system config=" + systemConfigFile);
				xmlSystem = new XMLProperties(systemConfigFile);
			}
		}
		XMLProperties loaded;
		// A missing or unparsable user file falls back to the main config, and that config gets
		// the directory includes as well.
		if (xmlSystem != null && xmlSystem.isValid()) {
			xmlSystem.set("milalin.path.root", "path", pathRoot);
			xmlSystem.set("milalin.servlet.root", "url", servletRoot);
			xmlSystem.set("milalin.http.root", "url", httpRoot);
			loaded = xmlSystem;
		} else {
			// include 原始的config 路径
			String configPath = xmlConfig.get("milalin.path.config", "path");
			// With no milalin.path.config entry, or a path that is not a directory, includeXML
			// returns the object unchanged.
			xmlConfig = includeXML(xmlConfig, configPath);

			// 尝试加载"MilaLin Config"
			String userConfig = getStartRoot() + File.separator + "MilaLin Config";
			// The two paths are compared as plain strings; when they are equal, the directory is
			// not included a second time.
			if (!userConfig.equals(configPath)) {
				System.out.println("SYS:include xml file from " + userConfig);
				xmlConfig = includeXML(xmlConfig, userConfig);
			}
			loaded = xmlConfig;
		}

		return loaded;
	}

	/**
	 * 加入XML属性文件
	 * @param xmlConfig
	 * @param path
	 * @return
	 */
	private XMLProperties includeXML(XMLProperties xmlConfig, String path) {
		// Returns the same object it was given; includeDir adds to it in place.
		if (path == null)
			return xmlConfig;

		System.out.println("SYS:ready load all system xml config from " + path);

		// 调入 config 下的所有xml文件
		File file = new File(path);
		// Only directories are included; a path naming a single file is ignored.
		if (file.isDirectory()) {
			xmlConfig.includeDir(file);
		}
		return xmlConfig;
	}

	/**
	 * Builds the config on first use without locking. initial() and reset() replace it through
	 * setXMLProperties.
	 */
	public XMLProperties getXMLProperties() {
		// A null field here means no reset has run yet; the config is then built from the current
		// config field.
		if (xmlProperties == null)
			xmlProperties = getNewXMLProperties();
		return xmlProperties;
	}

	public void setXMLProperties(XMLProperties xmlProperties) {
		this.xmlProperties = xmlProperties;
		// A null argument removes the "system.properties" entry, because setSysParameter turns
		// null values into removals.
		setSysParameter("system.properties", xmlProperties);
	}

	/**
	 * 忽略用户系统配置文件，只读取主配置文件及config目录下的配置
	 * @return
	 */
	public XMLProperties getOriginalityXMLProperties() {
		// Loads only the main config and its config directory, leaving out the user config file.
		// It needs getXMLProperties() already loaded and milalin.system.configfile set, because
		// that path is used directly. The user file is moved to its name plus ".bal" during the
		// load and moved back afterwards.
		XMLProperties xmlConfig = null;
		// Records whether the user file has to be moved back after loading.
		boolean renamed = false;
		// 重配置用户系统配置文件
		// 因为忽略用户配置文件为了我还要内部修改它重命名
		// 所以本函数中要先确定是否真正存在用户定制的配置文件
		// 如果存在，暂时把它重命名
		String systemConfigFile = xmlProperties.get("milalin.system.configfile", "path");
		File sysfile = new File(systemConfigFile);
		// Any leftover ".bal" file is deleted first, because File.renameTo can fail when the
		// target already exists on some platforms.
		File sysback = new File(systemConfigFile + ".bal");
		if (sysfile.exists()) {
			if (sysback.exists()) {
				sysback.delete();
			}
			sysfile.renameTo(sysback);
			renamed = true;
		}

		System.out.println("SYS:load system config=" + config);
		// With the user file moved aside, this parse and the directory include cannot pick it up.
		xmlConfig = new XMLProperties(config);

		// 设置几个基础配置 -------------------------------------------------------
		xmlConfig.set("milalin.path.root", "path", pathRoot);
		xmlConfig.set("milalin.servlet.root", "url", servletRoot);
		xmlConfig.set("milalin.http.root", "url", httpRoot);

		// include 不直接使用getXMLProperties()
		String configPath = xmlConfig.get("milalin.path.config", "path");
		// 调入 config 下的所有xml文件
		if (configPath != null) {
			File file = new File(configPath);
			if (file.isDirectory()) {
				xmlConfig.includeDir(file);
			}
		}
		if (renamed) {
			// The user file is moved back only when it was moved away above.
			sysback.renameTo(sysfile);
		}

		// The returned object is separate from xmlProperties and is not installed or published.
		return xmlConfig;
	}

	public LocaleManager getLocaleManager() {
		// Built only while the field is null. A construction failure leaves it null, so the next
		// call tries again.
		if (localeManager == null) {
			MilaLinProperties props = getXMLProperties();
			if (props != null) {
				try {
					// Only MissingResourceException is caught here; any other exception from the
					// constructor reaches the caller.
					localeManager = new LocaleManager(props);
				} catch (MissingResourceException e) {
					StringBuilder error = new StringBuilder();
					error.append("MissingResourceException when construct LocaleManager! - ");
					if (e != null)
						error.append(e.getMessage());
					// With no log yet, the message goes to stderr. Calling appendMessage would go
					// through getLog(), which asks for this same locale manager again.
					if (log != null)
						appendMessage(3, error.toString(), 1);
					else
						System.err.println(error.toString());
				}
				// Publishing a null manager removes the "system.locale.databaseManager" entry
				// instead of storing null.
				setSysParameter("system.locale.databaseManager", localeManager);
				// appendMessage is avoided only when both log and manager are null. In that case
				// getLog() would call back into this method with a null manager, and that would
				// recurse.
				if (log != null || localeManager != null)
					appendMessage(255, "milalin locale databaseManager=" + localeManager);
				else
					System.err.println("milalin locale databaseManager=" + localeManager);
			} else {
				// Reached only when the XML properties are null. getLogPath() then returns null,
				// no log is built, and appendMessage prints to stderr.
				appendMessage(4, "milalin locale databaseManager is null;XMLProperties=" + props);
			}
		}
		return localeManager;
	}

	// Log -------------------------------------------------------------------
	ConsoleMessage log;

	/**
	 * Get ConsoleMessage Object. Auto load properties and data from XMLProps
	 */
	public ConsoleMessage getLog() {
		// A log is built only when a log path exists and a locale manager is available. Otherwise
		// the field stays null, each call tries again, and each failure prints the error line.
		if (log == null) {
			// Example: path "logs" becomes "logs/milalin" below, and that base name is handed to
			// Log.
			String logFileName = getLogPath();
			if (logFileName != null && !logFileName.isEmpty()) {
				// Example: path "logs" becomes "logs/milalin", the base name handed to Log.
				if (!logFileName.endsWith("/") && !logFileName.endsWith("\\"))
					logFileName += "/";
				logFileName += "milalin";
				LocaleManager manager = getLocaleManager();
				if (manager != null) {
					// Level 1 when debug is on, 2 otherwise. Output goes both to System.out and to
					// files under the base name.
					log = new Log((isDebug() ? 1 : 2), manager.getLocale(), manager.getCharacterEncoding(), System.out, logFileName);
				}
			}
			if (log != null) {
				// Published under "system.logger" only when a log was actually built.
				setSysParameter("system.logger", (Log) log);
			} else {
				System.err.println("ERR:can't initial Logger!");
			}
		}
		return log;
	}

	/**
	 * Returns null only when no XML properties exist. Otherwise it returns the configured path, or
	 * "<path root>/logs" when none is set.
	 */
	public String getLogPath() {
		String logPath = null;

		MilaLinProperties props = getXMLProperties();
		if (props != null) {
			logPath = props.get("milalin.locale.log.file", "path");
			if (logPath == null) {
				// Example: path root "/opt/app" on a system with "/" as separator gives
				// "/opt/app/logs".
				logPath = getPathRoot() + File.separator + "logs";
			}
		}

		return logPath;
	}

	protected void resetTObjectManager() {
		// Installs a new manager built from the current config and database, replacing any earlier
		// one.
		setTObjectManager(getNewTObjectManager());
	}

	/**
	 * 重设管理器，仅用于Console环境下
	 * @param tobjectManager
	 */
	public void setTObjectManager(TObjectManager tobjectManager) {
		// Callers can put in their own manager; getTObjectManager() builds one only while this
		// field is null.
		this.tobjectManager = tobjectManager;
	}

	public TObjectManager getNewTObjectManager() {
		// Each call builds a new manager; getTObjectManager() is the cached route.
		return new TObjectManager(getXMLProperties(), getDatabaseManager());
	}

	// 仅用于Console模式下对TObject, Role, WorkFlow等的管理
	public TObjectManager getTObjectManager() {
		// Lazily built, so calling it before initial() builds a manager from whatever config the
		// getters can load.
		if (tobjectManager == null) {
			tobjectManager = getNewTObjectManager();
		}
		return tobjectManager;
	}

	/**
	 * 取得用于非Web环境下的登录管理器
	 */
	public LoginCountManager getLoginCountManager() {
		// Built once from the retry values current at that moment; later resets change the getters
		// but not this manager.
		if (lcManager == null) {
			lcManager = new LoginCountManager(getRetryIpTimes(), getRetryIpDelay(), getRetryUserTimes(), getRetryUserDelay());
		}
		return lcManager;
	}

	// Database ---------------------------------------------------------------
	public DatabaseManager getDatabaseManager() {
		if (databaseManager == null) {
			// Needs a locale manager, since getCharacterEncoding() is called on it directly. The
			// log field is passed as it stands, so a manager built before the log exists receives
			// null.
			databaseManager = new DatabaseManager(getXMLProperties(), getLocaleManager().getCharacterEncoding(), log);
			// Published under "system.database.databaseManager" so code that holds only the
			// parameter table can reach it.
			setSysParameter("system.database.databaseManager", databaseManager);
			appendMessage(2, "Initial Database Manager OK!");
		}

		return databaseManager;
	}

	// Properties 应用系统公共属性 ---------------------------------------------------
	public Hashtable<String, Object> getSysParameters() {
		return sysParameters;
	}

	public void setSysParameter(String key, Object obj) {
		// Null keys are ignored.
		if (key == null)
			return;
		if (sysParameters == null)
			sysParameters = new Hashtable<>();
		// Hashtable rejects null values, so null is handled as a removal of the key.
		if (obj == null) {
			sysParameters.remove(key);
		} else {
			sysParameters.put(key, obj);
		}
	}

	// 路径和文件跟踪 -------------------------------------------------------------------
	public Properties getMimeProperties() {
		return mimeProperties;
	}

	/**
	 * 设置加载类的ClassLoader
	 * @param classLoader
	 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Returns null when the name is null, the class cannot be found or the instance cannot be
	 * created.
	 */
	public Object makeInstance(String className) {
		Class<?> eclass = loadClass(className);
		return makeInstance(eclass);
	}

	/**
	 * Needs an accessible no-argument constructor. Only the three caught failures are logged at
	 * level 4 and turned into null; anything else the constructor throws reaches the caller.
	 */
	public Object makeInstance(Class<?> clazz) {
		Object created = null;
		if (clazz != null) {
			try {
				created = clazz.newInstance();
			} catch (NoClassDefFoundError | IllegalAccessException | InstantiationException e) {
				StringBuilder error = new StringBuilder();
				error.append("Class can't makeInstance [");
				error.append(clazz.getName());
				error.append("] - ");
				if (e != null)
					error.append(e.getMessage());
				appendMessage(4, error.toString());
			}
		}
		return created;
	}

	public Class<?> loadClass(String className) {
		if (className == null)
			return null;

		// Records whether the context loader succeeded, so the Class.forName fallback runs only
		// when it did not.
		boolean flag = false;
		appendMessage(2, "load class  - " + className);
		Class<?> loaded = null;
		// The thread's context class loader is tried first. The classLoader field set through
		// setClassLoader is not consulted in this method.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("load class by milalin ClassLoader ... ");
			try {
				// A failure here is logged at level 4 and also noted in the level 2 summary built
				// below.
				loaded = cl.loadClass(className);
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				sb.append(" Can't create class with loadClass[").append(className).append("] - ");
				if (e != null)
					sb.append(e.toString());
				appendMessage(4, sb.toString());
			}
			if (loaded != null) {
				flag = true;
				sb.append(loaded.toString());
				sb.append(" OK!");
			} else {
				sb.append(" ERROR!");
			}
			appendMessage(2, sb.toString());
		}
		// Runs when there is no context loader or it could not find the class. Class.forName uses
		// the loader of this class.
		if (!flag) {
			StringBuilder error = new StringBuilder();
			error.append("Can't find class=");
			error.append(className);
			error.append(" - ");
			error.append(cl);
			appendMessage(2, error.toString());

			StringBuilder msg = new StringBuilder();
			msg.append("load class by runtime ClassLoader ...");
			try {
				// A failure here is logged at level 4; the method then returns null.
				loaded = Class.forName(className);
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				StringBuilder sb = new StringBuilder();
				sb.append("Can't create class with forName[").append(className).append("] - ");
				sb.append(e.toString());
				appendMessage(4, sb.toString());
			}
			if (loaded != null) {
				msg.append(loaded.toString());
				msg.append(" OK!");
			} else {
				msg.append(" ERROR!");
			}
			appendMessage(2, msg.toString());
		}
		return loaded;
	}

	// Log method ---------------------------------------------------------------------
	private void appendMessage(int type, String message) {
		// Passes 2, so the trace skips this wrapper as well as the public overload.
		appendMessage(type, message, 2);
	}

	/**
	 * deep is handed to DataUtility.GetCallTrace plus one for this method's own frame. With no log
	 * available, the bare message goes to stderr without a trace.
	 */
	public void appendMessage(int type, String message, int deep) {
		ConsoleMessage log = getLog();
		if (log != null) {
			// Calls getLog(), so the first message logged can create the log as a side effect.
			log.appendMessage(type, message, DataUtility.GetCallTrace(deep + 1));
		} else {
			System.err.println(message);
		}
	}

	// Version ---------------------------------------------------------------------
	/**
	 * Version
	 */
	public String getVersion() {
		// "1.9" unless the fields were different when the object was created.
		return version;
	}

	public String getVersionType() {
		return versionType;
	}

	protected void setVersionType(String versionType) {
		this.versionType = versionType;
	}

	/**
	 * 主版本号
	 * @return
	 */
	public int getMainVer() {
		return mainVer;
	}

	/**
	 * 子版本号
	 * @return
	 */
	public int getSubVer() {
		return subVer;
	}

	@Override
	public String toString() {
		// Uses "\r\n" between lines whatever the platform separator is.
		StringBuilder sb = new StringBuilder();
		sb.append("SYS: program config file=").append(config).append("\r\n");
		sb.append("SYS: program path root=").append(pathRoot).append("\r\n");
		sb.append("SYS: version=").append(getVersion());

		return sb.toString();
	}

	/**
	 * 程序标志
	 * @return
	 */
	public ImageIcon getMilaLinLogo() {
		// Builds a new 1115-byte array and a new icon on each call. Positions not assigned below
		// stay zero, because Java fills new byte arrays with zeros.
		byte bytes[] = new byte[1115];
		bytes[0] = 71;
		bytes[1] = 73;
		bytes[2] = 70;
		bytes[3] = 56;
		bytes[4] = 57;
		bytes[5] = 97;
		bytes[6] = 97;
		bytes[8] = 39;
		bytes[10] = -60;
		bytes[16] = -103;
		bytes[17] = -103;
		bytes[18] = -52;
		bytes[19] = -108;
		bytes[20] = -107;
		bytes[21] = -84;
		bytes[22] = 112;
		bytes[23] = 112;
		bytes[24] = -106;
		bytes[25] = 15;
		bytes[26] = -54;
		bytes[27] = 19;
		bytes[28] = -7;
		bytes[29] = 4;
		bytes[30] = 2;
		bytes[31] = 77;
		bytes[32] = 77;
		bytes[33] = -89;
		bytes[34] = 13;
		bytes[35] = 14;
		bytes[36] = -102;
		bytes[37] = -52;
		bytes[38] = 51;
		bytes[39] = 51;
		bytes[40] = -38;
		bytes[41] = -37;
		bytes[42] = -27;
		bytes[43] = -85;
		bytes[44] = -86;
		bytes[45] = -76;
		bytes[46] = -52;
		bytes[47] = -52;
		bytes[48] = -52;
		bytes[49] = 123;
		bytes[50] = -89;
		bytes[51] = -112;
		bytes[52] = -1;
		bytes[53] = -1;
		bytes[54] = -1;
		bytes[55] = 51;
		bytes[56] = 51;
		bytes[57] = -103;
		bytes[58] = 40;
		bytes[59] = -92;
		bytes[60] = 74;
		bytes[61] = -49;
		bytes[62] = -125;
		bytes[63] = -110;
		bytes[64] = -90;
		bytes[65] = 121;
		bytes[66] = -112;
		bytes[67] = -74;
		bytes[68] = -75;
		bytes[69] = -54;
		bytes[70] = 109;
		bytes[71] = -20;
		bytes[72] = 86;
		bytes[73] = 114;
		bytes[74] = 114;
		bytes[75] = -80;
		bytes[76] = -115;
		bytes[77] = -116;
		bytes[78] = -100;
		bytes[79] = -52;
		bytes[80] = 51;
		bytes[81] = 102;
		bytes[82] = -87;
		bytes[83] = -11;
		bytes[84] = -104;
		bytes[85] = 102;
		bytes[86] = -103;
		bytes[87] = 102;
		bytes[88] = -68;
		bytes[89] = -56;
		bytes[90] = -33;
		bytes[91] = -1;
		bytes[92] = 51;
		bytes[93] = 51;
		bytes[94] = -77;
		bytes[95] = 104;
		bytes[96] = 122;
		bytes[97] = -40;
		bytes[98] = 76;
		bytes[99] = 84;
		bytes[100] = 45;
		bytes[101] = -44;
		bytes[102] = 42;
		bytes[109] = 33;
		bytes[110] = -7;
		bytes[111] = 4;
		bytes[112] = 5;
		bytes[113] = 20;
		bytes[115] = 13;
		bytes[117] = 44;
		bytes[122] = 97;
		bytes[124] = 39;
		bytes[127] = 5;
		bytes[128] = -1;
		bytes[129] = 96;
		bytes[130] = 35;
		bytes[131] = -114;
		bytes[132] = 100;
		bytes[133] = 105;
		bytes[134] = -98;
		bytes[135] = 104;
		bytes[136] = -86;
		bytes[137] = -82;
		bytes[138] = 108;
		bytes[139] = -21;
		bytes[140] = -66;
		bytes[141] = 112;
		bytes[142] = 44;
		bytes[143] = -49;
		bytes[144] = 116;
		bytes[145] = 109;
		bytes[146] = -33;
		bytes[147] = 120;
		bytes[148] = -82;
		bytes[149] = -17;
		bytes[150] = 124;
		bytes[151] = -17;
		bytes[152] = -73;
		bytes[153] = -128;
		bytes[154] = 32;
		bytes[155] = -32;
		bytes[156] = 71;
		bytes[157] = -20;
		bytes[158] = 13;
		bytes[159] = 71;
		bytes[160] = -63;
		bytes[161] = -94;
		bytes[162] = 114;
		bytes[163] = -107;
		bytes[164] = 104;
		bytes[165] = -94;
		bytes[166] = -122;
		bytes[167] = 66;
		bytes[168] = -24;
		bytes[169] = 113;
		bytes[170] = 73;
		bytes[171] = 21;
		bytes[172] = 53;
		bytes[173] = -81;
		bytes[174] = 78;
		bytes[175] = -46;
		bytes[176] = 113;
		bytes[177] = 43;
		bytes[178] = -102;
		bytes[179] = 86;
		bytes[180] = -107;
		bytes[181] = 77;
		bytes[182] = -119;
		bytes[183] = -64;
		bytes[184] = 64;
		bytes[185] = -111;
		bytes[186] = 44;
		bytes[187] = 18;
		bytes[188] = -38;
		bytes[189] = -82;
		bytes[190] = -70;
		bytes[191] = -31;
		bytes[192] = -59;
		bytes[193] = 97;
		bytes[194] = -65;
		bytes[195] = -92;
		bytes[196] = -124;
		bytes[197] = -28;
		bytes[198] = 64;
		bytes[199] = 63;
		bytes[200] = 24;
		bytes[201] = 20;
		bytes[202] = 18;
		bytes[203] = -12;
		bytes[204] = 58;
		bytes[205] = -70;
		bytes[206] = -42;
		bytes[207] = -55;
		bytes[208] = 3;
		bytes[209] = 103;
		bytes[210] = 112;
		bytes[211] = 13;
		bytes[212] = 9;
		bytes[213] = 11;
		bytes[214] = 6;
		bytes[215] = 7;
		bytes[216] = 2;
		bytes[217] = 2;
		bytes[218] = 20;
		bytes[219] = 118;
		bytes[220] = 10;
		bytes[221] = -127;
		bytes[222] = 108;
		bytes[223] = 123;
		bytes[224] = 125;
		bytes[225] = 110;
		bytes[226] = -123;
		bytes[227] = 6;
		bytes[228] = 102;
		bytes[229] = 122;
		bytes[230] = 85;
		bytes[231] = 9;
		bytes[232] = 1;
		bytes[233] = 7;
		bytes[234] = 101;
		bytes[235] = 2;
		bytes[236] = 21;
		bytes[237] = 3;
		bytes[238] = 3;
		bytes[239] = 2;
		bytes[240] = -115;
		bytes[241] = -114;
		bytes[242] = 92;
		bytes[243] = 73;
		bytes[244] = 88;
		bytes[245] = -92;
		bytes[246] = -91;
		bytes[247] = 111;
		bytes[248] = 38;
		bytes[249] = -124;
		bytes[250] = 6;
		bytes[251] = -109;
		bytes[252] = 103;
		bytes[253] = -107;
		bytes[254] = 40;
		bytes[255] = -89;
		bytes[256] = 52;
		bytes[257] = 77;
		bytes[258] = -118;
		bytes[259] = 10;
		bytes[260] = 10;
		bytes[261] = -101;
		bytes[262] = 21;
		bytes[263] = 21;
		bytes[264] = -116;
		bytes[265] = -107;
		bytes[266] = 73;
		bytes[267] = 72;
		bytes[268] = 67;
		bytes[269] = 114;
		bytes[270] = 18;
		bytes[271] = 25;
		bytes[272] = -65;
		bytes[273] = 25;
		bytes[274] = 18;
		bytes[275] = 16;
		bytes[276] = 120;
		bytes[277] = 18;
		bytes[278] = -59;
		bytes[279] = -58;
		bytes[280] = -59;
		bytes[281] = -84;
		bytes[282] = 87;
		bytes[283] = 86;
		bytes[284] = -110;
		bytes[285] = -77;
		bytes[286] = -55;
		bytes[287] = -54;
		bytes[288] = 113;
		bytes[289] = 9;
		bytes[290] = 12;
		bytes[291] = 12;
		bytes[292] = -96;
		bytes[293] = 50;
		bytes[294] = -87;
		bytes[295] = 119;
		bytes[296] = 2;
		bytes[297] = -77;
		bytes[298] = -56;
		bytes[299] = -84;
		bytes[300] = 90;
		bytes[301] = 66;
		bytes[302] = 35;
		bytes[303] = 9;
		bytes[304] = 16;
		bytes[305] = 5;
		bytes[306] = 28;
		bytes[307] = -30;
		bytes[308] = -30;
		bytes[309] = 5;
		bytes[310] = -31;
		bytes[311] = 28;
		bytes[312] = 8;
		bytes[313] = 28;
		bytes[314] = 26;
		bytes[315] = -29;
		bytes[316] = 28;
		bytes[317] = 120;
		bytes[318] = 11;
		bytes[319] = 11;
		bytes[320] = -108;
		bytes[321] = 77;
		bytes[322] = -110;
		bytes[323] = -120;
		bytes[324] = -16;
		bytes[325] = -92;
		bytes[326] = -34;
		bytes[327] = 18;
		bytes[328] = 4;
		bytes[329] = 29;
		bytes[330] = -108;
		bytes[331] = -80;
		bytes[332] = 115;
		bytes[333] = 20;
		bytes[334] = -77;
		bytes[335] = -72;
		bytes[336] = -124;
		bytes[337] = -18;
		bytes[338] = -98;
		bytes[339] = -99;
		bytes[340] = 72;
		bytes[341] = -96;
		bytes[342] = 96;
		bytes[343] = 29;
		bytes[344] = -71;
		bytes[345] = 112;
		bytes[346] = 22;
		bytes[347] = 54;
		bytes[348] = 108;
		bytes[349] = -120;
		bytes[350] = -64;
		bytes[351] = -112;
		bytes[352] = 97;
		bytes[353] = 54;
		bytes[354] = 69;
		bytes[355] = -109;
		bytes[356] = -116;
		bytes[357] = -87;
		bytes[358] = -38;
		bytes[359] = 36;
		bytes[360] = -96;
		bytes[361] = 24;
		bytes[362] = 34;
		bytes[363] = 1;
		bytes[364] = 1;
		bytes[365] = -12;
		bytes[366] = 53;
		bytes[367] = -71;
		bytes[368] = 64;
		bytes[369] = -32;
		bytes[370] = 1;
		bytes[371] = -78;
		bytes[372] = 87;
		bytes[373] = -125;
		bytes[374] = -78;
		bytes[375] = -96;
		bytes[376] = -70;
		bytes[377] = 116;
		bytes[378] = -88;
		bytes[379] = 89;
		bytes[380] = 50;
		bytes[381] = 119;
		bytes[382] = 1;
		bytes[383] = 91;
		bytes[384] = -1;
		bytes[385] = -59;
		bytes[386] = 121;
		bytes[387] = 23;
		bytes[388] = -32;
		bytes[389] = 98;
		bytes[390] = -123;
		bytes[391] = 2;
		bytes[392] = 8;
		bytes[393] = 6;
		bytes[394] = 48;
		bytes[395] = -72;
		bytes[396] = -120;
		bytes[397] = -120;
		bytes[398] = 22;
		bytes[399] = 34;
		bytes[400] = 67;
		bytes[401] = 6;
		bytes[402] = 28;
		bytes[403] = -36;
		bytes[404] = 41;
		bytes[405] = 70;
		bytes[406] = -63;
		bytes[407] = -128;
		bytes[408] = -83;
		bytes[409] = 49;
		bytes[410] = 117;
		bytes[411] = -24;
		bytes[412] = 68;
		bytes[413] = -116;
		bytes[414] = -57;
		bytes[415] = -96;
		bytes[416] = 35;
		bytes[417] = -94;
		bytes[418] = 119;
		bytes[419] = -59;
		bytes[420] = -78;
		bytes[421] = 16;
		bytes[422] = -46;
		bytes[423] = 7;
		bytes[424] = 45;
		bytes[425] = -107;
		bytes[426] = 3;
		bytes[427] = 90;
		bytes[428] = -116;
		bytes[429] = 88;
		bytes[430] = 45;
		bytes[431] = 8;
		bytes[432] = -112;
		bytes[433] = -77;
		bytes[434] = 12;
		bytes[435] = -75;
		bytes[436] = -107;
		bytes[437] = 18;
		bytes[438] = 108;
		bytes[439] = 70;
		bytes[440] = -128;
		bytes[441] = -39;
		bytes[442] = -87;
		bytes[443] = 2;
		bytes[444] = 54;
		bytes[445] = 127;
		bytes[446] = -77;
		bytes[447] = 20;
		bytes[448] = 81;
		bytes[449] = 40;
		bytes[450] = 116;
		bytes[451] = -64;
		bytes[452] = -85;
		bytes[453] = -126;
		bytes[454] = -119;
		bytes[455] = 3;
		bytes[456] = -24;
		bytes[457] = 80;
		bytes[458] = -64;
		bytes[459] = -106;
		bytes[460] = 104;
		bytes[461] = 81;
		bytes[462] = -98;
		bytes[463] = 5;
		bytes[464] = 69;
		bytes[465] = 49;
		bytes[466] = -40;
		bytes[467] = -62;
		bytes[468] = -93;
		bytes[469] = 10;
		bytes[470] = -34;
		bytes[471] = 2;
		bytes[472] = 69;
		bytes[473] = -97;
		bytes[474] = -12;
		bytes[475] = -108;
		bytes[476] = 82;
		bytes[477] = -91;
		bytes[478] = -64;
		bytes[479] = 44;
		bytes[480] = 37;
		bytes[481] = 76;
		bytes[482] = -103;
		bytes[483] = 14;
		bytes[484] = 60;
		bytes[485] = -51;
		bytes[486] = -29;
		bytes[487] = 10;
		bytes[488] = 96;
		bytes[489] = 95;
		bytes[490] = -82;
		bytes[491] = 3;
		bytes[492] = 76;
		bytes[493] = -70;
		bytes[494] = -53;
		bytes[495] = -22;
		bytes[496] = -32;
		bytes[497] = -87;
		bytes[499] = -63;
		bytes[500] = 115;
		bytes[501] = 39;
		bytes[502] = -38;
		bytes[503] = -7;
		bytes[504] = 90;
		bytes[505] = 43;
		bytes[506] = -25;
		bytes[507] = -83;
		bytes[508] = 98;
		bytes[509] = 69;
		bytes[510] = 25;
		bytes[511] = -52;
		bytes[512] = -107;
		bytes[513] = -112;
		bytes[514] = -13;
		bytes[515] = -104;
		bytes[516] = 34;
		bytes[517] = -73;
		bytes[518] = -15;
		bytes[519] = 2;
		bytes[520] = 100;
		bytes[521] = 20;
		bytes[522] = -83;
		bytes[523] = 115;
		bytes[524] = -128;
		bytes[525] = 42;
		bytes[526] = 3;
		bytes[527] = 21;
		bytes[528] = 57;
		bytes[529] = 47;
		bytes[530] = 122;
		bytes[531] = -20;
		bytes[532] = -96;
		bytes[533] = -94;
		bytes[534] = 74;
		bytes[535] = 111;
		bytes[536] = 77;
		bytes[537] = 50;
		bytes[538] = 40;
		bytes[539] = -32;
		bytes[540] = 122;
		bytes[541] = -21;
		bytes[542] = -92;
		bytes[543] = 106;
		bytes[544] = 90;
		bytes[545] = 14;
		bytes[546] = 14;
		bytes[547] = 12;
		bytes[548] = -8;
		bytes[549] = 121;
		bytes[550] = -70;
		bytes[551] = 53;
		bytes[552] = -51;
		bytes[553] = 77;
		bytes[554] = 118;
		bytes[555] = 46;
		bytes[556] = 75;
		bytes[557] = -56;
		bytes[558] = -20;
		bytes[559] = -41;
		bytes[560] = 80;
		bytes[561] = -51;
		bytes[562] = -57;
		bytes[563] = 61;
		bytes[564] = 29;
		bytes[565] = -84;
		bytes[566] = 69;
		bytes[567] = 105;
		bytes[568] = 40;
		bytes[569] = 104;
		bytes[570] = -99;
		bytes[571] = -58;
		bytes[572] = 101;
		bytes[573] = -60;
		bytes[574] = -10;
		bytes[575] = -83;
		bytes[576] = 96;
		bytes[577] = 40;
		bytes[578] = -15;
		bytes[579] = -43;
		bytes[580] = 18;
		bytes[581] = 4;
		bytes[582] = -61;
		bytes[583] = -39;
		bytes[584] = 10;
		bytes[585] = 104;
		bytes[586] = 101;
		bytes[587] = -114;
		bytes[588] = 29;
		bytes[589] = -95;
		bytes[590] = 63;
		bytes[591] = -57;
		bytes[592] = 84;
		bytes[593] = 15;
		bytes[594] = -113;
		bytes[595] = -51;
		bytes[596] = -48;
		bytes[597] = 92;
		bytes[598] = 60;
		bytes[599] = -60;
		bytes[600] = -119;
		bytes[601] = -27;
		bytes[602] = -92;
		bytes[603] = -104;
		bytes[604] = 83;
		bytes[605] = -127;
		bytes[606] = -94;
		bytes[607] = -35;
		bytes[608] = 40;
		bytes[609] = 3;
		bytes[610] = 80;
		bytes[611] = -24;
		bytes[612] = 89;
		bytes[613] = -67;
		bytes[614] = -85;
		bytes[615] = 87;
		bytes[616] = 1;
		bytes[617] = -115;
		bytes[618] = 17;
		bytes[619] = -39;
		bytes[620] = 74;
		bytes[621] = -21;
		bytes[622] = -13;
		bytes[623] = 58;
		bytes[624] = -20;
		bytes[625] = -39;
		bytes[626] = 22;
		bytes[627] = 108;
		bytes[628] = 2;
		bytes[629] = -118;
		bytes[630] = 28;
		bytes[631] = 65;
		bytes[632] = -19;
		bytes[633] = -10;
		bytes[634] = -45;
		bytes[635] = 89;
		bytes[636] = 118;
		bytes[637] = -104;
		bytes[638] = 118;
		bytes[639] = 31;
		bytes[640] = -1;
		bytes[641] = 80;
		bytes[642] = 107;
		bytes[643] = 97;
		bytes[644] = 83;
		bytes[645] = -52;
		bytes[646] = 4;
		bytes[647] = 4;
		bytes[648] = 104;
		bytes[649] = -90;
		bytes[650] = 94;
		bytes[651] = 89;
		bytes[652] = -100;
		bytes[653] = -108;
		bytes[654] = -108;
		bytes[655] = -42;
		bytes[656] = 110;
		bytes[657] = 81;
		bytes[658] = 21;
		bytes[659] = 67;
		bytes[660] = -53;
		bytes[661] = -123;
		bytes[662] = 93;
		bytes[663] = 93;
		bytes[664] = 52;
		bytes[665] = 25;
		bytes[666] = 69;
		bytes[667] = -8;
		bytes[668] = -7;
		bytes[669] = -60;
		bytes[670] = 72;
		bytes[671] = 10;
		bytes[672] = 77;
		bytes[673] = -128;
		bytes[674] = -77;
		bytes[675] = -63;
		bytes[676] = 81;
		bytes[677] = -107;
		bytes[678] = 16;
		bytes[679] = 72;
		bytes[680] = 65;
		bytes[681] = 39;
		bytes[682] = 6;
		bytes[683] = -6;
		bytes[684] = 83;
		bytes[685] = -97;
		bytes[686] = 96;
		bytes[687] = -90;
		bytes[688] = 9;
		bytes[689] = -58;
		bytes[690] = 86;
		bytes[691] = 54;
		bytes[692] = 18;
		bytes[693] = 96;
		bytes[694] = 64;
		bytes[695] = -64;
		bytes[696] = 92;
		bytes[697] = -17;
		bytes[698] = -96;
		bytes[699] = -75;
		bytes[700] = 72;
		bytes[701] = -123;
		bytes[702] = -69;
		bytes[703] = -91;
		bytes[704] = -90;
		bytes[705] = -95;
		bytes[707] = 28;
		bytes[708] = -34;
		bytes[709] = 18;
		bytes[710] = -106;
		bytes[711] = 114;
		bytes[712] = 95;
		bytes[713] = -31;
		bytes[714] = -31;
		bytes[715] = -128;
		bytes[716] = 39;
		bytes[717] = -72;
		bytes[718] = 20;
		bytes[719] = 6;
		bytes[720] = 78;
		bytes[721] = 4;
		bytes[722] = -40;
		bytes[723] = 52;
		bytes[724] = -46;
		bytes[725] = 4;
		bytes[726] = 126;
		bytes[727] = -101;
		bytes[728] = 24;
		bytes[729] = 40;
		bytes[730] = 92;
		bytes[731] = 125;
		bytes[732] = -71;
		bytes[733] = -39;
		bytes[734] = -47;
		bytes[735] = 15;
		bytes[736] = 88;
		bytes[737] = 102;
		bytes[738] = 100;
		bytes[740] = -95;
		bytes[741] = -124;
		bytes[742] = 57;
		bytes[743] = -94;
		bytes[744] = -106;
		bytes[745] = -37;
		bytes[746] = 90;
		bytes[747] = -74;
		bytes[748] = -24;
		bytes[749] = 52;
		bytes[750] = 87;
		bytes[751] = 79;
		bytes[752] = 89;
		bytes[753] = 1;
		bytes[754] = -123;
		bytes[755] = 99;
		bytes[756] = -114;
		bytes[757] = -66;
		bytes[758] = -47;
		bytes[759] = 72;
		bytes[760] = 100;
		bytes[761] = -110;
		bytes[762] = 3;
		bytes[763] = 125;
		bytes[764] = 83;
		bytes[765] = -64;
		bytes[766] = -119;
		bytes[767] = 108;
		bytes[768] = -58;
		bytes[769] = -126;
		bytes[770] = -102;
		bytes[771] = 45;
		bytes[772] = 102;
		bytes[773] = 17;
		bytes[774] = -109;
		bytes[775] = 27;
		bytes[776] = 39;
		bytes[777] = 105;
		bytes[778] = 81;
		bytes[779] = 88;
		bytes[780] = 19;
		bytes[781] = -115;
		bytes[782] = -61;
		bytes[783] = -35;
		bytes[784] = 40;
		bytes[785] = 92;
		bytes[786] = 105;
		bytes[787] = -70;
		bytes[788] = -47;
		bytes[789] = -44;
		bytes[790] = -104;
		bytes[791] = 87;
		bytes[792] = 120;
		bytes[793] = 105;
		bytes[794] = -88;
		bytes[795] = -54;
		bytes[796] = -103;
		bytes[797] = -100;
		bytes[798] = 93;
		bytes[799] = -45;
		bytes[800] = 78;
		bytes[801] = 79;
		bytes[802] = 80;
		bytes[803] = -7;
		bytes[804] = 23;
		bytes[805] = -46;
		bytes[806] = -110;
		bytes[807] = -75;
		bytes[808] = -23;
		bytes[809] = -107;
		bytes[810] = -64;
		bytes[811] = 68;
		bytes[812] = -9;
		bytes[813] = -71;
		bytes[814] = 87;
		bytes[815] = -122;
		bytes[816] = 4;
		bytes[817] = -125;
		bytes[818] = -18;
		bytes[819] = -106;
		bytes[820] = -42;
		bytes[821] = -111;
		bytes[822] = 72;
		bytes[823] = 102;
		bytes[824] = -107;
		bytes[825] = -111;
		bytes[826] = 4;
		bytes[827] = 16;
		bytes[828] = 110;
		bytes[829] = -58;
		bytes[830] = 89;
		bytes[831] = 110;
		bytes[832] = 14;
		bytes[833] = -100;
		bytes[834] = -121;
		bytes[835] = 96;
		bytes[836] = 39;
		bytes[837] = -117;
		bytes[838] = -72;
		bytes[839] = -120;
		bytes[840] = 90;
		bytes[841] = 94;
		bytes[842] = 114;
		bytes[843] = -16;
		bytes[844] = 53;
		bytes[845] = -49;
		bytes[846] = 24;
		bytes[847] = 1;
		bytes[848] = -104;
		bytes[849] = -12;
		bytes[850] = -102;
		bytes[851] = 21;
		bytes[852] = -33;
		bytes[853] = 32;
		bytes[854] = -128;
		bytes[855] = -93;
		bytes[856] = -92;
		bytes[857] = 20;
		bytes[858] = -76;
		bytes[859] = 102;
		bytes[860] = -106;
		bytes[861] = 88;
		bytes[862] = -59;
		bytes[863] = 12;
		bytes[864] = -6;
		bytes[865] = -45;
		bytes[866] = -90;
		bytes[867] = -99;
		bytes[868] = -114;
		bytes[869] = 97;
		bytes[870] = 81;
		bytes[871] = -124;
		bytes[872] = 83;
		bytes[873] = 66;
		bytes[874] = 38;
		bytes[875] = -22;
		bytes[876] = 99;
		bytes[877] = 66;
		bytes[878] = -19;
		bytes[879] = 121;
		bytes[880] = 22;
		bytes[881] = 106;
		bytes[882] = -1;
		bytes[883] = 100;
		bytes[884] = 64;
		bytes[885] = 105;
		bytes[886] = 34;
		bytes[887] = -83;
		bytes[888] = -7;
		bytes[889] = -29;
		bytes[890] = -24;
		bytes[891] = -93;
		bytes[892] = -74;
		bytes[893] = 70;
		bytes[894] = 106;
		bytes[895] = 15;
		bytes[896] = -40;
		bytes[897] = -116;
		bytes[898] = 49;
		bytes[899] = -34;
		bytes[900] = -127;
		bytes[901] = -101;
		bytes[902] = 79;
		bytes[903] = 66;
		bytes[904] = 42;
		bytes[905] = -112;
		bytes[906] = -89;
		bytes[907] = 39;
		bytes[908] = 1;
		bytes[909] = 40;
		bytes[910] = -89;
		bytes[911] = -31;
		bytes[912] = 3;
		bytes[913] = 24;
		bytes[914] = 56;
		bytes[915] = -88;
		bytes[916] = -102;
		bytes[917] = -108;
		bytes[918] = 40;
		bytes[919] = -119;
		bytes[920] = 97;
		bytes[921] = 64;
		bytes[922] = -117;
		bytes[923] = -86;
		bytes[924] = -94;
		bytes[925] = 72;
		bytes[926] = -56;
		bytes[927] = 123;
		bytes[928] = 57;
		bytes[929] = -75;
		bytes[930] = -106;
		bytes[931] = 85;
		bytes[932] = 84;
		bytes[933] = -77;
		bytes[934] = 122;
		bytes[935] = 83;
		bytes[936] = 80;
		bytes[937] = 77;
		bytes[938] = 3;
		bytes[939] = -34;
		bytes[940] = 21;
		bytes[941] = 84;
		bytes[942] = 63;
		bytes[943] = -65;
		bytes[944] = 29;
		bytes[945] = -11;
		bytes[946] = -114;
		bytes[947] = 123;
		bytes[948] = 85;
		bytes[949] = -90;
		bytes[950] = 58;
		bytes[951] = -117;
		bytes[952] = 126;
		bytes[953] = -116;
		bytes[954] = 88;
		bytes[955] = 68;
		bytes[956] = -25;
		bytes[957] = 63;
		bytes[958] = 114;
		bytes[959] = -44;
		bytes[960] = 82;
		bytes[961] = 91;
		bytes[962] = 49;
		bytes[963] = 19;
		bytes[964] = -79;
		bytes[965] = -38;
		bytes[966] = 106;
		bytes[967] = -78;
		bytes[968] = -46;
		bytes[969] = 78;
		bytes[970] = 107;
		bytes[971] = 69;
		bytes[972] = 48;
		bytes[973] = -78;
		bytes[974] = -58;
		bytes[975] = 33;
		bytes[976] = 70;
		bytes[977] = -121;
		bytes[978] = 69;
		bytes[979] = -50;
		bytes[980] = -5;
		bytes[981] = -49;
		bytes[982] = 2;
		bytes[983] = 125;
		bytes[984] = 13;
		bytes[985] = -96;
		bytes[986] = -45;
		bytes[987] = -98;
		bytes[988] = 26;
		bytes[989] = 70;
		bytes[990] = -75;
		bytes[991] = -104;
		bytes[992] = -76;
		bytes[993] = 41;
		bytes[994] = 106;
		bytes[995] = -100;
		bytes[996] = 110;
		bytes[997] = -61;
		bytes[998] = 39;
		bytes[999] = -47;
		bytes[1000] = 82;
		bytes[1001] = 41;
		bytes[1002] = -67;
		bytes[1003] = -11;
		bytes[1004] = -82;
		bytes[1005] = -124;
		bytes[1006] = -46;
		bytes[1007] = 107;
		bytes[1008] = 114;
		bytes[1009] = 76;
		bytes[1010] = 39;
		bytes[1011] = 36;
		bytes[1012] = 74;
		bytes[1013] = 52;
		bytes[1014] = -93;
		bytes[1015] = 17;
		bytes[1016] = -122;
		bytes[1017] = -52;
		bytes[1018] = -78;
		bytes[1019] = -66;
		bytes[1020] = 28;
		bytes[1021] = -49;
		bytes[1022] = -53;
		bytes[1023] = -40;
		bytes[1024] = 1;
		bytes[1025] = 116;
		bytes[1026] = -59;
		bytes[1027] = 93;
		bytes[1028] = -66;
		bytes[1029] = 57;
		bytes[1030] = -55;
		bytes[1031] = -15;
		bytes[1032] = -98;
		bytes[1033] = 41;
		bytes[1034] = -71;
		bytes[1035] = 80;
		bytes[1036] = 15;
		bytes[1037] = 42;
		bytes[1038] = 28;
		bytes[1039] = 43;
		bytes[1040] = 86;
		bytes[1041] = 10;
		bytes[1042] = 86;
		bytes[1043] = 17;
		bytes[1044] = 47;
		bytes[1045] = 29;
		bytes[1046] = -110;
		bytes[1047] = 72;
		bytes[1048] = 77;
		bytes[1049] = -39;
		bytes[1050] = -100;
		bytes[1051] = -64;
		bytes[1052] = 99;
		bytes[1053] = 40;
		bytes[1054] = 122;
		bytes[1055] = 67;
		bytes[1056] = 115;
		bytes[1057] = -47;
		bytes[1058] = 47;
		bytes[1059] = 8;
		bytes[1060] = 52;
		bytes[1061] = -110;
		bytes[1062] = -50;
		bytes[1063] = 76;
		bytes[1065] = -60;
		bytes[1066] = -99;
		bytes[1067] = 27;
		bytes[1068] = -104;
		bytes[1069] = -44;
		bytes[1070] = 36;
		bytes[1071] = -110;
		bytes[1072] = -45;
		bytes[1073] = -126;
		bytes[1074] = 20;
		bytes[1075] = 6;
		bytes[1076] = -75;
		bytes[1077] = 13;
		bytes[1078] = 36;
		bytes[1079] = 33;
		bytes[1080] = 121;
		bytes[1081] = 93;
		bytes[1082] = -53;
		bytes[1083] = 101;
		bytes[1084] = 19;
		bytes[1085] = 33;
		bytes[1086] = -57;
		bytes[1087] = -57;
		bytes[1088] = 108;
		bytes[1089] = -74;
		bytes[1090] = 45;
		bytes[1091] = -9;
		bytes[1092] = 50;
		bytes[1093] = -119;
		bytes[1094] = 52;
		bytes[1095] = -55;
		bytes[1096] = -10;
		bytes[1097] = -36;
		bytes[1098] = 84;
		bytes[1099] = -60;
		bytes[1100] = -36;
		bytes[1101] = -52;
		bytes[1102] = -35;
		bytes[1103] = 120;
		bytes[1104] = 47;
		bytes[1105] = -31;
		bytes[1106] = -75;
		bytes[1107] = -60;
		bytes[1108] = 125;
		bytes[1109] = 7;
		bytes[1110] = -50;
		bytes[1111] = 66;
		bytes[1112] = 8;
		bytes[1114] = 59;
		// ImageIcon decodes the bytes through the AWT toolkit; nothing here checks whether the
		// image loaded.
		return new ImageIcon(bytes);
	}

	/**
	 * 程序小标志
	 * @return
	 */
	public ImageIcon getMilaLinMiniLogo() {
		// Same pattern as getMilaLinLogo with a 959-byte array; positions not assigned stay zero.
		byte bytes[] = new byte[959];
		bytes[0] = 71;
		bytes[1] = 73;
		bytes[2] = 70;
		bytes[3] = 56;
		bytes[4] = 57;
		bytes[5] = 97;
		bytes[6] = 50;
		bytes[8] = 20;
		bytes[10] = -26;
		bytes[13] = -38;
		bytes[14] = -23;
		bytes[15] = -11;
		bytes[16] = -28;
		bytes[17] = -27;
		bytes[18] = -25;
		bytes[19] = -47;
		bytes[20] = -26;
		bytes[21] = -16;
		bytes[22] = -39;
		bytes[23] = -30;
		bytes[24] = -19;
		bytes[25] = -34;
		bytes[26] = -33;
		bytes[27] = -26;
		bytes[28] = -36;
		bytes[29] = -36;
		bytes[30] = -36;
		bytes[31] = -42;
		bytes[32] = -42;
		bytes[33] = -34;
		bytes[34] = -43;
		bytes[35] = -42;
		bytes[36] = -40;
		bytes[37] = -51;
		bytes[38] = -42;
		bytes[39] = -32;
		bytes[40] = -40;
		bytes[41] = -47;
		bytes[42] = -36;
		bytes[43] = -51;
		bytes[44] = -49;
		bytes[45] = -44;
		bytes[46] = -52;
		bytes[47] = -51;
		bytes[48] = -36;
		bytes[49] = -52;
		bytes[50] = -52;
		bytes[51] = -52;
		bytes[52] = -59;
		bytes[53] = -58;
		bytes[54] = -44;
		bytes[55] = -60;
		bytes[56] = -59;
		bytes[57] = -51;
		bytes[58] = -61;
		bytes[59] = -61;
		bytes[60] = -56;
		bytes[61] = -66;
		bytes[62] = -67;
		bytes[63] = -52;
		bytes[64] = -66;
		bytes[65] = -67;
		bytes[66] = -62;
		bytes[67] = -92;
		bytes[68] = -59;
		bytes[69] = -77;
		bytes[70] = -93;
		bytes[71] = -61;
		bytes[72] = -83;
		bytes[73] = -70;
		bytes[74] = -71;
		bytes[75] = -66;
		bytes[76] = -73;
		bytes[77] = -73;
		bytes[78] = -46;
		bytes[79] = -69;
		bytes[80] = -73;
		bytes[81] = -65;
		bytes[82] = -69;
		bytes[83] = -76;
		bytes[84] = -48;
		bytes[85] = -94;
		bytes[86] = -70;
		bytes[87] = -53;
		bytes[88] = -75;
		bytes[89] = -75;
		bytes[90] = -61;
		bytes[91] = -74;
		bytes[92] = -75;
		bytes[93] = -71;
		bytes[94] = -76;
		bytes[95] = -76;
		bytes[96] = -65;
		bytes[97] = -92;
		bytes[98] = -75;
		bytes[99] = -76;
		bytes[100] = -81;
		bytes[101] = -81;
		bytes[102] = -51;
		bytes[103] = -81;
		bytes[104] = -81;
		bytes[105] = -67;
		bytes[106] = -83;
		bytes[107] = -83;
		bytes[108] = -61;
		bytes[109] = -62;
		bytes[110] = -90;
		bytes[111] = -73;
		bytes[112] = -85;
		bytes[113] = -85;
		bytes[114] = -85;
		bytes[115] = -82;
		bytes[116] = -86;
		bytes[117] = -75;
		bytes[118] = -90;
		bytes[119] = -90;
		bytes[120] = -74;
		bytes[121] = -90;
		bytes[122] = -90;
		bytes[123] = -84;
		bytes[124] = -93;
		bytes[125] = -93;
		bytes[126] = -55;
		bytes[127] = 77;
		bytes[128] = -61;
		bytes[129] = 87;
		bytes[130] = -101;
		bytes[131] = -101;
		bytes[132] = -85;
		bytes[133] = -99;
		bytes[134] = -100;
		bytes[135] = -91;
		bytes[136] = -92;
		bytes[137] = -103;
		bytes[138] = -90;
		bytes[139] = -102;
		bytes[140] = -103;
		bytes[141] = -78;
		bytes[142] = -107;
		bytes[143] = -106;
		bytes[144] = -59;
		bytes[145] = -108;
		bytes[146] = -102;
		bytes[147] = -95;
		bytes[148] = 60;
		bytes[149] = -66;
		bytes[150] = 64;
		bytes[151] = -103;
		bytes[152] = -103;
		bytes[153] = -103;
		bytes[154] = -108;
		bytes[155] = -107;
		bytes[156] = -82;
		bytes[157] = -109;
		bytes[158] = -109;
		bytes[159] = -78;
		bytes[160] = -123;
		bytes[161] = -105;
		bytes[162] = -82;
		bytes[163] = -108;
		bytes[164] = -109;
		bytes[165] = -89;
		bytes[166] = -115;
		bytes[167] = -107;
		bytes[168] = -101;
		bytes[169] = 60;
		bytes[170] = -75;
		bytes[171] = 72;
		bytes[172] = -114;
		bytes[173] = -114;
		bytes[174] = -60;
		bytes[175] = -107;
		bytes[176] = -113;
		bytes[177] = -93;
		bytes[178] = -112;
		bytes[179] = -112;
		bytes[180] = -112;
		bytes[181] = 33;
		bytes[182] = -69;
		bytes[183] = 43;
		bytes[184] = -108;
		bytes[185] = -116;
		bytes[186] = -100;
		bytes[187] = -71;
		bytes[188] = -126;
		bytes[189] = -113;
		bytes[190] = -116;
		bytes[191] = -117;
		bytes[192] = -90;
		bytes[193] = 118;
		bytes[194] = -107;
		bytes[195] = -113;
		bytes[196] = -116;
		bytes[197] = -117;
		bytes[198] = -101;
		bytes[199] = -123;
		bytes[200] = -115;
		bytes[201] = -109;
		bytes[202] = -123;
		bytes[203] = -123;
		bytes[204] = -69;
		bytes[205] = -116;
		bytes[206] = -122;
		bytes[207] = -108;
		bytes[208] = -123;
		bytes[209] = -123;
		bytes[210] = -85;
		bytes[211] = -65;
		bytes[212] = 116;
		bytes[213] = -124;
		bytes[214] = -99;
		bytes[215] = 126;
		bytes[216] = -111;
		bytes[217] = -124;
		bytes[218] = -124;
		bytes[219] = -124;
		bytes[220] = -125;
		bytes[221] = -125;
		bytes[222] = -101;
		bytes[223] = 123;
		bytes[224] = 124;
		bytes[225] = -73;
		bytes[226] = 127;
		bytes[227] = 126;
		bytes[228] = -103;
		bytes[229] = -52;
		bytes[230] = 105;
		bytes[231] = 118;
		bytes[232] = -43;
		bytes[233] = 102;
		bytes[234] = 113;
		bytes[235] = 120;
		bytes[236] = 120;
		bytes[237] = -86;
		bytes[238] = -52;
		bytes[239] = 102;
		bytes[240] = 102;
		bytes[241] = -58;
		bytes[242] = 102;
		bytes[243] = 119;
		bytes[244] = 122;
		bytes[245] = 122;
		bytes[246] = 122;
		bytes[247] = 118;
		bytes[248] = 118;
		bytes[249] = -74;
		bytes[250] = 117;
		bytes[251] = 116;
		bytes[252] = -102;
		bytes[253] = 114;
		bytes[254] = 114;
		bytes[255] = -93;
		bytes[256] = 117;
		bytes[257] = 117;
		bytes[258] = 117;
		bytes[259] = 110;
		bytes[260] = 110;
		bytes[261] = -88;
		bytes[262] = 108;
		bytes[263] = 108;
		bytes[264] = -83;
		bytes[265] = -94;
		bytes[266] = 93;
		bytes[267] = 114;
		bytes[268] = 100;
		bytes[269] = 100;
		bytes[270] = -77;
		bytes[271] = 102;
		bytes[272] = 102;
		bytes[273] = -103;
		bytes[274] = 99;
		bytes[275] = 99;
		bytes[276] = -93;
		bytes[277] = 102;
		bytes[278] = 102;
		bytes[279] = 102;
		bytes[280] = -55;
		bytes[281] = 74;
		bytes[282] = 81;
		bytes[283] = -34;
		bytes[284] = 65;
		bytes[285] = 70;
		bytes[286] = 91;
		bytes[287] = 90;
		bytes[288] = -91;
		bytes[289] = 90;
		bytes[290] = 90;
		bytes[291] = -108;
		bytes[292] = 88;
		bytes[293] = 88;
		bytes[294] = -81;
		bytes[295] = -117;
		bytes[296] = 80;
		bytes[297] = 105;
		bytes[298] = -28;
		bytes[299] = 56;
		bytes[300] = 60;
		bytes[301] = -85;
		bytes[302] = 68;
		bytes[303] = 83;
		bytes[304] = 91;
		bytes[305] = 91;
		bytes[306] = 91;
		bytes[307] = 82;
		bytes[308] = 83;
		bytes[309] = -83;
		bytes[310] = 82;
		bytes[311] = 82;
		bytes[312] = -92;
		bytes[313] = 81;
		bytes[314] = 81;
		bytes[315] = -98;
		bytes[316] = -40;
		bytes[317] = 49;
		bytes[318] = 50;
		bytes[319] = 75;
		bytes[320] = 75;
		bytes[321] = -91;
		bytes[322] = 75;
		bytes[323] = 75;
		bytes[324] = -108;
		bytes[325] = 72;
		bytes[326] = 73;
		bytes[327] = -101;
		bytes[328] = 68;
		bytes[329] = 69;
		bytes[330] = -92;
		bytes[331] = -30;
		bytes[332] = 32;
		bytes[333] = 33;
		bytes[334] = 72;
		bytes[335] = 72;
		bytes[336] = 72;
		bytes[337] = 66;
		bytes[338] = 66;
		bytes[339] = -99;
		bytes[340] = 65;
		bytes[341] = 65;
		bytes[342] = -106;
		bytes[343] = 60;
		bytes[344] = 60;
		bytes[345] = -87;
		bytes[346] = 57;
		bytes[347] = 58;
		bytes[348] = -100;
		bytes[349] = 61;
		bytes[350] = 61;
		bytes[351] = 61;
		bytes[352] = 51;
		bytes[353] = 51;
		bytes[354] = -103;
		bytes[355] = 41;
		bytes[356] = 41;
		bytes[357] = -103;
		bytes[358] = 33;
		bytes[359] = 33;
		bytes[360] = -109;
		bytes[361] = 20;
		bytes[362] = 21;
		bytes[363] = -100;
		bytes[364] = 20;
		bytes[365] = 20;
		bytes[366] = -105;
		bytes[367] = -1;
		bytes[368] = -1;
		bytes[369] = -1;
		bytes[397] = 33;
		bytes[398] = -7;
		bytes[399] = 4;
		bytes[400] = 5;
		bytes[401] = 20;
		bytes[403] = 118;
		bytes[405] = 44;
		bytes[410] = 50;
		bytes[412] = 20;
		bytes[415] = 7;
		bytes[416] = -1;
		bytes[417] = -128;
		bytes[418] = 118;
		bytes[419] = -126;
		bytes[420] = -125;
		bytes[421] = -124;
		bytes[422] = -123;
		bytes[423] = -122;
		bytes[424] = -121;
		bytes[425] = -120;
		bytes[426] = -119;
		bytes[427] = -118;
		bytes[428] = -117;
		bytes[429] = -116;
		bytes[430] = -115;
		bytes[431] = -114;
		bytes[432] = -113;
		bytes[433] = -112;
		bytes[434] = -118;
		bytes[435] = 68;
		bytes[436] = 68;
		bytes[437] = 33;
		bytes[438] = -111;
		bytes[439] = -106;
		bytes[440] = -117;
		bytes[441] = 46;
		bytes[442] = 68;
		bytes[443] = 77;
		bytes[444] = 81;
		bytes[445] = 112;
		bytes[446] = -105;
		bytes[447] = -98;
		bytes[448] = 53;
		bytes[449] = 85;
		bytes[450] = 29;
		bytes[451] = -126;
		bytes[452] = 40;
		bytes[453] = 12;
		bytes[454] = -101;
		bytes[455] = 12;
		bytes[456] = 81;
		bytes[457] = -113;
		bytes[458] = 37;
		bytes[459] = 11;
		bytes[460] = -98;
		bytes[461] = 118;
		bytes[462] = 53;
		bytes[463] = 111;
		bytes[464] = 87;
		bytes[465] = 109;
		bytes[466] = 25;
		bytes[467] = 118;
		bytes[468] = 12;
		bytes[469] = 33;
		bytes[470] = -109;
		bytes[471] = 33;
		bytes[472] = 107;
		bytes[473] = 118;
		bytes[474] = 3;
		bytes[477] = 4;
		bytes[478] = 3;
		bytes[479] = -66;
		bytes[480] = 3;
		bytes[481] = 4;
		bytes[482] = -124;
		bytes[483] = 11;
		bytes[484] = 99;
		bytes[485] = 31;
		bytes[486] = -63;
		bytes[487] = -123;
		bytes[488] = 6;
		bytes[489] = -115;
		bytes[490] = 98;
		bytes[491] = 48;
		bytes[492] = 36;
		bytes[493] = 61;
		bytes[494] = 27;
		bytes[495] = -126;
		bytes[496] = 88;
		bytes[497] = 55;
		bytes[498] = 34;
		bytes[499] = 97;
		bytes[500] = 46;
		bytes[501] = 11;
		bytes[502] = 75;
		bytes[503] = 73;
		bytes[504] = 73;
		bytes[505] = 95;
		bytes[506] = 90;
		bytes[507] = 76;
		bytes[508] = 72;
		bytes[509] = 72;
		bytes[510] = 66;
		bytes[511] = 17;
		bytes[512] = 13;
		bytes[513] = 37;
		bytes[514] = 118;
		bytes[515] = 11;
		bytes[516] = 93;
		bytes[517] = 59;
		bytes[518] = 15;
		bytes[519] = 6;
		bytes[520] = 11;
		bytes[521] = -56;
		bytes[522] = 118;
		bytes[523] = 4;
		bytes[524] = 38;
		bytes[525] = 19;
		bytes[526] = -117;
		bytes[527] = 21;
		bytes[528] = 102;
		bytes[529] = 34;
		bytes[530] = 17;
		bytes[531] = 6;
		bytes[532] = 6;
		bytes[533] = 5;
		bytes[534] = -126;
		bytes[535] = 5;
		bytes[536] = 15;
		bytes[537] = -126;
		bytes[538] = 4;
		bytes[539] = 32;
		bytes[540] = 67;
		bytes[541] = 67;
		bytes[542] = 106;
		bytes[543] = 96;
		bytes[544] = 64;
		bytes[545] = 57;
		bytes[546] = 108;
		bytes[547] = -92;
		bytes[548] = 120;
		bytes[549] = -111;
		bytes[550] = 38;
		bytes[551] = -115;
		bytes[552] = -110;
		bytes[553] = 12;
		bytes[554] = 85;
		bytes[555] = -118;
		bytes[556] = 92;
		bytes[557] = 73;
		bytes[558] = 99;
		bytes[559] = -58;
		bytes[560] = 76;
		bytes[561] = 9;
		bytes[562] = 2;
		bytes[563] = 12;
		bytes[564] = 112;
		bytes[565] = -16;
		bytes[566] = -128;
		bytes[567] = -48;
		bytes[568] = -95;
		bytes[569] = -127;
		bytes[570] = -96;
		bytes[571] = 15;
		bytes[572] = -11;
		bytes[573] = 6;
		bytes[574] = -83;
		bytes[575] = -72;
		bytes[576] = -94;
		bytes[577] = -127;
		bytes[578] = 65;
		bytes[579] = -128;
		bytes[580] = 14;
		bytes[581] = 98;
		bytes[582] = -116;
		bytes[583] = 28;
		bytes[584] = 48;
		bytes[585] = -124;
		bytes[587] = 67;
		bytes[588] = 25;
		bytes[589] = 47;
		bytes[590] = 49;
		bytes[591] = 28;
		bytes[592] = 40;
		bytes[593] = 120;
		bytes[594] = -80;
		bytes[595] = 69;
		bytes[596] = -119;
		bytes[597] = -104;
		bytes[598] = 51;
		bytes[599] = 40;
		bytes[600] = -86;
		bytes[601] = -116;
		bytes[602] = 49;
		bytes[603] = -93;
		bytes[604] = -126;
		bytes[605] = 4;
		bytes[606] = 44;
		bytes[607] = 11;
		bytes[608] = 22;
		bytes[609] = 104;
		bytes[610] = -8;
		bytes[611] = 16;
		bytes[612] = 33;
		bytes[613] = -58;
		bytes[614] = -119;
		bytes[615] = -126;
		bytes[616] = 31;
		bytes[617] = 117;
		bytes[618] = -126;
		bytes[619] = -52;
		bytes[620] = -85;
		bytes[621] = 81;
		bytes[622] = 67;
		bytes[623] = 12;
		bytes[624] = 27;
		bytes[625] = 51;
		bytes[626] = 82;
		bytes[627] = 32;
		bytes[628] = -72;
		bytes[629] = -39;
		bytes[630] = 66;
		bytes[631] = -122;
		bytes[632] = 12;
		bytes[633] = 3;
		bytes[634] = 67;
		bytes[635] = 2;
		bytes[636] = -76;
		bytes[637] = 80;
		bytes[638] = 113;
		bytes[639] = 102;
		bytes[640] = -89;
		bytes[641] = 2;
		bytes[642] = -99;
		bytes[643] = 56;
		bytes[644] = 113;
		bytes[645] = 122;
		bytes[646] = -56;
		bytes[647] = 48;
		bytes[648] = -13;
		bytes[649] = -58;
		bytes[650] = 6;
		bytes[651] = -119;
		bytes[652] = 23;
		bytes[653] = 111;
		bytes[654] = -84;
		bytes[655] = -120;
		bytes[656] = -32;
		bytes[657] = -48;
		bytes[658] = 98;
		bytes[659] = 70;
		bytes[660] = -124;
		bytes[661] = 46;
		bytes[662] = 86;
		bytes[663] = 118;
		bytes[664] = -116;
		bytes[665] = -103;
		bytes[666] = -46;
		bytes[667] = 70;
		bytes[668] = -125;
		bytes[669] = 2;
		bytes[670] = 39;
		bytes[671] = 102;
		bytes[672] = -1;
		bytes[673] = -26;
		bytes[674] = -76;
		bytes[675] = -31;
		bytes[676] = 18;
		bytes[677] = 100;
		bytes[678] = -118;
		bytes[679] = 25;
		bytes[680] = 18;
		bytes[681] = 69;
		bytes[682] = -28;
		bytes[683] = -88;
		bytes[684] = 48;
		bytes[685] = 100;
		bytes[686] = -32;
		bytes[687] = -53;
		bytes[688] = 16;
		bytes[689] = 8;
		bytes[690] = -126;
		bytes[691] = 58;
		bytes[692] = -68;
		bytes[693] = -31;
		bytes[694] = 82;
		bytes[695] = 4;
		bytes[696] = -123;
		bytes[697] = 7;
		bytes[698] = 55;
		bytes[699] = 92;
		bytes[700] = -30;
		bytes[701] = 108;
		bytes[702] = 49;
		bytes[703] = 19;
		bytes[704] = -124;
		bytes[705] = 68;
		bytes[706] = -122;
		bytes[707] = 9;
		bytes[708] = 45;
		bytes[709] = 100;
		bytes[710] = 56;
		bytes[711] = -88;
		bytes[712] = 2;
		bytes[713] = 37;
		bytes[714] = 78;
		bytes[715] = -112;
		bytes[716] = 39;
		bytes[717] = 104;
		bytes[718] = 80;
		bytes[719] = 100;
		bytes[720] = -56;
		bytes[721] = 32;
		bytes[722] = -94;
		bytes[723] = -115;
		bytes[724] = 21;
		bytes[725] = 20;
		bytes[726] = 26;
		bytes[727] = -58;
		bytes[728] = 72;
		bytes[729] = 33;
		bytes[730] = -31;
		bytes[731] = 97;
		bytes[732] = -52;
		bytes[733] = 14;
		bytes[734] = 5;
		bytes[735] = -123;
		bytes[736] = 18;
		bytes[737] = -8;
		bytes[738] = 117;
		bytes[739] = 32;
		bytes[740] = 104;
		bytes[741] = 5;
		bytes[742] = 20;
		bytes[743] = 23;
		bytes[744] = 46;
		bytes[745] = 84;
		bytes[746] = 92;
		bytes[747] = 120;
		bytes[748] = -13;
		bytes[749] = -92;
		bytes[750] = 13;
		bytes[751] = 29;
		bytes[752] = 27;
		bytes[753] = 34;
		bytes[754] = 68;
		bytes[755] = 92;
		bytes[756] = -112;
		bytes[757] = -48;
		bytes[758] = -62;
		bytes[759] = -58;
		bytes[760] = -125;
		bytes[761] = 41;
		bytes[762] = 111;
		bytes[763] = -48;
		bytes[764] = -100;
		bytes[765] = -40;
		bytes[766] = -15;
		bytes[767] = -90;
		bytes[768] = 72;
		bytes[769] = 26;
		bytes[770] = 21;
		bytes[771] = 30;
		bytes[772] = -52;
		bytes[773] = 20;
		bytes[774] = 121;
		bytes[775] = -48;
		bytes[776] = 64;
		bytes[777] = -52;
		bytes[778] = 11;
		bytes[779] = 10;
		bytes[780] = 37;
		bytes[781] = -90;
		bytes[782] = -112;
		bytes[783] = 64;
		bytes[784] = 77;
		bytes[785] = 40;
		bytes[786] = 65;
		bytes[787] = 22;
		bytes[788] = 32;
		bytes[789] = -8;
		bytes[790] = -20;
		bytes[791] = -84;
		bytes[792] = 64;
		bytes[793] = 35;
		bytes[794] = 99;
		bytes[795] = 74;
		bytes[796] = -105;
		bytes[797] = 15;
		bytes[798] = 111;
		bytes[799] = -114;
		bytes[800] = -96;
		bytes[801] = 32;
		bytes[802] = 35;
		bytes[803] = 71;
		bytes[804] = -58;
		bytes[805] = 8;
		bytes[806] = 35;
		bytes[807] = 27;
		bytes[808] = 104;
		bytes[809] = -52;
		bytes[810] = -128;
		bytes[811] = 32;
		bytes[812] = 102;
		bytes[813] = 14;
		bytes[814] = 16;
		bytes[815] = 17;
		bytes[816] = 15;
		bytes[817] = -58;
		bytes[818] = -52;
		bytes[819] = -71;
		bytes[820] = 18;
		bytes[821] = 98;
		bytes[822] = -60;
		bytes[823] = -104;
		bytes[824] = 23;
		bytes[825] = -13;
		bytes[826] = -60;
		bytes[827] = 40;
		bytes[828] = -127;
		bytes[829] = 50;
		bytes[830] = 101;
		bytes[831] = 4;
		bytes[832] = 5;
		bytes[833] = 99;
		bytes[834] = -125;
		bytes[835] = 16;
		bytes[836] = -96;
		bytes[837] = -125;
		bytes[838] = 13;
		bytes[839] = -84;
		bytes[840] = -39;
		bytes[841] = 97;
		bytes[842] = -128;
		bytes[843] = 25;
		bytes[844] = 113;
		bytes[845] = -92;
		bytes[846] = -15;
		bytes[847] = -62;
		bytes[848] = 9;
		bytes[849] = 65;
		bytes[850] = 72;
		bytes[851] = -58;
		bytes[852] = -110;
		bytes[853] = 28;
		bytes[854] = 111;
		bytes[855] = -64;
		bytes[856] = -80;
		bytes[857] = -63;
		bytes[858] = 12;
		bytes[859] = 44;
		bytes[860] = 60;
		bytes[861] = 80;
		bytes[862] = 66;
		bytes[863] = 17;
		bytes[864] = 44;
		bytes[865] = -80;
		bytes[866] = -42;
		bytes[867] = -64;
		bytes[868] = 14;
		bytes[869] = 46;
		bytes[870] = 68;
		bytes[871] = -16;
		bytes[872] = -63;
		bytes[873] = 24;
		bytes[874] = 50;
		bytes[875] = -96;
		bytes[876] = 86;
		bytes[877] = -125;
		bytes[878] = 28;
		bytes[879] = 100;
		bytes[880] = -112;
		bytes[881] = 64;
		bytes[882] = -63;
		bytes[883] = 72;
		bytes[884] = 36;
		bytes[885] = 53;
		bytes[886] = -112;
		bytes[887] = -114;
		bytes[888] = 29;
		bytes[889] = 10;
		bytes[890] = -100;
		bytes[891] = 112;
		bytes[892] = -126;
		bytes[893] = 6;
		bytes[894] = 42;
		bytes[895] = 41;
		bytes[896] = -128;
		bytes[897] = -52;
		bytes[898] = 1;
		bytes[899] = 42;
		bytes[900] = 28;
		bytes[901] = 65;
		bytes[902] = -62;
		bytes[903] = 3;
		bytes[904] = 9;
		bytes[905] = -56;
		bytes[906] = -56;
		bytes[907] = 34;
		bytes[908] = 117;
		bytes[909] = 6;
		bytes[910] = 42;
		bytes[911] = 64;
		bytes[912] = -64;
		bytes[913] = 2;
		bytes[914] = 91;
		bytes[915] = -20;
		bytes[916] = 48;
		bytes[917] = 18;
		bytes[918] = 1;
		bytes[919] = 30;
		bytes[920] = -8;
		bytes[921] = -121;
		bytes[922] = 98;
		bytes[923] = 35;
		bytes[924] = 4;
		bytes[925] = -8;
		bytes[926] = 120;
		bytes[927] = -120;
		bytes[928] = 28;
		bytes[929] = 2;
		bytes[930] = 60;
		bytes[931] = 46;
		bytes[932] = 66;
		bytes[933] = 89;
		bytes[934] = -127;
		bytes[935] = -22;
		bytes[937] = -56;
		bytes[938] = -118;
		bytes[939] = 37;
		bytes[940] = 63;
		bytes[941] = 92;
		bytes[942] = 17;
		bytes[943] = -63;
		bytes[944] = -108;
		bytes[945] = 88;
		bytes[946] = 10;
		bytes[947] = 114;
		bytes[948] = -64;
		bytes[949] = 8;
		bytes[950] = -39;
		bytes[951] = 101;
		bytes[952] = -23;
		bytes[953] = 101;
		bytes[954] = 34;
		bytes[955] = -127;
		bytes[958] = 59;
		// A new icon object on each call; callers that show it often can keep the result.
		return new ImageIcon(bytes);
	}

	/**
	 * 编码
	 * @param text
	 * @return
	 */
	public String enCode(String text) {
		// Delegates to KEYEncoder with no state from this class, so it works before initial().
		return KEYEncoder.Encode(text);
	}

	/**
	 * 解码
	 * @param text
	 * @return
	 */
	public String deCode(String text) {
		// The counterpart of enCode, delegated to KEYDecoder.
		return KEYDecoder.Decode(text);
	}

	/**
	 * 启动目录
	 * @return
	 */
	public String getStartRoot() {
		// The directory captured in initial() before user.dir was overwritten with the path root;
		// null before initial() runs.
		return startRoot;
	}

	/**
	 * 备份目录
	 * @return
	 */
	public File getBackupDir() {
		// Null when no backup path is configured or the directory could not be created.
		return backupFile;
	}

	/**
	 * 初始时刻
	 * @return
	 */
	public long getInitialTime() {
		// Zero until the first reset() finishes.
		return initialTime;
	}

	/**
	 * 程序标志
	 * @return
	 */
	public String getServiceName() {
		// Never read from config by this class; it holds only what setServiceName stored.
		return serviceName;
	}

	/**
	 * Callers set this to tell apart nodes that run under the same service name configuration.
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * 主要与时间服务器同步
	 * @return
	 */
	public long currentTimeMillis() {
		// Example: timeOffset 28800000 and a base reading of 1000 give 28801000. The base comes
		// from the NTP timer when one exists, otherwise from the system clock.
		long timeMillis = timeOffset;
		if (ntpTimer != null) {
			timeMillis += ntpTimer.getCurrentMillis();
		} else {
			timeMillis += System.currentTimeMillis();
		}
		return timeMillis;
	}

	/**
	 * Null until reset() creates a timer or setNtpTimer supplies one.
	 */
	public NtpTimer getNtpTimer() {
		return ntpTimer;
	}

	/**
	 * A timer supplied before initial() makes reset() skip its own setup, so no hosts are
	 * configured and no thread is started for it.
	 */
	public void setNtpTimer(NtpTimer ntpTimer) {
		this.ntpTimer = ntpTimer;
	}

	// 单点登录功能
	public boolean isAuthSystem() {
		// Returns false when at least one server was read into authServer, and true otherwise,
		// including when only the attribute form is configured.
		if(authServer!=null&&authServer.size()>0){
			return false;
		}
		return true;
	}

	/**
	 * Reads the attribute form of auth config; null when no auth node had attributes or the name
	 * is empty.
	 */
	public String getAuthServerProperty(String name) {
		if (authAttributes == null || name == null || name.isEmpty())
			return null;
		return authAttributes.get(name);
	}
	
	/**
	 * 返回当前用于验证的服务器地址部分，仅用于浏览器问题的跨域处理
	 * @param reset
	 * @return
	 */
	public String getAuthRootDomain(boolean reset) {
		// Uses the currently chosen server's root, probing servers first when none is chosen or
		// reset is true.
		String root = getAuthClientProperty("root", reset);
		if(root!=null&&!root.isEmpty()){
			int loc = root.lastIndexOf("/");
			if(loc>0){
				root = root.substring(0,loc);
			}
		}
		return root;
	}

	/**
	 * Null when the server list was never built, the name is empty or no server answers. The HTTP
	 * probes run while holding the instance lock, so concurrent callers wait for them.
	 */
	public synchronized String getAuthClientProperty(String name, boolean reset) {
		if (authServer == null || name == null || name.isEmpty()) {
			return null;
		}
		// 下一个服务器，或者重置寻找
		if (authIndex < 0 || reset) {
			// Probes run only when no server is chosen or the caller asks for a reset; otherwise
			// the stored index is reused without a network call.
			authIndex = findAuthServer();
		}
		// 找到服务器
		if (authIndex >= 0) {
			StringHash urlHash = authServer.get(authIndex);
			if (urlHash != null) {
				return urlHash.get(name);
			}
		}
		return null;
	}

	/**
	 * 首先找到第一台可以访问的服务器
	 * @return
	 */
	private int findAuthServer() {
		// 先看看上次的那台好不好
		if (authIndex >= 0) {
			// The previously chosen server is checked first, so a working choice is kept without
			// trying the others.
			StringHash urlHash = authServer.get(authIndex);
			if (urlHash != null) {
				// 尝试访问主页
				String url = urlHash.get("login");
				// A server counts as reachable when a POST to its login URL returns a non-empty
				// body.
				String resultStr = HttpUtility.VisitUrlWithPost(null, url, null, null, null, null, null, null);
				if (resultStr != null && !resultStr.isEmpty()) {
					return authIndex;
				}
			}
		}

		// 顺序查找
		for (int i = 0; i < authServer.size(); i++) {
			// The current server was already probed above, so it is not tried twice.
			if (i == authIndex)
				continue;

			StringHash urlHash = authServer.get(i);
			if (urlHash != null) {
				// 尝试访问主页
				String url = urlHash.get("login");
				String resultStr = HttpUtility.VisitUrlWithPost(null, url, null, null, null, null, null, null);
				if (resultStr != null && !resultStr.isEmpty()) {
					return i;
				}
			}
		}

		// 不存在合适的服务器
		return -1;
	}

	/**
	 * Read from milalin.system.login.registerForbid at each reset.
	 */
	public boolean isRegisterForbid() {
		return registerForbid;
	}

	/**
	 * Login retry limits and delays come from initReplyLogin; the delays are already in
	 * milliseconds. Example: retryIpDelay "5" gives 300000.
	 */
	public int getRetryIpTimes() {
		return retryIpTimes;
	}

	public long getRetryIpDelay() {
		return retryIpDelay;
	}

	public int getRetryUserTimes() {
		return retryUserTimes;
	}

	public long getRetryUserDelay() {
		return retryUserDelay;
	}

	public String[] getAdministratorEmails() {
		return adminEmails;
	}

	public String[] getAdminstratorMobiles() {
		return adminMobiles;
	}

	/**
	 * 取得算法名称
	 * @param type
	 * @return
	 */
	public String getAlgorithmName(String type) {
		// Null for an empty type and when the config has no such node or attribute.
		if (type == null || type.isEmpty())
			return null;
		String value = null;
		XMLProperties properties = getXMLProperties();
		if (properties != null) {
			// Example: type "webservice" reads the name attribute of milalin.algorithm.webservice.
			value = properties.get("milalin.algorithm." + type, "name");
		}
		return value;
	}

	/**
	 * 取得算法密钥
	 * @param type
	 * @return
	 */
	public String getAlgorithmCipher(String type) {
		if (type == null || type.isEmpty())
			return null;
		String value = null;
		XMLProperties properties = getXMLProperties();
		if (properties != null) {
			// Example: type "privacy" reads the cipher attribute of milalin.algorithm.privacy.
			value = properties.get("milalin.algorithm." + type, "cipher");
		}
		return value;
	}

	/**
	 * To get location
	 * @return
	 */
	public IPToLocation getIPToLocation() {
		// Rebuilt by LocationFactory at each reset.
		return ipToLocation;
	}
	
	public CoordinateToLocation getCoordinateToLocation(){
		return cToLocation;
	}

	/**
	 * 唯一号
	 * @return
	 */
	public int getUniqueNumber() {
		// The static base is computed once per process and reused by every later call, including
		// calls on other instances.
		if(base<=0){
			long time = currentTimeMillis();
			DateTime dt = new DateTime(time);
			// Joda-Time day of year (1 to 366) shifted left by 7, plus a random value from 0 to
			// 126. Example: day 100 gives 12800 + r, a base from 12800 to 12926; the result is
			// always above 0, so it is never recomputed.
			base = (dt.getDayOfYear()<<7)+new Random().nextInt(127);
		}
		return base;
	}

	/**
	 * 唯一号
	 * @return
	 */
	public long getIdentityValue() {
		// The long literal makes the product long, so nothing overflows as int. Example: base
		// 12850 and clock 1700000000000 give 128500000000000000 + 1700000000000 =
		// 128501700000000000.
		return getUniqueNumber()*10000000000000L + currentTimeMillis();
	}

	/**
	 * 本地系统登录连接
	 * @return
	 */
	public String getLocalLoginURL() {
		String value = null;
		XMLProperties properties = getXMLProperties();
		if (properties != null) {
			// The url attribute of milalin.path.localLogin, or null when it is not configured.
			value = properties.get("milalin.path.localLogin", "url");
		}
		return value;
	}

	/**
	 * 系统允许的上传文件后缀名
	 * @return
	 */
	public String[] getTextSuffix() {
		// Split on ';' from milalin.system.textSuffix at each reset.
		return textSuffix;
	}
	
	/**
	 * 是否非法的SQL
	 * @param text
	 * @return
	 */
	public boolean isIllegalSQL(String text){
		// Returns false for empty text and when no illegalSQL entries are configured.
		if(text==null||text.isEmpty()||illegalSQL==null||illegalSQL.size()<=0)
			return false;
		// The text is upper-cased to match the entries, which reset() stored upper-cased.
		text = text.toUpperCase();
		for(String illegal:illegalSQL){
			if(illegal==null||illegal.isEmpty())
				continue;
			// Every occurrence of each entry is tested. A hit counts only when the next
			// character is whitespace or '('. A hit at the very end of the text, or followed by any
			// other character, moves on to the next occurrence. Example: with entry "DROP TABLE", "drop
			// table x" matches and "drop tables" does not.
			int loc = text.indexOf(illegal);
			while(loc>=0){
				int end = loc + illegal.length();
				if(end<text.length()){
					char ch = text.charAt(end);
					if(Character.isWhitespace(ch)||ch=='('){
						return true;
					}
				}
				// Searching from loc + 1 also finds overlapping occurrences of the same entry.
				loc = text.indexOf(illegal, loc + 1);
			}
		}
		return false;
	}
	
	/**
	 * 缓存词典
	 * @param objectName
	 * @param id
	 * @param value
	 */
	public void addCacheValue(String objectName, String id, String value){
		// Does nothing when no nameCache objects are configured; the limits set in reset() apply
		// inside NameCache.
		if(nameCache!=null){
			nameCache.addValue(objectName, id, value);
		}
	}
	
	/**
	 * 缓存词典
	 * @param objectName
	 * @param id
	 * @param value
	 */
	public void updateCacheValue(String objectName, String id, String value){
		// Like addCacheValue, this does nothing when no cache is configured.
		if(nameCache!=null){
			nameCache.updateValue(objectName, id, value);
		}
	}
	
	/**
	 * 取得缓存词典
	 * @param objectName
	 * @param id
	 * @return
	 */
	public String getCacheValue(String objectName, String id){
		// Null when no cache is configured, as well as whatever NameCache returns for a missing
		// entry.
		if(nameCache!=null){
			return nameCache.getValue(objectName, id);
		}
		return null;
	}
	
	/**
	 * 清除对象内容
	 * @param objectName
	 */
	public void clearCache(String objectName){
		// Does nothing when no cache is configured.
		if(nameCache!=null){
			nameCache.clear(objectName);
		}
	}

	/**
	 * Reflects the value read at the last reset; changing it does not change the level of a log
	 * that already exists.
	 */
	public boolean isDebug() {
		return debug;
	}
}
