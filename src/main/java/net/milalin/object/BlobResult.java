package net.milalin.object;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.milalin.database.Result;
import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;

/**
 * The BlobObject that Host.getBlobObject returns: the blob's stream with its mime type, file
 * name, length and modify time. As a database Result it takes over the statement and result set
 * of the blob query through setResult, so close() releases the stream and that query together.
 */
public class BlobResult extends Result implements BlobObject {
	private String mimeType;
	private String fileName;
	private long length;
	private long modifyTime;

	public BlobResult(SQLExecuter sqlExecuter, Table table, Connection connection, Statement statement, ResultSet resultSet) {
		super(sqlExecuter, table, connection, statement, resultSet);
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void setLength(long length) {
		this.length = length;
	}

	@Override
	public long getLength() {
		return length;
	}

	@Override
	public void setModifyTime(long time) {
		this.modifyTime = time;
	}

	@Override
	public long getModifyTime() {
		return modifyTime;
	}

	/**
	 * The content comes from a URL, a path or the database as a stream; no charset is known for
	 * it.
	 */
	@Override
	public String getCharset() {
		return null;
	}

	/**
	 * The content is only a stream, not a file of its own, so there is no file. Callers then read
	 * getInputStream (Host.getBlobFile copies it).
	 */
	@Override
	public File getFile() {
		return null;
	}
}
