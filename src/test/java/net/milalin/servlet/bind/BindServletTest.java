/*
 * Tests sign-in and account binding on /http/bind for the two provider codes sina and tweibo. The
 * @BeforeClass method logs the administrator in over remoting and adds one bind Client per
 * provider; its app key and secret are stored through a second setInfo call with command token.
 * Tests then either run getRequest and follow its redirect to the callback, or post type and code
 * to /http/bind directly as the callback would, and read the resulting user through getMy. The
 * tests show a sina code becoming a user named after it, and a code bound to an account keeps
 * signing in as that account.
 */
package net.milalin.servlet.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * BindServlet getRequest → getAccess signs a user in, or binds the signed-in account, through Sina Weibo and
 * Tencent Weibo (their SDK stand-ins in stubs/java grant at once) with the bind Clients (type 31) coded sina and tweibo.
 */
public class BindServletTest {
	/**
	 * The sina app key. The granted codes start with it, and the users they create are named sina_
	 * plus the code.
	 */
	static final String SINA_KEY = "SINA_APP_KEY";
	static TestClient admin;
	/**
	 * Remoting token of the shared administrator, set once before any test and passed to each
	 * ClientRm call.
	 */
	static String adminToken;

	@BeforeClass
	public static void clients() throws Exception {
		admin = new TestClient();
		adminToken = (String) TestClient.prop(admin.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN,
				Setup.ADMIN_PASSWORD, "en", "test", TestClient.IP, 32, 0L, null, null), "tokenCode");
		addBindClient("sina", SINA_KEY, "SINA_APP_SECRET");
		// Both bind Clients must exist before any test posts to /http/bind.
		addBindClient("tweibo", "TWEIBO_APP_KEY", "TWEIBO_APP_SECRET");
	}

	/** A bind Client whose token pair is the provider's app key and secret. */
	static void addBindClient(String code, String key, String secret) throws Exception {
		StringHash client = new StringHash();
		client.put("client_name", code);
		client.put("client_code", code);
		client.put("client_userName", code);
		// The code set above is what the tests post as type to /http/bind.
		client.put("client_type", 31);
		client.put("client_status", 1);
		Object added = admin.call("ClientRm.addInfo", adminToken, TestClient.IP, client);
		assertEquals(String.valueOf(TestClient.prop(added, "message")), 0, TestClient.code(added));
		String value = (String) TestClient.prop(added, "value");
		client = new StringHash();
		// The key and secret go in a second call, setInfo with command token, not in the add.
		client.put("command", "token");
		// addInfo answers value as client_id=<id>; the text after '=' is the id.
		client.put("client_id", value.substring(value.indexOf('=') + 1));
		client.put("client_token", key);
		client.put("client_tokenSecret", secret);
		assertEquals(0, TestClient.code(admin.call("ClientRm.setInfo", adminToken, TestClient.IP, client)));
	}

	/** getRequest of the provider, then the provider's callback to getAccess; the answer of getAccess. */
	static JSONObject bind(TestClient browser, String type) throws Exception {
		String callback = browser.postRedirect("/http/bind", "action", "getRequest", "type", type);
		// postRedirect returns the redirect target, which must lead back to /http/bind on the same
		// base URL. Posting its path and query then plays the provider's callback.
		assertTrue(callback, callback.startsWith(browser.baseUrl + "/http/bind?"));
		return browser.post(callback.substring(browser.baseUrl.length()));
	}

	static JSONObject my(TestClient browser) throws Exception {
		JSONObject my = browser.post("/http/login", "action", "getMy");
		assertEquals(my.toString(), 0, my.getInt("code"));
		return my;
	}

	static String myName(TestClient browser) throws Exception {
		return my(browser).getString("my_name");
	}

	@Test
	public void signInWithSinaWeibo() throws Exception {
		TestClient browser = new TestClient();
		JSONObject access = bind(browser, "sina");
		assertEquals(access.toString(), 0, access.getInt("code"));
		// The new user's name is sina_ plus the granted code, which begins with the app key and a
		// dash.
		assertTrue(myName(browser).startsWith("sina_" + SINA_KEY + "-"));
	}

	@Test
	public void signInWithTencentWeibo() throws Exception {
		TestClient browser = new TestClient();
		JSONObject access = bind(browser, "tweibo");
		assertEquals(access.toString(), 0, access.getInt("code"));
		// For tweibo the name follows another pattern: tweibo_access- then the app key and a dash.
		assertTrue(myName(browser).startsWith("tweibo_access-TWEIBO_APP_KEY-"));
	}

	@Test
	public void eachProviderAccountSignsInAsItsOwnUser() throws Exception {
		TestClient first = new TestClient();
		// Direct callbacks with different codes, each from its own browser, create two users.
		assertEquals(0, first.post("/http/bind", "type", "sina", "code", SINA_KEY + "-first").getInt("code"));
		TestClient second = new TestClient();
		assertEquals(0, second.post("/http/bind", "type", "sina", "code", SINA_KEY + "-second").getInt("code"));
		assertEquals("sina_" + SINA_KEY + "-second", myName(second));
		assertEquals("sina_" + SINA_KEY + "-first", myName(first));
		// Each session reads its own user, named after its code and with a distinct id; reading
		// the second first shows the first session is unaffected.
		assertNotEquals(my(first).getString("my_id"), my(second).getString("my_id"));
	}

	/** A browser signed in with a new account (name = login). */
	static TestClient signedIn(String login) throws Exception {
		TestClient browser = new TestClient();
		// An anonymous remoting session supplies the token that AccountRm.addInfo needs to create
		// the account.
		Object anonymous = browser.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "test", TestClient.IP, null, null);
		StringHash account = new StringHash();
		account.put("account_name", login);
		account.put("account_login", login);
		// The password is the login plus 1234, used again for the web login below.
		account.put("account_password", login + "1234");
		account.put("account_confirm", login + "1234");
		assertEquals(0, TestClient.code(browser.call("AccountRm.addInfo", TestClient.prop(anonymous, "tokenCode"), TestClient.IP, account)));
		JSONObject login1 = browser.post("/http/login", "action", "login", "userlogin", login, "password", login + "1234");
		assertEquals(login1.toString(), 0, login1.getInt("code"));
		return browser;
	}

	@Test
	public void providerAccountBindsToOneAccount() throws Exception {
		// the provider's callback with a code it grants; the signed-in account gets the binding
		String code = SINA_KEY + "-shared";
		// A signed-in browser posting the callback binds the code to account binda.
		assertEquals(0, signedIn("binda").post("/http/bind", "type", "sina", "code", code).getInt("code"));

		JSONObject other = signedIn("bindb").post("/http/bind", "type", "sina", "code", code);
		assertEquals(417, other.getInt("code"));
		// A second account posting the same code gets code 417 with the hasAuthorityByOther
		// message.
		assertEquals("该授权已属于其他用户。", other.getString("message").trim()); // message.error.hasAuthorityByOther (zh)

		TestClient browser = new TestClient();
		assertEquals(0, browser.post("/http/bind", "type", "sina", "code", code).getInt("code"));
		// A fresh browser posting that code signs in as binda, the account that holds the binding.
		assertEquals("binda", myName(browser));
	}
}
