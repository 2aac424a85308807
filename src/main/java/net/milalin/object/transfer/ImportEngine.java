/*
 * Defines the base import step that writes one record, and any attached binary content, into the
 * object store reached through a Host. Callers set the target object with setObject, then call
 * initial, then call inport once per TransferInfo; inport and the lookup helpers read the host and
 * object fields that those two calls fill. Subclasses provide the connection in _initial and the
 * actual write in setInfo and addInfo. inport first resolves whether the record already exists,
 * then updates it or adds it, then stores the blob through setBlob. Failures are reported to the
 * listener, or to the host when there is no listener.
 */
package net.milalin.object.transfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import net.milalin.database.Condition;
import net.milalin.object.BLOBStructure;
import net.milalin.object.BlobInfo;
import net.milalin.object.BlobObject;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public abstract class ImportEngine {

	private Host host;
	private MessageListener listener;
	private TObject tobject;

	// 初始化,如连接数据库,连接webservice,方法实例化等,必须执行
	public boolean initial(Host host, MessageListener listener) {
		// The listener and host are stored even when host is null, but _initial then never runs
		// and the result is false, so a subclass never initialises without a host.
		boolean r = false;
		this.listener = listener;
		this.host = host;
		if (host != null) {
			r = _initial();
		}
		return r;
	}

	protected abstract boolean _initial();

	// 导入信息,如导入至数据库,导入至其它系统等,必须执行
	public boolean inport(TransferInfo transferInfo, boolean overwrite,
			StringHash parameters) {
		// All three must be present; with no host or object nothing can be searched or written, so
		// the record counts as failed without any message.
		if (getHost() == null || getObject() == null || transferInfo == null) {
			return false;
		}
		StringHash info = transferInfo.getInfo();
		// An empty record is treated as success: nothing is written and nothing is reported.
		if (info == null || info.isEmpty()) {
			return true;
		}
		boolean r = false;
		long id = 0;
		String identity = getObject().getIdentity();
		String crossIdentity = getObject().getCodeIdentity();
		// Without a code identity the id is read directly from the identity field; with one, the
		// id is looked up by that code, so the same record can be matched by its code rather than
		// by a local id.
		if (crossIdentity == null || crossIdentity.isEmpty()) {
			id = DataUtility.StringToLong(info.get(identity));
		} else {
			String value = info.get(crossIdentity);
			if (value != null && !value.isEmpty()) {
				// 此对象是跨系统对象, 首先按CrossIdentity查找ID
				Condition condition = new Condition();
				condition.add(crossIdentity, value);
				condition.setCount(1);
				condition.setSelect(identity);
				// The search selects only the identity column and asks for one row, so os[0] is a
				// StringHash holding just that column.
				Object[] os = getHost().search(getObject(), condition);
				if (os != null && os.length > 0 && os[0] != null) {
					StringHash sh = (StringHash) os[0];
					id = DataUtility.StringToLong(sh.get(identity));
				}
			}
		}
		// A resolved id is checked against the store; if no record has that id, id becomes 0 and a
		// new record is added below, with no match by field values. For example, an info carrying
		// id 7 where record 7 is missing is added as a new record.
		if (id != 0) {
			StringHash sh = getHost().getInfo(getObject(), id);
			if (sh == null) {
				id = 0;
			}
		} else {
			// With no id at all, the record is matched by the values of all its real fields
			// through getInfoId.
			id = getInfoId(info);
		}
		if (id != 0) {
			if (overwrite) {
				r = setInfo(getObject(), id, info, parameters);
			} else {
				// An existing record without overwrite leaves r false, so the failure summary
				// below is also shown.
				foregroundMessage(getLocaleObjectString("message.import.error.exist"));
			}
		} else {
			// addInfo returns 0 on failure, which leaves r false.
			id = addInfo(getObject(), info, parameters);
			if (id != 0) {
				r = true;
			}
		}
		if (r && id != 0) {
			BlobInfo blobInfo = transferInfo.getBlobInfo();
			if (blobInfo != null) {
				// The stored record is read again so that setBlob can take the mime type from its
				// saved fields.
				StringHash objectInfo = getHost().getInfo(getObject(), id);
				if (objectInfo != null) {
					r = inportBlob(getObject(), id, objectInfo, blobInfo,
							overwrite, parameters);
				} else {
					r = false;
					foregroundMessage(getLocaleObjectString("message.error.infoNotFound"));
				}
			}
		}
		// The summary opens with "[" followed by the localised object name and the whole info map.
		if (!r) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append(getObject().getLocaleName(getHost().getLocaleManager()));
			sb.append(" - ");
			sb.append(info);
			foregroundMessage(sb.toString());
		}
		return r;
	}

	/**
	 * Builds an equality condition from every real field in info and returns the identity of the
	 * first matching record, or 0 when nothing matches. Empty values match null columns, and
	 * fields without a Property are left out.
	 */
	protected long getInfoId(StringHash info) {
		Condition condition = new Condition();
		Iterator<Map.Entry<String, String>> es = info.entrySet().iterator();
		while (es.hasNext()) {
			Map.Entry<String, String> e = es.next();
			String field = e.getKey();
			if (field == null || field.isEmpty()) {
				continue;
			}
			if (getObject().isRealField(field)) {
				String value = e.getValue();
				if (value == null || value.isEmpty()) {
					condition.addNull(field);
				} else {
					Property property = getObject().getProperty(field);
					if (property != null) {
						// Password fields are encoded with the host before matching so that they
						// compare against the stored form; a password field whose property has no
						// format is left out of the condition.
						if (Inport.KEY_PASSWORD.equals(property.getParse())) {
							if (property.getFormat() == null) {
								continue;
							}
							value = getHost().passwordEncode(getObject(),
									field, value);
						}
						condition.add(field, value);
					}
				}
			}
		}
		condition.setSelect(getObject().getIdentity());
		condition.setCount(1);
		long id = 0;
		Object[] os = getHost().search(getObject(), condition);
		if (os != null && os.length > 0 && os[0] != null) {
			StringHash sh = (StringHash) os[0];
			id = DataUtility.StringToLong(sh.get(getObject().getIdentity()));
		}
		return id;
	}

	protected abstract boolean setInfo(TObject tobject, long id,
			StringHash info, StringHash parameters);

	protected abstract long addInfo(TObject tobject, StringHash info,
			StringHash parameters);

	/**
	 * The existing blob is found by the object id that blobInfo carries; an existing blob is
	 * replaced only with overwrite, otherwise the message is shown and the result is false.
	 */
	private boolean inportBlob(TObject tobject, long id,
			StringHash objectInfo, BlobInfo blobInfo, boolean overwrite,
			StringHash parameters) {
		if (blobInfo == null) {
			return false;
		}
		boolean r = false;
		BlobObject blobObject = getHost().getBlobObject(tobject,
				blobInfo.getObjectId(), null);
		if (blobObject == null || overwrite) {
			r = setBlob(tobject, id, objectInfo, blobInfo, parameters);
		} else {
			foregroundMessage(getLocaleObjectString("message.import.error.exist"));
		}
		return r;
	}

	/**
	 * The mime type comes from blobInfo, or else from the object's mime field in the saved record.
	 * With a mime type, the content source is tried in this order: the stream with a positive
	 * length, then the stream read fully into bytes, then the file. Without one, only the file is
	 * used.
	 */
	protected boolean setBlob(TObject tobject, long id, StringHash objectInfo,
			BlobInfo blobInfo, StringHash parameters) {
		if (tobject == null || id == 0 || objectInfo == null
				|| blobInfo == null) {
			return false;
		}
		boolean r = false;
		String mimeType = blobInfo.getMimeType();
		if (mimeType == null) {
			BLOBStructure blobStructure = tobject.getBLOBStructure();
			if (blobStructure != null) {
				String mimeField = blobStructure.getMimeField();
				if (mimeField != null && !mimeField.isEmpty()) {
					mimeType = objectInfo.get(mimeField);
				}
			}
		}
		if (mimeType != null && !mimeType.isEmpty()) {
			InputStream inputStream = blobInfo.getInputStream();
			long length = blobInfo.getLength();
			// The length is passed on with the stream, so a length of 0 or less moves on to
			// getBlobBytes, which reads the same stream to its end.
			if (inputStream != null && length > 0) {
				r = getHost().setContent(tobject, id, mimeType, null,
						inputStream, length, 0, false);
			} else {
				byte[] bytes = getBlobBytes(blobInfo);
				if (bytes != null && bytes.length > 0) {
					r = getHost().setContent(tobject, id, mimeType, bytes);
				} else {
					File file = blobInfo.getFile();
					if (file != null && file.exists()) {
						r = getHost().setContent(tobject, id, file);
					}
				}
			}
		} else { // 如果读不出MimeType则只能当做文件
			File file = blobInfo.getFile();
			if (file != null && file.exists()) {
				r = getHost().setContent(tobject, id, file);
			}
		}
		return r;
	}

	/**
	 * Reads the whole stream in 8192-byte chunks, growing the result by copying on each read. For
	 * example, 8292 bytes take a full read, a 100-byte read and a final read of -1, giving an
	 * array of 8292. An empty stream gives an empty array, not null.
	 */
	protected byte[] getBlobBytes(BlobInfo blobInfo) {
		InputStream is = blobInfo.getInputStream();
		if (is == null) {
			return null;
		}
		int bufferLen = 8192;
		byte[] result = new byte[0];
		byte[] bytes = new byte[bufferLen];
		int len = 0;
		do {
			try {
				len = is.read(bytes);
			} catch (IOException e) {
				// A read error discards the bytes read so far and gives null.
				len = -1;
				StringBuilder sb = new StringBuilder();
				sb.append("IOException when read bytes from Blob InputStream! - ");
				if (e != null) {
					sb.append(e.getMessage());
				}
				backgroundMessage(2, sb.toString(), 1);
				return null;
			}
			if (len > 0) {
				byte[] _result = new byte[result.length + len];
				System.arraycopy(result, 0, _result, 0, result.length);
				System.arraycopy(bytes, 0, _result, result.length, len);
				result = _result;
			}
		} while (len > 0);
		return result;
	}

	public void setObject(TObject object) {
		this.tobject = object;
	}

	public TObject getObject() {
		return tobject;
	}

	public Host getHost() {
		return host;
	}

	public MessageListener getListener() {
		return listener;
	}

	// 后台消息,用于记录运行历史,必须执行
	public void backgroundMessage(int level, String message, int flag) {
		Host host = getHost();
		if (host != null) {
			host.backgroundMessage(level, message, flag + 1);
		}
	}

	// 前台消息,用于提示或错误信息,必须执行
	public void foregroundMessage(String message) {
		MessageListener listener = getListener();
		if (listener != null) {
			listener.appendln(message);
		} else {
			Host host = getHost();
			if (host != null) {
				host.foregroundMessage(message);
			}
		}
	}
	
	/**
	 * Falls back to returning keyId itself when there is no key, object, host or locale manager,
	 * so callers always get a printable string for a non-null key.
	 */
	public String getLocaleObjectString(String keyId) {
		if (keyId != null && !keyId.isEmpty() && getObject() != null) {
			Host host = getHost();
			if (host != null) {
				LocaleManager localeManager = host.getLocaleManager();
				if (localeManager != null) {
					return localeManager.getObjectString(getObject()
							.getName(), keyId);
				}
			}
		}
		return keyId;
	}

	public String getLocaleString(String keyId) {
		if (keyId != null && !keyId.isEmpty()) {
			Host host = getHost();
			if (host != null) {
				LocaleManager localeManager = host.getLocaleManager();
				if (localeManager != null) {
					return localeManager.getString(keyId);
				}
			}
		}
		return keyId;
	}

}
