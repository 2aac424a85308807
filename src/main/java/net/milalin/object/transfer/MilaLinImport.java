package net.milalin.object.transfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.object.BlobInfo;
import net.milalin.object.BlobObject;
import net.milalin.system.MilaLin;
import net.milalin.util.DataUtility;
import net.milalin.util.FileUtility;
import net.milalin.util.StringHash;

/**
 * Reads the "milalin" file that MilaLinExport writes: a zip archive whose first entry
 * "&lt;object&gt;_header" holds the AES-encrypted header (objectName, charset, issue and the
 * encoded password), followed by an AES-encrypted "&lt;object&gt;_&lt;id&gt;_info" entry per record,
 * each optionally followed by its "&lt;object&gt;_&lt;id&gt;_blob" entry with the raw content.<br>
 * Records of attachment objects, which the export writes into the same archive under their own
 * object names, are passed over: the import engine writes the one object of this reader.
 */
public class MilaLinImport extends Inport {
	/** The key that MilaLinExport encrypts with. */
	private static final String KEY = "REPLACE_WITH_KEY";
	private static final String SUFFIX_HEADER = "_header";
	private static final String SUFFIX_INFO = "_info";
	private static final String SUFFIX_BLOB = "_blob";

	private ZipInputStream zin;
	private String charset;
	private TransferInfo transferInfo;
	/** The entry after a record's info entry that is not its blob, read ahead by next(). */
	private ZipEntry nextEntry;
	private boolean ahead;

	/**
	 * Reads the header entry; a file with a password needs the same password.
	 */
	protected boolean _initial(InputStream inputStream, String password) {
		if (getObject() == null || inputStream == null)
			return false;

		zin = new ZipInputStream(inputStream);
		StringHash header = null;
		try {
			ZipEntry entry = zin.getNextEntry();
			if (entry != null && entry.getName().equals(getObject().getName() + SUFFIX_HEADER))
				header = DataUtility.StringToInfo(decode(new String(readEntry(), "UTF-8")), ";");
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when read the header entry of the milalin file! - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(2, error.toString(), 1);
		}
		if (header == null || !getObject().getName().equals(header.get("objectName"))) {
			foregroundMessage(getLocaleString("message.import.error.file"));
			return false;
		}

		charset = header.get("charset");
		String filePassword = header.get("password");
		if (filePassword != null && !filePassword.isEmpty()) {
			MilaLin milalin = getHost() == null ? null : getHost().getMilaLin();
			if (password == null || milalin == null || !password.equals(milalin.deCode(filePassword))) {
				foregroundMessage(getLocaleString("message.error.password"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the next record of the object, with its blob when one follows it.
	 */
	public boolean next() {
		transferInfo = null;
		if (zin == null)
			return false;

		try {
			while (transferInfo == null) {
				ZipEntry entry = ahead ? nextEntry : zin.getNextEntry();
				ahead = false;
				nextEntry = null;
				if (entry == null)
					return false;

				String name = entry.getName();
				String prefix = getObject().getName() + "_";
				if (!name.startsWith(prefix) || !name.endsWith(SUFFIX_INFO))
					continue;
				String base = name.substring(0, name.length() - SUFFIX_INFO.length());
				// "doc_42" is a record of doc; "doc_x_42" would be one of another object.
				if (base.indexOf('_', prefix.length()) >= 0)
					continue;

				String text = charset == null ? null : decode(new String(readEntry(), charset));
				StringHash info = DataUtility.StringToInfo(text, ";");
				if (info == null) {
					foregroundMessage(getLocaleString("message.import.error.file") + "[" + name + "]");
					return false;
				}
				transferInfo = new TransferInfo();
				transferInfo.setObjectName(getObject().getName());
				transferInfo.setInfo(info);

				nextEntry = zin.getNextEntry();
				ahead = true;
				if (nextEntry != null && nextEntry.getName().equals(base + SUFFIX_BLOB)) {
					byte[] bytes = readEntry();
					ahead = false;
					nextEntry = null;
					// An empty blob entry stands for a blob without content.
					if (bytes.length > 0) {
						long id = DataUtility.StringToLong(base.substring(prefix.length()));
						transferInfo.setBlobInfo(new BlobInfo(id, new BytesBlob(bytes)));
					}
				}
			}
		} catch (IOException e) {
			foregroundMessage(getLocaleString("message.import.error.load"));
			StringBuilder error = new StringBuilder();
			error.append("IOException when read the milalin file! - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(2, error.toString(), 1);
			return false;
		}
		return true;
	}

	protected TransferInfo _getTransferInfo() {
		return transferInfo;
	}

	public void close() {
		if (zin != null) {
			try {
				zin.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close the milalin file! - ");
				if (e != null)
					error.append(e.getMessage());
				backgroundMessage(4, error.toString(), 1);
			}
			zin = null;
		}
	}

	private byte[] readEntry() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FileUtility.CopyStream(zin, bos, false);
		return bos.toByteArray();
	}

	/**
	 * The reverse of MilaLinExport.encode; null when the text can't be decrypted.
	 */
	private String decode(String msg) {
		if (msg == null || msg.isEmpty())
			return null;
		try {
			return AlgorithmFactory.Decode("AES", KEY, msg);
		} catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException
				| NoSuchPaddingException | NoSuchAlgorithmException | IllegalArgumentException e) {
			StringBuilder error = new StringBuilder();
			error.append("Exception when decoding message using AES! - ");
			if (e != null)
				error.append(e.getMessage());
			backgroundMessage(4, error.toString(), 1);
		}
		return null;
	}

	/**
	 * The content of a blob entry; its mime type comes from the record.
	 */
	private static class BytesBlob implements BlobObject {
		private final byte[] bytes;
		private String mimeType;
		private long modifyTime;

		BytesBlob(byte[] bytes) {
			this.bytes = bytes;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public void setLength(long length) {
		}

		public long getLength() {
			return bytes.length;
		}

		public void setModifyTime(long time) {
			this.modifyTime = time;
		}

		public long getModifyTime() {
			return modifyTime;
		}

		public String getCharset() {
			return null;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(bytes);
		}

		public File getFile() {
			return null;
		}

		public void close() {
		}
	}
}
