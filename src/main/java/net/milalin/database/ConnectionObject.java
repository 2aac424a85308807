/*
 * Wraps one JDBC Connection with the bookkeeping a pool needs: an in-use flag, a last access time
 * and a use count, which callers set through plain setters. isAvailable is true only when a
 * connection is held, not marked in use and not closed. close shuts the connection, drops it and
 * clears the flag. SQL errors from either check are logged through the MilaLin instance rather
 * than thrown.
 */
package net.milalin.database;

import java.sql.Connection;
import java.sql.SQLException;

import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;

class ConnectionObject
{
	private Connection connection; // Connection
	private boolean inUse; // 使用中旗標
	private long lastAccess; // 上次使用時間
	int useCount;

	public ConnectionObject(Connection connection)
	{
		super();
		setConnection(connection);
	}

	public boolean isAvailable()
	{
		boolean available = false;

		// A null or in-use connection is reported unavailable without querying the driver at all.
		if (connection != null && !isInUse())
		{
			try
			{
				if (!connection.isClosed())
				{
					available = true;
				}
			}
			catch (SQLException e)
			{
				// A failing isClosed check is logged with type 4 and leaves available false, so
				// the connection counts as unusable.
				StringBuilder error = new StringBuilder();
				error.append("SQLException when get SQLConnection is closed!");
				error.append("[connection=");
				error.append(connection);
				error.append("] - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
		}
		return available;
	}

	public void close()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				StringBuilder error = new StringBuilder();
				error.append("SQLException when close SQL connection!");
				error.append("[connection=");
				error.append(connection);
				error.append("] - ");
				if (e != null)
				{
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
			// Nulled even when close throws, so later isAvailable calls on this object return
			// false.
			connection = null;
		}
		inUse = false;
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("Connection=").append(connection)
				.append(",inUse=").append(inUse).append(",lastAccess=").append(
						DataUtility.LongToDateString(lastAccess))
				.append(",useCount=").append(useCount).toString();
	}

	public Connection getConnection()
	{
		return connection;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}

	public long getLastAccess()
	{
		return lastAccess;
	}

	public void setLastAccess(long lastAccess)
	{
		this.lastAccess = lastAccess;
	}

	public int getUseCount()
	{
		return useCount;
	}

	public void setUseCount(int useCount)
	{
		this.useCount = useCount;
	}

	private void appendMessage(int type, String message, int deep)
	{
		MilaLin milalin = MilaLin.getInstance();
		// Messages are silently dropped when no MilaLin instance exists.
		if (milalin != null)
		{
			milalin.appendMessage(type, message, deep + 1);
		}
	}
}
