package net.milalin.object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;

/**
 * An object used to hold the file data of the content of an object record.
 * 
 */
public class BlobRecord implements BlobObject {
	public static final String OBJECT_NAME = "objectname";
	public static final String OBJECT_ID = "objectid";
	public static final String FILE_NAME = "filename";
	public static final String FILE_LENGTH = "filelength";
	public static final String FILE_CHARSET = "charset";
	public static final String MIME_TYPE = "mime";
	public static final String MODIFY_TIME = "modify";
	public static final String ACCESS_TIME = "access";
	public static final String IS_FULL = "full";

	String objectName;

	/**
	 * The id of the object, which includes the content, that holds the file
	 */
	long objectId;

	/**
	 * The path of this file, which is used in Host.setContent() to transfer
	 * the file to the server.
	 */
	String filePath;

	/**
	 * A stream of this file, which may be used to transfer the content without
	 * loading the whole content into memory.
	 */
	FileInputStream inputStream;

	/**
	 * The FileObject to hold the content of the file
	 */
	File file;

	/**
	 * The charset of the file
	 */
	String charset;

	/**
	 * The mimetype of the file
	 */
	String mimeType;

	/**
	 * The length of the file
	 */
	long length;

	/**
	 * The time to last modify the file
	 */
	long modifyTime;

	/**
	 * The time to last access this instance of BlobObject. This field is not
	 * reset by this class.
	 */
	long accessTime;

	/**
	 * The flag whether the BlobObject instance is full
	 */
	boolean full;

	/**
	 * The constructor to keep the object name and object id, which are the keys
	 * to get the file information from the server
	 * 
	 * @param objectName
	 *            The name of the object
	 * @param objectId
	 *            The id of the object
	 */
	public BlobRecord(String objectName, long objectId) {
		this.objectName = objectName;
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public long getObjectId() {
		return objectId;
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
	public void setModifyTime(long modifyTime) {
		// The time is stored only when the file's own timestamp was actually changed, so
		// modifyTime stays in step with the file on disk. When getFile() gives no file (length 0
		// or less) nothing is stored.
		File file = getFile();
		if (file != null) {
			if (file.setLastModified(modifyTime)) {
				this.modifyTime = modifyTime;
			}
		}
	}

	@Override
	public long getModifyTime() {
		return modifyTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setFull(boolean isFull) {
		full = isFull;
	}

	public boolean isFull() {
		return full;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public String getCharset() {
		return charset;
	}

	public boolean isUpdate() {
		// True only when the file on disk is more than 5000 ms newer than the stored modify time.
		// A missing path or a directory counts as not updated.
		File file = new File(filePath);
		if (file.exists()) {
			if (file.isFile()) {
				if (file.lastModified() - modifyTime > 5000L) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSame() {
		File file = new File(filePath);
		if (file.exists()) {
			if (file.isFile()) {
				// The timestamp must match within the tolerance of isSame(long, long), and the
				// length must match exactly.
				if (isSame(file.lastModified(), modifyTime)
						&& file.length() == length) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSame(long fileTime, long dataTime) {
		// The bounds are exclusive. With dataTime 10000, a fileTime from 5001 to 14999 counts as
		// the same, while 15000 does not.
		if (fileTime < dataTime + 5000L
				&& fileTime > dataTime - 5000L) {
			return true;
		}
		return false;
	}

	public boolean update(Host host) {
		boolean flag = false;
		if (host == null) {
			return flag;
		}

		TObject tobject = host.getObject(getObjectName());
		if (tobject == null) {
			// Objects without their own definition are stored under the Default object.
			tobject = host.getObject("Default");
		}

		flag = host.setContent(tobject, objectId, filePath);
		if (flag) {
			// Read the modify time and set the modify time of the file
			File file = new File(filePath);
			if (file.exists()) {
				// The file's own values are recorded so that isSame() reports true afterwards.
				// setLength() runs before setModifyTime(), so getFile() is decided by the new
				// length.
				setLength(file.length());
				setModifyTime(file.lastModified());
			}
		}
		return flag;
	}

	public void setFilePath(String filePath) {
		// Any open stream of the previous path is closed before the path changes.
		close();
		this.filePath = filePath;
		// The cached File is dropped so that getFile() builds it again from the new path.
		this.file = null;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public InputStream getInputStream() {
		// The stream is opened once and reused until close(). When opening fails, or getFile()
		// gives no file, null is returned and the next call tries again.
		if (inputStream == null && getFile() != null) {
			try {
				inputStream = new FileInputStream(new File(getFile()
						.getAbsolutePath()));
			} catch (FileNotFoundException e) {
				StringBuilder error = new StringBuilder();
				error.append("FileNotFoundException when construct FileInputStream[file=");
				error.append(getFile().getAbsolutePath());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
		}
		return inputStream;
	}

	@Override
	public File getFile() {
		if (file == null) {
			if (getLength() > 0)
				file = new File(getFilePath());
		}
		return file;
	}

	@Override
	public void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream[file=");
				error.append(getFile().getAbsolutePath());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
			// Cleared even when closing failed, so the next getInputStream() opens a fresh stream.
			inputStream = null;
		}
	}

	/**
	 * CR, LF and ';' are the separators toString() writes between fields and at the end. They are
	 * handed to StringToUnicode together with the free-text name and path.
	 */
	char[] transfer = { 13, 10, ';' };

	@Override
	public String toString() {
		// Writes key=value pairs, each ended by ';', with '\r' closing the record. The keys are
		// the constants above.
		StringBuffer sb = new StringBuffer();

		sb.append(OBJECT_NAME);
		sb.append("=");
		sb.append(DataUtility.StringToUnicode(getObjectName(), transfer));
		sb.append(";");

		sb.append(OBJECT_ID);
		sb.append("=");
		sb.append(getObjectId());
		sb.append(";");

		sb.append(FILE_NAME);
		sb.append("=");
		sb.append(DataUtility.StringToUnicode(getFilePath(), transfer));
		sb.append(";");

		sb.append(FILE_CHARSET);
		sb.append("=");
		sb.append(getCharset());
		sb.append(";");

		sb.append(MIME_TYPE);
		sb.append("=");
		sb.append(getMimeType());
		sb.append(";");

		sb.append(FILE_LENGTH);
		sb.append("=");
		sb.append(getLength());
		sb.append(";");

		sb.append(MODIFY_TIME);
		sb.append("=");
		sb.append(getModifyTime());
		sb.append(";");

		sb.append(ACCESS_TIME);
		sb.append("=");
		sb.append(getAccessTime());
		sb.append(";");

		sb.append(IS_FULL);
		sb.append("=");
		sb.append(isFull());
		sb.append(";");

		sb.append("\r");
		return sb.toString();
	}

	public void appendMessage(int type, String message, int deep) {
		MilaLin milalin = MilaLin.getInstance();
		if (milalin != null) {
			// deep is raised by one for this forwarding call. Nothing is logged when there is no
			// MilaLin instance.
			milalin.appendMessage(type, message, deep + 1);
		}
	}
}
