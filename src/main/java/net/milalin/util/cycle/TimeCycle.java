/*
 * Fixed-interval schedule: getNextTime adds the stored interval to the given time, and
 * setIntervalTime clamps negative intervals to 0.
 */
package net.milalin.util.cycle;

public class TimeCycle implements Cycle {
	private long interval;

	public TimeCycle() {
	
	}
	
	public void setIntervalTime(long interval) {
		if(interval < 0) interval = 0;
		this.interval = interval;
	}
	
	public long getIntervalTime() {
		return this.interval;
	}
	
	@Override
	public long getNextTime(long current_time) {
		return current_time + getIntervalTime();
	}

}
