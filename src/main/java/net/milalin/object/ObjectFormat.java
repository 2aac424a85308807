/*
 * Converts property definitions and record maps into ViewStructure objects for display, editing
 * and searching. It also checks submitted records and turns search input into database Conditions.
 * getRead and getEdit first let the verify methods fill in enum lists and defaults for locale,
 * currency, language, country, charset, time zone, boolean and object-type properties. They then
 * pick a numeric display code and pass the value to a private format method chosen by variable and
 * parse type. When a record lacks a value, makeValue computes it from expressions such as "a+b" or
 * "sum(...)", which may query the host. An instance holds the host and its locale manager, set by
 * initial and cleared by close, while the static parse-name helpers need no instance.
 */
package net.milalin.object;

import java.util.Calendar;
import java.util.Currency;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.system.Credentials;
import net.milalin.system.Host;
import net.milalin.system.LocaleManager;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * The constants fall into three groups that are compared, mostly without regard to case, against
 * Property values: VAR_* against getVariable, PARSE_* against getParse, and FORMAT_* against the
 * read, edit or general format.
 */
public class ObjectFormat {

    public static final String VAR_INT = "int";

    public static final String VAR_FLOAT = "float";

    public static final String VAR_DOUBLE = "double";

    public static final String VAR_STRING = "string";

    public static final String VAR_LONG = "long";

    public static final String VAR_BOOLEAN = "boolean";

    public static final String VAR_BLOB = "blob";

    public static final String PARSE_DATETIME = "datetime";

    /**
     * When a date-like value or default equals this word, the current host time is formatted
     * instead of a stored number (see formatString and formatLong).
     */
    public static final String PARSE_DATETIME_NOW = "now";

    public static final String PARSE_DATE = "date";

    public static final String PARSE_TIME = "time";

    public static final String PARSE_ENUM = "enum";

    /**
     * Parse strings of the form "object:Name" or "object:this.field" point to another object type,
     * and the referenced record supplies the text that is shown.
     */
    public static final String PARSE_OBJECT = "object";

    /**
     * This constant starts with the same letters as PARSE_OBJECT, so IsParseObject has to exclude
     * it explicitly. An optional ":suffix" is passed to host.getObjects in
     * verifyObjectTypeProperty.
     */
    public static final String PARSE_OBJECTTYPE = "objectType";

    public static final String PARSE_LOCALE = "locale";

    public static final String PARSE_CHARSET = "characterEncoding";

    public static final String PARSE_LANGUAGE = "language";

    public static final String PARSE_TIMEZONE = "timezone";

    public static final String PARSE_COUNTRY = "country";

    public static final String PARSE_CURRENCY = "currency";

    public static final String PARSE_PASSWORD = "password";

    public static final String PARSE_STRING = "string";

    public static final String PARSE_EMAIL = "email";

    public static final String PARSE_INT = "int";

    public static final String PARSE_LONG = "long";

    public static final String PARSE_BOOLEAN = "boolean";

    public static final String PARSE_FLOAT = "float";

    public static final String PARSE_DOUBLE = "double";

    public static final String PARSE_BLOB = "blob";

    public static final String PARSE_INETADDR = "inetaddress";

    public static final String PARSE_MAC = "mac";

    public static final String PARSE_URL = "url";

    /**
     * This is the default format for enum-like properties. With an int or long variable, the
     * stored value is a bit mask of the chosen enum values, and searches turn it into a bit test.
     */
    public static final String FORMAT_MULTIPLE = "multiple";

    public static final String FORMAT_SINGLE = "single";

    public static final String FORMAT_OPTION = "option";

    public static final String FORMAT_BLANKOPTION = "blankoption";

    public static final String FORMAT_DOWNLOAD = "download";

    public static final String FORMAT_SELECT = "select";

    public static final String FORMAT_TEXTAREA = "textarea";

    /**
     * Double formats starting with "confine:" skip pattern formatting and use the plain
     * double-to-string conversion.
     */
    public static final String FORMAT_CONFINE = "confine";

    /**
     * Supplies locale data, object lookups, database searches and the clock. close sets it to
     * null, so close must be the last call until initial or setHost runs again.
     */
    Host host;

    /**
     * Taken from the host in initial. close does not clear it and setHost does not refresh it, so
     * it can belong to an earlier host.
     */
    LocaleManager localeManager;

    /**
     * True from initial until close. Only isValid reads it; no other method checks it before doing
     * work.
     */
    boolean valid;

    /**
     * In verifyTimeZoneProperty, only time-zone IDs starting with this prefix become choices, and
     * the text after it becomes the stored value.
     */
    static final String PREFIX_ZONE = "Etc/GMT";

    /**
     * Delegates to initial, so host must not be null because its locale manager is read at once.
     */
    public ObjectFormat(Host host) {
        initial(host);
    }

    /**
     * Can bring a closed instance back into use: it restores host, takes localeManager from the
     * new host and sets valid again.
     */
    public void initial(Host host) {
        this.host = host;
        this.localeManager = host.getLocaleManager();
        this.valid = true;
    }

    /**
     * Null-safe wrapper that passes the property's parse string to the overload that only accepts
     * an "object:" prefix.
     */
    public static String GetParseObjectName(TObject tobject, StringHash info, Property property) {
        String objectname = null;
        if (property != null) {
            objectname = GetParseObjectName(tobject, info, property.getParse());
        }
        return objectname;
    }

    /**
     * Returns a target name only when parse begins with "object:"; otherwise it returns null. For
     * "object:this.field", the name is read from that field in info. When info has no such field
     * or holds only blanks, the default value of the property with that name is used instead.
     * tobject is only used on that fallback. Example: parse "object:this.kind" with kind=Order in
     * info returns "Order".
     */
    public static String GetParseObjectName(TObject tobject, StringHash info, String parse) {
        String objectname = null;
        if (parse != null) {
            int loc = parse.indexOf(PARSE_OBJECT + ":");
            if (loc == 0) {
                objectname = parse.substring((PARSE_OBJECT + ":").length());
                int obloc = objectname.indexOf("this.");
                if (obloc == 0) {
                    String thisob = objectname.substring("this.".length());
                    if (info != null) {
                        objectname = info.get(thisob);
                    }
                    if (objectname == null || objectname.trim().length() < 1) {
                        Property thisprop = tobject.getProperty(thisob);
                        if (thisprop != null) {
                            objectname = thisprop.getDefaultValue();
                        }
                    }
                }
            }
        }
        return objectname;
    }

    /**
     * Null-safe wrapper around the looser overload that takes parse before info, which is the one
     * getRead and getEdit use.
     */
    public static String GetParseObjectName(TObject tobject, Property property, StringHash info) {
        if (property != null) {
            return GetParseObjectName(tobject, property.getParse(), info);
        }
        return null;
    }

    /**
     * Looser form: it drops everything up to the first colon whatever the prefix is, and takes a
     * parse without a colon whole. Unlike the other overload, a blank value from info is kept;
     * only a missing key leads to the default-value fallback, and a null tobject is allowed.
     * Example: "object:User;Group" returns "User;Group", which getParseObjectShowName then splits
     * on semicolons.
     */
    public static String GetParseObjectName(TObject tobject, String parse, StringHash info) {
        String ptype = null;
        if (parse != null && parse.length() > 0) {
            ptype = parse;
            int s = ptype.indexOf(":");
            if (s != -1) {
                ptype = ptype.substring(s + 1);
            }
            s = ptype.indexOf("this.");
            if (s == 0) {
                String item = ptype.substring("this.".length());
                ptype = null;
                if (info != null) {
                    ptype = info.get(item);
                }
                if (ptype == null && tobject != null) {
                    Property itemPro = tobject.getProperty(item);
                    if (itemPro != null && itemPro.getDefaultValue() != null) {
                        ptype = itemPro.getDefaultValue();
                    }
                }
            }
        }

        return ptype;
    }

    /**
     * True for parse strings that start with "object" and contain "objectType" nowhere. The test
     * is case-sensitive, unlike most parse comparisons here. Example: "object:User" gives true,
     * while "objectType:x" gives false.
     */
    public static boolean IsParseObject(String parse) {
        if (parse != null && parse.length() > 0 && parse.indexOf(PARSE_OBJECT) == 0) {
            if (parse.indexOf(PARSE_OBJECTTYPE) == -1) return true;
        }
        return false;
    }

