/*
 * Drives the /http/tobject endpoint as a logged-in administrator through whole record lifecycles:
 * blank form, add, read, edit, list, search, count and remove, plus file attachments and a user
 * icon. One TestClient, logged in once by the @BeforeClass method, holds the session every test
 * shares, so login must run before any helper posts. The tobject helper puts objectName and action
 * in front of the form pairs, ok asserts code "0", and records and value unwrap the JSON shape of
 * an ObjectResult. Attachments are checked by reading the copy the server writes under
 * target/milalin/cash.
 */
package net.milalin.servlet;

import static org.junit.Assert.assertArrayEquals;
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
 * The generic record jobs of /http/tobject (ObjectServlet with objectName) as a browser runs
 * them, logged in as the administrator.
 */
public class ObjectServletTest {

	/**
	 * Shared session client; it stays null until login runs, and every helper below posts through
	 * it.
	 */
	static TestClient admin;

	@BeforeClass
	public static void login() throws Exception {
		admin = new TestClient();
		JSONObject login = admin.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD);
		// Stops the class early if login does not answer code "0"; the JSON text is the assertion
		// message, so the server's reason shows.
		assertEquals(login.toString(), "0", login.getString("code"));
	}

	/**
	 * Builds the alternating name/value array that TestClient.post takes. The first four slots are
	 * objectName and action, and form is copied after them unchanged, so form must itself hold
	 * pairs. Example: tobject("T", "getNew") posts an array of length 4 with no further fields.
	 */
	static JSONObject tobject(String objectName, String action, Object... form) throws Exception {
		Object[] all = new Object[form.length + 4];
		all[0] = "objectName";
		all[1] = objectName;
		all[2] = "action";
		all[3] = action;
		System.arraycopy(form, 0, all, 4, form.length);
		return admin.post("/http/tobject", all);
	}

	/**
	 * Asserts success and returns the same JSON so calls chain, as in
	 * ok(tobject(...)).getString("value").
	 */
	static JSONObject ok(JSONObject json) {
		assertEquals(json.toString(), "0", json.getString("code"));
		return json;
	}

	/** The records of an ObjectResult as an array (one record comes as an object). */
	static JSONArray records(JSONObject json) {
		Object record = json.opt("record");
		// opt gives null when there is no record key, which becomes an empty array. A single
		// record is wrapped by parsing "[" + record + "]", which relies on the object's toString
		// being its JSON text.
		return record instanceof JSONArray ? (JSONArray) record : record == null ? new JSONArray() : JSONArray.fromObject("[" + record + "]");
	}

	/** The value of a field of a record. */
	static String value(JSONObject record, String field) {
		JSONObject f = record.optJSONObject(field);
		// Each field is an object with a value member. A missing field gives null, while a field
		// without value gives the empty string from optString.
		return f == null ? null : f.optString("value");
	}

	/** A ticket with a file is created from its blank form, read, edited, its file downloaded, replaced and removed. */
	@Test
	public void recordWithFileIsCreatedEditedAndRemoved() throws Exception {
		JSONObject blank = ok(tobject("Transaction", "getNew"));
		assertTrue(blank.toString(), records(blank).getJSONObject(0).has("transaction_name"));
		// Checks that the blank record's label is resolved: its display text must not still begin
		// with the "property." prefix.
		assertFalse(blank.toString(), records(blank).getJSONObject(0).getJSONObject("transaction_name").getString("display").startsWith("property."));

		// Multipart add: the input-stream parameter names the part that carries the file
		// (transaction_blob), and the ordinary fields travel alongside it.
		JSONObject added = ok(admin.postFile("/http/tobject", "transaction_blob", "note.txt", "first file".getBytes(StandardCharsets.UTF_8),
				"objectName", "Transaction", "action", "addInfo", "input-stream", "transaction_blob", "transaction_name", "with a file",
				"transaction_type", "16"));
		// The add answers value as transaction_id=<id>; stripping the prefix leaves the bare id
		// that every later call uses.
		String id = added.getString("value").replace("transaction_id=", "");
		assertEquals("first file", download(id));

		ok(tobject("Transaction", "getEdit", "transaction_id", id));
		// getEdit above is only required to succeed; setInfo then changes the name and readInfo
		// confirms it. The percent sign checks that the value survives form encoding.
		ok(tobject("Transaction", "setInfo", "transaction_id", id, "transaction_name", "edited 50% off"));
		assertEquals("edited 50% off", value(ok(tobject("Transaction", "readInfo", "transaction_id", id)).getJSONObject("record"), "transaction_name"));

		// Replaces the attachment through action upload with new bytes; download must then return
		// the new text.
		ok(admin.postFile("/http/tobject", "transaction_blob", "note.txt", "second file".getBytes(StandardCharsets.UTF_8),
				"objectName", "Transaction", "action", "upload", "input-stream", "transaction_blob", "transaction_id", id));
		assertEquals("second file", download(id));
		// remove-blob=1 with no file clears the attachment, so download sees filelength 0 and
		// returns null.
		ok(tobject("Transaction", "upload", "transaction_id", id, "remove-blob", "1"));
		assertEquals(null, download(id));

		ok(tobject("Transaction", "removeInfo", "transaction_id", id));
		// This readInfo is not passed through ok, because after removeInfo it must answer code
		// 404.
		assertEquals("404", tobject("Transaction", "readInfo", "transaction_id", id).getString("code"));
	}

	/** Records are listed in pages, searched, counted and read, with their fields, rights and icon. */
	@Test
	public void recordsAreListedSearchedCountedAndRead() throws Exception {
		// Three dictionaries are named page-a, page-b and page-c by adding i to 'a' as a char; ids
		// keeps them in creation order.
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = ok(tobject("ObjectDictionary", "addInfo", "dictionary_name", "page-" + (char) ('a' + i))).getString("value")
					.replace("dictionary_id=", "");
		}
		// quick-search page- matches all three, and ordering by name descending gives c, b, a.
		// skip 1 with count 1 returns only page-b, while value still reports the full match count
		// of 3.
		JSONObject page = ok(tobject("ObjectDictionary", "getList", "quick-search", "page-", "order", "dictionary_name", "desc", "1",
				"skip", "1", "count", "1"));
		assertEquals("3", page.getString("value"));
		assertEquals("page-b", value(records(page).getJSONObject(0), "dictionary_name"));
		// A field search on the exact name finds one record, page-c, whose id is the third one
		// created.
		JSONObject found = ok(tobject("ObjectDictionary", "getSearch", "search-dictionary_name", "page-c"));
		assertEquals("1", found.getString("value"));
		assertEquals(ids[2], records(found).getJSONObject(0).getString("id"));
		assertEquals("3", ok(tobject("ObjectDictionary", "getTotal", "quick-search", "page-")).getString("value"));

		JSONObject read = ok(tobject("ObjectDictionary", "readInfo", "dictionary_id", ids[0]));
		assertEquals("page-a", value(read.getJSONObject("record"), "dictionary_name"));
		// getFields for the add command must include dictionary_original among the fields it
		// returns.
		assertTrue(ok(tobject("ObjectDictionary", "getFields", "command", "add")).getJSONObject("record").has("dictionary_original"));
		// The administrator is expected to hold rights 255 both on the object and on the single
		// record.
		assertEquals("255", ok(tobject("ObjectDictionary", "getRight")).getString("value"));
		assertEquals("255", ok(tobject("ObjectDictionary", "getIdRight", "dictionary_id", ids[0])).getString("value"));

		// the administrator's own picture: set from an upload, then its URL under the icon root
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 16x16 RGB image encoded as PNG makes a real image upload.
		ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		// Sets the picture of user 1; as with the attachment posts, input-stream names the file
		// part, and file-name gives its name.
		ok(admin.postFile("/http/tobject", "icon", "me.png", png.toByteArray(), "objectName", "User", "action", "setIcon", "user_id", "1",
				"input-stream", "icon", "file-name", "me.png"));
		String url = ok(tobject("User", "getIcon", "user_id", "1")).getString("value");
		// getIcon answers a URL path built from the object name and id under the icon root. The
		// bytes fetched from that path, resolved against the client's base URL, must equal the
		// file under target/milalin/icon.
		assertEquals("/ipsay/icon/User/1/User.png", url);
		// the link opens the file
		assertArrayEquals(Files.readAllBytes(Paths.get("target/milalin/icon/User/1/User.png")),
				org.apache.commons.io.IOUtils.toByteArray(new java.net.URL(new java.net.URL(admin.baseUrl), url)));
	}

	/** Several records go in one removeList; a missing required field is answered with the Op's own message. */
	@Test
	public void recordsAreRemovedTogetherAndRequiredFieldsChecked() throws Exception {
		String a = ok(tobject("ObjectReply", "addInfo", "object_reply_name", "gone-a")).getString("value").replace("object_reply_id=", "");
		// Both reply ids come from the addInfo answer value with the object_reply_id= prefix
		// stripped.
		String b = ok(tobject("ObjectReply", "addInfo", "object_reply_name", "gone-b")).getString("value").replace("object_reply_id=", "");
		// object-ids joins the ids with ';', and the answer's value counts the removed records, 2
		// here.
		assertEquals("2", ok(tobject("ObjectReply", "removeList", "object-ids", a + ";" + b)).getString("value"));
		// A total of 0 for the shared gone- prefix confirms that both records are gone.
		assertEquals("0", ok(tobject("ObjectReply", "getTotal", "quick-search", "gone-")).getString("value"));

		JSONObject missing = tobject("Client", "addInfo", "client_name", "no type");
		// This add is not passed through ok: without client_type it must fail with code 417.
		assertEquals("417", missing.getString("code"));
		String label = records(ok(tobject("Client", "getNew"))).getJSONObject(0).getJSONObject("client_type").getString("display");
		// The message must start with the field's display label plus ": ". The label is read from
		// getNew, not hard-coded, so it follows whatever text the configuration gives.
		assertTrue(missing.getString("message"), missing.getString("message").startsWith(label + ": "));
		// device_ini is marked notnull in the configuration: a Device without it is not added (GetDevice switches on it)
		JSONObject noIni = tobject("Device", "addInfo", "device_name", "no ini");
		// Same check for Device: code 417 and a message led by the label of device_ini.
		assertEquals("417", noIni.getString("code"));
		label = records(ok(tobject("Device", "getNew"))).getJSONObject(0).getJSONObject("device_ini").getString("display");
		assertTrue(noIni.getString("message"), noIni.getString("message").startsWith(label + ": "));
	}

	/** The subclasses of ObjectServlet serve the same jobs for their objects; AccountServlet serves Account only. */
	@Test
	public void subclassServletsServeTheRecordJobs() throws Exception {
		// Each pair is a servlet path and the objectName it is asked for; every servlet must list
		// and count alike.
		String[][] servlets = { { "/http/objectRecord", "ObjectRecord" }, { "/http/account", "Account" }, { "/http/user", "User" },
				{ "/http/authority", "Authority" }, { "/http/application", "Application" }, { "/http/applicationDevice", "ApplicationDevice" },
				{ "/http/accreditUser", "AccreditUser" } };
		for (String[] servlet : servlets) {
			JSONObject list = admin.post(servlet[0], "objectName", servlet[1], "action", "getList", "count", "1");
			assertEquals(servlet[0] + " " + list, "0", list.getString("code"));
			JSONObject total = admin.post(servlet[0], "objectName", servlet[1], "action", "getTotal");
			// count 1 limits the records returned, but value is still the total, so it must equal
			// getTotal's value.
			assertEquals(servlet[0] + " " + total, list.getString("value"), total.getString("value"));
		}
		// The User servlet must read user 1 and answer a record whose id is 1.
		assertEquals("1", ok(admin.post("/http/user", "objectName", "User", "action", "readInfo", "user_id", "1")).getJSONObject("record")
				.getString("id"));
		// The account servlet, given objectName User, answers code 419 instead of a list.
		assertEquals("419", admin.post("/http/account", "objectName", "User", "action", "getList").getString("code"));
	}

	/** The attachment of a record through action=download: its copy in the cash directory, or null when empty. */
	static String download(String id) throws Exception {
		JSONObject json = ok(tobject("Transaction", "download", "transaction_id", id));
		JSONObject blob = json.getJSONObject("blob");
		// An empty attachment (filelength 0) gives null, so a removed blob reads as null, not as
		// an empty string.
		if (blob.getLong("filelength") == 0) {
			return null;
		}
		// The blob's path is relative to target/milalin/cash, where the server wrote its copy; the
		// bytes are read back as UTF-8 text.
		Path file = Paths.get("target/milalin/cash", blob.getString("path"));
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}
}
