/*
 * Runs one table transfer described by an XML file. It reads the root's table element and picks a
 * DBTransfer: the class named in its class attribute, built through a Host constructor, or
 * DBTransfer itself. It then opens the connections, runs the transfer and closes them. Returns
 * null when the host or either file is missing or the transfer file is not a regular file,
 * otherwise a {handled, failed} array. That array stays {0,0} when the table element or its
 * attributes are unusable, and becomes null if the transfer call fails.
 */
package net.milalin.transfer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DBTransferFactory {

	/**
	 * User messages go to the listener first, falling back to host.foregroundMessage. Parse and
	 * reflection errors go only to the background log at type 4.
	 */
	public static int[] TakallTransfer(Host host, File dbFile, File transferFile, MessageListener listener) {
		if (host == null) {
			if (listener != null) {
				listener.appendln("Host is null!");
			}
			return null;
		}
		if (dbFile == null) {
			String msg = host.getLocaleManager().getString("message.transfer.error.noDatabaseFile");
			if (listener != null) {
				listener.appendln(msg);
			} else {
				host.foregroundMessage(msg);
			}
			return null;
		}

		if (transferFile == null) {
			String msg = host.getLocaleManager().getString("message.transfer.error.noTransferFile");
			if (listener != null) {
				listener.appendln(msg);
			} else {
				host.foregroundMessage(msg);
			}
			return null;
		}

		if (transferFile.exists() && transferFile.isFile()) {

			SAXReader reader = new SAXReader();
			Document document = null;
			try {
				document = reader.read(transferFile);
			} catch (DocumentException e) {
				StringBuilder error = new StringBuilder();
				error.append("DocumentException when read xml file[");
				error.append(transferFile.getAbsolutePath());
				error.append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				host.backgroundMessage(4, error.toString(), 1);
			}

			Element table = null;
			if (document != null) {
				Element root = document.getRootElement();
				if (root != null) {
					table = root.element("table");

				}
			}
			// Starts at {0,0}, so a transfer file without usable table info returns zeros rather
			// than null.
			int count[] = new int[2];
			count[0] = 0;
			count[1] = 0;
			if (table != null) {
				String originTable = table.attributeValue("origin");
				String currTable = table.attributeValue("current");
				if (originTable != null && !originTable.isEmpty() && currTable != null && !currTable.isEmpty()) {
					StringBuilder msg = new StringBuilder();
					msg.append(host.getLocaleManager().getString("message.transfer.table"));
					msg.append(":");
					msg.append(originTable).append("->").append(currTable);
					if (listener != null) {
						listener.appendln(msg.toString());
					} else {
						host.foregroundMessage(msg.toString());
					}

					// Every child element of table becomes a field definition, and each child's
					// element name is the target column.
					List<Element> list = table.elements();

					DBTransfer transfer = null;
					// A custom class must be a DBTransfer subclass with a public Host constructor.
					// Any failure along the way leaves transfer null, which is reported as
					// "DBTransfer is not found."
					String className = table.attributeValue("class");
					if (className != null && !className.isEmpty()) {
						Class<?> cls = null;
						try {
							cls = Class.forName(className);
						} catch (ClassNotFoundException e) {
							StringBuilder error = new StringBuilder();
							error.append("ClassNotFoundException when create Class[");
							error.append(className);
							error.append("] - ");
							if (e != null) {
								error.append(e.getMessage());
							}
							host.backgroundMessage(4, error.toString(), 1);
						}

						if (cls != null) {
							Constructor<?> constructor = null;
							try {
								constructor = cls.getConstructor(Host.class);
							} catch (NoSuchMethodException e) {
								StringBuilder error = new StringBuilder();
								error.append("NoSuchMethodException when get constructor[net.milalin.system.Host]");
								error.append(" - ");
								if (e != null) {
									error.append(e.getMessage());
								}
								host.backgroundMessage(4, error.toString(), 1);
							}

							if (constructor != null) {
								try {
									transfer = (DBTransfer) constructor.newInstance(host);
								} catch (InvocationTargetException | IllegalAccessException | InstantiationException | ClassCastException e) {
									StringBuilder error = new StringBuilder();
									error.append("Exception when constructor get new Instance[net.milalin.system.Host]");
									error.append(" - ");
									if (e != null) {
										error.append(e.getMessage());
									}
									host.backgroundMessage(4, error.toString(), 1);
								}
							}
						}
					} else {
						transfer = new DBTransfer(host);
					}

					if (transfer != null) {
						transfer.setDBConfig(dbFile);
						transfer.setListener(listener);
						boolean flag = transfer.createConnection();
						if (flag) {
							// The identity attribute is comma-separated, e.g. "id,code"; when
							// StringToArray yields null, the transfer falls back to the field
							// marked identity.
							String identity[] = DataUtility.StringToArray(table.attributeValue("identity"), ",");
							count = transfer.transfer(currTable, originTable, identity, list);
						}
						// Called even when createConnection failed part-way, so a connection that
						// did open is released.
						transfer.closeConnection();
					} else {
						String message = "DBTransfer is not found.";
						if (listener != null) {
							listener.appendln(message);
						} else {
							host.foregroundMessage(message);
						}
					}
				}
			} else {
				String message = host.getLocaleManager().getString("message.transfer.error.transferFile");
				if (listener != null) {
					listener.appendln(message);
				} else {
					host.foregroundMessage(message);
				}
			}
			return count;
		}

		return null;
	}

}
