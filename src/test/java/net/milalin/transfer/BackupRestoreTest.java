/*
 * Backs up objects through DatabaseServlet and DatabaseRemoting, copies the newest backup
 * directory into <root>/program/restore and restores it. Rows and files are then checked through
 * the object servlets. Backups land in target/milalin/backup as one directory per run, with names
 * that sort by time, so newestBackup picks the one just made. toRestore empties the restore
 * directory first, so that backup is the only one there. The tests cover restore with and without
 * override, a stored file with its record, which objects a backup takes, and the auditor role both
 * actions need.
 */
package net.milalin.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.TestWebapp;
import net.milalin.example.Setup;
import net.milalin.util.StringHash;
import net.sf.json.JSONObject;

/**
 * Back up chosen objects into milalin.path.backup (DatabaseServlet / DatabaseRemoting backup, BackupOp) and
 * restore a backup copied to &lt;root&gt;/program/restore (restore, RestoreOp).
 */
public class BackupRestoreTest {
	static final Path BACKUP = Paths.get("target/milalin/backup");
	static final Path RESTORE = TestWebapp.ROOT.resolve("program/restore");

	@BeforeClass
	public static void users() throws Exception {
		// backupAuditor has the auditor role and backupPlain none; the role test logs in as each
		// with the login followed by 1234.
		TestUser.make("backupAuditor", TestUser.NORMAL, TestUser.AUDITOR);
		TestUser.make("backupPlain", TestUser.NORMAL, 0);
	}

	@Test
	public void restoresTheBackedUpRows() throws Exception {
		TestClient admin = login(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		String kept = addTag(admin, "a1kept");
		String removed = addTag(admin, "a1removed");
		assertEquals("0", admin.post("/http/database", "action", "backup", "object-names", "ObjectTag").getString("code"));
		// The backup holds a1kept and a1removed as they are now, before the edit and the removal
		// below.
		toRestore(newestBackup());

		edit(admin, kept, "changed");
		assertEquals("0", admin.post("/http/tobject", "objectName", "ObjectTag", "action", "removeInfo", "tag_id", removed).getString("code"));
		// With override the stored row replaces the edited one, and the removed row is added back.
		assertEquals("0", admin.post("/http/database", "action", "restore", "override", "true").getString("code"));

		assertEquals("a1kept", name(admin, kept));
		assertEquals("a1removed", name(admin, removed));
	}

	@Test
	public void backsUpAndRestoresOverRemoting() throws Exception {
		TestClient flex = new TestClient();
		// The tokenCode returned by userLogin is passed to each later remoting call in this test.
		String token = (String) TestClient.prop(flex.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, Setup.ADMIN_LOGIN,
				Setup.ADMIN_PASSWORD, "en", "BackupRestoreTest", TestClient.IP, 32, 0L, null, null), "tokenCode");
		StringHash tag = new StringHash();
		tag.put("tag_name", "a1flex");
		tag.put("tag_code", "a1flex");
		tag.put("tag_object", "User");
		tag.put("tag_language", "en");
		String value = (String) TestClient.prop(flex.call("ObjectTagRm.addInfo", token, TestClient.IP, tag), "value");
		// addInfo answers value tag_id=<id>; the id is what follows the =.
		String id = value.substring(value.indexOf('=') + 1);
		StringHash parameters = new StringHash();
		parameters.put("object-names", "ObjectTag");
		assertEquals(0, TestClient.code(flex.call("DatabaseRemoting.backup", token, TestClient.IP, parameters)));
		toRestore(newestBackup());

		StringHash remove = new StringHash();
		remove.put("tag_id", id);
		assertEquals(0, TestClient.code(flex.call("ObjectTagRm.removeInfo", token, TestClient.IP, remove)));
		parameters = new StringHash();
		parameters.put("override", "false");
		// override false is enough to bring back a removed row, as readInfo then answers 0.
		assertEquals(0, TestClient.code(flex.call("DatabaseRemoting.restore", token, TestClient.IP, parameters)));
		assertEquals(0, TestClient.code(flex.call("ObjectTagRm.readInfo", token, TestClient.IP, remove)));
		flex.close();
	}

