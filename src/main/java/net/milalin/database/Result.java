package net.milalin.database;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

/**
 * To save SQL query & ResultSet
 */
public class Result
{
	Table table;
	Connection connection;
	Statement statement;
	ResultSet resultSet;
	InputStream inputStream;
	private boolean inputStreamFetched;
	SQLExecuter sqlExecuter;

	/**
	 * initial Result
	 * 
	 * @param sqlExecuter SQLExecuter
	 * @param table Table
	 * @param connection database connection
	 * @param statement database statement
	 * @param resultSet database ResultSet
	 */
	public Result(SQLExecuter sqlExecuter, Table table, Connection connection, Statement statement, ResultSet resultSet)
	{
		this.sqlExecuter = sqlExecuter;
		this.table = table;
		this.connection = connection;
		this.statement = statement;
		this.resultSet = resultSet;
	}

	/**
	 * copy executer, table, connection, statement and result set from another result
	 */
	public void setResult(Result result)
	{
		// The input stream is not copied. Both objects then share one statement and result set, so
		// close() on either releases them for both.
		sqlExecuter = result.getSQLExecuter();
		table = result.getTable();
		connection = result.getConnection();
		statement = result.getStatement();
		resultSet = result.getResultSet();
	}

	/**
	 * get SQL Executer
	 * 
	 * @return SQLExecuter
	 */
	public SQLExecuter getSQLExecuter()
	{
		return sqlExecuter;
	}

	/**
	 * get table
	 * 
	 * @return Table
	 */
	public Table getTable()
	{
		return table;
	}

	/**
	 * Set result set
	 */
	public void setResultSet(ResultSet rs)
	{
		resultSet = rs;
	}

	/**
	 * Set Statement
	 * 
	 * @param statement Statement
	 */
	public void setStatement(Statement statement)
	{
		this.statement = statement;
	}

	/**
	 * get statement
	 * 
	 * @return Statement
	 */
	public Statement getStatement()
	{
		return statement;
	}

	/**
	 * set Connection
	 * 
	 * @param connection Connection
	 */
	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * get connection
	 * 
	 * @return Connection connection
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * set inputStream value
	 * 
	 * @param inputStream binary input stream
	 */
	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	/**
	 * get binary inputStream
	 * 
	 * @return InputStream binary data input stream
	 */
	public InputStream getInputStream()
	{
		// The first call moves the result set forward one row and caches the stream from column 1.
		// Later calls return the cached stream without moving again.
		if (inputStream == null && !inputStreamFetched && resultSet != null) {
			inputStreamFetched = true;
			try {
				if (resultSet.next()) {
					// When the driver's isAutoId() is false, column 1 is read as an Oracle BLOB;
					// otherwise the standard getBinaryStream is used.
					if (table.getDriver() != null && !table.getDriver().isAutoId()) {
						BLOB bCol = ((OracleResultSet) resultSet).getBLOB(1);
						if (bCol != null) {
							inputStream = bCol.getBinaryStream();
						}
					} else {
						inputStream = resultSet.getBinaryStream(1);
					}
				}
			} catch (Exception e) {
				StringBuilder error = new StringBuilder();
				error.append("Exception when get Result InputStream![table=");
				error.append(table.getName());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.appendMessage(4, error.toString(), 1);
			}
		}
		return inputStream;
	}

	/**
	 * get SQL result set
	 * 
	 * @return result set
	 */
	public ResultSet getResultSet()
	{
		// With no result set, the statement's current one is fetched. It stays null when the
		// statement produced an update count.
		if (resultSet == null && statement != null) {
			try {
				resultSet = statement.getResultSet();
			} catch (SQLException e) {
				StringBuilder error = new StringBuilder();
				error.append("SQLException when get statement ResultSet - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.appendMessage(4, error.toString(), 1);
			}
		}
		return resultSet;
	}

	public void appendMessage(int type, String message, int deep)
	{
		if (this.sqlExecuter != null) {
			// deep + 1 adds this method's own frame to the trace depth.
			this.sqlExecuter.backgroundMessage(type, message, deep + 1);
		}
	}

	/**
	 * Clean Up the resource
	 */
	public void close()
	{
		// The stream is closed first because it reads from the result set's current row.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close InputStream! - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.appendMessage(4, error.toString(), 1);
			}
			inputStream = null;
		}
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				StringBuilder error = new StringBuilder();
				error.append("SQLException when close ResultSet - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.appendMessage(4, error.toString(), 1);
			}
			resultSet = null;
		}
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				StringBuilder error = new StringBuilder();
				error.append("SQLException when close statement - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				this.appendMessage(4, error.toString(), 1);
			}
			statement = null;
		}
	}
}
