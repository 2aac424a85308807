package net.milalin.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.AuthServer;
import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * Signing in and binding through the program's own auth server: a second instance in auth-system mode and a first instance whose
 * milalin.system.login.auth.server1 names it, each in its own JVM ({@link AuthServer}, databases named after
 * -Dtest.db with "auth" and "client" appended). The first signs users in through the second with BindServlet and
 * milalin-auth, and with LoginRemoting.ssoLogin and a service ticket of the second; bindLogin and authorityLogin ask
 * the second where the first lacks what they look up.
 */
public class MilaLinBindTest {
	static final List<Process> PROCESSES = new ArrayList<>();
	/** The auth server as the first instance names it (another host name than the first, so a browser keeps their cookies apart). */
	static String auth;
	static String client;

	@BeforeClass
	public static void start() throws Exception {
		auth = launch(TestWebapp.DB + "auth").replace("127.0.0.1", "localhost");
		client = launch(TestWebapp.DB + "client", auth);
		// the bind Client of the auth server on the first instance
		TestClient admin = new TestClient(client);
		StringHash bind = new StringHash();
		bind.put("client_name", "milalin-auth");
		bind.put("client_code", "milalin-auth");
		bind.put("client_userName", "milalin-auth");
		bind.put("client_type", 31);
		bind.put("client_status", 1);
		addClient(admin, adminToken(admin), bind, "MILALIN_AUTH_BIND", "MILALIN_AUTH_BIND_SECRET");
		admin.close();
	}

	/** java AuthServer DB 0 [AUTH_URL] with the test class path; its base URL once it is set up. */
	static String launch(String db, String... authUrl) throws Exception {
		Path url = Paths.get("target", db + ".url");
		Files.deleteIfExists(url);
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--patch-module", "jdk.unsupported=target/sunmisc-patch", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), AuthServer.class.getName(), db, "0"));
		command.addAll(Arrays.asList(authUrl));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target", db + ".log")).start();
		PROCESSES.add(process);
		for (int i = 0; i < 1200 && !Files.exists(url); i++) {
			assertTrue("AuthServer " + db + " ended, see target/" + db + ".log", process.isAlive());
			Thread.sleep(100);
		}
		return new String(Files.readAllBytes(url), StandardCharsets.UTF_8);
	}

	@AfterClass
	public static void stop() {
		for (Process process : PROCESSES) {
			process.destroy();
		}
	}

	/** A browser signed in at the auth server with login/password. */
	static TestClient authSignedIn(String login, String password) throws Exception {
		TestClient browser = new TestClient(auth);
		JSONObject json = browser.post("/http/login", "action", "login", "userlogin", login, "password", password);
		assertEquals(json.toString(), 0, json.getInt("code"));
		return browser;
	}

	/** BindServlet getRequest with milalin-auth, then the auth server's login page: the callback with the service ticket. */
	static String ticket(TestClient browser, TestClient authBrowser) throws Exception {
		String login = browser.postRedirect("/http/bind", "action", "getRequest", "type", "milalin-auth");
		assertNotNull(login);
		assertTrue(login, login.startsWith(auth + "/http/authorize?"));
		String callback = authBrowser.postRedirect(login.substring(auth.length()));
		assertNotNull(callback);
		assertTrue(callback, callback.startsWith(client + "/http/bind?st="));
		return callback;
	}

	/** The sign-in of ticket, back at BindServlet getAccess. */
	static JSONObject bind(TestClient browser, TestClient authBrowser) throws Exception {
		return browser.post(ticket(browser, authBrowser).substring(client.length()));
	}

	static JSONObject my(TestClient browser) throws Exception {
		return browser.post("/http/login", "action", "getMy");
	}

	@Test
	public void signInThroughTheAuthServer() throws Exception {
		TestClient authBrowser = new TestClient(auth);
		Object anonymous = authBrowser.call("LoginRemoting.anonymousLogin", Setup.CLIENT_TOKEN, "en", "test", TestClient.IP, null, null);
		StringHash account = new StringHash();
		account.put("account_name", "Auth User");
		account.put("account_login", "authuser");
		account.put("account_password", "auth1234");
		account.put("account_confirm", "auth1234");
		assertEquals(0, TestClient.code(authBrowser.call("AccountRm.addInfo", TestClient.prop(anonymous, "tokenCode"), TestClient.IP, account)));
		authBrowser = authSignedIn("authuser", "auth1234");

		TestClient browser = new TestClient(client);
		JSONObject access = bind(browser, authBrowser);
		assertEquals(access.toString(), 0, access.getInt("code"));
		assertEquals("Auth User", my(browser).getString("my_name"));
	}

