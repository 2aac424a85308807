package net.milalin.protocol.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.milalin.servlet.system.Accounts;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * With milalin.system.ldap set (config/milalin.xml; scripts/ldap serves it), accounts are mirrored to LDAP
 * when added, changed and removed, and a login whose account is only in LDAP succeeds.
 */
public class AccountLDAPTest {
	/**
	 * Base DN of account entries; entry() reads uid=<login>,PEOPLE.
	 */
	static final String PEOPLE = "ou=people,dc=milalin,dc=net";

	/** The entry of uid=login as the program's own executer reads it, or null. */
	static StringHash entry(String login) {
		// Uses the program's own LDAPExecuter. disconnection runs in finally, so the connection is
		// released even if get throws, and get yields null for a missing entry (as the removal
		// test relies on).
		LDAPExecuter ldap = new LDAPExecuter("127.0.0.1", 3389, "cn=admin,dc=milalin,dc=net", "milalin");
		ldap.connect();
		try {
			return ldap.get("uid=" + login + "," + PEOPLE, null);
		} finally {
			ldap.disconnection();
		}
	}

	static String sha(String password) throws Exception {
		// The expected userPassword is the SHA-1 digest of the UTF-8 password, Base64-encoded and
		// prefixed with {SHA}.
		return "{SHA}" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8")));
	}

	static String adminToken(TestClient client) throws Exception {
		// Logs in as the administrator and returns the tokenCode of the result; setInfo and
		// removeInfo below need this token.
		return (String) TestClient.prop(client.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN,
				Setup.ADMIN_PASSWORD, "en", "test", TestClient.IP, 32, 0L, null, null), "tokenCode");
	}

	static String addAccount(TestClient client, String name, String login, String password) throws Exception {
		// Registration runs under an anonymous token; account_confirm must equal the password.
		Object anonymous = client.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "test", TestClient.IP, null, null);
		StringHash account = new StringHash();
		account.put("account_name", name);
		account.put("account_login", login);
		account.put("account_password", password);
		account.put("account_confirm", password);
		Object added = client.call("AccountRm.addInfo", TestClient.prop(anonymous, "tokenCode"), TestClient.IP, account);
		// Code 0 means success, and the message is shown if it is not.
		assertEquals(String.valueOf(TestClient.prop(added, "message")), 0, TestClient.code(added));
		String value = (String) TestClient.prop(added, "value");
		// The id is whatever follows the first '=' of value; for "account_id=42" that is "42".
		// Without any '=', indexOf gives -1, the substring starts at 0, and the whole value is
		// returned.
		return value.substring(value.indexOf('=') + 1);
	}

	@Test
	public void accountAddedChangedAndRemovedInLdap() throws Exception {
		TestClient client = new TestClient();
		String id = addAccount(client, "Lina Ldap", "lina", "lina1234");
		// the mapping of milalin.system.ldap.user: literal values, {field} values, the SHA password, the user's name
		StringHash added = entry("lina");
		assertNotNull(added);
		assertEquals("inetOrgPerson", added.get("objectClass"));
		assertEquals("Lina Ldap", added.get("cn"));
		assertEquals("lina", added.get("sn"));
		assertEquals(sha("lina1234"), added.get("userPassword"));
		assertEquals("Lina Ldap", added.get("displayName"));

		String admin = adminToken(client);
		StringHash edit = new StringHash();
		edit.put("account_id", id);
		edit.put("account_name", "Lina Changed");
		assertEquals(0, TestClient.code(client.call("AccountRm.setInfo", admin, TestClient.IP, edit)));
		// The entry is re-read after the edit, so cn must follow account_name.
		assertEquals("Lina Changed", entry("lina").get("cn"));

		StringHash remove = new StringHash();
		remove.put("account_id", id);
		assertEquals(0, TestClient.code(client.call("AccountRm.removeInfo", admin, TestClient.IP, remove)));
		// Removing the account deletes the LDAP entry.
		assertNull(entry("lina"));
		client.close();
	}

	@Test
	public void aUserRenamingItselfReachesLdap() throws Exception {
		TestClient client = new TestClient();
		String id = addAccount(client, "Luna Ldap", "luna", "luna1234");
		// The user edits its own record over HTTP (my=true); this route reports the code as the
		// string "0", and user_name must reach displayName.
		TestClient user = Accounts.login("luna", "luna1234");
		JSONObject edited = user.post("/http/user", "objectName", "User", "action", "setInfo", "my", "true", "user_name", "Luna Renamed");
		assertEquals(edited.toString(), "0", edited.getString("code"));
		assertEquals("Luna Renamed", entry("luna").get("displayName"));

		StringHash remove = new StringHash();
		remove.put("account_id", id);
		// Removes the test account so the login "luna" is free again.
		assertEquals(0, TestClient.code(client.call("AccountRm.removeInfo", adminToken(client), TestClient.IP, remove)));
		client.close();
	}

	@Test
	public void loginWithAccountOnlyInLdap() throws Exception {
		// This entry is built with the LDAP library directly, so it exists only in LDAP and not as
		// an account.
		LDAPAttributeSet attributes = new LDAPAttributeSet();
		attributes.add(new LDAPAttribute("objectClass", "inetOrgPerson"));
		attributes.add(new LDAPAttribute("uid", "ldaponly"));
		attributes.add(new LDAPAttribute("cn", "Only In Ldap"));
		attributes.add(new LDAPAttribute("sn", "ldaponly"));
		attributes.add(new LDAPAttribute("userPassword", sha("only1234")));
		LDAPConnection ldap = new LDAPConnection();
		ldap.connect("127.0.0.1", 3389);
		ldap.bind(LDAPConnection.LDAP_V3, "cn=admin,dc=milalin,dc=net", "milalin".getBytes("UTF-8"));
		try {
			// Removes a leftover entry first so that add does not fail; the exception when the
			// entry is absent is ignored.
			ldap.delete("uid=ldaponly," + PEOPLE);
		} catch (Exception absent) {
		}
		ldap.add(new LDAPEntry("uid=ldaponly," + PEOPLE, attributes));
		ldap.disconnect();

		TestClient client = new TestClient();
		// The login succeeds with the LDAP password alone, and the user's name comes from cn.
		Object login = client.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, "ldaponly", "only1234", "en", "test",
				TestClient.IP, 32, 0L, null, null);
		assertEquals(String.valueOf(TestClient.prop(login, "message")), 0, TestClient.code(login));
		assertEquals("Only In Ldap", TestClient.prop(TestClient.prop(login, "my"), "name"));
		client.close();
	}
}
