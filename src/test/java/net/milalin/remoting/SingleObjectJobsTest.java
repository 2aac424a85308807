package net.milalin.remoting;

import static net.milalin.TestClient.code;
import static net.milalin.TestClient.hash;
import static net.milalin.TestClient.id;
import static net.milalin.TestClient.items;
import static net.milalin.TestClient.ok;
import static net.milalin.TestClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestMail;
import net.milalin.TestUser;
import net.milalin.example.Setup;
import net.milalin.servlet.system.Accounts;
import net.sf.json.JSONObject;

/** The extra jobs of single objects, over AMF and through their servlets. */
public class SingleObjectJobsTest {

	static final String IP = TestClient.IP;
	static TestClient admin;
	static String token;

	@BeforeClass
	public static void login() throws Exception {
		admin = new TestClient();
		token = admin.amfLogin(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
	}

	/**
	 * A post by the administrator in a browser. A login ends the user's other sessions, so the AMF session logs in again
	 * afterwards.
	 */
	static JSONObject browserPost(String path, Object... form) throws Exception {
		TestClient browser = new TestClient();
		assertEquals("0", browser.post("/http/login", "action", "login", "userlogin", Setup.ADMIN_LOGIN, "password", Setup.ADMIN_PASSWORD)
				.getString("code"));
		JSONObject json = browser.post(path, form);
		token = admin.amfLogin(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
		return json;
	}

	/** The names of the fields of the first record. */
	static String fieldNames(Object result) {
		StringBuilder names = new StringBuilder();
		for (Object field : items(prop(items(prop(result, "records"))[0], "fields"))) {
			if (field != null) {
				names.append(prop(field, "name")).append(' ');
			}
		}
		return names.toString();
	}

	/** A normal user (security 16, no role) registered as a visitor does and raised by the administrator; its login. */
	static String normalUser(String login) throws Exception {
		TestUser.register(new TestClient(), token, login, "secret123", 16, 0);
		return login;
	}

	/**
	 * A device registers itself through /http/applicationDevice (addInfo with its application and code), asks for a new token
	 * (reset) and takes it up with its next readInfo; the administrator can reset over AMF too. The application records a
	 * command in the audit log.
	 */
	@Test
	public void deviceRegistersAndResetsItsTokenAndApplicationRecords() throws Exception {
		String app = id(admin.call("ApplicationRm.addInfo", token, IP, hash("application_name", "App", "application_idname", "net.milalin.app",
				"application_version", 10000, "application_os", "Android")));
		Object[] device = { "application_idname", "net.milalin.app", "application_version", "10000", "application_os", "Android",
				"application_device_flag", "UUID", "application_device_ostype", "Android" };
		TestClient phone = new TestClient();
		assertEquals("0", phone.post("/http/login", "action", "login", "userlogin", normalUser("phone"), "password", "secret123").getString("code"));
		JSONObject registered = phone.post("/http/applicationDevice", concat(device, "objectName", "ApplicationDevice", "action", "addInfo",
				"application_device_code", "device-0001", "application_device_name", "my phone", "read-command", "read"));
		assertEquals(registered.toString(), "0", registered.getString("code"));

		JSONObject reset = phone.post("/http/applicationDevice", concat(device, "objectName", "ApplicationDevice", "action", "reset"));
		assertEquals(reset.toString(), "0", reset.getString("code"));
		String code = reset.getString("tokenCode");
		JSONObject read = phone.post("/http/applicationDevice", concat(device, "objectName", "ApplicationDevice", "action", "readInfo",
				"application_device_token", code, "application_device_code",
				net.milalin.algorithm.AlgorithmFactory.Encode("AES", reset.getString("tokenSecret"), "device-0001")));
		// the temporary token lets the device in once; the read hands it its new token
		assertEquals(read.toString(), "0", read.getString("code"));
		String newCode = read.getJSONObject("record").getJSONObject("application_device_token").getString("value");
		String newSecret = read.getJSONObject("record").getJSONObject("application_device_tokenSecret").getString("value");
		assertTrue(!newCode.equals(registered.getJSONObject("record").getJSONObject("application_device_token").getString("value")));
		JSONObject next = phone.post("/http/applicationDevice", concat(device, "objectName", "ApplicationDevice", "action", "readInfo",
				"application_device_token", newCode, "application_device_code",
				net.milalin.algorithm.AlgorithmFactory.Encode("AES", newSecret, "device-0001")));
		assertEquals(next.toString(), "my phone", next.getJSONObject("record").getString("name"));

		// once the administrator opens it, the device logs in with its token and records an install of its application
		ok(admin.call("ApplicationDeviceRm.setInfo", token, IP, hash("application_device_id", registered.getString("value").replace("application_device_id=", ""),
				"application_device_status", 1)));
		TestClient installer = new TestClient();
		Object login = ok(installer.call("LoginRemoting.userLogin", Setup.CLIENT_TOKEN, "phone", "secret123", "en", "Android", IP, 32, 0L, newCode,
				net.milalin.algorithm.AlgorithmFactory.Encode("AES", newSecret, "device-0001")));
		ok(installer.call("ApplicationRm.record", prop(login, "tokenCode"), IP, hash("command", "install", "application_id", app)));
		assertEquals(1, recorded(app, "install"));

		Object again = ok(admin.call("ApplicationDeviceRm.resetToken", token, IP, hash(device)));
		assertTrue(String.valueOf(prop(again, "tokenCode")).length() > 0);

		ok(admin.call("ApplicationRm.record", token, IP, hash("command", "read", "application_id", app)));
		assertEquals(1, recorded(app, "read"));
		JSONObject http = browserPost("/http/application", "objectName", "Application", "action", "record", "command", "read", "application_id", app);
		assertEquals(http.toString(), "0", http.getString("code"));
		assertEquals(2, recorded(app, "read"));
	}

	/** ObjectRecord rows of that command on that Application. */
	static int recorded(String app, String command) throws Exception {
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + net.milalin.TestWebapp.DB, "milalin",
				"milalin"); java.sql.ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM t_object_record WHERE record_object='Application'"
						+ " AND record_command='" + command + "' AND record_objectid=" + Long.parseLong(app))) {
			r.next();
			return r.getInt(1);
		}
	}

	static Object[] concat(Object[] a, Object... b) {
		Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * A user with an accredit authority (a device card, type 47) of this client applies to give a login client's users the
	 * same access: getApply shows the form, apply makes one AccreditUser per pair of authorities, which reads back with its
 * own code and client and, withdrawn, is asked for again by the same apply.
	 */
	@Test
	public void accreditationIsAppliedFor() throws Exception {
		String client = id(admin.call("ClientRm.addInfo", token, IP, hash("client_name", "door", "client_type", 17, "client_status", 1,
				"client_userName", "door", "client_phone", "13800000000", "client_email", "door@localhost", "client_start", 1,
				"client_tokenSecret", admin.baseUrl + "/http/login")));
		ok(admin.call("ClientRm.setInfo", token, IP, hash("command", "token", "client_id", client, "client_token", "DOOR_TOKEN",
				"client_tokenSecret", admin.baseUrl + "/http/login")));
		TestClient owner = new TestClient();
		String ownerToken = owner.amfLogin(normalUser("cardowner"), "secret123");
		normalUser("guest");
		normalUser("visitor");
		TestClient visiting = Accounts.login("visitor", "secret123");
		visiting.post("/http/authority", "objectName", "Authority", "action", "addInfo", "command", "identity", "authority_type", "2",
				"authority_new", "visitor@example.test");
		visiting.get(Accounts.link(TestMail.await("visitor@example.test", 0)));
		String ownerId = userId("cardowner");
		String guestId = userId("guest");
		String visitorId = userId("visitor");
		for (String user : new String[] { ownerId, guestId, visitorId }) {
			ok(admin.call("AuthorityRm.addInfo", token, IP, hash("authority_name", "card of " + user, "authority_type", 47, "authority_status", 10,
					"authority_client", 1, "authority_user", user)));
		}
		Object[] apply = { "client_token", "DOOR_TOKEN", "host_user_token", ownerId, "client_user_tokens", guestId, "accredit_user_code", "A1",
				"accredit_user_start", 1, "accredit_user_end", 4102444800000L, "accredit_user_remark", "please", "accredit_user_clientAuthorities", 47 };
		Object form = ok(owner.call("AccreditUserRm.getApply", ownerToken, IP, hash(apply)));
		assertEquals("door", field(form, "accredit_user_client", "show"));
		ok(owner.call("AccreditUserRm.apply", ownerToken, IP, hash(apply)));
		Object list = ok(admin.call("AccreditUserRm.getList", token, IP, hash("count", 10)));
		assertEquals("1", String.valueOf(prop(list, "value")));
		assertEquals(guestId, field(list, "accredit_user_clientUser", "value"));
		assertEquals(ownerId, field(list, "accredit_user_hostUser", "value"));
		String id = String.valueOf(((Number) prop(items(prop(list, "records"))[0], "id")).longValue());
		Object read = ok(admin.call("AccreditUserRm.readInfo", token, IP, hash("accredit_user_id", id)));
		assertEquals("A1", field(read, "accredit_user_code", "value"));
		assertEquals(client, field(read, "accredit_user_client", "value"));
		// withdrawn, the same apply asks for it again
		ok(admin.call("AccreditUserRm.setInfo", token, IP, hash("accredit_user_id", id, "accredit_user_status", -1)));
		ok(owner.call("AccreditUserRm.apply", ownerToken, IP, hash(apply)));
		assertEquals("0", field(ok(admin.call("AccreditUserRm.readInfo", token, IP, hash("accredit_user_id", id))), "accredit_user_status", "value"));

		// through the servlet the client's link carries its token and the users in its query string, the form the rest
		TestClient browser = new TestClient();
		assertEquals("0", browser.post("/http/login", "action", "login", "userlogin", "cardowner", "password", "secret123").getString("code"));
		Object[] fields = { "objectName", "AccreditUser", "action", "apply", "accredit_user_code", "A2", "accredit_user_start", 1,
				"accredit_user_end", 4102444800000L, "accredit_user_remark", "please", "accredit_user_clientAuthorities", 47 };
		JSONObject applied = browser.post("/http/accreditUser?client_token=DOOR_TOKEN&host_user_token=" + ownerId + "&client_user_tokens=" + visitorId, fields);
		assertEquals(applied.toString(), "0", applied.getString("code"));
		String[] mail = TestMail.await("visitor@example.test", 1);
		assertEquals("MilaLin - 授权申请", mail[0]);
		assertTrue(mail[1], mail[1].contains("<i style='color:#09F;'>door</i>的用户<i style='color:#09F;'>cardowner</i>申请您授权其访问"));
		assertTrue(mail[1], mail[1].contains("进行确认。</div>") && mail[1].contains("备注: please"));
		assertEquals("2", String.valueOf(prop(ok(admin.call("AccreditUserRm.getList", token, IP, hash("count", 10))), "value")));
	}

	static String userId(String name) throws Exception {
		Object users = ok(admin.call("UserRm.getList", token, IP, hash("quick-search", name)));
		return String.valueOf(((Number) prop(items(prop(users, "records"))[0], "id")).longValue());
	}

	/** A property ("value", "show") of a field of the first record. */
	static Object field(Object result, String name, String property) {
		for (Object field : items(prop(items(prop(result, "records"))[0], "fields"))) {
			if (field != null && name.equals(prop(field, "name"))) {
				return prop(field, property);
			}
		}
		return null;
	}

	@Test
	public void mailAccountIsReadForReceivingAndForSending() throws Exception {
		String id = id(admin.call("MailAccountRm.addInfo", token, IP, hash("account_name", "mail", "account_recvhost", "pop.example",
				"account_sendhost", "smtp.example")));
		String receive = fieldNames(ok(admin.call("MailAccountRm.receiveInfo", token, IP, hash("account_id", id))));
		String send = fieldNames(ok(admin.call("MailAccountRm.sendInfo", token, IP, hash("account_id", id))));
		assertTrue(receive, receive.contains("account_recvhost") && !receive.contains("account_sendhost"));
		assertTrue(send, send.contains("account_sendhost") && !send.contains("account_recvhost"));
	}

	static String modem;

	/** A GSM modem Device row (MSG_SMS_AT) and the administrator's valid mobile account on it, added once; the device id. */
	static synchronized String modemAccount(TestClient admin, String token) throws Exception {
		if (modem == null) {
			modem = id(admin.call("DeviceRm.addInfo", token, IP, hash("device_name", "modem", "device_type", 17, "device_address", "127.0.0.1:7",
					"device_ini", "MSG_SMS_AT", "device_sendspeed", 60, "device_status", 1)));
			ok(admin.call("MobileAccountRm.addInfo", token, IP, hash("user_id", 1, "account_device", modem, "account_valid", 1)));
		}
		return modem;
	}

	/** A serial device keeps its port settings in one parameter string, which the Device reads back. */
	@Test
	public void serialDeviceKeepsItsPortSettings() throws Exception {
		String id = id(admin.call("DeviceRm.addInfo", token, IP, hash("device_name", "serial modem", "device_type", 1, "device_address", "/dev/ttyS7",
				"device_ini", "MSG_SMS_AT", "device_sendspeed", 20, "device_baudrate", 9600, "device_databits", 8, "device_flowcontrol", 0,
				"device_parity", 0, "device_stopbits", 1)));
		Object read = ok(admin.call("DeviceRm.readInfo", token, IP, hash("device_id", id)));
		assertEquals("9600 8 1 20", field(read, "device_baudrate", "value") + " " + field(read, "device_databits", "value") + " "
				+ field(read, "device_stopbits", "value") + " " + field(read, "device_sendspeed", "value"));
	}

	/** The form lists each receiver with the phone of his active mobile authority (type 1). */
	@Test
	public void smsFormResolvesItsReceivers() throws Exception {
		// an auditor registers the user with his mobile, which is bound at once
		ok(admin.call("AccountRm.addInfo", token, IP, hash("account_name", "texted", "account_login", "texted", "account_password", "secret123",
				"account_confirm", "secret123", "account_mobile", "13800000009")));
		String texted = userId("texted");
		Object send = ok(admin.call("MobileSendQueueRm.getSend", token, IP, hash("send-object", "User", "receiver-object", "User",
				"receiver-ids", texted)));
		assertEquals("texted=13800000009;", prop(send, "value"));
		assertTrue(fieldNames(send).contains("queue_message"));
	}

	/** A user follows several objects; only the same object twice is answered "You follow this already." (and kept). */
	@Test
	public void attentionIsKnownForTheSameObjectOnly() throws Exception {
		normalUser("fan");
		String fan = userId("fan");
		Object[] attention = { "attention_name", "fan", "attention_owner", fan, "attention_object", "User", "attention_objectid" };
		ok(admin.call("AttentionRm.addInfo", token, IP, hash(concat(attention, 1))));
		Object other = ok(admin.call("AttentionRm.addInfo", token, IP, hash(concat(attention, fan))));
		assertFalse(String.valueOf(prop(other, "message")).contains("already"));
		Object again = ok(admin.call("AttentionRm.addInfo", token, IP, hash(concat(attention, 1))));
		assertTrue(String.valueOf(prop(again, "message")).contains("already"));
	}

	@Test
	public void catalogsAreListedByTags() throws Exception {
		for (String option : new String[] { "catalog_digit=2", "catalog_depth=3", "catalog_step=1" }) {
			String[] kv = option.split("=");
			ok(admin.call("ObjectOptionRm.addInfo", token, IP, hash("option_name", kv[0], "option_value", kv[1], "option_objectName", "Tagged",
					"option_objectId", 0, "option_owner", 0)));
		}
		for (String name : new String[] { "red", "green", "blue" }) {
			ok(admin.call("ObjectCatalogRm.addInfo", token, IP, hash("catalog_name", name, "catalog_object", "Tagged", "catalog_owner", 0,
					"catalog_code", name.equals("red") ? "01" : name.equals("green") ? "02" : "03")));
		}
		Object list = ok(admin.call("ObjectCatalogRm.getCatalogList", token, IP, hash("catalog_object", "Tagged", "tags", "red;blue"),
				null, "catalog_name", false, 0, 10));
		assertEquals("2", String.valueOf(prop(list, "value")));
		assertEquals("blue", prop(items(prop(list, "records"))[0], "name"));
	}

	/** A read with read-option of a stored catalog, color or tag, named by its id alone, shows the options of its object. */
	@Test
	public void optionsAreReadThroughAStoredRecord() throws Exception {
		String[][] objects = { { "ObjectCatalog", "catalog", "catalog_depth", "3" }, { "ObjectColor", "color", "color_enforce", "1" },
				{ "ObjectTag", "tag", "tag_count", "5" } };
		for (String option : new String[] { "catalog_digit=2", "catalog_depth=3", "catalog_step=1" }) {
			String[] kv = option.split("=");
			ok(admin.call("ObjectOptionRm.addInfo", token, IP, hash("option_name", kv[0], "option_value", kv[1], "option_objectName", "Opted",
					"option_objectId", 0, "option_owner", 0)));
		}
		for (String[] o : objects) {
			String id = id(admin.call(o[0] + "Rm.addInfo", token, IP, hash(o[1] + "_name", "opted", o[1] + "_object", "Opted", o[1] + "_code",
					"01", "catalog_owner", 0, "tag_language", "en")));
			if (!o[0].equals("ObjectCatalog")) {
				ok(admin.call("ObjectOptionRm.addInfo", token, IP, hash("option_name", o[2], "option_value", o[3], "option_objectName", "Opted",
						"option_objectId", 0, "option_owner", 0)));
			}
			Object read = ok(admin.call(o[0] + "Rm.readInfo", token, IP, hash(o[1] + "_id", id, "read-option", true)));
			assertEquals(o[0], o[3], String.valueOf(field(read, o[2], "value")));
		}
	}

	@Test
	public void serviceProvidersAreAddedListedAndEdited() throws Exception {
		String id = id(admin.call("ServiceProviderRm.addServiceProvider", token, IP, hash("service_provider_name", "provider",
				"service_provider_url", "http://127.0.0.1/provider")));
		// a second one by the same name is refused
		Object again = admin.call("ServiceProviderRm.addServiceProvider", token, IP, hash("service_provider_name", "provider",
				"service_provider_url", "http://127.0.0.1/other"));
		assertTrue(code(again) != 0);
		Object all = ok(admin.call("ServiceProviderRm.getAllTypes", token, IP, hash("count", 10)));
		assertEquals("1", String.valueOf(prop(all, "value")));
		ok(admin.call("ServiceProviderRm.editServiceProvider", token, IP, hash("service_provider_id", id, "service_provider_name", "renamed",
				"service_provider_url", "http://127.0.0.1/provider")));
		Object read = ok(admin.call("ServiceProviderRm.readInfo", token, IP, hash("service_provider_id", id)));
		assertEquals("renamed", prop(items(prop(read, "records"))[0], "name"));
	}

	@Test
	public void oftenUsedCounterCountsInItsCookie() throws Exception {
		TestClient browser = new TestClient();
		browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction", "record_objectid", "12");
		browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction", "record_objectid", "7");
		browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction", "record_objectid", "12");
		// 2 is a whole entry of its own, not the tail of 12
		JSONObject json = browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction", "record_objectid", "2");
		assertEquals("0", json.getString("code"));
		assertEquals("12_2|7_1|2_1|", java.net.URLDecoder.decode(browser.cookie("Transaction-count"), "UTF-8"));
		assertEquals("419", browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction").getString("code"));
	}
}
