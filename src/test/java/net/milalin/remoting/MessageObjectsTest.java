package net.milalin.remoting;

import static net.milalin.TestClient.code;
import static net.milalin.TestClient.hash;
import static net.milalin.TestClient.id;
import static net.milalin.TestClient.items;
import static net.milalin.TestClient.ok;
import static net.milalin.TestClient.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import net.milalin.TestClient;
import net.milalin.example.Setup;

/**
 * Tickets with replies, messages, text messages and the SMS queue are records like the others, with the side
 * effects of their Ops.
 */
public class MessageObjectsTest {

	static final String IP = TestClient.IP;
	static TestClient admin;
	static String token;

	@BeforeClass
	public static void login() throws Exception {
		SingleObjectJobsTest.login();
		admin = SingleObjectJobsTest.admin;
		token = SingleObjectJobsTest.token;
	}

	static Object value(Object result, String field) {
		return SingleObjectJobsTest.field(result, field, "value");
	}

	/**
	 * A user's ticket keeps its HTML content as a file and a plain summary; the administrator answers; the owner may only add
	 * to or close his own ticket, and closing ends it.
	 */
	@Test
	public void ticketKeepsItsContentTakesRepliesAndCloses() throws Exception {
		TestClient asker = new TestClient();
		String t = asker.amfLogin(SingleObjectJobsTest.normalUser("asker"), "secret123");
		String ticket = id(asker.call("TransactionRm.addInfo", t, IP, hash("transaction_name", "printer", "transaction_type", 16,
				"transaction_content", "<p>It <b>jams</b></p>")));
		Object read = ok(asker.call("TransactionRm.readInfo", t, IP, hash("transaction_id", ticket)));
		assertEquals("It jams", value(read, "transaction_summary"));
		assertEquals(SingleObjectJobsTest.userId("asker"), value(read, "transaction_owner"));
		assertEquals("<p>It <b>jams</b></p>", content(asker.call("TransactionRm.download", t, IP, hash("transaction_id", ticket))));

		String answer = id(admin.call("TransDoRm.addInfo", token, IP, hash("trans_do_name", "answer", "trans_do_transaction", ticket,
				"trans_do_type", 32, "trans_do_content", "<p>Open the <i>tray</i></p>")));
		assertEquals("Open the tray", value(ok(asker.call("TransDoRm.readInfo", t, IP, hash("trans_do_id", answer))), "trans_do_summary"));
		Object form = ok(asker.call("TransDoRm.getNew", t, IP, hash("trans_do_transaction", ticket)));
		assertEquals("[0, 1, 16]", java.util.Arrays.toString(items(SingleObjectJobsTest.field(form, "trans_do_type", "selects"))));
		assertEquals(417, code(asker.call("TransDoRm.addInfo", t, IP, hash("trans_do_name", "me too", "trans_do_transaction", ticket,
				"trans_do_type", 32))));
		ok(asker.call("TransDoRm.addInfo", t, IP, hash("trans_do_name", "thanks", "trans_do_transaction", ticket, "trans_do_type", 0)));
		assertTrue(Long.parseLong((String) value(ok(asker.call("TransactionRm.readInfo", t, IP, hash("transaction_id", ticket))),
				"transaction_end")) > 0);
	}

