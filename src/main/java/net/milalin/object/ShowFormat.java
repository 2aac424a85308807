/*
 * Turns one stored field of a record into a display-ready Field for a Property of a TObject.
 * getRead reads the raw text from the record's StringHash and picks a rendering path from the
 * property's parse string and read format. Depending on that path it resolves references to other
 * objects, dictionary entries, catalog names, dates, durations, enum labels, scaled numbers,
 * addresses and file lengths, querying the Host through getObject, search and getInfo. The
 * LocaleManager is fetched from the Host once and cached for labels and locales. Static helpers
 * extract the target object named after a parse prefix, the verify methods rebuild enum lists
 * before rendering, and calculateValue evaluates a small guarded two-operand formula over record
 * fields.
 */
package net.milalin.object;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import net.milalin.classification.ObjectCatalog;
import net.milalin.database.Condition;
import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.MilaLin;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Holds the Host it was built with and a lazily cached LocaleManager; an instance is not tied to
 * any one object or property, so one ShowFormat can render many fields.
 */
public class ShowFormat {
    /**
     * Compared against Property.getVariable() to tell how the stored value is typed; several share
     * text with PARSE_ constants, e.g. "int" is both VAR_INT and PARSE_INT.
     */
    public final static String VAR_INT = "int";
    public final static String VAR_FLOAT = "float";
    public final static String VAR_DOUBLE = "double";
    public final static String VAR_STRING = "string";
    public final static String VAR_LONG = "long";
    public final static String VAR_BOOLEAN = "boolean";
    public final static String VAR_BLOB = "blob";

    /**
     * Compared against Property.getParse(); object, dictionary and catalog are used as prefixes
     * followed by a colon and a target name, while the rest are matched whole, ignoring case.
     */
    public final static String PARSE_DATETIME = "datetime";
    public final static String PARSE_DATETIME_NOW = "now";
    public final static String PARSE_DATE = "date";
    public final static String PARSE_TIME = "time";
    public final static String PARSE_ENUM = "enum";
    public final static String PARSE_OBJECT = "object";
    public final static String PARSE_DICTIONARY = "dictionary";
    public final static String PARSE_TAG = "tag";
    public final static String PARSE_CATALOG = "catalog";

    public final static String PARSE_LOCALE = "locale";
    public final static String PARSE_CHARSET = "characterEncoding";
    public final static String PARSE_LANGUAGE = "language";
    public final static String PARSE_TIMEZONE = "timezone";
    public final static String PARSE_COUNTRY = "country";
    public final static String PARSE_CURRENCY = "currency";

    public final static String PARSE_PASSWORD = "password";
    public final static String PARSE_OBJECTNAME = "objectName";

    public final static String PARSE_STRING = "string";
    public final static String PARSE_EMAIL = "email";
    public final static String PARSE_MOBILE = "mobile";
    public final static String PARSE_IDENTIFY_CARD = "identifyCard";

    public final static String PARSE_INT = "int";
    public final static String PARSE_LONG = "long";
    public final static String PARSE_BOOLEAN = "boolean";
    public final static String PARSE_FLOAT = "float";
    public final static String PARSE_DOUBLE = "double";

    public final static String PARSE_BLOB = "blob";
    public final static String PARSE_INETADDR = "inetaddress";
    public final static String PARSE_MAC = "mac";
    public final static String PARSE_URL = "url";

    public final static String PARSE_FILELENGTH = "filelength";
    public final static String PARSE_MONEY = "money";

    /**
     * Compared against the property's read format; within getRead only option, multiple, single
     * and a "textarea" prefix change the result.
     */
    public final static String FORMAT_MULTIPLE = "multiple";
    public final static String FORMAT_SINGLE = "single";
    public final static String FORMAT_OPTION = "option";
    public final static String FORMAT_BLANKOPTION = "blankoption";
    public final static String FORMAT_DOWNLOAD = "download";
    public final static String FORMAT_SELECT = "select";
    public final static String FORMAT_TEXTAREA = "textarea";
    public final static String FORMAT_CONFINE = "confine";

    /**
     * Source of objects, searches, the current user and the LocaleManager; getRead returns null
     * while it is null.
     */
    Host host;
    /**
     * Filled on the first successful fetch in getLocaleManager; setHost leaves an already cached
     * value in place.
     */
    LocaleManager localeManager;