	@Test
	public void ssoLoginWithServiceTicket() throws Exception {
		// a ticket that the auth server's administrator took, as the first instance's getRequest (CASBind.login) asked it
		String callback = ticket(new TestClient(client), authSignedIn(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD));
		String st = callback.substring(callback.indexOf("st=") + 3);

		TestClient flex = new TestClient(client);
		Object login = flex.call("LoginRemoting.ssoLogin", Setup.CLIENT_TOKEN, st, "en", "test", TestClient.IP, 32, null, null, client);
		assertEquals(String.valueOf(TestClient.prop(login, "message")), 0, TestClient.code(login));
		// the local user whose user token is that account's id at the auth server: the administrator
		assertEquals(Setup.ADMIN_NAME, TestClient.prop(TestClient.prop(login, "my"), "name"));
		// a used ticket gets an answer: 417 with the reason
		login = flex.call("LoginRemoting.ssoLogin", Setup.CLIENT_TOKEN, st, "en", "test", TestClient.IP, 32, null, null, client);
		assertEquals(417, TestClient.code(login));
		flex.close();
	}

	@Test
	public void boundAccountSignsInWhenTheAuthServerKnowsIt() throws Exception {
		TestClient authBrowser = authSignedIn(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		TestClient local = new TestClient(client);
		assertEquals(0, local.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD).getInt("code"));
		// the signed-in administrator gets the binding
		assertEquals(0, bind(local, authBrowser).getInt("code"));

		// signing in by the binding: bindLogin asks the auth server (isAccount) about the bound account
		TestClient browser = new TestClient(client);
		JSONObject access = bind(browser, authBrowser);
		assertEquals(access.toString(), 0, access.getInt("code"));
		assertEquals(Setup.ADMIN_NAME, my(browser).getString("my_name"));
	}

	/** The administrator's token at an instance. */
	static String adminToken(TestClient admin) throws Exception {
		return (String) TestClient.prop(admin.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN,
				Setup.ADMIN_PASSWORD, "en", "test", TestClient.IP, 32, 0L, null, null), "tokenCode");
	}

	/** A Client added by the administrator and given its token pair; its id. */
	static String addClient(TestClient admin, String token, StringHash client, String clientToken, String clientSecret) throws Exception {
		Object added = admin.call("ClientRm.addInfo", token, TestClient.IP, client);
		assertEquals(String.valueOf(TestClient.prop(added, "message")), 0, TestClient.code(added));
		String value = (String) TestClient.prop(added, "value");
		String id = value.substring(value.indexOf('=') + 1);
		StringHash pair = new StringHash();
		pair.put("command", "token");
		pair.put("client_id", id);
		pair.put("client_token", clientToken);
		pair.put("client_tokenSecret", clientSecret);
		Object set = admin.call("ClientRm.setInfo", token, TestClient.IP, pair);
		assertEquals(String.valueOf(TestClient.prop(set, "message")), 0, TestClient.code(set));
		return id;
	}

	@Test
	public void authorityLoginWithALoginSharedByTheAuthServer() throws Exception {
		// the login Client (type 17) SHARED, and at the auth server the administrator's login by it under the token U
		StringHash shared = new StringHash();
		shared.put("client_name", "shared login");
		shared.put("client_userName", "shared login");
		shared.put("client_phone", "10000");
		shared.put("client_email", "shared@localhost");
		shared.put("client_type", 17);
		shared.put("client_status", 1);
		shared.put("client_tokenSecret", auth + "/http/login");
		TestClient authAdmin = new TestClient(auth);
		String authToken = adminToken(authAdmin);
		String authShared = addClient(authAdmin, authToken, shared, "SHARED", auth + "/http/login");
		StringHash login = new StringHash();
		login.put("authority_name", "shared login");
		login.put("authority_type", 129);
		login.put("authority_status", 10);
		login.put("authority_client", authShared);
		login.put("authority_user", 1);
		login.put("authority_token", "U");
		Object added = authAdmin.call("AuthorityRm.addInfo", authToken, TestClient.IP, login);
		assertEquals(String.valueOf(TestClient.prop(added, "message")), 0, TestClient.code(added));
		TestClient admin = new TestClient(client);
		shared.remove("client_tokenSecret");
		addClient(admin, adminToken(admin), shared, "SHARED", "SHARED_SECRET");

		// the first instance has no login under U: authorityLogin asks the auth server (shareUser)
		TestClient flex = new TestClient(client);
		Object result = flex.call("LoginRemoting.authorityLogin", "SHARED", "U", "en", "test", TestClient.IP, 16);
		assertEquals(String.valueOf(TestClient.prop(result, "message")), 0, TestClient.code(result));
		assertEquals(Setup.ADMIN_NAME, TestClient.prop(TestClient.prop(result, "my"), "name"));
	}

	/** SystemServlet getAuthUrl names a page of the first auth server of server1, server2... that answers. */
	@Test
	public void namesAPageOfTheAuthServer() throws Exception {
		TestClient browser = new TestClient(client);
		JSONObject url = browser.post("/http/system", "action", "getAuthUrl", "name", "authorize");
		assertEquals(url.toString(), "0", url.getString("code"));
		assertEquals(auth + "/http/authorize", url.getString("value"));
		// not the settings of the server
		assertEquals("419", browser.post("/http/system", "action", "getAuthUrl", "name", "tokenSecret").getString("code"));
	}
}
