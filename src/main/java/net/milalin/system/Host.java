/*
 * Acts as one session's gateway to the shared system: it holds the session's Credentials, takes
 * properties, locale, database and object managers from the MilaLin singleton, and builds its own
 * SQLExecuter and BlobManager on first use. A TObject's record is spread over several tables, and
 * the add, search, set and delete methods send one StringHash to all of them through the
 * SQLExecuter. Along the way they join the tables by identity and primary keys, stamp time and ip
 * fields, fill auto values, reject duplicates and encode or decode password fields. Binary content
 * comes from a blob column, a URL or a local path and is cached as files tracked by the
 * BlobManager, while icons live in their own tables and a per-object icon folder. Most data
 * methods begin with keepAlive, which fails unless login has marked the credentials alive and the
 * idle limit has not passed, so setCredentials and login must come first; each successful login
 * also resets the per-user right cache.
 */
package net.milalin.system;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;

import net.milalin.agency.Agent;
import net.milalin.agency.MessageAgent;
import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.database.Condition;
import net.milalin.database.ConnectionPool;
import net.milalin.database.DatabaseManager;
import net.milalin.database.Result;
import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.AutoValue;
import net.milalin.object.BLOBStructure;
import net.milalin.object.BlobFile;
import net.milalin.object.BlobManager;
import net.milalin.object.BlobObject;
import net.milalin.object.BlobRecord;
import net.milalin.object.BlobResult;
import net.milalin.object.IconStructure;
import net.milalin.object.ImageFile;
import net.milalin.object.ObjectFormat;
import net.milalin.object.ObjectRight;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.TObjectManager;
import net.milalin.object._ObjectFormat;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.ImageUtility;
import net.milalin.util.StringHash;

public class Host implements Hoster{
	/**
	 * Name of the scratch folder inside a user's private host directory; getPrivateTempDir and
	 * getBlobObject both write files into it.
	 */
	public static final String PATH_TEMP = "_temp";
	/**
	 * Name of the upload scratch folder inside the private host directory, created on demand by
	 * getPrivateUploadTempDir.
	 */
	public static final String PATH_UPLOAD_TEMP = "~uploadTemp";
	public static final String PATH_DB = "db";
	
	/**
	 * Cached MilaLin instance, filled by getMilaLin on first use; most getters below reach shared
	 * services through it.
	 */
	MilaLin milalin;
	
	/**
	 * Last known client address; getClientIp overwrites it from the credentials whenever those
	 * exist, so the stored value only stands on its own while no credentials are set.
	 */
	long clientIp;
	String clientOs;
	
	/**
	 * The position fields are only stored and returned by their getters and setters; no other
	 * method in this class reads them.
	 */
	double longitude;
	double latitude;
	int height;

	/**
	 * Built once by getSQLExecuter with the locale encoding and message sinks current at that
	 * moment; later locale or message changes on this host do not reach it.
	 */
	private SQLExecuter sqlExecuter;
	private DatabaseManager databaseManager;
	private TObjectManager tobjectManager;

	/**
	 * Cached properties from MilaLin; the path, url and algorithm lookups read them through
	 * getMilaLinProperties.
	 */
	private MilaLinProperties tProperties;
	/**
	 * Tracks cached blob files; getBlobManager creates it with a record file under the "cash"
	 * root.
	 */
	BlobManager blobManager;
	/**
	 * Null until setCredentials; with no credentials keepAlive fails, so most data methods return
	 * their empty result.
	 */
	protected Credentials credentials;

	/**
	 * Icon root path read by getImageRoot; it stays null, and is read again on the next call,
	 * while the property is missing.
	 */
	String imageRoot;
	private LocaleManager localeManager;

	/**
	 * Log sink for internal errors, defaulting to the MilaLin log; the foreground sink collects
	 * the localized text meant for the user.
	 */
	protected ConsoleMessage backgroundMessage;
	protected Message foregroundMessage;
	
	/**
	 * Created and, when no longer valid, re-initialised by getObjectFormat.
	 */
	protected ObjectFormat objectFormat;
	
	/**
	 * Free-form per-session values; created on first setParameter, which ignores null keys and
	 * values, so a stored null cannot be told apart from a missing key.
	 */
	private Hashtable<String, Object> parameters;
	/**
	 * Agents keyed by name; close disconnects each one but leaves the map in place.
	 */
	private Hashtable<String, MessageAgent> agents;
	/**
	 * Cache of right commands keyed "target_condition"; _login replaces it with an empty table, so
	 * rights from an earlier login are not reused.
	 */
	private Hashtable<String, Vector<String>> rightSet;
	
	/**
	 * Ends the session: the credentials stop being alive and any half-done login flag is cleared,
	 * so the next login call runs _login again. isAlive also calls this when the idle limit has
	 * passed.
	 */
	@Override
	public void close() {
		if (credentials != null) {
			credentials.setAlive(false);
			credentials.setLoggingIn(false);
		}
		if(this.agents != null){
			Enumeration<MessageAgent> e = this.agents.elements();
			while(e.hasMoreElements()){
				Agent agent = e.nextElement();
				if(agent != null){
					agent.disconnect();
				}
			}
		}
	}

	/**
	 * Resolves the MilaLin singleton once and keeps it in the field for every later call.
	 */
	@Override
	public MilaLin getMilaLin() {
		if(this.milalin == null){
			this.milalin = MilaLin.getInstance();
		}
		return this.milalin;
	}
	
	@Override
	public MilaLinProperties getMilaLinProperties(){
		if(this.tProperties == null){
			this.tProperties = this.getMilaLin().getXMLProperties();
		}
		return this.tProperties;
	}

	/**
	 * Switches this host to another language, but only to one listed under
	 * milalin.locale.language; the shared MilaLin locale manager stays untouched. Returns false
	 * for a null or empty language, missing properties or an unlisted language, and only the last
	 * case writes to the listener, in the wording of the locale still in force. An SQLExecuter or
	 * BlobManager built earlier keeps the encoding it was created with.
	 */
	@Override
	public boolean setLocaleManager(final String language, final MessageListener listener) {
		if (language != null && language.length() > 0) {
			// Counts as activity even when the language is then rejected; the result is ignored,
			// so a session that is not alive can still switch language.
			this.keepAlive();
			XMLProperties xmlProperties = this.getMilaLin().getXMLProperties();
			if (xmlProperties != null) {
				Vector<String> langs = xmlProperties.getProperties("milalin.locale.language");
				if (langs != null && langs.contains(language) == true) {
					Locale locale = new Locale(language);
					this.localeManager = new LocaleManager(this.getMilaLin().getXMLProperties(), locale);
					return true;
				}else{
					if(listener != null){
						listener.append(language).append(": ").appendln(this.getLocaleString("message.error.invalidLanguage"));
					}
				}
			}
		}
		return false;
	}

	/**
	 * Until setLocaleManager picks a language, the shared MilaLin locale manager is used; the
	 * result is null only when no MilaLin instance is available.
	 */
	@Override
	public LocaleManager getLocaleManager() {
		if(this.localeManager == null){
			MilaLin milalin = this.getMilaLin();
			if(milalin != null){
				this.localeManager = milalin.getLocaleManager();
			}
		}
		return this.localeManager;
	}
	
	/**
	 * Returns null rather than the key when no locale manager exists, so message text appended
	 * from it reads "null".
	 */
	@Override
	public String getLocaleString(final String attribute){
		if(this.getLocaleManager() != null){
			return this.getLocaleManager().getString(attribute);
		}else{
			return null;
		}
	}

	@Override
	public String getLocaleObjectString(final String object, final String attribute){
		if(this.getLocaleManager() != null){
			return this.getLocaleManager().getObjectString(object, attribute);
		}else{
			return null;
		}
	}

	/**
	 * Lazily creates a UIMessage; if setForegroundMessage sets null, the next call here creates a
	 * fresh one.
	 */
	@Override
	public Message getForegroundMessage() {
		if (this.foregroundMessage == null) {
			this.foregroundMessage = new UIMessage();
		}
		return this.foregroundMessage;
	}

	@Override
	public void setForegroundMessage(final Message message) {
		this.foregroundMessage = message;
	}

	/**
	 * Defaults to the log returned by MilaLin unless a sink was set with setBackgroundMessage.
	 */
	@Override
	public ConsoleMessage getBackgroundMessage() {
		if (this.backgroundMessage == null) {
			this.backgroundMessage = this.getMilaLin().getLog();
		}
		return this.backgroundMessage;
	}

	@Override
	public void setBackgroundMessage(final ConsoleMessage message) {
		this.backgroundMessage = message;
	}

	@Override
	public Credentials getCredentials() {
		return this.credentials;
	}

	@Override
	public void setCredentials(final Credentials credentials){
		this.credentials = credentials;
	}

	/**
	 * Both managers are looked up from MilaLin once and then kept in their fields.
	 */
	public TObjectManager getTObjectManager() {
		if (this.tobjectManager == null) {
			this.tobjectManager = this.getMilaLin().getTObjectManager();
		}
		return this.tobjectManager;
	}

	public DatabaseManager getDatabaseManager() {
		if (this.databaseManager == null) {
			this.databaseManager = this.getMilaLin().getDatabaseManager();
		}
		return this.databaseManager;
	}

	/**
	 * Per-host executer combining the DatabaseManager with this host's character encoding; its
	 * messages go to the sinks handed over here.
	 */
	public SQLExecuter getSQLExecuter() {
		if (this.sqlExecuter == null) {
			this.sqlExecuter = new SQLExecuter(this.getDatabaseManager(), this.getLocaleManager()
					.getCharacterEncoding());
			this.sqlExecuter.setBackgroundMessage(this.getBackgroundMessage());
			this.sqlExecuter.setForegroundMessage(this.getForegroundMessage());
		}
		return this.sqlExecuter;
	}

	/**
	 * The download record lives at "<cash root>/_download/_download.record"; getKeyRootPath
	 * creates the cash root if needed, and the encoding is taken from the locale manager at
	 * creation time.
	 */
	public BlobManager getBlobManager() {
		if (this.blobManager == null) {
			String cash = this.getKeyRootPath("cash");
			String path = cash + File.separator + "_download/_download.record";
			this.blobManager = new BlobManager(path, 50, this.getLocaleManager().getCharacterEncoding());
		}
		return this.blobManager;
	}

