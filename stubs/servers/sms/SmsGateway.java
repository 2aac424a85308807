/*
 * Stand-in for the Chuanglan (创蓝) HTTP SMS gateway that resource/device/CLDevice sends to (not to be had here).
 * CLDevice GETs its URL with the query parameters account, pswd, mobile and msg (http/message/CLVisitMessage,
 * UTF-8) and reads the answer as comma-separated fields whose second is the result: "0" sent, anything else
 * the error. This gateway checks the account and password it was started with, keeps every message it
 * accepts so that a test can read it (received, await), and answers "<yyyyMMddHHmmss>,<result>": 0 sent,
 * 101 wrong account or password, 102 no mobile number, 103 no text. Run: java -cp target/test-classes stubs.sms.SmsGateway [port [account password]]
 */
package stubs.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

	/** One text the gateway accepted. */
	public static class Sms {
		public final String mobile;
		public final String msg;

		Sms(String mobile, String msg) {
			this.mobile = mobile;
			this.msg = msg;
		}
	}

	private final String account;
	private final String pswd;
	private final List<Sms> received = new ArrayList<Sms>();
	private HttpServer server;

	public SmsGateway(String account, String pswd) {
		this.account = account;
		this.pswd = pswd;
	}

	/** Serves on 127.0.0.1:port (0 a free one); the port it took. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The texts accepted so far, oldest first. */
	public synchronized List<Sms> received() {
		return new ArrayList<Sms>(received);
	}

	/** The newest text to that number sent after the first `skip` texts to it, waiting up to `millis`; null if none. */
	public synchronized String await(String mobile, int skip, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (;;) {
			int n = 0;
			String last = null;
			for (Sms sms : received) {
				if (sms.mobile.equals(mobile) && ++n > skip) {
					last = sms.msg;
				}
			}
			long left = end - System.currentTimeMillis();
			if (last != null || left <= 0) {
				return last;
			}
			wait(left);
		}
	}

	/** How many texts went to that number. */
	public synchronized int count(String mobile) {
		int n = 0;
		for (Sms sms : received) {
			if (sms.mobile.equals(mobile)) {
				n++;
			}
		}
		return n;
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String mobile = query.get("mobile");
		String msg = query.get("msg");
		int result;
		if (!account.equals(query.get("account")) || !pswd.equals(query.get("pswd"))) {
			result = 101;
		} else if (mobile == null || mobile.isEmpty()) {
			result = 102;
		} else if (msg == null || msg.isEmpty()) {
			result = 103;
		} else {
			result = 0;
		}
		StringBuilder answer = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		answer.append(',').append(result);
		synchronized (this) {
			if (result == 0) {
				received.add(new Sms(mobile, msg));
				notifyAll();
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7862;
		SmsGateway gateway = new SmsGateway(args.length > 2 ? args[1] : "milalin", args.length > 2 ? args[2] : "milalin");
		System.out.println("SMS gateway stand-in on 127.0.0.1:" + gateway.start(port));
		for (int shown = 0;; Thread.sleep(500)) {
			List<Sms> all = gateway.received();
			for (; shown < all.size(); shown++) {
				System.out.println(all.get(shown).mobile + ": " + all.get(shown).msg);
			}
		}
	}
}
