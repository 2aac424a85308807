package net.milalin.comm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.milalin.database.Condition;
import net.milalin.database.DatabaseManager;
import net.milalin.message.mobile.command.CDSCommand;
import net.milalin.message.mobile.command.CDSStructure;
import net.milalin.message.mobile.command.CMTICommand;
import net.milalin.object.TObject;
import net.milalin.resource.device.ATDevice;
import net.milalin.system.Host;
import net.milalin.util.StringHash;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.modem.ModemStub;

/**
 * The GSM modem driver against the modem stand-in over TCP and over a serial line: sending, reading, removing,
 * the storage query and the +CMTI/+CDS notices handed to their commands; and the PDU pieces the driver rests on.
 */
public class MobileCommDeviceTest {
	private ModemStub modem;
	private MobileCommDevice device;
	private final QueueHost host = new QueueHost();
	private Process socat;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The database side of the commands: rows added to MobileRecvQueue, one MobileSendQueue row to update. */
	static class QueueHost extends Host {
		final List<StringHash> added = new ArrayList<StringHash>();
		StringHash row, set;

		public TObject getObject(String name) {
			return new TObject(name, null, null);
		}

		public boolean isAlive() {
			return true;
		}

		public DatabaseManager getDatabaseManager() {
			return null;
		}

		public Object[] search(TObject tobject, Condition condition) {
			return row != null && tobject.getName().equals("MobileSendQueue") ? new Object[] { row } : null;
		}

		public long addInfo(TObject tobject, StringHash info) {
			added.add(info);
			return added.size();
		}

		public boolean setInfo(TObject tobject, long id, StringHash info) {
			set = info;
			return true;
		}
	}

	@Before
	public void setUp() throws Exception {
		modem = new ModemStub(0);
	}

	@After
	public void tearDown() throws Exception {
		if (device != null)
			device.close();
		modem.close();
		if (socat != null)
			socat.destroy();
	}

	private StringHash tcp() {
		StringHash p = new StringHash();
		p.put("port_type", "tcp");
		p.put("address", "127.0.0.1:" + modem.getPort());
		p.put("send_interval", "200");
		return p;
	}

	static long time(String s) throws Exception {
		return new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(s).getTime();
	}

	@Test
	public void sendsSmsFromParameters() throws Exception {
		device = new MobileCommDevice(host, tcp());
		assertTrue(device.open());
		assertEquals(Arrays.asList("AT+CMGF=0", "AT+CNMI=2,1,0,1,1"), modem.getCommands());
		assertTrue(device.check(host, null));

		String reference = device.sendMessage("13800138000", "Hi");
		ModemStub.Sent sent = modem.getSent().get(0);
		assertEquals(String.valueOf(sent.reference), reference);
		assertEquals("13800138000", sent.phone);
		assertEquals("Hi", sent.text);
		// worked out by hand: no SMSC, SUBMIT with status report, DA 0B 81, UCS2, relative validity, 4 octets
		assertEquals("00" + "3100" + "0B81" + "3108108300F0" + "0008" + "00" + "04" + "00480069", sent.pdu.toUpperCase());
		assertTrue(modem.getCommands().contains("AT+CMGS=18"));

		// over 60 characters: parts joined by a concatenation header, the length as reference
		StringBuilder text = new StringBuilder();
		while (text.length() < 70)
			text.append("part of a long text. ");
		text.setLength(70);
		device.sendMessage("+8613800138000", text.toString());
		List<ModemStub.Sent> all = modem.getSent();
		assertEquals(3, all.size());
		assertEquals("+8613800138000", all.get(1).phone);
		assertEquals(70, all.get(1).ref);
		assertEquals(2, all.get(2).parts);
		assertEquals(2, all.get(2).part);
		assertEquals(text.toString(), all.get(1).text + all.get(2).text);

		// Chinese goes out as UCS2 whatever the default charset (here UTF-8)
		device.sendMessage("13800138000", "你好");
		assertEquals("你好", modem.getSent().get(3).text);
		assertTrue(modem.getSent().get(3).pdu.toUpperCase().endsWith("0008" + "00" + "04" + "4F60597D"));
	}

	@Test
	public void readsAndRemovesStoredMessagesFromTcpDeviceRow() throws Exception {
		readsAndRemovesStoredMessages(17, "127.0.0.1:" + modem.getPort(), "");
	}

	/** The same over a COM Device row, socat joining a pseudo-terminal to the modem stand-in; then an SMS goes out. */
	@Test
	public void readsAndSendsOverComDeviceRow() throws Exception {
		File tty = new File(tmp.getRoot(), "ttyModem");
		// the serial library lists only the usual device names unless it is told of others
		System.setProperty("gnu.io.rxtx.SerialPorts", tty.getPath());
		socat = modem.serialLine(tty);
		readsAndRemovesStoredMessages(1, tty.getPath(), ",device_baudrate=9600,device_databits=8,device_stopbits=1");

		String reference = device.sendMessage("13800138000", "Hi");
		assertEquals(1, modem.getSent().size());
		assertEquals(String.valueOf(modem.getSent().get(0).reference), reference);
		assertEquals("Hi", modem.getSent().get(0).text);
	}

