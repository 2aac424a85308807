/*
 * Wraps one Novell JLDAP LDAPConnection for single-entry add, modify, read, delete and subtree
 * search, converting entries to and from StringHash maps of attribute name to one string value.
 * Settings come from the constructor or from the "milalin.system.ldap" section's address, port,
 * user and password keys. Callers must call connect, which binds with LDAP v3, before any
 * operation; each operation returns false or null while not connected, and disconnection releases
 * the connection. Every LDAPException caught here is logged through MilaLin and turned into a
 * false or null result instead of being thrown.
 */
package net.milalin.protocol.ldap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPDN;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPModification;
import com.novell.ldap.LDAPSearchResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.milalin.system.MilaLin;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Ldap数据库操作。
 * <p>
 * LDAPExecuter to add and modify user's info.
 *
 */
public class LDAPExecuter {

	private String user;
	private String password;
	private String address;
	private int port;
	/**
	 * Non-null only between a successful connect and the next disconnection; shared by every
	 * operation.
	 */
	LDAPConnection connection;

	/**
	 * 构造来自指定地址的连接。
	 */
	public LDAPExecuter(String address, int port, String user, String password) {
		setAddress(address);
		setPort(port);
		setUser(user);
		setPassword(password);
	}

	/**
	 * 构造来自TekinfoPeroperties的连接。
	 */
	public LDAPExecuter(MilaLinProperties milalinProperties) {
		if (milalinProperties != null) {
			setAddress(milalinProperties.get("milalin.system.ldap", "address"));
			setPort(DataUtility.StringToInt(milalinProperties.get("milalin.system.ldap", "port")));
			setUser(milalinProperties.get("milalin.system.ldap", "user"));
			setPassword(milalinProperties.get("milalin.system.ldap", "password"));
		}
	}

