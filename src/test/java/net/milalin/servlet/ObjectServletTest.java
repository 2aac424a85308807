package net.milalin.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Issue 6: the generic record jobs of /http/tobject (ObjectServlet with objectName) as a browser runs
 * them, logged in as the administrator.
 */
public class ObjectServletTest {

	static TestClient admin;

	@BeforeClass
	public static void login() throws Exception {
		admin = new TestClient();
		JSONObject login = admin.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD);
		assertEquals(login.toString(), "0", login.getString("code"));
	}

	static JSONObject tobject(String objectName, String action, Object... form) throws Exception {
		Object[] all = new Object[form.length + 4];
		all[0] = "objectName";
		all[1] = objectName;
		all[2] = "action";
		all[3] = action;
		System.arraycopy(form, 0, all, 4, form.length);
		return admin.post("/http/tobject", all);
	}

	static JSONObject ok(JSONObject json) {
		assertEquals(json.toString(), "0", json.getString("code"));
		return json;
	}

	/** The records of an ObjectResult as an array (one record comes as an object). */
	static JSONArray records(JSONObject json) {
		Object record = json.opt("record");
		return record instanceof JSONArray ? (JSONArray) record : record == null ? new JSONArray() : JSONArray.fromObject("[" + record + "]");
	}

	/** The value of a field of a record. */
	static String value(JSONObject record, String field) {
		JSONObject f = record.optJSONObject(field);
		return f == null ? null : f.optString("value");
	}

	/** O2: a ticket with a file is created from its blank form, read, edited, its file downloaded, replaced and removed. */
	@Test
	public void recordWithFileIsCreatedEditedAndRemoved() throws Exception {
		JSONObject blank = ok(tobject("Transaction", "getNew"));
		assertTrue(blank.toString(), records(blank).getJSONObject(0).has("transaction_name"));

		JSONObject added = ok(admin.postFile("/http/tobject", "transaction_blob", "note.txt", "first file".getBytes(StandardCharsets.UTF_8),
				"objectName", "Transaction", "action", "addInfo", "input-stream", "transaction_blob", "transaction_name", "with a file",
				"transaction_type", "16"));
		String id = added.getString("value").replace("transaction_id=", "");
		assertEquals("first file", download(id));

		ok(tobject("Transaction", "getEdit", "transaction_id", id));
		ok(tobject("Transaction", "setInfo", "transaction_id", id, "transaction_name", "edited"));
		assertEquals("edited", value(ok(tobject("Transaction", "readInfo", "transaction_id", id)).getJSONObject("record"), "transaction_name"));

		ok(admin.postFile("/http/tobject", "transaction_blob", "note.txt", "second file".getBytes(StandardCharsets.UTF_8),
				"objectName", "Transaction", "action", "upload", "input-stream", "transaction_blob", "transaction_id", id));
		assertEquals("second file", download(id));
		ok(tobject("Transaction", "upload", "transaction_id", id, "remove-blob", "1"));
		assertEquals(null, download(id));

		ok(tobject("Transaction", "removeInfo", "transaction_id", id));
		assertEquals("404", tobject("Transaction", "readInfo", "transaction_id", id).getString("code"));
	}

	/** The attachment of a record through action=download: its copy in the cash directory, or null when empty. */
	static String download(String id) throws Exception {
		JSONObject json = ok(tobject("Transaction", "download", "transaction_id", id));
		JSONObject blob = json.getJSONObject("blob");
		if (blob.getLong("filelength") == 0) {
			return null;
		}
		Path file = Paths.get("target/milalin/cash", blob.getString("path"));
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
