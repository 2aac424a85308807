/*
 * Runs SQL for Table descriptions through pooled JDBC connections. The get, add, set and delete
 * families build SELECT, INSERT, UPDATE and DELETE text from a Table's command words, its column
 * definitions and a Condition, then pass it to executeQuery, executeUpdate or execute. Each of
 * those borrows a connection through getConnection (driver name to ConnectionPool via the
 * DatabaseManager), binds string values in getStatementReady, and gives the connection back
 * through closeConnection, which commits first when auto-commit is off. Query rows become
 * StringHash maps of column name to text in getInfos and readRecord, or in getBytesInfos on the
 * byte path, while _executeQuery returns a Result wrapping the statement and rows, which
 * executeQuery and blobToFile close. Most methods catch JDBC and I/O failures, log them to the
 * optional ConsoleMessage, and report them as false or null instead of throwing.
 */
package net.milalin.database;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import net.milalin.system.ConsoleMessage;
import net.milalin.system.Message;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

/**
 * Holds no connection between calls; each operation borrows one for its own duration. The manager,
 * the encoding and the two message sinks are the only shared state, set by the constructor or by
 * the setters at the end.
 */
public class SQLExecuter {

	/**
	 * Null when the constructor got no manager, or after close(); getConnectionPool then logs and
	 * returns null, so every database call ends with false or null.
	 */
	DatabaseManager databaseManager = null;
	static final int MAXCMDLEN = 8192;

	public static final String IDSEP = "#";
	public static final char IDSEPCHAR = '#';

	/**
	 * Charset used to turn bound strings into bytes when the driver reports isStringToBytes; when
	 * null, getStatementReady uses the platform default.
	 */
	String characterEncoding;
	/**
	 * Optional log sink; while it is null, backgroundMessage drops every message, including the
	 * echo of each SQL statement.
	 */
	ConsoleMessage backgroundMessage;
	Message foregroundMessage;

	public SQLExecuter(DatabaseManager databaseManager, String characterEncoding) {
		if(databaseManager==null){
			backgroundMessage(3,"Database Manager error.");
			return;
		}
		this.databaseManager = databaseManager;
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Runs the table's CREATE text with execute. For a driver that is not auto-id and a table with
	 * a primary column, it also creates a sequence named after that column, which add later reads
	 * with NEXTVAL.
	 */
	public boolean create(Table table) {
		String cmd = table.getCreateCommand();
		boolean flag = execute(table, cmd);
		// drivers without auto id get a sequence for the primary key
		if (table.getDriver() != null && !table.getDriver().isAutoId() && table.primary != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(table.getCommand("CREATE"));
			sb.append(" SEQUENCE ");
			sb.append(table.primary);
			// For primary column ID this yields the table's CREATE word followed by " SEQUENCE ID
			// NOCYCLE START WITH 1".
			sb.append(" NOCYCLE START WITH 1");
			flag = execute(table, sb.toString());
		}
		return flag;
	}

	/**
	 * Only drops the manager reference, since no connection is held here to close.
	 */
	public void close(){
		if(databaseManager!=null){
			databaseManager = null;
		}
	}

	/**
	 * The Table builds the whole query text from the condition, and the query then runs as a live
	 * Result.
	 */
	public Result _get(Table table, Condition condition) {
		return _get(table, table.getCommand(condition), condition);
	}

	/**
	 * With a condition, its bound values fill the ? placeholders; without one, the text runs with
	 * no bindings.
	 */
	public Result _get(Table table, String command, Condition condition) {
		if (condition != null) {
			return _executeQuery(table, command, condition.values);
		}
		return _executeQuery(table, command);
	}

	/**
	 * Join query across tbs. The condition must be non-null, because its values are read directly.
	 */
	public Result _get(Table table, Table[] tbs, Condition condition) {
		String cmd = table.getCommand(tbs, condition);
		return _executeQuery(table, cmd, condition.values);
	}

	public StringHash get(Table table, String idName, String id) {
		return get(table, idName, id, null, false);
	}

	/**
	 * Single-row lookup on one column. It returns null when idName, id or table is null, or when
	 * no row matches. The condition is limited to one row and ordered by idName. A null
	 * selectColumns goes to setSelect unchanged.
	 */
	public StringHash get(Table table, String idName, String id, String selectColumns, boolean isByte) {
		if (idName == null || id == null || table == null)
			return null;
		StringHash info = new StringHash();
		info.put(idName, id);
		Condition condition = table.infoToCondition(info);
		condition.order = idName;
		condition.setCount(1);
		condition.setSelect(selectColumns);
		Object[] obs = executeQuery(table, table.getCommand(null, condition), condition.values, condition.skip,
				condition.getCount(), isByte);
		if (obs != null && obs.length > 0) {
			return (StringHash) obs[0];
		}
		return null;
	}

	public Object[] get(Table table, Condition condition) {
		return get(table, condition, false);
	}

	public Object[] get(Table table, Condition condition, boolean isByte) {
		return get(table, table.getCommand(condition), condition, isByte);
	}

	/**
	 * Without a condition the command runs with no bindings, no skip and a count of 0, which the
	 * row readers treat as no limit.
	 */
	public Object[] get(Table table, String command, Condition condition, boolean isByte) {
		if (condition != null) {
			return executeQuery(table, command, condition.getValues(), condition.getSkip(), condition.getCount(),
					isByte);
		}
		return executeQuery(table, command, null, 0, 0, isByte);
	}

	/**
	 * Wraps the single joined table in the array form.
	 */
	public Object[] get(Table table, Table tb, Condition condition) {
		Table[] tbs = new Table[1];
		tbs[0] = tb;
		return get(table, tbs, condition);
	}

	/**
	 * Returns null when table is null. The condition must be non-null.
	 */
	public Object[] get(Table table, Table[] tbs, Condition condition) {
		Object[] obs = null;
		if (table != null) {
			String cmd = null;
			cmd = table.getCommand(tbs, condition);
			obs = executeQuery(table, cmd, condition.getValues(), condition.getSkip(), condition.getCount());
		}
		return obs;
	}

	/**
	 * The Table builds the command from the raw tableString plus the condition. Returns null for a
	 * null table.
	 */
	public Object[] get(Table table, String tableString, Condition condition) {
		Object[] obs = null;
		if (table != null) {
			String cmd = null;
			cmd = table.getConditionCommand(tableString, condition);
			obs = executeQuery(table, cmd, condition.getValues(), condition.skip, condition.count);
		}
		return obs;
	}

	/**
	 * Makes sure the target file's parent directory exists, creating it with mkdirs. If that
	 * creation fails, no database read happens and false is returned.
	 */
	public boolean blobToFile(Table table, String fname, String idName, String id, String blobName) {
		boolean flag = false;
		File file = new File(fname);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			flag = parent.mkdirs();
		} else {
			flag = true;
		}
		if (flag) {
			flag = blobToFile(table, file, idName, id, blobName);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(table.getName());
			sb.append(": Blob To File,make dir=");
			sb.append(parent.getPath());
			sb.append(" error!");
			backgroundMessage(3, sb.toString());
		}
		return flag;
	}

