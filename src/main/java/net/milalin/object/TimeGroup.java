package net.milalin.object;

/**
 * Time grouping of a statistic: the mode (0 or less means no time grouping) and the time range in
 * milliseconds.
 */
public class TimeGroup {
	private int timeMode;
	private long timeStart;
	private long timeEnd;

	public void setTimeMode(int timeMode) {
		this.timeMode = timeMode;
	}

	public int getTimeMode() {
		return timeMode;
	}

	public void setTimeStart(long timeStart) {
		this.timeStart = timeStart;
	}

	public long getTimeStart() {
		return timeStart;
	}

	public void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
	}

	public long getTimeEnd() {
		return timeEnd;
	}
}
