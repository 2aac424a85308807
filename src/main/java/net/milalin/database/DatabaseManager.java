package net.milalin.database;

import java.sql.DatabaseMetaData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import net.milalin.system.ConsoleMessage;
import net.milalin.system.MilaLin;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;

/**
 * The database Manager.<br>Manage all Tables & ConnectionPools
 */
public class DatabaseManager
{
	// Database Connection Pool
	Hashtable<String, ConnectionPool> connectionPools;
	// Tables
	Hashtable<String, Table> tables;
	// Database Drivers
	Hashtable<String, DBDriver> drivers;
	// MilaLin property contains server properties
	MilaLinProperties properties;
	// default Driver Name
	String defaultDriverName;
	// character encoding
	String characterEncoding;
	// background message
	ConsoleMessage cm;

	/**
	 * initial Database Manager.
	 */
	public DatabaseManager(MilaLinProperties properties, String characterEncoding, ConsoleMessage cm)
	{
		this.properties = properties;
		this.characterEncoding = characterEncoding;
		this.cm = cm;
		// properties and cm must be set before reset() runs: loading reads properties and logs
		// through cm. destroy() is harmless on a new instance because every collection field is
		// still null.
		reset();
	}

	/**
	 * reset
	 */
	public void reset()
	{
		// release all resource
		destroy();
		appendMessage(2, "make a new database manager");
		// initial database drivers
		drivers = new Hashtable<String, DBDriver>();
		// Drivers are loaded before tables. loadTables resolves each table's driver through
		// getDriver and skips any table whose driver is not loaded.
		loadDriver(properties);
		// initial all tables--------------------------
		tables = new Hashtable<String, Table>();
		loadTables(properties);
		appendMessage(2, "Load All Database Drivers!");
	}

	/**
	 * Load all Database Drivers
	 */
	public void loadDriver(MilaLinProperties xp)
	{
		String name;
		Vector<String> v = xp.getProperties("milalin.database.driver");
		if (v == null) return;
		Enumeration<String> e = v.elements();
		while (e.hasMoreElements()) {
			name = e.nextElement();
			addDriver(name, xp);
		}
	}

	/**
	 * Add a new database driver.
	 * 
	 * @param name string Driver Name
	 * @param xp properties contains Driver properties
	 */
	protected void addDriver(String name, MilaLinProperties xp)
	{
		if (name == null) return;
		// create a new database driver
		DBDriver drv = null;
		// A driver whose constructor throws is reported on stderr and skipped, so one bad entry
		// does not stop the rest from loading.
		try {
			drv = new DBDriver(name, xp);
		} catch (Exception e) {
			System.err.println(new StringBuilder("ERR:add driver - ").append(e.toString()).toString());
		}
		// add drive
		if (drv != null) {
			addDriver(drv);
		}
	}

	/**
	 * Add a new driver specified by par
	 * 
	 * @param driver a given driver
	 */
	public void addDriver(DBDriver driver)
	{
		if (driver == null) return;
		// Drivers are keyed by getName(). Adding a driver with an existing name replaces the old
		// entry, but any pool already opened under that name stays in connectionPools.
		drivers.put(driver.getName(), driver);
	}

	/**
	 * remove a ConnectionPool driverName
	 * 
	 * @param driverName database Name
	 */
	public void removeDriver(String driverName)
	{
		// Only the pool is destroyed and removed. The driver stays in drivers, so a later
		// getConnectionPool call for the same name opens a new pool.
		ConnectionPool cp = getConnectionPool(driverName);
		if (cp != null) {
			cp.destroy();
			connectionPools.remove(driverName);
			StringBuilder sb = new StringBuilder();
			sb.append("remove a database connection pool-");
			sb.append(driverName);
			appendMessage(2, sb.toString());
		}
	}

	/**
	 * Get table by table name
	 * 
	 * @param name a given table name
	 * @return table named by name
	 */
	public Table getTable(String name)
	{
		// tables is null after destroy() and before loading. In that case, as for a null name,
		// this logs at level 3 and returns null.
		if (name == null || tables == null) {
			StringBuilder error = new StringBuilder();
			error.append("can't get table name=");
			error.append(name);
			if (tables != null) {
				error.append(";tables=");
				error.append(tables.toString());
			}
			appendMessage(3, error.toString());
			return null;
		}
		return tables.get(name);
	}

	/**
	 * get all tables
	 */
	public Hashtable<String, Table> getTables()
	{
		return tables;
	}