    public ShowFormat(Host host) {
        setHost(host);
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * While the Host is null or hands back null, each call tries again and returns null; once a
     * manager is obtained it is kept for all later calls.
     */
    public LocaleManager getLocaleManager() {
        if (localeManager == null) {
            Host host = getHost();
            if (host != null) {
                localeManager = host.getLocaleManager();
            }
        }
        return localeManager;
    }

    /**
     * Builds the Field for one property of one record, or returns null when an argument, the Host
     * or the LocaleManager is missing. The field starts as a text field whose value and show both
     * equal the raw text, and the matching branch below overrides the format code and show text.
     * The detail flag adds the not-null flag and full option lists, and in the dictionary branch
     * loads every entry instead of a single one.
     */
    public Field getRead(TObject tobject, Property property, StringHash info, boolean detail) {
        if (tobject == null || property == null || info == null) {
            return null;
        }
        Host host = getHost();
        if (host == null) {
            return null;
        }
        LocaleManager lm = getLocaleManager();
        if (lm == null) {
            return null;
        }
        // The record is keyed by property.getValue(); a missing entry or the literal text "null"
        // both become an empty string, so later branches never see a null value.
        String value = info.get(property.getValue());
        if (value == null || value.equals("null")) {
            value = "";
        }
        // A property without a parse string is handled as a plain string and falls through to the
        // final else-branch.
        String parse = property.getParse();
        if (parse == null) {
            parse = PARSE_STRING;
        }
        String format = property.getReadFormat();
        if (format == null) {
            format = "";
        }
        Field field = new Field();
        field.setName(property.getName());
        field.setDisplay(property.getLocaleName(lm));
        field.setFormat(Field.FORMAT_TEXTFIELD);
        field.setValue(value);
        field.setShow(value);

        // References need text after "object:", e.g. "object:Company" targets "Company"; a bare
        // "object:" fails the length test and is handled by the later branches. The show text
        // starts empty, so an unresolved reference shows nothing rather than the raw key.
        if (parse.indexOf(PARSE_OBJECT + ":") == 0 && parse.length() > PARSE_OBJECT.length() + 1) {
            String show = "";
            field.setFormat(128);
            String obname = GetParseObject(tobject, parse, info);
            if (obname != null) {
                TObject parseObject = host.getObject(obname);
                if (parseObject != null) {
                    String variable = property.getVariable();
                    // For string variables the value may hold several comma-separated keys, e.g.
                    // "3,7"; each is resolved on its own and the names are joined by commas.
                    if (variable != null && variable.equals(VAR_STRING)) {
                        String[] array = DataUtility.StringToArray(value, ",");
                        if (array != null && array.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            boolean delim = false;
                            String codeField = parseObject.getCodeIdentity();
                            for (String v : array) {
                                StringHash parseInfo = null;
                                // With a code field, each key is matched on that field, narrowed
                                // by the property's extra parse condition and, when both objects
                                // declare a non-empty owner field, by this record's owner value;
                                // without one, the key is read as a numeric id and 0 is skipped.
                                if (codeField != null && !codeField.isEmpty()) {
                                    Condition condition = new Condition();

                                    condition.add(codeField, v);

                                    String parseCondition = property.getParseCondition();

                                    if (parseCondition != null) {
                                        condition.addCommand(parseCondition);
                                    }
                                    String ownerField = tobject.getOwnerIdentity();
                                    String parseOwnerField = parseObject.getOwnerIdentity();
                                    if (ownerField != null && !ownerField.isEmpty()
                                            && parseOwnerField != null && !parseOwnerField.isEmpty()) {
                                        condition.add(parseOwnerField, info.get(ownerField));
                                    }
                                    // Only the first match is used, so the search is capped at one
                                    // row.
                                    condition.setCount(1);
                                    Object[] obs = host.search(parseObject, condition);
                                    if (obs != null && obs.length > 0 && obs[0] != null) {
                                        parseInfo = (StringHash) obs[0];
                                    }
                                } else {
                                    long lv = DataUtility.StringToLong(v);
                                    if (lv != 0) {
                                        parseInfo = host.getInfo(parseObject, lv);
                                    }
                                }
                                String name = null;
                                // This lookup only decides whether the key exists; the name itself
                                // comes from getParseObjectShowName, which answers from the cache
                                // or searches again.
                                if (parseInfo != null) {
                                    name = getParseObjectShowName(host, tobject, property, info, v, parseObject);
                                }
                                if (name == null) {
                                    name = "";
                                }
                                // The separator is written even when the name is empty, so
                                // unresolved keys keep their position, e.g. "3,99,7" with 99
                                // unknown gives "A,,B".
                                if (delim) {
                                    sb.append(",");
                                } else {
                                    delim = true;
                                }
                                sb.append(name);
                            }
                            show = sb.toString();
                        }
                    } else {
                        // Any other variable type is treated as one key for the whole value.
                        String name = getParseObjectShowName(host, tobject, property, info, value, parseObject);
                        if (name != null) {
                            show = name;
                        }
                    }
                }
            }
            field.setShow(show);
        } else if (parse.startsWith(PARSE_DICTIONARY + ":")) {
            String show = value;

            String obname = GetParseObject(tobject, parse, info);
            if (obname != null) {
                TObject dicObject = host.getObject("ObjectDictionary");
                Locale locale = getLocaleManager().getLocale();
                if (dicObject != null && locale != null) {
                    // Detail mode loads all entries for the field, ordered by dictionary_property,
                    // to fill the select lists and picks the show text from them; otherwise one
                    // row is fetched for just the current value, and an empty value skips the
                    // query.
                    if (detail) {
                        Condition condition = new Condition();
                        condition.add("dictionary_targetObject", obname);
                        condition.add("dictionary_targetFields", property.getName());
                        condition.add("dictionary_language", locale.toString());
                        condition.setSelect("dictionary_property" + "," + "dictionary_name");
                        condition.setOrder("dictionary_property");
                        Object[] obs = host.search(dicObject, condition);
                        if (obs != null && obs.length > 0) {
                            int length = obs.length;
                            String[] selects = new String[length];
                            String[] shows = new String[length];
                            for (int i = 0; i < length; i++) {
                                if (obs[i] != null) {
                                    selects[i] = ((StringHash) obs[i]).get("dictionary_property");
                                    shows[i] = ((StringHash) obs[i]).get("dictionary_name");
                                    // E.g. value "2" with rows ("1","Low") and ("2","High") shows
                                    // "High"; a null row leaves null at its index in both arrays.
                                    if (!value.isEmpty() && value.equals(selects[i])) {
                                        show = shows[i];
                                    }
                                }
                            }
                            field.setSelects(selects);
                            field.setShows(shows);
                        }
                    } else {
                        if (!value.isEmpty()) {
                            Condition condition = new Condition();
                            condition.add("dictionary_targetObject", obname);
                            condition.add("dictionary_targetFields", property.getName());
                            condition.add("dictionary_property", value);
                            condition.add("dictionary_language", locale.toString());
                            condition.setSelect("dictionary_name");
                            condition.setCount(1);
                            Object[] obs = host.search(dicObject, condition);
                            if (obs != null && obs.length > 0 && obs[0] != null) {
                                show = ((StringHash) obs[0]).get("dictionary_name");
                            }
                        }
                    }
                    // The format code changes only when the dictionary object and locale were
                    // found; otherwise the text-field format set above remains.
                    if (format.equals(FORMAT_OPTION)) {
                        field.setFormat(18);
                    } else {
                        field.setFormat(16);
                    }
                }
            }
            field.setShow(show);
        } else if (parse.startsWith("catalog:")) {
            // Each comma-separated code is turned into a name by ObjectCatalog.GetCatalogName
            // within an owner id read from this record through the ObjectCatalog object's owner
            // field; ownerId stays 0 when that object has no owner field.
            String show = value;
            String obname = GetParseObject(tobject, parse, info);
            if (obname != null && !obname.isEmpty()) {
                TObject catalogObject = host.getObject("ObjectCatalog");
                if (catalogObject != null) {
                    long ownerId = 0;
                    String ownerIdentity = catalogObject.getOwnerIdentity();
                    if (ownerIdentity != null && !ownerIdentity.isEmpty()) {
                        ownerId = DataUtility.StringToLong(info.get(ownerIdentity));
                    }

                    String[] array = DataUtility.StringToArray(value, ",");
                    if (array != null && array.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        boolean delim = false;
                        for (String v : array) {
                            // The comma is written before the code is checked, so empty or
                            // unresolved codes keep their slot, e.g. "a,,b" gives the name of a,
                            // two commas, then the name of b.
                            if (delim) {
                                sb.append(",");
                            } else {
                                delim = true;
                            }
                            if (v != null && !v.isEmpty()) {
                                String s = ObjectCatalog.GetCatalogName(host, v, obname, ownerId);
                                if (s != null) {
                                    sb.append(s);
                                }
                            }
                        }
                        show = sb.toString();
                    }
                }
            }
            field.setShow(show);
        } else if (parse.equalsIgnoreCase(PARSE_DATETIME)) {
            // A read format of exactly "yyyy-MM-dd" selects code 9, any other code 8.
            if (format.equals("yyyy-MM-dd")) {
                field.setFormat(9);
            } else {
                field.setFormat(8);
            }
            String variable = property.getVariable();
            // Only long variables are converted: a nonzero number is formatted with the read
            // format, or "yyyy-MM-dd HH:mm:ss" when none is set, in the manager's locale; 0 or
            // empty shows nothing, and other variable types show the raw text.
            if (variable != null && variable.equals(VAR_LONG)) {
                if (value != null && !value.isEmpty()) {
                    long v = DataUtility.StringToLong(value);
                    if (v != 0) {
                        if (format.isEmpty()) {
                            format = "yyyy-MM-dd HH:mm:ss";
                        }
                        field.setShow(DataUtility.LongToDateString(v, format, lm.getLocale()));
                    } else {
                        field.setShow("");
                    }
                } else {
                    field.setShow("");
                }
            } else {
                field.setShow(value);
            }
        } else if (parse.equalsIgnoreCase(PARSE_DATE)) {
            // Mirrors the datetime branch with "yyyy-MM-dd" as the default pattern; here the full
            // date-time pattern is what switches the code to 8.
            if (format.equals("yyyy-MM-dd HH:mm:ss")) {
                field.setFormat(8);
            } else {
                field.setFormat(9);
            }
            String variable = property.getVariable();
            if (variable != null && variable.equals(VAR_LONG)) {
                if (value != null && !value.isEmpty()) {
                    long v = DataUtility.StringToLong(value);
                    if (v != 0) {
                        if (format.isEmpty()) {
                            format = "yyyy-MM-dd";
                        }
                        field.setShow(DataUtility.LongToDateString(v, format, lm.getLocale()));
                    } else {
                        field.setShow("");
                    }
                } else {
                    field.setShow("");
                }
            } else {
                field.setShow(value);
            }
        } else if (parse.equalsIgnoreCase(PARSE_TIME)) {
            // A long value is a count of seconds shown as a duration through getTimeLongShow;
            // unlike the date branches, 0 is still formatted, giving "0:00:00".
            field.setFormat(10);
            String variable = property.getVariable();
            if (variable != null && variable.equals(VAR_LONG)) {
                long v = DataUtility.StringToLong(value);
                if (format.isEmpty()) {
                    format = "HH:mm:ss";
                }
                field.setShow(getTimeLongShow(v, format));
            } else {
                field.setShow(value);
            }
        } else {
            // Remaining kinds dispatch on the parse string first and on the variable type second;
            // a null variable counts as string.
            String variable = property.getVariable();
            if (variable == null) {
                variable = VAR_STRING;
            }
            // Enum-like kinds render through the property's EnumValue list. Boolean, language and
            // country first rebuild that list with a verify method, and the returned property
            // replaces the local one for the rest of the call, including the detail block below.
            if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_BOOLEAN)
                    || parse.equalsIgnoreCase(PARSE_LANGUAGE) || parse.equalsIgnoreCase(PARSE_COUNTRY)) {
                if (parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
                    property = verifyBooleanProperty(property);
                } else if (parse.equalsIgnoreCase(PARSE_LANGUAGE)) {
                    property = verifyLanguageProperty(property);
                } else if (parse.equalsIgnoreCase(PARSE_COUNTRY)) {
                    property = verifyCountryProperty(property);
                }

                // An empty read format means a single choice; option and single differ only in the
                // format code they set.
                if (format.isEmpty()) {
                    format = FORMAT_SINGLE;
                }
                EnumValue[] enums = property.getEnums();
                if (format.equals(FORMAT_OPTION)) {
                    field.setFormat(18);
                    if (variable.equalsIgnoreCase(VAR_INT)) {
                        field.setShow(getSingleIntShow(enums, value, lm));
                    } else {
                        field.setShow(getSingleStringShow(enums, value, lm));
                    }
                } else if (format.equals(FORMAT_MULTIPLE)) {
                    field.setFormat(32);
                    if (variable.equalsIgnoreCase(VAR_INT)) {
                        field.setShow(getMultipleIntShow(enums, value, lm));
                    } else {
                        field.setShow(getMultipleStringShow(enums, value, lm));
                    }
                } else {
                    field.setFormat(16);
                    if (variable.equalsIgnoreCase(VAR_INT)) {
                        field.setShow(getSingleIntShow(enums, value, lm));
                    } else {
                        field.setShow(getSingleStringShow(enums, value, lm));
                    }
                }
            } else if (parse.equalsIgnoreCase(PARSE_MONEY)
                    || parse.equalsIgnoreCase(PARSE_FLOAT)
                    || parse.equalsIgnoreCase(PARSE_DOUBLE)) {
                // These kinds store an integer with implied decimals; the read format picks the
                // output pattern, with defaults of two, four and eight fraction digits for money,
                // float and double.
                if (format.isEmpty()) {
                    if (parse.equalsIgnoreCase(PARSE_MONEY)) {
                        format = ".00";
                    } else if (parse.equalsIgnoreCase(PARSE_FLOAT)) {
                        format = ".0000";
                    } else if (parse.equalsIgnoreCase(PARSE_DOUBLE)) {
                        format = ".00000000";
                    }
                }

                // number of implied decimal digits in the stored integer value
                int digit = format.length() - (format.indexOf(".") + 1);
                // Money always uses four stored decimals whatever its format; float and double
                // take the format's fraction digits but at least four and eight. E.g. float with
                // ".00" gives 3 - 1 = 2, raised to 4.
                if (parse.equalsIgnoreCase(PARSE_MONEY)) {
                    digit = 4;
                } else if (parse.equalsIgnoreCase(PARSE_FLOAT)) {
                    int min = ".0000".length() - (".0000".indexOf(".") + 1);
                    if (min > digit) {
                        digit = min;
                    }
                } else if (parse.equalsIgnoreCase(PARSE_DOUBLE)) {
                    int min = ".00000000".length() - (".00000000".indexOf(".") + 1);
                    if (min > digit) {
                        digit = min;
                    }
                }

                // With a point in the format the digits are split back into integer and fraction
                // text: money "-12345" with 4 digits becomes "-1.2345", and a short "5" is padded
                // to "0.0005". The result goes through FormatNumber with the pattern, and that
                // text becomes the value while its re-parsed double becomes the show.
                int loc = format.indexOf(".");
                if (loc >= 0) {
                    StringBuilder sb = new StringBuilder();
                    if (value.startsWith("-")) {
                        sb.append("-");
                        value = value.substring(1);
                    }
                    if (value.length() <= digit) {
                        sb.append("0.");
                        for (int i = 0; i < digit - value.length(); i++) {
                            sb.append("0");
                        }
                        sb.append(value);
                    } else {
                        sb.append(value.substring(0, value.length() - digit));
                        sb.append(".");
                        sb.append(value.substring(value.length() - digit));
                    }
                    double v = DataUtility.StringToDouble(sb.toString());
                    value = DataUtility.FormatNumber(v, format);
                    field.setValue(value);
                    field.setShow(DataUtility.DoubleToString(DataUtility.StringToDouble(value)));
                } else {
                    // Without a point the stored integer is divided by ten to the digit count,
                    // dropping the fraction; e.g. money "25000" gives 25000 / 10000 = 2, stored as
                    // a long value.
                    long v = DataUtility.StringToLong(value) / (long) Math.pow(10, digit);
                    field.setValue(v);
                    field.setShow(DataUtility.LongToString(v));
                }
            } else if (variable.equalsIgnoreCase(VAR_DOUBLE)
                    || variable.equalsIgnoreCase(VAR_FLOAT)) {
                // Plain double or float variables with other parse kinds have no implied decimals
                // and are formatted directly with the read format.
                field.setShow(DataUtility.DoubleToString(DataUtility.StringToDouble(value), format));
            } else if (variable.equalsIgnoreCase(VAR_LONG)
                    || variable.equalsIgnoreCase(VAR_INT)) {
                // An address stored as a positive long is converted to address text; 0 or a
                // negative number shows empty.
                if (parse.equalsIgnoreCase(PARSE_INETADDR)) {
                    field.setFormat(4);
                    String ip = "";
                    long v = DataUtility.StringToLong(value);
                    if (v > 0) {
                        ip = DataUtility.LongToIp(v);
                    }
                    field.setShow(ip);
                } else {
                    long v = DataUtility.StringToLong(value);
                    // File lengths use the property's own format rather than the read format, and
                    // show empty for 0 or less.
                    if (parse.equalsIgnoreCase(PARSE_FILELENGTH)) {
                        if (v > 0) {
                            field.setShow(DataUtility.LongToFileLength(v, property.getFormat()));
                        } else {
                            field.setShow("");
                        }
                    } else {
                        field.setShow(DataUtility.LongToString(v));
                    }
                }
            } else if (parse.equalsIgnoreCase(PARSE_PASSWORD)) {
                // The raw value is kept as both value and show; only the format code changes.
                field.setFormat(1);
                field.setValue(value);
                field.setShow(value);
            } else if (format.startsWith("textarea")) {
                // Remaining string-typed kinds keep the raw text; a read format starting with
                // "textarea" only switches the format code.
                field.setFormat(11);
            }
        }
        // Runs after the branches above, so for boolean, language and country the enums rebuilt by
        // a verify method are the ones listed.
        if (detail) {
            field.setNotNull(property.getNotnull());
            if (parse.equalsIgnoreCase(PARSE_ENUM)
                    || parse.equalsIgnoreCase(PARSE_BOOLEAN)
                    || parse.equalsIgnoreCase(PARSE_LANGUAGE)
                    || parse.equalsIgnoreCase(PARSE_COUNTRY)) {

                EnumValue[] evs = property.getEnums();
                if (evs != null && evs.length > 0) {
                    int length = evs.length;
                    String[] selects = new String[length];
                    String[] shows = new String[length];
                    String variable = property.getVariable();
                    if (variable == null) {
                        variable = VAR_STRING;
                    }
                    // Int and long selects are rewritten from their parsed number so they read as
                    // plain decimal text; a null enum entry leaves null at its index in both
                    // arrays.
                    for (int i = 0; i < length; i++) {
                        if (evs[i] != null) {
                            if (variable.equalsIgnoreCase(VAR_INT)) {
                                int v = DataUtility.StringToInt(evs[i].getValue());
                                selects[i] = v + "";
                            } else if (variable.equalsIgnoreCase(VAR_LONG)) {
                                long v = DataUtility.StringToLong(evs[i].getValue());
                                selects[i] = v + "";
                            } else {
                                selects[i] = evs[i].getValue();
                            }
                            shows[i] = evs[i].getDisplayValue(lm);
                        }
                    }
                    field.setSelects(selects);
                    field.setShows(shows);
                }
            }
        }
        return field;
    }

    /**
     * Resolves one key to the target object's name field, or null when nothing matches. The
     * MilaLin cache, keyed by the target's name, is tried first, and a name found by search or id
     * lookup is stored back. With a code field the key is matched on that field and scoped by
     * owner; otherwise it is a numeric id and 0 gives null.
     */
    private String getParseObjectShowName(Host host, TObject tobject, Property property, StringHash info, String value, TObject parseObject) {
        String name = null;
        MilaLin milalin = host.getMilaLin();

        String codeField = parseObject.getCodeIdentity();
        if (codeField != null && !codeField.isEmpty()) {
            String key = value;

            // The cache key carries the owner so equal codes under different owners stay apart,
            // e.g. code "A1" with owner 42 is cached as "A1-42". This test only checks the owner
            // fields for null, whereas getRead also requires them to be non-empty.
            if (tobject.getOwnerIdentity() != null && parseObject.getOwnerIdentity() != null) {
                key = value + "-" + DataUtility.StringToLong(info.get(tobject
                        .getOwnerIdentity()));
            }
            if (milalin != null) {
                name = milalin.getCacheValue(parseObject.getName(), key);
            }

            if (name == null) {
                Condition condition = new Condition();

                condition.add(codeField, value);

                if (tobject.getOwnerIdentity() != null && parseObject.getOwnerIdentity() != null) {
                    condition.add(parseObject.getOwnerIdentity(), info.get(tobject
                            .getOwnerIdentity()));
                }
                String parseCondition = property.getParseCondition();

                if (parseCondition != null) {
                    condition.addCommand(parseCondition);
                }
                condition.setCount(1);
                StringHash parseInfo = null;
                Object[] obs = host.search(parseObject, condition);
                if (obs != null && obs.length > 0 && obs[0] != null) {
                    parseInfo = (StringHash) obs[0];
                }
                if (parseInfo != null) {
                    name = parseInfo.get(parseObject.getNameIdentity());
                }

                // Names that were not found are not cached, so an unknown key is searched again on
                // every call.
                if (milalin != null && name != null) {
                    milalin.addCacheValue(parseObject.getName(), key, name);
                }
            }
        } else {
            if (milalin != null) {
                name = milalin.getCacheValue(parseObject.getName(), value);
            }
            if (name == null) {
                long id = DataUtility.StringToLong(value);
                if (id != 0) {
                    StringHash parseInfo = host.getInfo(parseObject, id);
                    if (parseInfo != null) {
                        name = parseInfo.get(parseObject.getNameIdentity());
                    }
                }

                if (milalin != null && name != null) {
                    milalin.addCacheValue(parseObject.getName(), value, name);
                }
            }
        }
        return name;
    }

    /**
     * Formats a count of seconds as a duration; any format other than "HH:mm:ss", including null,
     * becomes "dd HH:mm:ss". E.g. 93784 seconds gives "26:03:04" in the first form, with hours not
     * wrapped at 24, and "1 02:03:04" in the second, with the day count unpadded.
     */
    private String getTimeLongShow(long value, String format) {
        if (format == null) {
            format = "dd HH:mm:ss";
        }
        if (!format.equals("HH:mm:ss")) {
            format = "dd HH:mm:ss";
        }

        StringBuilder sb = new StringBuilder();
        int second = (int) (value % 60);
        value = value / 60;
        int minute = (int) (value % 60);
        value = value / 60;
        if (format.equals("HH:mm:ss")) {
            sb.append(value).append(":");
            if (minute < 10) {
                sb.append("0");
            }
            sb.append(minute).append(":");
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second);
        } else {
            int hour = (int) (value % 24);
            value = value / 24;
            sb.append(value).append(" ");
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour).append(":");
            if (minute < 10) {
                sb.append("0");
            }
            sb.append(minute).append(":");
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second);
        }

        return sb.toString();
    }

    /**
     * Returns the label of the enum whose value equals the parsed number, otherwise a nearby one.
     * The first non-matching enum fixes whether the pick comes from below or above the value, and
     * after that the closest on that side wins: enums 0,10,20 with value 15 give the label of 10,
     * while 20,10,0 give 20. Null only when the array is null or all its entries are null.
     */
    private String getSingleIntShow(EnumValue[] enums, String value, LocaleManager lm) {
        if (enums == null) {
            return null;
        }
        int v = DataUtility.StringToInt(value);
        int nearIndex = -1;
        int nearValue = -1;
        for (int i = 0; i < enums.length; i++) {
            if (enums[i] != null) {
                int enumValue = DataUtility.StringToInt(enums[i].getValue());
                if (v == enumValue) {
                    return enums[i].getDisplayValue(lm);
                } else if (v > enumValue) {
                    if (nearIndex >= 0) {
                        if (nearValue < enumValue) {
                            nearIndex = i;
                            nearValue = enumValue;
                        }
                    } else {
                        nearIndex = i;
                        nearValue = enumValue;
                    }
                } else {
                    if (nearIndex >= 0) {
                        if (nearValue > enumValue) {
                            nearIndex = i;
                            nearValue = enumValue;
                        }
                    } else {
                        nearIndex = i;
                        nearValue = enumValue;
                    }
                }
            }
        }
        if (nearIndex >= 0) {
            return enums[nearIndex].getDisplayValue(lm);
        }
        return null;
    }

    /**
     * Case-insensitive exact match against non-empty enum values; an empty value or no match
     * returns null, which the caller passes straight to setShow.
     */
    private String getSingleStringShow(EnumValue[] enums, String value, LocaleManager lm) {
        if (enums == null || value == null || value.isEmpty()) {
            return null;
        }
        for (int i = 0; i < enums.length; i++) {
            if (enums[i] != null) {
                String enumValue = enums[i].getValue();
                if (enumValue != null && !enumValue.isEmpty() && value.equalsIgnoreCase(enumValue)) {
                    return enums[i].getDisplayValue(lm);
                }
            }
        }
        return null;
    }

    /**
     * Treats the value as a bit set and lists each enum whose bits are all present, joined by
     * semicolons; e.g. 5 with enums 1,2,4 lists the labels of 1 and 4. A zero enum matches every
     * value, so it is listed only when the value is 0 or negative; no match gives an empty string.
     */
    private String getMultipleIntShow(EnumValue[] enums, String value, LocaleManager lm) {
        if (enums == null) {
            return null;
        }
        int v = DataUtility.StringToInt(value);
        StringBuilder show = new StringBuilder();
        boolean delim = false;
        for (int i = 0; i < enums.length; i++) {
            if (enums[i] != null) {
                int enumValue = DataUtility.StringToInt(enums[i].getValue());
                if ((v & enumValue) == enumValue) {
                    if (v > 0 && enumValue == 0) {
                        continue;
                    }
                    if (delim) {
                        show.append(";");
                    } else {
                        delim = true;
                    }
                    show.append(enums[i].getDisplayValue(lm));
                }
            }
        }
        return show.toString();
    }

    /**
     * The value is a semicolon list; one semicolon is prefixed and ";x;" is searched, so each
     * entry must be followed by a semicolon: "a;b;" matches a and b, while "a;b" matches only a.
     * Labels come out in enum order, not value order.
     */
    private String getMultipleStringShow(EnumValue[] enums, String value, LocaleManager lm) {
        if (enums == null || value == null || value.isEmpty()) {
            return null;
        }
        StringBuilder show = new StringBuilder();
        boolean delim = false;
        for (int i = 0; i < enums.length; i++) {
            if (enums[i] != null) {
                String enumValue = enums[i].getValue();
                if (enumValue != null && !enumValue.isEmpty()) {
                    String v = ";" + enumValue + ";";
                    if ((";" + value).indexOf(v) >= 0) {
                        if (delim) {
                            show.append(";");
                        } else {
                            delim = true;
                        }
                        show.append(enums[i].getDisplayValue(lm));
                    }
                }
            }
        }
        return show.toString();
    }

    /**
     * Resolves the parse target of the named property; null when the object, name or property is
     * missing.
     */
    public static String GetPropertyParseObject(TObject tobject, String fieldName, StringHash info) {
        if (tobject == null || fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        Property property = tobject.getProperty(fieldName);
        if (property == null) {
            return null;
        }
        return GetParseObject(tobject, property.getParse(), info);
    }

    /**
     * Returns the text after the first colon, e.g. "object:Company" gives "Company"; a parse with
     * no colon, or one beginning with it, is returned whole, and a null or empty parse gives null.
     * A "this.field" target is read from the record, falling back to that property's default
     * value, and is null when neither exists.
     */
    public static String GetParseObject(TObject tobject, String parse, StringHash info) {
        String obname = null;
        if (parse != null && parse.length() > 0) {
            obname = parse;
            int loc = obname.indexOf(":");
            if (loc > 0) {
                obname = obname.substring(loc + 1);
            }
            if (obname.indexOf("this.") == 0) {
                String item = obname.substring("this.".length());
                obname = null;
                if (info != null) {
                    obname = info.get(item);
                }
                if (obname == null && tobject != null) {
                    Property itemPro = tobject.getProperty(item);
                    if (itemPro != null && itemPro.getDefaultValue() != null) {
                        obname = itemPro.getDefaultValue();
                    }
                }
            }
        }
        return obname;
    }

    /**
     * Evaluates an optional "[field=expected]" guard followed by either "a op b" or a single field
     * name, reading operands from the record; returns null when the guard fails or the formula is
     * null.
     */
    String calculateValue(TObject tobject, StringHash info, String formula) {
        String newValue = null;
        if (formula != null) {
            int lv = formula.indexOf("[");
            if (lv != -1) {
                int rv = formula.indexOf("]");
                if (rv != -1 && rv > lv) {
                    String temp = formula.substring((lv + 1), rv);
                    int vv = temp.indexOf("=");
                    if (vv != -1) {
                        String item = temp.substring(0, vv);
                        String vitem = temp.substring((vv + 1), temp.length());
                        if (vitem != null) {
                            // The expected value may be "me.x", read from record field x, or
                            // "userid", replaced by the current user's id; anything else is
                            // compared literally. E.g. "[status=1]price*qty" proceeds only when
                            // status is "1".
                            if (vitem.indexOf("me.") == 0) {
                                vitem = vitem.substring(3, vitem.length());
                                if (info != null) {
                                    vitem = info.get(vitem);
                                }
                            } else if (vitem.equals("userid")) {
                                Host host = getHost();
                                if (host != null) {
                                    vitem = host.getCredentials().getUserId() + "";
                                }
                            }
                        }

                        // With a null record the guard is skipped; otherwise a missing field or a
                        // different value ends the call with null.
                        if (info != null) {
                            String myv = info.get(item);
                            if (myv == null || !myv.equals(vitem)) {
                                return newValue;
                            }
                        }
                        formula = formula.substring((rv + 1), formula.length());
                    }
                }
            }

            // The operator is the first of +, -, *, / found past position 0, tested in that order,
            // so "a-b*c" picks "-" and splits into "a" and "b*c". The tokenizer must then yield
            // exactly two tokens, otherwise null is returned.
            int sign = 0;
            String comminute = null;
            if (formula.indexOf("+") > 0) {
                sign = 1;
                comminute = "+";
            } else if (formula.indexOf("-") > 0) {
                sign = 2;
                comminute = "-";
            } else if (formula.indexOf("*") > 0) {
                sign = 3;
                comminute = "*";
            } else if (formula.indexOf("/") > 0) {
                sign = 4;
                comminute = "/";
            }

            if (sign > 0) {
                StringTokenizer st = new StringTokenizer(formula, comminute);
                if (st.countTokens() == 2) {
                    String itemFront = st.nextToken();
                    String itemBack = st.nextToken();
                    // Both operands must be properties of the object; their variable types pick
                    // the arithmetic: a string on either side joins the two texts, a float or
                    // double on either side uses doubles, otherwise longs.
                    Property proFront = tobject.getProperty(itemFront);
                    Property proBack = tobject.getProperty(itemBack);
                    if (proFront != null && proBack != null) {
                        String varFront = proFront.getVariable();
                        if (varFront == null) {
                            varFront = VAR_STRING;
                        }
                        String varBack = proBack.getVariable();
                        if (varBack == null) {
                            varBack = VAR_STRING;
                        }
                        String valueFront = info.get(itemFront);
                        String valueBack = info.get(itemBack);
                        if (varFront.equalsIgnoreCase(VAR_STRING)
                                || varBack.equalsIgnoreCase(VAR_STRING)) {
                            // Each operator here concatenates the two texts, e.g. "ab" and "cd"
                            // give "abcd".
                            if (sign == 1) {
                                newValue = valueFront + valueBack;
                            } else if (sign == 2) {
                                newValue = valueFront + valueBack;
                            } else if (sign == 3) {
                                newValue = valueFront + valueBack;
                            } else if (sign == 4) {
                                newValue = valueFront + valueBack;
                            }
                        } else if (varFront.equalsIgnoreCase(VAR_DOUBLE)
                                || varFront.equalsIgnoreCase(VAR_FLOAT)
                                || varBack.equalsIgnoreCase(VAR_DOUBLE)
                                || varBack.equalsIgnoreCase(VAR_FLOAT)) {
                            double dFront = DataUtility.StringToDouble(valueFront);
                            double dBack = DataUtility.StringToDouble(valueBack);
                            double dd = 0;
                            if (sign == 1) {
                                dd = dFront + dBack;
                            } else if (sign == 2) {
                                dd = dFront - dBack;
                            } else if (sign == 3) {
                                dd = dFront * dBack;
                            } else if (sign == 4) {
                                // Division yields 0 unless both operands are positive, which also
                                // keeps a zero divisor out of the division.
                                if (dFront > 0 && dBack > 0) {
                                    dd = dFront / dBack;
                                }
                            }
                            newValue = dd + "";
                        } else {
                            // Long arithmetic truncates, e.g. 7 / 2 gives 3; the result is
                            // returned as decimal text.
                            long lFront = DataUtility.StringToLong(valueFront);
                            long lBack = DataUtility.StringToLong(valueBack);
                            long ll = 0l;
                            if (sign == 1) {
                                ll = lFront + lBack;
                            } else if (sign == 2) {
                                ll = lFront - lBack;
                            } else if (sign == 3) {
                                ll = lFront * lBack;
                            } else if (sign == 4) {
                                if (lFront > 0 && lBack > 0) {
                                    ll = lFront / lBack;
                                }
                            }
                            newValue = ll + "";
                        }
                    }
                }
            } else {
                // Without an operator the formula is a field name and its record value is
                // returned.
                newValue = info.get(formula);
            }
        }

        return newValue;
    }

    /**
     * Changes only properties whose parse is language; the same Property is modified in place and
     * returned. Localization is turned off, the default becomes the locale's language or, failing
     * that, the live user's language, and the enums become the manager's valid languages labeled
     * by their "language.<code>" strings.
     */
    public Property verifyLanguageProperty(Property property) {
        if (property == null) {
            return property;
        }
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_LANGUAGE)) {
            property.setLocaleOff(true);

            String def = null;
            LocaleManager localeManager = getLocaleManager();
            if (localeManager != null) {
                Locale locale = localeManager.getLocale();
                if (locale != null) {
                    def = locale.getLanguage();
                }
            }
            if (def == null || def.isEmpty()) {
                Host host = getHost();
                if (host != null && host.isAlive()) {
                    User user = host.getUser();
                    if (user != null) {
                        def = user.getLanguage();
                    }
                }
            }
            property.setDefaultValue(def);

            if (localeManager != null) {
                Vector<String> language = localeManager.getValidLanguages();
                if (language != null && !language.isEmpty()) {
                    int length = language.size();
                    EnumValue[] enums = new EnumValue[length];
                    for (int i = 0; i < length; i++) {
                        String l = language.get(i);
                        // Blank language codes leave a null slot, which the render helpers and the
                        // detail lists skip.
                        if (l != null && l.length() > 0) {
                            enums[i] = new EnumValue(property.getObjectName(), property.getName(),
                                    property.getVariable(), localeManager.getString("language." + l), l);
                        }
                    }
                    property.setEnums(enums);
                }
            }

        }
        return property;
    }

    /**
     * For country properties, rebuilds the enums from LocaleManager.GetAvailableCountrys, reading
     * the code from column 0 and the label from column 1; the default is the locale's country, or
     * null without a locale.
     */
    public Property verifyCountryProperty(Property property) {
        if (property == null) {
            return property;
        }
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_COUNTRY)) {
            property.setLocaleOff(true);

            String[][] countrys = LocaleManager.GetAvailableCountrys();
            EnumValue[] enums = new EnumValue[countrys.length];
            String def = null;

            Locale locale = null;
            LocaleManager localeManager = getLocaleManager();
            if (localeManager != null) {
                locale = localeManager.getLocale();
            }

            if (locale != null) {
                def = locale.getCountry();
            }
            property.setDefaultValue(def);

            for (int i = 0; i < countrys.length; i++) {
                String enum_name = countrys[i][1];
                String enum_value = countrys[i][0];
                enums[i] = new EnumValue(property.getObjectName(), property.getName(),
                        property.getVariable(), enum_name, enum_value);
            }
            property.setEnums(enums);
        }
        return property;
    }

    /**
     * For boolean properties, sets exactly two enums, "1" labeled true and "0" labeled false. With
     * an int variable, getSingleIntShow finds no match for 2 and picks the enum below it, showing
     * true, while -1 ends on 0 and shows false.
     */
    public Property verifyBooleanProperty(Property property) {
        if (property == null) {
            return property;
        }
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
            property.setLocaleOff(true);

            EnumValue[] enums = new EnumValue[2];
            enums[0] = new EnumValue(property.getObjectName(), property.getName(),
                    property.getVariable(), "true", "1");
            enums[1] = new EnumValue(property.getObjectName(), property.getName(),
                    property.getVariable(), "false", "0");
            property.setEnums(enums);
        }
        return property;
    }
}
