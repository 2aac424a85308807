package stubs.location;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;

/**
 * Stands in for the IP location web API that location/BaiduIPToLocation asks (milalin.system.location.ip.baidu
 * @url and @ak). It answers GET &lt;url&gt;?ak=&lt;key&gt;&amp;ip=&lt;address&gt; on 127.0.0.1 from its own table of IPv4
 * address ranges with the JSON that BaiduIPToLocation parses: status 0, "address" (country|province|city),
 * "content" with "address", "address_detail" (province, city, district, street, street_number) and "point"
 * (x longitude, y latitude). A request without the key gets status 101, an address it can't parse status 1,
 * an address in none of its ranges status 2, each with a "message".
 * Run beside the program: java -cp "target/test-classes:target/milalin-1.0-SNAPSHOT/WEB-INF/lib/*"
 * stubs.location.LocationStub [port] (8092 by default).
 */
public class LocationStub implements Closeable {
	public static final String PATH = "/location/ip";
	public static final String AK = "milalin";

	/** first address, last address, province, city, district, longitude, latitude */
	static final String[][] RANGES = {
			{ "127.0.0.0", "127.255.255.255", "北京市", "北京市", "东城区", "116.41667", "39.91667" },
			{ "10.0.0.0", "10.255.255.255", "上海市", "上海市", "黄浦区", "121.48054", "31.23593" },
			{ "172.16.0.0", "172.31.255.255", "广东省", "广州市", "越秀区", "113.26683", "23.12892" },
			{ "192.168.0.0", "192.168.255.255", "浙江省", "杭州市", "西湖区", "120.15507", "30.27408" },
	};

	private final HttpServer server;

	public LocationStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		byte[] body = locate(query.get("ak"), query.get("ip")).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static JSONObject locate(String ak, String ip) {
		JSONObject json = new JSONObject();
		if (!AK.equals(ak)) {
			json.put("status", 101);
			json.put("message", "AK parameter error");
			return json;
		}
		long address = toLong(ip);
		if (address < 0) {
			json.put("status", 1);
			json.put("message", "invalid ip: " + ip);
			return json;
		}
		for (String[] range : RANGES) {
			if (address >= toLong(range[0]) && address <= toLong(range[1])) {
				JSONObject detail = new JSONObject();
				detail.put("province", range[2]);
				detail.put("city", range[3]);
				detail.put("district", range[4]);
				detail.put("street", "");
				detail.put("street_number", "");
				JSONObject point = new JSONObject();
				point.put("x", range[5]);
				point.put("y", range[6]);
				JSONObject content = new JSONObject();
				content.put("address", range[3]);
				content.put("address_detail", detail);
				content.put("point", point);
				json.put("address", "CN|" + range[2] + "|" + range[3] + "|None|None|0|0");
				json.put("content", content);
				json.put("status", 0);
				return json;
			}
		}
		json.put("status", 2);
		json.put("message", "ip not found: " + ip);
		return json;
	}

	/** The IPv4 address as a number, or -1. */
	static long toLong(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String part : parts) {
			int n;
			try {
				n = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return -1;
			}
			if (n < 0 || n > 255) {
				return -1;
			}
			value = value * 256 + n;
		}
		return value;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		LocationStub stub = new LocationStub(port);
		System.out.println("location stand-in on http://127.0.0.1:" + stub.getPort() + PATH + "?ak=" + AK + "&ip=...");
	}
}