	/**
	 * get all connection pools
	 * 
	 * @return database connection pools by driver name
	 */
	public Hashtable<String, ConnectionPool> getConnectionPools()
	{
		return connectionPools;
	}

	/**
	 * get connectionPool through a driver name
	 * 
	 * @param driverName a given name
	 * @return database connection pool
	 */
	public ConnectionPool getConnectionPool(String driverName)
	{
		ConnectionPool pool = null;
		DBDriver driver = getDriver(driverName);
		if (driver != null) {
			pool = getConnectionPool(driver);
		}
		return pool;
	}

	/**
	 * Add (get) a new or existing database connectionpool through driver specify
	 * 
	 * @param driver database driver
	 * @return database connectionPool
	 */
	public ConnectionPool getConnectionPool(DBDriver driver)
	{
		ConnectionPool connPool = null;
		if (driver != null) {
			String name = driver.getName();
			if (name != null && !name.isEmpty()) {
				// connectionPools is null after construction and after destroy(), so it is created
				// on first use. A pool is opened once per driver name and then reused.
				if (connectionPools != null) {
					connPool = connectionPools.get(name);
				}
				if (connPool == null) {
					StringBuilder sb = new StringBuilder();
					sb.append("add new driver connection -");
					sb.append(name);
					sb.append("=");
					sb.append(driver.getUrl());
					appendMessage(2, sb.toString());
					// When the pool constructor throws, the failure is logged at level 4 and
					// nothing is stored, so the next call for that driver tries again.
					try {
						connPool = new ConnectionPool(driver);
					} catch (Exception e) {
						StringBuilder error = new StringBuilder();
						error.append("Unable Add new database connectionpool-");
						error.append(name);
						error.append(" - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						appendMessage(4, error.toString());
					}
					if (connPool != null) {
						if (connectionPools == null) {
							connectionPools = new Hashtable<String, ConnectionPool>();
						}
						connectionPools.put(name, connPool);
						sb = new StringBuilder();
						sb.append("Add new database connectionpool-");
						sb.append(name);
						sb.append(" - ");
						sb.append(connPool.toString());
						appendMessage(2, sb.toString());
					}
				}
			}
		}
		return connPool;
	}

	/**
	 * Get all connection pools meta Datas
	 * 
	 * @return Hashtable connection pools meta Datas
	 */
	public Hashtable<String, DatabaseMetaData> getMetaData()
	{
		Hashtable<String, DatabaseMetaData> metaDatas = new Hashtable<String, DatabaseMetaData>();
		if (connectionPools != null) {
			// Pools that return no metadata are left out. With no pools the result is an empty
			// table, never null.
			Enumeration<String> e = connectionPools.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				ConnectionPool connectionPool = connectionPools.get(key);
				if (connectionPool != null) {
					DatabaseMetaData metaData = connectionPool.getMetaData();
					if (metaData != null) {
						metaDatas.put(key, metaData);
					}
				}
			}
			return metaDatas;
		}
		return metaDatas;
	}

