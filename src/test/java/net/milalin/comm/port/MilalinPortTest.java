package net.milalin.comm.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.milalin.system.Host;
import net.milalin.util.StringHash;

import org.junit.Test;

import stubs.modem.ModemStub;

/**
 * One TCP port to the modem stand-in shared by two guests: halt and resume, and logging out one by one.
 */
public class MilalinPortTest {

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
	public void guestsShareOnePort() throws Exception {
		try (ModemStub modem = new ModemStub(0)) {
			Host host = new Host();
			StringHash parameter = new StringHash();
			parameter.put(MilalinPort.PARA_PORT, "127.0.0.1:" + modem.getPort());
			MilalinPort port = MilalinPort.GetMilalinPort(host, MilalinPort.TYPE_TCP, parameter, null);
			assertSame(port, MilalinPort.GetMilalinPort(host, MilalinPort.TYPE_TCP, parameter, null));

			long a = port.login();
			long b = port.login();
			assertTrue(a > 0 && b > 0 && a != b);
			assertEquals(1, modem.getConnections());
			assertEquals("AT\r\r\nOK\r\n", talk(port, a, "AT"));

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
			assertNotSame(port, MilalinPort.GetMilalinPort(host, MilalinPort.TYPE_TCP, parameter, null));
		}
	}
}
