package net.milalin.object;

/**
 * One cell of a statistic table: its name (group or report value, or a total/percent column such
 * as "reportTotal0"), the text shown for it and the total as a formatted number string.
 */
public class Statistic {
	private String name;
	private String display;
	private String total;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getTotal() {
		return total;
	}
}
