/*
 * Tests logins by client applications against the running webapp, both through the HTTP login
 * servlet (TestClient.post) and through remoting calls (flex.call). Each test logs in as the
 * administrator that Setup made, adds what it needs (a user, a device or a Client of some type)
 * under a name from Logins.unique, then logs in through that client and checks whose identity
 * comes back. accessToken runs the third-party token chain that the two authority tests share.
 */
package net.milalin.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/** Logins of client applications (auth, login and bind Clients) and the third-party chain. */
public class ClientLoginTest {

	@Test
	public void authUserLoginThroughTheServletWithADevice() throws Exception {
		TestClient flex = new TestClient();
		// The administrator's token, used below to create the clients and users that the test
		// needs.
		String admin = Logins.admin(flex);
		// a user's device registers as the device-side interface does: application, flag and code
		String login = Logins.unique("owner");
		TestUser.register(flex, admin, login, "pass1234", 16, null);
		String owner = (String) TestClient.prop(TestClient.ok(Logins.userLogin(flex, login, "pass1234", 0L)), "tokenCode");
		String code = Logins.unique("dev");
		StringHash device = new StringHash();
		device.put("application_idname", "test");
		device.put("application_version", 1);
		device.put("application_os", "Android");
		device.put("application_device_flag", "UUID");
		device.put("application_device_code", code);
		device.put("application_device_name", code);
		device.put("application_device_status", 2);
		device.put("read-command", "read");
		// The device is added with the owner's token; the returned record holds the device token
		// and token secret that the app then needs.
		Object added = TestClient.ok(flex.call("ApplicationDeviceRm.addInfo", owner, Logins.IP, device));
		Object record = TestClient.items(TestClient.prop(added, "records"))[0];
		String token = Logins.field(record, "application_device_token");
		// The app sends the device code AES-encoded with the device's token secret, together with
		// the device token.
		String encoded = AlgorithmFactory.Encode("AES", Logins.field(record, "application_device_tokenSecret"), code);

		// A fresh TestClient has no session, so this login rests only on the parameters it sends.
		TestClient app = new TestClient();
		JSONObject json = app.post("/http/login", "action", "authUserLogin", "clientToken", Setup.CLIENT_TOKEN,
				"userlogin", login, "password", "pass1234",
				"applicationDeviceCode", encoded, "applicationDeviceToken", token);
		assertEquals(json.toString(), "0", json.getString("code"));
		assertEquals(login, json.getString("my_name"));
		// my_deviceName comes back as the device name, which was set to the code.
		assertEquals(code, json.optString("my_deviceName"));
	}

	@Test
	public void isAccountAsksAnAuthClient() throws Exception {
		TestClient flex = new TestClient();
		String auth = Logins.unique("auth");
		Logins.addClient(flex, Logins.admin(flex), 2, auth);

		// account 1 is the administrator's, the first the setup made
		JSONObject json = new TestClient().post("/http/login", "action", "isAccount", "clientToken", auth, "userlogin", "1");
		assertEquals(json.toString(), "0", json.getString("code"));
		assertEquals(Setup.ADMIN_NAME, json.getString("my_name"));

		// The same question through remoting, with the id passed as a long.
		Object result = TestClient.ok(flex.call("LoginRemoting.isAccount", auth, 1L));
		assertEquals(Setup.ADMIN_NAME, TestClient.prop(TestClient.prop(result, "my"), "name"));
	}

	@Test
	public void bindLoginAndLogout() throws Exception {
		TestClient flex = new TestClient();
		String admin = Logins.admin(flex);
		String bind = Logins.unique("bind");
		String clientId = Logins.addClient(flex, admin, 31, bind);
		StringHash user = new StringHash();
		user.put("user_name", bind + " user");
		user.put("user_client", clientId);
		// bindLogin finds this user by its user_token together with the client token.
		user.put("user_token", bind + "-user");
		user.put("user_security", 16);
		user.put("user_status", 1);
		TestClient.ok(flex.call("UserRm.addInfo", admin, Logins.IP, user));

		TestClient browser = new TestClient();
		// Once bindLogin succeeds the browser's session belongs to the bound user, as the getMy
		// check that follows shows.
		JSONObject json = browser.post("/http/login", "action", "bindLogin", "clientToken", bind, "userToken", bind + "-user");
		assertEquals(json.toString(), "0", json.getString("code"));
		assertEquals(bind + " user", browser.post("/http/login", "action", "getMy").getString("my_name"));
		json = browser.post("/http/login", "action", "bindLogout", "clientToken", bind);
		assertEquals(json.toString(), "0", json.getString("code"));

		// Remoting keeps no session, so the token that bindLogin returns must be passed to
		// bindLogout.
		Object login = TestClient.ok(flex.call("LoginRemoting.bindLogin", bind, bind + "-user", "en", "Test", Logins.IP, 32));
		String token = (String) TestClient.prop(login, "tokenCode");
		assertEquals(0, TestClient.code(flex.call("LoginRemoting.bindLogout", bind, token, "Test", Logins.IP)));
	}

