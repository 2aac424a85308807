/*
 * Checks three login rules against the running program. Failed attempts lock first the login name
 * and then the client IP. A remember-me login stops working once its term has run out. Remoting
 * calls are refused when the client token is of the wrong type. The lockout limits come from the
 * deployed configuration through setting, so the loops follow whatever milalin.xml holds. login is
 * the plain servlet login that LoginCountTest also calls.
 */
package net.milalin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.sf.json.JSONObject;

/** The rules the login jobs rest on: the failed-login lockout, the remember-me term, the client types. */
public class LoginRulesTest {

	/** 127.0.0.1 as LoginCountManager keys it. */
	static final String LOCAL_IP = "2130706433";

	@Test
	public void failedLoginsLockTheNameAndThenTheIp() throws Exception {
		TestClient admin = new TestClient();
		assertEquals("0", login(admin, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD).getString("code"));
		String name = Logins.unique("lock");
		Logins.addAccount(new TestClient(), name, "pass1234");
		// The IP loop below starts at userTimes + 2, so it only makes calls when retryIpTimes is
		// at least that much.
		int userTimes = setting("retryUserTimes");
		int ipTimes = setting("retryIpTimes");
		try {
			TestClient browser = new TestClient();
			// i runs from 0 to userTimes, which makes userTimes + 1 wrong passwords. For example,
			// with a limit of 5 there are six attempts, and each must still answer 417.
			for (int i = 0; i <= userTimes; i++) {
				assertEquals(417, login(browser, name, "wrong").getInt("code"));
			}
			// Now even the right password is refused with 403 and the forbidden-name message, so
			// the lock no longer depends on the password.
			JSONObject json = login(browser, name, "pass1234");
			assertEquals(403, json.getInt("code"));
			assertTrue(json.getString("message"), json.getString("message").contains(Logins.text("message.error.userIsForbid")));
			// the supervisor's list of locked names (without all=true) has it
			assertTrue(admin.post("/http/database", "action", "getLoginCounts", "type", "2").toString().contains("\"value\":\"" + name + "\""));

			// so far userTimes + 2 failures from this IP: the next ones fail until the IP's limit is passed
			for (int failures = userTimes + 2; failures <= ipTimes; failures++) {
				// With userTimes 5 and ipTimes 10, failures runs 7 to 10: four more calls. That
				// brings this IP to 11 failures, one past its limit.
				assertEquals(417, login(browser, "nobody", "wrong").getInt("code"));
			}
			// A new client has no history of its own but comes from the same IP, so even the
			// administrator's correct login is refused with the forbidden-IP message.
			json = login(new TestClient(), Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
			assertEquals(403, json.getInt("code"));
			assertTrue(json.getString("message"), json.getString("message").contains(Logins.text("message.error.ipIsForbid")));
		} finally {
			// Removing the type 1 counter keyed by LOCAL_IP in finally lifts the IP lock even when
			// an assertion above fails. It uses the admin session opened before the lock.
			admin.post("/http/database", "action", "removeLoginCount", "type", "1", "count_id", LOCAL_IP);
		}
		// A fresh administrator login succeeds again only if the removal lifted the IP lock.
		assertEquals("0", login(new TestClient(), Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD).getString("code"));
	}

	@Test
	public void rememberMeCookiesStopLoggingInAfterTheirTerm() throws Exception {
		TestClient browser = new TestClient();
		// A term of 2000 is shorter than the 2500 ms sleep below, so the remember-me cookies run
		// out before the later request.
		assertEquals("0", browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD,
				"term", "2000").getString("code"));
		// restart drops the session, so the name returned here comes from the cookie login within
		// its term.
		assertEquals(Setup.ADMIN_NAME, browser.restart().post("/http/login", "action", "getMy").optString("my_name"));
		Thread.sleep(2500);

		TestClient later = browser.restart();
		// After the term the cookie no longer logs in: getMy answers as the anonymous user with
		// my_id 0, and the userlogin cookie is gone.
		assertEquals(0L, later.post("/http/login", "action", "getMy").optLong("my_id"));
		assertNull(later.cookie("userlogin"));
	}

	@Test
	public void clientTokensOfTheWrongTypeAreRefused() throws Exception {
		TestClient flex = new TestClient();
		String third = Logins.unique("login");
		// Adds a client of type 17 whose token, third, is then offered where other types are
		// required.
		Logins.addClient(flex, Logins.admin(flex), 17, third);

		// name-and-password logins need the system client (type 1), account checks an auth client (2),
		// authorised logins an auth or login client (2, 17), bound logins a bind client (31)
		assertEquals(403, TestClient.code(Logins.userLoginAs(flex, third, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD)));
		// isAccount needs an auth client (2), and third is type 17.
		assertEquals(403, TestClient.code(flex.call("LoginRemoting.isAccount", third, 1L)));
		// Setup.CLIENT_TOKEN serves the name-and-password logins, so it is of type 1, which
		// authorityLogin does not take.
		assertEquals(403, TestClient.code(flex.call("LoginRemoting.authorityLogin", Setup.CLIENT_TOKEN, "1", "en", "Test", Logins.IP, 32)));
		// bindLogin needs a bind client (31), and third is type 17.
		assertEquals(403, TestClient.code(flex.call("LoginRemoting.bindLogin", third, "1", "en", "Test", Logins.IP, 32)));
		// The servlet route refuses the system client for isAccount as well.
		assertEquals("403", new TestClient().post("/http/login", "action", "isAccount", "clientToken", Setup.CLIENT_TOKEN, "userlogin", "1")
				.getString("code"));
	}

	static JSONObject login(TestClient browser, String name, String password) throws Exception {
		return browser.post("/http/login", "action", "login", "userlogin", name, "password", password);
	}

	/** A milalin.system.login setting of the started program's configuration. */
	static int setting(String name) throws Exception {
		// Reads the deployed config/milalin.xml and takes the first element of that name whose
		// value attribute is all digits. If nothing matches, the test fails with the name as its
		// message.
		String xml = new String(Files.readAllBytes(TestWebapp.ROOT.resolve("config/milalin.xml")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<" + name + " value=\"(\\d+)\"").matcher(xml);
		assertTrue(name, m.find());
		return Integer.parseInt(m.group(1));
	}
}
