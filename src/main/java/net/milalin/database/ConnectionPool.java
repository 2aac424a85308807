/*
 * Keeps a lazily built pool of JDBC connections for one DBDriver, hands them out, takes them back,
 * and ages them on a timer. getConnection and getMetaData call getDriverPools, which on first use
 * builds the vector through createPool and fillPool. close decrements a connection's use count or
 * drops it. A javax.swing.Timer, started in the constructor, calls actionPerformed on the
 * event-dispatch thread every getMaxTimeOut() seconds to prune and refill the pool. The driver,
 * the driverPools vector and each entry's in-use flag, use count and last-access time are shared
 * by these paths, which are mostly synchronized on the pool.
 */
package net.milalin.database;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Timer;

import net.milalin.system.MilaLin;

public class ConnectionPool implements ActionListener {
	/**
	 * Set only in initialize, which throws on null, so it is non-null for the life of a
	 * constructed pool; it supplies the size limits, timeout, use-count limit and new connections.
	 */
	private DBDriver driver;

	/**
	 * Null until the first getDriverPools call and null again after destroy; the timer does
	 * nothing while it is null.
	 */
	Vector<ConnectionObject> driverPools;

	/**
	 * Ticks at the same period used as the idle timeout, so stale entries are found only once per
	 * period.
	 */
	Timer m_timer;

	/***
	 * 
	 * @param driver
	 * @throws Exception
	 */
	public ConnectionPool(DBDriver driver) throws Exception {
		// Construction starts the timer at once, but no connection is opened until the first
		// getConnection or getMetaData.
		initialize(driver);
	}

	/**
	 * 
	 * @param driver
	 * @throws Exception
	 */
	private synchronized void initialize(DBDriver driver) throws Exception {
		// Rejecting null here is what lets toString and the timer dereference the driver without
		// checks.
		if (driver == null)
			throw new Exception("JDBCDriver property not found");

		this.driver = driver;

		// Timer delays are in milliseconds, so a timeout of 30 seconds gives 30 * 1000 = 30000 ms
		// between ticks.
		m_timer = new Timer(this.driver.getMaxTimeOut() * 1000, this);
		m_timer.start();
	}

	/**
	 * 
	 * @param driver
	 * @return the new pool, or null if the driver is missing
	 */
	private synchronized Vector<ConnectionObject> createPool(DBDriver driver) {
		Vector<ConnectionObject> driverPools = null;
		// A negative minimum size yields null, so getConnection logs that the pool is null and the
		// next call tries to build it again; a minimum of 0 gives an empty vector that grows on
		// demand.
		if (driver != null && driver.getMinPoolSize() >= 0) {
			driverPools = new Vector<ConnectionObject>();
			fillPool(driverPools, driver.getMinPoolSize());
		} else {
			StringBuilder error = new StringBuilder();
			error.append("driver - ");
			error.append(driver);
			appendMessage(4, error.toString(), 1);
		}
		return driverPools;
	}

	/**
	 * get the database meta data through a pooled connection
	 * 
	 * @return the meta data, or null if it can't be read
	 */
	public DatabaseMetaData getMetaData() {
		DatabaseMetaData databaseMetaData = null;
		// Borrows a pooled connection like any caller and hands it back through close once the
		// metadata object is read.
		Connection con = getConnection();
		if (con != null) {
			try {
				databaseMetaData = con.getMetaData();
			} catch (SQLException e) {
				StringBuilder error = new StringBuilder();
				error.append("SQLException when get SQLConnection meta data![connection=");
				error.append(con);
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}

			close(con);
		}
		return databaseMetaData;
	}

