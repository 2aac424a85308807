/*
 * Holds constants for report printing: the parameter keys a report request uses for fields,
 * totals, titles, font and print sizes and the time range, plus time mode codes, default font
 * sizes, the template file suffix, row height and the page number key.
 */
package net.milalin.object;

public class PrintList
{
    public static final String PARA_REPORTFIELD = "report_field";
    public static final String PARA_REPORTTOTAL = "report_total";
    public static final String PARA_REPORTXML = "report_xml";
    public static final String PARA_GROUPTOTAL = "group_total";
    public static final String PARA_REPORTPERCENT = "report_percent";
    public static final String PARA_TITLEHORIZONTIAL = "title_horizontal";
    public static final String PARA_TITLE = "title";
    public static final String PARA_TITLEFONTSIZE = "title_font_size";
    public static final String PARA_NORMALFONTSIZE = "normal_font_size";
    public static final String PARA_PRINT_WIDTH = "print_width";
    public static final String PARA_PRINT_TITLE_SIZE = "print_title_size";
    public static final String PARA_PRINT_HEADER_SIZE = "print_header_size";
    public static final String PARA_PRINT_FIELDNAME_SIZE = "print_fieldname_size";
    public static final String PARA_PRINT_FIELD_SIZE = "print_field_size";
    public static final String PARA_PRINT_HEADER = "print_header";
    public static final String PARA_PRINT_TITLE = "print_title";
    /**
     * These time mode values are public and not final, so any code can reassign them.
     */
    public static int TIMEMODE_YEAR = 40;
    public static int TIMEMODE_MONTH = 36;
    public static int TIMEMODE_DAY = 33;
    public static final String PARA_TIMESTART = "time_start";
    public static final String PARA_TIMEEND = "time_end";
    /**
     * Package-private, so visible only inside net.milalin.object.
     */
    final static int HEADER_FONTSIZE = 20;
    final static int REPORT_FONTSIZE = 16;
    /**
     * The array reference is final, but any caller can still replace its elements.
     */
    public static final String REPORT_TEMPLETE_SUFFIX[] = {
        "xml"
    };
    public static final int ROW_HEIGHT = 20;
    public static final String PAGE_NUMBER = "pageXofY";

}
