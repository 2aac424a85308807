package net.milalin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import flex.messaging.io.amf.client.AMFConnection;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * One browser or Flex client of the started webapp ({@link TestWebapp}): HTTP posts to the servlets with
 * the cookies of its own session, and remoting calls over AMF.
 */
public class TestClient {
	public static final String IP = "127.0.0.1";

	public final String baseUrl;
	public final CookieManager cookies = new CookieManager();
	private AMFConnection amf;

	public TestClient() throws Exception {
		this(TestWebapp.baseUrl());
	}

	/** A client of another started instance of the webapp, e.g. http://127.0.0.1:port/ipsay. */
	public TestClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** POSTs the form (name, value, name, value, ...) to baseUrl + path, e.g. "/http/login"; the answer as text. */
	public String postText(String path, Object... form) throws Exception {
		return read(open(path, true, form));
	}

	/** POSTs the form without following a redirect: the Location answered, or null. */
	public String postRedirect(String path, Object... form) throws Exception {
		HttpURLConnection http = open(path, false, form);
		read(http);
		return http.getHeaderField("Location");
	}

	private HttpURLConnection open(String path, boolean followRedirects, Object... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(String.valueOf(form[i]), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(form[i + 1]), "UTF-8"));
		}
		URI uri = new URI(baseUrl + path);
		HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
		http.setDoOutput(true);
		http.setInstanceFollowRedirects(followRedirects);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		StringBuilder cookie = new StringBuilder();
		for (HttpCookie c : cookies.getCookieStore().get(uri)) {
			cookie.append(cookie.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
		}
		if (cookie.length() > 0) {
			http.setRequestProperty("Cookie", cookie.toString());
		}
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// the Set-Cookie headers in the order they came, as a browser applies them (getHeaderFields reverses them)
		List<String> setCookies = new ArrayList<>();
		for (int i = 1; http.getHeaderFieldKey(i) != null; i++) {
			if ("Set-Cookie".equalsIgnoreCase(http.getHeaderFieldKey(i))) {
				setCookies.add(http.getHeaderField(i));
			}
		}
		cookies.put(uri, Collections.singletonMap("Set-Cookie", setCookies));
		return http;
	}

	/** GETs a URL of the webapp with this client's cookies (e.g. a link the program mailed); the answer as JSON. */
	public JSONObject get(String url) throws Exception {
		URI uri = new URI(url);
		HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
		StringBuilder cookie = new StringBuilder();
		for (HttpCookie c : cookies.getCookieStore().get(uri)) {
			cookie.append(cookie.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
		}
		if (cookie.length() > 0) {
			http.setRequestProperty("Cookie", cookie.toString());
		}
		cookies.put(uri, http.getHeaderFields());
		return JSONObject.fromObject(read(http));
	}

	/** POSTs the form and reads the answer as JSON. */
	public JSONObject post(String path, Object... form) throws Exception {
		return JSONObject.fromObject(postText(path, form));
	}

	/**
	 * POSTs the form (name, value, ...) as multipart/form-data with one file part named fileField, as a
	 * page's file input does; the servlets take the part that "input-stream" names. The answer as JSON.
	 */
	public JSONObject postFile(String path, String fileField, String fileName, byte[] file, Object... form) throws Exception {
		String boundary = "----TestClient" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1]
					+ "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		URI uri = new URI(baseUrl + path);
		HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		StringBuilder cookie = new StringBuilder();
		for (HttpCookie c : cookies.getCookieStore().get(uri)) {
			cookie.append(cookie.length() > 0 ? "; " : "").append(c.getName()).append('=').append(c.getValue());
		}
		if (cookie.length() > 0) {
			http.setRequestProperty("Cookie", cookie.toString());
		}
		try (OutputStream out = http.getOutputStream()) {
			body.writeTo(out);
		}
		cookies.put(uri, http.getHeaderFields());
		return JSONObject.fromObject(read(http));
	}

	/** The value of a cookie this client holds, or null. */
	public String cookie(String name) {
		for (HttpCookie c : cookies.getCookieStore().getCookies()) {
			if (c.getName().equals(name)) {
				return c.getValue();
			}
		}
		return null;
	}

	/** The same browser started again: a new client with this one's cookies that outlive the session. */
	public TestClient restart() throws Exception {
		TestClient later = new TestClient();
		for (HttpCookie c : cookies.getCookieStore().getCookies()) {
			if (c.getMaxAge() > 0) {
				later.cookies.getCookieStore().add(new URI(baseUrl), c);
			}
		}
		return later;
	}

	/** A remoting call "Destination.method" over this client's AMF connection; the result as a Map. */
	public Object call(String command, Object... arguments) throws Exception {
		if (amf == null) {
			amf = Setup.connect(baseUrl);
		}
		return amf.call(command, arguments);
	}

	/** Logs in over AMF as the Flex client does; the session's token. */
	public String amfLogin(String login, String password) throws Exception {
		Object result = call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, login, password, "en", "TestClient", IP, 32, 0L, null, null);
		if (code(result) != 0) {
			throw new IllegalStateException("login " + login + ": " + prop(result, "message"));
		}
		return (String) prop(result, "tokenCode");
	}

	/** A StringHash of (name, value, name, value, ...), as the Flex client passes parameters. */
	public static StringHash hash(Object... pairs) {
		StringHash hash = new StringHash();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			hash.put(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
		}
		return hash;
	}

	/** A remoting result that must answer code 0 (else it fails with the result's message). */
	public static Object ok(Object result) {
		assertEquals(String.valueOf(prop(result, "message")), 0, code(result));
		return result;
	}

	/** The new id of an addInfo result ("identity=id"), which must answer code 0. */
	public static String id(Object result) {
		String value = (String) prop(ok(result), "value");
		return value.substring(value.indexOf('=') + 1);
	}

	/** The code of a remoting result. */
	public static int code(Object result) {
		Object code = prop(result, "code");
		return code == null ? -1 : ((Number) code).intValue();
	}

	/** A property of a remoting result, which arrives as an untyped object (a Map). */
	public static Object prop(Object result, String name) {
		return result == null ? null : ((Map<?, ?>) result).get(name);
	}

	/** The items of an array property of a remoting result. */
	public static Object[] items(Object array) {
		return array == null ? new Object[0] : array instanceof Collection ? ((Collection<?>) array).toArray() : (Object[]) array;
	}

	public static String read(HttpURLConnection http) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
		if (in != null) {
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		}
		return body.toString("UTF-8");
	}

	public void close() {
		if (amf != null) {
			amf.close();
		}
	}

}