	/**
	 * Refreshes the idle timer. isAlive runs first and may close an idle session, so an expired
	 * session is not revived by this call. Most data methods call this first and return their
	 * empty result when it gives false.
	 */
	@Override
	public boolean keepAlive() {
		boolean flag = false;
		if (this.isAlive()) {
			Credentials credentials = this.getCredentials();
			if (credentials != null) {
				long now = this.currentTimeMillis();
				credentials.setAccessTime(now);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Three states: an alive session returns true without re-checking, a login already in progress
	 * returns false so it is not started twice, and otherwise _login runs between setting and
	 * clearing the logging-in flag. Each failed _login raises the attempt count; without
	 * credentials the result is false.
	 */
	@Override
	public boolean login() {
		boolean flag = false;
		Credentials credentials = this.getCredentials();
		if (credentials != null) {
			if (credentials.isAlive() == true) {
				flag = true;
			} else if (credentials.isLoggingIn() == true) {
				flag = false;
			} else {
				credentials.setLoggingIn(true);
				flag = this._login();
				if (flag == false) {
					credentials.increaseAttempts();
				}
				credentials.setLoggingIn(false);
			}
		}
		return flag;
	}

	/**
	 * Base check that accepts any credentials: it marks them alive and starts an empty right
	 * cache. An override changes what login accepts, while login keeps the flag and attempt
	 * handling.
	 */
	protected boolean _login(){ 
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			credentials.setAlive(true);
			this.rightSet = new Hashtable<String, Vector<String>>();
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reads the "path" attribute of milalin.path.home. Returns "" when the attribute is missing
	 * and null when no properties exist; getHomeDir treats both the same.
	 */
	public String getHomePath() {
		String path = null;
		MilaLinProperties tp = this.getMilaLinProperties();
		if (tp != null) {
			path = tp.get("milalin.path" + "." + "home", "path");
			if (path == null) {
				path = "";
			}
		}
		return path;
	}

	/**
	 * Returns null for an empty home path or one that is not a directory; a missing one is made.
	 */
	public File getHomeDir() {
		File dir = null;
		String path = this.getHomePath();
		if (path != null && path.length() > 0) {
			dir = new File(path);
			dir = new File(dir.getAbsolutePath());
			if (!dir.exists() || dir.isDirectory()) {
				if (!dir.exists()) {
					// mkdir creates only the last level, so a home path whose parent is missing
					// leads to null.
					dir.mkdir();
				}
				if (!dir.exists()) {
					dir = null;
				}
			}else{
				dir = null;
			}
		}
		return dir;
	}

	/**
	 * Uses id 0 when the credentials carry no user, so such sessions share the "0" folder; returns
	 * null without credentials.
	 */
	public String getPrivateHostPath() {
		String path = null;
		if (this.getCredentials() != null) {
			User user = this.getCredentials().getUser();
			long id = 0;
			if (user != null) {
				id = user.getId();
			}
			path = this.getPrivateHostPath(id, null);
		}
		return path;
	}

	/**
	 * Joins the home path, the user id and an optional sub folder with the platform separator.
	 * Example: home "data", id 42, subdir "img" gives "data/42/img" on a slash platform; with no
	 * home attribute the result is just "42/img", relative to the working directory. Null comes
	 * back only when no properties exist.
	 */
	public String getPrivateHostPath(long userid, String subdir) {
		String path = null;
		MilaLinProperties tp = this.getMilaLinProperties();
		if (tp != null) {
			StringBuilder sb = new StringBuilder();
			String homePath = tp.get("milalin.path" + "." + "home", "path");
			if (homePath != null) {
				sb.append(homePath).append(File.separator);
			}
			sb.append(userid);
			if (subdir != null) {
				sb.append(File.separator).append(subdir);
			}
			path = sb.toString();
		}
		return path;
	}

	/**
	 * Turns the private path into an absolute directory, creating every missing level; null when
	 * there is no path or the directory could not be made.
	 */
	public File getPrivateHostDir() {
		File dir = null;
		String path = this.getPrivateHostPath();
		if (path != null && path.length() > 0) {
			dir = new File(path);
			dir = new File(dir.getAbsolutePath());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			if (!dir.exists()) {
				dir = null;
			}
		}
		return dir;
	}
	
	/**
	 * Returns the PATH_TEMP folder inside the private directory, creating it if needed, or null
	 * when either level cannot be made.
	 */
	public File getPrivateTempDir(){
		File dir = this.getPrivateHostDir();
		if (dir != null) {
			dir = new File(dir, Host.PATH_TEMP);
			boolean flag = dir.exists();
			if(flag == false){
				flag = dir.mkdir();
			}
			if(flag == true){
				return dir;
			}
		}
		return null;
	}

	/**
	 * Same scheme as getPrivateTempDir, for the upload folder.
	 */
	public File getPrivateUploadTempDir(){
		File file = null;
		File dir = this.getPrivateHostDir();
		if (dir != null && dir.exists()){
			file = new File(dir, Host.PATH_UPLOAD_TEMP);
			if(!file.exists()){
				file.mkdir();
			}
			if(!file.exists()){
				file = null;
			}
		}
		return file;
	}

	/**
	 * Unlike getKeyRootUrl, this creates the directory it names. An unset key gives "", and new
	 * File("") resolves to the working directory, so the result is never empty. Example: key
	 * "cash" with path "store/cash" returns the absolute form of store/cash after creating it.
	 */
	public String getKeyRootPath(final String key) {
		String path = null;
		MilaLinProperties tp = this.getMilaLinProperties();
		if (tp != null) {
			String keystr = "milalin.path" + "." + key;
			path = tp.get(keystr, "path");
		}
		if (path == null) {
			path = "";
		}
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
		path = file.getAbsolutePath();
		return path;
	}

	/**
	 * Reads the "url" attribute of milalin.path.<key>; "" when unset, with no check or directory
	 * work.
	 */
	public String getKeyRootUrl(final String key) {
		String url = null;
		MilaLinProperties tp = this.getMilaLinProperties();
		if (tp != null) {
			url = tp.get("milalin.path" + "." + key, "url");
		}
		if (url == null) {
			url = "";
		}
		return url;
	}

	/**
	 * Reads the "value" attribute at xmlpath, falling back to defaultHome, returns it with a
	 * trailing slash and creates the matching directory under the path root. Example: value
	 * "files" returns "files/" and makes "<path root>/files/". The returned text stays relative;
	 * null comes back when no properties exist.
	 */
	@Override
	public String getXMLValue(final String xmlpath, final String defaultHome) {
		String home = null;
		MilaLinProperties xp = this.getMilaLinProperties();
		if (xp != null) {
			StringBuffer sb = new StringBuffer();
			home = xp.get(xmlpath, "value");
			if (home == null) {
				home = defaultHome;
			}
			sb.append(home);
			if (!home.endsWith("/")) {
				sb.append('/');
			}
			home = sb.toString();
			String abhome = this.getAbsolutePath(home);
			File abfile = new File(abhome);
			if (!abfile.exists()) {
				abfile.mkdirs();
			}
		}
		return home;
	}

	/**
	 * Unlike the other table methods this does not call keepAlive, so it works without a live
	 * session.
	 */
	public boolean exists(final Table table) {
		boolean flag = false;
		if (table != null) {
			SQLExecuter sqlExecuter = this.getSQLExecuter();
			if (sqlExecuter != null) {
				flag = sqlExecuter.exists(table);
			}
		}
		return flag;
	}

	/**
	 * The end-of-create message is logged whether or not the create succeeded; success is only in
	 * the returned flag.
	 */
	public boolean createTable(final Table table) {
		if (this.keepAlive() == false) {
			return false;
		}
		boolean flag = false;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (sqlExecuter == null) {
			this.backgroundMessage(3, "No SQLExecuter!");
			return flag;
		}
		flag = sqlExecuter.create(table);
		StringBuilder sb = new StringBuilder();
		sb.append("End create table = ");
		sb.append(table.getName());
		this.backgroundMessage(255, sb.toString());
		return flag;
	}

	/**
	 * Thin gate over SQLExecuter.get: null when the session is not alive or no executer exists.
	 */
	public Object[] search(final Table table, final Table[] attTables, final Condition condition) {
		if (this.keepAlive() == false) {
			return null;
		}
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (sqlExecuter != null) {
			return sqlExecuter.get(table, attTables, condition);
		} else {
			return null;
		}
	}

	/**
	 * Joins every secondary table to the first one and returns the rows with password fields
	 * decoded. Null when the session is not alive, an argument or executer is missing, the object
	 * lacks tables or an identity, or any secondary table entry is null.
	 */
	public Object[] search(final TObject tobject, final Condition condition) {
		if (this.keepAlive() == false) {
			return null;
		}
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (tobject == null || condition == null || sqlExecuter == null) {
			return null;
		} else {
			Table[] tables = tobject.getTables();
			String tableIdentity = tobject.getIdentity();
			if (tables == null || tableIdentity == null) {
				return null;
			} else {
				// Works on a copy, so the join text added below never reaches the caller's
				// condition.
				Condition myCondition = condition.getCopy();
				StringBuilder sb = new StringBuilder();
				if (tables != null && tables.length > 0 && tables[0] != null) {
					Object[] obs = null;
					if (tables.length == 1) {
						obs = sqlExecuter.get(tables[0], myCondition);
					} else {
						// Secondary tables become attached tables; a null entry aborts the whole
						// search with null before any query runs.
						Table[] newtbs = new Table[tables.length - 1];
						boolean and = false;
						sb = new StringBuilder();
						for (int i = 0; i < newtbs.length; i++) {
							if (tables[i + 1] == null) {
								return null;
							}
							if (tables[i + 1] != null) {
								newtbs[i] = tables[i + 1];
								if (and == true) {
									sb.append(" AND ");
								} else {
									and = true;
								}
								// Each pair joins the main table's identity to the secondary
								// table's primary key, joined by AND. Example: main "doc" with
								// identity "id" and tables "doc_a", "doc_b" with primaries "aid",
								// "bid" gives "doc.id=doc_a.aid AND doc.id=doc_b.bid".
								sb.append(tables[0].getName());
								sb.append(".");
								sb.append(tableIdentity);
								sb.append("=");
								sb.append(tables[i + 1].getName());
								sb.append(".");
								sb.append(tables[i + 1].getPrimary());
							}
						}
						myCondition.addCommand(sb.toString());
						obs = sqlExecuter.get(tables[0], newtbs, myCondition);
					}
					// Rows are cast to StringHash for decoding, and passwordDecode changes each
					// row in place.
					if (obs != null && obs.length > 0) {
						Vector<String> pwdFields = tobject.getParsePasswordFields();
						if (pwdFields != null && pwdFields.size() > 0) {
							for(int i = 0;i < obs.length;i ++){
								obs[i] = this.passwordDecode(tobject, (StringHash)obs[i]);
							}
						}
					}
					return obs;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Merges several objects into one query: the first usable object's first table becomes the
	 * main table, while its other tables and every table of later objects become attached tables.
	 * Example: X with [T1,T2] and Y with [T3] gives main T1 and attached [T2,T3]. Relation
	 * commands are added straight into the given condition, so the caller's condition is changed.
	 * Null objects and objects without tables are skipped.
	 */
	public Object[] search(final TObject[] tobjects, final Condition condition) {
		if (this.keepAlive() == false) {
			return null;
		}
		if (condition == null) {
			return null;
		}
		Object[] obs = null;
		if (tobjects != null && tobjects.length > 0) {
			Table table = null;
			Table[] attTables = null;
			for (int i = 0; i < tobjects.length; i++) {
				TObject tobject = tobjects[i];
				if (tobject == null) {
					continue;
				}
				Table[] tables = tobject.getTables();
				if (tables == null || tables.length <= 0) {
					continue;
				}
				// appendTableRelationsCondition joins the secondary tables on matching primary
				// keys, not on the identity used by search(TObject, Condition).
				if (tables.length > 1) {
					this.appendTableRelationsCondition(tobject, condition);
				}
				Table[] plusTables = null;
				int length = tables.length;
				if (table == null) {
					table = tables[0];
					if (length > 1) {
						plusTables = new Table[length - 1];
						for (int j = 0; j < plusTables.length; j++) {
							plusTables[j] = tables[j + 1];
						}
					}
				} else {
					plusTables = tables;
				}
				// PlusArray appends plusTables to the running list of attached tables.
				attTables = DataUtility.PlusArray(attTables, plusTables, Table.class);
			}
			obs = this.search(table, attTables, condition);
		}
		return obs;
	}

	/**
	 * Adds with fresh create, modify and access stamps.
	 */
	public long addInfo(final TObject tobject, final StringHash info) {
		return this.addInfo(tobject, info, false);
	}

	/**
	 * Inserts a new object across all of its tables and returns the id generated by the first
	 * table, or 0 on any failure. Order: gate, stamp times, fill blank auto values, reject
	 * duplicates, encode passwords, insert main then secondary rows, then empty icon and blob
	 * rows. The given StringHash is changed in place, so the caller sees the stamps, auto values
	 * and encoded passwords. A failure after some inserts deletes the rows already made.
	 */
	public long addInfo(final TObject tobject, final StringHash _info, final boolean keepTime) {
		if (this.keepAlive() == false) {
			return 0;
		}
		long objectId = 0;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		Credentials credentials = this.getCredentials();
		if (tobject == null || sqlExecuter == null || _info == null || credentials == null) {
			return objectId;
		}
		Table[] tbs = tobject.getTables();
		String tb_Identity = tobject.getIdentity();
		// Without tables or an identity nothing can be inserted; the user gets the object's
		// localized name and a no-table message.
		if (tbs == null || tb_Identity == null || tbs.length < 1 || tbs[0] == null) {
			StringBuilder error = new StringBuilder();
			error.append("The object have not defined the table,object=");
			error.append(tobject.getName());
			error.append("\"");
			error.append(tobject.getLocaleName(this.getLocaleManager()));
			error.append("\"");
			error.append(this.getLocaleObjectString(tobject.getName(), "message.object"));
			this.foregroundMessage(error.toString());
			this.foregroundMessage(this.getLocaleObjectString(tobject.getName(), "message.error.noTable"));
			return objectId;
		}
		// A connection for the main table is checked up front, before any stamping or change to
		// info.
		ConnectionPool cp = sqlExecuter.getConnectionPool(tbs[0]);
		if(cp == null){
			StringBuilder msg = new StringBuilder();
			msg.append("Can't get connection to ");
			msg.append(tbs[0].toString());
			this.backgroundMessage(3, msg.toString());
			return objectId;
		}
		StringHash info = _info;
		// With keepTime false every time field gets the same "now" string and every ip field the
		// login ip, and accessCount starts at 0; passing true keeps the caller's values.
		if (keepTime == false) {
			String nowtime = "" + this.currentTimeMillis();
			long ip = credentials.getLoginIp();
			info.put("createTime", nowtime);
			info.put("createIp", ip);
			info.put("modifyTime", nowtime);
			info.put("modifyIp", ip);
			info.put("accessTime", nowtime);
			info.put("accessIp", ip);
			info.put("accessCount", 0);
			info.put(tobject.getTimeIdentity(), nowtime);
		}

		// Only blank auto fields are filled, so a value supplied by the caller wins; they are
		// computed after the stamps above, so a base built from info can use them.
		AutoValue[] autovalues = tobject.getAutoValues();
		if (autovalues != null) {
			for (int i = 0; i < autovalues.length; i++) {
				String autoName = autovalues[i].getName();
				String autovalue_value = info.get(autoName);
				if (autovalue_value == null || autovalue_value.trim().length() <= 0) {
					String newvalue = this.getAutoValue(tobject,info,autovalues[i]);
					if(newvalue != null){
						info.put(autoName, newvalue);
					}
				}
			}
		}

		// The duplicate check runs on the plain values, before password fields are encoded.
		if(this.haveSameValues(tobject, 0, info) == true){
			return objectId;
		}
		// encrypt parse password field's value
		Vector<String> pfields = tobject.getParsePasswordFields();
		// Password fields are encoded just before the insert, after the duplicate check.
		if(pfields != null){
			Enumeration<String> e = pfields.elements();
			while(e.hasMoreElements()){
				String field_name = e.nextElement();
				String field_value = info.get(field_name);
				if(field_value != null && field_value.length() > 0){
					info.put(field_name, this.passwordEncode(tobject, field_name, field_value));
				}
			}
		}

		// ids collects one id per inserted row in table order, for the rollback below.
		ArrayList<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < tbs.length; i++) {
			if (tbs[i] == null) {
				continue;
			}
			StringHash inf = info.getCopy();
			// The first table's generated id becomes the primary key of every later table's row,
			// tying the rows together.
			if (objectId != 0) {
				inf.put(tbs[i].getPrimary(), objectId);
			}
			String s = sqlExecuter.add(tbs[i], inf, tbs[i].getPrimary());
			long id = DataUtility.StringToLong(s);
			// Only the first table's id is the object id; an id of 0 from any table stops the
			// loop, leaving ids shorter than tbs.
			if (i == 0) {
				objectId = id;
			}
			if (id == 0) {
				break;
			}
			ids.add(Long.valueOf(id));
		}
		boolean flag = false;
		// With all rows in place, empty icon, icon-blob and blob rows keyed by the object id are
		// added, each only if the step before succeeded.
		if (ids.size() == tbs.length) {
			flag = true;
			// icon
			IconStructure iconStructure = tobject.getIconStructure();
			if(iconStructure != null){
				Table iconTable = tobject.getTable(iconStructure.getTableName());
				if(iconTable != null){
					StringHash iconInfo = new StringHash();
					iconInfo.put(iconTable.getPrimary(), objectId);
					flag = sqlExecuter.add(iconTable, iconInfo);
				}
				if(flag == true){
					Table iconBlobTable = tobject.getTable(iconStructure.getBlobTableName());
					if(iconBlobTable != null){
						StringHash iconBlobInfo = new StringHash();
						iconBlobInfo.put(iconBlobTable.getPrimary(), objectId);
						flag = sqlExecuter.add(iconBlobTable, iconBlobInfo);
					}
				}
			}
			// blob
			if(flag == true){
				// The blob row starts empty; setContent later fills its binary column.
				Table blobTable = tobject.getBlobTable();
				if(blobTable != null){
					StringHash blobInfo = new StringHash();
					blobInfo.put(blobTable.getPrimary(), objectId);
					flag = sqlExecuter.add(blobTable, blobInfo);
				}
			}
		}
		// Rollback: each row inserted so far is deleted by its primary key, then any icon and blob
		// rows, and 0 is returned.
		if (flag == false) {
			for (int i = 0; i < ids.size(); i++) {
				if (tbs[i] == null) {
					continue;
				}
				sqlExecuter.delete(tbs[i], tbs[i].getPrimary(), ids.get(i));
			}
			// icon
			IconStructure iconStructure = tobject.getIconStructure();
			if(iconStructure != null){
				Table iconTable = tobject.getTable(iconStructure.getTableName());
				if(iconTable != null){
					sqlExecuter.delete(iconTable, iconTable.getPrimary(), objectId);
				}
				if(flag == false){
					Table iconBlobTable = tobject.getTable(iconStructure.getBlobTableName());
					if(iconBlobTable != null){
						sqlExecuter.delete(iconBlobTable, iconBlobTable.getPrimary(), objectId);
					}
				}
			}
			// blob
			Table blobTable = tobject.getBlobTable();
			if(blobTable != null){
				sqlExecuter.delete(blobTable, blobTable.getPrimary(), objectId);
			}
			objectId = 0;
		}
		return objectId;
	}

	/**
	 * Returns true when another record already holds any of the object's no-same values, after
	 * telling the user which fields clash. Builds "f1=? OR f2=?" with bound values over the
	 * non-blank fields only; when every such field is blank no query runs. Example: no-same fields
	 * [email, code] with code blank gives "email=?" alone. addInfo passes id 0; a non-zero id adds
	 * one more condition on the identity.
	 */
	private boolean haveSameValues(final TObject tobject, final long objectId, final StringHash info){
		String[] nosamevalues = tobject.getNoSameValues();
		if(nosamevalues != null && nosamevalues.length > 0){
			StringBuilder select = new StringBuilder();
			Vector<String> v = new Vector<String>();
			StringBuilder sb = new StringBuilder();
			String nowvalue;
			boolean isFlag = false;
			for(int i = 0;i < nosamevalues.length;i ++){
				nowvalue = info.get(nosamevalues[i]);
				if(nowvalue == null || nowvalue.trim().length() < 1){
					continue;
				}
				if(isFlag == true){
					sb.append(" "); 
					sb.append(" OR "); 
					sb.append(" ");
					select.append(",");
				}
				sb.append(nosamevalues[i]);
				select.append(nosamevalues[i]);
				sb.append("=?");
				v.add(nowvalue);
				isFlag = true;
			}
			// Only the compared fields are selected, since the rows are used just to name the
			// clashing ones.
			if(isFlag == true){
				Condition sameCondition = new Condition();
				sameCondition.addCommand(sb.toString(), v);
				if(objectId != 0){
					sameCondition.add(tobject.getIdentity(), objectId, 10);
				}
				sameCondition.setSelect(select.toString());
				sameCondition.setCount(10);
				Object[] sameObs = this.search(tobject, sameCondition);
				if(sameObs != null && sameObs.length > 0){
					StringBuilder msg = new StringBuilder();
					boolean or = false;
					// For each no-same field, the first row holding the same value adds that
					// field's localized name, or its raw name, to the message; a blank value skips
					// the field.
					for(int n = 0;n < nosamevalues.length;n ++){
						for(int j = 0;j < sameObs.length;j ++){
							if(sameObs[j] != null){
								String value = info.get(nosamevalues[n]);
								if(value == null || value.trim().length() < 1){
									break;
								}
								StringHash sameInfo = (StringHash)sameObs[j];
								if(value.equals(sameInfo.get(nosamevalues[n])) == true){
									if(or == true){
										msg.append(",");
									}else{
										or = true;
									}
									Property prop = tobject.getProperty(nosamevalues[n]);
									if(prop != null){
										msg.append(prop.getLocaleName(this.getLocaleManager()));
									}else{
										msg.append(nosamevalues[n]);
									}
									break;
								}
							}
						}
					}
					msg.append(":");
					msg.append(this.getLocaleString("message.sameValue.exists"));
					this.foregroundMessage(msg.toString());
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Encodes one password field for storage. The value comes back unchanged when input is empty,
	 * the field's parse is not "password", MilaLin is missing, the format does not resolve to an
	 * algorithm and cipher, or encoding throws; a field unknown to the object gives null.
	 */
	public String passwordEncode(final TObject tobject, final String fieldName,String value){
		if(tobject == null || fieldName == null || fieldName.isEmpty() || value == null || value.isEmpty()){
			return value;
		}
		Property property = tobject.getProperty(fieldName);
		if(property == null){
			return null;
		}
		String parse = property.getParse();
		if(parse == null || !parse.equals("password")){
			return value;
		}
		
		MilaLin milalin = this.getMilaLin();
		if(milalin == null){
			return value;
		}
		String format = property.getFormat();
		// An empty format uses milalin.enCode, which passwordDecode undoes with KEYDecoder.
		if(format == null || format.isEmpty()){
			value = milalin.enCode(value);
		}else{
			// A named format resolves through the milalin.algorithm.<format> entries to an
			// algorithm name and cipher handed to AlgorithmFactory.
			String name = milalin.getAlgorithmName(format);
			String cipher = milalin.getAlgorithmCipher(format);
			if(name != null && !name.isEmpty() && cipher != null && !cipher.isEmpty()){
				try{
					value = AlgorithmFactory.Encode(name, cipher, value);
				} catch (BadPaddingException | IllegalBlockSizeException
						| InvalidKeyException | NoSuchPaddingException
						| NoSuchAlgorithmException e) {
					// On failure the plain value is kept and stored as is; the log entry names the
					// algorithm.
					StringBuilder error = new StringBuilder();
					error.append("NoSuchAlgorithmException,NoSuchPaddingException,");
					error.append("InvalidKeyException,IllegalBlockSizeException or");
					error.append(" BadPaddingException when decode message!");
					error.append("[name=").append(name).append("]");
					error.append(" - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4, error.toString(), 1);
				}
			}
		}
		return value;
	}

	/**
	 * Decodes every password field of info in place and returns the same object; blank values are
	 * left alone.
	 */
	public StringHash passwordDecode(final TObject tobject,final StringHash info) {
		if(tobject == null || info == null){
			return info;
		}
		MilaLin milalin = this.getMilaLin();
		if(milalin == null){
			return info;
		}
		Vector<String> pwdFields = tobject.getParsePasswordFields();
		if(pwdFields != null && pwdFields.size() > 0){
			for(String fieldName : pwdFields){
				String value = info.get(fieldName);
				if(value != null && !value.isEmpty()){
					value = this.passwordDecode(tobject, fieldName, value);
					info.put(fieldName, value);
				}
			}
		}
		return info;
	}
	
	/**
	 * Mirrors passwordEncode. An empty format must decode with KEYDecoder, matching milalin.enCode
	 * on the write side. A named format must resolve to the same algorithm and cipher that encoded
	 * it. Unlike encode, an unknown field returns the value unchanged.
	 */
	public String passwordDecode(final TObject tobject, final String fieldName,final String value) {
		if(tobject == null || fieldName == null || fieldName.isEmpty() || value == null || value.isEmpty()){
			return value;
		}
		MilaLin milalin = this.getMilaLin();
		if(milalin == null){
			return value;
		}
		Property property = tobject.getProperty(fieldName);
		// A field is decoded only when its property exists and its parse is "password"; other
		// fields pass through untouched.
		if(property == null || !"password".equals(property.getParse())){
			return value;
		}
		String format = property.getFormat();
		if(format == null || format.isEmpty()){
			return KEYDecoder.Decode(value);
		}
		String name = milalin.getAlgorithmName(format);
		String cipher = milalin.getAlgorithmCipher(format);
		if(name == null || name.isEmpty() || cipher == null || cipher.isEmpty()){
			return value;
		}
		try {
			// On any of the listed crypto errors the stored, still encoded value falls through to
			// the return below, so the caller gets it back with no sign of failure beyond the log.
			return AlgorithmFactory.Decode(name, cipher, value);
		} catch (BadPaddingException | IllegalBlockSizeException
				| InvalidKeyException | NoSuchPaddingException
				| NoSuchAlgorithmException e) {
			StringBuilder error = new StringBuilder();
			error.append("NoSuchAlgorithmException,NoSuchPaddingException,");
			error.append("InvalidKeyException,IllegalBlockSizeException or");
			error.append(" BadPaddingException when decode message!");
			error.append("[name=").append(name).append("]");
			error.append(" - ");
			if(e != null){
				error.append(e.getMessage());
			}
			this.backgroundMessage(4, error.toString(), 1);
		}
		return value;
	}
	
	/**
	 * Loads one object by id with all secondary tables joined and password fields decoded. Returns
	 * null when the session is not alive, no table exists or no row matches; only the first row is
	 * used.
	 */
	public StringHash getInfo(final TObject tobject, final long objectid) {
		if (this.keepAlive() == false) {
			return null;
		}
		StringHash info = null;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (tobject == null || sqlExecuter == null) {
			return info;
		}
		Table[] tables = tobject.getTables();
		if (tables == null || tables.length <= 0) {
			return info;
		}
		Condition condition = new Condition();
		condition.add(tobject.getIdentity(), objectid);
		condition.setCount(1);
		Table[] tbs = null;
		// Secondary tables are joined by primary key; a null entry leaves a null slot in the
		// attached array.
		if (tables.length > 1) {
			condition = this.appendTableRelationsCondition(tobject, condition);
			tbs = new Table[tables.length - 1];
			for (int i = 1; i < tables.length; i++) {
				if (tables[i] != null) {
					tbs[i - 1] = tables[i];
				}
			}
		}
		// The main table goes first and the joined tables follow as attached ones.
		Object[] obs = this.search(tables[0], tbs, condition);
		if (obs != null && obs.length > 0) {
			info = (StringHash) obs[0];
			// decrypt parse password field's value
			info = this.passwordDecode(tobject, info);
		}
		return info;
	}
	
	/**
	 * Adds "minor.primary=main.primary" for each secondary table and returns the condition it was
	 * given, now changed, or a new one when it was null. Example: main "obj" with primary "id" and
	 * minor "obj_x" with primary "oid" adds "obj_x.oid=obj.id". Tables with a missing name or
	 * primary are skipped.
	 */
	private Condition appendTableRelationsCondition(final TObject tobject, final Condition condition){
		if(tobject == null){
			return condition;
		}
		Table[] tables = tobject.getTables();
		if(tables == null || tables.length <= 1 || tables[0] == null){
			return condition;
		}
		Condition newCondition = condition;
		if(newCondition == null){
			newCondition = new Condition();
		}
		String mainName = tables[0].getName();
		String mainField = tables[0].getPrimary();
		if(mainName == null || mainName.isEmpty() || mainField == null || mainField.isEmpty()){
			return newCondition;
		}
		for(int i = 1;i < tables.length;i ++){
			if(tables[i] == null){
				continue;
			}
			String minorTable = tables[i].getName();
			String minorField = tables[i].getPrimary();
			if(minorTable == null || minorTable.length() <= 0 || minorField == null || minorField.length() <= 0){
				continue;
			}
			StringBuilder sql = new StringBuilder();
			sql.append(minorTable).append(".").append(minorField);
			sql.append("=").append(mainName).append(".").append(mainField);
			newCondition.addCommand(sql.toString());
		}
		return newCondition;
	}
	
	/**
	 * Returns a record for a cached local copy of the object's binary content, fetching it when
	 * needed. A non-empty url field hands off to getUrlBlobRecord; otherwise a full cached record
	 * whose file length still matches is reused, and in any other case the content is written
	 * afresh and the record registered with the BlobManager. Null when the session is not alive,
	 * there is no blob structure, id is 0, no info exists or the copy fails.
	 */
	public BlobRecord getBlobRecord(final TObject tobject,final long objectid,final StringHash _info){
		if (this.keepAlive() == false) {
			return null;
		}
		BLOBStructure blobStructure = tobject.getBLOBStructure();
		if(blobStructure == null){
			return null;
		}
		StringHash info = _info;
		BlobRecord blobRecord = null;
		if(tobject == null || objectid == 0){
			return blobRecord;
		}
		if(info == null){
			// Info not given by the caller is loaded, which needs the object to exist.
			info = this.getInfo(tobject, objectid);
		}
		if(info != null){
			String urlField = blobStructure.getUrlField();
			if(urlField != null && !urlField.isEmpty()){// url structure, return
				String url = info.get(urlField);
				if(url != null && !url.isEmpty()){
					return this.getUrlBlobRecord(tobject, objectid, info, blobStructure, url);
				}
			}
			BlobFile blobFile = null;
			BlobManager blobManager = this.getBlobManager();
			if(blobManager != null){
				blobRecord = blobManager.getBLOBRecord(tobject, objectid);
				boolean isFileOk = false;
				if (blobRecord != null && blobRecord.getFilePath() != null) {
					File file = new File(blobRecord.getFilePath());
					// The cached copy is reused only when marked full and the file on disk still
					// has the recorded length; a changed or missing file forces a new copy.
					if (blobRecord.isFull() == true && file.exists() && file.isFile() && file.length() == blobRecord.getLength()) {
						return blobRecord;
					}
					// start is the recorded length when the file still matches and 0 otherwise;
					// getBlobFile receives it.
					long start = blobRecord.getLength();
					if (file.exists() == false || file.isFile() == false || file.length() != start) {
						start = 0;
					}
					blobFile = this.getBlobFile(blobRecord.getFilePath(), start, tobject, objectid, info);
					isFileOk = true;
				}
				// No usable record: a fresh one gets its mime type from the mime field or the
				// structure default, and its charset from the mime type or else the locale.
				if (isFileOk == false) {
					blobRecord = new BlobRecord(tobject.getName(), objectid);
					String mimeType = info.get(blobStructure.getMimeField());
					if (mimeType == null || mimeType.trim().length() < 1) {
						mimeType = blobStructure.getMimeType();
					}
					blobRecord.setMimeType(mimeType);
					String charset = DataUtility.GetMimeCharacterEncoding(mimeType);
					if (charset == null) {
						charset = this.getLocaleManager().getCharacterEncoding();
					}
					blobRecord.setCharset(charset);
					blobRecord.setAccessTime(this.currentTimeMillis());
					
					// A new cache file is named after the object's name and identity value, so that
					// records of two objects never share one. Characters not allowed in file names
					// are replaced with '~'.
					String name = tobject.getName() + "_" + info.get(tobject.getIdentity());
					String filepath = blobManager.getCashPath() + File.separator + DataUtility.VerifyFileName(name, '~');
					blobFile = this.getBlobFile(filepath,0,tobject,objectid,info);
				}
				// A successful copy sets length, path, full flag and, when the structure has a
				// time field, the modify time, then registers the record; a failed copy closes the
				// record and returns null.
				if(blobRecord != null){
					if(blobFile != null){
						blobRecord.setLength(blobFile.length);
						blobRecord.setFilePath(blobFile.path);
						blobRecord.setFull(blobFile.isFull);
						String timeField = blobStructure.getTimeField();
						if(timeField != null && !timeField.isEmpty()){
							blobRecord.setModifyTime(DataUtility.StringToLong(info.get(timeField)));
						}
						blobManager.addBlobRecord(blobRecord);
					}else{
						blobRecord.close();
						blobRecord = null;
					}
				}
			}
		}
		return blobRecord;
	}
	
	/**
	 * Serves url-backed content from a cache file named after the object and id. A full cached
	 * record whose modify time is less than a minute old is reused and its modify time renewed,
	 * which restarts that minute. Example: modify time 1,000,000 and now 1,050,000 gives 1,060,000
	 * > now, so nothing is downloaded. Otherwise the URL is read, unless the existing full record
	 * already has the number of bytes reported as available. Any failure drops the record from the
	 * BlobManager.
	 */
	private BlobRecord getUrlBlobRecord(final TObject tobject,final long objectId,final StringHash info,final BLOBStructure blobStructure,final String urlPath){
		BlobManager blobManager = this.getBlobManager();
		if(blobManager == null){
			return null;
		}
		long now = this.currentTimeMillis();
		BlobRecord blobRecord = blobManager.getBLOBRecord(tobject, objectId);
		if (blobRecord != null && blobRecord.isFull() == true && blobRecord.getFilePath() != null && (blobRecord.getModifyTime() + 60000) > now) {
			blobRecord.setModifyTime(now);
			return blobRecord;
		}else{
			URL url = null;
			try {
				url = new URL(urlPath);
			} catch (MalformedURLException e) {
				StringBuilder error = new StringBuilder();
				error.append("MalformedURLException when construct URL!");
				error.append("[url=");
				error.append(urlPath);
				error.append("] - ");
				if(e != null){
					error.append(e.getMessage());
				}
				this.backgroundMessage(3,error.toString());
				this.foregroundMessage(this.getLocaleString("message.error.urlIsInvalid"));
			}
			if(url != null){
				InputStream is = null;
				try {
					is = url.openStream();
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when open url!");
					error.append("[url=");
					error.append(urlPath);
					error.append("] - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.urlIsNotAccessable"));
				}
				if(is != null){
					BufferedInputStream bis = new BufferedInputStream(is);
					int avail = 0;
					int times = 0;
					// times++ < 3 allows three checks, each failed one followed by a two-second
					// sleep, so the wait lasts up to about six seconds.
					while(times ++ < 3){
						try {
							avail = bis.available();
						} catch (IOException e) {
							StringBuilder error = new StringBuilder();
							error.append("IOException when get url InputStream available!");
							error.append("[url=");
							error.append(urlPath);
							error.append("] - ");
							if(e != null){
								error.append(e.getMessage());
							}
							this.backgroundMessage(4,error.toString());
							this.foregroundMessage(this.getLocaleString("message.error.urlIsNotAccessable"));
						}
						if(avail <= 0){
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								StringBuilder error = new StringBuilder();
								error.append("Can't sleep - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4,error.toString());
							}
						}else{
							break;
						}
					}
					// available() reports what can be read without blocking, so zero after the
					// retries counts as nothing to fetch.
					if(avail > 0){
						// available() is only an estimate for network streams; an equal length is
						// taken as unchanged content.
						if(blobRecord == null || blobRecord.isFull() == false || blobRecord.getFilePath() == null || blobRecord.getLength() != avail){
							blobRecord = new BlobRecord(tobject.getName(), objectId);
							// URL downloads are stored under the object's name and id, so the same
							// record always reuses one cache file and no other object's record shares it.
							String path = blobManager.getCashPath() + File.separator + DataUtility.VerifyFileName(tobject.getName() + "_" + objectId,'~');
							// The cache file is opened for overwrite; a failed open leaves length
							// 0 and the record is dropped.
							File file = new File(new File(path).getAbsolutePath());
							BufferedOutputStream bos = null;
							try {
								bos = new BufferedOutputStream(new FileOutputStream(file));
							} catch (IOException e) {
								StringBuilder error = new StringBuilder();
								error.append("IOException when construct FileOutputStream!");
								error.append("[file=");
								error.append(file.getAbsolutePath());
								error.append("] - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4,error.toString());
								this.foregroundMessage(this.getLocaleString("message.error.blob"));
							}
							int length = 0;
							if(bos != null){
								try {
									// CopyStream returns the byte count; 0, or an exception that
									// leaves it at 0, means no record.
									length = FileUtility.CopyStream(bis,bos,true);
								} catch (IOException e) {
									StringBuilder error = new StringBuilder();
									error.append("IOException when copy bytes from url's InputStream ");
									error.append("to file's FileOutputStream!");
									error.append("[url=");
									error.append(urlPath);
									error.append(", file=");
									error.append(file.getAbsolutePath());
									error.append("] - ");
									if(e != null){
										error.append(e.getMessage());
									}
									this.backgroundMessage(4,error.toString());
									this.foregroundMessage(this.getLocaleString("message.error.blob"));
								}
								try {
									bos.close();
								} catch (IOException e) {
									StringBuilder error = new StringBuilder();
									error.append("IOException when close FileOutputStream!");
									error.append("[file=");
									error.append(file.getAbsolutePath());
									error.append("] - ");
									if(e != null){
										error.append(e.getMessage());
									}
									this.backgroundMessage(4,error.toString());
									this.foregroundMessage(this.getLocaleString("message.error.blob"));
								}
							}
							if(length > 0){
								boolean flag = true;
								String mimeType = info.get(blobStructure.getMimeField());
								if(mimeType == null || mimeType.isEmpty()){
									mimeType = blobStructure.getMimeType();
								}
								String fileName = DataUtility.GetMimeProperty(mimeType, "name");
								// Text content, or content whose mime type carries no file name,
								// is converted to UTF-8 in place when its detected charset
								// differs; a failed conversion drops the record.
								if(fileName == null || FileUtility.isTextFile(fileName)){
									String fileCharset = FileUtility.GetFileCharsetName(file);
									if(fileCharset != null && !fileCharset.equals("UTF-8")){
										flag = FileUtility.ConvertToUTF8(this, file);
									}
								}
								if(flag == true){
									// The charset recorded is the locale encoding, or UTF-8 when
									// that is empty.
									String charset = this.getLocaleManager().getCharacterEncoding();
									if(charset == null || charset.isEmpty()){
										charset = "UTF-8";
									}
									blobRecord.setFull(true);
									blobRecord.setFilePath(path);
									blobRecord.setLength(file.length());
									blobRecord.setMimeType(mimeType);
									blobRecord.setCharset(charset);
									blobRecord.setModifyTime(now);
									blobRecord.setAccessTime(now);
									blobManager.addBlobRecord(blobRecord);
								}else{
									blobRecord.close();
									blobRecord = null;
								}
							}else{
								blobRecord = null;
							}
						}else{
							// Same length as the cached full copy: the copy is kept and only its
							// modify time refreshed.
							blobRecord.setModifyTime(now);
							try {
								is.close();
							} catch (IOException e) {
								this.backgroundMessage(4,"IOException when close url InputStream![url=" + urlPath + "] - " + e.getMessage());
							}
							return blobRecord;
						}
					}else{
						blobRecord = null;
					}
					try {
						is.close();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when close url InputStream!");
						error.append("[url=");
						error.append(urlPath);
						error.append("] - ");
						if(e != null){
							error.append(e.getMessage());
						}
						this.backgroundMessage(4,error.toString());
						this.foregroundMessage(this.getLocaleString("message.error.blob"));
					}
				}else{
					blobRecord = null;
				}
			}else{
				blobRecord = null;
			}
		}
		// A null outcome also removes the stale entry from the BlobManager, so the next call
		// starts from scratch.
		if(blobRecord == null){
			blobManager.removeBLOBRecord(tobject, objectId);
		}
		return blobRecord;
	}
	
	/**
	 * Writes the object's content out as a file and describes it in a BlobFile. When the blob
	 * object already has a file, that file is used as is and path is ignored; otherwise the stream
	 * is copied to path, which is created with its parent if needed. Returns null when no blob
	 * object exists or the copy fails; the blob object is closed before returning.
	 */
	public BlobFile getBlobFile(final String path,final long start,final TObject tobject,final long objectid,final StringHash info){
		BlobFile blobFile = null;
		BlobObject blobObject = this.getBlobObject(tobject, objectid, info);
		if (blobObject != null) {
			blobFile = new BlobFile();
			if(blobObject.getFile() != null){
				blobFile.path = blobObject.getFile().getPath();
				blobFile.length = blobObject.getFile().length();
				blobFile.isFull = true;
			}else{
				boolean flag = false;
				File file = new File(new File(path).getAbsolutePath());
				// With length 0 the result still counts as success, and blobFile.length becomes 0
				// since File.length of a missing file is 0.
				if(blobObject.getLength() == 0){
					// an empty blob has no copy: a copy left from earlier content is not it
					file.delete();
					flag = true;
				}else{
					InputStream ins = blobObject.getInputStream();
					if(ins != null){
						FileOutputStream fout = null;
						// CheckParent, called with true, must succeed before the empty target file
						// is created.
						if(file.exists() == false && DataUtility.CheckParent(file, true) == true){
							try {
								file.createNewFile();
							} catch (IOException e) {
								StringBuilder error = new StringBuilder();
								error.append("IOException when create new file!");
								error.append("[file=");
								error.append(file.getAbsolutePath());
								error.append("] - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4,error.toString());
								this.foregroundMessage(this.getLocaleString("message.error.blob"));
							}
						}
						if(file.exists() == true){
							try {
								fout = new FileOutputStream(file);
							} catch (FileNotFoundException e) {
								StringBuilder error = new StringBuilder();
								error.append("FileNotFoundException when construct FileOutputStream!");
								error.append("[file=");
								error.append(file.getAbsolutePath());
								error.append("] - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4,error.toString());
								this.foregroundMessage(this.getLocaleString("message.error.blob"));
							}
						}
						if(fout != null){
							BufferedOutputStream bos = new BufferedOutputStream(fout);
							try {
								FileUtility.CopyStream(ins, bos, false);
								flag = true;
							} catch (IOException e) {
								StringBuilder error = new StringBuilder();
								error.append("IOException when copy bytes from blob's InputStream ");
								error.append("to file's FileOutputStream!");
								error.append("[");
								error.append(blobFile.path);
								error.append("] to OutputStream[");
								error.append(file.getAbsolutePath());
								error.append("] - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4,error.toString());
								this.foregroundMessage(this.getLocaleString("message.error.blob"));
							}
							try {
								fout.close();
							} catch (IOException e) {
								StringBuilder error = new StringBuilder();
								error.append("IOException when close FileOutputStream!");
								error.append("[file=");
								error.append(file.getAbsolutePath());
								error.append("] - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4,error.toString());
								this.foregroundMessage(this.getLocaleString("message.error.blob"));
							}
						}
					}
				}
				// The copy gets the object's time identity as its last-modified time when that
				// value is positive.
				if(flag == true){
					blobFile.path = path;
					blobFile.length = file.length();
					if(info != null){
						long lastModified = DataUtility.StringToLong(info.get(tobject.getTimeIdentity()));
						if(lastModified > 0){
							file.setLastModified(lastModified);
						}
					}
					blobFile.isFull = true;
				}else{
					blobFile = null;
				}
			}
			blobObject.close();
		}
		return blobFile;
	}
	
	/**
	 * Opens the object's binary content as a BlobResult carrying mime type, file name, length and
	 * modify time. The source is, in order, the url field as a URL when it contains "://", the url
	 * field as a local file path, and otherwise the blob column read by id. Returns null when the
	 * session is not alive, id is 0, the object has no blob or url field, or info or the blob
	 * table cannot be found.
	 */
	public BlobObject getBlobObject(final TObject tobject, final long objectid, final StringHash _info) {
		if (this.keepAlive() == false) {
			return null;
		}
		StringHash info = _info;
		BlobResult result = null;
		if(tobject == null || objectid == 0){
			return result;
		}
		BLOBStructure blobStructure = tobject.getBLOBStructure();
		if(blobStructure == null || (blobStructure.getBlobField() == null && blobStructure.getUrlField() == null)){
			return result;
		}
		if (info == null) {
			info = this.getInfo(tobject, objectid);
			if (info == null) {
				return result;
			}
		}
		Table blob_table = tobject.getBlobTable();
		if (blob_table == null) {
			StringBuilder error = new StringBuilder();
			error.append("Can't defined blob table - ");
			error.append(blobStructure.getTableName());
			this.backgroundMessage(3, error.toString());
			return result;
		}
		// The blob row is found through the identity field the blob table uses, with its value
		// read from info.
		String blob_idField = tobject.getIdentity(blob_table.getName());
		String blob_id = info.get(blob_idField);
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (sqlExecuter == null) {
			return result;
		}		
		result = new BlobResult(sqlExecuter, blob_table, null, null, null);
		InputStream ins = null;
		String urlstring = info.get(blobStructure.getUrlField());
		if (urlstring != null && !urlstring.isEmpty()){
			if (urlstring.indexOf("://") > 0) {
				URL url = null;
				try {
					url = new URL(urlstring);
				} catch (MalformedURLException e) {
					StringBuilder error = new StringBuilder();
					error.append("MalformedURLException when construct URL");
					error.append("[url=").append(urlstring).append("]");
					error.append(" - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.urlIsInvalid"));
				}
				if (url != null) {
					try {
						ins = url.openStream();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when open url stream");
						error.append("[url=").append(urlstring).append("]");
						error.append(" - ");
						if(e != null){
							error.append(e.getMessage());
						}
						this.backgroundMessage(4,error.toString());
						this.foregroundMessage(this.getLocaleString("message.error.blob"));
					}
				}
			}else{
				try {
					ins = new FileInputStream(urlstring);
				} catch (FileNotFoundException e) {
					StringBuilder error = new StringBuilder();
					error.append("FileNotFoundException when construct FileInputStream!");
					error.append("[url=").append(urlstring).append("]");
					error.append(" - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.blob"));
				}
			}
		}
		// When neither a URL nor a file stream opened, the database column is read and the Result
		// is handed to the BlobResult together with its stream.
		if(ins == null){
			Result dataresult = sqlExecuter._executeQuery(blob_table, blob_idField, blob_id, blobStructure.getBlobField());
			if(dataresult != null){
				ins = dataresult.getInputStream();
				result.setResult(dataresult);
			}
		}
		String mimeType = null;
		String mimeField = blobStructure.getMimeField();
		if(mimeField != null){
			mimeType = info.get(mimeField);
		}
		if (mimeType == null || mimeType.length() < 1) {
			mimeType = blobStructure.getMimeType();
		}
		result.setMimeType(mimeType);
		// Without a file name from the result, the object's name field is used with its suffix
		// forced to the mime type's suffix. Example: "report.txt" with suffix "txt" and mime
		// suffix "pdf" has "txt" cut and "pdf" appended, giving "report.pdf"; "report" with no
		// suffix gives "report.pdf".
		String filename = result.getFileName();
		if(filename == null){
			filename = info.get(tobject.getNameIdentity());
			String suffix = DataUtility.GetFileNameSuffix(filename);
			String m_suffix = this.getLocaleManager().getFileSuffixFromMimeType(mimeType);
			if(suffix == null){
				filename += ("." + m_suffix);
			}else if(suffix.equalsIgnoreCase(m_suffix) == false){
				filename = filename.substring(0,filename.length() - suffix.length());
				filename += m_suffix;
			}
		}
		// Characters not allowed in file names become '^'.
		filename = DataUtility.VerifyFileName(filename,'^');
		result.setFileName(filename);
		long length = 0;
		// A length field gives the length directly; without one the content is written into the
		// private temp folder to measure it, and the returned stream then reads that copy.
		if(blobStructure.getLengthField() != null){
			length = DataUtility.StringToLong(info.get(blobStructure.getLengthField()));
		}else{
			// store it into temp
			String path = this.getPrivateHostPath() + File.separator + Host.PATH_TEMP;
			File pathFile = new File(path);
			if(pathFile.exists() == false || pathFile.isFile() == true){
				pathFile.mkdirs();
			}
			File file = new File(pathFile.getPath() + File.separator + filename);
			// An older copy with the same name is removed first.
			if (file.exists() == true && file.isFile() == true) {
				file.delete();
			}
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				StringBuilder error = new StringBuilder();
				error.append("FileNotFoundException when construct FileOutputStream!");
				error.append("[file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if(e != null){
					error.append(e.getMessage());
				}
				this.backgroundMessage(4,error.toString());
				this.foregroundMessage(this.getLocaleString("message.error.blob"));
			}
			if(fout != null && ins != null){
				BufferedOutputStream bos = new BufferedOutputStream(fout);
				try {
					FileUtility.CopyStream(ins, bos, false);
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when copy bytes from url's InputStream ");
					error.append("to file's FileOutputStream!");
					error.append("[url=");
					error.append(urlstring);
					error.append(", file=");
					error.append(file.getAbsolutePath());
					error.append("] - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.blob"));
				}
				try {
					ins.close();
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when close InputStream!");
					error.append("[url=").append(urlstring).append("]");
					error.append(" - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.blob"));
				}
				try {
					fout.close();
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when close FileOutputStream!");
					error.append("[file=").append(file.getAbsolutePath()).append("]");
					error.append(" - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.blob"));
				}
				// The original stream is closed by now, so it is replaced by a stream over the
				// copy.
				try {
					ins = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					StringBuilder error = new StringBuilder();
					error.append("FileNotFoundException when construct FileOutputStream!");
					error.append("[file=");
					error.append(file.getAbsolutePath());
					error.append("] - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4,error.toString());
					this.foregroundMessage(this.getLocaleString("message.error.blob"));
				}
				// If the copy stopped part-way, this is the length of what was written.
				length = file.length();
			}else if(fout != null){
				try {
					fout.close();
				} catch (IOException e) {
					this.backgroundMessage(4,"IOException when close FileOutputStream![file=" + file.getAbsolutePath() + "] - " + e.getMessage());
				}
			}
		}
		// The modify time is taken only when a time field exists; otherwise the result keeps its
		// default.
		if(blobStructure.getTimeField() != null){
			long time = DataUtility.StringToLong(info.get(blobStructure.getTimeField()));
			result.setModifyTime(time);
		}
		result.setLength(length);
		result.setInputStream(ins);
		return result;
	}

	/**
	 * Condition-based update with fresh modify stamps.
	 */
	public boolean setInfo(final TObject tobject, final Condition _condition, final StringHash _info) {
		return this.setInfo(tobject, _condition, _info, false);
	}
	
	/**
	 * Updates every table of the object with the rows matching the condition, leaving the blob
	 * table out; the first failing table stops the loop and its false is returned. Unlike the id
	 * form, no duplicate check runs, and info is changed in place by password encoding and
	 * stamping.
	 */
	public boolean setInfo(final TObject tobject, final Condition _condition, final StringHash _info, final boolean keepTime) {

		if (this.keepAlive() == false) {
			return false;
		}

		boolean flag = false;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		Credentials credentials = this.getCredentials();
		if (tobject == null || _info == null || sqlExecuter == null || credentials == null) {
			return flag;
		}
		Table[] tbs = tobject.getTables();
		if (tbs == null || tbs.length < 1) {
			return flag;
		}
		StringHash info = _info;
		Vector<String> pfields = tobject.getParsePasswordFields();
		if(pfields != null){
			Enumeration<String> e = pfields.elements();
			while(e.hasMoreElements()){
				String field_name = e.nextElement();
				String field_value = info.get(field_name);
				if(field_value != null && field_value.length() > 0){
					info.put(field_name, this.passwordEncode(tobject, field_name, field_value));
				}
			}
		}
		
		// keepTime false stamps only the modify pair; create and access fields stay as stored.
		if (keepTime == false) {
			String nowtime = "" + this.currentTimeMillis();
			long ip = credentials.getLoginIp();
			info.put("modifyTime", nowtime);
			info.put("modifyIp", ip);
		}
		Table blobTable = tobject.getBlobTable();
		for (int i = 0; i < tbs.length; i++) {
			// The blob table is skipped; its content is written by setContent.
			if (tbs[i] == null || tbs[i].equals(blobTable)) {
				continue;
			}
			flag = sqlExecuter.set(tbs[i], info, _condition);
			if (flag == false) {
				break;
			}
		}
		return flag;
	}

	/**
	 * Id-based update with fresh modify stamps.
	 */
	public boolean setInfo(final TObject tobject, final long id, final StringHash _info) {
		return this.setInfo(tobject, id, _info, false);
	}
	
	/**
	 * Updates one object by id across all its tables. Order: drop a matching identity from info,
	 * encode passwords, stamp, check duplicates against other records, then set each table by its
	 * primary key. Returns false when the session is not alive, input is missing, a duplicate is
	 * found or a table update fails.
	 */
	public boolean setInfo(final TObject tobject, final long id, final StringHash _info, final boolean keepTime) {

		if (this.keepAlive() == false) {
			return false;
		}

		boolean flag = false;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		Credentials credentials = this.getCredentials();
		if (tobject == null || _info == null || sqlExecuter == null || credentials == null) {
			return flag;
		}
		
		// An identity equal to id is removed so the key column is not written back; a different
		// identity stays in info.
		String infoid = _info.get(tobject.getIdentity());
		if (infoid != null && id == DataUtility.StringToLong(infoid)) {
			_info.remove(tobject.getIdentity());
		}
		
		Table[] tbs = tobject.getTables();
		String tb_Identity = tobject.getIdentity();
		if (tbs == null || tb_Identity == null || tbs.length < 1) {
			return flag;
		}
		
		// encrypt parse password field's value
		StringHash info = _info;
		Vector<String> pfields = tobject.getParsePasswordFields();
		if(pfields != null){
			Enumeration<String> e = pfields.elements();
			while(e.hasMoreElements()){
				String field_name = e.nextElement();
				String field_value = info.get(field_name);
				if(field_value != null && field_value.length() > 0){
					info.put(field_name, this.passwordEncode(tobject, field_name, field_value));
				}
			}
		}
		
		if (keepTime == false) {
			String nowtime = "" + this.currentTimeMillis();
			long ip = credentials.getLoginIp();
			info.put("modifyTime", nowtime);
			info.put("modifyIp", ip);
		}
		
		// Runs after encoding, so password fields are compared in their stored form.
		if(this.haveSameValues(tobject, id, info) == true){
			return false;
		}
		
		flag = true;
		// Each table's row is matched by that table's primary key equal to id; unlike the
		// condition form, the blob table is not skipped.
		for (int i = 0; i < tbs.length; i++) {
			if (tbs[i] == null) {
				continue;
			}
			flag &= sqlExecuter.set(tbs[i], info, tbs[i].getPrimary(), id);
			if (flag == false) {
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Sets the object's time field to time; the modify stamp still gets the current time because
	 * keepTime is false. False when the object has no time field.
	 */
	public boolean setModifyTime(final TObject tobject,final long objectid,final long time){
		boolean flag = false;
		if(tobject.getTimeIdentity() != null){
			StringHash info = new StringHash();
			info.put(tobject.getTimeIdentity(), "" + time);
			flag = this.setInfo(tobject, objectid, info, false);
		}
		return flag;
	}

	/**
	 * Deletes one object: blob content and icons first, then the table rows from last to first, so
	 * secondary rows go before the main row. The first failing delete stops the loop and returns
	 * false; info may be null and is then loaded where needed.
	 */
	public boolean delete(final TObject tobject, final long objectId, final StringHash info){
		
		if (this.keepAlive() == false) {
			return false;
		}
		
		boolean flag = false;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (tobject == null || objectId == 0 || sqlExecuter == null) {
			return flag;
		}
		// Blob and icon cleanup runs before the table checks, so it happens even if the object has
		// no tables.
		BLOBStructure blobStrcuture = tobject.getBLOBStructure();
		if(blobStrcuture != null){
			this.deleteBlob(tobject, objectId, info, sqlExecuter);
		}
		IconStructure iconStructure = tobject.getIconStructure();
		if(iconStructure != null){
			this.deleteIcon(tobject, objectId, info, sqlExecuter);
		}
		Table[] tbs = tobject.getTables();
		String tb_Identity = tobject.getIdentity();
		if (tbs == null || tb_Identity == null || tbs.length < 1) {
			return flag;
		}
		flag = true;
		for (int i = (tbs.length - 1); i >= 0; i--) {
			if (tbs[i] == null) {
				continue;
			}
			if (sqlExecuter.delete(tbs[i], tbs[i].getPrimary(), objectId) == false) {
				StringBuilder error = new StringBuilder();
				error.append("delete objectid=");
				error.append(objectId);
				error.append(";");
				this.backgroundMessage(3, error.toString());
				flag = false;
				break;
			}
		}
		return flag;
	}

	private void deleteBlob(final TObject tobject, final long objectId, final StringHash info, SQLExecuter sqlExecuter){
		BlobRecord blobRecord = this.getBlobRecord(tobject, objectId, info);
		if(blobRecord != null){
			File file = blobRecord.getFile();
			if(file != null){
				boolean flag = FileUtility.DeleteFile(file);
				if(flag == true){
					BlobManager blobManager = this.getBlobManager();
					if(blobManager != null){
						blobManager.removeBLOBRecord(tobject, objectId);
					}
				}
			}
		}
		Table blobTable = tobject.getBlobTable();
		if(blobTable != null){
			sqlExecuter.delete(blobTable, blobTable.getPrimary(), objectId);
		}
		BLOBStructure blobStrcuture = tobject.getBLOBStructure();
		if(blobStrcuture != null){
			if(blobStrcuture.getUrlField() != null){
				StringHash newinfo = info;
				if(newinfo == null){
					newinfo = this.getInfo(tobject, objectId);
				}
				if(newinfo != null){
					String urlfile = newinfo.get(blobStrcuture.getUrlField());
					if(urlfile != null && urlfile.length() > 0){
						File file = new File(urlfile);
						file.delete();
						// The ".files" sibling sits next to the url file and is removed with it.
						file = new File(file.getAbsolutePath() + ".files");
						file.delete();
					}
				}
			}
			// Child records go through delete(TObject, Condition), which repeats this cleanup for
			// each of them.
			TObject blobObject = this.getObject(blobStrcuture.getBlobObjectName());
			if(blobObject != null){
				Condition blobCondition = new Condition();
				blobCondition.add(blobObject.getCodeIdentity(), objectId);
				this.delete(blobObject, blobCondition);
			}
		}
	}
	
	/**
	 * Clears the object's local icon folder, then its icon and icon-blob rows; getObjectIdIconDir
	 * creates the folder when missing, so it may be made just to be deleted.
	 */
	private void deleteIcon(final TObject tobject, final long objectId, final StringHash info, SQLExecuter sqlExecuter){
		IconStructure iconStructure = tobject.getIconStructure();
		if(iconStructure == null){
			return;
		}
		File dir = this.getObjectIdIconDir(tobject.getName(), objectId);
		if(dir != null){
			FileUtility.DeleteFile(dir);
		}
		Table table = tobject.getTable(iconStructure.getTableName());
		if(table != null){
			sqlExecuter.delete(table, table.getPrimary(), objectId);
		}
		Table blobTable = tobject.getTable(iconStructure.getBlobTableName());
		if(blobTable != null){
			sqlExecuter.delete(blobTable, blobTable.getPrimary(), objectId);
		}
	}
	
	/**
	 * Deletes every object matching the condition. Ids are read from the main table, and for each
	 * one the full info is loaded first, since deleteBlob needs its url field after the secondary
	 * rows are gone; secondary rows go next, then blob and icon data. A failing secondary delete
	 * stops the loop, but the final delete of the main rows still runs and its result is the one
	 * returned.
	 */
	public boolean delete(final TObject tobject, final Condition condition){
		
		if (this.keepAlive() == false) {
			return false;
		}
		
		boolean flag = false;
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if (tobject == null || condition == null || sqlExecuter == null) {
			return flag;
		}
		Table table= tobject.getTable();
		Table[] tables = tobject.getTables();
		if(tables == null || tables.length <= 0){
			return flag;
		}
		flag = true;
	
		// A copy selects only the identity, leaving the caller's condition as it is for the final
		// delete.
		Condition cond = condition.getCopy();
		cond.setSelect(tobject.getIdentity());
		Object[] obs = this.search(tables[0], null, cond);
		if(obs != null && obs.length > 0){
			for(int i = 0;flag == true && i < obs.length;i ++){
				if(obs[i] == null){
					continue;
				}
				StringHash info = (StringHash)obs[i];
				long objectId = DataUtility.StringToLong(info.get(tobject.getIdentity()));
				if(objectId != 0){
					StringHash objectInfo = this.getInfo(tobject, objectId);
					if(tables.length > 1){
						for (int j = 1; j < tables.length; j++) {
							if (tables[j] == null) {
								continue;
							}
							if (sqlExecuter.delete(tables[j], tables[j].getPrimary(), objectId) == false) {
								StringBuilder error = new StringBuilder();
								error.append("delete objectid=");
								error.append(objectId);
								error.append(";");
								this.backgroundMessage(3, error.toString());
								flag = false;
								break;
							}
						}
					}
					if (flag == true){
						BLOBStructure blobStrcuture = tobject.getBLOBStructure();
						if(blobStrcuture != null){
							this.deleteBlob(tobject, objectId, objectInfo, sqlExecuter);
						}
						IconStructure iconStructure = tobject.getIconStructure();
						if(iconStructure != null){
							this.deleteIcon(tobject, objectId, null, sqlExecuter);
						}
					}
				}
			}
		}
		flag = sqlExecuter.delete(table,condition);
		return flag;
	}
	
	/**
	 * Writes a byte array as content; the length is taken from the array.
	 */
	public boolean setContent(final TObject tobject,final long objectId,final String mime_type,final byte[] bs){
		return this.setContent(tobject, objectId, mime_type, bs,null,bs.length);
	}
	
	public boolean setContent(final TObject tobject,final long objectid,final String filepath){
		if(filepath != null && !filepath.isEmpty()){
			return this.setContent(tobject, objectid, new File(filepath));
		}
		return false;
	}
	
	/**
	 * Stores a file as content, with the mime type taken from its name and the blob structure's
	 * type as default. On success the object's time field is set to the file's last-modified time.
	 */
	public boolean setContent(final TObject tobject,final long objectid,final File file){
		if(tobject == null || objectid == 0 || file == null){
			return false;
		}
		
		if(this.keepAlive() == false){
			return false;
		}
		
		boolean flag = false;
		if(file.exists() == false){
			return flag;
		}
		String defaultType = null;
		BLOBStructure blob = tobject.getBLOBStructure();
		if(blob != null){
			defaultType = blob.getMimeType();
		}
		String mime_type = this.getLocaleManager().getMimeTypeFromFileName(file, defaultType);
		FileInputStream fins = null;
		try {
			fins = new FileInputStream(file);
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileInputStream!");
			error.append("[file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if(e != null){
				error.append(e.getMessage());
			}
			this.backgroundMessage(4, error.toString());
		}
		if(fins != null){
			flag = this.setContent(tobject, objectid, mime_type, null,fins,file.length(),0,false);
			try {
				fins.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream!");
				error.append("[file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if(e != null){
					error.append(e.getMessage());
				}
				this.backgroundMessage(4, error.toString());
			}
			if(flag == true){
				this.setModifyTime(tobject, objectid, file.lastModified());
			}
		}
		return flag;
	}
	
	/**
	 * Bytes or stream with no explicit time and fresh modify stamps.
	 */
	protected boolean setContent(final TObject tobject,final long objectId,final String mime_type,final byte[] bs,final InputStream ins,final long length){
		return this.setContent(tobject, objectId, mime_type, bs, ins, length, 0, false);
	}
	
	/**
	 * Stores content either at the url field's local target or in the blob column, then updates
	 * the metadata. The url route is used when getURLOutputStream gives a stream; otherwise a blob
	 * row keyed by the blob identity is made if missing and filled with the bytes, or with the
	 * stream when its length is positive. Bytes win over the stream when both are given. On
	 * success the cached copy is dropped and the length and mime fields are rewritten.
	 */
	public boolean setContent(final TObject tobject, final long objectid, String mime_type, final byte[] bs, final InputStream ins, final long _length, final long time, final boolean keepTime) {
		if (this.keepAlive() == false) {
			return false;
		}

		boolean flag = false;
		if (tobject == null || objectid == 0) {
			return flag;
		}
		TObject myobject = tobject;
		BLOBStructure blobStructure = myobject.getBLOBStructure();
		if(blobStructure == null || (blobStructure.getBlobField() == null && blobStructure.getUrlField() == null)){
			StringBuilder error = new StringBuilder();
			error.append(tobject.getName());
			error.append(": ");
			error.append(this.getLocaleObjectString(tobject.getName(), "message.error.tobjectNotSupportBlob"));
			this.foregroundMessage(error.toString());
			return false;	
		}
		long length = _length;

		// The object must already exist; its info gives the blob id, the name used in messages and
		// the url field.
		StringHash info = this.getInfo(myobject, objectid);
		if (info == null) {
			// information not found
			StringBuilder error = new StringBuilder();
			error.append(tobject.getName());
			error.append("[");
			error.append(objectid);
			error.append("]: ");
			error.append(this.getLocaleObjectString(tobject.getName(), "message.error.infoNotFound"));
			this.foregroundMessage(error.toString());
			return false;
		}

		OutputStream os = this.getURLOutputStream(myobject, info);
		if (os != null) {
			if (bs != null) {
				// write the bytes to the url target
				length = bs.length;
				try {
					os.write(bs);
					os.flush();
					flag = true;
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when write bytes to OutputStream[");
					error.append("objectid=");
					error.append(objectid);
					error.append("; name=");
					error.append(info.get(myobject.getNameIdentity()));
					error.append("] - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4, error.toString());
				}
			} else if (ins != null) {
				// copy the stream to the url target
				BufferedInputStream bis = new BufferedInputStream(ins);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				try {
					FileUtility.CopyStream(bis, bos, false);
					flag = true;
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when copy bytes from InputStream to ");
					error.append("url's OutputStream![objectid=");
					error.append(objectid);
					error.append(", name=").append(info.get(myobject.getNameIdentity()));
					error.append(" - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4, error.toString());
				}
			}
			try {
				os.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close OutputStream![");
				error.append("objectid=");
				error.append(objectid);
				error.append(", name=");
				error.append(info.get(myobject.getNameIdentity()));
				error.append("] - ");
				if(e != null){
					error.append(e.getMessage());
				}
				this.backgroundMessage(4, error.toString());
			}
		}else{

			// With no blob column there is nowhere to store the content once the url route is
			// unavailable.
			if(blobStructure.getBlobField() == null){
				return flag;
			}

			Table blob_table = tobject.getBlobTable();
			if (blob_table == null) {
				StringBuilder error = new StringBuilder();
				error.append("can't defined blob table - ");
				error.append(blobStructure.getTableName());
				this.backgroundMessage(3, error.toString());
				return flag;
			}
			String blob_idField = myobject.getIdentity(blob_table.getName());
			String blob_id = info.get(blob_idField);
			SQLExecuter sqlExecuter = this.getSQLExecuter();
			if (sqlExecuter != null) {
				StringHash blobInfo = sqlExecuter.get(blob_table, blob_idField, blob_id);
				if (blobInfo == null) {
					blobInfo = new StringHash();
					blobInfo.put(blob_idField, blob_id);
					flag = sqlExecuter.add(blob_table, blobInfo);
				}else{
					flag = true;
				}
				// A stream with a length of 0 or less writes nothing, yet the result stays true
				// once the row exists.
				if(flag == true){
					if (bs != null) {
						// blob row exists, write blob value
						flag = sqlExecuter.setBinary(blob_table, blob_idField, blob_id, blobStructure.getBlobField(), bs);
					}else if (ins != null && length > 0){
						flag = sqlExecuter.setBinary(blob_table, blob_idField, blob_id, blobStructure.getBlobField(), ins, length);
					}
				}
			}
		}
		// Removes the cached record so the next getBlobRecord copies the new content.
		if(flag == true){
			BlobManager blobManager = this.getBlobManager();
			if(blobManager != null){
				blobManager.removeBLOBRecord(tobject, objectid);
			}
			// Metadata goes through setInfo with keepTime passed on, so the modify stamps follow
			// the caller's choice.
			if(blobStructure.getLengthField() != null || blobStructure.getMimeField() != null){
				StringHash newinfo = new StringHash();

				// length
				if(blobStructure.getLengthField() != null){
					newinfo.put(blobStructure.getLengthField(),""+ length);
				}

				// name, filename
				if(blobStructure.getMimeField() != null){
					// A mime value that already carries a file name is kept; otherwise a name is
					// built from the object's name field, or the id, with the mime suffix added if
					// absent, and put into the mime value. Example: name "photo" with suffix "png"
					// gives "photo.png", while "photo.png" stays as is.
					if(mime_type == null){
						mime_type = blobStructure.getMimeType();
					}
					if(mime_type != null){
						String name = DataUtility.GetMimeProperty(mime_type, "name");
						if(name != null){
							newinfo.put(blobStructure.getMimeField(), mime_type);
						}else{
							name = info.get(tobject.getNameIdentity());
							if(name == null){
								name = "" + objectid;
							}
							String suffix = this.getLocaleManager().getFileSuffixFromMimeType(mime_type);
							if(suffix != null && name.lastIndexOf("." + suffix) < 0){
								name += ("." + suffix);
							}
							name = DataUtility.VerifyFileName(name,'_');
							newinfo.put(blobStructure.getMimeField(), DataUtility.SetMimeProperty(mime_type,"name",name));
						}
					}
			
					// The time field and the emptied url field are set only inside this mime-field
					// branch, so a structure without a mime field leaves both unchanged.
					if (time != 0 && myobject.getTimeIdentity() != null) {
						newinfo.put(myobject.getTimeIdentity(), "" + time);
					}
					
					String urlField = blobStructure.getUrlField();
					if (urlField != null && !urlField.isEmpty()) {
						newinfo.put(urlField,"");
					}
			
				}
				this.setInfo(myobject, objectid, newinfo, keepTime);
			}
		}
		return flag;
	}

	public boolean setIcon(final TObject tobject,final long objectid,final String filepath, boolean adapt){
		if(filepath != null && !filepath.isEmpty()){
			return this.setIcon(tobject, objectid, new File(filepath), adapt);
		}
		return false;
	}
	
	/**
	 * Checks an image file and stores it as the object's icon; a null file removes the icon
	 * instead. The file is checked against the structure's suffix list, byte size and width,
	 * height and scale limits, with adapt passed to the check.
	 */
	public boolean setIcon(final TObject tobject,final long objectId,final File file, boolean adapt){
		if(tobject == null || objectId == 0){
			return false;
		}
		if(file != null && file.exists() == false){
			return false;
		}
		IconStructure iconStructure = tobject.getIconStructure();
		if(iconStructure == null){
			StringBuilder message = new StringBuilder();
			message.append(tobject.getName());
			message.append(": ");
			message.append(this.getLocaleObjectString(tobject.getName(), "message.error.tobjectNotSupportIcon"));
			this.foregroundMessage(message.toString());
			return false;	
		}
		boolean flag = false;
		if(file != null){
			// check type,length,width
			String[] supportSuffix = iconStructure.getSupportSuffix();
			int maxLength = iconStructure.getMaxLength();
			int minWidth = iconStructure.getMinWidth();
			int maxWidth = iconStructure.getMaxWidth();
			int minHeight = iconStructure.getMinHeight();
			int maxHeight = iconStructure.getMaxHeight();
			float minScale = iconStructure.getMinScale();
			float maxScale = iconStructure.getMaxScale();
			flag = ImageUtility.IsValidImageType(this, file, supportSuffix)  && ImageUtility.IsValidImageFile(this,file,maxLength,minWidth,maxWidth,minHeight,maxHeight,minScale,maxScale,adapt);
			if(flag == true){
				// mimeType
				String mimeType = this.getLocaleManager().getMimeTypeFromFileName(file, null);
				// add into database
				FileInputStream fins = null;
				try {
					fins = new FileInputStream(file);
				} catch (IOException e) {
					StringBuilder error = new StringBuilder();
					error.append("IOException when construct FileInputStream!");
					error.append("[file=");
					error.append(file.getAbsolutePath());
					error.append("] - ");
					if(e != null){
						error.append(e.getMessage());
					}
					this.backgroundMessage(4, error.toString());
				}
				if(fins != null){
					flag = this.setIcon(tobject,objectId,mimeType,fins,file.length(),false);
					try {
						fins.close();
					} catch (IOException e) {
						StringBuilder error = new StringBuilder();
						error.append("IOException when close FileInputStream!");
						error.append("[file=");
						error.append(file.getAbsolutePath());
						error.append("] - ");
						if(e != null){
							error.append(e.getMessage());
						}
						this.backgroundMessage(4, error.toString());
					}
				}
			}
		}else{// delete
			// Removal is signalled by a null stream and length 0.
			flag = this.setIcon(tobject,objectId,null,null,0,false);
		}
		return flag;
	}
	
	/**
	 * Writes or removes the icon in two tables: the icon-blob row holds the binary and the icon
	 * row holds length, mime and time. Removal is chosen when there is no stream or no positive
	 * length. In each table a missing row is added when storing and left alone when removing,
	 * while an existing row is updated when storing and deleted when removing. Returns false when
	 * the session is not alive, the object or info is missing, or a table or field is not defined.
	 */
	private boolean setIcon(final TObject tobject, final long objectId, final String mime, final InputStream ins, final long length, final boolean keepTime){
		if(this.keepAlive() == false){
			return false;
		}
		if(tobject == null || objectId == 0){
			return false;
		}
		IconStructure iconStructure = tobject.getIconStructure();
		if(iconStructure == null){
			StringBuilder message = new StringBuilder();
			message.append(tobject.getName());
			message.append(": ");
			message.append(this.getLocaleObjectString(tobject.getName(), "message.error.tobjectNotSupportIcon"));
			this.foregroundMessage(message.toString());
			return false;	
		}
		StringHash info = this.getInfo(tobject, objectId);
		if (info == null) {
			// information not found
			StringBuilder message = new StringBuilder();
			message.append(tobject.getName());
			message.append("[");
			message.append(objectId);
			message.append("]: ");
			message.append(this.getLocaleObjectString(tobject.getName(), "message.error.infoNotFound"));
			this.foregroundMessage(message.toString());
			return false;
		}
		Table iconTable = tobject.getTable(iconStructure.getTableName());
		Table iconBlobTable = tobject.getTable(iconStructure.getBlobTableName());
		if(iconTable == null || iconBlobTable == null){
			StringBuilder error = new StringBuilder();
			error.append(tobject.getName());
			error.append(" not defined icon table or icon_blob table!");
			this.backgroundMessage(3,error.toString());
			StringBuilder message = new StringBuilder();
			message.append(tobject.getName());
			message.append(": ");
			message.append(this.getLocaleObjectString(tobject.getName(), "message.error.iconTableNotFound"));
			this.foregroundMessage(message.toString());
			return false;
		}
		String blobField = iconStructure.getBlobField();
		String mimeField = iconStructure.getMimeField();
		if(blobField == null || blobField.isEmpty() || mimeField == null || mimeField.isEmpty()){
			StringBuilder error = new StringBuilder();
			error.append(tobject.getName());
			error.append(" not defined icon_blob icon_mime field!");
			this.backgroundMessage(3,error.toString());
			StringBuilder message = new StringBuilder();
			message.append(tobject.getName());
			message.append(": ");
			message.append(this.getLocaleObjectString(tobject.getName(), "message.error.iconTableField"));
			this.foregroundMessage(message.toString());
			return false;
		}
		boolean flag= false;
		boolean remove = false;
		if(ins == null || length <= 0){
			remove = true;
		}
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if(sqlExecuter != null){
			String iconBlobIdentity = tobject.getIdentity(iconBlobTable.getName());
			StringHash iconBlobInfo = sqlExecuter.get(iconBlobTable, iconBlobIdentity, "" + objectId);
			if(iconBlobInfo == null){
				if(remove == false){
					iconBlobInfo = new StringHash();
					iconBlobInfo.put(iconBlobIdentity, objectId);
					flag = sqlExecuter.add(iconBlobTable, iconBlobInfo);
					if(flag == true){
						flag = sqlExecuter.setBinary(iconBlobTable, iconBlobIdentity, "" + objectId, blobField, ins, length);
					}
				}else{
					flag = true;
				}
			}else{
				if(remove == false){
					flag = sqlExecuter.setBinary(iconBlobTable, iconBlobIdentity, "" + objectId, iconStructure.getBlobField(), ins, length);
				}else{
					flag = sqlExecuter.delete(iconBlobTable, iconBlobIdentity, objectId);
				}
			}
			if(flag == true){
				String iconIdentity = tobject.getIdentity(iconTable.getName());
				StringHash newIconInfo = new StringHash();
				// length
				if(iconStructure.getLengthField() != null){
					// When removing, the length field gets 0.
					newIconInfo.put(iconStructure.getLengthField(),length);
				}

				// name, filename
				if(mime != null){
					// mime is null when removing, so no name is built and the mime field is not
					// set.
					String name = DataUtility.GetMimeProperty(mime, "name");
					if(name != null){
						newIconInfo.put(mimeField, mime);
					}else{
						name = info.get(tobject.getNameIdentity());
						if(name == null){
							name = "" + objectId;
						}
						String suffix = this.getLocaleManager().getFileSuffixFromMimeType(mime);
						if(suffix != null && name.lastIndexOf("." + suffix) < 0){
							name += ("." + suffix);
						}
						name = DataUtility.VerifyFileName(name,'_');
						newIconInfo.put(mimeField, DataUtility.SetMimeProperty(mime,"name",name));
					}
				}
		
				// The time field is set to now unless keepTime; both callers here pass false.
				if(keepTime == false){
					newIconInfo.put(iconStructure.getTimeField(),this.currentTimeMillis());
				}
				StringHash iconInfo = sqlExecuter.get(iconTable, iconIdentity, "" + objectId);
				if(iconInfo == null){
					if(remove == false){
						newIconInfo.put(iconIdentity,objectId);
						flag = sqlExecuter.add(iconTable, newIconInfo);
					}else{
						flag = true;
					}
				}else{
					if(remove == false){
						flag = sqlExecuter.set(iconTable, newIconInfo, iconIdentity, objectId);
					}else{
						flag = sqlExecuter.delete(iconTable, iconIdentity, objectId);
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Returns a cached icon from the object's icon folder, a file whose name starts with "<object
	 * name>.", or extracts the icon from the database when none is there. listFiles gives no fixed
	 * order, so with several matches any one of them may come back.
	 */
	public File getIconFile(final TObject tobject, final long objectId){
		if(tobject != null && objectId != 0){
			File idDir = this.getObjectIdIconDir(tobject.getName(), objectId);
			if(idDir != null){
				File[] list = idDir.listFiles(new FileFilter(){
					@Override
					public boolean accept(File f) {
						if(f != null){
							String name = f.getName();
							if(name.startsWith(tobject.getName() + ".")){
								return true;
							}
						}
						return false;
					}
				});
				if(list != null && list.length > 0 && list[0] != null){
					return list[0];
				}
			}
			return this.getIconBlob(tobject, objectId);
		}
		return null;		
	}
	
	/**
	 * Writes the stored icon into the object's icon folder under the file name held in the mime
	 * value. Needs that name and a positive length field; returns null otherwise or when writing
	 * fails.
	 */
	public File getIconBlob(final TObject tobject, final long objectId){
		if(tobject != null && objectId != 0){

			if(this.keepAlive() == false){
				return null;
			}
			
			File dir = this.getObjectIdIconDir(tobject.getName(), objectId);
			if(dir == null){
				return null;
			}
			IconStructure iconStructure = tobject.getIconStructure();
			if(iconStructure == null){
				return null;
			}
			Table iconTable = tobject.getTable(iconStructure.getTableName());
			Table iconBlobTable = tobject.getTable(iconStructure.getBlobTableName());
			if(iconTable == null || iconBlobTable == null){
				return null;
			}
			SQLExecuter sqlExecuter = this.getSQLExecuter();
			if(sqlExecuter == null){
				return null;
			}
			String iconIdentity = tobject.getIdentity(iconStructure.getTableName());
			StringHash iconInfo = sqlExecuter.get(iconTable, iconIdentity, "" + objectId);
			if(iconInfo == null){
				return null;
			}
			String mime = iconInfo.get(iconStructure.getMimeField());
			String fileName = DataUtility.GetMimeProperty(mime, "name");
			long length = DataUtility.StringToLong(iconInfo.get(iconStructure.getLengthField()));
			if(fileName == null || fileName.isEmpty() || length <= 0){
				return null;
			}
			String iconBlobIdentity = tobject.getIdentity(iconStructure.getBlobTableName());
			Result result = sqlExecuter._executeQuery(iconBlobTable, iconBlobIdentity, "" + objectId, iconStructure.getBlobField());
			if(result != null){
				File file = new File(dir, fileName);
				boolean flag = FileUtility.OutputFile(result.getInputStream(), file, true);
				if(flag == true){
					return file;
				}
				result.close();
			}
		}
		return null;		
	}

	/**
	 * filepath only has to be non-empty; the stored icon is removed whatever path is given.
	 */
	public boolean deleteIcon(final TObject tobject, final long objectid, final String filepath){
		if(filepath != null && !filepath.isEmpty()){
			return this.setIcon(tobject, objectid, (File)null, false);
		}
		return false;
	}

	/**
	 * Opens a writable stream for the url field when it names a local target: a plain path, or a
	 * URL whose protocol is "file". Other protocols and blank fields give null, which makes
	 * setContent use the blob column. Missing parent folders are created; the caller closes the
	 * stream.
	 */
	public OutputStream getURLOutputStream(final TObject tobject, final StringHash info) {
		OutputStream os = null;
		if (tobject == null || info == null) {
			return os;
		}
		BLOBStructure blobStructure = tobject.getBLOBStructure();
		if(blobStructure == null || blobStructure.getUrlField() == null){
			return os;
		}
		String blob_urlstring = info.get(blobStructure.getUrlField());
		if (blob_urlstring == null || blob_urlstring.trim().length() < 1) {
			return os;
		}
		File file = null;
		// "://" after the first character marks a URL; anything else is a file path, relative to
		// the working directory unless absolute.
		if (blob_urlstring.indexOf("://") > 0) {
			URL url = null;
			try {
				url = new URL(blob_urlstring);
			} catch (MalformedURLException e) {
				StringBuilder error = new StringBuilder();
				error.append("MalformedURLException when construct URL!");
				error.append("[url=");
				error.append(blob_urlstring);
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.backgroundMessage(4, error.toString());
				this.foregroundMessage(this.getLocaleString("message.error.urlIsInvalid"));
			}
			if (url != null) {
				String protocal = url.getProtocol();
				if (protocal.equalsIgnoreCase("file") == true) {
					String pathstring = url.getPath();
					if (pathstring != null) {
						file = new File(pathstring);
					}
				}
			}
		} else {
			file = new File(blob_urlstring);
		}
		if (file != null) {
			File dir = file.getParentFile();
			if (dir != null && dir.exists() == false) {
				dir.mkdirs();
			}
			try {
				os = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				StringBuilder error = new StringBuilder();
				error.append("FileNotFoundException when construct FileOutputStream!");
				error.append("[file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.backgroundMessage(4, error.toString());
			}
		}
		return os;
	}

	/**
	 * Computes the next value for one auto field. "time", "userid", "username", "ip" and
	 * "identity" come straight from the clock, the credentials or MilaLin; "yyyy", "yyyyMM" and
	 * "yyyyMMdd" format the current time; any other base is built from info. For these prefix
	 * bases the largest stored value starting with the prefix, or the smallest when the step is
	 * negative, is read and passed with the prefix to getNext. Null means no value, and addInfo
	 * then leaves the field as it is.
	 */
	public String getAutoValue(final TObject tobject, final StringHash info, final AutoValue autoValue) {
		String newvalue = null;
		String autoName = autoValue.getName();
		String base = autoValue.getBase();
		if(base == null || base.equalsIgnoreCase("null") == true){
			return newvalue;
		}
		if (base.equalsIgnoreCase("time") == true) {
			long var = this.currentTimeMillis();
			newvalue = "" + var;
		} else if (base.equalsIgnoreCase("userid") == true) {
			Credentials credentials = this.getCredentials();
			if (credentials != null) {
				newvalue = "" + credentials.getUserId();
			} else {
				newvalue = "" + 0;
			}
		} else if (base.equalsIgnoreCase("username") == true) {
			Credentials credentials = this.getCredentials();
			if (credentials != null) {
				newvalue = credentials.getUserName();
			}
			// An empty name falls back to the localized anonymous text of the User object.
			if (newvalue == null || newvalue.length() <= 0) {
				newvalue = this.getLocaleObjectString("User", "message.anonymous");
			}
		} else if (base.equalsIgnoreCase("ip") == true) {
			Credentials credentials = this.getCredentials();
			if (credentials != null) {
				newvalue = "" + credentials.getLoginIp();
			} else {
				newvalue = "" + 0;
			}
		} else if (base.equalsIgnoreCase("identity") == true) {
			MilaLin milalin = this.getMilaLin();
			if (milalin != null) {
				newvalue = "" + milalin.getIdentityValue();
			}
		} else {
			String autoBaseString = null;
			if (base.equalsIgnoreCase("yyyy") == true) {
				autoBaseString = DataUtility.LongToDateString(this.currentTimeMillis(), "yyyy");
			} else if (base.equalsIgnoreCase("yyyyMM") == true) {
				autoBaseString = DataUtility.LongToDateString(this.currentTimeMillis(), "yyyyMM");
			} else if (base.equalsIgnoreCase("yyyyMMdd") == true) {
				autoBaseString = DataUtility.LongToDateString(this.currentTimeMillis(), "yyyyMMdd");
			} else {
				autoBaseString = autoValue.getBaseString(info);
			}
			String likeString = null;
			DatabaseManager dm = this.getDatabaseManager();
			if (dm != null) {
				likeString = Condition.GetLikeValue(autoBaseString, dm.getDefaultDriver());
			} else {
				likeString = autoBaseString;
			}
			String autoOldValue = null;
			// A negative step counts downward, so the smallest existing value is the starting
			// point.
			if (autoValue.getStep() < 0) {
				autoOldValue = this.getMinValue(tobject, autoName, likeString);
			} else {
				autoOldValue = this.getMaxValue(tobject, autoName, likeString);
			}
			newvalue = autoValue.getNext(autoBaseString, autoOldValue);
		}
		return newvalue;
	}
	
	/**
	 * Largest value of column among records whose column matches base; getDedicatedValue decides
	 * how base is applied.
	 */
	public String getMaxValue(TObject tobject, String column, String base){
		Condition condition = new Condition();
		condition.setSelect("MAX(" + column + ")");
		return this.getDedicatedValue(tobject, column, base, condition);
	}
	
	public String getMinValue(TObject tobject, String column, String base){
		Condition condition = new Condition();
		condition.setSelect("MIN(" + column + ")");
		return this.getDedicatedValue(tobject, column, base, condition);
	}
	
	/**
	 * Counts matching records; -1 when no value came back, for example when the object has no
	 * tables. The given condition is copied, not changed.
	 */
	public int getTotalRecords(final TObject tobject, final Condition condition){
		Condition nc = null;
		if(condition == null){
			nc = new Condition();
		}else{
			nc = condition.getCopy();
		}
		String column = "COUNT(*)";
		nc.setSelect(column);
		String total = this.getDedicatedValue(tobject, column, null, nc);
		int value = -1;
		if(total != null && !total.isEmpty()){
			value = DataUtility.StringToInt(total);
		}
		return value;
	}
	
	/**
	 * Runs one hand-built "SELECT <select> AS mvalue FROM ..." over the object's tables, leaving
	 * out the blob table, and returns mvalue of the first non-null row, or null. Skip and count
	 * are reset to 0 on a copy of the condition, and a null object falls back to the "Default"
	 * object. Example: main "doc" with identity "id" and secondary "doc_x" whose identity is
	 * "doc_id" gives "SELECT MAX(code) AS mvalue FROM doc,doc_x WHERE doc.id=doc_x.doc_id AND
	 * <condition>", with SELECT, FROM and WHERE taken from the table's command words.
	 */
	public String getDedicatedValue(TObject tobject, String column, String base, Condition condition){
		String result = null;
		if(tobject == null){
			tobject = this.getObject("Default");
		}
		SQLExecuter sqlExecuter = this.getSQLExecuter();
		if(tobject == null || sqlExecuter == null){
			return null;
		}
		Table[] tbs = tobject.getTables();
		String tb_Identity = tobject.getIdentity();
		if(tbs == null || tb_Identity == null || tbs.length < 1 || tbs[0] == null){
			return null;
		}
		Condition nc = null;
		if(condition == null){
			nc = new Condition();
		}else{
			nc = condition.getCopy();
		}
		nc.setSkip(0);
		nc.setCount(0);
		// A select already set on the condition wins over column.
		if(nc.getSelect() == null){
			if(column != null){
				nc.setSelect(column);
			}
		}
		// A base containing '_' is added as a plain condition on column, a base without '%' gets
		// '%' appended, and a base that already has '%' but no '_' adds nothing.
		if(base != null && column != null){
			if(base.indexOf('_') >= 0){
				nc.add(column, base);
			}else if(base.indexOf('%') < 0){
				nc.add(column, base + "%", 9);
			}
		}
		String blobTable = null;
		BLOBStructure blobStructure = tobject.getBLOBStructure();
		if(blobStructure != null){
			blobTable = blobStructure.getTableName();
		}
		StringBuffer sb = new StringBuffer();
		sb.append(tbs[0].getCommand("SELECT")).append(" ");
		sb.append(nc.getSelect()).append(" AS mvalue ");
		sb.append(tbs[0].getCommand("FROM")).append(" ");
		sb.append(tbs[0].getName());
		if(tbs.length > 1){
			for(int i = 1;i < tbs.length;i ++){
				if(tbs[i] == null){
					continue;
				}
				// The blob table is left out of both the FROM list and the join.
				if(blobTable != null && blobTable.equals(tbs[i].getName())){
					continue;
				}
				sb.append(",");
				sb.append(tbs[i].getName());
			}
		}
		String cmd = nc.getCommand();
		if((cmd != null && !cmd.isEmpty()) || tbs.length > 1){
			StringBuilder where = new StringBuilder();
			if(tbs.length > 1){
				boolean and = false;
				for(int i = 1;i < tbs.length;i ++){
					if(tbs[i] == null){
						continue;
					}
					if(blobTable != null && blobTable.equals(tbs[i].getName())){
						continue;
					}
					where.append(" ");
					if(and == true){
						where.append(" AND ");
					}else{
						and = true;
					}
					where.append(tbs[0].getName());
					where.append(".");
					where.append(tb_Identity);
					where.append("=");
					// Each secondary table joins on the main identity equal to that table's own
					// identity field.
					String tableName = tbs[i].getName();
					where.append(tableName);
					where.append(".");
					where.append(tobject.getIdentity(tableName));
				}
				if(cmd != null && !cmd.isEmpty() && and == true){
					where.append(" ");
					where.append(" AND ");
				}
			}
			if (cmd != null && !cmd.isEmpty()) {
				where.append(nc.getCommand());
			}
			if(where.length() > 0){
				sb.append(" ").append(tbs[0].getCommand("WHERE")).append(" ").append(where);
			}
		}
		Object[] obs = sqlExecuter.get(tbs[0],sb.toString(),nc,false);
		if(obs != null && obs.length > 0){
			for(Object ob : obs){
				if(ob != null){
					StringHash info = (StringHash)ob;
					result = info.get("mvalue");
					break;
				}
			}
		}
		return result;
	}

	public TObject getObject(final String name) {
		TObjectManager objectManager = this.getTObjectManager();
		if (objectManager != null) {
			return objectManager.getObject(name);
		} else {
			return null;
		}
	}
	
	public Hashtable<String, TObject> getObjects(){
		TObjectManager om = this.getTObjectManager();
		if(om != null){
			return om.getObjects();
		}
		return null;
	}
	
	/**
	 * Returns the objects whose names match objectName through TObject.match, keyed by name; null
	 * rather than an empty table when nothing matches.
	 */
	public Hashtable<String, TObject> getObjects(String objectName){
		Hashtable<String, TObject> myObs = null;
		TObjectManager om = this.getTObjectManager();
		if(om != null){
			Hashtable<String, TObject> allObs = om.getObjects();
			if(allObs != null){
				Enumeration<TObject> e = allObs.elements();
				while(e.hasMoreElements()){
					TObject to = e.nextElement();
					if(to != null && TObject.match(to.getName(),objectName) == true){
						if(myObs == null){
							myObs = new Hashtable<String, TObject>();
						}
						myObs.put(to.getName(), to);
					}
				}
			}
		}
		return myObs;
	}
	
	/**
	 * Returns a width by height thumbnail of an image blob, cached as a .jpg under the cash path's
	 * "_image" folder. Example: name "cat", id 7, 120 by 80 gives "/cat-7-120p80.jpg" under that
	 * folder and under the cash url. An existing thumbnail is reused when it was written more than
	 * 100 ms after the object's time field; otherwise it is rebuilt from the blob record. Null
	 * when the content is not an image or cannot be read or written.
	 */
	public ImageFile getImageFile(final TObject tobject,final long objectid,final StringHash _info,final int width,final int height){
		String imagepath = getMilaLinProperties().get("milalin.path.cash", "path") + "/_image";
		File imageFileRoot = new File(DataUtility.CheckPath(imagepath));
		if (imageFileRoot.exists() == false && imageFileRoot.isDirectory() == false) {
			imageFileRoot.mkdirs();
		}
		String imageurl = getMilaLinProperties().get("milalin.path.cash", "url") + "/_image";
		StringHash info = _info;
		if(info == null){
			info = this.getInfo(tobject, objectid);
		}
		String name = info.get(tobject.getNameIdentity());
		String imagefilerel = "/" + name + "-" + objectid + "-" + width + "p" + height + ".jpg";
		long modifyTime = DataUtility.StringToLong(info.get(tobject.getTimeIdentity()));
		File fimage = new File(DataUtility.CheckPath(imageFileRoot.getAbsolutePath() + imagefilerel));
		boolean makeOk = false;
		if (fimage.exists() == true) {
			long ntime = fimage.lastModified();
			if (ntime - modifyTime > 100) {
				makeOk = true;
			}
		}
		if(makeOk == false){
			Image image = null;
			BLOBStructure blobStructure = tobject.getBLOBStructure();
			if(blobStructure != null){
				String mimeType;
				// A mime field, when defined, is used even if its value is blank; the structure's
				// type serves only when no field exists.
				if(blobStructure.getMimeField() != null){
					mimeType = info.get(blobStructure.getMimeField());
				}else{
					mimeType = blobStructure.getMimeType();
				}
				// Only mime types beginning with "image" are turned into thumbnails.
				if(mimeType != null && mimeType.indexOf("image") == 0){
					BlobRecord blobRecord = this.getBlobRecord(tobject, objectid, info);
					if(blobRecord != null && blobRecord.isFull() == true){
						try {
							image = ImageIO.read(blobRecord.getFile());
						} catch (IOException e) {
							StringBuilder error = new StringBuilder();
							error.append("IOException when read image file!");
							error.append("[file=");
							error.append(blobRecord.getFilePath()).append("]");
							error.append(" - ");
							if(e != null){
								error.append(e.getMessage());
							}
							this.backgroundMessage(4, error.toString());
						}
						if(image != null){
							byte[] blobbytes = FileUtility.ImageToIcon(image, width, height, false);
							FileOutputStream fout = null;
							try {
								fout = new FileOutputStream(fimage);
							} catch (FileNotFoundException e) {
								StringBuilder error = new StringBuilder();
								error.append("FileNotFoundException when construct FileOutputStream!");
								error.append("[image-file=");
								error.append(fimage.getAbsolutePath());
								error.append("] - ");
								if(e != null){
									error.append(e.getMessage());
								}
								this.backgroundMessage(4, error.toString());
							}
							if (fout != null) {
								BufferedOutputStream bos = new BufferedOutputStream(fout);
								try {
									bos.write(blobbytes);
									bos.flush();
									makeOk = true;
								} catch (IOException e) {
									StringBuilder error = new StringBuilder();
									error.append("IOException when write bytes to image");
									error.append(" FileOutputStream![image-file=");
									error.append(fimage.getAbsolutePath());
									error.append("] - ");
									if(e != null){
										error.append(e.getMessage());
									}
									this.backgroundMessage(4, error.toString());
								}
								try {
									fout.close();
								} catch (IOException e) {
									StringBuilder error = new StringBuilder();
									error.append("IOException when close image FileOutputStream!");
									error.append("[image-file=");
									error.append(fimage.getAbsolutePath());
									error.append("] - ");
									if(e != null){
										error.append(e.getMessage());
									}
									this.backgroundMessage(4, error.toString());
								}
							}
						}
					}
				}
			}
		}
		ImageFile imageFile = null;
		if (makeOk == true) {
			imageFile = new ImageFile(name);
			imageFile.setHeight(height);
			imageFile.setLength(fimage.length());
			imageFile.setModifyTime(fimage.lastModified());
			imageFile.setWidth(width);
			imageFile.setPath(fimage.getAbsolutePath());
			imageFile.setUrl(imageurl + imagefilerel);
		}
		return imageFile;
	}
	
	/**
	 * Icon root from milalin.path.icon, created when missing; null when it cannot be made a
	 * directory.
	 */
	public File getIconDir() {
		File file = null;
		String root = this.getKeyRootPath("icon");
		if(root != null && !root.isEmpty()){
			File dir = new File(DataUtility.CheckPath(root));
			if(!dir.exists()){
				dir.mkdirs();
			}
			if(dir.isDirectory() == true && dir.exists() == true){
				file = dir;
			}
		}
		return file;
	}

	/**
	 * Per-object folder under the icon root, created on demand; null for an empty name.
	 */
	public File getObjectIconDir(String objectName){
		if(objectName != null && !objectName.isEmpty()){
			File file = null;
			File dir = this.getIconDir();
			if(dir != null){
				File objectDir = new File(dir, objectName);
				if(!objectDir.exists()){
					objectDir.mkdirs();
				}
				if(objectDir.isDirectory() == true && objectDir.exists() == true){
					file = objectDir;
				}
			}
			return file;
		}else{
			return null;
		}
	}
	
	/**
	 * Per-id folder under the object's icon folder, created on demand; null for id 0 or an empty
	 * name.
	 */
	public File getObjectIdIconDir(String objectName, long objectId){
		if(objectName != null && !objectName.isEmpty() && objectId != 0){
			File file = null;
			File dir = this.getObjectIconDir(objectName);
			if(dir != null){
				File idDir = new File(dir, "" + objectId);
				if(!idDir.exists()){
					idDir.mkdirs();
				}
				if(idDir.isDirectory() == true && idDir.exists() == true){
					file = idDir;
				}
			}
			return file;
		}else{
			return null;
		}
	}
	
	/**
	 * All time stamps and idle checks in this class read the time through this MilaLin call.
	 */
	@Override
	public long currentTimeMillis() {
		return this.getMilaLin().currentTimeMillis();
	}

	@Override
	public long getTimeOffset() {
		return this.getMilaLin().getTimeOffset();
	}

	@Override
	public void setTimeOffset(long timeOffset) {
		this.getMilaLin().setTimeOffset(timeOffset);
	}

	/**
	 * Joins MilaLin's http root and path with the platform separator, adding one when path does
	 * not start with it, then normalises the result with CheckPath. A null or empty path comes
	 * back unchanged.
	 */
	public String getAbsoluteURL(String path) {
		if (path != null && path.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.getMilaLin().getHttpRoot());
			if (path.startsWith(File.separator) == false) {
				sb.append(File.separator);
			}
			sb.append(path);
			path = DataUtility.CheckPath(sb.toString());
		}
		return path;
	}

	/**
	 * Same as getAbsoluteURL but on MilaLin's path root; getXMLValue uses it to place its
	 * directories.
	 */
	public String getAbsolutePath(String path) {
		if (path != null && path.length() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(this.getMilaLin().getPathRoot());
			if (path.startsWith(File.separator) == false) {
				sb.append(File.separator);
			}
			sb.append(path);
			path = DataUtility.CheckPath(sb.toString());
		}
		return path;
	}

	public String getImageRoot() {
		if (this.imageRoot == null) {
			imageRoot = this.getMilaLinProperties().get(
					"milalin.path" + "." + "icon", "path");
		}
		return imageRoot;
	}

	/**
	 * Uses depth 2, one more than passwordEncode passes to the three-argument form directly, since
	 * this adds a call in between.
	 */
	protected void backgroundMessage(final int type, final String message) {
		this.backgroundMessage(type,message,2);
	}
	
	@Override
	public void backgroundMessage(final int type,final String message,int deep){
		ConsoleMessage cm = this.getBackgroundMessage();
		if(cm != null){
			cm.appendMessage(type, message, DataUtility.GetCallTrace(deep+1));
		}
	}
	
	/**
	 * Reads the background text; flush is passed on to getMessage unchanged.
	 */
	@Override
	public String getBackgroundMessage(final boolean flush) {
		String message = null;
		Message m = this.getBackgroundMessage();
		if (m != null) {
			message = m.getMessage(flush);
		}
		return message;
	}

	@Override
	public void foregroundMessage(String message) {
		Message m = this.getForegroundMessage();
		if (m != null) {
			m.appendMessage(message);
		}
	}

	@Override
	public String getForegroundMessage(boolean flush) {
		String message = null;
		Message m = this.getForegroundMessage();
		if (m != null) {
			message = m.getMessage(flush);
		}
		return message;
	}

	/**
	 * A live session expires once a positive idle limit has passed since the last access. Example:
	 * access 10,000 and limit 5,000: at 15,001 the session is closed and false returned, at 15,000
	 * it is still alive. An access time of 0 never expires; expiry calls close, which also
	 * disconnects agents.
	 */
	@Override
	public boolean isAlive() {
		boolean flag = false;
		Credentials credentials = this.getCredentials();
		if (credentials != null) {
			flag = credentials.isAlive();
			if (flag == true) {
				long maxIdleTime = credentials.getMaxIdleTime();
				if (maxIdleTime > 0) {
					long time = credentials.getAccessTime();
					if (time != 0 && (time + maxIdleTime) < this.currentTimeMillis()) {
						this.close();
						flag = false;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Treats the database as set up when the Client object has records, User has one whose
	 * user_security equals 240, and Account has records. getTotalRecords gives -1 on failure, so
	 * any failed count reads as not set up.
	 */
	public boolean isDBInitialled(){
		MilaLin milalin = this.getMilaLin();
		if(milalin != null){
			Condition condition = new Condition();
			TObject tob = this.getObject("Client");
			if(this.getTotalRecords(tob, condition) > 0){
				condition = new Condition();
				condition.add("user_security", 240L);
				tob = this.getObject("User");
				if(this.getTotalRecords(tob, condition) > 0){
					condition = new Condition();
					tob = this.getObject("Account");
					if(this.getTotalRecords(tob, condition) > 0){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reads the "name" attribute of milalin.algorithm.<type>; null for a null or empty type or
	 * missing properties.
	 */
	@Override
	public String getAlgorithmName(String type){
		if(type == null || type.isEmpty()){
			return null;
		}
		String value = null;
		MilaLinProperties properties = this.getMilaLinProperties();
		if(properties != null){
			value = properties.get("milalin.algorithm" + "." + type,"name");
		}
		return value;
	}
	
	@Override
	public String getAlgorithmCipher(String name){
		if(name == null || name.isEmpty()){
			return null;
		}
		String value = null;
		MilaLinProperties properties = this.getMilaLinProperties();
		if(properties != null){
			value = properties.get("milalin.algorithm" + "." + name,"cipher");
		}
		return value;
	}
	
	@Override
	public Object makeInstance(String className) {
		return this.getMilaLin().makeInstance(className);
	}

	/**
	 * Validity is checked on every call, and the same instance is re-initialised when it is no
	 * longer valid.
	 */
	public ObjectFormat getObjectFormat() {
		if(this.objectFormat == null){
			this.objectFormat = new _ObjectFormat(this);
		}
		if(this.objectFormat != null && !this.objectFormat.isValid()){
			this.objectFormat.initial(this);
		}
		return this.objectFormat;
	}

	@Override
	public User getUser() {
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			return credentials.getUser();
		}
		return null;
	}
	
	@Override
	public Client getClient() {
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			return credentials.getClient();
		}
		return null;
	}
	
	/**
	 * Null keys or values are ignored; removeParameter clears an entry.
	 */
	@Override
	public void setParameter(String key, Object obj){
		if(key != null && obj != null){
			if(this.parameters == null){
				this.parameters = new Hashtable<String, Object>();
			}
			this.parameters.put(key, obj);
		}
	}

	@Override
	public Object getParameter(String key){
		if(key != null && this.parameters != null){
			return this.parameters.get(key);
		}
		return null;
	}

	/**
	 * Null keys or agents are ignored; a new agent under an existing key replaces the old one
	 * without disconnecting it.
	 */
	public void setAgent(String key, MessageAgent agent){
		if(key != null && agent != null){
			if(this.agents == null){
				this.agents = new Hashtable<String, MessageAgent>();
			}
			this.agents.put(key, agent);
		}
	}
	
	public MessageAgent getAgent(String key){
		MessageAgent agent = null;
		if(key != null && this.agents != null){
			agent = this.agents.get(key);
		}
		return agent;
	}
	
	@Override
	public Object removeParameter(String key){
		if(key != null && this.parameters != null){
			return this.parameters.remove(key);
		}
		return null;
	}

	/**
	 * The credentials' login ip wins whenever credentials exist, and is copied into the field.
	 */
	@Override
	public long getClientIp() {
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			this.clientIp = credentials.getLoginIp();
		}
		return this.clientIp;
	}

	/**
	 * Stored locally and, when credentials exist, on them too, so getClientIp returns it either
	 * way.
	 */
	@Override
	public void setClientIp(long clientIp) {
		this.clientIp = clientIp;
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			credentials.setLoginIp(clientIp);
		}
	}
	
	/**
	 * The field is overwritten from the credentials on each call when they exist; "unknown" comes
	 * back when no value was found.
	 */
	@Override
	public String getClientOs() {
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			this.clientOs = credentials.getLoginOS();
		}
		if(this.clientOs == null){
			this.clientOs = "unknown";
		}
		return this.clientOs;
	}

	@Override
	public void setClientOs(String clientOs) {
		this.clientOs = clientOs;
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			credentials.setLoginOS(clientOs);
		}
	}

	/**
	 * Each category check is false without credentials or a client.
	 */
	public boolean isSystemClient(){
		boolean flag = false;
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			Client client = credentials.getClient();
			if(client != null && client.isSystemCategory()){
				flag = true;
			}
		}
		return flag;
	}
	
	public boolean isAuthClient(){
		boolean flag = false;
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			Client client = credentials.getClient();
			if(client != null && client.isAuthCategory()){
				flag = true;
			}
		}
		return flag;
	}
	
	public boolean isLoginClient(){
		boolean flag = false;
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			Client client = credentials.getClient();
			if(client != null && client.isLoginCategory()){
				flag = true;
			}
		}
		return flag;
	}
	
	public boolean isBindClient(){
		boolean flag = false;
		Credentials credentials = this.getCredentials();
		if(credentials != null){
			Client client = credentials.getClient();
			if(client != null && client.isBindCategory()){
				flag = true;
			}
		}
		return flag;
	}
	
	@Override
	public double getLongitude() {
		return this.longitude;
	}

	@Override
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public double getLatitude() {
		return this.latitude;
	}

	@Override
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * True only when the cached list for target and condition contains command; users that are not
	 * normal users get false.
	 */
	public boolean getRightSet(final String target,final String condition,final String command){
		Vector<String> commands = this.getRightSet(target, condition);
		if(commands != null){
			return commands.contains(command);
		}
		return false;
	}

	/**
	 * Returns the current user's right commands for target and condition, cached per key. Users
	 * that are not normal users get null, as does an empty target. Example: target "Doc" with a
	 * null condition uses the key "Doc_".
	 */
	public Vector<String> getRightSet(final String target,final String condition){
		if(target != null && !target.isEmpty()){
			Vector<String> commands = null;
			User user = this.getUser();
			if(user != null && user.isNormalUser(this)){
				String key = target + "_" + (condition != null ? condition : "");
				if(this.rightSet != null){
					commands = this.rightSet.get(key);
				}else{
					this.rightSet = new Hashtable<String, Vector<String>>(); 
				}
				if(commands == null){
					commands = ObjectRight.GetObjectRightCommand(this, 
							user.getObjectName(), 
							user.getId(), 
							target, 
							condition);
					// An empty list is cached when no rights exist, so the lookup is not repeated
					// for that key.
					if(commands == null){
						commands = new Vector<String>();
					}
					this.rightSet.put(key, commands);
				}
			}
			return commands;
		}else{
			return null;
		}
	}
}
