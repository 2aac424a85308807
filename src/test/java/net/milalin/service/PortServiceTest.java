package net.milalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import net.milalin.system.MilaLin;
import net.milalin.system.XMLProperties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.modem.ModemStub;

/**
 * PortService as ServiceManager runs it (a ServiceStructure per child of milalin.service, run_type 1 starts
 * it), without HostManager's database login: the host is the ServerHost that HostManager would hand out.
 */
public class PortServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String name;
	private Process socat;

	@After
	public void tearDown() {
		if (socat != null)
			socat.destroy();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call());
	}

	/** Adds the service to ServiceManager from its configuration and hands back the running PortService. */
	private PortService start(String name, String parameters) throws Exception {
		this.name = name;
		String xml = "<milalin><service><" + name + " class=\"net.milalin.service.PortService\"><parameter>"
				+ "<run_type value=\"1\"/><cycle_type value=\"cycle\"/><cycle_interval value=\"1s\"/>"
				+ "<sleepMilliSeconds value=\"100\"/>" + parameters + "</parameter></" + name + "></service></milalin>";
		XMLProperties tp = new XMLProperties(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		ServiceManager manager = ServiceManager.getInstance();
		manager.setMilaLin(MilaLin.getInstance());
		manager.addService(new ServiceStructure(name, new ServerHost(name), tp, "milalin.service." + name));
		assertEquals(ServiceStructure.STATUS_RUNNING, manager.getStatus(name));
		return (PortService) manager.getService(name).getService();
	}

	@Test
	public void keepsTcpPortConnected() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		PortService service = start("tcpPort", "<port_type value=\"tcp\"/><port value=\"127.0.0.1:" + port + "\"/>");
		try {
			Thread.sleep(1500);
			assertFalse(service.isConnected());
			try (ModemStub modem = new ModemStub(port)) {
				// the next cycle finds the modem up
				waitFor(() -> service.isConnected());
				assertEquals(1, modem.getConnections());

				// the line drops; once the port has seen it (here at a write) the next cycle connects again
				modem.dropClients();
				waitFor(() -> !service.getCommPort().write("AT\r".getBytes()) || !service.isConnected());
				waitFor(() -> modem.getConnections() == 2 && service.isConnected());
			}
		} finally {
			ServiceManager.getInstance().stopService(name);
			waitFor(() -> ServiceManager.getInstance().getStatus(name) == ServiceStructure.STATUS_STOP);
			assertFalse(service.isConnected());
			ServiceManager.getInstance().removeService(name);
		}
	}

	static boolean onPath(String dirs, String file) {
		for (String dir : dirs.split(File.pathSeparator))
			if (new File(dir, file).exists())
				return true;
		return false;
	}

	/**
	 * A serial line: socat joins a pseudo-terminal to the modem stand-in, RXTX (Debian's librxtx-java) opens
	 * it. Debian's native library crashes the JVM on a drain or a read (see README), which a stop would do
	 * when it closes the streams, so the service is left running.
	 */
	@Test
	public void keepsSerialPortConnected() throws Exception {
		assumeTrue(onPath(System.getProperty("java.library.path"), System.mapLibraryName("rxtxSerial")));
		assumeTrue(onPath(System.getenv("PATH"), "socat"));
		try (ModemStub modem = new ModemStub(0)) {
			File tty = new File(tmp.getRoot(), "ttyModem");
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + modem.getPort())
					.inheritIO().start();
			waitFor(() -> tty.exists() && modem.getConnections() == 1);
			// RXTX lists only the usual device names unless it is told of others
			System.setProperty("gnu.io.rxtx.SerialPorts", tty.getPath());
			PortService service = start("serialPort", "<port_type value=\"com\"/><port value=\"" + tty + "\"/>"
					+ "<serial_baudrate value=\"9600\"/><serial_databits value=\"8\"/><serial_stopbits value=\"1\"/>"
					+ "<serial_parity value=\"0\"/><serial_flowcontrol value=\"0\"/>");
			waitFor(() -> service.isConnected());
		}
	}
}