	/** A ticket and an answer of the same id and size download each its own content. */
	@Test
	public void ticketAndAnswerOfOneIdKeepTheirOwnCopies() throws Exception {
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + net.milalin.TestWebapp.DB, "milalin",
				"milalin"); java.sql.Statement s = c.createStatement()) {
			s.execute("ALTER TABLE t_transaction AUTO_INCREMENT = 5000");
			s.execute("ALTER TABLE t_trans_do AUTO_INCREMENT = 5000");
		}
		String ticket = id(admin.call("TransactionRm.addInfo", token, IP, hash("transaction_name", "twin", "transaction_type", 16,
				"transaction_content", "<p>ticket</p>")));
		String answer = id(admin.call("TransDoRm.addInfo", token, IP, hash("trans_do_name", "twin", "trans_do_transaction", ticket,
				"trans_do_type", 0, "trans_do_content", "<p>answer</p>")));
		assertEquals(ticket, answer);
		assertEquals("<p>ticket</p>", content(admin.call("TransactionRm.download", token, IP, hash("transaction_id", ticket))));
		assertEquals("<p>answer</p>", content(admin.call("TransDoRm.download", token, IP, hash("trans_do_id", answer))));
		assertEquals("<p>ticket</p>", content(admin.call("TransactionRm.download", token, IP, hash("transaction_id", ticket))));
	}

	/** The content of the first blob of a download result, from its copy in the cash directory. */
	static String content(Object download) throws Exception {
		Object blob = items(prop(ok(download), "blobs"))[0];
		return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/milalin/cash", (String) prop(blob, "path"))),
				java.nio.charset.StandardCharsets.UTF_8);
	}

	/** A system message (type 100) gets its copy in the receiver's inbox (mode 2), and the sent one is marked sent. */
	@Test
	public void systemMessageGetsItsInboxCopy() throws Exception {
		SingleObjectJobsTest.normalUser("reader");
		String reader = SingleObjectJobsTest.userId("reader");
		String sent = id(admin.call("MessageRecordRm.addInfo", token, IP, hash("message_record_name", "notice", "message_record_type", 100,
				"message_record_content", "maintenance", "message_record_receiverUser", reader)));
		Object original = ok(admin.call("MessageRecordRm.readInfo", token, IP, hash("message_record_id", sent)));
		assertEquals("1", value(original, "message_record_status"));
		assertEquals("1", value(original, "message_record_times"));
		Object copies = ok(admin.call("MessageRecordRm.getSearch", token, IP, hash("search-message_record_name", "notice"), null,
				"message_record_id", false, 0, 10));
		assertEquals("2", String.valueOf(prop(copies, "value")));
		Object copy = items(prop(copies, "records"))[1];
		Object[] fields = items(prop(copy, "fields"));
		StringBuilder seen = new StringBuilder();
		for (Object f : fields) {
			seen.append(prop(f, "name")).append('=').append(prop(f, "value")).append(' ');
		}
		assertTrue(seen.toString(), seen.indexOf("message_record_mode=2 ") >= 0 && seen.indexOf("message_record_receiver=reader ") >= 0);
	}

	/** A text message is signed with its sender's name; the receiver's reading stamps it read. */
	@Test
	public void textMessageIsSignedAndMarkedRead() throws Exception {
		TestClient friend = new TestClient();
		String t = friend.amfLogin(SingleObjectJobsTest.normalUser("pal"), "secret123");
		String pal = SingleObjectJobsTest.userId("pal");
		String id = id(admin.call("TextMessageRm.addInfo", token, IP, hash("textmsg_name", "hi", "textmsg_receiver", pal, "textmsg_content", "hello")));
		Object sent = ok(admin.call("TextMessageRm.readInfo", token, IP, hash("textmsg_id", id)));
		assertEquals(Setup.ADMIN_NAME + ":hello", value(sent, "textmsg_content"));
		assertEquals("0", value(sent, "textmsg_read"));
		Object read = ok(friend.call("TextMessageRm.readInfo", t, IP, hash("textmsg_id", id, "textmsg_receiver", pal)));
		assertTrue(Long.parseLong((String) value(read, "textmsg_read")) > 0);
	}

	/** A text message sent without content is signed with an empty text. */
	@Test
	public void textMessageWithoutContentIsSignedEmpty() throws Exception {
		String mute = SingleObjectJobsTest.userId(SingleObjectJobsTest.normalUser("mute"));
		String id = id(admin.call("TextMessageRm.addInfo", token, IP, hash("textmsg_name", "empty", "textmsg_receiver", mute)));
		Object sent = ok(admin.call("TextMessageRm.readInfo", token, IP, hash("textmsg_id", id)));
		assertEquals(Setup.ADMIN_NAME + ":", value(sent, "textmsg_content"));
	}

	/** A queued SMS takes its sender's mobile account, a status per phone and the signed message with its length. */
	@Test
	public void smsIsQueuedPerPhone() throws Exception {
		SingleObjectJobsTest.modemAccount(admin, token);
		String id = id(admin.call("MobileSendQueueRm.addInfo", token, IP, hash("send-object", "User", "queue_phone", "13800000001;13800000002",
				"queue_receiver", "a;b", "queue_message", "hello")));
		Object queued = ok(admin.call("MobileSendQueueRm.readInfo", token, IP, hash("queue_id", id)));
		assertEquals("10;10", value(queued, "queue_status"));
		assertEquals(Setup.ADMIN_NAME + ":hello", value(queued, "queue_message"));
		assertEquals(String.valueOf((Setup.ADMIN_NAME + ":hello").length()), value(queued, "queue_length"));
		assertTrue(Long.parseLong((String) value(queued, "queue_account")) > 0);
	}
}
