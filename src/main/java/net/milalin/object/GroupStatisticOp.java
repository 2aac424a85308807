/*
 * Computes grouped statistics for one object type and turns them into a Statistic[][] grid, column
 * headers and JFreeChart charts. initial() reads the request parameters and locates the report
 * file; getStatistic() then uses time buckets when the group-by field has a date format and a
 * TimeGroup is set, and distinct group values otherwise. Rows are groups and columns are report
 * values, each optionally followed by a percent column, with an optional report-total column and
 * group-total row. Every cell comes from a host query built by getGroupCondition plus a
 * report-field filter, either counting records or summing the statistic field. The grid, the
 * column names and a non-zero time mask are cached in fields that no shown setter clears, so
 * grouping must be configured before the first getStatistic() or getOriginalColumnNames() call.
 */
package net.milalin.object;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class GroupStatisticOp
  extends StatisticOp
{
  /**
   * Parameter names for the request values; initial() looks them up with the same literal strings
   * rather than through these constants.
   */
  public static final String PARA_REPORTFIELD = "report_field";
  public static final String PARA_REPORTTOTAL = "report_total";
  public static final String PARA_REPORTXML = "report_xml";
  public static final String PARA_GROUPTOTAL = "group_total";
  public static final String PARA_REPORTPERCENT = "report_percent";
  public static final String PARA_TITLEHORIZONTIAL = "title_horizontal";
  public static final String PARA_TITLE = "title";
  public static final String PARA_TITLEFONTSIZE = "title_font_size";
  public static final String PARA_NORMALFONTSIZE = "normal_font_size";
  /**
   * Time-mode codes compared with TimeGroup.getTimeMode() and OR'ed together by getTimeZone();
   * getStatistic() only tests that mask for zero versus non-zero.
   */
  public static int TIMEMODE_YEAR = 40;
  public static int TIMEMODE_MONTH = 36;
  public static int TIMEMODE_DAY = 33;
  public static final String PARA_TIMESTART = "time_start";
  public static final String PARA_TIMEEND = "time_end";
  /**
   * Defaults that mirror the literals 20 and 16 which getTitleFontSize() and getNormalFontSize()
   * substitute when no positive size was given.
   */
  static final int HEADER_FONTSIZE = 20;
  static final int REPORT_FONTSIZE = 16;
  public static final String REPORT_TOTAL_NAME = "reportTotal";
  public static final String GROUP_TOTAL_NAME = "groupTotal";
  long timeStart;
  long timeEnd;
  /**
   * OR of the time-mode codes found in the group-by field's date format; 0 means either not yet
   * computed or the field is not a date, and getTimeZone() recomputes it on every call while it
   * stays 0.
   */
  int timeZone;
  String title;
  int titleFontSize;
  int normalFontSize;
  /**
   * Set by initial() only when exactly one report field was listed; with several fields it stays
   * null and the report column filters are left to whoever calls setReportField().
   */
  String reportField;
  String[] reportFields;
  TimeGroup timeGroup;
  String[] columnNames;
  /**
   * Lazily built grid returned by getStatistic(); once non-null it is reused for every later table
   * or chart request.
   */
  Statistic[][] statistic;
  boolean reportTotal;
  boolean groupTotal;
  boolean reportPercent;
  /**
   * Number format for percent cells; initial() turns reportPercent on only when this string has
   * more than one character.
   */
  String percentFormat;
  File reportFile;
  boolean titleHorizontal;
  
  public GroupStatisticOp(String tokencode, String clientip, StringHash info, MessageListener messagelistener)
  {
    super(tokencode, clientip, info, messagelistener);
  }
  
  /**
   * Every field is read from the request only while the host is alive; otherwise the fields keep
   * their defaults (0, null, false) and getters such as getTitleFontSize() fall back to their own
   * defaults.
   */
  public void initial()
  {
    super.initial();
    Host host = getHost();
    if ((host != null) && (host.isAlive()))
    {
      this.title = getParameterValue("title");
      this.timeStart = DataUtility.StringToLong(getParameterValue("time_start"));
      this.timeEnd = DataUtility.StringToLong(getParameterValue("time_end"));
      String objectlist = getParameterValue("report_field");
      if ((objectlist != null) && (objectlist.length() > 0)) {
        // The field list is split on ';'; an absent or empty parameter leaves reportFields null.
        this.reportFields = DataUtility.StringToArray(objectlist, ";");
      }
      if ((this.reportFields != null) && (this.reportFields.length == 1)) {
        this.reportField = this.reportFields[0];
      }
      String report = getParameterValue("report_xml");
      // The report file is looked up first under the host home directory's "MilaLin Program"
      // folder. If that candidate is missing or lies outside its folder, the configured program
      // path is tried next. reportFile stays unset unless one candidate both exists and passes
      // isInsideFolder.
      String programdir = DataUtility.CheckPath(host.getHomeDir() + "/" + "MilaLin Program" + "/");
      String reportfile = DataUtility.CheckPath(host.getHomeDir() + "/" + "MilaLin Program" + "/" + report);
      File file = new File(reportfile);
      if (!isInsideFolder(new File(programdir), file)) {
        file = null;
      }
      if ((file == null) || (!file.exists()))
      {
        programdir = DataUtility.CheckPath(host.getMilaLinProperties().get("milalin.path.program", "path") + "/");
        reportfile = DataUtility.CheckPath(host.getMilaLinProperties().get("milalin.path.program", "path") + "/" + report);
        file = new File(reportfile);
        if (!isInsideFolder(new File(programdir), file)) {
          file = null;
        }
      }
      if ((file != null) && (file.exists())) {
        this.reportFile = file;
      }
      // StringToInt results of zero or below are later replaced by the defaults in
      // getTitleFontSize() and getNormalFontSize().
      this.titleFontSize = DataUtility.StringToInt(getParameterValue("title_font_size"));
      this.normalFontSize = DataUtility.StringToInt(getParameterValue("normal_font_size"));
      this.reportTotal = DataUtility.StringToBoolean(getParameterValue("report_total"));
      this.groupTotal = DataUtility.StringToBoolean(getParameterValue("group_total"));
      this.percentFormat = getParameterValue("report_percent");
      if ((this.percentFormat != null) && (this.percentFormat.length() > 1)) {
        this.reportPercent = true;
      }
      this.titleHorizontal = DataUtility.StringToBoolean(getParameterValue("title_horizontal"));
    }
  }
  
  /**
   * Resolves both paths to canonical form first, so ".." segments in the requested name cannot
   * climb out of the folder and pass the prefix test.
   */
  private static boolean isInsideFolder(File folder, File file)
  {
    try
    {
      String base = folder.getCanonicalPath();
      String path = file.getCanonicalPath();
      // Appending the separator keeps a sibling such as "prog2" from matching base "prog":
      // "/x/prog2/r.xml" starts with "/x/prog" but not with "/x/prog/".
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return path.startsWith(base);
    }
    catch (IOException e)
    {
      // A path that cannot be canonicalised is treated as outside, so initial() drops that
      // candidate.
      return false;
    }
  }
  
  /**
   * Builds the mask from the date format's letters; the default "yyyy-MM-dd HH:mm:ss" contains
   * "yy", "M" and "d", giving 40|36|33 = 45. Lowercase "mm" does not count as a month, and a
   * non-date field yields 0, which sends getStatistic() down the value-grouping path.
   */
  public int getTimeZone()
  {
    if (this.timeZone == 0)
    {
      Property property = getObject().getProperty(getGroupbyField());
      if (property != null)
      {
        String parse = property.getParse();
        if ((parse != null) && ((parse.equals("date")) || (parse.equals("datetime"))))
        {
          String dateformat = property.getFormat();
          if (dateformat == null) {
            dateformat = "yyyy-MM-dd HH:mm:ss";
          }
          if (dateformat.indexOf("yy") >= 0) {
            this.timeZone |= TIMEMODE_YEAR;
          }
          if (dateformat.indexOf("M") >= 0) {
            this.timeZone |= TIMEMODE_MONTH;
          }
          if (dateformat.indexOf("d") >= 0) {
            this.timeZone |= TIMEMODE_DAY;
          }
        }
      }
    }
    return this.timeZone;
  }
  
  /**
   * A fixed group-by value, when set, short-circuits the database lookup and yields a single group
   * whose name and value are both that string.
   */
  public ValueStructure[] getGroupby()
  {
    ValueStructure[] groupvalues = null;
    if ((getGroupbyValue() != null) && (getGroupbyValue().length() > 0)) {
      groupvalues = new ValueStructure[] { new ValueStructure(getGroupbyValue(), getGroupbyValue()) };
    } else {
      groupvalues = getGroupValues(getGroupbyField());
    }
    return groupvalues;
  }
  
  public ValueStructure[] getReportby()
  {
    return getGroupValues(getReportField());
  }
  
  public ValueStructure[] getGroupValues(String field)
  {
    return getGroupValues(getObject(), field);
  }
  
  /**
   * Returns null when the host is down, the property is unknown or has no parse type. Enum and
   * boolean fields list their declared values; date fields become time buckets; anything else is
   * grouped through a host search.
   */
  public ValueStructure[] getGroupValues(TObject object, String field)
  {
    ValueStructure[] groupvalues = null;
    Host host = getHost();
    if ((host != null) && (host.isAlive()))
    {
      Property property = object.getProperty(field);
      if (property != null)
      {
        String parse = property.getParse();
        if (parse != null) {
          if ((parse.equals("boolean")) || (parse.equals("enum")))
          {
            EnumValue[] enumvalue = property.getEnums();
            if (enumvalue != null)
            {
              groupvalues = new ValueStructure[enumvalue.length];
              for (int i = 0; i < enumvalue.length; i++) {
                groupvalues[i] = new ValueStructure(enumvalue[i].getDisplayValue(getLocaleManager()), enumvalue[i].getValue());
              }
            }
            // Returns even when getEnums() gave null, so enum fields never fall through to the
            // search below.
            return groupvalues;
          }
          if ((parse.equals("date")) || (parse.equals("datetime")))
          {
            String mintime = host.getMinValue(object, field, null);
            String maxtime = host.getMaxValue(object, field, null);
            long mint = 0L;
            long maxt = 0L;
            // If either bound is missing the date branch is skipped and the field is grouped by
            // its distinct stored values in the search below.
            if ((mintime != null) && (maxtime != null))
            {
              // Dates held as int or long columns are already epoch milliseconds; otherwise the
              // min and max strings are parsed with the property's display format.
              if ((property.getVariable() != null) && ((property.getVariable().equals("long")) || (property.getVariable().equals("int"))))
              {
                mint = DataUtility.StringToLong(mintime);
                maxt = DataUtility.StringToLong(maxtime);
              }
              else
              {
                String dispformat = property.getFormat();
                if (dispformat == null) {
                  dispformat = "yyyy-MM-dd HH:mm:ss";
                }
                Date dt = DataUtility.StringToDate(mintime, dispformat);
                if (dt != null) {
                  mint = dt.getTime();
                }
                dt = DataUtility.StringToDate(maxtime, dispformat);
                if (dt != null) {
                  maxt = dt.getTime();
                }
              }
              // Either bound at 0 (unparsable or non-positive) leaves groupvalues null, which is
              // then returned without running the search.
              if ((mint > 0L) && (maxt > 0L))
              {
                // Without a TimeGroup there is no bucket size, so null is returned; the bucket
                // width comes only from the TimeGroup, not from getTimeZone().
                TimeGroup timegroup = getTimeGroup();
                if (timegroup != null)
                {
                  int timemode = timegroup.getTimeMode();
                  if (timemode == TIMEMODE_YEAR)
                  {
                    int[] years = DataUtility.GetYears(mint, maxt);
                    if ((years != null) && (years.length > 0))
                    {
                      groupvalues = new ValueStructure[years.length];
                      for (int i = 0; i < years.length; i++)
                      {
                        String sdate = years[i] + "";
                        groupvalues[i] = new ValueStructure(sdate, sdate);
                      }
                    }
                  }
                  else
                  {
                    // A time mode other than year, month or day leaves v null and the result null.
                    Vector v = null;
                    String format = null;
                    if (timemode == TIMEMODE_MONTH)
                    {
                      v = DataUtility.GetMonths(mint, maxt);
                      format = "yyyy-MM";
                    }
                    else if (timemode == TIMEMODE_DAY)
                    {
                      v = DataUtility.GetDays(mint, maxt);
                      format = "yyyy-MM-dd";
                    }
                    if ((v != null) && (v.size() > 0))
                    {
                      groupvalues = new ValueStructure[v.size()];
                      for (int i = 0; i < v.size(); i++)
                      {
                        Calendar cal = (Calendar)v.get(i);
                        // A null Calendar leaves a null slot in the returned array, so callers may
                        // meet null entries here.
                        if (cal != null)
                        {
                          String sdate = DataUtility.LongToDateString(cal.getTimeInMillis(), format);
                          groupvalues[i] = new ValueStructure(sdate, sdate);
                        }
                      }
                    }
                  }
                }
              }
              return groupvalues;
            }
          }
          // The search groups, selects and orders by the field on getCopy() of the base condition
          // rather than on getCondition() itself, returning one row per distinct value in sorted
          // order.
          Condition condition = getCondition().getCopy();
          condition.setGroupbyCommand(field);
          condition.setSelect(field);
          condition.setOrder(field);
          Object[] objects = host.search(object, condition);
          if ((objects != null) && (objects.length > 0))
          {
            groupvalues = new ValueStructure[objects.length];
            for (int i = 0; i < objects.length; i++)
            {
              StringHash info = (StringHash)objects[i];
              String value = info.get(field);
              // For object-typed fields the stored value is an id into a foreign object; its
              // name-identity field becomes the display name, and on any lookup miss the slot
              // stays null for the fallback below.
              if (parse.indexOf("object") >= 0)
              {
                String obj = ObjectFormat.GetParseObjectName(object, this.objectInfo, parse);
                TObject foreign = host.getObject(obj);
                if (foreign != null)
                {
                  StringHash info2 = host.getInfo(foreign, DataUtility.StringToLong(value));
                  if (info2 != null) {
                    groupvalues[i] = new ValueStructure(info2.get(foreign.getNameIdentity()), value);
                  }
                }
              }
              // Fallback display is "<name>:<value>", taking the name from the row's name-identity
              // field or, if that is empty, from the property's localized name.
              if (groupvalues[i] == null)
              {
                String name = info.get(object.getNameIdentity());
                if ((name == null) || (name.length() <= 0)) {
                  name = property.getLocaleName(getLocaleManager());
                }
                name = name + ":" + value;
                groupvalues[i] = new ValueStructure(name, value);
              }
            }
          }
        }
      }
    }
    return groupvalues;
  }
  
  /**
   * Chooses the time path only when getTimeZone() is non-zero; if a TimeGroup is missing there,
   * the result stays null and is recomputed on each call rather than cached.
   */
  public Statistic[][] getStatistic()
  {
    if (this.statistic == null) {
      if (getTimeZone() != 0)
      {
        if (getTimeGroup() != null) {
          this.statistic = getStatistic(getTimeGroup().getTimeMode(), getTimeGroup().getTimeStart(), getTimeGroup().getTimeEnd(), getReportby());
        }
      }
      else {
        this.statistic = getStatistic(getGroupby(), getReportby());
      }
    }
    return this.statistic;
  }
  
  /**
   * Fills one row per time bucket between the given bounds, or per group value when either bound
   * is 0. Columns hold one cell per report value (or one unfiltered cell), each followed by a
   * percent slot when percent mode is on, then the optional report-total column; the optional
   * group-total row comes last.
   */
  public Statistic[][] getStatistic(int timemode, long time_start, long time_end, ValueStructure[] reportvalues)
  {
    Statistic[][] stats = null;
    Host host = getHost();
    if ((host != null) && (host.isAlive()))
    {
      Property property = getObject().getProperty(getGroupbyField());
      if (property == null) {
        return stats;
      }
      // Example: three report values with percent mode give count 6; even columns 0, 2 and 4 hold
      // figures and odd columns 1, 3 and 5 are percent slots.
      int count = 1;
      if ((reportvalues != null) && (reportvalues.length > 0)) {
        count = reportvalues.length;
      }
      if (isReportPercent()) {
        count *= 2;
      }
      double report = 0.0D;
      double total = 0.0D;
      double[] group = new double[count];
      String statisticfield = null;
      // With a statistic field each cell is SUM(field) over the matching records; without one it
      // is the record count.
      if (getStatisticField() != null) {
        statisticfield = "SUM(" + getStatisticField() + ")";
      }
      // With an open range the buckets come from getGroupby(), and each value string is parsed
      // back into a date by getGroupCondition.
      if ((time_start == 0L) || (time_end == 0L))
      {
        ValueStructure[] groupvalues = getGroupby();
        // When no group values exist, stats stays null and control falls through to the year,
        // month or day code below with the zero bounds.
        if (groupvalues == null) {
          stats = null;
        }
        else if ((isReportTotal()) && (reportvalues != null) && (reportvalues.length > 0))
        {
          if (isGroupTotal()) {
            stats = new Statistic[groupvalues.length + 1][count + 1];
          } else {
            stats = new Statistic[groupvalues.length][count + 1];
          }
        }
        else if (isGroupTotal()) {
          stats = new Statistic[groupvalues.length + 1][count];
        } else {
          stats = new Statistic[groupvalues.length][count];
        }
        if (groupvalues != null)
        {
          for (int i = 0; i < groupvalues.length; i++)
          {
            double number = 0.0D;
            Condition condition = getGroupCondition(property, timemode, null, groupvalues[i].getValue());
            if (condition != null)
            {
              report = 0.0D;
              for (int j = 0; j < count; j++) {
                // Odd percent slots are skipped, and this branch never fills them afterwards, so
                // they remain null.
                if ((!isReportPercent()) || (j % 2 == 0))
                {
                  Condition newcondition = condition.getCopy();
                  int k = j;
                  if (isReportPercent()) {
                    k /= 2;
                  }
                  // k indexes the report value for this figure column; with no report values the
                  // single column carries no report-field filter.
                  if ((reportvalues != null) && (k < reportvalues.length)) {
                    newcondition.add(getReportField(), reportvalues[k].getValue());
                  }
                  if (statisticfield == null) {
                    number = host.getTotalRecords(getObject(), newcondition);
                  } else {
                    number = DataUtility.StringToDouble(host.getDedicatedValue(getObject(), statisticfield, null, newcondition));
                  }
                  stats[i][j] = new Statistic();
                  stats[i][j].setName(groupvalues[i].getValue());
                  if (groupvalues[i].getName() == null) {
                    stats[i][j].setDisplay("");
                  } else {
                    stats[i][j].setDisplay(groupvalues[i].getName());
                  }
                  stats[i][j].setTotal(DataUtility.DoubleToString(number, getStatisticFormat()));
                  // Three accumulators: report sums the current row, group[j] sums column j across
                  // rows, and total sums every figure cell.
                  report += number;
                  group[j] += number;
                  total += number;
                }
              }
              // stats[i].length > count holds only when the report-total column was allocated
              // above.
              if ((isReportTotal()) && (stats[i].length > count) && (reportvalues != null) && (reportvalues.length > 0))
              {
                stats[i][count] = new Statistic();
                stats[i][count].setName("reportTotal" + i);
                stats[i][count].setDisplay(getLocaleObjectString("message.statistic.reportTotal"));
                stats[i][count].setTotal(DataUtility.DoubleToString(report, getStatisticFormat()));
              }
            }
          }
          // The group-total row exists only when its extra row was allocated; its cells carry
          // column sums, and the bottom-right cell carries the grand total.
          if ((isGroupTotal()) && (stats.length > groupvalues.length))
          {
            for (int j = 0; j < count; j++)
            {
              stats[groupvalues.length][j] = new Statistic();
              stats[groupvalues.length][j].setName("groupTotal" + j);
              stats[groupvalues.length][j].setDisplay(getLocaleObjectString("message.statistic.groupTotal"));
              stats[groupvalues.length][j].setTotal(DataUtility.DoubleToString(group[j], getStatisticFormat()));
            }
            if ((isReportTotal()) && (stats[0].length > count) && (reportvalues != null) && (reportvalues.length > 0))
            {
              stats[groupvalues.length][count] = new Statistic();
              stats[groupvalues.length][count].setName("Total");
              stats[groupvalues.length][count].setDisplay(getLocaleObjectString("message.statistic.sumTotal"));
              stats[groupvalues.length][count].setTotal(DataUtility.DoubleToString(total, getStatisticFormat()));
            }
          }
          return stats;
        }
      }
      // Year buckets: one row per year returned by GetYears for the range, each filtered by a
      // year-wide condition.
      if (timemode == TIMEMODE_YEAR)
      {
        int[] years = DataUtility.GetYears(time_start, time_end);
        if (years != null)
        {
          if ((isReportTotal()) && (reportvalues != null) && (reportvalues.length > 0))
          {
            if (isGroupTotal()) {
              stats = new Statistic[years.length + 1][count + 1];
            } else {
              stats = new Statistic[years.length][count + 1];
            }
          }
          else if (isGroupTotal()) {
            stats = new Statistic[years.length + 1][count];
          } else {
            stats = new Statistic[years.length][count];
          }
          for (int i = 0; i < years.length; i++)
          {
            double number = 0.0D;
            Condition condition = getGroupCondition(property, timemode, null, years[i] + "");
            if (condition != null)
            {
              report = 0.0D;
              for (int j = 0; j < count; j++)
              {
                // Percent slots are skipped here too and stay null in year mode.
                if ((isReportPercent()) && (j % 2 != 0)) {
                  continue;
                }
                int k = j;
                if (isReportPercent()) {
                  k /= 2;
                }
                Condition newcondition = condition.getCopy();
                if ((reportvalues != null) && (k < reportvalues.length)) {
                  newcondition.add(getReportField(), reportvalues[k].getValue());
                }
                if (statisticfield == null) {
                  number = host.getTotalRecords(getObject(), newcondition);
                } else {
                  number = DataUtility.StringToDouble(host.getDedicatedValue(getObject(), statisticfield, null, newcondition));
                }
                stats[i][j] = new Statistic();
                stats[i][j].setName(years[i] + "");
                // Setting YEAR on a Calendar for the current moment and formatting it with "yyyy"
                // gives the year as text; the other fields keep the current date's values.
                Calendar cal = Calendar.getInstance();
                cal.set(1, years[i]);
                String sdate = DataUtility.LongToDateString(cal.getTimeInMillis(), "yyyy");
                if (sdate == null) {
                  stats[i][j].setDisplay("");
                } else {
                  stats[i][j].setDisplay(sdate);
                }
                stats[i][j].setTotal(DataUtility.DoubleToString(number, getStatisticFormat()));
                report += number;
                group[j] += number;
                total += number;
              }
              if ((isReportTotal()) && (stats[i].length > count) && (reportvalues != null) && (reportvalues.length > 0))
              {
                stats[i][count] = new Statistic();
                stats[i][count].setName("reportTotal" + i);
                stats[i][count].setDisplay(getLocaleObjectString("message.statistic.reportTotal"));
                stats[i][count].setTotal(DataUtility.DoubleToString(report, getStatisticFormat()));
              }
            }
          }
          if ((isGroupTotal()) && (stats.length > years.length))
          {
            for (int j = 0; j < count; j++)
            {
              stats[years.length][j] = new Statistic();
              stats[years.length][j].setName("groupTotal" + j);
              stats[years.length][j].setDisplay(getLocaleObjectString("message.statistic.groupTotal"));
              stats[years.length][j].setTotal(DataUtility.DoubleToString(group[j], getStatisticFormat()));
            }
            if ((isReportTotal()) && (stats[0].length > count) && (reportvalues != null) && (reportvalues.length > 0))
            {
              stats[years.length][count] = new Statistic();
              stats[years.length][count].setName("Total");
              stats[years.length][count].setDisplay(getLocaleObjectString("message.statistic.sumTotal"));
              stats[years.length][count].setTotal(DataUtility.DoubleToString(total, getStatisticFormat()));
            }
          }
          return stats;
        }
      }
      // Any time mode other than year and month is bucketed by days here.
      Vector v = null;
      String inputformat = null;
      String disformat = null;
      if (timemode == TIMEMODE_MONTH)
      {
        v = DataUtility.GetMonths(time_start, time_end);
        inputformat = "yy-MM";
        disformat = "yyyy-MM";
      }
      else
      {
        v = DataUtility.GetDays(time_start, time_end);
        inputformat = "yy-MM-dd";
        disformat = "yyyy-MM-dd";
      }
      if (v != null)
      {
        if ((isReportTotal()) && (reportvalues != null) && (reportvalues.length > 0))
        {
          if (isGroupTotal()) {
            stats = new Statistic[v.size() + 1][count + 1];
          } else {
            stats = new Statistic[v.size()][count + 1];
          }
        }
        else if (isGroupTotal()) {
          stats = new Statistic[v.size() + 1][count];
        } else {
          stats = new Statistic[v.size()][count];
        }
        // gross keeps each row's raw figure per report value so the percent pass below can divide
        // it by the column sum.
        double[][] gross = null;
        if (isReportPercent()) {
          gross = new double[v.size()][count / 2];
        }
        for (int i = 0; i < v.size(); i++)
        {
          Calendar cal = (Calendar)v.get(i);
          double number = 0.0D;
          Condition condition = null;
          // The short "yy-..." form becomes both name and display of each cell; the full-year form
          // is passed to getGroupCondition, which only null-checks it because the bucket Calendar
          // is already supplied.
          String display = DataUtility.LongToDateString(cal.getTimeInMillis(), inputformat);
          String value = DataUtility.LongToDateString(cal.getTimeInMillis(), disformat);
          condition = getGroupCondition(property, timemode, cal, value);
          if (condition != null)
          {
            report = 0.0D;
            for (int j = 0; j < count; j++)
            {
              if ((!isReportPercent()) || (j % 2 == 0))
              {
                int k = j;
                if (isReportPercent()) {
                  k /= 2;
                }
                Condition newcondition = condition.getCopy();
                if ((reportvalues != null) && (k < reportvalues.length)) {
                  newcondition.add(getReportField(), reportvalues[k].getValue());
                }
                if (statisticfield == null) {
                  number = host.getTotalRecords(getObject(), newcondition);
                } else {
                  number = DataUtility.StringToDouble(host.getDedicatedValue(getObject(), statisticfield, null, newcondition));
                }
                stats[i][j] = new Statistic();
                if (display == null) {
                  stats[i][j].setDisplay("");
                } else {
                  stats[i][j].setDisplay(display);
                }
                stats[i][j].setName(display);
                stats[i][j].setTotal(DataUtility.DoubleToString(number, getStatisticFormat()));
                report += number;
                group[j] += number;
                total += number;
                if ((isReportPercent()) && (gross != null)) {
                  gross[i][(j / 2)] = number;
                }
              }
            }
            if ((isReportTotal()) && (stats[i].length > count) && (reportvalues != null) && (reportvalues.length > 0))
            {
              stats[i][count] = new Statistic();
              stats[i][count].setName("reportTotal" + i);
              stats[i][count].setDisplay(getLocaleObjectString("message.statistic.reportTotal"));
              stats[i][count].setTotal(DataUtility.DoubleToString(report, getStatisticFormat()));
            }
          }
        }
        // Each percent slot is the row's share of the column sum: two months with 3 and 1 records
        // give group[0] = 4 and percents 0.75 and 0.25. A column sum of 0 makes the double
        // division yield NaN, which goes to the formatter unchanged.
        if ((isReportPercent()) && (gross != null)) {
          for (int i = 0; i < v.size(); i++) {
            for (int j = 0; j < count; j += 2)
            {
              stats[i][(j + 1)] = new Statistic();
              stats[i][(j + 1)].setName("%");
              stats[i][(j + 1)].setDisplay("%");
              double value = gross[i][(j / 2)] / group[j];
              stats[i][(j + 1)].setTotal(DataUtility.DoubleToString(value, getPercentFormat()));
            }
          }
        }
        // In the group-total row the percent slots are fixed at 1.0, since column shares add up to
        // the whole.
        if ((isGroupTotal()) && (stats.length > v.size()))
        {
          for (int j = 0; j < count; j++) {
            if ((isReportPercent()) && (j % 2 != 0))
            {
              stats[v.size()][j] = new Statistic();
              stats[v.size()][j].setName("groupPercent" + j);
              stats[v.size()][j].setDisplay(getLocaleObjectString("message.statistic.groupPercent"));
              stats[v.size()][j].setTotal(DataUtility.DoubleToString(1.0D, getPercentFormat()));
            }
            else
            {
              stats[v.size()][j] = new Statistic();
              stats[v.size()][j].setName("groupTotal" + j);
              stats[v.size()][j].setDisplay(getLocaleObjectString("message.statistic.groupTotal"));
              stats[v.size()][j].setTotal(DataUtility.DoubleToString(group[j], getStatisticFormat()));
            }
          }
          // stats[0].length is checked because every row shares the column count chosen at
          // allocation.
          if ((isReportTotal()) && (stats[0].length > count) && (reportvalues != null) && (reportvalues.length > 0))
          {
            stats[v.size()][count] = new Statistic();
            stats[v.size()][count].setName("Total");
            stats[v.size()][count].setDisplay(getLocaleObjectString("message.statistic.sumTotal"));
            stats[v.size()][count].setTotal(DataUtility.DoubleToString(total, getStatisticFormat()));
          }
        }
        return stats;
      }
    }
    return stats;
  }
  
  /**
   * Uses operator 0, the plain condition added by the two-argument Condition.add.
   */
  public Statistic[][] getStatistic(ValueStructure[] groupvalues, ValueStructure[] reportvalues)
  {
    return getStatistic(groupvalues, reportvalues, 0);
  }
  
  /**
   * Builds the value-grouped grid with the same layout as the time version, but groups through
   * getGroupCondition(String) and can combine each report value with a comparison operator.
   * Returns null when there are no group values.
   */
  public Statistic[][] getStatistic(ValueStructure[] groupvalues, ValueStructure[] reportvalues, int operator)
  {
    Statistic[][] stats = null;
    if ((groupvalues != null) && (groupvalues.length > 0))
    {
      int count = 1;
      if ((reportvalues != null) && (reportvalues.length > 0)) {
        count = reportvalues.length;
      }
      if (isReportPercent()) {
        count *= 2;
      }
      if ((isReportTotal()) && (reportvalues != null) && (reportvalues.length > 0))
      {
        if (isGroupTotal()) {
          stats = new Statistic[groupvalues.length + 1][count + 1];
        } else {
          stats = new Statistic[groupvalues.length][count + 1];
        }
      }
      else if (isGroupTotal()) {
        stats = new Statistic[groupvalues.length + 1][count];
      } else {
        stats = new Statistic[groupvalues.length][count];
      }
      double report = 0.0D;
      double total = 0.0D;
      double[] group = new double[count];
      double[][] gross = null;
      if (isReportPercent()) {
        gross = new double[groupvalues.length][count / 2];
      }
      for (int i = 0; i < groupvalues.length; i++)
      {
        double number = 0.0D;
        // getGroupCondition(String) passes no property, so the group value is added as a plain
        // condition and never parsed as a date.
        Condition condition = getGroupCondition(groupvalues[i].getValue());
        if (condition != null)
        {
          report = 0.0D;
          for (int j = 0; j < count; j++) {
            if ((!isReportPercent()) || (j % 2 == 0))
            {
              Condition newcondition = condition.getCopy();
              int k = j;
              if (isReportPercent()) {
                k /= 2;
              }
              if ((reportvalues != null) && (k < reportvalues.length)) {
                // With -1 or -2, every column after the first also adds the previous report value
                // with code 2 or 1; with 1 or 2, every column but the last also adds the next
                // value with -2 or -1. Any other operator adds just the current value.
                if ((operator == -1) || (operator == -2))
                {
                  newcondition.add(getReportField(), reportvalues[k].getValue(), operator);
                  if (k > 0) {
                    if (operator == -1) {
                      newcondition.add(getReportField(), reportvalues[(k - 1)].getValue(), 2);
                    } else {
                      newcondition.add(getReportField(), reportvalues[(k - 1)].getValue(), 1);
                    }
                  }
                }
                else if ((operator == 1) || (operator == 2))
                {
                  newcondition.add(getReportField(), reportvalues[k].getValue(), operator);
                  if (k < reportvalues.length - 1) {
                    if (operator == 1) {
                      newcondition.add(getReportField(), reportvalues[(k + 1)].getValue(), -2);
                    } else {
                      newcondition.add(getReportField(), reportvalues[(k + 1)].getValue(), -1);
                    }
                  }
                }
                else
                {
                  newcondition.add(getReportField(), reportvalues[k].getValue(), operator);
                }
              }
              if (getStatisticField() == null)
              {
                number = getHost().getTotalRecords(getObject(), newcondition);
              }
              else
              {
                // Rebuilt for each cell; the time version builds the SUM expression once before
                // its loops.
                String statisticfield = "SUM(" + getStatisticField() + ")";
                number = DataUtility.StringToDouble(getHost().getDedicatedValue(getObject(), statisticfield, null, newcondition));
              }
              stats[i][j] = new Statistic();
              stats[i][j].setName(groupvalues[i].getValue());
              if (groupvalues[i].getName() == null)
              {
                stats[i][j].setDisplay("");
              }
              else
              {
                // The localized string for the value wins unless the lookup returns null or echoes
                // the raw value, in which case the group's own name is shown.
                String show = getLocaleString(getGroupbyField(), groupvalues[i].getValue());
                if ((show == null) || (show.equals(groupvalues[i].getValue()))) {
                  show = groupvalues[i].getName();
                }
                stats[i][j].setDisplay(show);
              }
              stats[i][j].setTotal(DataUtility.DoubleToString(number, getStatisticFormat()));
              report += number;
              group[j] += number;
              total += number;
              if ((isReportPercent()) && (gross != null)) {
                gross[i][(j / 2)] = number;
              }
            }
          }
          if ((isReportTotal()) && (stats[i].length > count) && (reportvalues != null) && (reportvalues.length > 0))
          {
            stats[i][count] = new Statistic();
            stats[i][count].setName("reportTotal" + i);
            stats[i][count].setDisplay(getLocaleObjectString("message.statistic.reportTotal"));
            stats[i][count].setTotal(DataUtility.DoubleToString(report, getStatisticFormat()));
          }
        }
      }
      // Unlike the time path, percent cells here take the group's display text with "%" appended,
      // or just "%" when the group has no name.
      if ((isReportPercent()) && (gross != null)) {
        for (int i = 0; i < groupvalues.length; i++) {
          for (int j = 0; j < count; j += 2)
          {
            stats[i][(j + 1)] = new Statistic();
            stats[i][(j + 1)].setName(groupvalues[i].getValue());
            if (groupvalues[i].getName() == null) {
              stats[i][(j + 1)].setDisplay("%");
            } else {
              String show = getLocaleString(getGroupbyField(), groupvalues[i].getValue());
              if ((show == null) || (show.equals(groupvalues[i].getValue()))) {
                show = groupvalues[i].getName();
              }
              stats[i][(j + 1)].setDisplay(show + "%");
            }
            double value = gross[i][(j / 2)] / group[j];
            stats[i][(j + 1)].setTotal(DataUtility.DoubleToString(value, getPercentFormat()));
          }
        }
      }
      // Group-total labels name the summed property in parentheses when a statistic field is set,
      // for example "<total label>(<field name>)".
      if ((isGroupTotal()) && (stats.length > groupvalues.length))
      {
        for (int j = 0; j < count; j++) {
          if ((isReportPercent()) && (j % 2 != 0))
          {
            stats[groupvalues.length][j] = new Statistic();
            stats[groupvalues.length][j].setName("groupPercent" + j);
            stats[groupvalues.length][j].setDisplay(getLocaleObjectString("message.statistic.groupPercent"));
            stats[groupvalues.length][j].setTotal(DataUtility.DoubleToString(1.0D, getPercentFormat()));
          }
          else
          {
            stats[groupvalues.length][j] = new Statistic();
            stats[groupvalues.length][j].setName("groupTotal" + j);
            String show = getLocaleObjectString("message.statistic.groupTotal");
            String sfield = getStatisticField();
            if (sfield != null)
            {
              Property property = getObject().getProperty(sfield);
              if (property != null) {
                show = show + "(" + property.getLocaleName(getLocaleManager()) + ")";
              }
            }
            stats[groupvalues.length][j].setDisplay(show);
            stats[groupvalues.length][j].setTotal(DataUtility.DoubleToString(group[j], getStatisticFormat()));
          }
        }
        if ((isReportTotal()) && (stats[0].length > count) && (reportvalues != null) && (reportvalues.length > 0))
        {
          stats[groupvalues.length][count] = new Statistic();
          stats[groupvalues.length][count].setName("Total");
          stats[groupvalues.length][count].setDisplay(getLocaleObjectString("message.statistic.sumTotal"));
          stats[groupvalues.length][count].setTotal(DataUtility.DoubleToString(total, getStatisticFormat()));
        }
      }
      return stats;
    }
    return stats;
  }
  
  /**
   * Passes no property, time mode or calendar, so only the plain or operator form of the condition
   * is produced.
   */
  public Condition getGroupCondition(String groupvalue)
  {
    return getGroupCondition(null, 0, null, groupvalue);
  }
  
  /**
   * Returns null for a null group value. For int or long date fields it adds an inclusive bucket
   * range (codes 2 and -2 around GetMinTime/GetMaxTime); for other int or long fields it adds the
   * value with the given operator; otherwise a plain condition (operator 0) or the operator form.
   */
  public Condition getGroupCondition(Property property, int timemode, Calendar cal, String groupvalue, int operator)
  {
    Condition condition = null;
    if (groupvalue != null)
    {
      condition = getCondition().getCopy();
      boolean equaled = false;
      if ((property != null) && (property.getVariable() != null) && ((property.getVariable().equals("int")) || (property.getVariable().equals("long"))))
      {
        if (((property.getParse() != null) && (property.getParse().equals("datetime"))) || ((property.getParse() != null) && (property.getParse().equals("date"))))
        {
          if (cal == null)
          {
            // Without a Calendar the value is split on '-' into year, month and day; the month is
            // reduced by one because Calendar months start at 0. Parts that are absent keep the
            // current date's values, which year-wide bounds ignore.
            cal = Calendar.getInstance();
            if ((groupvalue != null) && (groupvalue.length() > 0))
            {
              String[] value = DataUtility.StringToArray(groupvalue, "-");
              if ((value != null) && (value.length > 0) && (value.length >= 1))
              {
                cal.set(1, DataUtility.StringToInt(value[0]));
                if (value.length >= 2)
                {
                  cal.set(2, DataUtility.StringToInt(value[1]) - 1);
                  if (value.length >= 3) {
                    cal.set(5, DataUtility.StringToInt(value[2]));
                  }
                }
              }
            }
          }
          // Both bounds come from the same Calendar instant, so the range covers exactly the
          // bucket containing it for the given time mode.
          long mint = GetMinTime(cal.getTimeInMillis(), timemode);
          condition.add(getGroupbyField(), mint + "", 2);
          long maxt = GetMaxTime(cal.getTimeInMillis(), timemode);
          condition.add(getGroupbyField(), maxt + "", -2);
          equaled = true;
        }
        else
        {
          condition.add(getGroupbyField(), groupvalue, operator);
          equaled = true;
        }
      }
      // Property null or not stored as int/long reaches here; operator 0 uses the two-argument add
      // so the default comparison applies.
      if (!equaled) {
        if (operator == 0) {
          condition.add(getGroupbyField(), groupvalue);
        } else {
          condition.add(getGroupbyField(), groupvalue, operator);
        }
      }
    }
    return condition;
  }
  
  public Condition getGroupCondition(Property property, int timemode, Calendar cal, String groupvalue)
  {
    return getGroupCondition(property, timemode, cal, groupvalue, 0);
  }
  
  /**
   * Rebuilds the title from locale strings each call and overwrites the title field, so a title
   * read in initial() is replaced whenever a chart is created.
   */
  public String getStatisticTitle()
  {
    StringBuffer sb = new StringBuffer();
    Property property = getObject().getProperty(getGroupbyField());
    if (property != null)
    {
      sb.append(getLocaleObjectString("message.by"));
      sb.append(property.getLocaleName(getLocaleManager()));
    }
    sb.append(getLocaleObjectString("message.statistic"));
    sb.append(getLocaleObjectString("name"));
    this.title = sb.toString();
    return this.title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public TimeGroup getTimeGroup()
  {
    return this.timeGroup;
  }
  
  public void setTimeGroup(TimeGroup timeGroup)
  {
    this.timeGroup = timeGroup;
  }
  
  public long getTimeStart()
  {
    return this.timeStart;
  }
  
  public void setTimeStart(long timeStart)
  {
    this.timeStart = timeStart;
  }
  
  public long getTimeEnd()
  {
    return this.timeEnd;
  }
  
  public void setTimeEnd(long timeEnd)
  {
    this.timeEnd = timeEnd;
  }
  
  /**
   * A missing or non-positive size is replaced by 20 and stored back, so later calls skip the
   * check.
   */
  public int getTitleFontSize()
  {
    if (this.titleFontSize <= 0) {
      this.titleFontSize = 20;
    }
    return this.titleFontSize;
  }
  
  public int getNormalFontSize()
  {
    if (this.normalFontSize <= 0) {
      this.normalFontSize = 16;
    }
    return this.normalFontSize;
  }
  
  public String getReportField()
  {
    return this.reportField;
  }
  
  public void setReportField(String reportField)
  {
    this.reportField = reportField;
  }
  
  public String[] getReportFields()
  {
    return this.reportFields;
  }
  
  public void setReportFields(String[] reportFields)
  {
    this.reportFields = reportFields;
  }
  
  /**
   * Returns the cached names or, in horizontal-title mode, a vertically laid out copy; isprint
   * chooses line breaks instead of HTML.
   */
  public String[] getColumnNames(boolean isprint)
  {
    String[] columns = getOriginalColumnNames();
    if (isTitleHorizontal()) {
      columns = toHorizontalColumnNames(columns, isprint);
    }
    return columns;
  }
  
  /**
   * Column 0 is the group label and the rest are getReportNames(); the array is cached, so later
   * changes to report settings do not reach it.
   */
  public String[] getOriginalColumnNames()
  {
    if (this.columnNames == null)
    {
      String[] values = getReportNames();
      int count = 1;
      if ((values != null) && (values.length > 0)) {
        count += values.length;
      }
      this.columnNames = new String[count];
      this.columnNames[0] = getGroupLabel();
      for (int i = 1; i < this.columnNames.length; i++) {
        this.columnNames[i] = values[(i - 1)];
      }
    }
    return this.columnNames;
  }
  
  /**
   * Produces one header per grid column. Example with two report values, percent mode and report
   * total: size = 2*2+1 = 5, giving value1, value1(%), value2, value2(%) and then the count label
   * for the total column.
   */
  public String[] getReportNames()
  {
    String[] names = null;
    ValueStructure[] reportValues = getReportby();
    int size = 1;
    if ((reportValues != null) && (reportValues.length > 0)) {
      size = reportValues.length;
    }
    if (isReportPercent()) {
      size *= 2;
    }
    // The total column is counted only when report values exist, matching the grid allocation in
    // getStatistic.
    if ((isReportTotal()) && (getReportby() != null) && (getReportby().length > 0)) {
      size++;
    }
    names = new String[size];
    int count = 0;
    for (int i = 0; i < size; i++)
    {
      String display = null;
      // Slots past the report values, or the only slot when there are none, get the count label,
      // extended with the statistic field's name when one is set.
      if ((reportValues != null) && (count < reportValues.length))
      {
        display = getLocaleString(getReportField(), reportValues[count].getValue());
        if ((display == null) || (display.equals(reportValues[count].getValue()))) {
          display = reportValues[count].getName();
        }
      }
      else
      {
        display = getLocaleObjectString("message.statistic.count");
        String sfield = getStatisticField();
        if (sfield != null)
        {
          Property property = getObject().getProperty(sfield);
          if (property != null) {
            display = display + "(" + property.getLocaleName(getLocaleManager()) + ")";
          }
        }
      }
      // In percent mode a pair is written and i skips the second slot; only the final odd slot
      // (the total column) takes a single entry, so count tracks report values while i tracks
      // columns.
      if (isReportPercent())
      {
        if (i < size - 1)
        {
          names[(count * 2)] = display;
          names[(count * 2 + 1)] = (display + "(%)");
          i++;
        }
        else
        {
          names[i] = display;
        }
      }
      else
      {
        names[count] = display;
      }
      count++;
    }
    return names;
  }
  
  // Lays each column title out vertically, one character per line, padding the first column to the tallest title.
  public String[] toHorizontalColumnNames(String[] columnNames, boolean isprint)
  {
    String[] newNames = null;
    if ((columnNames != null) && (columnNames.length > 0))
    {
      newNames = new String[columnNames.length];
      int maxcount = 0;
      // Walking from the last column backwards means maxcount already holds the tallest title by
      // the time column 0 is reached, and only column 0 is padded to that height.
      for (int i = columnNames.length - 1; i >= 0; i--)
      {
        String name = columnNames[i];
        if (name == null) {
          name = "";
        }
        // Both ASCII and full-width parentheses become their vertical presentation forms so they
        // read correctly when stacked one per line.
        name = DataUtility.Replace(name, "(", "︵");
        name = DataUtility.Replace(name, "（", "︵");
        name = DataUtility.Replace(name, ")", "︶");
        name = DataUtility.Replace(name, "）", "︶");
        StringBuffer sb = new StringBuffer();
        if (!isprint) {
          sb.append("<html>");
        }
        int j = 0;
        for (; j < name.length(); j++)
        {
          String ss = name.substring(j, j + 1);
          sb.append(ss);
          if (isprint) {
            sb.append("\r\n");
          } else {
            sb.append("<BR>");
          }
        }
        if (j > maxcount) {
          maxcount = j;
        }
        // Example: titles "Ab" and "Cdef" give maxcount 4 after column 1, so column 0 gets two
        // extra breaks after its two characters.
        if ((i == 0) && (maxcount > j)) {
          for (int k = j; k < maxcount; k++) {
            if (isprint) {
              sb.append("\r\n");
            } else {
              sb.append("<BR>");
            }
          }
        }
        if (!isprint) {
          sb.append("</html>");
        }
        newNames[i] = sb.toString();
      }
    }
    return newNames;
  }
  
  public boolean isGroupTotal()
  {
    return this.groupTotal;
  }
  
  public void setGroupTotal(boolean groupTotal)
  {
    this.groupTotal = groupTotal;
  }
  
  /**
   * Also true whenever isStatistic() is true, regardless of the report_total parameter.
   */
  public boolean isReportTotal()
  {
    return this.reportTotal | isStatistic();
  }
  
  public void setReportTotal(boolean reportTotal)
  {
    this.reportTotal = reportTotal;
  }
  
  public boolean isTitleHorizontal()
  {
    return this.titleHorizontal;
  }
  
  public void setTitleHorizontal(boolean horizontal)
  {
    this.titleHorizontal = horizontal;
  }
  
  /**
   * Resets day, hour, minute and second to their minimums and returns the time; in month mode the
   * month is reset too, which gives the start of the calendar's year. Milliseconds are left
   * unchanged, and a passed Calendar is modified in place.
   */
  public long getDateStartOfNow(int timemode, Calendar calendar)
  {
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    if (timemode == TIMEMODE_MONTH) {
      calendar.set(2, calendar.getMinimum(2));
    }
    calendar.set(5, calendar.getMinimum(5));
    calendar.set(11, calendar.getMinimum(11));
    calendar.set(12, calendar.getMinimum(12));
    calendar.set(13, calendar.getMinimum(13));
    return calendar.getTimeInMillis();
  }
  
  /**
   * Moves the calendar to the end of its month (or, in month mode, of its year's last month) but
   * never past the host's current time; when clamped, the calendar itself is set to that current
   * time.
   */
  public long getDateEndOfNow(int timemode, Calendar calendar)
  {
    if (calendar == null) {
      calendar = Calendar.getInstance();
    }
    if (timemode == TIMEMODE_MONTH) {
      calendar.set(2, calendar.getMaximum(2));
    }
    calendar.set(5, calendar.getActualMaximum(5));
    calendar.set(10, calendar.getMaximum(10));
    calendar.set(12, calendar.getMaximum(12));
    calendar.set(13, calendar.getMaximum(13));
    long end = calendar.getTimeInMillis();
    long now = getHost().currentTimeMillis();
    if (now < end)
    {
      end = now;
      calendar.setTimeInMillis(end);
    }
    return end;
  }
  
  public boolean isReportPercent()
  {
    return this.reportPercent;
  }
  
  public void setReportPercent(boolean reportPercent)
  {
    this.reportPercent = reportPercent;
  }
  
  public String getPercentFormat()
  {
    return this.percentFormat;
  }
  
  public void setPercentFormat(String percentFormat)
  {
    this.percentFormat = percentFormat;
  }
  
  protected File getReportFile()
  {
    return this.reportFile;
  }
  
  public void setReportFile(File reportFile)
  {
    this.reportFile = reportFile;
  }
  
  /**
   * Returns 0 for a non-positive time; otherwise the start of the year, month or day containing
   * it, with the zero-based Calendar month passed on to DataUtility. Modes other than year and
   * month are treated as day.
   */
  public static long GetMinTime(long time, int timemode)
  {
    long mintime = 0L;
    if (time <= 0L) {
      return mintime;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    if (timemode == TIMEMODE_YEAR) {
      mintime = DataUtility.GetMinTimeInMillis(cal.get(1));
    } else if (timemode == TIMEMODE_MONTH) {
      mintime = DataUtility.GetMinTimeInMillis(cal.get(1), cal.get(2));
    } else {
      mintime = DataUtility.GetMinTimeInMillis(cal.get(1), cal.get(2), cal.get(5));
    }
    return mintime;
  }
  
  /**
   * Mirror of GetMinTime that returns the end of the same bucket, again 0 for non-positive input.
   */
  public static long GetMaxTime(long time, int timemode)
  {
    long mintime = 0L;
    if (time <= 0L) {
      return mintime;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    if (timemode == TIMEMODE_YEAR) {
      mintime = DataUtility.GetMaxTimeInMillis(cal.get(1));
    } else if (timemode == TIMEMODE_MONTH) {
      mintime = DataUtility.GetMaxTimeInMillis(cal.get(1), cal.get(2));
    } else {
      mintime = DataUtility.GetMaxTimeInMillis(cal.get(1), cal.get(2), cal.get(5));
    }
    return mintime;
  }
  
  /**
   * Returns null for a chart type not handled here; each chart pulls its dataset from the cached
   * grid via getStatistic().
   */
  public JFreeChart createChart()
  {
    JFreeChart chart = null;
    if (getChartType() == CHARTTYPE_BAR) {
      chart = createBarChart(getDefaultCategoryDataset());
    } else if (getChartType() == CHARTTYPE_LINE) {
      chart = createLineChart(getDefaultCategoryDataset());
    } else if (getChartType() == CHARTTYPE_RING) {
      chart = createRingChart(getPieDataset());
    } else if (getChartType() == CHARTTYPE_PIE) {
      chart = createPieChart(getPieDataset());
    }
    return chart;
  }
  
  public JFreeChart createBarChart(CategoryDataset dataset)
  {
    PlotOrientation oriental;
    if (getOriental() == ORIENTAL_HORIZONTAL) {
      oriental = PlotOrientation.HORIZONTAL;
    } else {
      oriental = PlotOrientation.VERTICAL;
    }
    // Category charts use the group label for the domain axis, with legend and tooltips on and
    // URLs off.
    JFreeChart chart = ChartFactory.createBarChart(getStatisticTitle(), getGroupLabel(), getValueLabel(), dataset, oriental, true, true, false);
    
    Plot plot = chart.getPlot();
    plot.setNoDataMessage(getLocaleObjectString("message.statistic.nodata"));
    
    return chart;
  }
  
  public JFreeChart createLineChart(CategoryDataset dataset)
  {
    PlotOrientation oriental;
    if (getOriental() == ORIENTAL_HORIZONTAL) {
      oriental = PlotOrientation.HORIZONTAL;
    } else {
      oriental = PlotOrientation.VERTICAL;
    }
    JFreeChart chart = ChartFactory.createLineChart(getStatisticTitle(), getGroupLabel(), getValueLabel(), dataset, oriental, true, true, false);
    
    Plot plot = chart.getPlot();
    plot.setNoDataMessage(getLocaleObjectString("message.statistic.nodata"));
    
    return chart;
  }
  
  public JFreeChart createRingChart(PieDataset dataset)
  {
    JFreeChart chart = ChartFactory.createRingChart(getStatisticTitle(), dataset, true, true, false);
    PiePlot plot = (PiePlot)chart.getPlot();
    plot.setSectionOutlinesVisible(false);
    plot.setNoDataMessage(getLocaleObjectString("message.statistic.nodata"));
    plot.setCircular(false);
    // Pie labels show section key, value and percentage, in that order.
    plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {1} ({2})"));
    plot.setLabelGap(0.02D);
    return chart;
  }
  
  public JFreeChart createPieChart(PieDataset dataset)
  {
    JFreeChart chart = ChartFactory.createPieChart(getStatisticTitle(), dataset, true, true, false);
    PiePlot plot = (PiePlot)chart.getPlot();
    plot.setSectionOutlinesVisible(false);
    plot.setNoDataMessage(getLocaleObjectString("message.statistic.nodata"));
    plot.setCircular(false);
    plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {1} ({2})"));
    plot.setLabelGap(0.02D);
    return chart;
  }
  
  /**
   * Needs at least two rows; each row contributes its first cell's display as key and its last
   * cell's total as value, which is the report-total column when present. The group-total row is
   * included like any other row, and DefaultPieDataset replaces the value of a repeated key.
   */
  protected DefaultPieDataset getPieDataset()
  {
    DefaultPieDataset dataset = null;
    Statistic[][] stats = getStatistic();
    if ((stats != null) && (stats.length > 1))
    {
      dataset = new DefaultPieDataset();
      for (int i = 0; i < stats.length; i++) {
        // Rows whose first or last cell is null, such as rows whose condition was null, are
        // skipped.
        if ((stats[i] != null) && (stats[i].length > 0) && (stats[i][0] != null) && (stats[i][(stats[i].length - 1)] != null)) {
          dataset.setValue(stats[i][0].getDisplay(), DataUtility.StringToNumber(stats[i][(stats[i].length - 1)].getTotal(), getStatisticFormat()));
        }
      }
    }
    return dataset;
  }
  
  protected DefaultCategoryDataset getDefaultCategoryDataset()
  {
    DefaultCategoryDataset dataset = null;
    Statistic[][] stats = getStatistic();
    String[] rowNames = getReportNames();
    if ((stats != null) && (stats.length > 0) && (rowNames != null) && (rowNames.length > 0))
    {
      dataset = new DefaultCategoryDataset();
      for (int i = 0; i < stats.length; i++) {
        if ((stats[i] != null) && (stats[i].length > 0))
        {
          // The last cell of any row with more than one cell is left out. Column j is keyed by
          // report name j as series and the row's display as category, so both arrays must share
          // the same column order.
          int length = stats[i].length;
          if (stats[i].length > 1) {
            length--;
          }
          for (int j = 0; j < length; j++) {
            if ((stats[i][j] != null) && (rowNames[j] != null))
            {
              Number value = DataUtility.StringToNumber(stats[i][j].getTotal(), getStatisticFormat());
              String row = rowNames[j];
              String col = stats[i][j].getDisplay();
              dataset.addValue(value, row, col);
            }
          }
        }
      }
    }
    return dataset;
  }
  
  /**
   * Without a LocaleManager the attribute itself is returned, which callers treat as "no
   * translation" and replace with the value's own name.
   */
  protected String getLocaleString(String key, String attribute)
  {
    LocaleManager lm = getLocaleManager();
    String s;
    if (lm != null) {
      s = lm.getProgramString(key, attribute);
    } else {
      s = attribute;
    }
    return s;
  }
  
  protected int _getRight()
  {
    return 0;
  }
  
  public String getObjectName()
  {
    return null;
  }
  
  public ObjectStructure getStructure(StringHash info)
  {
    return null;
  }
}
