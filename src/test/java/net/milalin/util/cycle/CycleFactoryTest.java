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

	@Test
	public void ontimeCyclesFireAtTheirSlotSkippingTheirCount() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = f.parse("2024-05-15 12:20:40").getTime();
		// the slot of this period when still ahead, else that of the period after count skipped ones
		assertEquals("2024-05-15 12:20:50", f.format(CycleFactory.GetIntervalMinute(0, "50").getNextTime(now)));
		assertEquals("2024-05-15 12:21:30", f.format(CycleFactory.GetIntervalMinute(0, "30").getNextTime(now)));
		assertEquals("2024-05-15 14:15:00", f.format(CycleFactory.GetIntervalHour(1, "15:00").getNextTime(now)));
		assertEquals("2024-05-16 03:00:00", f.format(CycleFactory.GetIntervalDay(0, "03:00:00").getNextTime(now)));
		assertEquals("2024-06-01 03:00:00", f.format(CycleFactory.GetIntervalMonth(0, "01 03:00:00").getNextTime(now)));
		// MM is the month of the year
		assertEquals("2024-12-24 18:00:00", f.format(CycleFactory.GetIntervalYear(0, "12-24 18:00:00").getNextTime(now)));
		assertEquals("2025-03-15 03:00:00", f.format(CycleFactory.GetIntervalYear(0, "03-15 03:00:00").getNextTime(now)));
	}
}
