package net.milalin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import flex.messaging.io.amf.client.AMFConnection;
import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.sf.json.JSONObject;

/**
 * The webapp starts in Jetty against MariaDB, {@link Setup} sets up the empty database, and the
 * administrator it made logs in through the servlet and through remoting.
 */
public class SetupTest {

	@Test
	public void administratorLogsInThroughTheServlet() throws Exception {
		TestClient browser = new TestClient();
		// The first request gets an anonymous token, kept in the session.
		JSONObject anonymous = browser.post("/http/login", "action", "getMy");
		assertEquals("0", anonymous.getString("code"));
		assertEquals(0L, anonymous.optLong("my_id"));

		JSONObject admin = browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD);
		assertEquals(admin.toString(), "0", admin.getString("code"));
		assertTrue(admin.getString("tokenCode").length() > 0);

		JSONObject my = browser.post("/http/login", "action", "getMy");
		assertEquals(Setup.ADMIN_NAME, my.getString("my_name"));
		assertEquals(240, my.getInt("my_security"));
	}

	@Test
	public void administratorLogsInThroughRemoting() throws Exception {
		AMFConnection amf = Setup.connect(TestWebapp.baseUrl());
		try {
			Object result = amf.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD,
					"en", "SetupTest", "127.0.0.1", 32, 0L, null, null);
			assertEquals(0, ((Number) Setup.prop(result, "code")).intValue());
			assertNotNull(Setup.prop(result, "tokenCode"));
			assertEquals(Setup.ADMIN_NAME, Setup.prop(Setup.prop(result, "my"), "name"));

			// The initial login of the empty database works no more.
			result = amf.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.INITIAL_USER, Setup.INITIAL_PASSWORD,
					"en", "SetupTest", "127.0.0.1", 32, 0L, null, null);
			assertTrue(((Number) Setup.prop(result, "code")).intValue() != 0);
		} finally {
			amf.close();
		}
	}
}
