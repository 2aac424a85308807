/*
 * Inserts rows straight into t_message_record over JDBC and waits for the running program's
 * message services to deliver them and mark them sent. queue() leaves a row in the state the
 * senders pick up, and sent() reads back its status and whether a send time was recorded. The
 * admin(), service() and await() helpers from ServicesTest start, stop and poll the services. Mail
 * goes to the TestMail server and SMS to the TestSms gateway or to a ModemStub registered as a
 * device. Each test that starts a service stops it in finally and waits for status 0.
 */
package net.milalin.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.milalin.service.ServicesTest.admin;
import static net.milalin.service.ServicesTest.await;
import static net.milalin.service.ServicesTest.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import net.milalin.TestMail;
import net.milalin.TestSms;
import stubs.modem.ModemStub;

/**
 * The services of the shipped config that send due MessageRecord rows (mode 1, status 0) through the
 * SMTP server and the SMS gateway the config names (TestMail, TestSms), and mark them sent.
 */
public class MessageServicesTest {

	/** Queues a record as the program's callers leave it (MessageRecordOp.AddMessageRecord): mode 1, status 0. */
	static void queue(String code, int type, String number, String name, String content, long ontime) throws Exception {
		// Mode and status are fixed in the SQL, while ontime (epoch milliseconds) decides whether
		// the record is already due.
		try (Connection c = ServicesTest.database(); PreparedStatement add = c.prepareStatement("INSERT INTO t_message_record"
				+ " (message_record_code, message_record_type, message_record_mode, message_record_status, message_record_number,"
				+ " message_record_name, message_record_content, message_record_ontime) VALUES (?, ?, 1, 0, ?, ?, ?, ?)")) {
			add.setString(1, code);
			add.setInt(2, type);
			add.setString(3, number);
			add.setString(4, name);
			add.setString(5, content);
			add.setLong(6, ontime);
			add.executeUpdate();
		}
	}

	/** Status and send time (0 or later) of the record. */
	static String sent(String code) throws Exception {
		try (Connection c = ServicesTest.database();
				PreparedStatement get = c.prepareStatement("SELECT message_record_status, message_record_time > 0 FROM t_message_record WHERE message_record_code = ?")) {
			get.setString(1, code);
			try (ResultSet r = get.executeQuery()) {
				r.next();
				// message_record_time > 0 comes back as a boolean, so a sent record reads "1 at a
				// time" and an untouched one reads "0 untimed".
				return r.getInt(1) + (r.getBoolean(2) ? " at a time" : " untimed");
			}
		}
	}

	@Test
	public void emailServiceMailsDueRecordsAndMarksThemSent() throws Exception {
		long now = System.currentTimeMillis();
		// The due record's ontime lies a second in the past and the later one's an hour ahead, so
		// only the first should go out.
		queue("EmailServiceTest-due", 1, "emailservice@localhost", "Due mail", "Sent by EmailService", now - 1000);
		queue("EmailServiceTest-later", 1, "emailservice-later@localhost", "Later mail", "Not yet", now + 3600000);

		// EmailService is not started here; the test relies on it already running. TestMail.await
		// waits for message 0 to the address and is expected to yield the record's name and
		// content.
		assertArrayEquals(new String[] { "Due mail", "Sent by EmailService" }, TestMail.await("emailservice@localhost", 0));
		await("the record is marked sent", () -> sent("EmailServiceTest-due").equals("1 at a time"));
		// By the time the due record is marked, the later record has been through the same passes
		// and must still be untouched.
		assertEquals("0 untimed", sent("EmailServiceTest-later"));
	}

	@Test
	public void smsServiceTextsDueRecordsThroughTheGateway() throws Exception {
		assertEquals("0", service(admin(), "start", "SMSService").getString("code"));
		try {
			queue("SMSServiceTest", 2, "13800000001", null, "Sent by SMSService", System.currentTimeMillis());
			// The gateway's await takes the number, the index of the message sent to that number,
			// and a timeout of 20000 ms.
			assertEquals("Sent by SMSService", TestSms.gateway().await("13800000001", 0, 20000));
			await("the record is marked sent", () -> sent("SMSServiceTest").equals("1 at a time"));
		} finally {
			service(admin(), "stop", "SMSService");
		}
		// Stopping is asynchronous, so the test polls the listed status until it reads "0", which
		// leaves the service free for the next test to start.
		await("SMSService stops", () -> ServicesTest.status("SMSService").equals("0"));
	}

	@Test
	public void messageServiceTextsRecordsOfItsTypeRunAfterRun() throws Exception {
		assertEquals("0", service(admin(), "start", "MessageService").getString("code"));
		try {
			// a second run sends through the system account as the first did
			for (String run : new String[] { "first", "second" }) {
				String code = "MessageServiceTest-" + run;
				queue(code, 2, "13800000002", null, "MessageService " + run, System.currentTimeMillis());
				// The index is 0 on the first run and 1 on the second, so each run reads its own
				// message to the shared number.
				assertEquals("MessageService " + run, TestSms.gateway().await("13800000002", run.equals("first") ? 0 : 1, 20000));
				await("the record is marked sent", () -> sent(code).equals("1 at a time"));
			}
		} finally {
			service(admin(), "stop", "MessageService");
		}
		await("MessageService stops", () -> ServicesTest.status("MessageService").equals("0"));
		// Two runs must give exactly two messages, so a repeated send of either record fails this
		// count.
		assertTrue(TestSms.gateway().count("13800000002") == 2);
	}

	/** A record of a message account whose device is a GSM modem (a Device row MSG_SMS_AT) goes out through that modem. */
	@Test
	public void messageServiceTextsThroughTheModemOfTheRecordsAccount() throws Exception {
		try (ModemStub modem = new ModemStub(0); Connection c = ServicesTest.database();
				PreparedStatement account = c.prepareStatement("UPDATE t_message_record SET message_record_account = ? WHERE message_record_code = ?")) {
			String device = admin().post("/http/tobject", "objectName", "Device", "action", "addInfo", "device_name", "service modem", "device_type", 17,
					"device_address", "127.0.0.1:" + modem.getPort(), "device_ini", "MSG_SMS_AT", "device_sendspeed", 60, "device_status", 1)
					.getString("value").replace("device_id=", "");
			account.setString(1, admin().post("/http/tobject", "objectName", "MessageAccount", "action", "addInfo", "message_account_name", "modem",
					"message_account_type", 2, "message_account_device", device).getString("value").replace("message_account_id=", ""));
			account.setString(2, "MessageServiceTest-modem");
			// The row has to exist before the UPDATE can match it by code. Both steps happen
			// before MessageService starts, so its first pass already sees the account.
			queue("MessageServiceTest-modem", 2, "13800000003", null, "Through the modem", System.currentTimeMillis());
			account.executeUpdate();
			assertEquals("0", service(admin(), "start", "MessageService").getString("code"));
			try {
				await("the record is marked sent", () -> sent("MessageServiceTest-modem").equals("1 at a time"));
				assertEquals("13800000003 Through the modem", modem.getSent().get(0).phone + " " + modem.getSent().get(0).text);
			} finally {
				service(admin(), "stop", "MessageService");
			}
			await("MessageService stops", () -> ServicesTest.status("MessageService").equals("0"));
		}
	}
}
