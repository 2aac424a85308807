/*
 * Generates automatic values as a base string, optionally cut to baseLength characters, followed
 * by a counter advanced by step. getBaseString resolves the base for one record, and getNext
 * appends the next counter after the last value.
 */
package net.milalin.object;

import java.util.Date;

import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class AutoValue {

    public static final String AUTO_USERNAME = "username";
    public static final String AUTO_USERLOGIN = "userlogin";
    public static final String AUTO_USERID = "userid";

    String name;
    String base;
    int baseLength;
    int digit;
    int step;
    String treeName;

    public AutoValue(String name, String base, int digit, int step, String treeName) {
        setName(name);
        setBase(base);
        setDigit(digit);
        setStep(step);
        setTreeName(treeName);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBase(String base) {
        // A "prefix:length" base is split, so "ABC:2" stores "ABC" with baseLength 2; a colon in
        // the first or last position keeps the whole string.
        this.base = base;
        if (base != null) {
            int loc = base.indexOf(':');
            if (loc > 0 && loc < base.length() - 1) {
                this.base = base.substring(0, loc);
                this.baseLength = DataUtility.StringToInt(base.substring(loc + 1, base.length()));
            } else {
                // The base "time" keeps its baseLength; any other base uses its own length, e.g.
                // "ORD" gives 3.
                if (base.equals("time")) {
                    // base = time
                } else {
                    setBaseLength(base.length());
                }
            }
        }
    }

    public String getBase() {
        return base;
    }

    public String getBaseString(StringHash info) {
        String mybase = null;
        // base must be non-null here. A "this." base reads a field of info: "this.code:4" with
        // code "ABCDEF" gives "ABCD", and a missing field gives an empty string.
        int loc = base.indexOf("this.");
        if (loc == 0) {
            // this field
            loc = base.indexOf(':');
            String item = base.substring(5, base.length());
            if (info != null) {
                mybase = info.get(item);
            }
            if (mybase == null) {
                mybase = "";
            }
        } else {
            // literal base or time base type
            if (base.indexOf("yyyy") < 0 && base.indexOf("MM") < 0 && base.indexOf("dd") < 0) {
                mybase = base;
            } else {
                mybase = DataUtility.DateToString(new Date(), base);
            }
        }

        if (mybase != null && getBaseLength() > 0 && mybase.length() > getBaseLength()) {
            mybase = mybase.substring(0, getBaseLength());
        }

        return mybase;
    }

    public void setDigit(int digit) {
        this.digit = digit;
    }

    public int getDigit() {
        return digit;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public String getNext(String baseString, String value) {
        String newValue;
        // The part of value after baseString's length is the counter; the prefix itself is not
        // compared. Base "ORD", value "ORD0007" and step 1 give 8, in the width 4 of "0007".
        if (value != null && value.length() > 0 && digit > 0 && value.length() > baseString.length()) {
            long count = DataUtility.StringToLong(value.substring(baseString.length(), value.length()));
            newValue = baseString + DataUtility.LongToString(count + step, value.length() - baseString.length());
        } else {
            // Without a longer previous value, the counter starts at 1 in digit characters, or is
            // omitted when digit is not positive.
            if (digit > 0) {
                newValue = baseString + DataUtility.IntToString(1, digit);
            } else {
                newValue = baseString;
            }
        }
        return newValue;
    }

    public int getBaseLength() {
        return baseLength;
    }

    public void setBaseLength(int baseLength) {
        this.baseLength = baseLength;
    }

    public void setTreeName(String treeName) {
        this.treeName = treeName;
    }

    public String getTreeName() {
        return treeName;
    }

    public AutoValue getCopy() {
        AutoValue autoValue = new AutoValue(getName(), getBase(), getDigit(), getStep(), getTreeName());
        // setBase in the constructor recomputes baseLength, e.g. 3 from the stored "ABC" where
        // "ABC:2" gave 2, so the length is copied over.
        autoValue.setBaseLength(getBaseLength());

        return autoValue;
    }

}
