package net.milalin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import flex.messaging.io.amf.client.AMFConnection;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;

/**
 * Another instance of the program, in its own JVM (MilaLin and HostManager are JVM singletons): a copy of the webapp
 * in target/DB-webapp against its own database DB, created anew and set up like the first ({@link TestWebapp}).
 * <ul>
 * <li>{@code AuthServer DB PORT}: the auth server of milalin-auth sign-in, in auth-system mode (no
 * milalin.system.login.auth server list). It also serves stubs/servers/milalinauth/AuthorizeServlet at /http/authorize.</li>
 * <li>{@code AuthServer DB PORT AUTH_URL}: an instance that signs in through the auth server at AUTH_URL
 * (milalin.system.login.auth.server1). Once set up, it registers itself there as the auth Client (type 2) with the
 * token {@link #CLIENT_TOKEN} and, as the auth system wants of such a Client, its callback URL (.../http/login) as
 * secret, through the ClientRm of that server's administrator.</li>
 * </ul>
 * PORT 0 takes a free port. Once set up it prints its base URL and writes it to target/DB.url.
 */
public class AuthServer {
	public static final String CLIENT_TOKEN = "AUTH_CLIENT_TOKEN";

	public static void main(String[] args) throws Exception {
		String db = args[0];
		String auth = args.length > 2 ? args[2] : null;
		int port = Integer.parseInt(args[1]);
		if (port == 0) {
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				port = free.getLocalPort();
			}
		}
		String callback = "http://127.0.0.1:" + port + "/ipsay/http/login";
		String url = TestWebapp.start(Paths.get("target", db + "-webapp").toAbsolutePath(), db, port, root -> {
			if (auth == null) {
				TestWebapp.replace(root.resolve("WEB-INF/web.xml"), "</web-app>",
						"  <servlet><servlet-name>authorize</servlet-name><servlet-class>stubs.milalinauth.AuthorizeServlet</servlet-class></servlet>\n"
						+ "  <servlet-mapping><servlet-name>authorize</servlet-name><url-pattern>/http/authorize</url-pattern></servlet-mapping>\n"
						+ "</web-app>");
			} else {
				TestWebapp.replace(root.resolve("config/milalin.xml"), "\t\t</login>",
						"\t\t\t<auth>\n"
						+ "\t\t\t\t<server1 root=\"" + auth + "\" tokenCode=\"" + CLIENT_TOKEN + "\" tokenSecret=\"" + callback
						+ "\" callbackURL=\"/http/bind\">\n"
						+ "\t\t\t\t\t<url login=\"http/login\" authorize=\"http/authorize\" tobject=\"http/tobject\"/>\n"
						+ "\t\t\t\t</server1>\n"
						+ "\t\t\t</auth>\n"
						+ "\t\t</login>");
			}
		});
		if (auth != null) {
			register(auth, callback);
		}
		Files.write(Paths.get("target", db + ".url"), url.getBytes(StandardCharsets.UTF_8));
		System.out.println("MilaLin " + (auth == null ? "auth server" : "signing in through " + auth) + " at " + url);
	}

	/** The auth server's administrator adds the auth Client (type 2) that this instance presents. */
	static void register(String auth, String callback) throws Exception {
		AMFConnection amf = Setup.connect(auth);
		try {
			Object login = TestClient.ok(amf.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD,
					"en", "AuthServer", TestClient.IP, 32, 0L, null, null));
			String token = (String) TestClient.prop(login, "tokenCode");
			StringHash client = new StringHash();
			client.put("client_name", "MilaLin client");
			client.put("client_userName", "MilaLin client");
			client.put("client_type", 2);
			client.put("client_status", 1);
			client.put("client_tokenSecret", callback);
			Object added = TestClient.ok(amf.call("ClientRm.addInfo", token, TestClient.IP, client));
			String value = (String) TestClient.prop(added, "value");
			client = new StringHash();
			client.put("command", "token");
			client.put("client_id", value.substring(value.indexOf('=') + 1));
			client.put("client_token", CLIENT_TOKEN);
			client.put("client_tokenSecret", callback);
			TestClient.ok(amf.call("ClientRm.setInfo", token, TestClient.IP, client));
		} finally {
			amf.close();
		}
	}
}