	@Test
	public void thirdPartyChainThenAuthorityLoginLogoutAndRemove() throws Exception {
		TestClient flex = new TestClient();
		String third = Logins.unique("login");
		Logins.addClient(flex, Logins.admin(flex), 17, third);
		String accessToken = accessToken(flex, third);

		// The access token logs in the user who approved it, here the administrator.
		Object login = TestClient.ok(flex.call("LoginRemoting.authorityLogin", third, accessToken, "en", "Test", Logins.IP, 32));
		assertEquals(Setup.ADMIN_NAME, TestClient.prop(TestClient.prop(login, "my"), "name"));
		assertEquals(0, TestClient.code(flex.call("LoginRemoting.authorityLogout", third, accessToken, "Test", Logins.IP)));
		// After authorityLogout the session token no longer works, so userLogout with it is
		// expected to return 417.
		assertEquals(417, TestClient.code(flex.call("LoginRemoting.userLogout", Setup.CLIENT_TOKEN, TestClient.prop(login, "tokenCode"), "Test", Logins.IP)));

		// removing an authority in use ends its session and keeps the authority
		login = TestClient.ok(flex.call("LoginRemoting.authorityLogin", third, accessToken, "en", "Test", Logins.IP, 32));
		// The first remove while the session is open returns 400 and ends the session; the second
		// remove returns 0, and a login with the removed token then returns 418.
		assertEquals(400, TestClient.code(flex.call("LoginRemoting.authorityRemove", third, accessToken, "Test", Logins.IP)));
		assertEquals(417, TestClient.code(flex.call("LoginRemoting.userLogout", Setup.CLIENT_TOKEN, TestClient.prop(login, "tokenCode"), "Test", Logins.IP)));
		assertEquals(0, TestClient.code(flex.call("LoginRemoting.authorityRemove", third, accessToken, "Test", Logins.IP)));
		assertEquals(418, TestClient.code(flex.call("LoginRemoting.authorityLogin", third, accessToken, "en", "Test", Logins.IP, 32)));
	}

	@Test
	public void clientAndUserTokenLogInForOneRequestOnAnyServlet() throws Exception {
		TestClient flex = new TestClient();
		String third = Logins.unique("login");
		String admin = Logins.admin(flex);
		Logins.addClient(flex, admin, 17, third);
		String accessToken = accessToken(flex, third);
		// the user lets the login client use User: an auth system takes the objects from the access authority's secret
		int authority = Logins.sqlInt("SELECT authority_id FROM t_authority WHERE authority_token=?", accessToken);
		// Only the id and the new token secret are sent in this update.
		TestClient.ok(flex.call("AuthorityRm.setInfo", admin, Logins.IP, TestClient.hash("authority_id", authority, "authority_tokenSecret", "User")));

		// the failed-login counters are the supervisor's
		TestClient app = new TestClient();
		// The client and user tokens passed together log in for this single request, so
		// getLoginCounts runs as the administrator.
		JSONObject json = app.post("/http/database", "action", "getLoginCounts", "type", "1", "clientToken", third, "userToken", accessToken);
		assertEquals(json.toString(), "0", json.getString("code"));
		// the session ended with the request: the administrator has no other (a login closes the earlier ones)
		assertEquals(0, Logins.sqlInt("SELECT user_online FROM t_user WHERE user_name=?", Setup.ADMIN_NAME));
		// Without the tokens the same session is not logged in, so the call is expected to return
		// 403.
		assertEquals("403", app.post("/http/database", "action", "getLoginCounts", "type", "1").getString("code"));

		// the login client reads the items of the user marked for it
		json = app.post("/http/user", "objectName", "User", "action", "readInfo", "my", "true", "clientToken", third, "userToken", accessToken);
		assertEquals(json.toString(), "0", json.getString("code"));
		assertEquals(Setup.ADMIN_NAME, json.getJSONObject("record").getJSONObject("user_name").getString("value"));
	}

	/**
	 * The third-party chain: the login client asks for a request token, the user approves it through the
	 * system client with name and password, the login client swaps it for an access token.
	 */
	static String accessToken(TestClient flex, String loginClient) throws Exception {
		// The login client asks for a request token, the system client approves it with the
		// administrator's name and password, and the login client then exchanges it for an access
		// token; the calls run in that order.
		Object request = TestClient.ok(flex.call("LoginRemoting.getRequestToken", loginClient, Logins.IP));
		String requestToken = (String) TestClient.prop(request, "tokenCode");
		TestClient.ok(flex.call("LoginRemoting.userAuthority", Setup.CLIENT_TOKEN, requestToken, loginClient,
				Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD, Logins.IP));
		Object access = TestClient.ok(flex.call("LoginRemoting.getAccessToken", loginClient, requestToken, Logins.IP));
		String accessToken = (String) TestClient.prop(access, "tokenCode");
		assertNotNull(accessToken);
		return accessToken;
	}
}
