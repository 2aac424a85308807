package net.milalin.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * PostJson.main against a server of the test's own in the place of the program at 127.0.0.1:8080/ipsay:
 * it records each form PostJson posts and answers as the servlets do, with a Result as JSON.
 */
public class PostJsonTest {

	@Test
	public void mainPostsTheFormsAndPrintsTheJsonAnswers() throws Exception {
		final List<String> requests = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/ipsay/http/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				TreeMap<String, String> form = new TreeMap<String, String>();
				for (String pair : body.toString("ISO-8859-1").split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
				String path = exchange.getRequestURI().getPath();
				requests.add(exchange.getRequestMethod() + " " + path + " "
						+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + form);
				byte[] answer = (path.endsWith("/tobject") ? "{\"code\":\"0\",\"value\":\"3\"}" : "{\"code\":\"0\"}").getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bout, true, "UTF-8"));
		try {
			PostJson.main(new String[0]);
		} finally {
			System.setOut(out);
			server.stop(0);
		}
		assertEquals("[POST /ipsay/http/tobject application/x-www-form-urlencoded {action=getTotal, objectName=Group},"
				+ " POST /ipsay/http/login application/x-www-form-urlencoded {action=anonymousLogout}]", requests.toString());
		String printed = bout.toString("UTF-8");
		assertTrue(printed, printed.contains("操作：\n{\"code\":\"0\",\"value\":\"3\"}\n注销：\n{\"code\":\"0\"}\n"));
	}
}
