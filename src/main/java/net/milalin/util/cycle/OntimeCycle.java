/*
 * Computes the next fire time for schedules aligned to calendar periods, with type selecting the
 * branch of getNextTime. Each branch finds the start of the current period through DataUtility or
 * Calendar, adds the stored offset within it, and, if that moment has already passed, moves
 * forward by the period-named field plus one periods. The fields are filled by CycleFactory, and a
 * type outside the six constants yields 0.
 */
package net.milalin.util.cycle;

import java.util.Calendar;

import net.milalin.util.DataUtility;

public class OntimeCycle implements Cycle {
	public static final int TYPE_INTERVAL_MINUTE = 1;
	public static final int TYPE_INTERVAL_HOUR = 2;
	public static final int TYPE_INTERVAL_DAY = 3;
	public static final int TYPE_INTERVAL_WEEK = 4;
	public static final int TYPE_INTERVAL_MONTH = 5;
	public static final int TYPE_INTERVAL_YEAR = 6;
	public int type;
	private int year;
	private int month;
	private int week;
	private int day;
	private int hour;
	private int minute;
	private int second;

	public OntimeCycle() {

	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYear() {
		return this.year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMonth() {
		return this.month;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getWeek() {
		return this.week;
	}

	public void setDay(int day) {
		this.day = day;
	}
	
	public int getDay() {
		return this.day;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getHour() {
		return this.hour;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getMinute() {
		return this.minute;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public int getSecond() {
		return this.second;
	}

	@Override
	public long getNextTime(long current_time) {
		long time = 0;
		switch (getType()) {
		case OntimeCycle.TYPE_INTERVAL_MINUTE:
			// 分
			// GetMinTimeInMillis truncates only to a year, month or day: the format is read back instead.
			time = DataUtility.StringToDate(DataUtility.LongToDateString(current_time,
					"yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm").getTime();
			time += (long) (getSecond() * 1000);
			// The comparison is strict, so a target equal to current_time is returned as is.
			// Example: minute 4, second 30 at 10:07:45 gives 10:07:30, which has passed, so
			// 10:12:30.
			if (current_time > time)
				time = time + (long) ((getMinute() + 1) * 60 * 1000);
			break;
		case OntimeCycle.TYPE_INTERVAL_HOUR:
			// 小時
			// GetMinTimeInMillis truncates only to a year, month or day: the format is read back instead.
			time = DataUtility.StringToDate(DataUtility.LongToDateString(current_time,
					"yyyy-MM-dd HH"), "yyyy-MM-dd HH").getTime();
			time += (long) (getMinute() * 60 * 1000 + getSecond() * 1000);
			if (current_time > time)
				time = time + (long) (getHour() + 1) * 60 * 60 * 1000L;
			break;
		case OntimeCycle.TYPE_INTERVAL_DAY:
			// 天
			time = DataUtility.GetMinTimeInMillis(current_time,
					"yyyy-MM-dd");
			time += (long) getHour() * 60 * 60 * 1000L
					+ getMinute() * 60 * 1000 + getSecond()
					* 1000;
			if (current_time > time)
				time = time + (long) (getDay() + 1) * 24 * 60 * 60 * 1000L;
			break;
		case OntimeCycle.TYPE_INTERVAL_WEEK:
			// 周
			time = DataUtility.GetMinWeekTimeInMillis(current_time);
			// day counts from 1, so day 1 falls on the moment GetMinWeekTimeInMillis returns.
			time += (long) (getDay() - 1) * 24 * 60 * 60 * 1000L
					+ (long) getHour() * 60 * 60 * 1000L
					+ getMinute() * 60 * 1000 + getSecond()
					* 1000;
			if (current_time > time)
				time = time + (long) (getWeek() + 1) * 7 * 24 * 60 * 60 * 1000L;
			break;
		case OntimeCycle.TYPE_INTERVAL_MONTH:
			// 月
			time = DataUtility.GetMinTimeInMillis(current_time,
					"yyyy-MM");
			time += (long) (getDay() - 1) * 24 * 60 * 60 * 1000L
					+ (long) getHour() * 60 * 60 * 1000L
					+ getMinute() * 60 * 1000 + getSecond()
					* 1000;
			if (current_time > time) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				// Lenient Calendar rolls an index past 11 into the next year, so month 0 moves
				// November 15 to December 15 and December to January.
				int month = calendar.get(Calendar.MONTH) + getMonth() + 1;
				calendar.set(Calendar.MONTH, month);
				time = DataUtility.GetMinTimeInMillis(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
			}
			break;
		case OntimeCycle.TYPE_INTERVAL_YEAR:
			// 年
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTimeInMillis(current_time);
			int y = currentCal.get(Calendar.YEAR);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, y);
			cal.set(Calendar.MONTH, getMonth());
			cal.set(Calendar.DAY_OF_MONTH, getDay());
			cal.set(Calendar.HOUR_OF_DAY, getHour());
			cal.set(Calendar.MINUTE, getMinute());
			cal.set(Calendar.SECOND, getSecond());
			// The Calendar starts at the present moment, so without clearing milliseconds the
			// target would carry them into the comparison.
			cal.set(Calendar.MILLISECOND, 0);
			time = cal.getTimeInMillis();
			if (current_time > time) {
				// Skips year + 1 years, so 0 fires on the same date next year.
				cal.set(Calendar.YEAR, y + getYear() + 1);
				time = cal.getTimeInMillis();
			}
			break;
		}
		return time;
	}
}
