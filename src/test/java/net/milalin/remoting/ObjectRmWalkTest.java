package net.milalin.remoting;

import static net.milalin.TestClient.code;
import static net.milalin.TestClient.items;
import static net.milalin.TestClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.util.StringHash;

/**
 * The administrator walks each of the 36 object destinations over AMF through getList, getTotal,
 * getNew, addInfo, readInfo, getEdit, setInfo and removeInfo, as far as the object's own Op allows.
 */
public class ObjectRmWalkTest {

	/**
	 * destination, identity, the name field and the values a new record needs ("%b" is the webapp's URL, "%a", "%h" and "%t" are
	 * the Authority, ServiceHost and Transaction made for the walk, "%m" a GSM modem Device row, MSG_SMS_AT, the only
	 * kind a MobileAccount takes); "edit:field=value" is edited instead of the name where the Op sets the name itself
	 * or checks a field the edit form carries (MobileAccount its device). A name field "-" stops at getNew with the code given as value
	 * (and reads a listed record): the Op itself gives the administrator no create right there (ObjectRecord is
	 * written by the program, devices register themselves, AccreditUser rows come from apply).
	 */
	static final String[][] OBJECTS = {
		{ "Client", "client_id", "client_name", "client_type=17", "client_status=1", "client_userName=walker", "client_phone=13800000000",
			"client_email=walk@localhost", "client_start=1", "client_tokenSecret=%b/http/login?walk" },
		{ "User", "user_id", "user_name", "user_client=1", "user_token=walk", "user_tokenSecret=walk" },
		{ "Account", "account_id", "account_name", "account_login=walker", "account_password=walk1234", "account_confirm=walk1234" },
		{ "Authority", "authority_id", "authority_name", "authority_user=1", "authority_client=1" },
		{ "ServiceProvider", "service_provider_id", "service_provider_name", "service_provider_url=http://127.0.0.1/sp" },
		{ "ObjectRecord", "record_id", "-", "403" },
		{ "ObjectDictionary", "dictionary_id", "dictionary_name" },
		{ "ObjectOption", "option_id", "option_name", "option_objectName=Walk", "option_objectId=0", "option_owner=0" },
		{ "ObjectReply", "object_reply_id", "object_reply_name" },
		{ "ObjectRight", "right_id", "right_name" },
		{ "Application", "application_id", "application_name", "application_idname=net.walk", "application_version=10000", "application_os=Android" },
		{ "ApplicationDevice", "application_device_id", "-", "403" },
		{ "AccreditClient", "accredit_client_id", "accredit_client_name", "client_id=1", "authority_id=%a", "edit:accredit_client_end=4102444800000" },
		{ "AccreditUser", "accredit_user_id", "-", "403" },
		{ "ObjectCatalog", "catalog_id", "catalog_name", "catalog_object=Walk", "catalog_owner=0", "catalog_code=01" },
		{ "ObjectColor", "color_id", "color_name", "color_object=Walk", "color_code=W1" },
		{ "ObjectTag", "tag_id", "tag_name", "tag_object=Walk", "tag_language=en", "tag_code=W1" },
		{ "MessageAccount", "message_account_id", "message_account_name" },
		{ "MessageBox", "box_id", "box_name" },
		{ "MessageQueue", "messagequeue_id", "message_queue_name" },
		{ "MessageRecord", "message_record_id", "message_record_name" },
		{ "ServiceAccount", "account_id", "account_name" },
		{ "ServiceHost", "service_host_id", "service_host_name" },
		{ "ServiceIntendant", "service_intendant_id", "service_intendant_name", "service_intendant_user=1", "service_host_id=%h", "edit:service_intendant_email=walk@localhost" },
		{ "ServiceMessage", "message_id", "message_name" },
		{ "MailAccount", "account_id", "account_name" },
		{ "MobileAccount", "account_id", "account_name", "account_device=%m", "edit:account_device=%m" },
		{ "MobileAnswer", "answer_id", "answer_name" },
		{ "MobileRecvQueue", "queue_id", "queue_name" },
		{ "MobileSendQueue", "queue_id", "queue_name", "send-object=User", "queue_phone=13800000000", "queue_receiver=walker", "queue_message=hello" },
		{ "Device", "device_id", "device_name", "device_ini=MSG_SMS_CL", "device_address=http://127.0.0.1:7862/walk" },
		{ "TextMessage", "textmsg_id", "textmsg_name" },
		{ "Transaction", "transaction_id", "transaction_name", "transaction_type=16", "transaction_content=<p>walk</p>" },
		{ "TransDo", "trans_do_id", "trans_do_name", "trans_do_transaction=%t", "trans_do_type=16", "trans_do_content=<p>more</p>" },
		{ "Attention", "attention_id", "attention_name", "attention_object=User", "attention_objectid=1" },
		{ "Friend", "friend_id", "friend_name", "friend_user=1" },
	};

