package net.milalin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.milalin.TestWebapp;
import net.milalin.util.NtpTimer;

/**
 * The started program's clock follows the NTP hosts of milalin.system.ntphosts (localhost, served by
 * scripts/ntp).
 */
public class MilaLinClockTest {

	@Test
	public void programClockTakesTheOffsetOfTheConfiguredNtpHost() throws Exception {
		TestWebapp.baseUrl();
		MilaLin milalin = MilaLin.getInstance();
		NtpTimer timer = milalin.getNtpTimer();
		for (int i = 0; i < 100 && !timer.getStateMessage().contains("Current offset:"); i++) {
			Thread.sleep(50);
		}
		String state = timer.getStateMessage();
		assertTrue(state, state.matches("via:localhost,Current offset:-?\\d+"));
		long offset = Long.parseLong(state.substring(state.lastIndexOf(':') + 1));
		// chrony serves this machine's clock
		assertTrue(state, Math.abs(offset) < 1000);
		assertEquals(System.currentTimeMillis() + offset, milalin.currentTimeMillis(), 200);
	}
}
