/*
 * Maps an account record, kept as a StringHash of internal field names, to and from one LDAP entry
 * whose layout is read from the host's properties under the "milalin.system.ldap.user" sections.
 * Each configured LDAP attribute has a value setting that is either a literal or a "{field}"
 * reference to an account field, plus an optional algorithm used to hash it. update looks the
 * entry up by its DN and then calls edit or add; getInfo authenticates by searching with login and
 * password; remove deletes by DN. Every operation opens its own LDAPExecuter, connects, runs its
 * requests and disconnects, so no connection outlives a call.
 */
package net.milalin.protocol.ldap;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Vector;

import com.novell.ldap.LDAPDN;

import net.milalin.system.Host;
import net.milalin.system.MilaLin;
import net.milalin.system.MilaLinProperties;
import net.milalin.util.StringHash;

/**
 * Ldap 账号设置类。
 */
public class AccountLDAP {

	/**
	 * Source of the properties and of the MilaLin encoder; when null, every lookup below returns
	 * null and each operation returns false or null.
	 */
	private Host host;

	public AccountLDAP(Host host) {
		this.host = host;
	}

	/**
	 * 更新账号信息。
	 */
	public boolean update(StringHash accountInfo) {
		boolean flag = false;
		if (accountInfo != null) {
			//检查账号是否存在
			StringHash ldapInfo = getLdapInfo(accountInfo);
			if (ldapInfo != null) {
				flag = edit(accountInfo, ldapInfo);
			} else {
				flag = add(accountInfo);
			}
		}
		return flag;
	}

	/**
	 * 添加账号。
	 */
	protected boolean add(StringHash accountInfo) {
		if (accountInfo == null) {
			return false;
		}
		boolean flag = false;
		StringHash ldapInfo = infoToLdap(accountInfo);
		if (ldapInfo != null) {
			LDAPExecuter executer = new LDAPExecuter(getMilaLinProperties());
			if (executer.connect()) {
				String parent = getRootDN();
				String[] rdnAttrs = null;
				String rdn = getRDNAttr();
				if (rdn != null && rdn.length() > 0) {
					rdnAttrs = new String[]{rdn};
				}
				flag = executer.add(parent, rdnAttrs, ldapInfo);
				executer.disconnection();
			}
		}
		return flag;
	}

	/**
	 * 修改账号信息。
	 */
	protected boolean edit(StringHash accountInfo, StringHash ldapInfo) {
		if (accountInfo == null) {
			return false;
		}
		String dn = getDN(accountInfo);
		if (dn == null || dn.isEmpty()) {
			return false;
		}
		boolean flag = true;
		Vector<String> node = getLdapAttrs();
		if (node != null && node.size() > 0) {
			StringHash editInfo = new StringHash();
			for (String name : node) {
				setEditInfo(name, accountInfo, ldapInfo, editInfo);
			}
			if (editInfo.size() > 0) {
				LDAPExecuter executer = new LDAPExecuter(getMilaLinProperties());
				flag = false;
				if (executer.connect()) {
					flag = executer.modify(dn, editInfo);
					executer.disconnection();
				}
			}
		}
		return flag;
	}

	/**
	 * 设置修改信息中的单个属性。
	 */
	protected void setEditInfo(String ldapAttr, StringHash accountInfo, StringHash ldapInfo, StringHash editInfo) {
		if (ldapAttr == null || ldapAttr.isEmpty() || accountInfo == null || ldapInfo == null || editInfo == null) {
			return;
		}
		String oldValue = ldapInfo.get(ldapAttr);
		String newValue = null;
		String value = getAttrValue(ldapAttr);
		// A value of the form "{field}" names an account field; "{}" is only two characters long
		// and is kept as a literal like any other value.
		if (value != null && value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
			String fieldName = value.substring(1, value.length() - 1);
			newValue = accountInfo.get(fieldName);
			// An account that lacks the field leaves the attribute untouched.
			if (newValue == null) {
				return;
			}
			// The account's password field is passed through deCode before hashing, so the
			// algorithm is applied to the decoded form; infoToLdap does the same.
			if (fieldName.equals("account_password")) {
				newValue = deCode(newValue);
			}
			String algorithm = getLdapAlgorithm(ldapAttr);
			if (algorithm != null && algorithm.length() > 0) {
				newValue = AttributeUtility.Encode(newValue, algorithm);
			}
		} else {
			newValue = value;
		}

		if (oldValue != null && !oldValue.isEmpty()) {
			if (!oldValue.equals(newValue)) {
				editInfo.put(ldapAttr, newValue);
			}
		} else if (newValue != null) {
			editInfo.put(ldapAttr, newValue);
		}
	}