	@Test
	public void everyDestinationWalksThroughItsRecordJobs() throws Exception {
		TestClient admin = new TestClient();
		String t = admin.amfLogin("admin", "admin1234");
		// what some objects look up: an Authority, a catalog configuration, a modem and the administrator's mobile account, a ticket
		String authority = id(admin.call("AuthorityRm.addInfo", t, TestClient.IP, TestClient.hash("authority_name", "walk", "authority_user", 1, "authority_client", 1)));
		for (String option : new String[] { "catalog_digit=2", "catalog_depth=3", "catalog_step=1" }) {
			String[] kv = option.split("=");
			id(admin.call("ObjectOptionRm.addInfo", t, TestClient.IP, TestClient.hash("option_name", kv[0], "option_value", kv[1], "option_objectName", "Walk",
					"option_objectId", 0, "option_owner", 0)));
		}
		String modem = SingleObjectJobsTest.modemAccount(admin, t);
		String host = id(admin.call("ServiceHostRm.addInfo", t, TestClient.IP, TestClient.hash("service_host_name", "walk host")));
		String ticket = id(admin.call("TransactionRm.addInfo", t, TestClient.IP, TestClient.hash("transaction_name", "walk ticket", "transaction_type", 16)));

		StringBuilder failures = new StringBuilder();
		for (String[] o : OBJECTS) {
			String rm = o[0] + "Rm.";
			try {
				Object list = admin.call(rm + "getList", t, TestClient.IP, TestClient.hash("count", 5));
				Object total = admin.call(rm + "getTotal", t, TestClient.IP, TestClient.hash("count", 5));
				check(failures, o[0] + " getList", 0, list);
				check(failures, o[0] + " getTotal", 0, total);
				Object before = prop(total, "value");
				Object blank = admin.call(rm + "getNew", t, TestClient.IP, TestClient.hash("send-object", "User"));
				if (o[2].equals("-")) {
					check(failures, o[0] + " getNew", Integer.parseInt(o[3]), blank);
					Object[] records = items(prop(list, "records"));
					if (records.length > 0) {
						long first = ((Number) prop(records[0], "id")).longValue();
						check(failures, o[0] + " readInfo", 0, admin.call(rm + "readInfo", t, TestClient.IP, TestClient.hash(o[1], first)));
					}
					continue;
				}
				check(failures, o[0] + " getNew", 0, blank);

				StringHash values = TestClient.hash(o[2], "walk " + o[0]);
				String[] edit = { o[2], "walked " + o[0] };
				for (int i = 3; i < o.length; i++) {
					String[] kv = o[i].split("=", 2);
					kv[1] = kv[1].replace("%b", admin.baseUrl).replace("%a", authority).replace("%h", host).replace("%t", ticket).replace("%m", modem);
					if (kv[0].startsWith("edit:")) {
						edit = new String[] { kv[0].substring(5), kv[1] };
					} else {
						values.put(kv[0], kv[1]);
					}
				}
				String id = id(check(failures, o[0] + " addInfo", 0, admin.call(rm + "addInfo", t, TestClient.IP, values)));
				if (id == null) {
					continue;
				}
				check(failures, o[0] + " readInfo", 0, admin.call(rm + "readInfo", t, TestClient.IP, TestClient.hash(o[1], id)));
				check(failures, o[0] + " getEdit", 0, admin.call(rm + "getEdit", t, TestClient.IP, TestClient.hash(o[1], id)));
				check(failures, o[0] + " setInfo", 0, admin.call(rm + "setInfo", t, TestClient.IP, TestClient.hash(o[1], id, edit[0], edit[1])));
				Object read = admin.call(rm + "readInfo", t, TestClient.IP, TestClient.hash(o[1], id));
				if (!edit[1].equals(field(prop(read, "records"), edit[0]))) {
					failures.append(o[0]).append(" readInfo after setInfo: ").append(field(prop(read, "records"), edit[0])).append('\n');
				}
				check(failures, o[0] + " removeInfo", 0, admin.call(rm + "removeInfo", t, TestClient.IP, TestClient.hash(o[1], id)));
				Object after = prop(admin.call(rm + "getTotal", t, TestClient.IP, TestClient.hash("count", 5)), "value");
				if (!String.valueOf(before).equals(String.valueOf(after))) {
					failures.append(o[0]).append(" total ").append(before).append(" -> ").append(after).append('\n');
				}
			} catch (Exception e) {
				failures.append(o[0]).append(": ").append(e).append('\n');
			}
		}
		assertEquals("", failures.toString());
	}

	static Object check(StringBuilder failures, String what, int expected, Object result) {
		if (code(result) != expected) {
			failures.append(what).append(": ").append(code(result)).append(' ').append(prop(result, "message")).append('\n');
			return null;
		}
		return result;
	}

	/** "identity=id" of an addInfo result → id, or null. */
	static String id(Object result) {
		String value = result == null ? null : (String) prop(result, "value");
		return value == null ? null : value.substring(value.indexOf('=') + 1);
	}

	/** The value of a field of the first record. */
	static Object field(Object records, String name) {
		for (Object record : items(records)) {
			for (Object field : items(prop(record, "fields"))) {
				if (field != null && name.equals(prop(field, "name"))) {
					return prop(field, "value");
				}
			}
			break;
		}
		return null;
	}
}
