package net.milalin.login;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.ResourceBundle;

import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;

/**
 * What the login tests share: the administrator's token over AMF, and the Client and Account rows that
 * the tests make through the program's own jobs (ClientRm as the administrator, AccountRm as a visitor).
 */
final class Logins {

	static final String IP = TestClient.IP;
	private static int serial;

	private Logins() {
	}

	/** A name no other test uses in this run. */
	static synchronized String unique(String prefix) {
		return prefix + System.currentTimeMillis() % 100000000 + "x" + (++serial);
	}

	/** LoginRemoting.userLogin with name and password (term > 0: also a remember-me token; -1: with one); the result. */
	static Object userLogin(TestClient flex, String login, String password, long term) throws Exception {
		return flex.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, login, password, "en", "Logins", IP, 32, term, null, null);
	}

	/** LoginRemoting.userLogin through another client's token. */
	static Object userLoginAs(TestClient flex, String clientToken, String login, String password) throws Exception {
		return flex.call("LoginRemoting.userLogin", clientToken, login, password, "en", "Logins", IP, 32, 0L, null, null);
	}

	/** The session token of the administrator, logged in over AMF. */
	static String admin(TestClient flex) throws Exception {
		return (String) TestClient.prop(TestClient.ok(userLogin(flex, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD, 0L)), "tokenCode");
	}

	/**
	 * A normal Client of the given type (1 system, 2 auth, 17 login, 31 bind) with the given token, added by
	 * the administrator through ClientRm; its id. Auth and login clients keep their callback URL in
	 * client_tokenSecret, which the program calls once: here a servlet of the program itself.
	 */
	static String addClient(TestClient flex, String adminToken, int type, String token) throws Exception {
		String secret = type == 2 || type == 17 ? flex.baseUrl + "/http/login?client=" + token : token + "-secret";
		StringHash client = new StringHash();
		client.put("client_name", token);
		client.put("client_userName", token);
		client.put("client_phone", "13800000000");
		client.put("client_email", token + "@localhost");
		client.put("client_type", type);
		client.put("client_status", 1);
		client.put("client_start", System.currentTimeMillis() - 60000);
		client.put("client_tokenSecret", secret);
		String id = TestClient.id(flex.call("ClientRm.addInfo", adminToken, IP, client));
		client = new StringHash();
		client.put("command", "token");
		client.put("client_id", id);
		client.put("client_token", token);
		client.put("client_tokenSecret", secret);
		TestClient.ok(flex.call("ClientRm.setInfo", adminToken, IP, client));
		return id;
	}

	/** An account registered by a visitor through AccountRm (its user is added with it); the account id. */
	static String addAccount(TestClient flex, String login, String password) throws Exception {
		Object anonymous = TestClient.ok(flex.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "Logins", IP, null, null));
		StringHash account = new StringHash();
		account.put("account_name", login);
		account.put("account_login", login);
		account.put("account_password", password);
		account.put("account_confirm", password);
		return TestClient.id(flex.call("AccountRm.addInfo", TestClient.prop(anonymous, "tokenCode"), IP, account));
	}

	/** The program's text for a message key, in the configured language (zh). */
	static String text(String key) {
		return ResourceBundle.getBundle("milalin", Locale.CHINESE).getString(key);
	}

	/** The value of a field of a record of an ObjectResult. */
	static String field(Object record, String name) {
		for (Object field : TestClient.items(TestClient.prop(record, "fields"))) {
			if (field != null && name.equals(TestClient.prop(field, "name"))) {
				return (String) TestClient.prop(field, "value");
			}
		}
		return null;
	}

	/** The int that a query with one parameter answers first on the test database. */
	static int sqlInt(String sql, Object parameter) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestWebapp.DB, "milalin", "milalin");
				PreparedStatement s = c.prepareStatement(sql)) {
			s.setObject(1, parameter);
			try (ResultSet r = s.executeQuery()) {
				r.next();
				return r.getInt(1);
			}
		}
	}
}