    /**
     * Case-sensitive prefix test: both a bare "objectType" and "objectType:suffix" count.
     */
    public static boolean IsParseObjectType(String parse) {
        if (parse != null && parse.length() > 0 && parse.indexOf(PARSE_OBJECTTYPE) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Leaves localeManager in place. initial restores both host and valid, while setHost replaces
     * only host and leaves valid false.
     */
    public void close() {
        this.host = null;
        this.valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public Host getHost() {
        return host;
    }

    /**
     * Does not refresh localeManager or valid, which keep whatever values they had.
     */
    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * Uses the record's URL field as the hint when it is present and not blank. Otherwise it asks
     * DataUtility for the "name" property of the record's MIME-type string. Once the object has a
     * BLOB structure, info must not be null. The result is null when neither field exists.
     */
    public static String GetBlobHint(TObject tobject, StringHash info) {
        String hint = null;
        if (tobject != null) {
            BLOBStructure blob = tobject.getBLOBStructure();
            if (blob != null) {
                String urlfiled = blob.getUrlField();
                if (urlfiled != null) {
                    hint = info.get(urlfiled);
                }
                if (hint == null || hint.trim().length() < 1) {
                    String mimefiled = blob.getMimeField();
                    if (mimefiled != null) {
                        String mimetype = info.get(mimefiled);
                        if (mimetype != null) {
                            hint = DataUtility.GetMimeProperty(mimetype, "name");
                        }
                    }
                }
            }
        }
        return hint;
    }

    /**
     * Same as the four-argument form with no index condition, so sum() totals are not limited to
     * the rows up to the current record.
     */
    public ViewStructure getRead(TObject tobject, Property property, StringHash info) {
        return getRead(tobject, property, info, null);
    }

    /**
     * Runs only when the record lacks the key that the property's value string names; the same
     * string is then read as an expression. Returns null for a null definition.
     */
    private String makeValue(TObject tobject, StringHash info, String valueDefine, Condition indexCondition) {
        String newValue = null;
        if (valueDefine != null) {
            // "sum(...)" definitions are totalled from the database, others are computed from the record itself
            if (valueDefine.startsWith("sum")) {
                newValue = makeObjectSumValue(tobject, info, valueDefine, indexCondition);
            } else newValue = makeObjectValue(tobject, info, valueDefine);
        }
        return newValue;
    }

    /**
     * Looks for "+sum", "-sum", "*sum" and "/sum" in that order and splits at the first one found.
     * Each side is evaluated with getSumValue, and the right side starts one character past the
     * operator so the operator is dropped. Example: "sum(a)-sum(b)" gives the left part "sum(a)"
     * and the right part "sum(b)", and the result is their difference as a double string. An
     * operator is only recognised after position 0, and without one only the left sum is used.
     */
    private String makeObjectSumValue(TObject tobject, StringHash info, String valueDefine, Condition indexCondition) {
        String newValue = null;
        int sign = 0;
        int comminute = 0;
        // sign codes: 0 means no operator, 1 add, 2 subtract, 3 multiply, 4 divide. comminute
        // holds the index where the operator starts.
        if (valueDefine.indexOf("+sum") > 0) {
            sign = 1;
            comminute = valueDefine.indexOf("+sum");
        } else if (valueDefine.indexOf("-sum") > 0) {
            sign = 2;
            comminute = valueDefine.indexOf("-sum");
        } else if (valueDefine.indexOf("*sum") > 0) {
            sign = 3;
            comminute = valueDefine.indexOf("*sum");
        } else if (valueDefine.indexOf("/sum") > 0) {
            sign = 4;
            comminute = valueDefine.indexOf("/sum");
        }

        String valueFront = null;
        String valueBack = null;
        if (sign > 0) {
            valueFront = getSumValue(tobject, info, valueDefine.substring(0, comminute), indexCondition);
            valueBack = getSumValue(tobject, info, valueDefine.substring(comminute + 1, valueDefine.length()), indexCondition);
        } else valueFront = getSumValue(tobject, info, valueDefine, indexCondition);

        double dFront = DataUtility.StringToDouble(valueFront);
        double dBack = DataUtility.StringToDouble(valueBack);
        double dd = 0;
        if (sign == 0) dd = dFront;
        else if (sign == 1) dd = dFront + dBack;
        else if (sign == 2) dd = dFront - dBack;
        else if (sign == 3) dd = dFront * dBack;
        else if (sign == 4) {
            // Division gives 0 unless both totals are positive, so a zero or negative divisor
            // never reaches the division.
            if (dFront > 0 && dBack > 0) dd = dFront / dBack;
        }
        // The result is always a double rendering, so a total of 5 comes back as "5.0".
        newValue = dd + "";
        return newValue;
    }

    /**
     * Parses "sum([cond;cond]column)" into a Condition and asks the host for SUM(column) over the
     * object's rows. Each condition has a key, an operator and a value; the operator is
     * {LESSEQUAL}, {GREATEQUAL}, {LESS}, {GREAT} or plain "=". A value "me.x" takes x from the
     * current record, and "userid" takes the signed-in user's id. Example:
     * "sum([owner=userid;qty{GREAT}me.min]qty)" sums qty where owner is the user's id and qty
     * exceeds the record's min. Text not starting with "sum(" returns null.
     */
    private String getSumValue(TObject tobject, StringHash info, String item, Condition indexCondition) {
        String newValue = null;
        if (item.startsWith("sum(")) {
            // The inner text ends at the first ")", so the bracketed conditions and the column
            // cannot themselves contain parentheses.
            item = item.substring(4, item.indexOf(")"));
            if (item != null && item.trim().length() > 0) {
                Condition condition = new Condition();
                int lv = item.indexOf("[");
                if (lv != -1) {
                    int rv = item.indexOf("]");
                    if (rv != -1 && rv > lv) {
                        String condS = item.substring(lv + 1, rv);
                        // After the bracket block, the rest of the text is the column to total,
                        // for example "qty".
                        item = item.substring(rv + 1, item.length());
                        StringTokenizer condST = new StringTokenizer(condS, ";");
                        while (condST.hasMoreTokens()) {
                            condS = condST.nextToken();
                            // Operator codes passed to Condition.add: 0 for equal, -2 for at most,
                            // 2 for at least, -1 for less than and 1 for greater than.
                            int re = 0;
                            String token = "=";
                            if (condS.indexOf("{LESSEQUAL}") != -1) {
                                re = -2;
                                token = "{LESSEQUAL}";
                            } else if (condS.indexOf("{GREATEQUAL}") != -1) {
                                re = 2;
                                token = "{GREATEQUAL}";
                            } else if (condS.indexOf("{LESS}") != -1) {
                                re = -1;
                                token = "{LESS}";
                            } else if (condS.indexOf("{GREAT}") != -1) {
                                re = 1;
                                token = "{GREAT}";
                            }
                            // StringTokenizer treats the operator text as a set of delimiter
                            // characters. A key or value containing any of those characters
                            // therefore splits into more than two tokens, and that condition is
                            // dropped without notice.
                            StringTokenizer st = new StringTokenizer(condS, token);
                            if (st.countTokens() == 2) {
                                String key = st.nextToken();
                                String value = st.nextToken();
                                if (value != null) {
                                    // "me.x" is replaced by the record's value for x. With info
                                    // null, the bare name x stays as the literal value.
                                    if (value.indexOf("me.") == 0) {
                                        value = value.substring("me.".length(), value.length());
                                        if (info != null) {
                                            value = info.get(value);
                                        }
                                    } else if (value.equals("userid")) {
                                        Credentials credentials = host.getCredentials();
                                        if (credentials != null) {
                                            User user = credentials.getUser();
                                            if (user != null) {
                                                value = user.getId() + "";
                                            }
                                        }
                                    }
                                }

                                condition.add(key, value, re);
                            }
                        }
                    }
                }
                // With an index condition, the sum is limited by the current record's value in the
                // order column: at least that value when descending, at most it when ascending.
                // The total then covers rows up to and including this record in that order. The
                // index condition's own terms are appended afterwards.
                if (indexCondition != null && info != null) {
                    String orderIndex = indexCondition.getOrder();
                    String orderValue = info.get(orderIndex);
                    if (orderValue != null) {
                        boolean isDesc = indexCondition.getDesc();
                        if (isDesc) condition.add(orderIndex, orderValue, 2);
                        else condition.add(orderIndex, orderValue, -2);
                    }
                    condition.add(indexCondition);
                }

                condition.setSelect("SUM(" + item + ")");
                // The host runs the aggregate with this select and returns the single value as a
                // string, or whatever it yields when no rows match.
                newValue = getHost().getDedicatedValue(tobject, item, null, condition);
            }
        }
        return newValue;
    }

    /**
     * Evaluates an optional guard and then a two-operand expression over the current record. A
     * leading "[field=value]" guard must match info, or null is returned; the value may be "me.x"
     * or "userid" as in getSumValue. After that, the first operator present among + - * / (checked
     * in that priority and only after position 0) splits two property names. Their record values
     * are then combined according to their variable types.
     */
    private String makeObjectValue(TObject tobject, StringHash info, String valueDefine) {
        String newValue = null;
        if (valueDefine != null) {
            // if define
            int lv = valueDefine.indexOf("[");
            if (lv != -1) {
                int rv = valueDefine.indexOf("]");
                if (rv != -1 && rv > lv) {
                    String temp = valueDefine.substring(lv + 1, rv);

                    int vv = temp.indexOf("=");
                    if (vv != -1) {
                        String item = temp.substring(0, vv);
                        String vitem = temp.substring(vv + 1, temp.length());
                        if (vitem != null) {
                            if (vitem.indexOf("me.") == 0) {
                                vitem = vitem.substring("me.".length(), vitem.length());
                                if (info != null) {
                                    vitem = info.get(vitem);
                                }
                            } else if (vitem.equals("userid")) {
                                Credentials credentials = host.getCredentials();
                                if (credentials != null) {
                                    User user = credentials.getUser();
                                    if (user != null) {
                                        vitem = user.getId() + "";
                                    }
                                }
                            }
                        }
                        // The guard fails on a missing field or any mismatch. Example:
                        // "[status=1]a+b" computes only when status is "1". When info is null, the
                        // guard is skipped.
                        if (info != null) {
                            String myv = info.get(item);
                            if (myv == null || !myv.equals(vitem)) {
                                return newValue;
                            }
                        }
                        valueDefine = valueDefine.substring(rv + 1, valueDefine.length());
                    }
                }
            }
            int sign = 0;
            String comminute = null;
            // The operator is chosen by which one is present, not by where it stands. Splitting
            // must then give exactly two tokens, so "a-b-c" or an operand naming no property gives
            // null.
            if (valueDefine.indexOf("+") > 0) {
                sign = 1;
                comminute = "+";
            } else if (valueDefine.indexOf("-") > 0) {
                sign = 2;
                comminute = "-";
            } else if (valueDefine.indexOf("*") > 0) {
                sign = 3;
                comminute = "*";
            } else if (valueDefine.indexOf("/") > 0) {
                sign = 4;
                comminute = "/";
            }
            if (sign > 0) {
                StringTokenizer st = new StringTokenizer(valueDefine, comminute);
                if (st != null && st.countTokens() == 2) {
                    String itemFront = st.nextToken();
                    String itemBack = st.nextToken();
                    Property proFront = tobject.getProperty(itemFront);
                    Property proBack = tobject.getProperty(itemBack);
                    if (proFront != null && proBack != null) {
                        String varFront = proFront.getVariable();
                        if (varFront == null) varFront = VAR_STRING;
                        String varBack = proBack.getVariable();
                        if (varBack == null) varBack = VAR_STRING;
                        String valueFront = info.get(itemFront);
                        String valueBack = info.get(itemBack);

                        // When either side is a string variable, the two record values are joined,
                        // so "x+y" with values "ab" and "cd" gives "abcd".
                        if (varFront.equalsIgnoreCase(VAR_STRING) || varBack.equalsIgnoreCase(VAR_STRING)) {
                            if (sign == 1) newValue = valueFront + valueBack;
                            else if (sign == 2) newValue = valueFront + valueBack;
                            else if (sign == 3) newValue = valueFront + valueBack;
                            else if (sign == 4) newValue = valueFront + valueBack;
                        } else if (varFront.equalsIgnoreCase(VAR_DOUBLE) || varFront.equalsIgnoreCase(VAR_FLOAT) ||
                                varBack.equalsIgnoreCase(VAR_DOUBLE) || varBack.equalsIgnoreCase(VAR_FLOAT)) {
                            // A double or float on either side makes the whole calculation double.
                            // Division again gives 0 unless both values are positive.
                            double dFront = DataUtility.StringToDouble(valueFront);
                            double dBack = DataUtility.StringToDouble(valueBack);
                            double dd = 0;
                            if (sign == 1) dd = dFront + dBack;
                            else if (sign == 2) dd = dFront - dBack;
                            else if (sign == 3) dd = dFront * dBack;
                            else if (sign == 4) {
                                if (dFront > 0 && dBack > 0) dd = dFront / dBack;
                            }
                            newValue = dd + "";
                        } else {
                            // Otherwise long arithmetic is used, and integer division truncates,
                            // so 7/2 gives "3".
                            long lFront = DataUtility.StringToLong(valueFront);
                            long lBack = DataUtility.StringToLong(valueBack);
                            long ll = 0;
                            if (sign == 1) ll = lFront + lBack;
                            else if (sign == 2) ll = lFront - lBack;
                            else if (sign == 3) ll = lFront * lBack;
                            else if (sign == 4) {
                                if (lFront > 0 && lBack > 0) ll = lFront / lBack;
                            }
                            newValue = ll + "";
                        }

                    }
                }
            } else {
                // Without an operator, the definition is a plain field name; for example "total"
                // copies the record's total value.
                newValue = info.get(valueDefine);
            }
        }
        return newValue;
    }

    /**
     * Builds the display view of one property of a record. It returns null when tobject, property
     * or info is null, or when the property has no parse. The view id is the record's identity
     * value, or the host time when that parses to 0. Object references instead get a time-based id
     * and the referenced object's name. Display codes can be set twice: the general
     * enum/password/address block sets one first, and the object-reference block then overrides
     * it.
     */
    public ViewStructure getRead(TObject tobject, Property property, StringHash info, Condition indexCondition) {
        ViewStructure view = null;
        if (tobject != null && property != null && info != null) {
            long id = DataUtility.StringToLong(info.get(tobject.getIdentity()));
            if (id == 0) id = host.currentTimeMillis();
            // The property's value string names the record key to show. If the record lacks that
            // key, makeValue later reads the same string as an expression.
            String value = info.get(property.getValue());
            String parse = property.getParse();
            if (parse != null) {
                // Requires text after "object:", so a bare "object" or "object:" goes to the
                // ordinary branch that shows this object's own record.
                if (IsParseObject(parse) && parse.length() > (PARSE_OBJECT.length() + 1)) {
                    view = new ViewStructure(host.currentTimeMillis(), property.getName());
                    String parto = GetParseObjectName(tobject, property, info);
                    // Targets that cannot be resolved are labelled "Default" on the view.
                    if (parto == null || parto.length() == 0) parto = "Default";
                    view.setObjectName(parto);
                } else {
                    view = new ViewStructure(id, property.getName());
                    view.setObjectName(tobject.getName());
                    view.setInfo(info);
                }
                String variable = property.getVariable();
                if (variable == null) variable = VAR_STRING;
                String format = property.getReadFormat();
                // The verify calls change the shared Property in place, replacing its enums and
                // sometimes its default. They must run before getEnums is read below, and each one
                // acts only when parse matches its own type.
                if (IsParseObjectType(parse)) {
                    property = verifyObjectTypeProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_LOCALE)) {
                    property = verifyLocaleProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_CURRENCY)) {
                    property = verifyCurrencyProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_LANGUAGE)) {
                    property = verifyLanguageProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_COUNTRY)) {
                    property = verifyCountryProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_CHARSET)) {
                    property = verifyCharsetProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_TIMEZONE)) {
                    property = verifyTimeZoneProperty(property);
                }
                if (parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
                    property = verifyBooleanProperty(property);
                }
                if (value == null) {
                    value = makeValue(tobject, info, property.getValue(), indexCondition);
                }

