/*
 * Covers the session life cycle through the JSON login servlet and the LoginRemoting AMF calls:
 * anonymous sessions, name-and-password login, getMy, remember-me and logout. Servlet tests read
 * the JSON "code" field, while AMF tests use TestClient.code and prop. Remember-me is checked by
 * restarting a client, so that only its cookies, or the returned code and secret pair, can log it
 * back in. Error texts are compared with the program's own message bundle through Logins.text.
 */
package net.milalin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.sf.json.JSONObject;

/** Anonymous sessions, login with name and password, remember-me, getMy, logout. */
public class SessionLoginTest {

	@Test
	public void anyServletRequestGetsAnAnonymousToken() throws Exception {
		TestClient browser = new TestClient();
		// getMy without any login still answers code 0 and opens a session: my_id is 0 for the
		// anonymous user, and a JSESSIONID cookie is set.
		JSONObject my = browser.post("/http/login", "action", "getMy");
		assertEquals(my.toString(), "0", my.getString("code"));
		assertEquals(0L, my.optLong("my_id"));
		assertNotNull(browser.cookie("JSESSIONID"));
	}

	@Test
	public void anonymousLoginAndLogoutOverAmf() throws Exception {
		TestClient flex = new TestClient();
		Object login = TestClient.ok(flex.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "Test", Logins.IP, null, null));
		String token = (String) TestClient.prop(login, "tokenCode");
		assertNotNull(token);
		// The first anonymousLogout ends the token; a second one with the same token answers 417.
		assertEquals(0, TestClient.code(flex.call("LoginRemoting.anonymousLogout", Setup.CLIENT_TOKEN, token, Logins.IP)));
		assertEquals(417, TestClient.code(flex.call("LoginRemoting.anonymousLogout", Setup.CLIENT_TOKEN, token, Logins.IP)));
	}

	@Test
	public void loginGetMyAndLogoutThroughTheServlet() throws Exception {
		TestClient browser = new TestClient();
		// term 3600000 asks for a remember-me login lasting an hour, which the logout below must
		// still undo.
		JSONObject login = browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD,
				"online", "32", "term", "3600000");
		assertEquals(login.toString(), "0", login.getString("code"));
		assertEquals(Setup.ADMIN_NAME, browser.post("/http/login", "action", "getMy").getString("my_name"));

		JSONObject logout = browser.post("/http/login", "action", "logout");
		assertEquals(logout.toString(), "0", logout.getString("code"));
		// Logout drops the remember-me cookie along with the session.
		assertNull(browser.cookie("userlogin"));
		JSONObject my = browser.post("/http/login", "action", "getMy");
		assertEquals(0L, my.optLong("my_id"));
	}

	@Test
	public void rememberMeCookiesLogInOnALaterRequest() throws Exception {
		TestClient browser = new TestClient();
		JSONObject login = browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD,
				"term", "3600000");
		assertEquals(login.toString(), "0", login.getString("code"));
		assertNotNull(browser.cookie("userlogin"));

		// the browser comes back without its session: the cookies log it in on any request
		TestClient later = browser.restart();
		// restart keeps the cookies but not the session, so only the userlogin cookie can account
		// for the name that getMy returns.
		assertNull(later.cookie("JSESSIONID"));
		JSONObject my = later.post("/http/login", "action", "getMy");
		assertEquals(my.toString(), Setup.ADMIN_NAME, my.optString("my_name"));
	}

	@Test
	public void userLoginWithRememberMeTokenAndLogoutOverAmf() throws Exception {
		TestClient flex = new TestClient();
		// A positive term asks for a remember-me pair: autoLoginCode, 32 characters long, and
		// autoLoginSecret come back with the login.
		Object login = TestClient.ok(Logins.userLogin(flex, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD, 3600000L));
		String code = (String) TestClient.prop(login, "autoLoginCode");
		String secret = (String) TestClient.prop(login, "autoLoginSecret");
		assertEquals(32, code.length());
		assertEquals(Setup.ADMIN_NAME, TestClient.prop(TestClient.prop(login, "my"), "name"));

		// the remembered pair logs in instead of name and password
		Object again = TestClient.ok(Logins.userLogin(flex, code, secret, -1L));
		String token = (String) TestClient.prop(again, "tokenCode");
		assertNotEquals(TestClient.prop(login, "tokenCode"), token);

		Object id = TestClient.prop(TestClient.prop(again, "my"), "id");
		// The logout is counted straight from the audit table: there must be one more ObjectRecord
		// row with command logout for this user id.
		String logouts = "SELECT COUNT(*) FROM t_object_record WHERE record_object='User' AND record_command='logout' AND record_objectid=?";
		int before = Logins.sqlInt(logouts, id);
		assertEquals(0, TestClient.code(flex.call("LoginRemoting.userLogout", Setup.CLIENT_TOKEN, token, "Test", Logins.IP)));
		assertEquals(before + 1, Logins.sqlInt(logouts, id));
		// A second logout with the ended token answers 417.
		assertEquals(417, TestClient.code(flex.call("LoginRemoting.userLogout", Setup.CLIENT_TOKEN, token, "Test", Logins.IP)));
		// the logout removed the remember-me token
		assertEquals(417, TestClient.code(Logins.userLogin(flex, code, secret, -1L)));
	}

	@Test
	public void wrongPasswordAndEmptyNameGetTheCodesOwnError() throws Exception {
		// Over the servlet, a wrong password and an empty name both get 417 with the
		// message.error.login text. Messages are trimmed before they are compared.
		String wrong = Logins.text("message.error.login");
		TestClient browser = new TestClient();
		JSONObject json = browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", "wrong");
		assertEquals("417", json.getString("code"));
		assertEquals(wrong, json.getString("message").trim());
		json = browser.post("/http/login", "action", "login", "userlogin", "", "password", Setup.ADMIN_PASSWORD);
		assertEquals(417, json.getInt("code"));
		assertEquals(wrong, json.getString("message").trim());

		TestClient flex = new TestClient();
		Object result = Logins.userLogin(flex, Setup.ADMIN_LOGIN, "wrong", 0L);
		assertEquals(417, TestClient.code(result));
		assertEquals(wrong, ((String) TestClient.prop(result, "message")).trim());
		// Over AMF the empty name is answered differently: still 417, but with the paramIsNull
		// text instead of the login error.
		result = Logins.userLogin(flex, "", Setup.ADMIN_PASSWORD, 0L);
		assertEquals(417, TestClient.code(result));
		assertEquals(Logins.text("message.error.paramIsNull"), ((String) TestClient.prop(result, "message")).trim());
	}

}