	/**
	 * 连接数据库。
	 */
	public boolean connect() {
		// Drops any earlier connection first so repeated calls do not leave one open.
		disconnection();
		boolean flag = false;
		// All four settings are required and the port must be positive; otherwise no network call
		// is made.
		if (address == null || address.length() <= 0 || port <= 0 || user == null || user.length() <= 0
				|| password == null || password.length() <= 0) {
			return flag;
		}
		try {
			connection = new LDAPConnection();
			connection.connect(getAddress(), getPort());
			connection.bind(LDAPConnection.LDAP_V3, getUser(), getPassword());
			flag = true;
		} catch (LDAPException e) {
			StringBuilder error = new StringBuilder();
			error.append("LDAPException when construct and connect to LDAPConnection!");
			error.append("[address=").append(getAddress()).append(", ").append("port=").append(getPort()).append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString(), 1);
			// A failed connect or bind leaves connection null, so later operations see isConnected
			// as false.
			disconnection();
		}
		return flag;
	}

	/**
	 * 断开与数据库的连接。
	 */
	public void disconnection() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (LDAPException e) {
				StringBuilder error = new StringBuilder();
				error.append("LDAPException when disconnect!").append("[address=").append(getAddress()).append(", ")
						.append("port=").append(getPort()).append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
			// Cleared even when disconnect throws, so the executer can connect again.
			connection = null;
		}
	}

	/**
	 * 检查LDAP连接是否存在。
	 */
	public boolean isConnected() {
		boolean flag = false;
		if (connection != null) {
			flag = connection.isConnected();
		}
		return flag;
	}

	/**
	 * 添加一项记录。
	 */
	public boolean add(String parent, String[] rdnAttrs, StringHash info) {
		if (!isConnected()) {
			return false;
		}
		if (parent == null || parent.length() <= 0 || rdnAttrs == null || rdnAttrs.length <= 0 || info == null
				|| info.size() <= 0) {
			return false;
		}
		StringBuilder dn = new StringBuilder();
		boolean plus = false;
		for (int i = 0; i < rdnAttrs.length; i++) {
			if (rdnAttrs[i] == null) {
				continue;
			}
			String value = info.get(rdnAttrs[i]);
			if (value == null || value.length() <= 0) {
				continue;
			}
			if (plus) {
				dn.append("+");
			} else {
				plus = true;
			}
			dn.append(LDAPDN.escapeRDN(rdnAttrs[i] + "=" + value));
		}
		dn.append(",").append(parent);

		LDAPAttributeSet attributeSet = new LDAPAttributeSet();
		Set<Map.Entry<String, String>> set = info.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			String value = en.getValue();
			if (key == null || value == null) {
				continue;
			}
			attributeSet.add(new LDAPAttribute(key, value));
		}
		boolean flag = false;
		LDAPEntry entry = new LDAPEntry(dn.toString(), attributeSet);
		try {
			connection.add(entry);
			flag = true;
		} catch (LDAPException e) {
			StringBuilder error = new StringBuilder();
			error.append("LDAPException when add entry!").append("[address=").append(getAddress()).append(", ")
					.append("port=").append(getPort()).append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString(), 1);
		}
		return flag;
	}

	/**
	 * 更新一条记录。
	 */
	public boolean modify(String dn, StringHash info) {
		if (!isConnected()) {
			return false;
		}
		if (dn == null || dn.length() <= 0 || info == null || info.size() <= 0) {
			return false;
		}
		ArrayList<LDAPModification> list = new ArrayList<LDAPModification>();

		Set<Map.Entry<String, String>> set = info.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> en = it.next();
			String key = en.getKey();
			String value = en.getValue();
			if (key == null || value == null) {
				continue;
			}
			LDAPModification modification = new LDAPModification(LDAPModification.REPLACE,
					new LDAPAttribute(key, value));
			list.add(modification);
		}
		boolean flag = false;
		int size = list.size();
		if (size > 0) {
			try {
				connection.modify(dn, list.toArray(new LDAPModification[size]));
				flag = true;
			} catch (LDAPException e) {
				StringBuilder error = new StringBuilder();
				error.append("LDAPException when modify entry!").append("[address=").append(getAddress()).append(", ")
						.append("port=").append(getPort()).append("] - ");
				if (e != null) {
					error.append(e.getMessage());
				}
				appendMessage(4, error.toString(), 1);
			}
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取指定DN的一条记录。
	 */
	public StringHash get(String dn, String[] attrs) {
		if (!isConnected()) {
			return null;
		}
		if (dn == null || dn.length() <= 0) {
			return null;
		}
		LDAPSearchResults results = null;
		try {
			results = connection.search(dn, LDAPConnection.SCOPE_BASE, null, attrs, false);
			if (results == null || !results.hasMore()) {
				return null;
			}
			StringHash info = new StringHash();
			LDAPEntry en = results.next();
			LDAPAttributeSet set = en.getAttributeSet();
			if (set != null) {
				Iterator<LDAPAttribute> it = set.iterator();
				while (it.hasNext()) {
					LDAPAttribute attr = it.next();
					info.put(attr.getName(), attr.getStringValue());
				}
			}
			return info;
		} catch (LDAPException e) {
			StringBuilder error = new StringBuilder();
			error.append("LDAPException when get entry!").append("[address=").append(getAddress()).append(", ")
					.append("port=").append(getPort()).append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString(), 1);
		}
		return null;
	}

	/**
	 * 获取指定条件的多条记录。
	 */
	public Object[] search(String dn, String condition, String[] attrs, int skip, int count) {
		if (!isConnected()) {
			return null;
		}
		if (dn == null || dn.length() <= 0) {
			return null;
		}
		LDAPSearchResults results = null;
		try {
			results = connection.search(dn, LDAPConnection.SCOPE_SUB, condition, attrs, false);
			if (results != null) {
				int num = 0;
				ArrayList<StringHash> list = new ArrayList<StringHash>();
				while (results.hasMore()) {
					if (skip-- > 0) {
						results.next();
						continue;
					}
					StringHash info = new StringHash();
					LDAPEntry entry = results.next();
					if (entry != null && dn.equals(entry.getDN())) {
						continue;
					}
					// A null entry still adds an empty map and counts toward count.
					if (entry != null) {
						if (!dn.equals(entry.getDN())) {
							LDAPAttributeSet set = entry.getAttributeSet();
							if (set != null) {
								Iterator<LDAPAttribute> it = set.iterator();
								while (it.hasNext()) {
									LDAPAttribute attr = it.next();
									info.put(attr.getName(), attr.getStringValue());
								}
							}
						}
					}
					list.add(info);
					num++;
					if (count > 0) {
						if (num == count) {
							break;
						}
					}
				}
				return list.toArray(new StringHash[list.size()]);
			}
		} catch (LDAPException e) {
			StringBuilder error = new StringBuilder();
			error.append("LDAPException when get list entry!").append("[address=").append(getAddress()).append(", ")
					.append("port=").append(getPort()).append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString(), 1);
		}
		return null;
	}

	/**
	 * 删除一条记录。
	 */
	public boolean delete(String dn) {
		if (!isConnected()) {
			return false;
		}
		if (dn == null || dn.length() <= 0) {
			return false;
		}
		boolean flag = false;
		try {
			connection.delete(dn);
			flag = true;
		} catch (LDAPException e) {
			StringBuilder error = new StringBuilder();
			error.append("LDAPException when delete entry!").append("[address=").append(getAddress()).append(", ")
					.append("port=").append(getPort()).append("] - ");
			if (e != null) {
				error.append(e.getMessage());
			}
			appendMessage(4, error.toString(), 1);
		}
		return flag;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Forwards to MilaLin with deep raised by one; does nothing when no MilaLin instance exists.
	 */
	private void appendMessage(int type, String message, int deep) {
		MilaLin milalin = MilaLin.getInstance();
		if (milalin != null) {
			milalin.appendMessage(type, message, deep + 1);
		}
	}
}
