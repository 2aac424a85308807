package net.milalin.database;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.milalin.system.ConsoleMessage;
import net.milalin.util.DataUtility;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

/**
 * BLOB helpers built on the Oracle JDBC classes. Each method switches the given connection's
 * auto-commit off and commits before returning; it does not switch auto-commit back on.
 */
public class OracleTable
{
	ConsoleMessage consoleMessage ;

	public OracleTable(ConsoleMessage consoleMessage)
	{
		this.consoleMessage = consoleMessage ;
	}

	/**
	 * Set Blob data into BLOB field
	 * 
	 * @param con database connection
	 * @param cmd1 SQL command statement 1 for empty
	 * @param cmd SQL command statement for get blob
	 * @param bin byte array will be storing
	 * @param xin InputStream for reading data
	 * @param length InputStream data length
	 * @return true for succeed, otherwise return false
	 */
	public boolean setBlob(Connection con, String cmd1, String cmd, byte[] bin, InputStream xin, long length)
	{
		boolean flag = false;
		Statement stmt = null;
		ResultSet rs = null;
		OutputStream os = null;
		try {
			// The BLOB locator is written after the query returns, so the statements must run
			// inside one open transaction. The commit comes only after the output stream is
			// closed.
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}
			stmt = con.createStatement();
			appendMessage(2, cmd1);
			// cmd1 runs first to prepare the row, as "for empty" in the javadoc says. cmd must
			// then select the BLOB as column 1.
			stmt.executeUpdate(cmd1);
			appendMessage(2, cmd);
			rs = stmt.executeQuery(cmd);
			if (rs != null && rs.next()) {
				// The cast needs a result set from the Oracle driver. A ClassCastException is
				// caught below, logged, and the method returns false.
				BLOB bCol = ((OracleResultSet) rs).getBLOB(1);
				if (bCol != null) {
					os = bCol.getBinaryOutputStream();
					// bin wins over xin. The stream copies at most length bytes and stops early at
					// end of stream: length 10 with 6 bytes available writes 6 and still returns
					// true. With neither source given, the BLOB keeps whatever cmd1 left and the
					// result is true.
					if (bin != null) {
						os.write(bin);
						flag = true;
					} else if (xin != null && length > 0) {
						BufferedInputStream bis = new BufferedInputStream(xin);
						int x;
						for (int i = 0; i < length; i++) {
							x = bis.read();
							if (x == -1) break;
							os.write(x);
						}
						flag = true;
					} else {
						// set empty Blob data
						flag = true;
					}
					os.close();
					os = null;
				}
			}
		} catch (Exception e) {
			StringBuilder error = new StringBuilder();
			error.append("Exception when set Blob - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close output stream - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString());
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				StringBuilder error = new StringBuilder();
				error.append("SQLException when close ResultSet - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString());
			}
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when close statement - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		try {
			// The commit runs whether or not the write succeeded, so cmd1's update is committed
			// even when the BLOB write failed.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (java.sql.SQLException e) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when commit - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		return flag;
	}

	/**
	 * Get binary data from BLOB field
	 * 
	 * @param con the database connection
	 * @param cmd the SQL statement for get BLOB
	 * @return Binary byte array
	 */
	public byte[] getBlobBytes(Connection con, String cmd)
	{
		byte[] bs = null;
		if (cmd == null) return null;
		Statement stmt = null;
		try {
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(cmd);
			if (rs.next()) {
				BLOB bCol = ((OracleResultSet) rs).getBLOB(1);
				if (bCol != null) {
					// The whole BLOB is read into one array. Positions start at 1, so bytes 1
					// through len cover it all.
					int len = (int) bCol.length();
					bs = bCol.getBytes(1, len);
				}
			}
		} catch (SQLException se) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when get Blob Bytes - ");
			if (se != null) {
				error.append(se.getMessage());
			}
			appendMessage(4, error.toString());
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when close statement - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		try {
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (java.sql.SQLException e) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when commit - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		return bs;
	}

	/**
	 * Append binary data to the end of a BLOB field
	 * 
	 * @param bin byte array will be storing
	 * @param xin Input stream
	 * @param cmd sql statement for locking the record
	 * @return boolean if succeed return true, otherwise return false
	 */
	public boolean appendBinary(Connection con, String cmd, byte[] bin, InputStream xin)
	{
		boolean flag = false;
		Statement stmt = null;
		try {
			if (con.getAutoCommit()) {
				con.setAutoCommit(false);
			}
			stmt = con.createStatement();
			ResultSet rset = stmt.executeQuery(cmd);
			if (rset.next()) {
				BLOB blob = ((OracleResultSet) rset).getBLOB(1);
				byte[] bs = null;
				// xin wins over bin. It is read to its end into memory, but this method does not
				// close it.
				if (xin != null) {
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					int b;
					while ((b = xin.read()) != -1) {
						bout.write(b);
					}
					bs = bout.toByteArray();
					bout.close();
				} else if (bin != null) {
					bs = bin;
				}
				// The new bytes start one past the current end: a 100-byte BLOB receives them from
				// position 101.
				if (bs != null) {
					// BLOB positions start at 1
					long pos = blob.length() + 1;
					blob.putBytes(pos, bs);
					flag = true;
				}
			}
		} catch (Exception e) {
			StringBuilder error = new StringBuilder();
			error.append("Exception when set Blob - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when close statement - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		try {
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (java.sql.SQLException e) {
			StringBuilder error = new StringBuilder();
			error.append("SQLException when commit - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString());
		}
		return flag;
	}

	/**
	 * append background message
	 * 
	 * @param type message type
	 * @param msg message value
	 */
	private void appendMessage(int type, String msg)
	{
		if (consoleMessage != null) {
			consoleMessage.appendMessage(type, msg, DataUtility.GetCallTrace(2));
		}
	}
}
