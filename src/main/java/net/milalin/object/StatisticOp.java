/*
 * Base for statistics operations: initial reads grouping, statistic fields, chart kind,
 * orientation and chart geometry from the request parameters into fields that subclasses use when
 * they compute results and build a JFreeChart. Chart kind and orientation arrive as text and are
 * stored as integer codes. The group and value labels and the statistic format are derived from
 * the properties of the operated object. initial must run before the getters return request
 * values, and the label getters cache their first non-null result.
 */
package net.milalin.object;

import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.jfree.chart.JFreeChart;

/**
 * The super class of statictistics
 * 
 */
public abstract class StatisticOp extends ObjectOp {

	/**
	 * Request parameter names read by initial, each feeding the matching field.
	 */
	public static final String PARA_GROUPFIELD = "group_field";

	public static final String PARA_GROUPVALUE = "group_value";

	public static final String PARA_STATFIELD = "statistic_field";

	public static final String PARA_STATISTIC = "statistic";

	public static final String PARA_CHARTTYPE = "chart_type";
	
	public static final String PARA_CHART_XDIFF = "chart_xdiff";

	public static final String PARA_CHART_YDIFF = "chart_ydiff";

	public static final String PARA_CHART_WIDTH = "chart_width";
	public static final String PARA_CHART_HEIGHT = "chart_height";

	public static final String CHARTVALUE_PIE = "pie";

	public static final String CHARTVALUE_RING = "ring";

	public static final String CHARTVALUE_BAR = "bar";

	public static final String CHARTVALUE_LINE = "line";

	/**
	 * Integer codes stored in chartType and offered, as decimal text, by getChartTypes.
	 */
	public static final int CHARTTYPE_PIE = 0x1;

	public static final int CHARTTYPE_RING = 0x10;

	public static final int CHARTTYPE_BAR = 0x20;

	public static final int CHARTTYPE_LINE = 0x40;

	// oriental
	public static final String PARA_ORIENTAL = "chart_oriental";

	public static final String CHARTORIENTAL_VERTICAL = "vertical";

	public static final String CHARTORIENTAL_HORIZONTAL = "horizontal";

	/**
	 * Codes stored in oriental by setChartOriental.
	 */
	public static final int ORIENTAL_VERTICAL = 0x10;

	public static final int ORIENTAL_HORIZONTAL = 0x1;

	// Field for Statistic group
	String statisticField;

	/**
	 * All fields from the statistic_field parameter split on ";"; statisticField is taken from it
	 * only when there is exactly one entry.
	 */
	String[] statisticFields;

	String groupbyField;

	String groupbyValue;

	boolean statistic;

	/**
	 * Has no initializer, so it stays 0 until setChartType recognizes a value.
	 */
	int chartType;

	String groupLabel;

	String valueLabel;

	int oriental;

	ValueStructure[] chartTypes;

	// In x direction difference
	int chartXdiff;

	// In y direction difference
	int chartYdiff;

	int chartWidth;

	int chartHeight;