	private void readsAndRemovesStoredMessages(int type, String address, String parameter) throws Exception {
		modem.receive("+8613912345678", "你好，世界", time("24-01-02 03:04:05"));
		modem.receive("13912345679", "Hello there", time("24-02-03 04:05:06"));
		StringHash row = new StringHash();
		row.put("device_id", 7);
		row.put("device_type", type);
		row.put("device_address", address);
		row.put("device_parameter", "device_sendspeed=120" + parameter);
		device = new MobileCommDevice(host, new ATDevice(row));
		assertEquals(7, device.getDeviceId());
		assertEquals(500, device.getSendInterval());
		assertTrue(device.open());

		ReceivedMessage[] messages = device.readAllMessage(0, 10);
		assertEquals(2, messages.length);
		assertEquals("13912345678", messages[0].getPhone());
		assertEquals("你好，世界", messages[0].getContent());
		assertEquals(time("24-01-02 03:04:05"), messages[0].getTime());
		// a 7-bit message: read again in text mode
		assertEquals("13912345679", messages[1].getPhone());
		assertEquals("Hello there", messages[1].getContent());
		assertEquals(time("24-02-03 04:05:06"), messages[1].getTime());
		assertEquals(2, messages[1].getNumber());

		assertTrue(device.removeAllMessage());
		assertEquals(0, modem.getStored());
		assertEquals(0, device.getMessageCount("SM"));
	}

	/** What the caller of a running device does with its read queue: the text after the notice's colon. */
	private String notice(String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			String line;
			while ((line = device.getNextReadQueue()) != null)
				if (line.startsWith(prefix))
					return line.substring(prefix.length()).trim();
			Thread.sleep(50);
		}
		throw new AssertionError("no " + prefix);
	}

	@Test
	public void handlesNewMessageAndDeliveryNotices() throws Exception {
		StringHash p = tcp();
		p.put(MobileCommDevice.PARA_DEVICE, "7");
		device = new MobileCommDevice(host, p);
		device.setReadSleep(50);
		new Thread(device).start();
		for (int i = 0; i < 100 && !modem.getCommands().contains("AT+CNMI=2,1,0,1,1"); i++)
			Thread.sleep(50);

		modem.receive("+8613912345678", "收到", time("24-01-02 03:04:05"));
		new CMTICommand().execute(host, device, notice("+CMTI:"), null);
		assertEquals(1, host.added.size());
		StringHash queued = host.added.get(0);
		assertEquals("13912345678", queued.get("queue_phone"));
		assertEquals("收到", queued.get("queue_message"));
		assertEquals("7", queued.get("queue_device"));
		assertEquals(String.valueOf(time("24-01-02 03:04:05")), queued.get("queue_time"));
		assertEquals(0, modem.getStored());

		String reference = device.sendMessage("13800138000", "Hi");
		host.row = new StringHash();
		host.row.put("queue_id", 3);
		host.row.put("queue_phone", "13800138000");
		host.row.put("queue_status", "11");
		host.row.put("queue_sendcode", reference);
		new CDSCommand().execute(host, device, notice("+CDS:"), null);
		assertNotNull(host.set);
		assertEquals("20", host.set.get("queue_status"));
		assertEquals("-1", host.set.get("queue_sendcode"));
	}

	/** A notice with quoted fields and the reply that follows it on the same line are queued apart, each whole. */
	@Test
	public void splitsANoticeFromTheReplyOnItsLine() throws Exception {
		device = new MobileCommDevice(host, tcp());
		device.addReadQueue("+CMTI: \"SM\",3+CMGS: 5 OK");
		List<String> queued = new ArrayList<String>(device.getReadQueues());
		assertEquals(2, queued.size());
		assertTrue(queued.toString(), queued.contains("+CMTI: \"SM\",3") && queued.contains("+CMGS: 5 OK"));
	}

	@Test
	public void pduPieces() throws Exception {
		assertEquals("13800138000", MobileCommDevice.Decoding("3108108300F0"));
		assertEquals("13912345678", MobileCommDevice.GetMobileNumberDecoding("683119325476F8"));
		// a status report worked out by hand: no SMSC, reference 5, 11 digits, sent and delivered times, status
		String report = "0006" + "05" + "0B81" + "3108108300F0" + "42102030405023" + "42102030405123";
		CDSStructure cds = CDSStructure.GetCDSStructure("25  " + report + "00");
		assertEquals(5, cds.getId());
		assertEquals("13800138000", cds.getPhone());
		assertEquals(time("24-01-02 03:04:05"), cds.getSendTime());
		assertEquals(time("24-01-02 03:04:15"), cds.getReceiveTime());
		assertEquals(CDSStructure.STATUS_OK, cds.getStatus());
		assertEquals(CDSStructure.STATUS_OFF, CDSStructure.GetCDSStructure("25 " + report + "43").getStatus());
	}
}
