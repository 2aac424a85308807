package net.milalin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import net.milalin.example.Setup;
import stubs.location.LocationStub;

/**
 * The webapp as the tests see it: one Jetty 9.4 per test JVM, started on first use and shared by all
 * test classes, on 127.0.0.1:8080/ipsay as the README's start serves it (-Dtest.port=0 takes a free port).
 * It needs the MariaDB that scripts/db starts. The tests own the database milalin (or the one named by
 * -Dtest.db): it is dropped and created empty, then set up by {@link Setup}. The webapp is deployed from a
 * copy of src/main/webapp in target/test-webapp whose configuration names that database, and the location
 * stand-in (stubs/servers/location) that it starts.
 */
public final class TestWebapp {

	private static String baseUrl;
	private static boolean started;
	private static LocationStub location;

	private TestWebapp() {
	}

	public static final String DB = System.getProperty("test.db", "milalin");
	public static final Path ROOT = Paths.get("target/test-webapp").toAbsolutePath();

	/** http://127.0.0.1:8080/ipsay of the started and set-up webapp. */
	public static synchronized String baseUrl() throws Exception {
		if (started && baseUrl == null) {
			throw new IllegalStateException("the webapp failed to start or to be set up");
		}
		if (baseUrl == null) {
			started = true;
			baseUrl = start(ROOT, DB, Integer.getInteger("test.port", 8080), root -> {
				Path config = root.resolve("config/milalin.xml");
				String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
				// the location stand-in on a free port in place of the configured 8092
				location = new LocationStub(0);
				xml = xml.replace("127.0.0.1:8092/", "127.0.0.1:" + location.getPort() + "/");
				// the SMTP server and the SMS gateway stand-in that the config names
				xml = TestSms.start(TestMail.start(xml));
				Files.write(config, xml.getBytes(StandardCharsets.UTF_8));
			});
		}
		return baseUrl;
	}

	/** Changes more of a webapp copy (its root) before it is deployed. */
	public interface Edit {
		void apply(Path root) throws Exception;
	}

	/**
	 * Deploys a copy of src/main/webapp at root on 127.0.0.1:port (0: a free one) against the database db, dropped
	 * and created empty, with edit applied to the copy; then runs {@link Setup}. Returns its base URL.
	 */
	public static String start(Path root, String db, int port, Edit edit) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "milalin", "milalin");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + db);
			s.execute("CREATE DATABASE " + db + " CHARACTER SET utf8mb4");
		}
		copy(Paths.get("src/main/webapp"), root);
		replace(root.resolve("config/milalin.xml"), "127.0.0.1:3306/milalin\"", "127.0.0.1:3306/" + db + "\"");
		edit.apply(root);

		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		// the webapp exploded (AbstractServlet needs getRealPath); the classes come from the test class path.
		WebAppContext webapp = new WebAppContext(root.toString(), "/ipsay");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();

		String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ipsay";
		Setup.run(url);
		return url;
	}

	/** Replaces text in a file, e.g. of a webapp copy. */
	public static void replace(Path file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	static void copy(Path from, Path to) throws IOException {
		if (Files.exists(to)) {
			try (java.util.stream.Stream<Path> old = Files.walk(to)) {
				old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		try (java.util.stream.Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