	/**
	 * Constructor for the statistic operation
	 */
	public StatisticOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		super(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Reads every parameter in one pass; until it runs, the getters return field defaults.
	 */
	public void initial() {
		// The property of group field
		this.groupbyField = this.getParameterValue(PARA_GROUPFIELD);

		this.groupbyValue = this.getParameterValue(PARA_GROUPVALUE);

		// The statistic properties
		String statFields = this.getParameterValue(PARA_STATFIELD);
		if (statFields != null && statFields.length() > 0) {
			this.statisticFields = DataUtility.StringToArray(statFields, ";");
		}
		// With one field, e.g. "amount", statisticField becomes "amount"; "amount;count" leaves
		// statisticField as it was, so getValueLabel and getStatisticFormat use whatever
		// setStatisticField last stored.
		if (this.statisticFields != null && this.statisticFields.length == 1) {
			this.statisticField = this.statisticFields[0];
		}

		// statistic value
		this.statistic = DataUtility.StringToBoolean(this.getParameterValue(PARA_STATISTIC));

		String str = this.getParameterValue(PARA_CHARTTYPE);
		this.setChartType(str);

		str = this.getParameterValue(PARA_ORIENTAL);
		this.setChartOriental(str);
		
		// The geometry values go through StringToInt, so their values when a parameter is absent
		// depend on that conversion.
		this.chartXdiff = DataUtility.StringToInt(this.getParameterValue(PARA_CHART_XDIFF));
		this.chartYdiff = DataUtility.StringToInt(this.getParameterValue(PARA_CHART_YDIFF));
		this.chartWidth = DataUtility.StringToInt(this.getParameterValue(PARA_CHART_WIDTH));
		this.chartHeight = DataUtility.StringToInt(this.getParameterValue(PARA_CHART_HEIGHT));
	}

	/**
	 * Set different value into chart type
	 * 
	 * @param str
	 */
	public void setChartType(String str) {
		// Matches the text by prefix, so "barchart" selects the bar code; null or unrecognized
		// text leaves chartType unchanged.
		if (str != null) {
			if (str.indexOf(CHARTVALUE_PIE) == 0) {
				this.chartType = CHARTTYPE_PIE;
			}

			if (str.indexOf(CHARTVALUE_RING) == 0) {
				this.chartType = CHARTTYPE_RING;
			}

			if (str.indexOf(CHARTVALUE_BAR) == 0) {
				this.chartType = CHARTTYPE_BAR;
			}

			if (str.indexOf(CHARTVALUE_LINE) == 0) {
				this.chartType = CHARTTYPE_LINE;
			}
		}
	}

	/**
	 * Set different value into oriental type
	 * 
	 * @param str
	 */
	public void setChartOriental(String str) {
		// Null text selects vertical, but non-null text matching neither prefix keeps the current
		// orientation.
		if (str != null) {
			if (str.indexOf(CHARTORIENTAL_VERTICAL) == 0) {
				this.oriental = ORIENTAL_VERTICAL;
			}

			if (str.indexOf(CHARTORIENTAL_HORIZONTAL) == 0) {
				this.oriental = ORIENTAL_HORIZONTAL;
			}
		} else {
			this.oriental = ORIENTAL_VERTICAL;
		}
	}

	public boolean isStatistic() {
		return statistic;
	}

	public void setStatistic(boolean statistic) {
		this.statistic = statistic;
	}

	@Override
	public String getStatisticField() {
		return statisticField;
	}

	public void setStatisticField(String statisticField) {
		this.statisticField = statisticField;
	}

	public void setStatisticFields(String[] statisticFields) {
		this.statisticFields = statisticFields;
	}

	public String[] getStatisticFields() {
		return statisticFields;
	}

	public String getGroupbyField() {
		return groupbyField;
	}

	public void setGroupbyField(String groupbyField) {
		this.groupbyField = groupbyField;
	}

	@Override
	public abstract Statistic[][] getStatistic();

	/**
	 * Built once and cached in the order pie, bar, line, ring, each pairing a localized label with
	 * its code as decimal text, e.g. bar gives "32".
	 */
	public ValueStructure[] getChartTypes() {
		if (this.chartTypes == null) {
			this.chartTypes = new ValueStructure[4];
			this.chartTypes[0] = new ValueStructure(this.getLocaleObjectString("message.chart.pie"), "" + CHARTTYPE_PIE);
			this.chartTypes[1] = new ValueStructure(this.getLocaleObjectString("message.chart.bar"), "" + CHARTTYPE_BAR);
			this.chartTypes[2] = new ValueStructure(this.getLocaleObjectString("message.chart.line"), "" + CHARTTYPE_LINE);
			this.chartTypes[3] = new ValueStructure(this.getLocaleObjectString("message.chart.ring"), "" + CHARTTYPE_RING);
		}

		return this.chartTypes;
	}

	public abstract Statistic[][] getStatistic(int type, long beginDate, long endDate, ValueStructure[] refresh_params);

	public abstract JFreeChart createChart();

	@Override
	public abstract String getStatisticTitle();

	// Getter & Setter
	public int getChartType() {
		return this.chartType;
	}

	public void setChartType(int chartType) {
		this.chartType = chartType;
	}

	/**
	 * Looks up the group field's property on the operated object and caches its localized name;
	 * nothing is cached while no property or name is found, and getObject must return non-null
	 * here.
	 */
	public String getGroupLabel() {
		if (this.groupLabel == null) {
			TObject to = this.getObject();
			Property property = to.getProperty(this.getGroupbyField());
			if (property != null) {
				this.groupLabel = property.getLocaleName(this.getLocaleManager());
			}
		}
		return this.groupLabel;
	}

	public void setGroupLabel(String label) {
		this.groupLabel = label;
	}

	/**
	 * Same lookup and caching as getGroupLabel, but for the single statistic field.
	 */
	public String getValueLabel() {
		if (this.valueLabel == null) {
			TObject to = this.getObject();
			Property property = to.getProperty(this.getStatisticField());
			if (property != null) {
				this.valueLabel = property.getLocaleName(this.getLocaleManager());
			}
		}
		return this.valueLabel;
	}

	public void setValueLabel(String label) {
		this.valueLabel = label;
	}

	/**
	 * @return the oriental
	 */
	public int getOriental() {
		return oriental;
	}

	/**
	 * @param oriental
	 *            the oriental to set
	 */
	public void setOriental(int oriental) {
		this.oriental = oriental;
	}

	/**
	 * Not cached; returns the statistic field's format, which is null when that property has none,
	 * and "###,###" only when the property itself is missing.
	 */
	public String getStatisticFormat() {
		// Set the statistic format
		TObject to = this.getObject();
		Property property = to.getProperty(this.getStatisticField());
		if (property != null) {
			return property.getFormat();
		}
		return "###,###";
	}

	public String getGroupbyValue() {
		return groupbyValue;
	}

	public void setGroupbyValue(String groupbyValue) {
		this.groupbyValue = groupbyValue;
	}

	public int getChartHeight() {
		return chartHeight;
	}

	public void setChartHeight(int chartHeight) {
		this.chartHeight = chartHeight;
	}

	public int getChartWidth() {
		return chartWidth;
	}

	public void setChartWidth(int chartWidth) {
		this.chartWidth = chartWidth;
	}

	public int getChartXdiff() {
		return chartXdiff;
	}

	public void setChartXdiff(int chartXdiff) {
		this.chartXdiff = chartXdiff;
	}

	public int getChartYdiff() {
		return chartYdiff;
	}

	public void setChartYdiff(int chartYdiff) {
		this.chartYdiff = chartYdiff;
	}

}