	/**
	 * 验证账号信息，并获取用户信息。
	 */
	public StringHash getInfo(String account, String password) {
		StringHash ldapInfo = getLdapInfo(account, password);
		if (ldapInfo == null) {
			return null;
		}
		StringHash info = new StringHash();

		Vector<String> node = getLdapAttrs();
		if (node != null && node.size() > 0) {
			for (String name : node) {
				if (name == null) {
					continue;
				}
				String value = getAttrValue(name);
				if (value != null && value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
					String fieldName = value.substring(1, value.length() - 1);
					if (fieldName == null || fieldName.isEmpty()) {
						continue;
					}
					String v = null;
					if (Objects.equals(fieldName, "account_login")) {
						v = account;
					} else if (Objects.equals(fieldName, "account_password")) {
						v = password;
					} else {
						// Read by LDAP attribute name but stored under the internal field name.
						v = ldapInfo.get(name);
					}
					info.put(fieldName, v);
				}
			}
		}
		return info;
	}

	/**
	 * 从ldap中获取账号信息。
	 */
	protected StringHash getLdapInfo(StringHash accountInfo) {
		if (accountInfo == null) {
			return null;
		}
		StringHash ldapInfo = null;
		LDAPExecuter executer = new LDAPExecuter(getMilaLinProperties());
		if (executer.connect()) {
			String parent = getRootDN();
			String rdn = getRDNAttr();
			if (rdn != null && rdn.length() > 0) {
				StringBuilder dn = new StringBuilder();
				String value = getAttrValue(rdn);
				if (value != null && value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
					String fieldName = value.substring(1, value.length() - 1);
					value = accountInfo.get(fieldName);
				}
				// escapeRDN escapes DN special characters in the value part, so a comma in a login
				// cannot start another RDN.
				dn.append(LDAPDN.escapeRDN(rdn + "=" + value));
				dn.append(",").append(parent);
				ldapInfo = executer.get(dn.toString(), null);
			}
			executer.disconnection();
		}
		return ldapInfo;
	}

	/**
	 * 验证账号信息，并获取从ldap中获取账号信息。
	 */
	protected StringHash getLdapInfo(String account, String password) {
		if (account == null || account.length() <= 0 || password == null || password.isEmpty()) {
			return null;
		}
		StringHash info = null;
		LDAPExecuter executer = new LDAPExecuter(getMilaLinProperties());
		if (executer.connect()) {
			String dn = getRootDN();
			ArrayList<String> condition = new ArrayList<String>();
			Vector<String> node = getLdapAttrs();
			if (node != null && node.size() > 0) {
				for (String name : node) {
					if (name == null) {
						continue;
					}
					String value = getAttrValue(name);
					if (value != null && value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
						String fieldName = value.substring(1, value.length() - 1);
						String v = null;
						if (fieldName.equals("account_login")) {
							v = account;
						} else if (fieldName.equals("account_password")) {
							String algorithm = getLdapAlgorithm(name);
							if (algorithm != null && algorithm.length() > 0) {
								v = AttributeUtility.Encode(password, algorithm);
							} else {
								v = password;
							}
						}
						if (v != null && !v.isEmpty()) {
							// escapeFilterValue stops characters such as '*' or ')' in a login or
							// password from changing the filter.
							condition.add(name + "=" + escapeFilterValue(v));
						}
					}
				}
			}
			// Conditions are nested pairwise with AND: for a, b and c the filter grows from "(a)"
			// to "(&(a)(b))" to "(&(&(a)(b))(c))". With no conditions the filter stays null.
			String filter = null;
			for (String c : condition) {
				StringBuilder sb = new StringBuilder();
				if (filter != null) {
					sb.append("(");
					sb.append("&").append(filter).append("(").append(c).append(")");
					sb.append(")");
				} else {
					sb.append("(").append(c).append(")");
				}
				filter = sb.toString();
			}
			// skip 0 and count 1 limit the result to the first matching entry below the root DN.
			Object[] obs = executer.search(dn, filter, null, 0, 1);
			if (obs != null && obs.length > 0 && obs[0] != null) {
				info = (StringHash) obs[0];
			}
			executer.disconnection();
		}
		return info;
	}

	/**
	 * 转义LDAP过滤器值中的特殊字符。
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * 从ldap中删除账号。
	 */
	public boolean remove(StringHash accountInfo) {
		boolean flag = false;
		if (accountInfo != null) {
			LDAPExecuter executer = new LDAPExecuter(getMilaLinProperties());
			if (executer.connect()) {
				String dn = getDN(accountInfo);
				flag = executer.delete(dn);
				executer.disconnection();
			}
		}
		return flag;
	}

