package net.milalin.remoting;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.milalin.database.SQLExecuter;
import net.milalin.database.Table;
import net.milalin.object.IconStructure;
import net.milalin.object.TObject;
import net.milalin.system.Client;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ImportIconRemoting extends Remoting {

	/**
	 * Each early exit sets its own code and message before returning. Parameters is only checked
	 * for null here; its entries are never read.
	 */
	public Result importIcon(String tokenCode, String clientIp, StringHash parameters) {

		Result result = new Result();

		Host host = getHost(tokenCode, clientIp, result);
		if (host == null) {
			result.setCode(418);
			result.append("418").appendln(" - Host is null!");
			return result;
		}

		host.getForegroundMessage(true);

		if (parameters == null) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
			return result;
		}

		// The caller must be the MilaLin client and also a supervisor. Each check sets its own
		// code and message before returning false.
		if (!isMilaLinClient(host, result)) {
			return result;
		}

		if (!isSupervisor(host, result)) {
			return result;
		}

		// The database executor and the locale manager are checked before any file is read, so a
		// missing one stops the import before anything is written.
		File root = host.getIconDir();
		if (!root.isDirectory() || !root.exists()) {
			result.setCode(417);
			result.appendln(host.getLocaleString("message.error.iconDirNotFound"));
			return result;
		}

		SQLExecuter sqlExecuter = host.getSQLExecuter();
		if (sqlExecuter == null) {
			result.setCode(417);
			result.appendln(host.getLocaleString("message.error.sqlExecuterIsNull"));
			return result;
		}

		LocaleManager localeManager = host.getLocaleManager();
		if (localeManager == null) {
			result.setCode(417);
			result.appendln(host.getLocaleString("message.error.hostLocaleNotFound"));
			return result;
		}

		// Only subdirectories of the root are kept, and each one's name is used as an object name.
		// listFiles returns null on an I/O error, and the null check below treats that like an
		// empty root.
		File[] dir = root.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname == null || !pathname.isDirectory()) {
					return false;
				}
				return true;
			}
		});
		// Cleared by an unknown object, an object without an icon structure, or any failed import.
		// If the root has no subdirectories it stays true, so the final code is 0 and no totals
		// line is written.
		boolean flag = true;
		if (dir != null && dir.length > 0) {

			// Index 0 counts successes and index 1 counts failures; count below keeps the same
			// tally for one object and is added into total.
			int[] total = new int[2];

			for (int i = 0; i < dir.length; i++) {

				if (dir[i] != null) {

					String objectName = dir[i].getName();
					result.append(objectName).append(":");

					TObject tobject = host.getObject(objectName);
					if (tobject == null) {
						flag = false;
						result.appendln(host.getLocaleObjectString(objectName, "message.error.objectNotFound"));
					} else {

						IconStructure iconStructure = tobject.getIconStructure();
						if (iconStructure == null) {
							flag = false;
							result.appendln(host.getLocaleObjectString(objectName, "message.error.tobjectNotSupportIcon"));
						} else {

							result.append(" ");
							int[] count = new int[2];

							// Each subdirectory of an object directory is named by an object id,
							// e.g. Customer/42/ for id 42 of object Customer.
							File[] list = dir[i].listFiles(new FileFilter() {

								@Override
								public boolean accept(File pathname) {
									if (pathname == null || !pathname.isDirectory()) {
										return false;
									}
									return true;
								}
							});

							if (list != null && list.length > 0) {
								for (int j = 0; j < list.length; j++) {

									if (list[j] != null) {

										// Directories are skipped silently, counting as neither
										// success nor failure, when the name gives an id of 0 or
										// less, the host has no info for the id, or there is no
										// non-empty matching file.
										long objectId = DataUtility.StringToLong(list[j].getName());
										if (objectId > 0) {
											StringHash info = host.getInfo(tobject, objectId);
											if (info != null) {

												File file = getIcon(list[j], objectName);
												if (file != null && file.length() > 0) {

													boolean in = importIcon(host, file, tobject, objectId, iconStructure, sqlExecuter, localeManager, result);
													if (in) {
														count[0]++;
													} else {
														count[1]++;
													}

													// One failed import is enough to make the overall
													// code 417, even if the other imports succeed.
													flag &= in;
												}
											}
										}
									}
								}
							}

							total[0] += count[0];
							total[1] += count[1];

							// Appends a per-object line such as "Customer: <success>:3
							// <failure>:1", using the localized labels.
							result.append(host.getLocaleString("message.importIcon.success")).append(":").append(count[0] + "");
							result.append("    ");
							result.append(host.getLocaleString("message.importIcon.failure")).append(":").appendln(count[1] + "");
						}
					}
				}
			}

			result.append(host.getLocaleString("message.importIcon.total")).append(": ");
			result.append(host.getLocaleString("message.importIcon.success")).append(":").append(total[0] + "");
			result.append("    ");
			result.append(host.getLocaleString("message.importIcon.failure")).append(":").appendln(total[1] + "");
		}

		// Reached only after all checks passed; the code depends only on the flag built during the
		// walk.
		if (flag) {
			result.setCode(0);
		} else {
			result.setCode(417);
		}

		return result;
	}

	/**
	 * Takes the mime type from the file name. If opening the file fails, the error is logged and
	 * false is returned without touching the database. A failure while closing is logged but does
	 * not change the returned result.
	 */
	private boolean importIcon(Host host, File file, TObject tobject, long objectId, IconStructure iconStructure, SQLExecuter sqlExecuter, LocaleManager localeManager, ResultInterface result) {

		boolean flag = false;
		String mimeType = localeManager.getMimeTypeFromFileName(file, null);

		FileInputStream fins = null;

		try {
			fins = new FileInputStream(file);
		} catch (IOException e) {
			StringBuilder error = new StringBuilder();
			error.append("IOException when construct FileInputStream![file=").append(file.getAbsolutePath()).append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			host.backgroundMessage(4, error.toString(), 1);
		}

		if (fins != null) {
			// Mime type (with the file name), size and modification time are taken from the file itself.
			flag = importIcon(host, fins, tobject, objectId, mimeType, file.length(), file.lastModified(), iconStructure, sqlExecuter, localeManager, result);
			try {
				fins.close();
			} catch (IOException e) {
				StringBuilder error = new StringBuilder();
				error.append("IOException when close FileInputStream![file=").append(file.getAbsolutePath()).append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}
		}

		return flag;
	}

	/**
	 * Both icon tables must exist and the blob and mime field names must be non-empty; otherwise a
	 * message is appended and false is returned. Rows in both tables are keyed by the table's
	 * identity column, with objectId as the value.
	 */
	private boolean importIcon(Host host, InputStream ins, TObject tobject, long objectId, String mime, long length, long modifyTime, IconStructure iconStructure, SQLExecuter sqlExecuter, LocaleManager localeManager, ResultInterface result) {

		Table iconTable = tobject.getTable(iconStructure.getTableName());
		Table iconBlobTable = tobject.getTable(iconStructure.getBlobTableName());

		if (iconTable == null || iconBlobTable == null) {
			StringBuilder error = new StringBuilder();
			error.append(tobject.getName()).append(" not defined icon table or icon_blob table!");
			host.backgroundMessage(3, error.toString(), 1);

			StringBuilder message = new StringBuilder();
			message.append(tobject.getName()).append(": ");
			message.append(localeManager.getObjectString(tobject.getName(), "message.error.iconTableNotFound"));
			result.appendln(message.toString());

			return false;
		}

		String blobField = iconStructure.getBlobField();
		String mimeField = iconStructure.getMimeField();
		if (blobField == null || blobField.isEmpty() || mimeField == null || mimeField.isEmpty()) {
			StringBuilder error = new StringBuilder();
			error.append(tobject.getName()).append(" not defined icon_blob icon_mime field!");
			host.backgroundMessage(3, error.toString(), 1);

			StringBuilder message = new StringBuilder();
			message.append(tobject.getName()).append(": ");
			message.append(localeManager.getObjectString(tobject.getName(), "message.error.iconTableField"));
			result.appendln(message.toString());

			return false;
		}

		boolean flag = false;

		// The blob row is looked up by objectId as a string. If it is missing, a row holding only
		// the identity is inserted first, because setBinary writes into an existing row.
		String iconBlobIdentity = tobject.getIdentity(iconBlobTable.getName());
		StringHash iconBlobInfo = sqlExecuter.get(iconBlobTable, iconBlobIdentity, objectId + "");
		if (iconBlobInfo == null) {
			iconBlobInfo = new StringHash();
			iconBlobInfo.put(iconBlobIdentity, objectId);
			flag = sqlExecuter.add(iconBlobTable, iconBlobInfo);
			if (flag) {
				flag = sqlExecuter.setBinary(iconBlobTable, iconBlobIdentity, objectId + "", blobField, ins, length);
			}
		} else {
			flag = sqlExecuter.setBinary(iconBlobTable, iconBlobIdentity, objectId + "", iconStructure.getBlobField(), ins, length);
		}

		// Metadata is written only after the binary write succeeds, so a failed blob write leaves
		// the icon table unchanged.
		if (flag) {

			String iconIdentity = tobject.getIdentity(iconTable.getName());
			StringHash newIconInfo = new StringHash();

			if (iconStructure.getLengthField() != null) {
				newIconInfo.put(iconStructure.getLengthField(), length);
			}

			// If mime is null, no metadata row is written, and the flag from the blob write is
			// returned as it stands.
			if (mime != null) {
				newIconInfo.put(iconStructure.getMimeField(), mime);
				newIconInfo.put(iconStructure.getTimeField(), modifyTime);

				StringHash iconInfo = sqlExecuter.get(iconTable, iconIdentity, objectId + "");
				// Inserts a new metadata row keyed by objectId, or updates the fields of the
				// existing one.
				if (iconInfo == null) {
					newIconInfo.put(iconIdentity, objectId);
					flag = sqlExecuter.add(iconTable, newIconInfo);
				} else {
					flag = sqlExecuter.set(iconTable, newIconInfo, iconIdentity, objectId);
				}
			}
		}

		return flag;
	}

	/**
	 * Returns the first regular file in dir whose name starts with objectName, or null. Because
	 * this is a prefix match, "CustomerOld.png" also matches "Customer". listFiles gives no order,
	 * so if several files match, which one is picked is not fixed.
	 */
	private File getIcon(File dir, String objectName) {

		File[] list = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname == null || !pathname.isFile()) {
					return false;
				}

				String fileName = pathname.getName();
				if (fileName == null || !fileName.startsWith(objectName)) {
					return false;
				}

				return true;
			}
		});

		if (list != null && list.length > 0) {
			for (File file : list) {
				if (file != null) {
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * True only when credentials, a user and user.isSupervisor(host) are all present and true. On
	 * failure it sets code 419 and the parameter error message.
	 */
	private boolean isSupervisor(Host host, Result result) {

		boolean flag = false;

		Credentials credentials = host.getCredentials();
		if (credentials != null) {
			User user = credentials.getUser();
			if (user != null) {
				flag = user.isSupervisor(host);
			}
		}

		if (!flag) {
			result.setCode(419);
			result.appendln(host.getLocaleString("message.resultMessage.error.param"));
		}

		return flag;
	}

	/**
	 * True only when the credentials' client user name equals a fixed literal. On failure, and
	 * only if result is non-null, it sets code 400 and appends the no-right message followed by
	 * CRLF.
	 */
	private boolean isMilaLinClient(Host host, Result result) {

		boolean flag = false;

		Credentials credentials = host.getCredentials();
		if (credentials != null) {
			Client client = credentials.getClient();
			if (client != null) {
				String userName = client.getUserName();
				if ((userName != null) && userName.equals("MilaLin")) {
					flag = true;
				}
			}
		}

		if (!flag && (result != null)) {
			result.setCode(400);
			result.append(host.getLocaleString("message.noRight"));
			result.append("\r\n");
		}

		return flag;
	}
}
