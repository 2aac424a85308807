package net.milalin.util.cycle;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class CycleFactoryTest {

	@Test
	public void mainsWeeklyCycleFiresSaturdaysAt194835() throws Exception {
		CycleFactory.main(new String[0]);

		// The cycle main builds: day 7 of a week that starts on Sunday, every week.
		Cycle cycle = CycleFactory.GetIntervalWeek(0, "7 19:48:35");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// From Wednesday 2024-05-15, then from just after that Saturday's slot.
		assertEquals("2024-05-18 19:48:35", f.format(cycle.getNextTime(f.parse("2024-05-15 12:00:00").getTime())));
		assertEquals("2024-05-25 19:48:35", f.format(cycle.getNextTime(f.parse("2024-05-18 19:48:36").getTime())));
	}
}