	/**
	 * 账号属性由内部属性转换成ldap属性。
	 */
	protected StringHash infoToLdap(StringHash accountInfo) {
		if (accountInfo == null) {
			return null;
		}
		StringHash ldapInfo = new StringHash();
		Vector<String> node = getLdapAttrs();
		if (node != null && node.size() > 0) {
			for (String name : node) {
				if (name == null || name.length() <= 0) {
					continue;
				}
				String value = getAttrValue(name);
				if (value != null && value.startsWith("{") && value.endsWith("}") && value.length() > 2) {
					String fieldName = value.substring(1, value.length() - 1);
					String v = accountInfo.get(fieldName);
					if (v != null && !v.isEmpty()) {
						if (Objects.equals(fieldName, "account_password")) {
							v = deCode(v);
						}
						String algorithm = getLdapAlgorithm(name);
						if (algorithm != null && algorithm.length() > 0) {
							v = AttributeUtility.Encode(v, algorithm);
						}
						ldapInfo.put(name, v);
					}
				} else {
					ldapInfo.put(name, value);
				}
			}
		}
		return ldapInfo;
	}

	/**
	 * 获取节点名字。
	 */
	protected String getNodeName() {
		String nodeName = "user";
		return nodeName;
	}

	/**
	 * 获取ldap对应账户的DN。
	 */
	protected String getDN(StringHash accountInfo) {
		String value = null;
		if (accountInfo != null) {
			MilaLinProperties tp = getMilaLinProperties();
			if (tp != null) {
				String rdn = tp.get("milalin.system.ldap." + getNodeName(), "rdn");
				if (rdn != null && !rdn.isEmpty()) {
					StringBuilder dn = new StringBuilder();
					String val = getAttrValue(rdn);
					if (val != null && val.startsWith("{") && val.endsWith("}") && val.length() > 2) {
						String fieldName = val.substring(1, val.length() - 1);
						val = accountInfo.get(fieldName);
					}
					dn.append(LDAPDN.escapeRDN(rdn + "=" + val));
					dn.append(",");
					dn.append(getRootDN());
					value = dn.toString();
				}
			}
		}
		return value;
	}

	/**
	 * 获取ldap中保存账户的根目录。
	 */
	protected String getRootDN() {
		MilaLinProperties tp = getMilaLinProperties();
		if (tp != null) {
			return tp.get("milalin.system.ldap." + getNodeName(), "parent");
		} else {
			return null;
		}
	}

	/**
	 * 获取ldap中DN属性的相对路径。
	 */
	protected String getRDNAttr() {
		MilaLinProperties tp = getMilaLinProperties();
		if (tp != null) {
			return tp.get("milalin.system.ldap." + getNodeName(), "rdn");
		} else {
			return null;
		}
	}

	/**
	 * 获取ldap属性名集合。
	 */
	protected Vector<String> getLdapAttrs() {
		MilaLinProperties tp = getMilaLinProperties();
		if (tp != null) {
			// The returned names are iterated as the LDAP attribute names by add, edit, getInfo
			// and the login search.
			return tp.getProperties("milalin.system.ldap." + getNodeName());
		} else {
			return null;
		}
	}

	/**
	 * 获取属性值映射。
	 */
	protected String getAttrValue(String attrName) {
		MilaLinProperties tp = getMilaLinProperties();
		if (tp != null && attrName != null && !attrName.isEmpty()) {
			// Per-attribute settings live in a section named after the attribute, such as
			// "milalin.system.ldap.user.uid", with the keys value and algorithm.
			return tp.get("milalin.system.ldap." + getNodeName() + "." + attrName, "value");
		} else {
			return null;
		}
	}

	/**
	 * 获取ldap属性应用的算法。
	 */
	protected String getLdapAlgorithm(String attrName) {
		MilaLinProperties tp = getMilaLinProperties();
		if (tp != null && attrName != null && !attrName.isEmpty()) {
			return tp.get("milalin.system.ldap." + getNodeName() + "." + attrName, "algorithm");
		} else {
			return null;
		}
	}

	/**
	 * 获取tekinfo.properties对象。
	 */
	protected MilaLinProperties getMilaLinProperties() {
		Host host = getHost();
		if (host != null) {
			return host.getMilaLinProperties();
		} else {
			return null;
		}
	}

	/**
	 * 获取Host对象。
	 */
	protected Host getHost() {
		return host;
	}

	/**
	 * Returns str unchanged when there is no host or no MilaLin.
	 */
	protected String enCode(String str) {
		Host host = getHost();
		if (host != null) {
			MilaLin milalin = host.getMilaLin();
			if (milalin != null) {
				str = milalin.enCode(str);
			}
		}
		return str;
	}

	/**
	 * Returns str unchanged when there is no host or no MilaLin.
	 */
	protected String deCode(String str) {
		Host host = getHost();
		if (host != null) {
			MilaLin milalin = host.getMilaLin();
			if (milalin != null) {
				str = milalin.deCode(str);
			}
		}
		return str;
	}
}
