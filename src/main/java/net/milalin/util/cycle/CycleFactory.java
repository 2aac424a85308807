/*
 * Builds Cycle objects: GetIntervalSecondCycle wraps a fixed offset in a TimeCycle, and the others
 * fill an OntimeCycle with a type constant and its fields. Each String overload accepts only a
 * pattern of an exact length, reads digits at fixed positions through DataUtility.StringToInt, and
 * passes them to its int overload; a null or wrong-length pattern returns null, and separator
 * characters are never checked. The int overloads reduce the time-of-period fields with %, while
 * the field named after the period is stored as given and counts extra periods skipped.
 */
package net.milalin.util.cycle;

import net.milalin.util.DataUtility;

public class CycleFactory {
	/**
	 * No unit conversion happens: time is added to current_time as is, so it must use the same
	 * unit as the caller's times.
	 */
	public static Cycle GetIntervalSecondCycle(long time) {
		TimeCycle c = new TimeCycle();
		c.setIntervalTime(time);
		return c;
	}

	/**
	 * Pattern "ss", for example "30" gives second 30.
	 */
	public static Cycle GetIntervalMinute(int minute, String tPatten) {
		Cycle nextT = null;
		if (tPatten != null && tPatten.length() == 2) {
			int sec = DataUtility.StringToInt(tPatten);
			nextT = GetIntervalMinute(minute, sec);
		}
		return nextT;
	}

	/**
	 * minute is not reduced: OntimeCycle advances by minute + 1 minutes, so 0 fires every minute
	 * and 4 every five; a second of 75 becomes 15.
	 */
	public static Cycle GetIntervalMinute(int minute, int second) {
		OntimeCycle nextT = new OntimeCycle();
		nextT.setType(OntimeCycle.TYPE_INTERVAL_MINUTE);
		nextT.setYear(0);
		nextT.setMonth(0);
		nextT.setWeek(0);
		nextT.setDay(0);
		nextT.setHour(0);
		nextT.setMinute(minute);
		nextT.setSecond(second % 60);
		return nextT;
	}

	public static Cycle GetIntervalHour(int hour, String tPatten) {
		Cycle nextT = null;
		// Pattern "mm:ss", for example "05:30" gives minute 5 and second 30.
		if (tPatten != null && tPatten.length() == 5) {
			int min = DataUtility.StringToInt(tPatten.substring(0, 2));
			int sec = DataUtility.StringToInt(tPatten.substring(3, 5));
			nextT = GetIntervalHour(hour, min, sec);
		}
		return nextT;
	}

	// H:mm:ss
	public static Cycle GetIntervalHour(int hour, int minute, int second) {
		OntimeCycle nextT = new OntimeCycle();
		nextT.setType(OntimeCycle.TYPE_INTERVAL_HOUR);
		nextT.setYear(0);
		nextT.setMonth(0);
		nextT.setWeek(0);
		nextT.setDay(0);
		nextT.setHour(hour);
		nextT.setMinute(minute % 60);
		nextT.setSecond(second % 60);
		return nextT;
	}

	public static Cycle GetIntervalDay(int day, String tPatten) {
		Cycle nextT = null;
		// Pattern "HH:mm:ss", for example "08:30:00".
		if (tPatten != null && tPatten.length() == 8) {
			int h = DataUtility.StringToInt(tPatten.substring(0, 2));
			int m = DataUtility.StringToInt(tPatten.substring(3, 5));
			int s = DataUtility.StringToInt(tPatten.substring(6, 8));
			nextT = GetIntervalDay(day, h, m, s);
		}
		return nextT;
	}

	public static Cycle GetIntervalDay(int day, int hour, int minute, int second) {
		OntimeCycle nextT = new OntimeCycle();
		nextT.setType(OntimeCycle.TYPE_INTERVAL_DAY);
		nextT.setYear(0);
		nextT.setMonth(0);
		nextT.setWeek(0);
		nextT.setDay(day);
		nextT.setHour(hour % 24);
		nextT.setMinute(minute % 60);
		nextT.setSecond(second % 60);
		return nextT;
	}

