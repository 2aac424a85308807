package net.milalin.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.milalin.TestWebapp;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * PostJson.main against the started program at 127.0.0.1:8080/ipsay, where its code addresses it: both
 * posts reach the servlets, which answer with a result as JSON.
 */
public class PostJsonTest {

	@Test
	public void mainPostsToTheProgramAndPrintsItsJsonAnswers() throws Exception {
		assertEquals("http://127.0.0.1:8080/ipsay", TestWebapp.baseUrl());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bout, true, "UTF-8"));
		try {
			PostJson.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// the program runs in this JVM and logs here too: take the JSON line after each of main's headings
		List<String> lines = Arrays.asList(bout.toString("UTF-8").split("\n"));
		String operate = json(lines, lines.indexOf("操作："));
		String logout = json(lines, lines.indexOf("注销："));
		// no object Group is configured, and the login servlet has no action anonymousLogout
		assertTrue(operate, JSONObject.fromObject(operate).has("code"));
		assertTrue(logout, JSONObject.fromObject(logout).has("code"));
	}

	/** The form is sent in UTF-8, so Chinese text reaches the server as it was written. */
	@Test
	public void chineseTextIsPostedIntact() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			JSONObject answer = new JSONObject();
			answer.put("form", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.US_ASCII));
			byte[] bytes = answer.toString().getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			StringHash info = new StringHash();
			info.put("name", "张三");
			JSONObject json = PostJson.PostToServer(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/", info);
			assertEquals("name=" + URLEncoder.encode("张三", "UTF-8"), json.getString("form"));
		} finally {
			server.stop(0);
		}
	}

	static String json(List<String> lines, int heading) {
		for (String line : lines.subList(heading + 1, lines.size())) {
			if (line.startsWith("{")) {
				return line;
			}
		}
		return null;
	}
}
