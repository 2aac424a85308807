package net.milalin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import flex.messaging.io.amf.client.AMFConnection;
import net.milalin.TestWebapp;
import net.sf.json.JSONObject;

/**
 * Issue 4: the webapp starts in Jetty against MariaDB, {@link Setup} sets up the empty database, and the
 * administrator it made logs in through the servlet and through remoting.
 */
public class SetupTest {

	@Test
	public void administratorLogsInThroughTheServlet() throws Exception {
		String login = TestWebapp.baseUrl() + "/http/login";

		// The first request gets an anonymous token, kept in the session.
		HttpURLConnection http = post(login, "action=getMy", null);
		String session = null;
		for (String cookie : http.getHeaderFields().get("Set-Cookie")) {
			if (cookie.startsWith("JSESSIONID=")) {
				session = cookie.split(";")[0];
			}
		}
		JSONObject anonymous = JSONObject.fromObject(read(http));
		assertEquals("0", anonymous.getString("code"));
		assertEquals(0L, anonymous.optLong("my_id"));

		JSONObject admin = JSONObject.fromObject(read(post(login,
				"action=login&userlogin=" + Setup.ADMIN_LOGIN + "&password=" + Setup.ADMIN_PASSWORD, session)));
		assertEquals(admin.toString(), "0", admin.getString("code"));
		assertTrue(admin.getString("tokenCode").length() > 0);

		JSONObject my = JSONObject.fromObject(read(post(login, "action=getMy", session)));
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

	private static HttpURLConnection post(String url, String form, String cookie) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		if (cookie != null) {
			http.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return http;
	}

	private static String read(HttpURLConnection http) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = http.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
		}
		return body.toString("UTF-8");
	}
}