                if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_CHARSET)
                        || parse.equalsIgnoreCase(PARSE_LOCALE) || parse.equalsIgnoreCase(PARSE_LANGUAGE)
                        || parse.equalsIgnoreCase(PARSE_COUNTRY) || parse.equalsIgnoreCase(PARSE_CURRENCY)
                        || parse.equalsIgnoreCase(PARSE_TIMEZONE) || IsParseObjectType(parse)) {
                    // Enum-like parses default to the multiple format. Multiple maps to code 5,
                    // single to 4 and any other format to 8.
                    if (format == null) format = FORMAT_MULTIPLE;
                    if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                        view.setDisplayFormat(5);
                    } else if (format.equalsIgnoreCase(FORMAT_SINGLE)) {
                        view.setDisplayFormat(4);
                    } else {
                        view.setDisplayFormat(8);
                    }
                } else if (parse.equalsIgnoreCase(PARSE_PASSWORD)) {
                    view.setDisplayFormat(1);
                } else if (parse.equalsIgnoreCase(PARSE_INETADDR)) {
                    view.setDisplayFormat(65);
                } else if (parse.equalsIgnoreCase(PARSE_MAC)) {
                    view.setDisplayFormat(64);
                } else {
                    view.setDisplayFormat(0);
                }
                EnumValue[] enums = property.getEnums();
                if (IsParseObject(parse)) {
                    // Object references replace the code chosen above and default to the select
                    // format, which maps to code 6.
                    if (format == null) format = FORMAT_SELECT;
                    if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                        view.setDisplayFormat(5);
                    } else if (format.equalsIgnoreCase(FORMAT_SINGLE)) {
                        view.setDisplayFormat(4);
                    } else if (format.equalsIgnoreCase(FORMAT_SELECT)) {
                        view.setDisplayFormat(6);
                    } else {
                        view.setDisplayFormat(8);
                    }
                    // The text shown is the referenced record's name-identity column, found by
                    // this record's id value. When nothing is found, the raw id stays as the
                    // value.
                    String ptype = GetParseObjectName(tobject, property, info);
                    if (ptype != null) {
                        String pro_display = null;
                        TObject parseObject = getHost().getObject(ptype);
                        if (parseObject != null) {
                            pro_display = parseObject.getNameIdentity();
                        }
                        String name = getParseObjectShowName(view, parse, pro_display, property.getIdentity(), value, tobject, info);
                        if (name != null) value = name;
                        view = formatString(view, property.getName(), value, variable, parse, format, enums);
                    } else {
                        // When no target type can be resolved, the raw value serves as both the
                        // view's name and its content.
                        view.setName(value);
                        view.setContent(value);
                    }
                } else if (variable.equalsIgnoreCase(VAR_BLOB)) {
                    // BLOB views show the property's localized label rather than any record value,
                    // and carry the file hint taken from the record.
                    view = formatBlob(view, property.getLocaleName(localeManager), parse, format);
                    if (view != null) {
                        view.setHint(GetBlobHint(tobject, info));
                    }
                } else if (variable.equalsIgnoreCase(VAR_DOUBLE) || variable.equalsIgnoreCase(VAR_FLOAT)) {
                    view = formatDouble(view, property.getName(), DataUtility.StringToDouble(value), parse, format);
                } else if (variable.equalsIgnoreCase(VAR_LONG) || variable.equalsIgnoreCase(VAR_INT)) {
                    // Integer variables with the inetaddress parse are shown as dotted addresses.
                    // Other longs go to formatLong, which handles enums, dates and plain numbers.
                    if (parse.equalsIgnoreCase(PARSE_INETADDR)) {
                        view = formatInetAddress(view, property.getName(), value, parse, format, enums);
                    } else {
                        view = formatLong(view, property.getName(), value, variable, parse, format, enums);
                    }
                } else {
                    if (parse.equalsIgnoreCase(PARSE_MAC)) {
                        view = formatMac(view, property.getName(), value, parse, format, enums);
                    } else if (parse.equalsIgnoreCase(PARSE_URL)) {
                        // URL values become the view content and also its hint.
                        view = formatUrl(view, value, parse, format);
                        if (view != null) {
                            view.setHint(value);
                        }
                    } else {
                        view = formatString(view, property.getName(), value, property.getVariable(), parse, format, enums);
                    }
                }
            }
        }
        return view;
    }

    /**
     * Replaces the property's enums with one choice per Java time-zone ID that starts with
     * "Etc/GMT". The full ID is the enum name and the rest is the stored value, so "Etc/GMT+8"
     * stores "+8". If no ID matches, the existing enums stay as they are.
     */
    public Property verifyTimeZoneProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_TIMEZONE)) {
            property.setLocaleOff(true);
            String[] timezones = TimeZone.getAvailableIDs();
            if (timezones != null && timezones.length > 0) {
                Vector<String> vk = new Vector<String>();
                Vector<String> vv = new Vector<String>();
                for (int i = 0; i < timezones.length; i++) {
                    String id = timezones[i];
                    if (id != null && id.indexOf(PREFIX_ZONE) == 0) {
                        vk.add(id);
                        vv.add(id.substring(PREFIX_ZONE.length()));
                    }
                }
                if (vk.size() > 0) {
                    EnumValue[] enums = new EnumValue[vk.size()];
                    for (int i = 0; i < vk.size(); i++) {
                        String idkey = vk.get(i);
                        String idvalue = vv.get(i);
                        enums[i] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), idkey, idvalue);
                    }
                    property.setEnums(enums);
                }
            }
        }
        return property;
    }

    /**
     * Builds one choice per row of LocaleManager.GetAvailableLocales. Columns 1 and 3 joined by
     * "_" form the name, and columns 0 and 2 joined the same way form the stored value; a suffix
     * is added only when its column is not empty. The default becomes the current locale as
     * language or language_COUNTRY, for example "en_US".
     */
    public Property verifyLocaleProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_LOCALE)) {
            property.setLocaleOff(true);
            String[][] v_lcs = LocaleManager.GetAvailableLocales();
            EnumValue[] enums = new EnumValue[v_lcs.length];
            Locale locale = localeManager.getLocale();
            String defaultV = locale.getLanguage();
            if (locale.getCountry() != null && locale.getCountry().length() > 0) {
                defaultV += ("_" + locale.getCountry());
            }
            property.setDefaultValue(defaultV);
            for (int i = 0; i < v_lcs.length; i++) {
                String enum_name = v_lcs[i][1];
                if (v_lcs[i][3] != null && v_lcs[i][3].length() > 0) {
                    enum_name += ("_" + v_lcs[i][3]);
                }
                String enum_value = v_lcs[i][0];
                if (v_lcs[i][2] != null && v_lcs[i][2].length() > 0) {
                    enum_value += ("_" + v_lcs[i][2]);
                }
                enums[i] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), enum_name, enum_value);
            }
            property.setEnums(enums);
        }
        return property;
    }

    /**
     * Lists object types as choices. After a colon, the suffix is passed to host.getObjects; when
     * there is no colon, or that call returns null, the whole TObjectManager table is used. Each
     * choice shows the localized object name and stores getName. The order follows Hashtable
     * enumeration, which Java leaves unspecified.
     */
    public Property verifyObjectTypeProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && IsParseObjectType(parse)) {
            property.setLocaleOff(true);
            Hashtable<String, TObject> obs = null;
            int s = parse.indexOf(":");
            if (s != -1) {
                obs = this.host.getObjects(parse.substring(s + 1));
            }
            if (obs == null) {
                obs = this.host.getTObjectManager().getObjects();
            }
            if (obs != null) {
                EnumValue[] enums = new EnumValue[obs.size()];
                int index = 0;
                Enumeration<TObject> e = obs.elements();
                while (e.hasMoreElements()) {
                    // The array is sized from the table, and index advances even for a null entry,
                    // so positions stay aligned with the enumeration.
                    TObject to = (TObject) e.nextElement();
                    if (to != null) {
                        String enum_name = to.getLocaleName(this.localeManager);
                        String enum_value = to.getName();
                        enums[index] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), enum_name, enum_value);
                    }
                    index++;
                }
                property.setEnums(enums);
            }
        }
        return property;
    }

    /**
     * Lists the locale manager's valid currencies, showing each symbol (localized when a locale
     * exists) and storing the currency code. The default is set to the current locale's currency.
     * Currency.getInstance throws IllegalArgumentException for a locale whose country has no
     * supported currency, for example a language-only locale, and NullPointerException for a null
     * locale. Both are reported to the host as a background message, and the default is then left
     * unchanged.
     */
    public Property verifyCurrencyProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_CURRENCY)) {
            property.setLocaleOff(true);
            Currency[] currencys = localeManager.getValidCurrency();
            if (currencys != null && currencys.length > 0) {
                EnumValue[] enums = new EnumValue[currencys.length];
                Locale locale = localeManager.getLocale();
                Currency currency = null;
                try {
                    currency = Currency.getInstance(locale);
                } catch (IllegalArgumentException iae) {
                    currency = null;
                    Host host = getHost();
                    if (host != null) {
                        StringBuilder error = new StringBuilder();
                        error.append("Exception when get currency![locale=");
                        error.append(locale);
                        error.append(", def=null] - ");
                        if (iae != null) error.append(iae.getMessage());
                        host.backgroundMessage(3, error.toString(), 1);
                    }
                } catch (NullPointerException npe) {
                    currency = null;
                    Host host = getHost();
                    if (host != null) {
                        StringBuilder error = new StringBuilder();
                        error.append("Exception when get currency![locale=");
                        error.append(locale);
                        error.append(", def=null] - ");
                        if (npe != null) error.append(npe.getMessage());
                        host.backgroundMessage(3, error.toString(), 1);
                    }
                }
                if (currency != null) property.setDefaultValue(currency.getCurrencyCode());
                for (int i = 0; i < currencys.length; i++) {
                    if (currencys[i] != null) {
                        String enum_name;
                        if (locale == null) {
                            enum_name = currencys[i].getSymbol();
                        } else {
                            enum_name = currencys[i].getSymbol(locale);
                        }
                        String enum_value = currencys[i].getCurrencyCode();
                        enums[i] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), enum_name, enum_value);
                    }
                }
                property.setEnums(enums);
            }
        }
        return property;
    }

    /**
     * One choice per row of GetAvailableLanguages, with column 1 as the name and column 0 as the
     * stored value. The default becomes the current locale's language code.
     */
    public Property verifyLanguageProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_LANGUAGE)) {
            property.setLocaleOff(true);
            String[][] languages = LocaleManager.GetAvailableLanguages();
            EnumValue[] enums = new EnumValue[languages.length];
            Locale locale = localeManager.getLocale();
            property.setDefaultValue(locale.getLanguage());
            for (int i = 0; i < languages.length; i++) {
                String enum_name = languages[i][1];
                String enum_value = languages[i][0];
                enums[i] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), enum_name, enum_value);
            }
            property.setEnums(enums);
        }
        return property;
    }

    /**
     * One choice per row of GetAvailableCountrys, with column 1 as the name and column 0 as the
     * stored value. The default becomes the current locale's country code, which can be empty for
     * a language-only locale.
     */
    public Property verifyCountryProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_COUNTRY)) {
            property.setLocaleOff(true);
            String[][] countrys = LocaleManager.GetAvailableCountrys();
            EnumValue[] enums = new EnumValue[countrys.length];
            Locale locale = localeManager.getLocale();
            property.setDefaultValue(locale.getCountry());
            for (int i = 0; i < countrys.length; i++) {
                String enum_name = countrys[i][1];
                String enum_value = countrys[i][0];
                enums[i] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), enum_name, enum_value);
            }
            property.setEnums(enums);
        }
        return property;
    }

    /**
     * Two fixed choices stored as "1" and "0", labelled with the object's "property.true" and
     * "property.false" strings. The labels are read through the host's locale manager rather than
     * the cached field.
     */
    public Property verifyBooleanProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
            property.setLocaleOff(true);
            EnumValue[] enums = new EnumValue[2];
            enums[0] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), getHost().getLocaleManager().getObjectString(property.getObjectName(), "property.true"), "1");
            enums[1] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), getHost().getLocaleManager().getObjectString(property.getObjectName(), "property.false"), "0");
            property.setEnums(enums);
        }
        return property;
    }

    /**
     * Each valid encoding serves as both name and stored value. The default becomes the locale
     * manager's current encoding.
     */
    public Property verifyCharsetProperty(Property property) {
        if (property == null) return property;
        String parse = property.getParse();
        if (parse != null && parse.equalsIgnoreCase(PARSE_CHARSET)) {
            property.setLocaleOff(true);
            String[] characterEncoding = localeManager.getValidCharacterEncodings();
            EnumValue[] enums = new EnumValue[characterEncoding.length];
            for (int i = 0; i < characterEncoding.length; i++) {
                String enum_name = characterEncoding[i];
                String enum_value = characterEncoding[i];
                enums[i] = new EnumValue(property.getObjectName(), property.getName(), property.getVariable(), enum_name, enum_value);
            }
            property.setEnums(enums);
            property.setDefaultValue(localeManager.getCharacterEncoding());
        }
        return property;
    }

    /**
     * Builds the edit view of one property. Unlike getRead, info may be null, in which case the
     * property default is shown. The value comes from the property's own name rather than its
     * value key, and the format falls back from the edit format to the general format. Object
     * references get a time-based view id, and every view takes this object's name. parse must not
     * be null, because it is compared directly once the object-type test has passed.
     */
    public ViewStructure getEdit(TObject tobject, Property property, StringHash info) {
        ViewStructure viewStructure = null;
        if (tobject != null && property != null) {
            long objectid = 0;
            String value = null;
            if (info != null) {
                objectid = DataUtility.StringToLong(info.get(tobject.getIdentity()));
                value = info.get(property.getName());
            }
            String format = property.getEditFormat();
            if (format == null) format = property.getFormat();
            String parse = property.getParse();
            if (IsParseObject(parse)) {
                viewStructure = new ViewStructure(getHost().currentTimeMillis(), property.getName());
            } else {
                viewStructure = new ViewStructure(objectid, property.getName());
            }
            viewStructure.setObjectName(tobject.getName());
            String variable = property.getVariable();
            if (variable == null) variable = VAR_STRING;
            if (IsParseObjectType(parse)) {
                property = verifyObjectTypeProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_LOCALE)) {
                property = verifyLocaleProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_CURRENCY)) {
                property = verifyCurrencyProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_LANGUAGE)) {
                property = verifyLanguageProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_COUNTRY)) {
                property = verifyCountryProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_CHARSET)) {
                property = verifyCharsetProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_TIMEZONE)) {
                property = verifyTimeZoneProperty(property);
            }
            if (parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
                property = verifyBooleanProperty(property);
            }
            // This must come after the verify calls, since locale, language, country, currency and
            // charset verification have just set the default used here.
            if (value == null) value = property.getDefaultValue();
            if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_CHARSET)
                    || parse.equalsIgnoreCase(PARSE_LANGUAGE) || parse.equalsIgnoreCase(PARSE_COUNTRY)
                    || parse.equalsIgnoreCase(PARSE_LOCALE) || parse.equalsIgnoreCase(PARSE_CURRENCY)
                    || parse.equalsIgnoreCase(PARSE_TIMEZONE) || IsParseObjectType(parse)) {
                if (format == null) format = FORMAT_MULTIPLE;
                if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                    viewStructure.setDisplayFormat(5);
                } else if (format.equalsIgnoreCase(FORMAT_SINGLE)) {
                    viewStructure.setDisplayFormat(4);
                } else {
                    viewStructure.setDisplayFormat(8);
                }
            } else if (parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
                // Edit mode has separate codes for boolean (2) and datetime, date and time (16,
                // 17, 18), which the display path does not set.
                viewStructure.setDisplayFormat(2);
            } else if (parse.equalsIgnoreCase(PARSE_DATETIME)) {
                viewStructure.setDisplayFormat(16);
            } else if (parse.equalsIgnoreCase(PARSE_DATE)) {
                viewStructure.setDisplayFormat(17);
            } else if (parse.equalsIgnoreCase(PARSE_TIME)) {
                viewStructure.setDisplayFormat(18);
            } else if (parse.equalsIgnoreCase(PARSE_PASSWORD)) {
                viewStructure.setDisplayFormat(1);
            } else if (parse.equalsIgnoreCase(PARSE_INETADDR)) {
                viewStructure.setDisplayFormat(65);
            } else {
                viewStructure.setDisplayFormat(0);
            }
            EnumValue[] enums = property.getEnums();
            if (IsParseObject(parse)) {
                if (format == null) format = FORMAT_SELECT;
                if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                    viewStructure.setDisplayFormat(5);
                } else if (format.equalsIgnoreCase(FORMAT_SINGLE)) {
                    viewStructure.setDisplayFormat(4);
                } else if (format.equalsIgnoreCase(FORMAT_SELECT)) {
                    viewStructure.setDisplayFormat(6);
                } else {
                    viewStructure.setDisplayFormat(8);
                }
                String parseType = GetParseObjectName(tobject, property, info);
                if (parseType != null) {
                    // For reference types whose name contains "UniCountry", the property default
                    // becomes the identity of the first country record whose identity equals the
                    // current locale's country code.
                    if (parseType.indexOf("UniCountry") >= 0) {
                        TObject country = getHost().getObject(parseType);
                        if (country != null) {
                            Condition condition = new Condition();
                            Locale locale = getHost().getLocaleManager().getLocale();
                            condition.add(country.getIdentity(), locale.getCountry());
                            Object[] obs = getHost().search(country, condition);
                            if (obs != null && obs.length > 0) {
                                StringHash cinfo = (StringHash) obs[0];
                                if (cinfo != null) {
                                    property.setDefaultValue(cinfo.get(country.getIdentity()));
                                }
                            }
                        }
                    }
                    String parse_display = null;
                    TObject parseObject = getHost().getObject(parseType);
                    if (parseObject != null) {
                        parse_display = parseObject.getNameIdentity();
                    }

                    String show_value = getParseObjectShowName(viewStructure, parse, parse_display, property.getIdentity(), value, tobject, info);
                    if (show_value != null) value = show_value;
                    viewStructure = formatString(viewStructure, property.getName(), value, property.getVariable(), parse, format, enums);
                }
            } else if (variable.equalsIgnoreCase(VAR_DOUBLE) || variable.equalsIgnoreCase(VAR_FLOAT)) {
                viewStructure = formatDouble(viewStructure, property.getName(), DataUtility.StringToDouble(value), parse, format);
            } else if (variable.equalsIgnoreCase(VAR_LONG) || variable.equalsIgnoreCase(VAR_INT)) {
                if (parse != null && parse.equalsIgnoreCase(PARSE_INETADDR)) {
                    viewStructure = formatInetAddress(viewStructure, property.getName(), value, parse, format, enums);
                } else {
                    // Date-like longs receive the raw stored value and the default separately.
                    // formatLong then expands "now" or "+"/"-" offsets only when the record has no
                    // value of its own.
                    if (parse.equalsIgnoreCase(PARSE_DATE) || parse.equalsIgnoreCase(PARSE_DATETIME) || parse.equalsIgnoreCase(PARSE_TIME)) {
                        String lv = null;
                        if (info != null) {
                            lv = info.get(property.getName());
                        }
                        viewStructure = formatLong(viewStructure, property.getName(), lv, property.getDefaultValue(), property.getVariable(), parse, format, enums);
                    } else {
                        viewStructure = formatLong(viewStructure, property.getName(), value, variable, parse, format, enums);
                    }
                }
            } else {
                viewStructure = formatString(viewStructure, property.getName(), value, property.getVariable(), parse, format, enums);
            }
        }
        return viewStructure;
    }

    /**
     * Validates the submitted record and returns a map of field name to error text, or null when
     * nothing failed. Only properties named in items are checked. With items null or empty every
     * property is checked. As a side effect, numeric and datetime fields are rewritten in info.
     */
    public StringHash getEditError(LocaleManager localeManager, TObject tobject, StringHash info, Unit[] items) {
        StringHash err = null;
        if (tobject != null && info != null) {
            Property[] property = null;
            if (items != null && items.length > 0) {
                property = new Property[items.length];
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null)
                        property[i] = tobject.getProperty(items[i].getName());
                }
            } else {
                property = tobject.getProperties();
            }
            if (property == null) return err;
            for (int i = 0; i < property.length; i++) {
                if (property[i] != null) {
                    String name = property[i].getName();
                    boolean isGo = items == null || items.length == 0;
                    if (items != null && items.length > 0) {
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null && items[j].getName().equals(name)) {
                                isGo = true;
                                break;
                            }
                        }
                    }
                    if (isGo) {
                        String value = info.get(name);

                        boolean isErr = false;
                        String format = property[i].getEditFormat();
                        if (format == null) format = property[i].getFormat();
                        String parseType = property[i].getParse();
                        String variableType = property[i].getVariable();
                        boolean isNotNull = property[i].getNotnull();
                        if (format == null) format = "";
                        // Numeric parses are rewritten in info before any check, so an input that
                        // StringToDouble reads as 3 is stored back as "3.0". parseType and
                        // variableType must not be null.
                        if (parseType.equalsIgnoreCase(PARSE_INT) || parseType.equalsIgnoreCase(PARSE_LONG)) {
                            long l_value = DataUtility.StringToLong(value);
                            info.put(name, l_value + "");
                        }
                        if (parseType.equalsIgnoreCase(PARSE_DOUBLE) || parseType.equalsIgnoreCase(PARSE_FLOAT)) {
                            double d_value = DataUtility.StringToDouble(value);
                            info.put(name, d_value + "");
                        }
                        if (variableType.equalsIgnoreCase(VAR_STRING)) {
                            if (!parseType.equalsIgnoreCase(PARSE_STRING)) {
                                if (parseType.equalsIgnoreCase(PARSE_PASSWORD)) {
                                    // Passwords are decoded through the host before the not-null
                                    // check, so that check sees the decoded text.
                                    value = host.getMilaLin().deCode(value);
                                } else if (parseType.equalsIgnoreCase(PARSE_EMAIL)) {
                                    if (value != null) {
                                        // An email only needs an "@". When it has none and is not
                                        // empty, the submitted text itself becomes the error
                                        // entry.
                                        if (value.indexOf("@") == -1) {
                                            isErr = true;
                                        }
                                    }
                                }
                            }
                        } else if (variableType.equalsIgnoreCase(VAR_INT) || variableType.equalsIgnoreCase(VAR_LONG)) {
                            if (parseType.equalsIgnoreCase(PARSE_STRING)) {
                                long l_value = DataUtility.StringToLong(value);
                                info.put(name, l_value + "");
                            } else if (parseType.equalsIgnoreCase(PARSE_DATETIME)) {
                                Calendar calendar = null;
                                // A purely numeric value is parsed with the format only when its
                                // length matches the format's, for example six digits against
                                // "HHmmss"; other numbers are rejected. Non-numeric text always
                                // goes to StringToCalendar.
                                if (!DataUtility.IsNumber(value) || value.length() == format.length()) {
                                    calendar = DataUtility.StringToCalendar(value, format);
                                }
                                if (calendar != null) {
                                    long l_value = calendar.getTimeInMillis();
                                    info.put(name, l_value + "");
                                } else {
                                    isErr = true;
                                    // On a parse failure, the error entry is the localized
                                    // date-time format message rather than the input.
                                    value = localeManager.getObjectString(tobject.getName(), "message.info.error.datatimeformat");
                                }
                            } else if (parseType.equalsIgnoreCase(PARSE_BOOLEAN)) {

                            } else if (parseType.equalsIgnoreCase(PARSE_ENUM)) {
                                if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {

                                } else if (format.equalsIgnoreCase(FORMAT_SINGLE)) {

                                }
                            }
                        }
                        // The not-null rule is checked only when no earlier error was found, so a
                        // field produces at most one entry.
                        if (!isErr && isNotNull) {
                            if (value == null || value.length() == 0) {
                                isErr = true;
                            }
                        }
                        if (isErr) {
                            // The entry is the offending value, or the localized
                            // "message.info.error.null" text when that value is empty, for example
                            // for a required blank field.
                            if (value == null || value.length() == 0)
                                value = localeManager.getObjectString(tobject.getName(), "message.info.error.null");
                            if (err == null) err = new StringHash();
                            err.put(name, value);
                        }
                    }
                }
            }
        }
        return err;
    }

    /**
     * Reads a search form back into one view per property, using the form's field names. These are
     * "textfield"+name for text, "textfield"+name+"less" or "more" for numeric and date ranges,
     * "check"+name+enum name for each multiple-choice box, and "radio"+name or "select"+name
     * otherwise. requestInfo and every property's parse must not be null.
     */
    public ViewStructure[] getSearchViewStructure(TObject tobject, Property[] property, StringHash requestInfo) {
        if (property == null) return null;
        ViewStructure[] vs = new ViewStructure[property.length];
        for (int i = 0; i < property.length; i++) {
            String name = property[i].getName();
            String value = null;
            String key = null;
            String format = property[i].getEditFormat();
            if (format == null) format = property[i].getFormat();
            String parse = property[i].getParse();
            String variable = property[i].getVariable();
            long now = getHost().currentTimeMillis();
            vs[i] = new ViewStructure(now, name);
            EnumValue[] attachValue = property[i].getEnums();
            if (parse.equalsIgnoreCase(PARSE_STRING) || parse.equalsIgnoreCase(PARSE_PASSWORD) || parse.equalsIgnoreCase(PARSE_EMAIL)) {
                key = "textfield" + name;
                value = requestInfo.get(key);
                if (parse.equalsIgnoreCase(PARSE_PASSWORD)) {

                } else if (parse.equalsIgnoreCase(PARSE_DATE) || parse.equalsIgnoreCase(PARSE_DATETIME) || parse.equalsIgnoreCase(PARSE_TIME)) {
                    if (value == null)
                        value = DataUtility.StringToDate(value, format).getTime() + "";
                }
            } else if (parse.equalsIgnoreCase(PARSE_INT) || parse.equalsIgnoreCase(PARSE_DOUBLE) ||
                    parse.equalsIgnoreCase(PARSE_FLOAT) || parse.equalsIgnoreCase(PARSE_LONG) ||
                    parse.equalsIgnoreCase(PARSE_DATE) || parse.equalsIgnoreCase(PARSE_DATETIME) ||
                    parse.equalsIgnoreCase(PARSE_TIME)) {
                // Range parses keep their bounds as two sub-views named "less" and "more", which
                // getSearchCondition turns into comparisons. Empty text counts as no bound, and
                // the main content stays null.
                ViewStructure[] subvs = new ViewStructure[2];
                key = "textfield" + name + "less";
                value = requestInfo.get(key);
                subvs[0] = new ViewStructure(now, "less");
                if (value != null && value.length() == 0) value = null;
                subvs[0].setContent(value);
                key = "textfield" + name + "more";
                value = requestInfo.get(key);
                subvs[1] = new ViewStructure(now, "more");
                if (value != null && value.length() == 0) value = null;
                subvs[1].setContent(value);
                vs[i].setSubViewStructures(subvs);
                value = null;
            } else if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
                if (attachValue != null) {
                    if (format == null) format = FORMAT_MULTIPLE;
                    if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                        // Checked boxes combine by variable type: int or long values are added
                        // into one mask, so checked 1 and 4 give "5", while string values are
                        // joined with ";", as in "a;b".
                        for (int j = 0; j < attachValue.length; j++) {
                            String attvalue = attachValue[j].getName();
                            key = "check" + name + attvalue;
                            String temp = requestInfo.get(key);
                            if (temp != null && temp.length() > 0) {
                                if (variable.equalsIgnoreCase(VAR_INT) || variable.equalsIgnoreCase(VAR_LONG)) {
                                    long s = DataUtility.StringToLong(temp);
                                    s += DataUtility.StringToLong(value);
                                    value = s + "";
                                } else {
                                    if (value == null) {
                                        value = temp;
                                    } else {
                                        value += (";" + temp);
                                    }
                                }
                            }
                        }
                    } else if (format.equalsIgnoreCase(FORMAT_SINGLE) || parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
                        // Booleans always read the radio field, whatever the format, and only when
                        // the property has enums.
                        key = "radio" + name;
                        value = requestInfo.get(key);
                    } else {
                        key = "select" + name;
                        value = requestInfo.get(key);
                    }
                }
            }
            // Empty input is stored as null, so getSearchCondition adds no term for it.
            if (value != null && value.length() == 0) value = null;
            vs[i].setContent(value);
        }
        return vs;
    }

    /**
     * Renders a double according to its format. Text starting with "confine:" uses the plain
     * conversion, text starting with "degree" uses DoubleToDegree with an optional range check,
     * and anything else, including null, is passed to DataUtility as a pattern.
     */
    private ViewStructure formatDouble(ViewStructure viewStructure, String name, double value, String parse, String format) {
        if (format != null) {
            if (format.startsWith(FORMAT_CONFINE + ":")) {
                viewStructure.setContent(DataUtility.DoubleToString(value));
            } else if (format.startsWith("degree")) {
                int min = 0;
                int max = 0;
                // The syntax is "degree[min'max]": '[' or '(' makes the lower bound inclusive or
                // exclusive, and ']' or ')' does the same for the upper bound. Example:
                // "degree(0'360]" shows values with 0 < v ≤ 360 and blanks all others.
                int minType = 2;// [..]
                int maxType = -2;// [..]
                int length = format.length();
                if (length > "degree".length()) {
                    char ch = format.charAt("degree".length());
                    if (ch == '[') {
                        minType = 2;
                    } else if (ch == '(') {
                        minType = 1;
                    }
                    ch = format.charAt(length - 1);
                    if (ch == ']') {
                        maxType = -2;
                    } else if (ch == ')') {
                        maxType = -1;
                    }
                    int loc = format.indexOf("'");
                    if (loc > 0) {
                        // Starting one character past "degree" skips the opening bracket, and
                        // stopping before the last character skips the closing one.
                        min = DataUtility.StringToInt(format.substring("degree".length() + 1, loc));
                        max = DataUtility.StringToInt(format.substring(loc + 1, length - 1));
                    }
                }
                // Equal bounds turn the check off, which includes plain "degree", where both stay
                // 0.
                if (min != max && ((minType == 2 && value < min)
                        || (minType == 1 && value <= min)
                        || (maxType == -2 && value > max)
                        || (maxType == -1 && value >= max))) {
                    viewStructure.setContent("");
                } else {
                    viewStructure.setContent(DataUtility.DoubleToDegree(value));
                }
            } else {
                viewStructure.setContent(DataUtility.DoubleToString(value, format));
            }
        } else {
            viewStructure.setContent(DataUtility.DoubleToString(value, format));
        }
        return viewStructure;
    }

    /**
     * Parses other than blob leave the view untouched. The download format picks code 33, and any
     * other format picks 32.
     */
    private ViewStructure formatBlob(ViewStructure viewStructure, String localeName, String parse, String format) {
        if (parse.equalsIgnoreCase(PARSE_BLOB)) {
            if (format == null) format = "";
            if (format.equalsIgnoreCase(FORMAT_DOWNLOAD)) {
                viewStructure.setDisplayFormat(33);
            } else {
                viewStructure.setDisplayFormat(32);
            }
            viewStructure.setContent(localeName);
        }
        return viewStructure;
    }

    /**
     * The path itself becomes the content. The download format picks code 36, and any other format
     * picks 34.
     */
    private ViewStructure formatUrl(ViewStructure viewStructure, String filePath, String parse, String format) {
        if (parse.equalsIgnoreCase(PARSE_URL)) {
            if (format == null) format = "";
            if (format.equalsIgnoreCase(FORMAT_DOWNLOAD)) {
                viewStructure.setDisplayFormat(36);
            } else {
                viewStructure.setDisplayFormat(34);
            }
            viewStructure.setContent(filePath);
        }
        return viewStructure;
    }

    /**
     * Dotted addresses pass through unchanged. Otherwise the value is read as a long and converted
     * with LongToIp, and the original text is kept if the result is still not a valid address.
     * Negative numbers are shown unchanged.
     */
    private ViewStructure formatInetAddress(ViewStructure viewStructure, String name, String value, String parse, String format, EnumValue[] enums) {
        String strvalue = "";
        String formatValue = value;
        if (!DataUtility.CheckIpAddress(value)) {
            long lvalue = DataUtility.StringToLong(value);
            if (lvalue >= 0) {
                strvalue = DataUtility.LongToIp(lvalue);
                if (DataUtility.CheckIpAddress(strvalue)) {
                    formatValue = strvalue;
                } else {
                    formatValue = value;
                }
            }
        }
        viewStructure.setContent(formatValue);
        return viewStructure;
    }

    /**
     * Content is set only for a colon-separated address that CheckMac accepts. Otherwise the view
     * keeps whatever content it had before.
     */
    private ViewStructure formatMac(ViewStructure viewStructure, String name, String value, String parse, String format, EnumValue[] enums) {
        String formatValue = value;
        if (DataUtility.CheckMac(formatValue, ":")) {
            viewStructure.setContent(formatValue);
        }
        return viewStructure;
    }

    /**
     * Sets the content and, for enum-like parses, an EnumStructure that lists every choice. The
     * value may hold several stored values separated by ";". Each enum whose stored value appears
     * is added as a selected copy and every other enum as a plain copy, so the list keeps the enum
     * order. With several matches, the shown text is the label of the last one.
     */
    private ViewStructure formatString(ViewStructure viewStructure, String name, String value, String variable, String parse, String format, EnumValue[] enums) {
        if (value == null) value = "";

        String formatValue = value;
        if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_LOCALE)
                || parse.equalsIgnoreCase(PARSE_CHARSET) || parse.equalsIgnoreCase(PARSE_LANGUAGE)
                || parse.equalsIgnoreCase(PARSE_COUNTRY) || parse.equalsIgnoreCase(PARSE_CURRENCY)
                || parse.equalsIgnoreCase(PARSE_TIMEZONE) || IsParseObjectType(parse)) {
            EnumStructure enumStructure = new EnumStructure(viewStructure.getObjectName(), variable, name, value);
            StringTokenizer valueTokens = null;
            if (enums != null && enums.length > 0) {
                for (int i = 0; i < enums.length; i++) {
                    String valueT = null;
                    boolean isSelect = false;
                    // The tokenizer is rebuilt for each enum, because one pass over it uses up its
                    // tokens.
                    valueTokens = new StringTokenizer(value, ";");
                    if (valueTokens != null) {
                        while (valueTokens.hasMoreTokens()) {
                            valueT = valueTokens.nextToken();
                            if (valueT != null) {
                                if (enums[i] != null && valueT.equals(enums[i].getValue())) {
                                    EnumValue ev = enums[i].getCopy();
                                    ev.setSelected(true);
                                    enumStructure.add(ev);
                                    formatValue = enums[i].getDisplayValue(this.localeManager);
                                    enumStructure.setDisplayValue(formatValue);
                                    isSelect = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isSelect) {
                        if (enums[i] != null)
                            enumStructure.add(enums[i].getCopy());
                    }
                }
                viewStructure.setEnum(enumStructure);
            }
        } else if (parse.equalsIgnoreCase(PARSE_DATE) || parse.equalsIgnoreCase(PARSE_DATETIME)
                || parse.equalsIgnoreCase(PARSE_TIME)) {
            // Only the "now" keyword and "+"/"-" offsets are turned into date text here. Any other
            // value, including a stored number, is shown unchanged.
            if (value.equals(PARSE_DATETIME_NOW)) {
                formatValue = DataUtility.LongToDateString(getHost().currentTimeMillis(), format);

            } else if (value.indexOf("+") == 0) {
                value = value.substring(1, value.length());
                formatValue = DataUtility.LongToDateString(makeDefaultTime(value, true), format);
            } else if (value.indexOf("-") == 0) {
                value = value.substring(1, value.length());
                formatValue = DataUtility.LongToDateString(makeDefaultTime(value, false), format);
            }
        } else if (parse.equalsIgnoreCase(PARSE_PASSWORD)) {
            // Password content is shown after decoding through the host.
            formatValue = host.getMilaLin().deCode(value);
        }
        viewStructure.setContent(formatValue);
        return viewStructure;
    }

    // offset given as "Y-M-D h:m:s", added to or subtracted from the current time
    private long makeDefaultTime(String format, boolean isAdd) {
        Calendar ca = Calendar.getInstance();
        long re = ca.getTime().getTime();
        int Y = 0;
        int M = 0;
        int D = 0;
        int h = 0;
        int s = 0;
        int m = 0;
        // Example: "0-1-0 2:30:0" with isAdd adds one month, two hours and thirty minutes. Missing
        // parts count as zero.
        StringTokenizer tokens = new StringTokenizer(format, " ");
        String date = null;
        if (tokens.hasMoreTokens()) date = tokens.nextToken();
        String time = null;
        if (tokens.hasMoreTokens()) time = tokens.nextToken();
        if (date != null) {
            tokens = new StringTokenizer(date, "-");
            if (tokens.hasMoreTokens()) Y = DataUtility.StringToInt(tokens.nextToken());
            if (tokens.hasMoreTokens()) M = DataUtility.StringToInt(tokens.nextToken());
            if (tokens.hasMoreTokens()) D = DataUtility.StringToInt(tokens.nextToken());
        }
        if (time != null) {
            tokens = new StringTokenizer(time, ":");
            if (tokens.hasMoreTokens()) h = DataUtility.StringToInt(tokens.nextToken());
            // The second time part is stored in s and added as minutes, and the third in m and
            // added as seconds.
            if (tokens.hasMoreTokens()) s = DataUtility.StringToInt(tokens.nextToken());
            if (tokens.hasMoreTokens()) m = DataUtility.StringToInt(tokens.nextToken());
        }

        // Fields are added from largest to smallest, so end-of-month clamping follows Calendar's
        // rules for each step in that order.
        if (isAdd) {
            ca.add(Calendar.YEAR, Y);
            ca.add(Calendar.MONTH, M);
            ca.add(Calendar.DAY_OF_MONTH, D);
            ca.add(Calendar.HOUR, h);
            ca.add(Calendar.MINUTE, s);
            ca.add(Calendar.SECOND, m);
        } else {
            ca.add(Calendar.YEAR, -Y);
            ca.add(Calendar.MONTH, -M);
            ca.add(Calendar.DAY_OF_MONTH, -D);
            ca.add(Calendar.HOUR, -h);
            ca.add(Calendar.MINUTE, -s);
            ca.add(Calendar.SECOND, -m);
        }
        re = ca.getTime().getTime();
        return re;
    }

    /**
     * Variant with no default value, so a missing date value stays blank.
     */
    private ViewStructure formatLong(ViewStructure viewStructure, String name, String value, String variable, String parse, String format, EnumValue[] enums) {
        return formatLong(viewStructure, name, value, null, variable, parse, format, enums);
    }

    /**
     * True when a format contains none of "yy", "MM" or "dd", for example "HH:mm". Such formats
     * are printed as a time of day even under a date parse. A null format gives false.
     */
    private boolean aloneTime(String format) {
        if (format != null) {
            if (format.indexOf("yy") == -1) {
                if (format.indexOf("MM") == -1) {
                    if (format.indexOf("dd") == -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private ViewStructure formatLong(ViewStructure viewStructure, String name, String value, String defaultValue, String variable, String parse, String format, EnumValue[] enums) {
        long lvalue = 0;
        // A dot after the first character sends the text through Double, which throws
        // NumberFormatException on malformed text such as "1.x". The result is truncated toward
        // zero, so "12.7" becomes 12.
        if (value != null && value.indexOf(".") > 0) {
            Double doub = new Double(value);
            lvalue = doub.longValue();
        } else {
            lvalue = DataUtility.StringToLong(value);
        }
        String formatValue = "";
        if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
            EnumStructure enumStructure = new EnumStructure(viewStructure.getObjectName(), variable, name, lvalue + "");
            boolean isMutiple = false;
            if (format != null) {
                if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                    isMutiple = true;
                }
            }
            if (enums != null && enums.length > 0) {
                formatValue = "";
                for (int i = 0; i < enums.length; i++) {
                    long enumvalue = DataUtility.StringToLong(enums[i].getValue());
                    // With the multiple format, the value is a bit mask. Each enum whose bits are
                    // all set is selected, and its label is added followed by ";". Example: value
                    // 5 with enums 1, 2 and 4 selects 1 and 4 and shows their labels. An enum with
                    // value 0 is selected only when the value itself is 0.
                    if (isMutiple) {
                        if (enumvalue == 0 && lvalue != 0) {
                            enumStructure.add(enums[i].getCopy());
                        } else if ((lvalue & enumvalue) == enumvalue) {
                            formatValue += (enums[i].getDisplayValue(this.localeManager) + ";");
                            EnumValue ev = enums[i].getCopy();
                            ev.setSelected(true);
                            enumStructure.add(ev);
                        } else {
                            enumStructure.add(enums[i].getCopy());
                        }
                    } else {
                        // Otherwise an enum is selected only on exact equality; if several match,
                        // the last label is shown.
                        if (lvalue == enumvalue) {
                            formatValue = enums[i].getDisplayValue(this.localeManager);
                            EnumValue ev = enums[i].getCopy();
                            ev.setSelected(true);
                            enumStructure.add(ev);
                        } else {
                            enumStructure.add(enums[i].getCopy());
                        }
                    }
                }
                viewStructure.setEnum(enumStructure);
            }
        } else if (parse.equalsIgnoreCase(PARSE_DATE) || parse.equalsIgnoreCase(PARSE_DATETIME) || parse.equalsIgnoreCase(PARSE_TIME)) {
            // A stored 0 shows blank. Only a missing value lets the default keyword or offset
            // apply.
            if (value != null) {
                if (lvalue != 0) {
                    if (parse.equalsIgnoreCase(PARSE_TIME) || aloneTime(format)) {
                        formatValue = DataUtility.LongToTimeString(lvalue, format);
                    } else {
                        formatValue = DataUtility.LongToDateString(lvalue, format);
                    }
                }
            } else if (defaultValue != null && defaultValue.length() > 0) {
                if (defaultValue.equals(PARSE_DATETIME_NOW)) {
                    formatValue = DataUtility.LongToDateString(getHost().currentTimeMillis(), format);
                } else if (defaultValue.indexOf("+") == 0) {
                    defaultValue = defaultValue.substring(1, defaultValue.length());
                    formatValue = DataUtility.LongToDateString(makeDefaultTime(defaultValue, true), format);
                } else if (defaultValue.indexOf("-") == 0) {
                    defaultValue = defaultValue.substring(1, defaultValue.length());
                    formatValue = DataUtility.LongToDateString(makeDefaultTime(defaultValue, false), format);
                }
            }
        } else if (parse.equalsIgnoreCase(PARSE_BOOLEAN)) {
            if (lvalue != 0) formatValue = localeManager.getString("message.true");
            else formatValue = localeManager.getString("message.false");
        } else {
            // Any other parse shows the number through LongToString.
            formatValue = DataUtility.LongToString(lvalue);
        }
        viewStructure.setContent(formatValue);
        return viewStructure;
    }

    /**
     * Turns a flat map of field values into a Condition. Each non-blank key that names a property
     * is built into an edit view by getEdit, then converted by the single-view overload. Range
     * sub-views are never created here, so numeric and date fields add no terms.
     */
    public Condition getSearchCondition(TObject tobject, StringHash info) {
        Condition condition = new Condition();
        if (tobject != null && info != null) {
            for (Enumeration<?> en = info.keys(); en.hasMoreElements(); ) {
                String key = (String) en.nextElement();
                String value = info.get(key);
                if (value != null && value.trim().length() > 0) {
                    Property pro = tobject.getProperty(key);
                    if (pro != null) {
                        ViewStructure vs = getEdit(tobject, pro, info);
                        if (vs != null) {
                            String parse = pro.getParse();
                            if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_BOOLEAN)
                                    || parse.equalsIgnoreCase(PARSE_LOCALE) || parse.equalsIgnoreCase(PARSE_CURRENCY)
                                    || parse.equalsIgnoreCase(PARSE_LANGUAGE) || parse.equalsIgnoreCase(PARSE_COUNTRY)
                                    || parse.equalsIgnoreCase(PARSE_CHARSET) || parse.equalsIgnoreCase(PARSE_TIMEZONE)) {
                                // getEdit has put the chosen label into the content for enum-like
                                // parses, so the raw submitted value is put back before the
                                // condition is built.
                                vs.setContent(value);
                            }
                            condition.add(getSearchCondition(vs, pro));
                        }
                    }
                }
            }
        }
        return condition;
    }

    /**
     * vs and property are paired by index, so vs must be at least as long as property.
     */
    public Condition getSearchCondition(ViewStructure[] vs, Property[] property) {
        Condition condition = new Condition();
        if (property != null) {
            for (int i = 0; i < property.length; i++) {
                condition.add(getSearchCondition(vs[i], property[i]));
            }
        }
        return condition;
    }

    /**
     * Returns an empty Condition when the view has neither content nor sub-views. Strings,
     * passwords and emails become "%value%" pattern matches. Multiple-format enum-like values on
     * int or long become a bit test, other enum formats match exactly, and ranges add less-than
     * and greater-than terms.
     */
    public Condition getSearchCondition(ViewStructure vs, Property property) {
        Condition condition = new Condition();
        if (vs != null && property != null && (vs.getContent() != null || vs.getSubViewStructures() != null)) {
            String format = property.getEditFormat();
            if (format == null) format = property.getFormat();
            String parse = property.getParse();
            String variable = property.getVariable();
            String value = vs.getContent();
            // For object references, the target's name column is searched for "%value%". The
            // identity of each matching record then becomes an equality on this property, and
            // these are joined with " OR " into one raw command. Example: matches with ids 3 and 9
            // join the commands for owner=3 and owner=9. References of the form "this." return
            // nothing, because their target type depends on each record.
            if (IsParseObject(parse)) {
                String type = parse;
                int loc = type.indexOf(":");
                if (loc != -1) type = type.substring(loc + 1);
                loc = type.indexOf("this.");
                if (loc == 0) {
                    return condition;
                }
                TObject to = host.getObject(type);
                if (to != null) {
                    Condition cond = new Condition();
                    String field = to.getNameIdentity();
                    cond.add(field, "%" + value + "%");
                    Object[] infos = host.search(to, cond);
                    if (infos != null && infos.length > 0) {
                        StringBuilder command = new StringBuilder();
                        boolean or = false;
                        for (int i = 0; i < infos.length; i++) {
                            StringHash info = (StringHash) infos[i];
                            String id = info.get(to.getIdentity());
                            if (id != null) {
                                cond = new Condition();
                                cond.add(property.getName(), id);
                                if (or) {
                                    command.append(" OR ");
                                } else {
                                    or = true;
                                }
                                command.append(cond.getCommand());
                            }
                        }
                        if (command.length() > 0) condition.addCommand(command.toString());
                    }
                }
            } else if (parse.equalsIgnoreCase(PARSE_STRING) || parse.equalsIgnoreCase(PARSE_PASSWORD)
                    || parse.equalsIgnoreCase(PARSE_EMAIL)) {
                if (value != null) {
                    value = "%" + value + "%";
                    condition.add(property.getName(), value);
                }
            } else if (parse.equalsIgnoreCase(PARSE_ENUM) || parse.equalsIgnoreCase(PARSE_BOOLEAN)
                    || parse.equalsIgnoreCase(PARSE_LOCALE) || parse.equalsIgnoreCase(PARSE_CURRENCY)
                    || parse.equalsIgnoreCase(PARSE_LANGUAGE) || parse.equalsIgnoreCase(PARSE_COUNTRY)
                    || parse.equalsIgnoreCase(PARSE_CHARSET) || parse.equalsIgnoreCase(PARSE_TIMEZONE)) {
                if (format == null) format = FORMAT_MULTIPLE;
                if (format.equalsIgnoreCase(FORMAT_MULTIPLE)) {
                    if (variable.equalsIgnoreCase(VAR_INT) || variable.equalsIgnoreCase(VAR_LONG)) {
                        if (value != null) {
                            // the bit mask goes into a raw command, so only its numeric form is used
                            long mask = DataUtility.StringToLong(value);
                            // Example: the value "6" on a column flags gives "flags&6=6", which
                            // matches rows with both bit 2 and bit 4 set.
                            String vcommand = property.getName() + "&" + mask + "=" + mask;
                            condition.addCommand(vcommand);
                        }
                    } else {
                        if (value != null) {
                            value = "%" + value + "%";
                            condition.add(property.getName(), value);
                        }
                    }
                } else {
                    if (value != null) {
                        condition.add(property.getName(), value);
                    }
                }
            } else if (parse.equalsIgnoreCase(PARSE_INT) || parse.equalsIgnoreCase(PARSE_DOUBLE)
                    || parse.equalsIgnoreCase(PARSE_FLOAT) || parse.equalsIgnoreCase(PARSE_LONG)
                    || parse.equalsIgnoreCase(PARSE_DATE) || parse.equalsIgnoreCase(PARSE_DATETIME)
                    || parse.equalsIgnoreCase(PARSE_TIME)) {
                ViewStructure[] subvs = vs.getSubViewStructures();
                if (subvs != null) {
                    for (int i = 0; i < subvs.length; i++) {
                        value = subvs[i].getContent();
                        if (value != null) {
                            String sign = subvs[i].getName();
                            // "less" maps to operator -1 and "more" to 1, the same codes
                            // getSumValue uses for {LESS} and {GREAT}.
                            if (sign.equals("less")) {
                                condition.add(property.getName(), value, -1);
                            } else if (sign.equals("more")) {
                                condition.add(property.getName(), value, 1);
                            }
                        }
                    }
                }
            }
        }
        return condition;
    }

    /**
     * Finds the display text of a referenced record. The target types come from GetParseObjectName
     * and may be several names separated by ";", tried in order. A type with a code identity is
     * searched by that column, limited to one row; otherwise the record is fetched by its numeric
     * id. The first record found supplies name from column key and sets the view's id and read
     * command. After that, later types are not queried.
     */
    private String getParseObjectShowName(ViewStructure vs, String parse, String key, String identity, String id, TObject tobject, StringHash info) {
        String name = null;
        if (parse != null && key != null && id != null) {
            parse = GetParseObjectName(tobject, parse, info);
            if (parse != null && parse.length() > 0) {
                StringTokenizer stk = new StringTokenizer(parse, ";");
                while (stk.hasMoreTokens()) {
                    String type = stk.nextToken();

                    // Id "0" returns at once: "public" for a type matching User, and an empty name
                    // for Default.
                    if (id.equals("0")) {
                        if (TObject.match(type, "User")) {
                            name = "public";
                            return name;
                        } else if (TObject.match(type, "Default")) {
                            name = "";
                            return name;
                        }
                    }
                    TObject parseObject = getHost().getObject(type);
                    if (parseObject != null) {
                        if (name == null) {
                            StringHash parseInfo = null;
                            String codeIdentity = parseObject.getCodeIdentity();
                            if (codeIdentity != null && codeIdentity.length() > 0) {
                                Condition condition = new Condition();
                                condition.add(codeIdentity, id);
                                condition.setCount(1);
                                Object[] obs = host.search(parseObject, condition);
                                if (obs != null && obs.length > 0 && obs[0] != null)
                                    parseInfo = (StringHash) obs[0];
                            } else {
                                parseInfo = host.getInfo(parseObject, DataUtility.StringToLong(id));
                            }
                            if (parseInfo != null) {
                                TObject myobject = null;
                                myobject = parseObject;
                                name = parseInfo.get(key);
                                vs.setId(DataUtility.StringToLong(parseInfo.get(myobject.getIdentity())));
                                vs.setCommand(myobject.getCommand("read"));
                            } else {
                                // When a type's lookup finds nothing, the scan ends instead of
                                // trying the next listed type, and null is returned.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return name;
    }
}
