package net.milalin.remoting;

import static net.milalin.TestClient.code;
import static net.milalin.TestClient.hash;
import static net.milalin.TestClient.items;
import static net.milalin.TestClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.TestUser;
import net.milalin.TestWebapp;

/** The rules the record jobs rest on, the right bit and command type each job checks, paging and ordering. */
public class RecordRulesTest {

	static final String IP = TestClient.IP;

	/**
	 * A user without role gets 0x45 (list, create, write blob) on tickets and 0x22 (read, read blob) on a ticket, so each job
	 * passes or fails on its own bit; a command of the wrong type or an unknown one is refused before any right.
	 */
	@Test
	public void eachJobChecksItsRightBitAndCommandType() throws Exception {
		SingleObjectJobsTest.login();
		TestClient user = new TestClient();
		String t = user.amfLogin(SingleObjectJobsTest.normalUser("ruler"), "secret123");
		String ticket = TestClient.id(user.call("TransactionRm.addInfo", t, IP, hash("transaction_name", "rules", "transaction_type", 16,
				"transaction_content", "x")));
		Object[][] jobs = {
			{ "getRight", hash("count", 1), 0, "69" },
			{ "getIdRight", hash("transaction_id", ticket), 0, "34" },
			{ "getList", hash("count", 1), 0 },
			{ "getNew", hash("count", 1), 0 },
			{ "readInfo", hash("transaction_id", ticket), 0 },
			{ "download", hash("transaction_id", ticket), 0 },
			{ "getEdit", hash("transaction_id", ticket), 403 },
			{ "setInfo", hash("transaction_id", ticket, "transaction_name", "changed"), 403 },
			{ "upload", hash("transaction_id", ticket, "remove-blob", 1), 403 },
			{ "removeInfo", hash("transaction_id", ticket), 403 },
			{ "removeList", hash("object-ids", ticket), 403 },
			{ "getList", hash("command", "add"), 403 },
			{ "getNew", hash("command", "list"), 403 },
			{ "getList", hash("command", "nothing"), 417 },
		};
		StringBuilder wrong = new StringBuilder();
		for (Object[] job : jobs) {
			Object result = job[0].equals("upload") ? user.call("TransactionRm.upload", t, IP, job[1], null)
					: user.call("TransactionRm." + job[0], t, IP, job[1]);
			if (code(result) != (Integer) job[2] || (job.length > 3 && !job[3].equals(String.valueOf(prop(result, "value"))))) {
				wrong.append(job[0]).append(' ').append(job[1]).append(": ").append(code(result)).append(' ').append(prop(result, "value")).append('\n');
			}
		}
		assertEquals("", wrong.toString());
	}

	/**
	 * A ticket linked to a record with a one-digit id is read by that record's readers (4); a ticket open to anonymous
	 * visitors (64) is open to another logged-in user too.
	 */
	@Test
	public void aTicketsReadScopeFollowsItsLinkAndOpensToUsers() throws Exception {
		SingleObjectJobsTest.login();
		TestClient user = new TestClient();
		String t = user.amfLogin(SingleObjectJobsTest.normalUser("linker"), "secret123");
		String linked = TestClient.id(user.call("TransactionRm.addInfo", t, IP, hash("transaction_name", "linked", "transaction_type", 16,
				"transaction_content", "x", "transaction_objectName", "ObjectDictionary", "transaction_objectId", "7")));
		String open = TestClient.id(user.call("TransactionRm.addInfo", t, IP, hash("transaction_name", "open", "transaction_type", 16,
				"transaction_content", "x", "transaction_read", 64)));
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestWebapp.DB, "milalin", "milalin");
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT transaction_read FROM t_transaction WHERE transaction_id=" + Long.parseLong(linked))) {
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
		}
		TestClient other = new TestClient();
		String o = other.amfLogin(SingleObjectJobsTest.normalUser("ticketReader"), "secret123");
		assertEquals("34", String.valueOf(prop(other.call("TransactionRm.getIdRight", o, IP, hash("transaction_id", open)), "value")));
	}

	/** Any user lists and reads a reply (3); only the reply's own user may also write and remove it. */
	@Test
	public void onlyItsOwnUserChangesAReply() throws Exception {
		SingleObjectJobsTest.login();
		String ownerId = TestUser.register(new TestClient(), SingleObjectJobsTest.token, "replier", "secret123", 16, 0);
		TestClient owner = new TestClient();
		String t = owner.amfLogin("replier", "secret123");
		String reply = TestClient.id(owner.call("ObjectReplyRm.addInfo", t, IP, hash("object_reply_name", "mine", "object_reply_user", ownerId)));
		TestClient other = new TestClient();
		String o = other.amfLogin(SingleObjectJobsTest.normalUser("replyReader"), "secret123");
		assertEquals("3", String.valueOf(prop(other.call("ObjectReplyRm.getIdRight", o, IP, hash("object_reply_id", reply)), "value")));
		assertEquals(403, code(other.call("ObjectReplyRm.removeInfo", o, IP, hash("object_reply_id", reply))));
		assertEquals(0, code(owner.call("ObjectReplyRm.removeInfo", t, IP, hash("object_reply_id", reply))));
	}

	/** A page holds at most 50 records (list_counts), skip moves past whole records, order and desc sort by a field. */
	@Test
	public void listsArePagedAndOrdered() throws Exception {
		TestClient admin = new TestClient();
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + TestWebapp.DB, "milalin", "milalin");
				Statement s = c.createStatement()) {
			for (int i = 0; i < 55; i++) {
				s.execute("INSERT INTO t_object_dictionary (dictionary_name) VALUES ('row-" + (i < 10 ? "0" : "") + i + "')");
			}
		}
		String t = admin.amfLogin("admin", "admin1234");
		assertEquals(50, page(admin, t, 0, 0, false).length);
		assertEquals(50, page(admin, t, 0, 100, false).length);
		assertEquals(5, page(admin, t, 50, 10, false).length);
		Object[] last = page(admin, t, 0, 2, true);
		assertEquals("row-54", prop(last[0], "name"));
		assertEquals("row-53", prop(last[1], "name"));
		assertEquals("row-00", prop(page(admin, t, 0, 1, false)[0], "name"));
		Object total = admin.call("ObjectDictionaryRm.getList", t, IP, hash("quick-search", "row-"), "row-", "dictionary_name", false, 0, 1);
		assertEquals("55", prop(total, "value"));
	}

	static Object[] page(TestClient admin, String t, int skip, int count, boolean desc) throws Exception {
		Object result = admin.call("ObjectDictionaryRm.getList", t, IP, hash("quick-search", "row-"), "row-", "dictionary_name", desc, skip, count);
		assertEquals(0, code(result));
		return items(prop(result, "records"));
	}
}
