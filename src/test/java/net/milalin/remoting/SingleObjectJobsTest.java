package net.milalin.remoting;

import static net.milalin.TestClient.code;
import static net.milalin.TestClient.hash;
import static net.milalin.TestClient.items;
import static net.milalin.TestClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;
import net.sf.json.JSONObject;

/** Issue 6, O6: the extra jobs of single objects, over AMF and through their servlets. */
public class SingleObjectJobsTest {

	static final String IP = TestClient.IP;
	static TestClient admin;
	static String token;

	@BeforeClass
	public static void login() throws Exception {
		admin = new TestClient();
		token = admin.amfLogin(Setup.ADMIN_LOGIN, Setup.ADMIN_PASSWORD);
	}

	static Object ok(Object result) {
		assertEquals(String.valueOf(prop(result, "message")), 0, code(result));
		return result;
	}

	static String id(Object result) {
		String value = (String) prop(ok(result), "value");
		return value.substring(value.indexOf('=') + 1);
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

	@Test
	public void mailAccountIsReadForReceivingAndForSending() throws Exception {
		String id = id(admin.call("MailAccountRm.addInfo", token, IP, hash("account_name", "mail", "account_recvhost", "pop.example",
				"account_sendhost", "smtp.example")));
		String receive = fieldNames(ok(admin.call("MailAccountRm.receiveInfo", token, IP, hash("account_id", id))));
		String send = fieldNames(ok(admin.call("MailAccountRm.sendInfo", token, IP, hash("account_id", id))));
		assertTrue(receive, receive.contains("account_recvhost") && !receive.contains("account_sendhost"));
		assertTrue(send, send.contains("account_sendhost") && !send.contains("account_recvhost"));
	}

	@Test
	public void smsFormResolvesItsReceivers() throws Exception {
		Object send = ok(admin.call("MobileSendQueueRm.getSend", token, IP, hash("send-object", "User", "receiver-object", "User",
				"receiver-ids", "1")));
		assertTrue(String.valueOf(prop(send, "value")).startsWith(Setup.ADMIN_NAME + "="));
		assertTrue(fieldNames(send).contains("queue_message"));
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
		JSONObject json = browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction", "record_objectid", "12");
		assertEquals("0", json.getString("code"));
		assertEquals("12_2|7_1|", java.net.URLDecoder.decode(browser.cookie("Transaction-count"), "UTF-8"));
		assertEquals("419", browser.post("/http/objectRecord", "action", "offen", "record_object", "Transaction").getString("code"));
	}
}