	// W D H:mm:ss
	public static Cycle GetIntervalWeek(int week, String tPatten) {
		Cycle nextT = null;
		// Pattern "D HH:mm:ss", for example main's "7 19:48:35" gives day 7, hour 19, minute 48,
		// second 35.
		if (tPatten != null && tPatten.length() == 10) {
			int d = DataUtility.StringToInt(tPatten.substring(0, 1));
			int h = DataUtility.StringToInt(tPatten.substring(2, 4));
			int m = DataUtility.StringToInt(tPatten.substring(5, 7));
			int s = DataUtility.StringToInt(tPatten.substring(8, 10));
			nextT = GetIntervalWeek(week, d, h, m, s);
		}
		return nextT;
	}

	public static Cycle GetIntervalWeek(int week, int day, int hour, int minute, int second) {
		OntimeCycle nextT = new OntimeCycle();
		nextT.setType(OntimeCycle.TYPE_INTERVAL_WEEK);
		nextT.setYear(0);
		nextT.setMonth(0);
		nextT.setWeek(week);
		// Maps 1-6 to themselves and both 0 and 7 to 7, while 8 becomes 1; OntimeCycle offsets by
		// day - 1 days from the week start.
		day = day % 7;
		if (day <= 0)
			day = 7;
		nextT.setDay(day); // 1-7
		nextT.setHour(hour % 24);
		nextT.setMinute(minute % 60);
		nextT.setSecond(second % 60);
		return nextT;
	}

	// dd HH:mm:ss
	public static Cycle GetIntervalMonth(int month, String tPatten) {
		Cycle nextT = null;
		// Pattern "dd HH:mm:ss", for example "15 06:00:00".
		if (tPatten != null && tPatten.length() == 11) {
			int d = DataUtility.StringToInt(tPatten.substring(0, 2));
			int h = DataUtility.StringToInt(tPatten.substring(3, 5));
			int m = DataUtility.StringToInt(tPatten.substring(6, 8));
			int s = DataUtility.StringToInt(tPatten.substring(9, 11));
			nextT = GetIntervalMonth(month, d, h, m, s);
		}
		return nextT;
	}

	public static Cycle GetIntervalMonth(int month, int day, int hour, int minute, int second) {
		OntimeCycle nextT = new OntimeCycle();
		nextT.setType(OntimeCycle.TYPE_INTERVAL_MONTH);
		nextT.setYear(0);
		nextT.setMonth(month);
		nextT.setWeek(0);
		// As with weeks, 31 becomes 0 and is mapped back to 31, while 32 becomes 1.
		day = day % 31;
		if (day <= 0)
			day = 31;
		nextT.setDay(day); // 1-31
		nextT.setHour(hour % 24);
		nextT.setMinute(minute % 60);
		nextT.setSecond(second % 60);

		return nextT;
	}

	// MM-dd HH:mm:ss
	public static Cycle GetIntervalYear(int year, String tPatten) {
		Cycle nextT = null;
		// Pattern "MM-dd HH:mm:ss", for example "12-25 00:00:00" gives month 12, stored as 11.
		if (tPatten != null && tPatten.length() == 14) {
			int m = DataUtility.StringToInt(tPatten.substring(0, 2));
			int d = DataUtility.StringToInt(tPatten.substring(3, 5));
			int h = DataUtility.StringToInt(tPatten.substring(6, 8));
			int mi = DataUtility.StringToInt(tPatten.substring(9, 11));
			int s = DataUtility.StringToInt(tPatten.substring(12, 14));
			nextT = GetIntervalYear(year, m, d, h, mi, s);
		}
		return nextT;
	}

	public static Cycle GetIntervalYear(int year, int month, int day, int hour,
			int minute, int second) {
		OntimeCycle nextT = new OntimeCycle();
		nextT.setType(OntimeCycle.TYPE_INTERVAL_YEAR);
		nextT.setYear(year);
		// The 1-based month is stored as a Calendar.MONTH value in the range 0-11.
		nextT.setMonth((month - 1) % 12);
		nextT.setWeek(0);
		day = day % 31;
		if (day <= 0)
			day = 31;
		nextT.setDay(day); // 1-31
		nextT.setHour(hour % 24);
		nextT.setMinute(minute % 60);
		nextT.setSecond(second % 60);

		return nextT;
	}

	/**
	 * Builds a sample weekly cycle and discards it.
	 */
	public static void main(String[] args) {
		GetIntervalWeek(0, "7 19:48:35");
	}
}