	/**
	 * Get connection pools meta Datas
	 * 
	 * @return Hashtable of connection pools meta Datas
	 */
	public Hashtable<String, DatabaseMetaData> getPoolsString()
	{
		Hashtable<String, DatabaseMetaData> metaDatas = new Hashtable<String, DatabaseMetaData>();
		if (connectionPools != null) {
			Enumeration<String> e = connectionPools.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				ConnectionPool conPool = connectionPools.get(key);
				DatabaseMetaData metaData = conPool.getMetaData();
				if (metaData != null) {
					metaDatas.put(key, metaData);
				}
			}
			return metaDatas;
		}
		return metaDatas;
	}

	/**
	 * get default driver
	 * 
	 * @return DBDriver
	 */
	public DBDriver getDefaultDriver()
	{
		return getDriver(getDefaultDriverName());
	}

	/**
	 * get database driver by driver name
	 * 
	 * @param driverName a given driver name
	 * @return database driver with driver name value
	 */
	public DBDriver getDriver(String driverName)
	{
		DBDriver driver = null;
		if (drivers != null) {
			driver = drivers.get(driverName);
		}
		return driver;
	}

	/**
	 * get default drive name
	 * 
	 * @return String default driver name
	 */
	public String getDefaultDriverName()
	{
		if (defaultDriverName == null) {
			// The preference key "default" takes priority over the
			// "milalin.database.default"/"driver" property. A non-null result is cached for later
			// calls; a null result is looked up again on every call.
			defaultDriverName = readRegister("default");
			if (defaultDriverName == null) {
				defaultDriverName = properties.get("milalin.database.default", "driver");
			}
		}
		return defaultDriverName;
	}

	/**
	 * set default database driver name
	 * 
	 * @param name new default database driver name
	 * @return if succeed return true , otherwise return false.
	 */
	public boolean setDefaultDriverName(String name)
	{
		boolean flag = false;
		// Setting the current default again returns true without writing the preference store. Any
		// other name must match a loaded driver, and the preference write must succeed, before the
		// cached name changes.
		if (defaultDriverName != null && defaultDriverName.equals(name)) {
			flag = true;
		} else {
			DBDriver driver = getDriver(name);
			if (driver != null) {
				flag = writeRegister("default", name);
			}
			if (flag) {
				defaultDriverName = name;
			}
		}
		return flag;
	}

	/*
	 * Set driver database url,user, password
	 */
	public void setDriver(String name, String url, String username, String password)
	{
		properties.set("milalin.database.driver" + "." + name + "." + "url", "value", url);
		properties.set("milalin.database.driver" + "." + name + "." + "user",
				"value", username);
		// Only the password is passed through enCode before it is stored. The url and user are
		// stored as given.
		properties.set("milalin.database.driver" + "." + name + "." + "password",
				"value", MilaLin.getInstance().enCode(password));
	}

	/**
	 * get all database drivers
	 * 
	 * @return Hashtable of all database drivers
	 */
	public Hashtable<String, DBDriver> getDrivers()
	{
		return drivers;
	}

	/**
	 * Load all tables from property
	 */
	public void loadTables(MilaLinProperties xp)
	{
		Vector<String> v = xp.getProperties("milalin.database.table");
		if (v == null) return;
		Enumeration<String> e = v.elements();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			String property = xp.get("milalin.database.table" + "." + name, "property");
			String driverName = xp.get("milalin.database.table" + "." + name, "driver");
			if (driverName == null) {
				// A table with no "driver" attribute of its own uses the default driver. The table
				// is skipped with a level-3 message when no driver name is found, when it has no
				// item list, or when the named driver is not loaded.
				driverName = getDefaultDriverName();
			}
			if (driverName == null) {
				StringBuilder error = new StringBuilder();
				error.append("can't find the driver for table=");
				error.append(name);
				appendMessage(3, error.toString());
				continue;
			}
			Vector<String> vp = xp.getProperties("milalin.database.table" + "." + name + "." + "item");
			if (vp == null) {
				StringBuilder error = new StringBuilder();
				error.append("no table column - ");
				error.append(name);
				appendMessage(3, error.toString());
				continue;
			}
			// table column
			String column;
			DBDriver driver = getDriver(driverName);
			if (driver == null) {
				StringBuilder error = new StringBuilder();
				error.append("the driver=");
				error.append(driverName);
				error.append(" for table=");
				error.append(name);
				error.append(" is not exists!");
				appendMessage(3, error.toString());
				continue;
			}
			Table table = new Table(name, property, driver);
			Enumeration<String> ex = vp.elements();
			while (ex.hasMoreElements()) {
				column = ex.nextElement();
				String columnProperty = xp.get("milalin.database.table" + "." + name + "." + "item" + "."
						+ column, "value");
				// Items without a "value" attribute are left out of the table's columns.
				if (column != null && columnProperty != null) {
					table.addColumn(column, columnProperty);
				}
			}
			// A table name listed twice replaces the earlier Table.
			tables.put(name, table);
			StringBuilder sb = new StringBuilder();
			sb.append("load table:");
			sb.append(name);
			appendMessage(2, sb.toString());
		}
	}

	/**
	 * Release all database pool
	 */
	public void destroy()
	{
		if (connectionPools != null) {
			Enumeration<ConnectionPool> e = connectionPools.elements();
			ConnectionPool connPool;
			while (e.hasMoreElements()) {
				connPool = e.nextElement();
				// Every pool is destroyed before the map is dropped. Afterwards pools, tables and
				// drivers are all null, so getTable and getDriver return null until reset()
				// reloads them.
				connPool.destroy();
			}
			if (connectionPools != null) {
				connectionPools.clear();
			}
			connectionPools = null;
		}
		if (tables != null) {
			tables.clear();
			tables = null;
		}
		if (drivers != null) {
			drivers.clear();
			drivers = null;
		}
		appendMessage(2, "close manager");
	}

	/**
	 * create all loaded Tables
	 * 
	 * @param databaseManager database manager
	 */
	public static String createAllTables(DatabaseManager databaseManager, String characterEncoding, ConsoleMessage cm)
	{
		if (databaseManager == null) return null;
		String msg = null;
		Hashtable<String, Table> tables = databaseManager.getTables();
		if (tables != null) {
			SQLExecuter sqlExecuter = new SQLExecuter(databaseManager, characterEncoding);
			sqlExecuter.setBackgroundMessage(cm);
			Table table;
			// A failure on one table does not stop the others. Only the most recent failure
			// message is kept, and the result is null when every table was created.
			Enumeration<Table> e = tables.elements();
			while (e.hasMoreElements()) {
				table = e.nextElement();
				if (table == null) continue;
				StringBuilder sb = new StringBuilder();
				sb.append("begin create table = ");
				sb.append(table.getName());
				databaseManager.appendMessage(2, sb.toString());
				try {
					sqlExecuter.create(table);
					sb = new StringBuilder();
					sb.append("end create table = ");
					sb.append(table.getName());
					databaseManager.appendMessage(2, sb.toString());
				} catch (Exception ex) {
					msg = new StringBuilder("create table = ").append(ex.toString()).toString();
				}
			}
		} else {
			msg = "No found tables!";
		}
		if (cm != null && msg != null) {
			cm.appendMessage(3, msg, DataUtility.GetCallTrace(1));
		}
		return msg;
	}

	/**
	 * Get attribute vale from register
	 * 
	 * @param attribute attribute name
	 * @return String the attribute value
	 */
	protected String readRegister(String attribute)
	{
		String value = null;
		// The value is read from the system preference node "/milalin/database/IPSAY". A read that
		// throws the listed exceptions is treated as "not set".
		Preferences preferences = Preferences.systemRoot().node("/milalin/database/IPSAY");
		try {
			value = preferences.get(attribute, null);
		} catch (IllegalStateException ise) {
			;
		} catch (NullPointerException npe) {
			;
		}
		return value;
	}

	/**
	 * Write attribute value to register
	 * 
	 * @param attribute attribute name
	 * @param value attribute new value
	 * @return boolean if succed return true, otherwise return false.
	 */
	protected boolean writeRegister(String attribute, String value)
	{
		boolean flag = false;
		Preferences preferences = Preferences.systemRoot().node("/milalin/database/IPSAY");
		try {
			// Preferences.put throws on a null key or value, on an over-long key or value, or on a
			// removed node. Each of these yields false instead of an exception.
			preferences.put(attribute, value);
			flag = true;
		} catch (IllegalArgumentException iae) {
			;
		} catch (NullPointerException npe) {
			;
		} catch (IllegalStateException ise) {
			;
		}
		return flag;
	}

	/**
	 * show all connectionPool & table
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Entries are numbered from 0 and separated by CRLF, and each section ends with its count.
		sb.append("ConnectionPools\r\n--------");
		int i = 0;
		ConnectionPool connPool;
		if (connectionPools != null) {
			Enumeration<ConnectionPool> e = connectionPools.elements();
			while (e.hasMoreElements()) {
				connPool = e.nextElement();
				sb.append(new StringBuilder("\r\n").append(i++).append(":").append(connPool.toString()).toString());
			}
		}
		sb.append(new StringBuilder("\r\nTotal ConnectionPool:").append(i).toString());
		sb.append("\r\nTables\r\n--------");
		Table table;
		i = 0;
		if (tables != null) {
			Enumeration<String> e1;
			String tableName;
			e1 = tables.keys();
			while (e1.hasMoreElements()) {
				tableName = e1.nextElement();
				table = tables.get(tableName);
				sb.append(new StringBuilder("\r\n").append(i++).append(":").append(tableName).append("-")
						.append(table.toString()).toString());
			}
		}
		sb.append(new StringBuilder("\r\nTotal Tables:").append(i).toString());
		return sb.toString();
	}

	/**
	 * append background message
	 * 
	 * @param type message type
	 * @param msg message value
	 */
	private void appendMessage(int type, String msg)
	{
		if (cm != null) {
			// The depth is one more than the direct call in createAllTables (which passes 1),
			// accounting for this helper's own frame.
			cm.appendMessage(type, msg, DataUtility.GetCallTrace(2));
		}
	}
}
