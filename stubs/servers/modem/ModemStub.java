package stubs.modem;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the GSM modem that comm/mobile/MobileCommDevice drives with AT commands (and that PortService
 * and comm/port keep connected). It listens on 127.0.0.1 like a modem behind a serial-to-network converter;
 * for the serial path socat joins a pseudo-terminal to this port. Like a modem in its default state it echoes
 * each command, and answers AT, AT+CMGF=0|1, AT+CNMI, AT+CMGS (PDU mode: checks the length, stores the
 * decoded SMS-SUBMIT, answers +CMGS: <reference> and, when the PDU asks for one, sends a +CDS status report),
 * AT+CMGR (PDU or text mode), AT+CMGD and AT+CPMS? over a 20-slot SIM store "SM". receive() puts an
 * incoming SMS into the store and announces it with +CMTI. Anything else gets ERROR.
 * Run beside the program: java -cp target/test-classes stubs.modem.ModemStub [port]
 */
public class ModemStub implements Closeable {
	static final String SMSC = "8613800100500";
	static final int SLOTS = 20;

	/** One SMS-SUBMIT part as the modem got it. */
	public static class Sent {
		public final String phone, text, pdu;
		public final int reference, ref, parts, part;

		Sent(String phone, String text, String pdu, int reference, int ref, int parts, int part) {
			this.phone = phone;
			this.text = text;
			this.pdu = pdu;
			this.reference = reference;
			this.ref = ref;
			this.parts = parts;
			this.part = part;
		}
	}

	static class Stored {
		final String phone, text;
		final long time;
		boolean read;

		Stored(String phone, String text, long time) {
			this.phone = phone;
			this.text = text;
			this.time = time;
		}
	}

	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final List<Sent> sent = new CopyOnWriteArrayList<Sent>();
	private final List<String> commands = new CopyOnWriteArrayList<String>();
	private final Stored[] sim = new Stored[SLOTS];
	private volatile int connections;
	private int reference;

	public ModemStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "modem-stub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Connections accepted so far. */
	public int getConnections() {
		return connections;
	}

	/** Command lines got so far, without their carriage return. */
	public List<String> getCommands() {
		return commands;
	}

	public List<Sent> getSent() {
		return sent;
	}

	/** Used slots of the SIM store. */
	public synchronized int getStored() {
		int n = 0;
		for (Stored s : sim)
			if (s != null)
				n++;
		return n;
	}

	/** An SMS arrives from the network: stored in the first free slot and announced with +CMTI. */
	public int receive(String phone, String text, long time) {
		int slot;
		synchronized (this) {
			slot = 0;
			while (sim[slot] != null)
				slot++;
			sim[slot] = new Stored(phone, text, time);
		}
		notice("\r\n+CMTI: \"SM\"," + (slot + 1) + "\r\n");
		return slot + 1;
	}

	/** The line drops: every open connection is reset. */
	public void dropClients() {
		for (Socket s : clients) {
			try {
				s.setSoLinger(true, 0);
				s.close();
			} catch (IOException e) {
			}
		}
		clients.clear();
	}

	/**
	 * The modem on a serial line: socat joins a pseudo-terminal, reached at link, to this port (and ends when the
	 * line drops). Returns once the link is there and the modem has the connection; the caller ends the process.
	 */
	public Process serialLine(File link) throws IOException, InterruptedException {
		int before = connections;
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:127.0.0.1:" + getPort())
				.inheritIO().start();
		for (int i = 0; i < 100 && !(link.exists() && connections > before); i++)
			Thread.sleep(100);
		return socat;
	}

	@Override
	public void close() throws IOException {
		server.close();
		dropClients();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				connections++;
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "modem-stub-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void notice(String text) {
		for (Socket s : clients)
			write(s, text);
	}

