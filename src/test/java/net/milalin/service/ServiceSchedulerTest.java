/*
 * Runs Counter services on a private ServiceManager and watches run counts and statuses to pin
 * down the scheduling rules. add() builds each service's milalin.service XML and registers it, and
 * a service with run_type 1 starts at registration. Counter keeps its counts in a static map keyed
 * by service name, so each test uses names of its own. waitFor() polls a service's status for
 * about five seconds and then asserts it.
 */
package net.milalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import net.milalin.system.MilaLin;
import net.milalin.system.XMLProperties;

/**
 * The scheduler's rules as ServiceManager applies them to services configured under milalin.service: run
 * types, the once and cycle types, start_sleep and the forced stop.
 */
public class ServiceSchedulerTest {

	/** A service that counts its runs by service name. */
	public static class Counter extends IpsayService {
		/**
		 * The map is concurrent because service threads increment counts while the test thread
		 * reads them. It lives across tests.
		 */
		static final Map<String, AtomicInteger> RUNS = new ConcurrentHashMap<String, AtomicInteger>();

		@Override
		protected void execute() {
			runs(getServiceName()).incrementAndGet();
		}

		@Override
		protected void close() {
		}

		static AtomicInteger runs(String name) {
			// computeIfAbsent gives an unseen name a fresh zero counter, so a service that never
			// ran reads 0 rather than failing.
			return RUNS.computeIfAbsent(name, k -> new AtomicInteger());
		}
	}

	private final ServiceManager manager = new ServiceManager();

	/** Adds milalin.service.NAME with the class Counter and the parameters (name, value, ...), polled every 100 ms. */
	private ServiceStructure add(String name, String... parameters) {
		StringBuilder xml = new StringBuilder("<milalin><service><").append(name).append(" class=\"")
				.append(Counter.class.getName()).append("\"><parameter><sleepMilliSeconds value=\"100\"/>");
		// Parameters come as name/value pairs, and the i + 1 bound drops a trailing name that has
		// no value.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			xml.append('<').append(parameters[i]).append(" value=\"").append(parameters[i + 1]).append("\"/>");
		}
		xml.append("</parameter></").append(name).append("></service></milalin>");
		XMLProperties config = new XMLProperties(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
		manager.setMilaLin(MilaLin.getInstance());
		manager.addService(new ServiceStructure(name, new ServerHost(name), config, "milalin.service." + name));
		return manager.getService(name);
	}

	private static void waitFor(ServiceStructure service, int status) throws InterruptedException {
		for (int i = 0; i < 50 && service.getStatus() != status; i++) {
			Thread.sleep(100);
		}
		assertEquals(service.getName(), status, service.getStatus());
	}

	@Test
	public void runTypesDecideWhetherAndWhenAServiceStarts() throws Exception {
		// run_type 1 starts the service at registration, 0 waits for startService, and -1 never
		// starts.
		ServiceStructure auto = add("auto", "run_type", "1", "cycle_type", "once");
		ServiceStructure manual = add("manual", "run_type", "0", "cycle_type", "once");
		ServiceStructure forbidden = add("forbidden", "run_type", "-1", "cycle_type", "once");
		// once: one run, then the service stops by itself
		waitFor(auto, ServiceStructure.STATUS_STOP);
		assertEquals(1, Counter.runs("auto").get());
		assertEquals(ServiceStructure.STATUS_STOP, manual.getStatus());
		assertEquals(0, Counter.runs("manual").get());

		assertTrue(manager.startService("manual"));
		waitFor(manual, ServiceStructure.STATUS_STOP);
		assertEquals(1, Counter.runs("manual").get());
		assertFalse(manager.startService("forbidden"));
		assertEquals(0, Counter.runs("forbidden").get());
		assertEquals(ServiceStructure.STATUS_STOP, forbidden.getStatus());
	}

	@Test
	public void cycleRunsEveryIntervalAfterStartSleep() throws Exception {
		// a number without a unit is seconds
		ServiceStructure cycle = add("cycle", "run_type", "1", "cycle_type", "cycle", "cycle_interval", "1", "start_sleep", "500");
		Thread.sleep(300);
		assertEquals(0, Counter.runs("cycle").get());
		Thread.sleep(2500);
		// at 0.5 s, 1.5 s and 2.5 s
		assertEquals(3, Counter.runs("cycle").get(), 1);
		assertEquals(ServiceStructure.STATUS_RUNNING, cycle.getStatus());
		manager.stopService("cycle");
		// stopService returns while the service is still STATUS_STOPPING, and it reaches
		// STATUS_STOP only once its thread ends.
		assertEquals(ServiceStructure.STATUS_STOPPING, cycle.getStatus());
		waitFor(cycle, ServiceStructure.STATUS_STOP);
	}

	@Test
	public void enforceStopEndsTheServiceThread() throws Exception {
		ServiceStructure cycle = add("enforced", "run_type", "1", "cycle_type", "cycle", "cycle_interval", "1s");
		IpsayService thread = cycle.getService();
		manager.enforceStopService("enforced");
		// enforceStopService sets STATUS_STOP at once, unlike stopService. The join then checks
		// that the thread really ends within 2 s.
		assertEquals(ServiceStructure.STATUS_STOP, cycle.getStatus());
		thread.join(2000);
		assertFalse(thread.isAlive());
		// The forced stop comes right after registration, and the test expects execute never to
		// have run.
		assertEquals(0, Counter.runs("enforced").get());
	}
}
