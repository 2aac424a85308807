/*
 * Computes and checks hierarchical codes made of a base prefix followed by fixed-width numeric
 * segments, one segment per level. GetUniqueValue, GetPrevValue and GetNextValue derive a new code
 * by adding a step to the numeric tail of existing codes. GetUpValue, GetLevel and the two Like
 * helpers measure or trim segments relative to the base. getMinValue and GetMaxValue pad a code
 * with an all-zero or all-nine segment, and numbers are always formatted through DataUtility at an
 * explicit width. The two check methods ask the host whether records already hold a value that
 * must not repeat, and report all hits in one foreground message.
 */
package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ObjectUtility
{

    // Always returns null.
    public static String GetMaxValue(Host host, TObject to, String identity, int length, String base, int level, String treeid)
    {
        String maxvalue = null;
        return maxvalue;
    }

    /**
     * Scans the records for the numeric tail of their identity field, keeps the largest tail (the
     * smallest when step is negative), adds step and returns base followed by that number at width
     * length. Example with length 3, step 1 and codes A004 and A009: tails 4 and 9, maximum 9,
     * result base plus 10 at width 3. A sum of zero or below yields null, e.g. step -1 with
     * smallest tail 1. A null or empty obs yields base plus step, with a negative step clamped to
     * 0.
     */
    public static String GetUniqueValue(Object obs[], String base, String identity, int length, int step)
    {
        String newvalue = null;
        if(obs != null && obs.length > 0)
        {
            int newcode = 0;
            boolean seeded = false;
            for(int i = 0; i < obs.length; i++)
            {
                // Each element must be a StringHash, or the cast throws ClassCastException; null
                // entries and codes shorter than length are skipped.
                StringHash info = (StringHash)obs[i];
                if(info == null)
                    continue;
                String code = info.get(identity);
                if(code == null || code.length() < length)
                    continue;
                int icode = DataUtility.StringToInt(code.substring(code.length() - length));
                // The first usable record seeds the running value.
                if(!seeded)
                {
                    seeded = true;
                    newcode = icode;
                    continue;
                }
                if(step < 0)
                {
                    if(newcode > icode)
                        newcode = icode;
                    continue;
                }
                if(newcode < icode)
                    newcode = icode;
            }

            if(base == null)
                base = "";
            // If no record was usable, newcode is still 0 here, so the result comes from step
            // alone.
            newcode += step;
            if(newcode > 0)
                newvalue = (new StringBuilder(String.valueOf(base))).append(DataUtility.IntToString(newcode, length)).toString();
        } else
        {
            if(base == null)
                base = "";
            if(step < 0)
                step = 0;
            newvalue = (new StringBuilder(String.valueOf(base))).append(DataUtility.IntToString(step, length)).toString();
        }
        return newvalue;
    }

    /**
     * Treats everything after the first basevalue.length characters of curvalue as a number,
     * subtracts step and writes it back at the tail's own width rather than at length. Example:
     * curvalue AB0007, basevalue AB, step 1 gives tail 7, then 6 at width 4 after AB. curvalue is
     * not checked to start with basevalue. Without a usable curvalue the result is basevalue plus
     * 1 at width length, the same seed GetNextValue returns.
     */
    public static String GetPrevValue(String curvalue, String basevalue, int length, int step)
    {
        String newvalue;
        if(basevalue == null)
            basevalue = "";
        if(curvalue != null && curvalue.length() > 0 && length > 0 && curvalue.length() > basevalue.length())
        {
            long number = DataUtility.StringToLong(curvalue.substring(basevalue.length(), curvalue.length()));
            newvalue = (new StringBuilder(String.valueOf(basevalue))).append(DataUtility.LongToString(number - (long)step, curvalue.length() - basevalue.length())).toString();
        } else
        if(length > 0)
            newvalue = (new StringBuilder(String.valueOf(basevalue))).append(DataUtility.IntToString(1, length)).toString();
        else
            newvalue = basevalue;
        return newvalue;
    }

    /**
     * Works like GetPrevValue but adds step; curvalue AB0007, basevalue AB and step 2 give 9 at
     * width 4 after AB.
     */
    public static String GetNextValue(String curvalue, String basevalue, int length, int step)
    {
        String newvalue;
        if(basevalue == null)
            basevalue = "";
        if(curvalue != null && curvalue.length() > 0 && length > 0 && curvalue.length() > basevalue.length())
        {
            long number = DataUtility.StringToLong(curvalue.substring(basevalue.length(), curvalue.length()));
            newvalue = (new StringBuilder(String.valueOf(basevalue))).append(DataUtility.LongToString(number + (long)step, curvalue.length() - basevalue.length())).toString();
        } else
        if(length > 0)
            newvalue = (new StringBuilder(String.valueOf(basevalue))).append(DataUtility.IntToString(1, length)).toString();
        else
            newvalue = basevalue;
        return newvalue;
    }

    /**
     * Returns the parent code by dropping the last segment. deep is how far value reaches past
     * base; when deep is not a multiple of length only the leftover characters are cut. Example
     * with base 10 and length 2: 100203 (deep 4) gives 1002, and 10020 (deep 3, remainder 1) also
     * gives 1002. A value no longer than base yields base. base must not be null, and length 0
     * throws ArithmeticException once deep is positive.
     */
    public static String GetUpValue(String value, String base, int length)
    {
        String newvalue = null;
        if(value == null)
            value = "";
        int deep = value.length() - base.length();
        if(deep <= 0)
        {
            newvalue = base;
        } else
        {
            int diff = Math.abs((deep - length) % length);
            if(diff == 0)
                newvalue = value.substring(0, value.length() - length);
            else
                newvalue = value.substring(0, value.length() - diff);
        }
        return newvalue;
    }

    /**
     * Appends length underscores to the parent code, giving a pattern as long as a full-segment
     * sibling of value; base 10, length 2 and value 1002 give 10__.
     */
    public static String GetSameLikeValue(String value, String base, int length)
    {
        String newvalue = GetUpValue(value, base, length);
        if(newvalue != null)
        {
            for(int i = 0; i < length; i++)
                newvalue = (new StringBuilder(String.valueOf(newvalue))).append("_").toString();

            return newvalue;
        } else
        {
            return newvalue;
        }
    }

    /**
     * Pads value with underscores to the end of its current segment, or adds a whole segment when
     * value already ends on a boundary. Example with base 10 and length 2: 1002 gives 1002__, and
     * 100 gives 100_. A value shorter than base is replaced by base plus length underscores.
     */
    public static String GetSubLikeValue(String value, String base, int length)
    {
        if(value == null)
            value = "";
        String newvalue = null;
        int number = 0;
        if(value.length() < base.length())
        {
            newvalue = base;
            number = length;
        } else
        {
            newvalue = value;
            number = (value.length() - base.length()) % length;
            if(number <= 0)
                number = length;
        }
        for(int i = 0; i < number; i++)
            newvalue = (new StringBuilder(String.valueOf(newvalue))).append("_").toString();

        return newvalue;
    }

    /**
     * Counts the whole segments after basecode by integer division, so a trailing partial segment
     * does not count. Example with basecode 10 and length 2: 100203 gives 2, and 10020 gives 1. A
     * null taxCode, one shorter than basecode, or a length of zero or below gives 0.
     */
    public static int GetLevel(String taxCode, String basecode, int length)
    {
        int level = 0;
        if(basecode == null)
            basecode = "";
        if(taxCode != null && taxCode.length() >= basecode.length() && length > 0)
        {
            int dept = taxCode.length();
            level = (dept - basecode.length()) / length;
            int newdept = level * length + basecode.length();
            if(newdept > dept)
            {
                for(int i = dept; i < newdept; i++)
                    taxCode = (new StringBuilder(String.valueOf(taxCode))).append("0").toString();

                level++;
            }
        }
        return level;
    }

    /**
     * Appends one zero segment of width length to taxcode; a null taxcode becomes the text null
     * through String.valueOf.
     */
    public static String getMinValue(String taxcode, String basecode, int length)
    {
        GetLevel(taxcode, basecode, length);
        String miniValue = (new StringBuilder(String.valueOf(taxcode))).append(DataUtility.LongToString(0L, length)).toString();
        return miniValue;
    }

    /**
     * Appends one all-nines segment: the loop sums 9 times each power of ten below length, so
     * length 3 gives 9 + 90 + 900 = 999. The int sum holds only for length up to 9.
     */
    public static String GetMaxValue(String taxcode, String basecode, int length)
    {
        GetLevel(taxcode, basecode, length);
        int max = 0;
        for(int i = 0; i < length; i++)
            max += (int)Math.pow(10D, i) * 9;

        String miniValue = (new StringBuilder(String.valueOf(taxcode))).append(DataUtility.LongToString(max, length)).toString();
        return miniValue;
    }

    /**
     * For each property listed by getNoSameValues whose value in hash is not blank, runs a search
     * for records holding that value, with an extra condition on the identity column and code 10
     * when identity is given. Each hit adds a localized name=value line under one header, and a
     * single foreground message goes out after the loop, so every clash is shown together. Returns
     * true when any property clashed; hash must not be null when the list is non-empty.
     */
    public static boolean checkNoSameValuse(Host host, TObject tObject, String identity, StringHash hash)
    {
        boolean sameval = false;
        String nosamevalues[] = tObject.getNoSameValues();
        if(nosamevalues != null && nosamevalues.length > 0)
        {
            StringBuffer sb = null;
            for(int i = 0; i < nosamevalues.length; i++)
            {
                String nowvalue = hash.get(nosamevalues[i]);
                if(nowvalue == null || nowvalue.trim().length() < 1)
                    continue;
                Condition sameCundition = new Condition();
                if(identity != null)
                    sameCundition.add(tObject.getIdentity(), identity, 10);
                sameCundition.add(nosamevalues[i], nowvalue);
                sameCundition.setSelect(nosamevalues[i]);
                // Only existence matters, so the search selects just this field and asks for at
                // most one row.
                sameCundition.setCount(1);
                Object samevalues[] = host.search(tObject, sameCundition);
                if(samevalues != null && samevalues.length > 0)
                {
                    // The header is built on the first hit only, so nothing is assembled when no
                    // value clashes.
                    if(sb == null)
                    {
                        sb = new StringBuffer();
                        sb.append(host.getLocaleManager().getString("message.sameValue.exists"));
                        sb.append("\r\n");
                    }
                    Property property = tObject.getProperty(nosamevalues[i]);
                    if(property != null)
                        sb.append(property.getLocaleName(host.getLocaleManager()));
                    else
                        sb.append(nosamevalues[i]);
                    sb.append("=");
                    sb.append(nowvalue);
                    sb.append("\r\n");
                    sameval = true;
                }
            }

            if(sameval)
                host.foregroundMessage(sb.toString());
        }
        return sameval;
    }

    /**
     * Runs the same per-property searches and builds the same message as checkNoSameValuse.
     */
    public static boolean checkNoSameValuesUnderTree(Host host, TObject tObject, String identity, StringHash hash)
    {
        boolean sameval = false;
        String nosamevalues[] = tObject.getNoSameValues();
        if(nosamevalues != null && nosamevalues.length > 0)
        {
            StringBuffer sb = null;
            for(int i = 0; i < nosamevalues.length; i++)
            {
                String nowvalue = hash.get(nosamevalues[i]);
                if(nowvalue == null || nowvalue.trim().length() < 1)
                    continue;
                Condition sameCundition = new Condition();
                if(identity != null)
                    sameCundition.add(tObject.getIdentity(), identity, 10);
                sameCundition.add(nosamevalues[i], nowvalue);
                sameCundition.setSelect(nosamevalues[i]);
                sameCundition.setCount(1);
                Object samevalues[] = host.search(tObject, sameCundition);
                if(samevalues != null && samevalues.length > 0)
                {
                    if(sb == null)
                    {
                        sb = new StringBuffer();
                        sb.append(host.getLocaleManager().getString("message.sameValue.exists"));
                        sb.append("\r\n");
                    }
                    Property property = tObject.getProperty(nosamevalues[i]);
                    if(property != null)
                        sb.append(property.getLocaleName(host.getLocaleManager()));
                    else
                        sb.append(nosamevalues[i]);
                    sb.append("=");
                    sb.append(nowvalue);
                    sb.append("\r\n");
                    sameval = true;
                }
            }

            if(sameval)
                host.foregroundMessage(sb.toString());
        }
        return sameval;
    }
}
