package net.milalin;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * The SMTP server the program sends its e-mail to (milalin.system.sysmail.smtp), for the tests: GreenMail
 * standalone (target/greenmail/greenmail-standalone.jar, which the build copies from Maven Central) run once
 * per test JVM as its own process, so that its jakarta.mail stays apart from the program's javax.mail. It
 * listens on 127.0.0.1 at the port of the shipped config (a free one with -Dtest.port=0, put into the test
 * webapp's copy of the config) with the user of the config, and delivers to any address; the tests read a
 * mailbox over IMAP (login and password = the address).
 */
public final class TestMail {
	/** As config/milalin.xml names them under milalin.system.sysmail.smtp. */
	public static final int PORT = 3025;
	public static final String USER = "milalin";
	public static final String PASSWORD = "milalin";

	private static int imapPort;

	private TestMail() {
	}

	/** Starts the server (once) and returns the config text with its SMTP port. */
	static synchronized String start(String config) throws Exception {
		if (imapPort == 0) {
			boolean free = Integer.getInteger("test.port", 8080) == 0;
			int smtp = free ? freePort() : PORT;
			int imap = free ? freePort() : PORT + 118;
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			File log = new File("target/greenmail/greenmail.log");
			final Process process = new ProcessBuilder(java, "-Dgreenmail.smtp.hostname=127.0.0.1", "-Dgreenmail.smtp.port=" + smtp,
					"-Dgreenmail.imap.hostname=127.0.0.1", "-Dgreenmail.imap.port=" + imap,
					"-Dgreenmail.users=" + USER + ":" + PASSWORD + "@localhost", "-jar", "target/greenmail/greenmail-standalone.jar")
					.redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			for (long end = System.currentTimeMillis() + 30000;; Thread.sleep(200)) {
				try (Socket s = new Socket("127.0.0.1", imap); Socket t = new Socket("127.0.0.1", smtp)) {
					break;
				} catch (java.io.IOException e) {
					if (!process.isAlive() || System.currentTimeMillis() > end) {
						throw new IllegalStateException("GreenMail did not start, see " + log, e);
					}
				}
			}
			imapPort = imap;
			config = config.replace("port=\"" + PORT + "\"", "port=\"" + smtp + "\"");
		}
		return config;
	}

	/** Subject and body of the newest mail to that address after the first `skip` ones, waiting up to 20 s; null if none came. */
	public static String[] await(String address, int skip) throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(250)) {
			Store store = Session.getInstance(new Properties()).getStore("imap");
			try {
				// GreenMail makes the user (login and password = the address) when the first mail to it comes
				store.connect("127.0.0.1", imapPort, address, address);
				Folder inbox = store.getFolder("INBOX");
				inbox.open(Folder.READ_ONLY);
				int n = inbox.getMessageCount();
				if (n > skip) {
					Message m = inbox.getMessage(n);
					return new String[] { m.getSubject(), String.valueOf(m.getContent()) };
				}
			} catch (javax.mail.AuthenticationFailedException e) {
				// no mail to that address yet
			} finally {
				store.close();
			}
			if (System.currentTimeMillis() > end) {
				return null;
			}
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