	/**
	 * add driver connections while driver pools is less than size
	 * 
	 * @param driverPools
	 * @param size
	 */
	private synchronized void fillPool(Vector<ConnectionObject> driverPools, int size) {
		if (driverPools == null)
			driverPools = new Vector<ConnectionObject>();

		StringBuilder sb = new StringBuilder();
		sb.append(" system had ");
		sb.append(size);
		sb.append(" pools in driverPools = ");
		sb.append(driverPools);
		appendMessage(2, sb.toString(), 1);

		// Opens connections one at a time until the vector reaches size; the first failure to get
		// a connection ends the loop, leaving the pool short.
		while (driverPools.size() < size) {
			Connection connection = null;

			if (driver != null) {
				sb = new StringBuilder();
				sb.append("get a connection for driver = ");
				sb.append(driver);
				appendMessage(255, sb.toString(), 1);

				try {
					connection = driver.getConnection();
				} catch (Exception e) {
					StringBuilder error = new StringBuilder();
					error.append("Exception when get Driver connection![driver=");
					error.append(driver.getName());
					error.append("] - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					appendMessage(4, error.toString(), 1);
				}
			} else {
				StringBuilder error = new StringBuilder();
				error.append("null driver = ");
				error.append(driver);
				appendMessage(4, error.toString(), 1);
				break;
			}

			if (connection != null) {
				sb = new StringBuilder();
				sb.append("make a connection=");
				sb.append(connection);
				appendMessage(255, sb.toString(), 1);

				int m_MaxConnections = -1;
				ConnectionObject connectionObject = new ConnectionObject(connection);
				sb = new StringBuilder();
				sb.append("make a connection object=");
				sb.append(connectionObject);
				appendMessage(255, sb.toString(), 1);

				// The server's connection limit is asked only when the first connection enters an
				// empty pool; on later additions m_MaxConnections stays -1 and no limit warning is
				// given.
				if (driverPools.size() == 0) {
					DatabaseMetaData md = null;
					try {
						md = connection.getMetaData();
					} catch (SQLException e) {
						StringBuilder error = new StringBuilder();
						error.append("SQLException when get Connection meta data![driver=");
						error.append(driver.getName());
						error.append("] - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						appendMessage(4, error.toString(), 1);
						// A metadata failure closes this connection and ends the fill.
						connectionObject.close();
						return;
					}
					if (md != null) {
						try {
							m_MaxConnections = md.getMaxConnections();
						} catch (SQLException e) {
							StringBuilder error = new StringBuilder();
							error.append("SQLException when get Connection max connections![driver=");
							error.append(driver.getName());
							error.append("] - ");
							if (e != null) {
								error.append(e.getMessage());
							}
							appendMessage(4, error.toString(), 1);
							connectionObject.close();
							return;
						}
					}
				}
				// The limit only warns: with a size of 3 and a reported maximum of 2, all three
				// connections are still added.
				if ((m_MaxConnections > 0) && (size > m_MaxConnections)) {
					sb = new StringBuilder();
					sb.append("Size of pool will exceed safe maximum of ");
					sb.append(m_MaxConnections);
					appendMessage(3, sb.toString(), 1);
				}

				// New entries start idle and freshly touched, so the timer does not treat them as
				// stale until a full timeout has passed.
				connectionObject.setInUse(false);
				touch(connectionObject);
				sb = new StringBuilder();
				sb.append("add a connection object=");
				sb.append(connectionObject);
				appendMessage(255, sb.toString(), 1);

				driverPools.add(connectionObject);
			} else {
				break; // if we didn't get a connection, stop trying to get
			}
		}
	}

	/**
	 * destroy all the driver pools
	 */
	public synchronized void destroy() {
		if (m_timer != null) {
			m_timer.stop();
			m_timer = null;
		}

		if (driverPools != null) {
			Enumeration<ConnectionObject> e = driverPools.elements();
			while (e.hasMoreElements()) {
				ConnectionObject connectionObject = e.nextElement();
				if (connectionObject != null) {
					// close connectionObject
					StringBuilder sb = new StringBuilder();
					sb.append("Close connectionObject-");
					sb.append(connectionObject);
					appendMessage(255, sb.toString(), 1);

					connectionObject.close();
				}
			}
			driverPools.clear();
			driverPools = null;
		}
	}

	/**
	 * get a connection from pool
	 * 
	 * @return the connection, or null if none could be had
	 */
	public synchronized Connection getConnection() {
		Connection connection = null;

		// Going through getDriverPools builds the pool on first use, so this can open the minimum
		// number of connections.
		Vector<ConnectionObject> driverPools = getDriverPools();
		if (driverPools != null) {
			ConnectionObject connectionObject = null;
			Enumeration<ConnectionObject> e = driverPools.elements();
			while (e.hasMoreElements()) {
				ConnectionObject co = e.nextElement();
				if (co != null) {
					if (co.isAvailable()) {
						// A never-used entry is taken at once; otherwise the available entry with
						// the lowest use count below getMaxUseCount wins. With a limit of 5 and
						// counts 3, 1, 0 the 0 is taken; with 3 and 1 the 1 is taken; with 5 and 5
						// none qualify.
						if (co.getUseCount() == 0) {
							// we just picked up a right new one.
							connectionObject = co;
							break;
						} else {
							if (driver != null) {
								// If getMaxUseCount() is 0 or less, no entry with a use count
								// above 0 can pass this test, so only unused entries are reused.
								if (co.getUseCount() < driver.getMaxUseCount()) {
									if (connectionObject == null) {
										connectionObject = co;
									} else {
										if (connectionObject.getUseCount() > co.getUseCount()) {
											connectionObject = co;
										}
									}
								}
							} else {
								StringBuilder error = new StringBuilder();
								error.append("Driver is null - ");
								error.append(driver);
								appendMessage(4, error.toString(), 1);
							}
						}
					}
				}
			}

			if (connectionObject == null || !connectionObject.isAvailable()) {
				if (driver != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("open a connection by driver=");
					sb.append(driver);
					appendMessage(255, sb.toString(), 1);

					int maxsize = driver.getMaxPoolSize();
					boolean isok = false;
					// A maximum pool size of 0 or less means no upper bound; otherwise a new
					// connection is opened only while the pool holds fewer than that many.
					if (maxsize <= 0) {
						isok = true;
					} else {
						if (driverPools.size() < maxsize) {
							isok = true;
						}
					}

					if (isok) {
						// addConnection returns the new entry's index or -1, so a failed open
						// leaves connectionObject null and the caller gets null.
						int i = addConnection();
						if (i >= 0) {
							connectionObject = driverPools.elementAt(i);
						}
					} else {
						StringBuilder error = new StringBuilder();
						error.append("Maximum number of connections exceeded.[");
						error.append(this.toString());
						error.append("]");
						appendMessage(3, error.toString(), 1);
					}
				} else {
					StringBuilder error = new StringBuilder();
					error.append("Driver is null - ");
					error.append(driver);
					appendMessage(4, error.toString(), 1);
				}
			}

			if (connectionObject != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("connect to - ");
				sb.append(connectionObject);
				appendMessage(255, sb.toString(), 1);
				// Marking in use, raising the count and touching happen together so that close and
				// the timer see a consistent entry.
				if (connectionObject.isAvailable()) {
					connectionObject.setInUse(true);
					connectionObject.useCount++;
					touch(connectionObject);
					connection = connectionObject.getConnection();
				} else {
					StringBuilder error = new StringBuilder();
					error.append("connect is not availabel for driver=");
					error.append(this.driver);
					appendMessage(4, error.toString(), 1);
				}
			} else {
				StringBuilder error = new StringBuilder();
				error.append("Can't make a new connection by driver - ");
				error.append(this.driver);
				appendMessage(4, error.toString(), 1);
			}
		} else {
			appendMessage(4, "Database Driver Pool is null", 1);
		}

		return connection;
	}

	/**
	 * put connection back to pool
	 * 
	 * @param con
	 */
	public synchronized void close(Connection con) {
		// Connections are matched by identity, so only a Connection obtained from this pool is
		// found; any other is ignored.
		if ((con != null) && (driverPools != null)) {
			Enumeration<ConnectionObject> e = driverPools.elements();
			while (e.hasMoreElements()) {
				ConnectionObject co = e.nextElement();
				if (co.getConnection() == con) {
					// An entry whose count is already 0 is closed and dropped instead of going
					// negative.
					if (co.getUseCount() > 0) {
						co.useCount--;
					} else {
						removeFromPool(co);
					}
					// With a limit of 5 and a count dropping from 1 to 0, the entry becomes idle
					// again; when the limit is 0 or less the flag stays set until the timer resets
					// it.
					if (driver.getMaxUseCount() > 0 && co.useCount < driver.getMaxUseCount()) {
						co.setInUse(false);
					}
				}
			}
		}
	}

	/**
	 * writes the pool out as a message
	 */
	public void printPool() {
		// Lists each entry as index=entry on its own line.
		StringBuffer sb = new StringBuffer();
		sb.append("--ConnectionPool--\r\n");
		if (driverPools != null) {
			int i = 0;
			Enumeration<ConnectionObject> e = driverPools.elements();
			while (e.hasMoreElements()) {
				ConnectionObject co = e.nextElement();
				sb.append((i++) + "=" + co + "\r\n");
			}
		}
		appendMessage(2, sb.toString(), 1);
	}

	/**
	 * close the connection and remove it from pool
	 * 
	 * @param connectionObject
	 */
	private synchronized void removeFromPool(ConnectionObject connectionObject) {
		// Closes the raw Connection directly and removes the entry even when the close throws; an
		// entry holding a null connection is left in the pool.
		if ((connectionObject != null) && (connectionObject.getConnection() != null)) {
			try {
				connectionObject.getConnection().close();
			} catch (SQLException e) {
				StringBuilder error = new StringBuilder();
				error.append("SQLException when close connection - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
			driverPools.remove(connectionObject);
		}
	}

	/**
	 * close the connection at index and remove it from pool
	 * 
	 * @param index
	 */
	private synchronized void removeFromPool(int index) {
		// Out-of-range indexes are ignored; the slot is removed even if it holds null.
		if (driverPools != null && index < driverPools.size()) {
			ConnectionObject connectionObject = driverPools.elementAt(index);

			if (connectionObject != null) {
				// close connectionObject
				StringBuilder sb = new StringBuilder();
				sb.append("Close connectionObject - ");
				sb.append(connectionObject);
				appendMessage(255, sb.toString(), 1);

				connectionObject.close();
			}
			driverPools.remove(index);
		}
	}

	/**
	 * add one connection to pool
	 * 
	 * @return index of the new connection, or -1 if none was added
	 */
	private int addConnection() {
		int index = -1;
		Vector<ConnectionObject> driverPools = getDriverPools();
		if (driverPools != null) {
			// The target is one more than the current size, so fillPool opens at most one
			// connection. With 2 entries the target is 3; if the vector reaches 3, the new entry's
			// index is 2, otherwise -1 is returned.
			int size = driverPools.size() + 1;
			fillPool(driverPools, size);
			if (size == driverPools.size()) {
				index = size - 1;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("driver pools size = ");
			sb.append(index);
			appendMessage(255, sb.toString(), 1);
		}
		return index;
	}

	/**
	 * finds connections which are stale and closes them out if we aren't at the minimum
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		// Until the pool is built, or after destroy, each tick returns here.
		if (driverPools == null) {
			return;
		}

		long now = System.currentTimeMillis();
		// Walking from the end means removing index i does not shift the entries still to be
		// visited.
		for (int i = driverPools.size() - 1; i >= 0; i--) {

			ConnectionObject connectionObject = driverPools.get(i);

			// Idle entries that are no longer available are dropped first so the age check below
			// never sees them.
			if (!connectionObject.isInUse()) {
				if (!connectionObject.isAvailable()) {
					appendMessage(2, "Connection closed unexpectedly", 1);
					removeFromPool(i);
					continue;
				}
			}

			if (!connectionObject.isInUse()) {
				// If time limit is set, check in-use time.
				if (driver.getMaxTimeOut() > 0) {
					// An idle entry is dropped only when its position is at or above the minimum
					// size. With a minimum of 2 and a timeout of 30 s, an entry at index 3 idle
					// for 45 s goes, while one at index 1 stays. Because ticks come every 30 s, an
					// entry can sit idle almost 60 s before it is seen.
					if ((now - connectionObject.getLastAccess()) > (driver.getMaxTimeOut() * 1000)) {
						// If we're above min, remove connection from pool
						if (i >= driver.getMinPoolSize()) {
							removeFromPool(i);
						}
					}
				}
			} else {
				// If time limit is set, release connections held too long.
				if (driver.getMaxTimeOut() > 0) {
					// A connection left in use with a use count of 0, after its callers have
					// closed it, is returned to idle once the timeout has passed.
					if (connectionObject.getUseCount() == 0
							&& (now - connectionObject.getLastAccess()) > (driver.getMaxTimeOut() * 1000)) {
						// This also clears in-use entries left behind when close ran with a
						// use-count limit of 0 or less.
						connectionObject.setInUse(false);
						connectionObject.setUseCount(0);
					}
				}
			}
		}
		// After pruning, the pool is topped back up to the minimum through fillPool.
		if (driverPools != null && driverPools.size() < driver.getMinPoolSize()) {
			fillPool(driverPools, driver.getMinPoolSize());
		}
	}

	/**
	 * @return the driver
	 */
	public DBDriver getDriver() {
		return driver;
	}

	/**
	 * 
	 * @param connectionObject
	 */
	private void touch(ConnectionObject connectionObject) {
		// The last-access time set here is what actionPerformed measures the timeout against.
		if (connectionObject != null) {
			connectionObject.setLastAccess(System.currentTimeMillis());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ConnectionPool:");

		sb.append("\r\n\tDriver=");
		// The driver was checked non-null at construction, so this cannot fail on a constructed
		// pool.
		sb.append(this.driver.toString());

		sb.append("\r\n\tUser=");
		sb.append(this.driver.getUser());

		sb.append("\r\n\tPool Size=");
		sb.append(this.driver.getMinPoolSize());

		sb.append("\r\n\tPool Max Size=");
		sb.append(this.driver.getMaxPoolSize());

		sb.append("\r\n\tMax Connection User Count=");
		sb.append(this.driver.getMaxUseCount());

		sb.append("\r\n\tMax Connection Timeout=");
		sb.append(this.driver.getMaxTimeOut());
		sb.append("s");

		sb.append("\r\n\tPool:");
		sb.append("\r\n\t{");
		if (driverPools != null) {
			for (int i = 0; i < driverPools.size(); i++) {
				ConnectionObject connectionObject = driverPools.get(i);
				sb.append("\r\n\t\t" + i + ":" + connectionObject.toString());
			}
		}
		sb.append("\r\n\t}");

		return sb.toString();
	}

	/**
	 * @return the driverPools
	 */
	public Vector<ConnectionObject> getDriverPools() {
		// Lazily builds the pool, so a caller that reads it may open the minimum number of
		// connections.
		if (driverPools == null) {
			driverPools = createPool(this.driver);
		}

		return driverPools;
	}

	/**
	 * @param driverPools
	 *            the driverPools to set
	 */
	public void setDriverPools(Vector<ConnectionObject> driverPools) {
		// Replacing the vector with null makes the next getDriverPools call build a fresh pool.
		this.driverPools = driverPools;
	}

	/**
	 * 
	 * @param type
	 * @param message
	 * @param deep
	 */
	private void appendMessage(int type, String message, int deep) {
		// Messages are dropped when no MilaLin instance exists.
		MilaLin milalin = MilaLin.getInstance();
		if (milalin != null) {
			milalin.appendMessage(type, message, deep + 1);
		}
	}
}
