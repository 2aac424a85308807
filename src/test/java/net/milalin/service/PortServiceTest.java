package net.milalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import net.milalin.comm.IpsayCommPort;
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
		keepsPortConnected(false);
	}

	/**
	 * The same over a serial line: socat joins a pseudo-terminal to the modem stand-in, nrjavaserial opens it;
	 * when the line drops socat ends, and a new socat brings the line back under the same name.
	 */
	@Test
	public void keepsSerialPortConnected() throws Exception {
		keepsPortConnected(true);
	}

	private void keepsPortConnected(boolean serial) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		File tty = new File(tmp.getRoot(), "ttyModem");
		// the serial library lists only the usual device names unless it is told of others
		System.setProperty("gnu.io.rxtx.SerialPorts", tty.getPath());
		PortService service = serial
				? start("serialPort", "<port_type value=\"com\"/><port value=\"" + tty + "\"/>"
						+ "<serial_baudrate value=\"9600\"/><serial_databits value=\"8\"/><serial_stopbits value=\"1\"/>"
						+ "<serial_parity value=\"0\"/><serial_flowcontrol value=\"0\"/>")
				: start("tcpPort", "<port_type value=\"tcp\"/><port value=\"127.0.0.1:" + port + "\"/>");
		try {
			Thread.sleep(1500);
			assertFalse(service.isConnected());
			try (ModemStub modem = new ModemStub(port)) {
				// the next cycle finds the modem up
				if (serial)
					socat = modem.serialLine(tty);
				waitFor(() -> service.isConnected());
				IpsayCommPort line = service.getCommPort();
				// the port carries the modem's answer
				assertTrue(line.write("AT\r".getBytes()) && line.flush());
				StringBuilder reply = new StringBuilder();
				waitFor(() -> {
					String s = line.readln();
					return reply.append(s == null ? "" : s).indexOf("OK") >= 0;
				});
				assertEquals("AT\r\r\nOK\r\n", reply.toString());
				assertEquals(1, modem.getConnections());

				// the line drops; once the port has seen it (at a write or a read) the next cycle connects again
				modem.dropClients();
				waitFor(() -> {
					line.write("AT\r".getBytes());
					line.flush();
					line.readln();
					return !service.isConnected() || modem.getConnections() == 2;
				});
				if (serial) {
					socat.waitFor();
					socat = modem.serialLine(tty);
				}
				waitFor(() -> modem.getConnections() == 2 && service.isConnected());
			}
		} finally {
			ServiceManager.getInstance().stopService(name);
			waitFor(() -> ServiceManager.getInstance().getStatus(name) == ServiceStructure.STATUS_STOP);
			assertFalse(service.isConnected());
			ServiceManager.getInstance().removeService(name);
		}
	}
}
