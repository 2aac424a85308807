package net.milalin.comm.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import net.milalin.system.Host;
import net.milalin.util.StringHash;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.modem.ModemStub;

/**
 * One TCP or serial port to the modem stand-in shared by two guests: halt and resume, logging out one by one.
 */
public class MilalinPortTest {
	private ModemStub modem;
	private Process socat;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws IOException {
		modem = new ModemStub(0);
	}

	@After
	public void tearDown() throws IOException {
		modem.close();
		if (socat != null)
			socat.destroy();
	}

	static String talk(MilalinPort port, long guest, String command) throws InterruptedException {
		if (!port.write(guest, (command + "\r").getBytes(), true))
			return null;
		StringBuilder reply = new StringBuilder();
		for (int i = 0; i < 100 && reply.indexOf("OK") < 0; i++) {
			Thread.sleep(20);
			while (port.available(guest) > 0)
				reply.append((char) port.read(guest));
		}
		return reply.toString();
	}

	@Test
	public void guestsShareOneTcpPort() throws Exception {
		StringHash parameter = new StringHash();
		parameter.put(MilalinPort.PARA_PORT, "127.0.0.1:" + modem.getPort());
		guestsShareOnePort(MilalinPort.TYPE_TCP, parameter);
	}

	/** The same over a serial line: socat joins a pseudo-terminal to the modem stand-in. */
	@Test
	public void guestsShareOneSerialPort() throws Exception {
		File tty = new File(tmp.getRoot(), "ttyModem");
		// the serial library lists only the usual device names unless it is told of others
		System.setProperty("gnu.io.rxtx.SerialPorts", tty.getPath());
		socat = modem.serialLine(tty);
		StringHash parameter = new StringHash();
		parameter.put(MilalinPort.PARA_PORT, tty.getPath());
		parameter.put(MilalinSerialPort.PARA_SERIAL_BAUDRATE, "9600");
		parameter.put(MilalinSerialPort.PARA_SERIAL_DATABITS, "8");
		parameter.put(MilalinSerialPort.PARA_SERIAL_STOPBITS, "1");
		guestsShareOnePort(MilalinPort.TYPE_SERIAL, parameter);
	}

	private void guestsShareOnePort(int type, StringHash parameter) throws Exception {
		Host host = new Host();
		MilalinPort port = MilalinPort.GetMilalinPort(host, type, parameter, null);
		assertSame(port, MilalinPort.GetMilalinPort(host, type, parameter, null));

		long a = port.login();
		long b = port.login();
		assertTrue(a > 0 && b > 0 && a != b);
		assertEquals("AT\r\r\nOK\r\n", talk(port, a, "AT"));
		assertEquals(1, modem.getConnections());

		// b holds the port: a waits until b resumes
		assertTrue(port.halt(b));
		assertTrue(port.isHalt(a));
		assertFalse(port.write(a, "AT\r".getBytes(), true));
		assertTrue(talk(port, b, "AT+CPMS?").contains("+CPMS: \"SM\",0,20"));
		assertTrue(port.resume(b));
		assertFalse(port.isHalt(a));

		// a leaves; b goes on over the same modem
		port.logout(a);
		assertEquals("AT\r\r\nOK\r\n", talk(port, b, "AT"));
		port.logout(b);
		assertFalse(port.isConnected());
		assertNotSame(port, MilalinPort.GetMilalinPort(host, type, parameter, null));
	}
}