	private void write(Socket s, String text) {
		try {
			synchronized (s) {
				OutputStream out = s.getOutputStream();
				out.write(text.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (IOException e) {
			clients.remove(s);
		}
	}

	private void serve(Socket s) {
		boolean textMode = false;
		StringBuilder line = new StringBuilder();
		String pduCommand = null; // an AT+CMGS line waiting for its PDU
		try {
			InputStream in = s.getInputStream();
			int c;
			while ((c = in.read()) >= 0) {
				if (pduCommand != null) {
					if (c == 0x1A) {
						write(s, line + "\r\n" + submit(pduCommand, line.toString().trim(), s));
						pduCommand = null;
						line.setLength(0);
					} else if (c == 0x1B) {
						write(s, "\r\nOK\r\n");
						pduCommand = null;
						line.setLength(0);
					} else {
						line.append((char) c);
					}
				} else if (c == '\r') {
					String cmd = line.toString().trim();
					line.setLength(0);
					if (cmd.isEmpty())
						continue;
					commands.add(cmd);
					String upper = cmd.toUpperCase();
					if (upper.startsWith("AT+CMGS=") && !textMode) {
						pduCommand = cmd;
						write(s, cmd + "\r\r\n> ");
						continue;
					}
					if (upper.startsWith("AT+CMGF="))
						textMode = upper.endsWith("1");
					write(s, cmd + "\r" + answer(upper, textMode));
				} else if (c != '\n') {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
		} finally {
			clients.remove(s);
		}
	}

	private synchronized String answer(String cmd, boolean textMode) {
		if (cmd.equals("AT") || cmd.startsWith("AT+CMGF=") || cmd.startsWith("AT+CNMI="))
			return "\r\nOK\r\n";
		if (cmd.equals("AT+CPMS?")) {
			int used = getStored();
			String m = "\"SM\"," + used + "," + SLOTS;
			return "\r\n+CPMS: " + m + "," + m + "," + m + "\r\n\r\nOK\r\n";
		}
		if (cmd.startsWith("AT+CMGR=") || cmd.startsWith("AT+CMGD=")) {
			String arg = cmd.substring(8);
			int index = Integer.parseInt(arg.split(",")[0].trim());
			if (index < 1 || index > SLOTS)
				return "\r\n+CMS ERROR: 321\r\n";
			Stored m = sim[index - 1];
			if (cmd.startsWith("AT+CMGD=")) {
				sim[index - 1] = null;
				return "\r\nOK\r\n";
			}
			if (m == null)
				return "\r\nOK\r\n";
			String reply;
			if (textMode) {
				reply = "+CMGR: \"REC " + (m.read ? "READ" : "UNREAD") + "\",\"" + m.phone + "\",,\""
						+ textTime(m.time) + "\"\r\n" + m.text;
			} else {
				String tpdu = deliver(m);
				reply = "+CMGR: " + (m.read ? 1 : 0) + ",," + tpdu.length() / 2 + "\r\n" + address(SMSC, true, true) + tpdu;
			}
			m.read = true;
			return "\r\n" + reply + "\r\n\r\nOK\r\n";
		}
		return "\r\nERROR\r\n";
	}

	/** Decodes an SMS-SUBMIT (UCS2, optional concatenation header) and answers as the network accepted it. */
	private String submit(String command, String pdu, Socket s) {
		try {
			int length = Integer.parseInt(command.substring(8).trim());
			int p = 0;
			int sca = hex(pdu, p);
			p += 2 + sca * 2;
			if (pdu.length() / 2 - 1 - sca != length)
				return "\r\n+CMS ERROR: 304\r\n";
			int first = hex(pdu, p);
			p += 4; // first octet, message reference
			int digits = hex(pdu, p);
			boolean international = hex(pdu, p + 2) == 0x91;
			p += 4;
			String phone = (international ? "+" : "") + semiOctets(pdu.substring(p, p + (digits + 1) / 2 * 2), digits);
			p += (digits + 1) / 2 * 2 + 2; // number, protocol identifier
			int dcs = hex(pdu, p);
			p += 2;
			int vpf = (first >> 3) & 3;
			p += vpf == 2 ? 2 : vpf == 0 ? 0 : 14;
			p += 2; // user data length
			int ref = 0, parts = 1, part = 1;
			if ((first & 0x40) != 0) {
				int udhl = hex(pdu, p);
				if (hex(pdu, p + 2) == 0 && hex(pdu, p + 4) == 3) {
					ref = hex(pdu, p + 6);
					parts = hex(pdu, p + 8);
					part = hex(pdu, p + 10);
				}
				p += 2 + udhl * 2;
			}
			if (dcs != 8)
				return "\r\n+CMS ERROR: 304\r\n";
			StringBuilder text = new StringBuilder();
			for (; p + 4 <= pdu.length(); p += 4)
				text.append((char) Integer.parseInt(pdu.substring(p, p + 4), 16));
			int mr;
			synchronized (this) {
				reference = reference % 255 + 1;
				mr = reference;
			}
			sent.add(new Sent(phone, text.toString(), pdu, mr, ref, parts, part));
			if ((first & 0x20) != 0)
				report(s, mr, phone);
			return "\r\n+CMGS: " + mr + "\r\n\r\nOK\r\n";
		} catch (RuntimeException e) {
			return "\r\n+CMS ERROR: 304\r\n";
		}
	}

	/** The status report a little later: delivered, without a service-centre address, as +CDS. */
	private void report(Socket s, int mr, String phone) {
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			String tpdu = "06" + hex2(mr) + address(phone, phone.startsWith("+"), false) + timestamp(now - 2000) + timestamp(now) + "00";
			write(s, "\r\n+CDS: " + tpdu.length() / 2 + "\r\n00" + tpdu + "\r\n");
		});
		t.setDaemon(true);
		t.start();
	}

	/** SMS-DELIVER: UCS2 when the text needs it, otherwise the 7-bit default alphabet. */
	private static String deliver(Stored m) {
		boolean ucs2 = false;
		for (char ch : m.text.toCharArray())
			ucs2 |= ch > 0x7E;
		StringBuilder ud = new StringBuilder();
		int udl;
		if (ucs2) {
			for (char ch : m.text.toCharArray())
				ud.append(String.format("%04X", (int) ch));
			udl = ud.length() / 2;
		} else {
			// letters, digits, space and common punctuation share their codes with ASCII
			int acc = 0, bits = 0;
			for (char ch : m.text.toCharArray()) {
				acc |= (ch & 0x7F) << bits;
				bits += 7;
				for (; bits >= 8; bits -= 8, acc >>>= 8)
					ud.append(hex2(acc & 0xFF));
			}
			if (bits > 0)
				ud.append(hex2(acc & 0xFF));
			udl = m.text.length();
		}
		return "04" + address(m.phone, m.phone.startsWith("+"), false) + "00" + (ucs2 ? "08" : "00")
				+ timestamp(m.time) + hex2(udl) + ud;
	}

	/** Length, type and swapped digits; an SMSC address counts octets, any other counts digits. */
	private static String address(String number, boolean international, boolean smsc) {
		String digits = number.startsWith("+") ? number.substring(1) : number;
		String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < padded.length(); i += 2)
			b.append(padded.charAt(i + 1)).append(padded.charAt(i));
		int length = smsc ? padded.length() / 2 + 1 : digits.length();
		return hex2(length) + (international ? "91" : "81") + b;
	}

	private static String timestamp(long time) {
		String t = new SimpleDateFormat("yyMMddHHmmss").format(new Date(time));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 12; i += 2)
			b.append(t.charAt(i + 1)).append(t.charAt(i));
		int quarters = TimeZone.getDefault().getOffset(time) / 900000;
		String q = String.format("%02d", Math.abs(quarters));
		int tz = Integer.parseInt("" + q.charAt(1) + q.charAt(0), 16) | (quarters < 0 ? 0x08 : 0);
		return b + hex2(tz);
	}

	private static String textTime(long time) {
		int quarters = TimeZone.getDefault().getOffset(time) / 900000;
		return new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date(time)) + (quarters < 0 ? "-" : "+")
				+ String.format("%02d", Math.abs(quarters));
	}

	private static String semiOctets(String s, int digits) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < s.length(); i += 2)
			b.append(s.charAt(i + 1)).append(s.charAt(i));
		return b.substring(0, digits);
	}

	private static int hex(String s, int at) {
		return Integer.parseInt(s.substring(at, at + 2), 16);
	}

	private static String hex2(int v) {
		return String.format("%02X", v);
	}

	public static void main(String[] args) throws Exception {
		ModemStub stub = new ModemStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("modem stub on 127.0.0.1:" + stub.getPort());
		Thread.currentThread().join();
	}
}
