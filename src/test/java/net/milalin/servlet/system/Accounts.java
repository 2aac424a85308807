package net.milalin.servlet.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.sf.json.JSONObject;

/**
 * For the tests of the password and identity jobs: accounts made by the administrator through AccountServlet,
 * and what the mail and the texts the program sent carry.
 */
public final class Accounts {
	private Accounts() {
	}

	/** Adds the account login/password (name = login) with its e-mail and mobile bound and active; the answer of addInfo. */
	public static JSONObject add(String login, String password, String email, String mobile) throws Exception {
		TestClient admin = new TestClient();
		admin.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD);
		JSONObject added = admin.post("/http/account", "objectName", "Account", "action", "addInfo", "account_login", login,
				"account_name", login, "account_password", password, "account_confirm", password, "account_email", email,
				"account_mobile", mobile);
		assertEquals(added.toString(), "0", added.getString("code"));
		admin.post("/http/login", "action", "logout");
		return added;
	}

	/** A new browser logged in with login/password. */
	public static TestClient login(String login, String password) throws Exception {
		TestClient browser = new TestClient();
		JSONObject json = browser.post("/http/login", "action", "login", "userlogin", login, "password", password);
		assertEquals(json.toString(), "0", json.getString("code"));
		return browser;
	}

	/** The link of a mail (subject, body). */
	public static String link(String[] mail) {
		assertNotNull("no mail", mail);
		Matcher m = Pattern.compile("href='([^']*)'").matcher(mail[1]);
		assertEquals(mail[1], true, m.find());
		return m.group(1);
	}

	/** The parameters of a link. */
	public static Map<String, String> query(String link) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : link.substring(link.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** The 6-digit code of a text. */
	public static String code(String sms) {
		assertNotNull("no SMS", sms);
		Matcher m = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(sms);
		assertEquals(sms, true, m.find());
		return m.group();
	}

	/** The program's message (language zh, as the servlets answer a browser without a language cookie). */
	public static String text(String key) {
		return ResourceBundle.getBundle("milalin", new Locale("zh")).getString(key);
	}

	/** Runs SQL on the test database, e.g. to let a code's time pass. */
	public static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestWebapp.DB, "milalin", "milalin");
				Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}
}
