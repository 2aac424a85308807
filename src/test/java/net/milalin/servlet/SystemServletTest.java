/*
 * Checks SystemServlet over HTTP and SystemRm over TestClient's remoting calls. Covered are the
 * server time without login, object names, command items, generic lists and cache clearing for an
 * administrator, and a temp file uploaded, downloaded and removed. Also covered are a ranged
 * download from the administrator's private directory and the agent that relays a POST to another
 * server. Each test logs in its own client, and remoting calls take a token from adminToken. A
 * last test has a plain user refused the catalogue with 403, and an auditor allowed to list Client
 * but not ObjectRecord.
 */
package net.milalin.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * The system utilities of SystemServlet and SystemRm (server time, object names, command items, generic list,
 * cache, temp files, download) and SystemServlet's agent.
 */
public class SystemServletTest {
	/** milalin.path.home/&lt;user id&gt;: the administrator's private directory. */
	static final Path PRIVATE = Paths.get("target/milalin/home/1");

	@Test
	public void givesTheServerTime() throws Exception {
		// No login: a fresh client still gets the time, as a positive long in value.
		JSONObject time = new TestClient().post("/http/system", "action", "getServerTime");
		assertEquals("0", time.getString("code"));
		assertTrue(time.getLong("value") > 0);
	}

	@Test
	public void namesTheObjects() throws Exception {
		JSONObject names = admin().post("/http/system", "action", "getObjectNames");
		assertEquals("0", names.getString("code"));
		// value is a ';'-separated list of name=label entries. Wrapping it in ';' lets contains
		// match a whole entry, first or last included.
		assertTrue(names.getString("value"), (";" + names.getString("value") + ";").contains(";ObjectTag=标签;"));
	}

	@Test
	public void namesTheItemsOfACommand() throws Exception {
		JSONObject items = admin().post("/http/system", "action", "getCommandItems", "objectName", "ObjectTag", "command", "add");
		// The items come joined by ';' in the order the add command of ObjectTag lists them.
		assertEquals("tag_code;tag_name;tag_object;tag_owner;tag_language;tag_count;tag_enforce;tag_private", items.getString("value"));
	}

	@Test
	public void listsAnyObject() throws Exception {
		// Ordering by client_id with count 1 returns one client, so record is a single object.
		// value is the total count, at least 1.
		JSONObject list = admin().post("/http/system", "action", "getList", "objectName", "Client", "order", "client_id", "count", "1");
		assertEquals("0", list.getString("code"));
		assertTrue(list.getInt("value") >= 1);
		assertEquals("MilaLin", list.getJSONObject("record").getString("name"));
	}

	@Test
	public void clearsTheCacheOfAnObject() throws Exception {
		assertEquals("0", admin().post("/http/system", "action", "clearCache", "objectName", "ObjectTag").getString("code"));
	}

	@Test
	public void uploadsDownloadsAndRemovesATempFile() throws Exception {
		// The sent file name is a full Windows path; the test expects the file stored as
		// upload.txt under ~uploadTemp of the private directory.
		JSONObject upload = admin().postFile("/http/system", "file", "C:\\docs\\upload.txt", "uploaded".getBytes(StandardCharsets.UTF_8),
				"action", "uploadTempFile", "input-stream", "file", "file-name", "upload.txt");
		assertEquals(upload.toString(), "0", upload.getString("code"));
		Path temp = PRIVATE.resolve("~uploadTemp/upload.txt");
		assertEquals("uploaded", new String(Files.readAllBytes(temp), StandardCharsets.UTF_8));

		// A separate client for the remoting calls; each call fetches its own admin token through
		// adminToken.
		TestClient flex = new TestClient();
		StringHash file = new StringHash();
		// file-path is relative to the home root and begins with the user id 1.
		file.put("file-path", "1/~uploadTemp/upload.txt");
		Object download = flex.call("SystemRm.download", adminToken(flex), TestClient.IP, file);
		assertEquals(0, TestClient.code(download));
		// length is the full file size: 8 bytes for "uploaded".
		assertEquals(8, ((Number) TestClient.prop(download, "length")).intValue());
		file.put("file-name", "upload.txt");
		// removeTempFile is also given file-name; afterwards the file must be gone from disk.
		assertEquals(0, TestClient.code(flex.call("SystemRm.removeTempFile", adminToken(flex), TestClient.IP, file)));
		assertFalse(Files.exists(temp));
		flex.close();
	}

