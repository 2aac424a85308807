/*
 * Base class for reading records to import from a file, stream or other source. The caller sets
 * the host, the target object, the template and the listener, calls initial, then loops on next()
 * and getTransferInfo() until next() returns false, and finally calls close(). getTransferInfo
 * passes each raw record through checkTransferInfo, which renames template-mapped columns to real
 * field names and converts formatted datetime values to epoch milliseconds. The results are what
 * ImportEngine.inport consumes.
 */
package net.milalin.object.transfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public abstract class Inport {


	/**
	 * ImportEngine.getInfoId compares a property's parse value with this constant to decide
	 * whether a field needs password encoding before matching.
	 */
	protected static final String KEY_PASSWORD = "password";

	private ImportTemplet templet;
	private Host host;
	private MessageListener listener;
	private TObject tobject;

	// 初始化,如连接文件,连接数据库,连接webservice等,必须执行
	public boolean initial(File file, String password) {
		// A missing host is only reported and initialisation continues; localised strings then
		// fall back to their keys.
		if (getHost() == null) {
			foregroundMessage("Host is null!");
		}
		// The path must be an existing regular file; directories are rejected.
		if (file == null || !file.exists() || file.isFile() == false) {
			foregroundMessage(getLocaleString("message.inport.error.fileNotExist"));
			return false;
		}
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(
					file));
		} catch (IOException e) {
			StringBuilder sb = new StringBuilder();
			sb.append("IOException when construct FileInputStream![");
			sb.append("file=");
			sb.append(file.getAbsolutePath());
			sb.append("] - ");
			if (e != null) {
				sb.append(e.getMessage());
			}
			backgroundMessage(2, sb	.toString(), 1);
		}
		boolean r = false;
		// The opened stream is handed to _initial and is not closed here; when opening fails the
		// error is logged and the result is false.
		if (bufferedInputStream != null) {
			r = initial(bufferedInputStream, password);
		}
		return r;
	}

	public boolean initial(InputStream inputStream, String password) {
		return _initial(inputStream, password);
	}

	protected abstract boolean _initial(InputStream inputStream, String password);

	// 取要导入的下一对象信息,如取文件的下一行,取结果集的下一行等,如需要跳出循环返回false,必须执行
	public abstract boolean next();

	// 取导入对象信息,必须执行
	public TransferInfo getTransferInfo() {
		// The subclass's raw record is always passed through the template mapping before it is
		// returned.
		return checkTransferInfo(_getTransferInfo());
	}

	// 取导入的原始对象信息,必须执行
	protected abstract TransferInfo _getTransferInfo();

	/**
	 * Returns the record unchanged when there is no record, template or target object. Otherwise
	 * each "property.X" mapping renames column X in info to the mapped field name, converting the
	 * value on the way when a format is given.
	 */
	public TransferInfo checkTransferInfo(TransferInfo transferInfo) {
		if (transferInfo == null) {
			return transferInfo;
		}
		ImportTemplet importTemplet = getImportTemplet();
		if (importTemplet == null) {
			return transferInfo;
		}
   	TObject tobject = getObject();
		if (tobject == null) {
			return transferInfo;
		}
		StringHash info = transferInfo.getInfo();
		if (info != null) {
			// 检查并修改数据
			StringHash fields = importTemplet.getFields();
			if (fields != null && !fields.isEmpty()) {
				Iterator<Map.Entry<String, String>> it = fields.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String field = entry.getKey();
					String realField = entry.getValue();
					if (field == null || field.isEmpty() || realField == null
							|| realField.isEmpty()) {
						continue;
					}
					// Only keys with the prefix are mappings; the field name is what follows
					// "property.".
					if (!field.startsWith(ImportTemplet.KEY_PREFIX_PROPERTY)) {
						continue;
					}
					String fieldName = field.substring(ImportTemplet.KEY_PREFIX_PROPERTY.length());
					String value = info.get(fieldName);
					// containsKey is checked rather than the value, so a column that is present
					// with a null value is still renamed.
					if (!info.containsKey(fieldName)) {
						continue;
					}
					// The format is looked up under the full mapping key plus ".format", matching
					// how ImportTemplet stores it.
					String format = importTemplet.getFormat(field + ImportTemplet.KEY_SUFFIX_FORMAT);
					if (format != null && !format.isEmpty()) {
						Property property = tobject.getProperty(realField);
						if (property != null) {
							String variable = property.getVariable();
							String parse = property.getParse();
							// Conversion happens only for a datetime property stored as a long.
							// For example, a mapped value parsed with its format becomes the
							// string of date.getTime(); if parsing gives null, the original text
							// is kept.
							if ("datetime".equals(parse) && "long".equals(variable)) {
								Date date = DataUtility.StringToDate(value, format);
								if (date != null) {
									value = date.getTime() + "";
								}
							}
						}
					}
					// Removing before putting keeps the entry when a column is mapped to its own
					// name.
					info.remove(fieldName);
					info.put(realField, value);
				}
			}
			// The same map is edited in place and then set back on the TransferInfo.
			transferInfo.setInfo(info);
		}
		return transferInfo;
	}

	// 取完对象信息后关闭引擎,必须执行
	public abstract void close();

	public void setHost(Host host) {
		this.host = host;
	}

	public Host getHost() {
		return host;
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

	public String getLocaleObjectString(String objectName, String keyId) {
		if (objectName != null && !objectName.isEmpty() && keyId != null
				&& !keyId.isEmpty()) {
			Host host = getHost();
			if (host != null) {
				LocaleManager localeManager = host.getLocaleManager();
				if (localeManager != null) {
					return localeManager.getObjectString(objectName, keyId);
				}
			}
		}
		return keyId;
	}

	public void setImportTemplet(ImportTemplet templet) {
		this.templet = templet;
	}

	public ImportTemplet getImportTemplet() {
		return templet;
	}

	public void setObject(TObject tobject) {
		this.tobject = tobject;
	}

	public TObject getObject() {
		return tobject;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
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

}
