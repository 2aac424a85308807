/*
 * Drives the services of the started program through the /http/service servlet as a logged-in
 * administrator and checks their effects in the database and under target/milalin. admin() logs in
 * once and shares that client, and database() opens JDBC connections. list() and status() turn
 * getList into "run type/status" strings, and await() polls a condition for up to about 30 s.
 * MessageServicesTest reuses these helpers, and restart() gets a service to run again start_sleep
 * after it starts.
 */
package net.milalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The services of the shipped config/milalin.xml as ServiceManager runs them in the started program, driven
 * by the administrator (an auditor) through ServiceServlet.
 */
public class ServicesTest {
	/**
	 * This client is shared by the tests of this class and MessageServicesTest, and it is assigned
	 * only after a successful login.
	 */
	private static TestClient admin;

	/** The administrator, logged in through the servlet. */
	static synchronized TestClient admin() throws Exception {
		// Because the method is synchronized, concurrent first callers log in once; a failed login
		// throws and leaves admin null, so a later call tries again.
		if (admin == null) {
			TestClient client = new TestClient();
			JSONObject login = client.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD);
			assertEquals(login.toString(), "0", login.getString("code"));
			admin = client;
		}
		return admin;
	}

	static Connection database() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestWebapp.DB, "milalin", "milalin");
	}

	static JSONObject service(TestClient client, String action, String name) throws Exception {
		return client.post("/http/service", "action", action, "service_name", name);
	}

	/** service_name → "run type/status" of the services getList shows. */
	static JSONObject list() throws Exception {
		JSONObject list = admin().post("/http/service", "action", "getList");
		assertEquals(list.toString(), "0", list.getString("code"));
		JSONObject services = new JSONObject();
		for (Object o : JSONArray.fromObject(list.get("record"))) {
			JSONObject r = (JSONObject) o;
			// Each record's name, service_type.value and service_status.value form an entry such
			// as "ClearService" → "1/16".
			services.put(r.getString("name"), r.getJSONObject("service_type").getString("value") + "/"
					+ r.getJSONObject("service_status").getString("value"));
		}
		return services;
	}

	static String status(String name) throws Exception {
		String typeStatus = list().getString(name);
		// Everything after the first '/' is the status, so "1/16" gives "16".
		return typeStatus.substring(typeStatus.indexOf('/') + 1);
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// 300 tries of 100 ms bound the wait near 30 s, and the condition is checked once more
		// after the loop so the assertion reports the last state.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, condition.call());
	}

	/** Stops the service, waits until it has stopped, and starts it again: it runs start_sleep later. */
	static void restart(String name) throws Exception {
		assertEquals("0", service(admin(), "stop", name).getString("code"));
		await(name + " stops", () -> status(name).equals("0"));
		assertEquals("0", service(admin(), "start", name).getString("code"));
	}

	@Test
	public void anAuditorListsStartsAndStopsTheServices() throws Exception {
		TestClient anonymous = new TestClient();
		// Without a login, both getList and start answer 417; the administrator gets the same code
		// for an unknown service name.
		assertEquals("417", anonymous.post("/http/service", "action", "getList").getString("code"));
		assertEquals("417", service(anonymous, "start", "MysqlDumpService").getString("code"));

		JSONObject services = list();
		// In these strings 16 is the status of a started service, 1 the status just after stop,
		// and 0 the status once stopped.
		assertEquals("1/16", services.getString("ClearService"));
		assertEquals("1/16", services.getString("RemoveLogService"));
		assertEquals("0/0", services.getString("MysqlDumpService"));
		assertEquals("417", service(admin(), "start", "NoSuchService").getString("code"));

		assertEquals("0", service(admin(), "stop", "RemoveLogService").getString("code"));
		// stop answers before the thread ends, so the status reads 1 at first and 0 only later,
		// while enforceStop shows 0 at once.
		assertEquals("1", status("RemoveLogService"));
		await("stopped", () -> status("RemoveLogService").equals("0"));
		assertEquals("0", service(admin(), "start", "RemoveLogService").getString("code"));
		assertEquals("16", status("RemoveLogService"));
		assertEquals("0", service(admin(), "enforceStop", "RemoveLogService").getString("code"));
		assertEquals("0", status("RemoveLogService"));
		assertEquals("0", service(admin(), "start", "RemoveLogService").getString("code"));
		assertEquals("16", status("RemoveLogService"));
	}

	@Test
	public void clearServiceExpiresAndDeletesEndedAuthorities() throws Exception {
		long now = System.currentTimeMillis();
		try (Connection c = database()) {
			PreparedStatement add = c.prepareStatement("INSERT INTO t_authority (authority_code, authority_status, authority_end) VALUES (?, 1, ?)");
			// Three active authorities: one ended a minute ago, one ends a day ahead, and one has
			// end 0, which must be kept as open-ended.
			for (Object[] row : new Object[][] { { "ended", now - 60000 }, { "running", now + 86400000L }, { "open", 0L } }) {
				add.setString(1, "ClearServiceTest-" + row[0]);
				add.setLong(2, (Long) row[1]);
				add.executeUpdate();
			}
			PreparedStatement left = c.prepareStatement(
					"SELECT GROUP_CONCAT(authority_code, '=', authority_status ORDER BY authority_code) FROM t_authority WHERE authority_code LIKE 'ClearServiceTest-%'");
			Callable<String> rows = () -> {
				try (ResultSet r = left.executeQuery()) {
					r.next();
					return r.getString(1);
				}
			};

			restart("ClearService");
			await("the ended authority is deleted", () -> !rows.call().contains("ended"));
			assertEquals("ClearServiceTest-open=1,ClearServiceTest-running=1", rows.call());
		}
	}

	@Test
	public void removeLogServiceRemovesOldLogsHomeIconAndEditorFiles() throws Exception {
		// old is a fixed past day parsed in the default time zone, and today formats the current
		// date as the names the service must treat as recent.
		long old = new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01").getTime();
		String today = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
		File root = new File("target/milalin");
		// logs go by the time in their names, the other files by their modification time
		File oldLog = file(root, "logs/milalin202001010000.log", System.currentTimeMillis());
		File newLog = file(root, "logs/ClearService" + today + "0000.log", old);
		File oldHome = file(root, "home/9/temp/old.txt", old);
		File newHome = file(root, "home/9/temp/new.txt", System.currentTimeMillis());
		File oldIcon = file(root, "icon/User/9/User.old.png", old);
		File newIcon = file(root, "icon/User/9/User.new.png", System.currentTimeMillis());
		File oldEditor = file(root, "ueditor/ueditor_20200101123456.jpg", System.currentTimeMillis());
		File newEditor = file(root, "ueditor/ueditor_" + today + "123456.jpg", old);

		restart("RemoveLogService");
		await("the old log is removed", () -> !oldLog.exists());
		await("the old editor file is removed", () -> !oldEditor.exists());
		// Home and icon files have no await of their own and are checked only after the awaited
		// log and editor removals.
		assertFalse(oldHome.exists());
		assertFalse(oldIcon.exists());
		for (File kept : new File[] { newLog, newHome, newIcon, newEditor }) {
			assertTrue(kept.toString(), kept.exists());
		}
	}

	static File file(File root, String name, long modified) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		// The content is the file's own name, and setLastModified follows the write because the
		// write would reset the time.
		Files.write(f.toPath(), name.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void runProgramServiceRunsItsProgramOnce() throws Exception {
		File ran = new File("target/milalin/temp/RunProgramServiceTest");
		ran.getParentFile().mkdirs();
		ran.delete();
		ServiceStructure service = ServiceManager.getInstance().getService("RunProgramService");
		String program = service.getParameter("prog_path");
		// prog_path is swapped for a touch command on the shared ServiceStructure and restored in
		// finally, so later starts run the configured program.
		service.setParameter("prog_path", "touch " + ran.getAbsolutePath());
		try {
			assertEquals("0", service(admin(), "start", "RunProgramService").getString("code"));
			await("the program has run", () -> ran.exists());
			// once: the service stops after its run
			await("the service stops", () -> status("RunProgramService").equals("0"));
		} finally {
			service.setParameter("prog_path", program);
		}
	}

	@Test
	public void mysqlDumpServiceDumpsTheDatabaseAndPrunesOldDumps() throws Exception {
		File dir = new File("target/milalin/dump");
		// Two expired dumps whose names carry date and time, one name without the time part, and
		// an unrelated file; the dumps filter counts only today's names with six time digits.
		for (String name : new String[] { "milalin20200101000000.sql", "milalin20200102000000.sql", "milalin20200103.sql", "notes.txt" }) {
			file(dir, name, System.currentTimeMillis());
		}
		String today = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
		Callable<String[]> dumps = () -> dir.list((d, name) -> name.matches("milalin" + today + "\\d{6}\\.sql"));
		int before = dumps.call().length;

		assertEquals("0", service(admin(), "start", "MysqlDumpService").getString("code"));
		try {
			await("a dump is written", () -> dumps.call().length > before);
			// of the expired dumps one is kept
			await("old dumps are pruned", () -> dir.list((d, name) -> name.startsWith("milalin2020")).length == 1);
			assertTrue(new File(dir, "notes.txt").exists());
		} finally {
			service(admin(), "stop", "MysqlDumpService");
		}
		// The dump names share a fixed-width layout, so the greatest string is the newest dump; it
		// must name the test database and define t_authority.
		String newest = Arrays.stream(dumps.call()).max(String::compareTo).get();
		String dump = new String(Files.readAllBytes(new File(dir, newest).toPath()), StandardCharsets.UTF_8);
		assertTrue(dump.contains("Database: " + TestWebapp.DB));
		assertTrue(dump.contains("CREATE TABLE `t_authority`"));
	}
}