	/**
	 * Opens the file before touching the database, then reads the single blob column of the row
	 * whose idName equals id and copies its stream into the file. The input stream, the Result and
	 * the file stream are closed in separate steps, so one failed close does not skip the others.
	 */
	public boolean blobToFile(Table table, File file, String idName, String id, String blobName) {
		boolean flag = false;
		StringBuilder error;
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
		} catch (IOException e) {
			error = new StringBuilder();
			error.append("IOException when construct FileOutputStream[table=");
			error.append(table.getName());
			error.append(", file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			backgroundMessage(4, error.toString());
		}
		if (fout != null) {
			// Returns null when idName, id or blobName is null. In that case nothing is copied and
			// the empty file is only closed.
			Result result = _executeQuery(table, idName, id, blobName);
			if (result != null) {
				InputStream ins = result.getInputStream();
				if (ins != null) {
					try {
						FileUtility.CopyStream(ins, fout, false);
						flag = true;
					} catch (IOException e) {
						error = new StringBuilder();
						error.append("IOException when copy stream from database to file![table=");
						error.append(table.getName());
						error.append(", file=");
						error.append(file.getAbsolutePath());
						error.append("] - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						backgroundMessage(4, error.toString());
					}
					try {
						ins.close();
					} catch (IOException e) {
						error = new StringBuilder();
						error.append("IOException when close database InputStream![table=");
						error.append(table.getName());
						error.append("] - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						backgroundMessage(4, error.toString());
					}
				}
				result.close();
			}
			try {
				fout.close();
				flag = true;
			} catch (IOException e) {
				error = new StringBuilder();
				error.append("IOException when close file OutputStream![file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
		}
		return flag;
	}

	/**
	 * Inserts info, then finds the new row's key. It queries rows equal to the values left in a
	 * copy of info, selects only primaryKey, sorts descending and takes one row, so the largest
	 * matching key is returned. add has already removed from info the columns it left out of the
	 * insert. Returns null when the insert fails or nothing matches.
	 */
	public String add(Table table, StringHash info, String primaryKey) {
		if (add(table, info)) {
			StringHash myinfo = info.getCopy();
			Condition condition = table.infoToCondition(myinfo);
			condition.setCount(1);
			condition.setSelect(primaryKey);
			condition.setOrder(condition.getSelect());
			condition.setDesc(true);
			Object[] obs = executeQuery(table, table.getCommand(condition), condition.getValues(), condition.skip,
					condition.count);
			if (obs != null && obs.length > 0) {
				return ((StringHash) obs[0]).get(primaryKey);
			}
		}
		return null;
	}

	/**
	 * Builds an INSERT over the table's declared columns, not over info's keys, so keys that are
	 * not columns are ignored. A column with no value in info takes the quoted text after DEFAULT
	 * in its definition, or an empty string when the definition says NOT NULL. Otherwise the
	 * column is removed from info and left out of the insert. Returns false for null info or when
	 * no column ends up with a value.
	 */
	public boolean add(Table table, StringHash info) {
		boolean flag = false;
		if (info == null)
			return flag;
		StringBuffer key = null;
		StringBuffer value = null;
		String nvalue = null;
		Vector<String> values = new Vector<String>();
		Properties properties = table.getColumns();
		String type;
		if (properties != null) {
			Enumeration<?> e = properties.propertyNames();
			while (e.hasMoreElements()) {
				String column = (String) e.nextElement();
				nvalue = info.get(column);
				if (nvalue == null || nvalue.isEmpty()) {
					type = properties.getProperty(column);
					if (type != null) {
						// take the value from "DEFAULT '...'" in the column definition
						int loc = type.indexOf("DEFAULT");
						if (loc > 0) {
							String sub = type.substring(loc + 9);
							nvalue = sub.substring(0, sub.indexOf("'"));
						} else if (type.contains("NOT NULL")) {
							nvalue = "";
						}
					}
				}
				if (nvalue == null) {
					info.remove(column);
					continue;
				}
				if (key == null) {
					key = new StringBuffer();
				} else {
					key.append(",");
				}
				key.append(column);
				if (value == null) {
					value = new StringBuffer();
				} else {
					value.append(",");
				}
				// values with quotes or backslashes are bound as parameters
				if (DataUtility.IsNormalPrintString(nvalue) && nvalue.indexOf('\'') < 0 && nvalue.indexOf('\\') < 0) {
					value.append("'" + nvalue + "'");
				} else {
					values.add(nvalue);
					value.append("?");
				}
			}
		}
		if (key != null && value != null) {
			// Drivers that are not auto-id generate no key, so the primary column is filled from
			// the sequence that create made, as ",ID" in the column list and ",ID.NEXTVAL" in the
			// values. It is appended after every placeholder, so parameter positions stay the
			// same.
			if (table.getDriver() != null && !table.getDriver().isAutoId() && table.primary != null) {
				key.append(",");
				key.append(table.primary);
				value.append(",");
				value.append(table.primary);
				value.append(".NEXTVAL");
			}
			// The resulting shape is the INSERT word, the table name, "(a,b)", the INSERTVALUE
			// word, then "('x',?)", with both words taken from the table's command map.
			StringBuffer cmdsb = new StringBuffer();
			cmdsb.append(table.getCommand("INSERT"));
			cmdsb.append(" ");
			cmdsb.append(table.getName());
			cmdsb.append(" ");
			cmdsb.append("(");
			cmdsb.append(key.toString());
			cmdsb.append(")");
			cmdsb.append(" ");
			cmdsb.append(table.getCommand("INSERTVALUE"));
			cmdsb.append(" ");
			cmdsb.append("(");
			cmdsb.append(value.toString());
			cmdsb.append(")");
			return executeUpdate(table, cmdsb.toString(), values);
		}
		return false;
	}

	/**
	 * Updates the row whose primaryKey equals id. An id of 0, like any null argument, returns
	 * false and runs no SQL.
	 */
	public boolean set(Table table, StringHash info, String primaryKey, long id) {
		if (table != null && info != null && primaryKey != null && id != 0) {
			Condition condition = new Condition();
			condition.add(primaryKey, id);
			return set(table, info, condition);
		} else {
			return false;
		}
	}

	/**
	 * Builds SET assignments from the declared columns that have a non-null value in info, so
	 * columns absent from info stay untouched. An empty value for a column whose type contains
	 * INT, FLOAT or DOUBLE is replaced by its quoted DEFAULT, parsed the same way as in add; with
	 * no default it is written as ''. When no column qualifies, nothing runs and true is returned.
	 */
	public boolean set(Table table, StringHash info, Condition condition) {
		boolean flag = false;
		StringBuffer key = null;
		String nvalue = null;
		Vector<String> values = new Vector<String>();
		Properties properties = table.getColumns();
		String type;
		if (properties != null) {
			Enumeration<?> e = properties.propertyNames();
			while (e.hasMoreElements()) {
				String column = (String) e.nextElement();
				nvalue = info.get(column);
				if (nvalue != null) {
					if (nvalue.isEmpty()) {
						type = properties.getProperty(column);
						if (type != null
								&& (type.contains("INT") || type.contains("FLOAT") || type.contains("DOUBLE"))) {
							int loc = type.indexOf("DEFAULT");
							if (loc > 0) {
								String sub = type.substring(loc + 9);
								nvalue = sub.substring(0, sub.indexOf("'"));
							}
						}
					}
					if (key == null) {
						key = new StringBuffer();
					} else {
						key.append(",");
					}
					// values with quotes or backslashes are bound as parameters
					if (DataUtility.IsNormalPrintString(nvalue) && nvalue.indexOf('\'') < 0 && nvalue.indexOf('\\') < 0) {
						key.append(column);
						key.append("='");
						key.append(nvalue);
						key.append("'");
						continue;
					} else {
						values.add(nvalue);
						key.append(column);
						key.append("=?");
					}
				}
			}
		}
		if (key != null) {
			StringBuffer cmd = new StringBuffer();
			cmd.append(table.getCommand("UPDATE") + " ");
			cmd.append(table.getName() + " ");
			cmd.append(table.getCommand("SET") + " ");
			cmd.append(key.toString());
			// A condition with no command produces no WHERE clause, so the update applies to every
			// row.
			if (condition.getCommand() != null) {
				cmd.append(" ");
				cmd.append(table.getCommand("WHERE"));
				cmd.append(" ");
				cmd.append(condition.getCommand());
			}
			// Condition values are appended after the SET values because the WHERE placeholders
			// come after the SET placeholders in the text. In the other order they would bind to
			// the wrong columns. The condition must be non-null.
			for (int i = 0; i < condition.getValues().size(); i++) {
				values.add(condition.getValues().get(i));
			}
			flag = executeUpdate(table, cmd.toString(), values);
		} else {
			flag = true;
		}
		return flag;
	}

	public boolean fileToBlob(Table table, String idName, String id, String blobName, String fname) {
		return fileToBlob(table, idName, id, blobName, new File(fname));
	}

	/**
	 * Streams the file into the blob column of the row whose idName equals id, passing the file
	 * length, cast to int, as the stream length. The file is opened before any database work and
	 * closed afterwards whatever setBinary returned.
	 */
	public boolean fileToBlob(Table table, String idName, String id, String blobName, File file) {
		boolean flag = false;
		StringBuilder error;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
		} catch (IOException e) {
			error = new StringBuilder();
			error.append("IOException when construct FileInputStream![table=");
			error.append(table.getName());
			error.append(", file=");
			error.append(file.getAbsolutePath());
			error.append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			backgroundMessage(4, error.toString());
		}

		if (fin != null) {
			flag = setBinary(table, idName, id, blobName, fin, (int) file.length());
			try {
				fin.close();
			} catch (IOException e) {
				error = new StringBuilder();
				error.append("IOException when close FileInputStream![table=");
				error.append(table.getName());
				error.append(", file=");
				error.append(file.getAbsolutePath());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
		}
		return flag;
	}

	/**
	 * Returns false at once for a null idName. For a driver that is not auto-id, it builds two
	 * statements for the row: an UPDATE that sets the column to empty_blob(), and a SELECT of that
	 * column FOR UPDATE. It hands both, with the stream, to OracleTable.setBlob on a connection it
	 * borrows and returns itself. Other drivers get one UPDATE that sets the column to ? with the
	 * WHERE clause, run by setBin.
	 */
	public boolean setBinary(Table table, String idName, String id, String blobName, InputStream xin, long length) {
		boolean flag = false;
		StringBuffer cmd = null;
		if (idName == null)
			return flag;
		Condition condition = new Condition();
		condition.add(idName, id);
		cmd = new StringBuffer();
		if (table.getDriver() != null && !table.getDriver().isAutoId()) {
			cmd.append(table.getCommand("SELECT") + " ");
			cmd.append(blobName + " ");
			cmd.append(table.getCommand("FROM") + " ");
			cmd.append(table.getName() + " ");
			if (condition.getCommand() != null) {
				cmd.append(" ");
				cmd.append(table.getCommand("WHERE"));
				cmd.append(" ");
				cmd.append(condition.getCommand());
			}
			cmd.append(" FOR UPDATE");
			StringBuffer cmd1 = new StringBuffer();
			cmd1.append(table.getCommand("UPDATE") + " ");
			cmd1.append(table.getName() + " ");
			cmd1.append(table.getCommand("SET") + " ");
			cmd1.append(blobName + "=empty_blob()" + " ");
			if (condition.getCommand() != null) {
				cmd1.append(" ");
				cmd1.append(table.getCommand("WHERE"));
				cmd1.append(" ");
				cmd1.append(condition.getCommand());
			}
			OracleTable ot = new OracleTable(getBackgroundMessage());
			Connection con = getConnection(table);
			if (con == null) {
				return false;
			} else {
				flag = ot.setBlob(con, cmd1.toString(), cmd.toString(), null, xin, length);
				closeConnection(table, con);
			}
		} else {
			cmd.append(table.getCommand("UPDATE") + " ");
			cmd.append(table.getName() + " ");
			cmd.append(table.getCommand("SET") + " ");
			cmd.append(blobName + "=?" + " ");
			if (condition.getCommand() != null) {
				cmd.append(" ");
				cmd.append(table.getCommand("WHERE"));
				cmd.append(" ");
				cmd.append(condition.getCommand());
			}
			flag = setBin(table, cmd.toString(), condition.getValues(), xin, length, null);
		}
		return flag;
	}

	/**
	 * Same two paths as the stream form, but with a byte array. This form passes bin with a null
	 * stream, and it also logs both statements on the OracleTable path.
	 */
	public boolean setBinary(Table table, String idName, String id, String blobName, byte bin[]) {
		boolean flag = false;
		StringBuffer cmd = null;
		if (idName == null) {
			return flag;
		}
		Condition condition = new Condition();
		condition.add(idName, id);
		cmd = new StringBuffer();
		if (table.getDriver() != null && !table.getDriver().isAutoId()) {
			cmd.append(table.getCommand("SELECT") + " ");
			cmd.append(blobName + " ");
			cmd.append(table.getCommand("FROM") + " ");
			cmd.append(table.getName() + " ");
			if (condition.getCommand() != null) {
				cmd.append(" ");
				cmd.append(table.getCommand("WHERE"));
				cmd.append(" ");
				cmd.append(condition.getCommand());
			}
			cmd.append(" FOR UPDATE");
			StringBuffer cmd1 = new StringBuffer();
			cmd1.append(table.getCommand("UPDATE") + " ");
			cmd1.append(table.getName() + " ");
			cmd1.append(table.getCommand("SET") + " ");
			cmd1.append(blobName + "=empty_blob()" + " ");
			if (condition.getCommand() != null) {
				cmd1.append(" ");
				cmd1.append(table.getCommand("WHERE"));
				cmd1.append(" ");
				cmd1.append(condition.getCommand());
			}
			backgroundMessage(2, cmd1.toString());
			OracleTable ot = new OracleTable(getBackgroundMessage());
			backgroundMessage(2, cmd.toString());
			Connection con = getConnection(table);
			if (con == null) {
				return false;
			} else {
				flag = ot.setBlob(con, cmd1.toString(), cmd.toString(), bin, null, 0L);
				closeConnection(table, con);
			}
		} else {
			cmd.append(table.getCommand("UPDATE") + " ");
			cmd.append(table.getName() + " ");
			cmd.append(table.getCommand("SET") + " ");
			cmd.append(blobName + "=?" + " ");
			if (condition.getCommand() != null) {
				cmd.append(" ");
				cmd.append(table.getCommand("WHERE"));
				cmd.append(" ");
				cmd.append(condition.getCommand());
			}
			flag = setBin(table, cmd.toString(), condition.getValues(), null, 0L, bin);
		}
		return flag;
	}

	/**
	 * Shared by both setBinary forms for drivers that take the blob as a parameter. The stream is
	 * used only when it is non-null and length is positive; otherwise bin is bound with setBytes.
	 * The statement and the connection are released whether or not the update succeeds.
	 */
	private boolean setBin(Table table, String cmd, Vector<String> values, InputStream xin, long length, byte bin[]) {
		boolean flag = false;
		Connection con = getConnection(table);
		if (con == null)
			return false;
		PreparedStatement pstmt = null;
		StringBuilder error;
		backgroundMessage(2, cmd);
		try {
			// parameter 1 is the binary value, the condition values follow it
			pstmt = getStatementReady(table, con, cmd, values, 1, true);
		} catch (Exception e) {
			error = new StringBuilder();
			error.append("Exception when get PreparedStatement![table=");
			error.append(table.getName());
			error.append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			backgroundMessage(4, error.toString());
		}

		if (pstmt != null) {
			try {
				if (xin != null && length > 0) {
					BufferedInputStream bis = new BufferedInputStream(xin);
					// This is the int-length overload of setBinaryStream, so length is narrowed to
					// int.
					pstmt.setBinaryStream(1, bis, (int) length);
				} else {
					pstmt.setBytes(1, bin);
				}
				pstmt.executeUpdate();
				flag = true;
			} catch (Exception e) {
				error = new StringBuilder();
				error.append("Exception when set database bin![table=");
				error.append(table.getName());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
			try {
				pstmt.close();
			} catch (SQLException e) {
				error = new StringBuilder();
				error.append("SQLException when close PreparedStatement[");
				error.append(table.getName());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
		}
		closeConnection(table, con);
		return flag;
	}

	/**
	 * Builds the table's DELETE word, the table name and, when the condition has a command, a
	 * WHERE clause, then runs it with the condition's values. A condition without a command
	 * produces no WHERE, so every row is deleted. The condition must be non-null.
	 */
	public boolean delete(Table table, Condition condition) {
		StringBuffer cmd = new StringBuffer();
		cmd.append(table.getCommand("DELETE") + " ");
		cmd.append(table.getName() + " ");
		if (condition.getCommand() != null) {
			cmd.append(" ");
			cmd.append(table.getCommand("WHERE"));
			cmd.append(" ");
			cmd.append(condition.getCommand());
		}
		return executeUpdate(table, cmd.toString(), condition.getValues());
	}

	/**
	 * Each entry of info becomes a term of the condition through infoToCondition.
	 */
	public boolean delete(Table table, StringHash info) {
		return delete(table, table.infoToCondition(info));
	}

	/**
	 * Deletes the rows whose idName equals id. Unlike set, an id of 0 is not rejected here.
	 */
	public boolean delete(Table table, String idName, long id) {
		Condition condition = new Condition();
		condition.add(idName, id);
		return delete(table, condition);
	}

	/**
	 * Asks the JDBC DatabaseMetaData for tables whose name matches the table's name, in any
	 * catalog and schema. It returns true when at least one row comes back; errors are logged and
	 * give false.
	 */
	public boolean exists(Table table) {
		boolean flag = false;
		if (table != null) {
			Connection con = getConnection(table);
			if (con != null) {
				ResultSet rs = null;
				StringBuilder error;
				try {
					rs = con.getMetaData().getTables(null, null, table.getName(), null);
				} catch (SQLException e) {
					error = new StringBuilder();
					error.append("SQLException when get meta data table![table=");
					error.append(table.getName());
					error.append("] - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					// Calls the three-argument form directly, one call level shallower than the
					// private wrapper, so it passes depth 1 where the wrapper passes 2.
					backgroundMessage(4, error.toString(), 1);
				}
				try {
					if (rs != null) {
						if (rs.next()) {
							flag = true;
						}
					}
				} catch (SQLException e) {
					error = new StringBuilder();
					error.append("SQLException when get ResultSet next![table=");
					error.append(table.getName());
					error.append("] - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					backgroundMessage(4, error.toString(), 1);
				}
				closeConnection(table, con);
			}
		}
		return flag;
	}

	/**
	 * Resolves a pool by driver name from the manager. Returns null after close() or when no
	 * manager was given.
	 */
	public ConnectionPool getConnectionPool(String driverName) {
		ConnectionPool pool = null;
		if(databaseManager!=null){
			pool = databaseManager.getConnectionPool(driverName);
		}else{
			backgroundMessage(3, "databaseManager is null.");
		}
		return pool;
	}

	/**
	 * Looks up the pool named by the table's driver. It logs and returns null when the driver or
	 * its name is missing, and returns null without logging for a null table.
	 */
	public ConnectionPool getConnectionPool(Table table) {

		ConnectionPool pool = null;
		if (table != null) {
			DBDriver driver = table.getDriver();
			if (driver != null) {
				String name = driver.getName();
				if (name != null) {
					pool = this.getConnectionPool(name);
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("the table - ");
					sb.append(table.getName());
					sb.append(" - the driver is null");
					backgroundMessage(3, sb.toString());
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("the table - ");
				sb.append(table.getName());
				sb.append(" - can't fund the driver.");
				backgroundMessage(3, sb.toString());
			}
		}
		return pool;
	}

	/**
	 * Borrows a connection from the table's pool; the callers here hand it back through
	 * closeConnection. Each failure along the way is logged and gives null.
	 */
	public Connection getConnection(Table table) {
		Connection connection = null;
		if (table != null) {
			ConnectionPool connectionPool = this.getConnectionPool(table);
			if (connectionPool != null) {
				connection = connectionPool.getConnection();
				if (connection == null) {
					StringBuilder sb = new StringBuilder();
					sb.append("Database connection is null for connectionPool=");
					sb.append(connectionPool.toString());
					backgroundMessage(3, sb.toString());
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("connectionPool is null for table=");
				sb.append(table.toString());
				backgroundMessage(3, sb.toString());
			}
		} else {
			backgroundMessage(3, "table is null!");
		}

		return connection;
	}

	/**
	 * Commits first when auto-commit is off, which is the state _executeQuery leaves connections
	 * in, so pending work is committed before the connection goes back. The pool is looked up
	 * again from the table. When none is found, the connection is closed outright instead of
	 * returned.
	 */
	public void closeConnection(Table table, Connection con) {
		StringBuilder error;
		if (con != null) {
			try {
				if (con.getAutoCommit() == false) {
					con.commit();
				}
			} catch (SQLException e) {
				error = new StringBuilder();
				error.append("SQLException when Connection commit - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}

			ConnectionPool cp = null;
			if (table != null) {
				cp = getConnectionPool(table);
			}
			if (cp != null) {
				cp.close(con);
			} else {
				try {
					con.close();
				} catch (SQLException e) {
					error = new StringBuilder();
					error.append("SQLException when close connection - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					backgroundMessage(4, error.toString());
				}
			}
		}
	}

	public Object[] executeQuery(Table table, String cmd, Vector<String> values, int skip, int count) {
		return executeQuery(table, cmd, values, skip, count, false);
	}

	/**
	 * Works on a copy of values, so the caller's vector is never changed; when the driver reports
	 * isToAscii, each value is converted with Native2Ascii. It runs the query as a Result, moves
	 * past skip rows, and reads up to count rows (0 means all) with getInfos, or with
	 * getBytesInfos when isByte is set. It then closes the Result. Returns null when the query
	 * fails or when skip runs past the end.
	 */
	public Object[] executeQuery(Table table, String cmd, Vector<String> values, int skip, int count, boolean isByte) {
		Object[] obs = null;
		Vector<String> new_values = null;
		if (values != null) {
			new_values = (Vector<String>) values.clone();
		}

		if (table.getDriver().isToAscii() && values != null && values.size() > 0) {
			new_values.clear();
			for (int i = 0; i < values.size(); i++) {
				String s = values.get(i);
				s = DataUtility.Native2Ascii(s);
				new_values.add(s);
			}
		}
		Result result = _executeQuery(table, cmd, new_values);
		if (result == null)
			return null;
		ResultSet rs = result.getResultSet();
		if (rs != null) {
			StringBuilder error;
			boolean flag = true;
			if (skip != 0) {
				// try to position directly, otherwise step over the skipped rows
				boolean isSkip = false;
				try {
					// absolute(skip) puts the cursor on row skip (counting from 1), so the
					// readers' first next() returns row skip + 1; for example, skip 3 reads from
					// row 4. getStatementReady opens the statement scroll-insensitive, which
					// allows absolute positioning.
					if (rs.absolute(skip)) {
						isSkip = true;
					}
				} catch (SQLException e) {
					error = new StringBuilder();
					error.append("SQLException when ResultSet absolute[");
					error.append(table.getName());
					error.append("] - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					backgroundMessage(4, error.toString());
				}
				if (!isSkip) {
					try {
						// Also taken when absolute throws or returns false. It steps forward one
						// row at a time, and running out of rows first clears flag so that no rows
						// are read.
						for (int i = 0; i < skip; i++) {
							if (!rs.next()) {
								flag = false;
								break;
							}
						}
					} catch (SQLException e) {
						error = new StringBuilder();
						error.append("Exception when get ResultSet next[");
						error.append(table.getName());
						error.append("]! - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						backgroundMessage(4, error.toString());
						flag = false;
					}
				}
			}

			if (flag) {
				try {
					if (isByte) {
						obs = getBytesInfos(table, rs, count);
					} else {
						obs = getInfos(table, rs, count);
					}
				} catch (Exception e) {
					error = new StringBuilder();
					error.append("Exception when execute query get infos[");
					error.append(table.getName());
					error.append("]! - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					backgroundMessage(4, error.toString());
				}
			}
		}
		result.close();
		return obs;
	}

	/**
	 * Borrows a connection, turns auto-commit off, prepares a read-only scroll-insensitive
	 * statement with values bound from parameter 1, and runs it. On success the connection,
	 * statement and rows go into a Result, which the caller closes. Returns null when no
	 * connection, statement or result set could be obtained.
	 */
	public Result _executeQuery(Table table, String cmd, Vector<String> values) {
		Result result = null;
		StringBuilder error;
		Connection con = getConnection(table);
		if (con != null) {
			if (backgroundMessage != null)
				backgroundMessage(2, cmd);
			try {
				// Turned off so that the commit in closeConnection applies; with auto-commit on,
				// closeConnection skips the commit.
				if (con.getAutoCommit()) {
					con.setAutoCommit(false);
				}
			} catch (SQLException e) {
				error = new StringBuilder();
				error.append("SQLException when connection getAutoCommit or setAutoCommit[");
				error.append(table.getName());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
			PreparedStatement pstmt = null;
			try {
				pstmt = getStatementReady(table, con, cmd, values, 0, false);
			} catch (Exception e) {
				error = new StringBuilder();
				error.append("Exception when get PreparedStatement[");
				error.append(table.getName());
				error.append("]! - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
			if (pstmt != null) {
				ResultSet resultSet = null;
				try {
					resultSet = pstmt.executeQuery();
				} catch (SQLException e) {
					error = new StringBuilder();
					error.append("SQLException when execute query[sql=");
					error.append(cmd);
					error.append("] - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					backgroundMessage(4, error.toString());
				}
				if (resultSet != null) {
					result = new Result(this, table, con, pstmt, resultSet);
				} else {
					try {
						pstmt.close();
					} catch (SQLException e) {
						error = new StringBuilder();
						error.append("SQLException at close PreparedStatment![sql=");
						error.append(cmd);
						error.append("] - ");
						if (e != null) {
							error.append(e.getMessage());
						}
						backgroundMessage(4, error.toString());
					}
				}
			}
			closeConnection(table, con);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(table.getName());
			sb.append(" - get database connection error");
			backgroundMessage(3, sb.toString());
		}
		return result;
	}

	public Result _executeQuery(Table table, String cmd) {
		return _executeQuery(table, cmd, null);
	}

	/**
	 * Selects only blobName from the rows whose idName equals id, for the stream read in
	 * blobToFile. Returns null when any argument is null.
	 */
	public Result _executeQuery(Table table, String idName, String id, String blobName) {
		Condition condition;
		StringBuffer cmd;
		if (idName == null || id == null || blobName == null)
			return null;
		condition = new Condition();
		condition.add(idName, id);
		cmd = new StringBuffer();
		cmd.append(table.getCommand("SELECT") + " ");
		cmd.append(blobName + " ");
		cmd.append(table.getCommand("FROM") + " ");
		cmd.append(table.getName() + " ");
		if (condition.getCommand() != null) {
			cmd.append(" ");
			cmd.append(table.getCommand("WHERE"));
			cmd.append(" ");
			cmd.append(condition.getCommand());
		}
		if (condition.getGroupbyCommand() != null) {
			cmd.append(" ");
			cmd.append(table.getCommand("GROUPBY"));
			cmd.append(" ");
			cmd.append(condition.getGroupbyCommand());
		}
		if (condition.getHavingCommand() != null) {
			cmd.append(" ");
			cmd.append(table.getCommand("HAVING"));
			cmd.append(" ");
			cmd.append(condition.getHavingCommand());
		}
		return _executeQuery(table, cmd.toString(), condition.getValues());
	}

	/**
	 * Like executeQuery, copies or converts the values before binding; when values is null or
	 * empty, nothing is bound. It runs execute() on an updatable scroll-insensitive prepared
	 * statement and returns true when that did not throw, whatever the row count.
	 */
	public boolean executeUpdate(Table table, String cmd, Vector<String> values) {
		boolean flag = false;
		Vector<String> new_values = null;
		Connection con = getConnection(table);
		StringBuilder error;
		if (con == null) {
			error = new StringBuilder();
			error.append(table.getName());
			error.append(" - get database connection error");
			backgroundMessage(3, error.toString());
			return flag;
		}
		if (backgroundMessage != null)
			backgroundMessage(2, cmd);
		if (table.getDriver().isToAscii() && values != null && values.size() > 0) {
			new_values = new Vector<String>();
			for (int i = 0; i < values.size(); i++) {
				String s = values.get(i);
				s = DataUtility.Native2Ascii(s);
				new_values.add(s);
			}
		} else {
			if (values != null && values.size() > 0) {
				new_values = (Vector<String>) values.clone();
			}
		}

		PreparedStatement pstmt = null;
		try {
			pstmt = getStatementReady(table, con, cmd, new_values, 0, true);
		} catch (Exception e) {
			error = new StringBuilder();
			error.append("Exception when getStatementReady[sql=");
			error.append(cmd);
			error.append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			backgroundMessage(4, error.toString());
		}
		if (pstmt != null) {
			try {
				pstmt.execute();
				flag = true;
			} catch (SQLException e) {
				error = new StringBuilder();
				error.append("SQLException when execute PreparedStatement[");
				error.append(cmd);
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
			try {
				pstmt.close();
			} catch (Exception e) {
				error = new StringBuilder();
				error.append("SQLException when close pstmt[sql=");
				error.append(cmd);
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				backgroundMessage(4, error.toString());
			}
		}
		closeConnection(table, con);
		return flag;
	}

	/**
	 * Runs raw SQL through a plain Statement with no parameters, as create does for DDL. Returns
	 * true when no SQLException occurred.
	 */
	public boolean execute(Table table, String cmd) {
		boolean flag = false;
		Connection con = getConnection(table);
		StringBuilder error;
		if (con == null) {
			error = new StringBuilder();
			error.append(table.getName());
			error.append(" - get database connection error");
			backgroundMessage(3, error.toString());
			return flag;
		}
		Statement stmt = null;
		if (backgroundMessage != null)
			backgroundMessage(2, cmd);
		try {
			stmt = con.createStatement();
			stmt.execute(cmd);
			flag = true;
		} catch (SQLException e) {
			error = new StringBuilder();
			error.append("SQLException when create statement or execute sql![sql=");
			error.append(cmd);
			error.append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			backgroundMessage(4, error.toString());
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			error = new StringBuilder();
			error.append("SQLException when close statement! - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			backgroundMessage(4, error.toString());
		}
		closeConnection(table, con);

		return flag;
	}

	/**
	 * Prepares cmd scroll-insensitive, updatable when isUpdate is set, and binds values in order
	 * starting at index valueskip + 1. For example, with valueskip 1 and two values, the values go
	 * to parameters 2 and 3, which leaves parameter 1 for the binary value in setBin. Drivers
	 * flagged isStringToBytes receive bytes in characterEncoding, or in the platform charset when
	 * the encoding is null or unsupported; other drivers receive setString. Exceptions propagate
	 * to the caller, which logs them.
	 */
	public PreparedStatement getStatementReady(Table table, Connection con, String cmd, Vector<String> values,
			int valueskip, boolean isUpdate) throws Exception {
		PreparedStatement pstmt = null;

		if (isUpdate)
			pstmt = con.prepareStatement(cmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		else
			pstmt = con.prepareStatement(cmd, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		boolean isStringToBytes = table.getDriver().isStringToBytes();

		if (pstmt != null){
			if (values != null) {
				for (int i = 0; i < values.size(); i++) {
					String s = values.get(i);
					if(isStringToBytes){
						byte[] bs;
						if(characterEncoding!=null){
							try {
								bs = s.getBytes(characterEncoding);
							} catch (UnsupportedEncodingException e) {
								bs = s.getBytes();
							}
						}else{
							bs = s.getBytes();
						}
						pstmt.setBytes(i + valueskip + 1, bs);
					}else
						pstmt.setString(i + valueskip + 1, s);
				}
			}
		}
		return pstmt;
	}

	/**
	 * Reads the column names and SQL types once from the metadata, then converts up to count rows
	 * with readRecord (a count of 0 or below means no limit). When no row is read it returns an
	 * empty StringHash array, not null, unlike getBytesInfos.
	 */
	public Object[] getInfos(Table table, ResultSet rs, int count) throws SQLException {
		if(rs==null) return null;
		Vector<StringHash> infos = new Vector<StringHash>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int columns = rsmd.getColumnCount();
		String[] columnNames = new String[columns];
		int[] columnTypes = new int[columns];
		for (int i = 0; i < columns; i++) {
			columnNames[i] = rsmd.getColumnName(i + 1);
			columnTypes[i] = rsmd.getColumnType(i + 1);
		}
		
		boolean isStringToBytes = table.getDriver().isStringToBytes();
		boolean isToAscii = table.getDriver().isToAscii();
		
		// The limit is checked before next(), so the cursor never moves past the last row taken.
		while (true) {
			if (count > 0) {
				if (infos.size() >= count)
					break;
			}
			if (rs.next()) {
				StringHash info = readRecord(
						rs, columns, columnNames, columnTypes, 
						isStringToBytes, isToAscii, characterEncoding);
				infos.add(info);
			} else
				break;
		}
		if (infos != null && infos.size() > 0) {
			return infos.toArray();
		}
		return new StringHash[0];
	}

	/**
	 * Maps one row to a StringHash of column name to text, and leaves out columns whose value
	 * comes back null. Binary, CLOB and LONGVARCHAR columns are skipped. Integer types are read
	 * through getInt or getLong, so an SQL NULL reads as 0 and is stored as "0". DECIMAL, FLOAT,
	 * REAL and DOUBLE go through getDouble, and new BigDecimal(double) prints the exact binary
	 * value: 2.5 becomes "2.5", but 0.1 becomes a long expansion.
	 */
	public static StringHash readRecord(
			ResultSet resultSet,
			int columns,
			String []columnNames,
			int []columnTypes,
			boolean isStringToBytes,
			boolean isToAscii,
			String charset) throws SQLException{
		StringHash info = new StringHash();
		for (int i = 0; i < columns; i++) {
			String s = null;
			switch (columnTypes[i]) {
			case Types.CLOB:
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
				break;
			case Types.INTEGER:
			case Types.TINYINT:
			case Types.SMALLINT:
				s = (new BigDecimal(resultSet.getInt(i + 1))).toString();
				break;
			case Types.NUMERIC:
			case Types.BIGINT:
				s = (new BigDecimal(resultSet.getLong(i + 1))).toString();
				break;
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				s = (new BigDecimal(resultSet.getDouble(i + 1))).toString();
				break;
			case Types.TIMESTAMP:
				s = DataUtility.DateToString(resultSet.getTimestamp(i + 1));
				break;
			case Types.TIME:
				s = DataUtility.DateToString(resultSet.getDate(i + 1), "HH:mm:ss");
				break;
			case Types.DATE:
				s = DataUtility.DateToString(resultSet.getDate(i + 1), "yyyy-MM-dd");
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			default:
				byte[] bs = null;
				// Under isStringToBytes the text is read as raw bytes and decoded with charset.
				// Ascii2Native is then applied when the driver reports isToAscii, matching the
				// Native2Ascii used when binding.
				if (isStringToBytes) {
					bs = resultSet.getBytes(i + 1);
				} else {
					s = resultSet.getString(i + 1);
				}
				if(bs!=null){
					s = DataUtility.BytesToString(bs,charset);
				}
				if (s != null && isToAscii) {
					s = DataUtility.Ascii2Native(s);
				}
				break;
			}
			if (s != null) {
				info.put(columnNames[i], s);
			}
		}

		return info;
	}

	/**
	 * Byte-reading counterpart of getInfos, chosen by isByte. It skips the same binary and long
	 * column types and reads the other columns as bytes: through getBytes for auto-id drivers, or
	 * otherwise by copying getBinaryStream into memory. It returns null, not an empty array, when
	 * no row is read, and count works as in getInfos.
	 */
	public Object[] getBytesInfos(Table table, ResultSet rs, int count) throws Exception {
		Object[] infoa = null;
		String column[] = null;
		int type[] = null;
		int num = 0;
		if (rs == null)
			return null;
		Vector<StringHash> infos = new Vector<StringHash>();
		ResultSetMetaData rsmd = rs.getMetaData();
		num = rsmd.getColumnCount();
		boolean isAutoId = table.getDriver().isAutoId();
		type = new int[num];
		column = new String[num];
		for (int i = 0; i < num; i++) {
			type[i] = rsmd.getColumnType(i + 1);
			column[i] = rsmd.getColumnName(i + 1);
		}
		while (true) {
			if (count > 0) {
				if (infos.size() >= count)
					break;
			}
			if (rs.next()) {
				StringHash info = new StringHash();
				for (int i = 0; i < num; i++) {
					byte bs[] = null;
					switch (type[i]) {
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.LONGVARCHAR:
					case Types.CLOB:
					case Types.BLOB:
						break;
					default:
						if (isAutoId) {
							bs = rs.getBytes(i + 1);
						} else {
							InputStream ins = rs.getBinaryStream(i + 1);
							if (ins != null) {
								ByteArrayOutputStream bout = new ByteArrayOutputStream();
								FileUtility.CopyStream(ins, bout, false);
								ins.close();
								bs = bout.toByteArray();
							}
						}
						break;
					}
					if (bs != null) {
						info.put(column[i], bs + "");
					}
				}
				infos.add(info);
			} else
				break;
		}
		if (infos != null && infos.size() > 0) {
			infoa = infos.toArray();
		}
		return infoa;
	}

	/**
	 * Used for calls made from inside this class, at a fixed trace depth of 2.
	 */
	private void backgroundMessage(int type, String message) {
		backgroundMessage(type, message, 2);
	}

	/**
	 * Passes deep + 1 to GetCallTrace, one more than the caller gave. Nothing is recorded while no
	 * ConsoleMessage is set.
	 */
	public void backgroundMessage(int type, String message, int deep) {
		if (backgroundMessage != null) {
			String callTrace = DataUtility.GetCallTrace(deep + 1);
			backgroundMessage.appendMessage(type, message, callTrace);
		}
	}

	protected void foregroundMessage(String message) {
		if (foregroundMessage != null) {
			foregroundMessage.appendMessage(message);
		}
	}

	/**
	 * Lists each java.sql.Types constant name with its numeric value, one per CRLF-terminated
	 * line. These are the same codes that readRecord and getBytesInfos switch on.
	 */
	public static String getTypesString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ARRAY=");
		sb.append(Types.ARRAY);
		sb.append("\r\n");
		sb.append("BIGINT=");
		sb.append(Types.BIGINT);
		sb.append("\r\n");
		sb.append("BINARY=");
		sb.append(Types.BINARY);
		sb.append("\r\n");
		sb.append("BIT=");
		sb.append(Types.BIT);
		sb.append("\r\n");
		sb.append("BLOB=");
		sb.append(Types.BLOB);
		sb.append("\r\n");
		sb.append("CHAR=");
		sb.append(Types.CHAR);
		sb.append("\r\n");
		sb.append("CLOB=");
		sb.append(Types.CLOB);
		sb.append("\r\n");
		sb.append("DECIMAL=");
		sb.append(Types.DECIMAL);
		sb.append("\r\n");
		sb.append("DATE=");
		sb.append(Types.DATE);
		sb.append("\r\n");
		sb.append("DISTINCT=");
		sb.append(Types.DISTINCT);
		sb.append("\r\n");
		sb.append("DOUBLE=");
		sb.append(Types.DOUBLE);
		sb.append("\r\n");
		sb.append("FLOAT=");
		sb.append(Types.FLOAT);
		sb.append("\r\n");
		sb.append("INTEGER=");
		sb.append(Types.INTEGER);
		sb.append("\r\n");
		sb.append("JAVA_OBJECT=");
		sb.append(Types.JAVA_OBJECT);
		sb.append("\r\n");
		sb.append("LONGVARBINARY=");
		sb.append(Types.LONGVARBINARY);
		sb.append("\r\n");
		sb.append("LONGVARCHAR=");
		sb.append(Types.LONGVARCHAR);
		sb.append("\r\n");
		sb.append("NULL=");
		sb.append(Types.NULL);
		sb.append("\r\n");
		sb.append("NUMERIC=");
		sb.append(Types.NUMERIC);
		sb.append("\r\n");
		sb.append("OTHER=");
		sb.append(Types.OTHER);
		sb.append("\r\n");
		sb.append("REAL=");
		sb.append(Types.REAL);
		sb.append("\r\n");
		sb.append("REF=");
		sb.append(Types.REF);
		sb.append("\r\n");
		sb.append("SMALLINT=");
		sb.append(Types.SMALLINT);
		sb.append("\r\n");
		sb.append("STRUCT=");
		sb.append(Types.STRUCT);
		sb.append("\r\n");
		sb.append("TIME=");
		sb.append(Types.TIME);
		sb.append("\r\n");
		sb.append("TIMESTAMP=");
		sb.append(Types.TIMESTAMP);
		sb.append("\r\n");
		sb.append("TINYINT=");
		sb.append(Types.TINYINT);
		sb.append("\r\n");
		sb.append("VARBINARY=");
		sb.append(Types.VARBINARY);
		sb.append("\r\n");
		sb.append("VARCHAR=");
		sb.append(Types.VARCHAR);
		sb.append("\r\n");
		return sb.toString();
	}

	public void setForegroundMessage(Message message){
		foregroundMessage=message;
	}
	
	public Message getForegroundMessage(){
		return foregroundMessage;
	}
	
	/**
	 * Replaces the sink used by backgroundMessage. The OracleTable instances that setBinary
	 * creates receive it when they are constructed.
	 */
	public void setBackgroundMessage(ConsoleMessage message){
		backgroundMessage = message;
	}

	public ConsoleMessage getBackgroundMessage(){
		return backgroundMessage;
	}
	
}