	/** A removed ticket comes back with its file, in its blob table, and takes a new file; override brings the old one back. */
	@Test
	public void restoresARecordWithItsFile() throws Exception {
		TestClient admin = login(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		// A Transaction is added with its file in one multipart post; the id is the value without
		// its transaction_id= prefix.
		String id = admin.postFile("/http/tobject", "transaction_blob", "note.txt", "a1 file".getBytes(StandardCharsets.UTF_8), "objectName",
				"Transaction", "action", "addInfo", "input-stream", "transaction_blob", "transaction_name", "a1 ticket", "transaction_type", "16")
				.getString("value").replace("transaction_id=", "");
		assertEquals("0", admin.post("/http/database", "action", "backup", "object-names", "Transaction").getString("code"));
		toRestore(newestBackup());
		assertEquals("0", admin.post("/http/tobject", "objectName", "Transaction", "action", "removeInfo", "transaction_id", id).getString("code"));

		// Without override the removed ticket comes back, with its file.
		JSONObject restored = admin.post("/http/database", "action", "restore");
		assertEquals(restored.toString(), "0", restored.getString("code"));
		assertEquals("a1 file", download(admin, id));
		assertEquals("0", admin.postFile("/http/tobject", "transaction_blob", "note.txt", "a1 new".getBytes(StandardCharsets.UTF_8), "objectName",
				"Transaction", "action", "upload", "input-stream", "transaction_blob", "transaction_id", id).getString("code"));
		assertEquals("a1 new", download(admin, id));
		// override replaces the newer file with the one in the backup.
		assertEquals("0", admin.post("/http/database", "action", "restore", "override", "true").getString("code"));
		assertEquals("a1 file", download(admin, id));
	}

	/** object-names wins over all; all takes every object; neither is an error. */
	@Test
	public void backupTakesTheNamedObjectsElseAll() throws Exception {
		TestClient admin = login(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		// Both object-names and all are given; only the two named objects are backed up.
		assertEquals("0", admin.post("/http/database", "action", "backup", "object-names", "ObjectTag;ObjectColor", "all", "true")
				.getString("code"));
		Path backup = newestBackup();
		// A backup directory holds one entry per object plus manifest.conf, whose objectName line
		// lists the objects in request order.
		assertEquals(Arrays.asList("ObjectColor", "ObjectTag", "manifest.conf"), list(backup));
		assertTrue(new String(Files.readAllBytes(backup.resolve("manifest.conf")), StandardCharsets.UTF_8)
				.contains("objectName:ObjectTag;ObjectColor;"));

		assertEquals("0", admin.post("/http/database", "action", "backup", "all", "true").getString("code"));
		String objects = admin.post("/http/system", "action", "getObjectNames").getString("value");
		// all takes every name getObjectNames lists: one entry per name, plus manifest.conf.
		assertEquals(objects.split(";").length + 1, list(newestBackup()).size());

		// With neither object-names nor all, backup answers 417.
		assertEquals("417", admin.post("/http/database", "action", "backup").getString("code"));
	}

	@Test
	public void restoreReplacesRowsOnlyWithOverride() throws Exception {
		TestClient admin = login(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		String id = addTag(admin, "a1override");
		assertEquals("0", admin.post("/http/database", "action", "backup", "object-names", "ObjectTag").getString("code"));
		toRestore(newestBackup());
		edit(admin, id, "a1edited");

		// Without override the row still exists, so the edited name stays.
		assertEquals("0", admin.post("/http/database", "action", "restore").getString("code"));
		assertEquals("a1edited", name(admin, id));
		assertEquals("0", admin.post("/http/database", "action", "restore", "override", "true").getString("code"));
		assertEquals("a1override", name(admin, id));
	}

	/** A normal user with the auditor role may back up and restore; without it, neither. */
	@Test
	public void backupAndRestoreNeedTheAuditorRole() throws Exception {
		TestClient plain = login("backupPlain", "backupPlain1234");
		// Without the auditor role both actions answer 403.
		assertEquals("403", plain.post("/http/database", "action", "backup", "object-names", "ObjectTag").getString("code"));
		assertEquals("403", plain.post("/http/database", "action", "restore").getString("code"));

		TestClient auditor = login("backupAuditor", "backupAuditor1234");
		assertEquals("0", auditor.post("/http/database", "action", "backup", "object-names", "ObjectTag").getString("code"));
		assertEquals("0", auditor.post("/http/database", "action", "restore").getString("code"));
	}

	static TestClient login(String login, String password) throws Exception {
		TestClient client = new TestClient();
		assertEquals("0", client.post("/http/login", "action", "login", "userlogin", login, "password", password).getString("code"));
		return client;
	}

	static String addTag(TestClient client, String name) throws Exception {
		JSONObject added = client.post("/http/tobject", "objectName", "ObjectTag", "action", "addInfo", "tag_name", name, "tag_code", name,
				"tag_object", "User", "tag_language", "en");
		assertEquals(added.toString(), "0", added.getString("code"));
		// Strips the tag_id= prefix of addInfo's value, e.g. tag_id=42 gives 42.
		return added.getString("value").substring("tag_id=".length());
	}

	static void edit(TestClient client, String id, String name) throws Exception {
		assertEquals("0", client.post("/http/tobject", "objectName", "ObjectTag", "action", "setInfo", "tag_id", id, "tag_name", name)
				.getString("code"));
	}

	static String name(TestClient client, String id) throws Exception {
		JSONObject read = client.post("/http/tobject", "objectName", "ObjectTag", "action", "readInfo", "tag_id", id);
		assertEquals(read.toString(), "0", read.getString("code"));
		return read.getJSONObject("record").getString("name");
	}

	/** The file of a ticket through action=download, from its copy in the cash directory. */
	static String download(TestClient client, String id) throws Exception {
		JSONObject blob = client.post("/http/tobject", "objectName", "Transaction", "action", "download", "transaction_id", id).getJSONObject("blob");
		// The blob path is resolved under target/milalin/cash, where download puts its copy.
		return new String(Files.readAllBytes(Paths.get("target/milalin/cash", blob.getString("path"))), StandardCharsets.UTF_8);
	}

	/** The backup just made: the directory named by the latest time. */
	static Path newestBackup() throws Exception {
		try (Stream<Path> dirs = Files.list(BACKUP)) {
			// Directory names sort by their time, so the maximum is the latest; get throws if no
			// backup exists yet.
			return dirs.max(Comparator.naturalOrder()).get();
		}
	}

	/** The backup as the only one in &lt;root&gt;/program/restore. */
	static void toRestore(Path backup) throws Exception {
		if (Files.exists(RESTORE)) {
			try (Stream<Path> old = Files.walk(RESTORE)) {
				// Reverse order deletes each file before the directory holding it, so every
				// directory is empty when its delete runs.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(RESTORE);
		// The copy keeps the backup's directory name.
		Path target = RESTORE.resolve(backup.getFileName().toString());
		try (Stream<Path> files = Files.walk(backup)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Files.walk yields backup itself first, and relativize gives an empty path for
				// it, so the first copy creates target. Parents come before children, so every
				// directory exists before its files are copied into it.
				Files.copy(p, target.resolve(backup.relativize(p).toString()));
			}
		}
	}

	static java.util.List<String> list(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			// Names are sorted, so a comparison does not depend on listing order.
			return Arrays.asList(files.map(p -> p.getFileName().toString()).sorted().toArray(String[]::new));
		}
	}
}