	@Test
	public void downloadsAPartOfAPrivateFile() throws Exception {
		Files.createDirectories(PRIVATE);
		// Writes an 11-byte file straight into the private directory, so the download below has
		// known content.
		Files.write(PRIVATE.resolve("download.txt"), "hello world".getBytes(StandardCharsets.UTF_8));
		TestClient flex = new TestClient();
		StringHash file = new StringHash();
		file.put("file-path", "1/download.txt");
		file.put("skip", "6");
		file.put("count", "3");
		Object download = flex.call("SystemRm.download", adminToken(flex), TestClient.IP, file);
		assertEquals(0, TestClient.code(download));
		assertEquals(11, ((Number) TestClient.prop(download, "length")).intValue());
		// skip 6 with count 3 selects bytes 6 to 8 of "hello world", which are "wor", while length
		// still reports the full 11.
		assertArrayEquals("wor".getBytes(StandardCharsets.UTF_8), (byte[]) TestClient.prop(download, "bytes"));
		flex.close();
	}

	/** A path naming only the private directory is no file: refused, not a failed call. */
	@Test
	public void refusesThePrivateDirectoryItself() throws Exception {
		TestClient flex = new TestClient();
		StringHash file = new StringHash();
		file.put("file-path", "1");
		// A path of only the user id names the directory itself, and the call answers code 403
		// instead of failing.
		assertEquals(403, TestClient.code(flex.call("SystemRm.download", adminToken(flex), TestClient.IP, file)));
		flex.close();
	}

	/** The agent POSTs the other parameters, as sent, to redirect-url and answers what that server answered (its body decoded). */
	@Test
	public void relaysAPost() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			// The echo handler answers the method and the URL-decoded body, so the test sees
			// exactly what was relayed.
			byte[] answer = (exchange.getRequestMethod() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8")).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			// Only greeting reaches the echo server, not action or redirect-url; its space, '&'
			// and Chinese character come back decoded.
			assertEquals("POST greeting=a b&c 中", new TestClient().postText("/http/system", "action", "agent", "redirect-url", url, "greeting", "a b&c 中"));
		} finally {
			// stop(0) in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}

	/** Object names, command items, lists and the cache need the auditor role; the list of ObjectRecord the comptroller's. */
	@Test
	public void theCatalogueNeedsTheAuditorRole() throws Exception {
		// A user made with 0 as the last argument instead of TestUser.AUDITOR; the password is the
		// login plus 1234.
		TestUser.make("systemPlain", TestUser.NORMAL, 0);
		TestClient plain = login("systemPlain", "systemPlain1234");
		assertEquals("403", plain.post("/http/system", "action", "getObjectNames").getString("code"));
		assertEquals("403", plain.post("/http/system", "action", "getCommandItems", "objectName", "ObjectTag", "command", "add").getString("code"));
		assertEquals("403", plain.post("/http/system", "action", "getList", "objectName", "Client").getString("code"));
		assertEquals("403", plain.post("/http/system", "action", "clearCache", "objectName", "ObjectTag").getString("code"));

		TestUser.make("systemAuditor", TestUser.NORMAL, TestUser.AUDITOR);
		TestClient auditor = login("systemAuditor", "systemAuditor1234");
		assertEquals("0", auditor.post("/http/system", "action", "getList", "objectName", "Client").getString("code"));
		// Even the auditor gets 403 for the ObjectRecord list.
		assertEquals("403", auditor.post("/http/system", "action", "getList", "objectName", "ObjectRecord").getString("code"));
	}

	/**
	 * Returns a new logged-in client on each call, so tests share no session.
	 */
	static TestClient admin() throws Exception {
		return login(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
	}

	static TestClient login(String login, String password) throws Exception {
		TestClient client = new TestClient();
		assertEquals("0", client.post("/http/login", "action", "login", "userlogin", login, "password", password).getString("code"));
		return client;
	}

	static String adminToken(TestClient flex) throws Exception {
		// Remoting login with the client token; the result's tokenCode is the token each SystemRm
		// call takes first.
		Object result = flex.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD, "en",
				"SystemServletTest", TestClient.IP, 32, 0L, null, null);
		assertEquals(0, TestClient.code(result));
		return (String) TestClient.prop(result, "tokenCode");
	}
}
