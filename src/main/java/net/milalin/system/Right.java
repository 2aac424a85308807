/*
 * Bit-flag permission values and helpers. Each IsCan method tests one bit of an int mask. GetRight
 * builds a mask from a number plus keywords found in a string. GetSecurity maps user-type names to
 * security levels and falls back to a numeric parse.
 */
package net.milalin.system;

import net.milalin.util.DataUtility;

public class Right {
    /**
     * RIGHT_NULL lies outside RIGHT_ALL. ServiceOp uses it to mean that a right has not been
     * worked out yet.
     */
    public static final int RIGHT_NULL = 0x8000;
    public static final int RIGHT_NONE = 0x0000;
    public static final int RIGHT_LIST = 0x0001;        // list object;
    public static final int RIGHT_READ = 0x0002;
    public static final int RIGHT_CREATE = 0x0004;
    public static final int RIGHT_WRITE = 0x0008;
    public static final int RIGHT_DELETE = 0x0010;
    public static final int RIGHT_READ_BLOB = 0x0020;
    public static final int RIGHT_WRITE_BLOB = 0x0040;
    public static final int RIGHT_ADMIN = 0x0080;
    /**
     * RIGHT_ALL sets the eight low bits, from LIST (0x01) up to ADMIN (0x80).
     */
    public static final int RIGHT_ALL = 0x00FF;

    public static boolean IsCanAdmin(int right){
        if ( (right&RIGHT_ADMIN)==RIGHT_ADMIN) return true;
        return false;
    }

    public static boolean IsCanRead(int right){
        if ( (right&RIGHT_READ)==RIGHT_READ) return true;
        return false;
    }
    public static boolean IsCanWrite(int right){
        if ( (right&RIGHT_WRITE)==RIGHT_WRITE) return true;
        return false;
    }
    public static boolean IsCanList(int right){
        if ( (right&RIGHT_LIST)==RIGHT_LIST) return true;
        return false;
    }
    public static boolean IsCanCreate(int right){
        if ( (right&RIGHT_CREATE)==RIGHT_CREATE) return true;
        return false;
    }
    public static boolean IsCanDelete(int right){
        if ( (right&RIGHT_DELETE)==RIGHT_DELETE) return true;
        return false;
    }
    public static boolean IsCanWriteBlob(int right){
        if ( (right&RIGHT_WRITE_BLOB)==RIGHT_WRITE_BLOB) return true;
        return false;
    }
    public static boolean IsCanReadBlob(int right){
        if ( (right&RIGHT_READ_BLOB)==RIGHT_READ_BLOB) return true;
        return false;
    }

    /**
     * Starts from the numeric value of the text, then ORs in a bit for each keyword found as a
     * case-sensitive substring. For example, "read,write" adds READ|WRITE, which is 0x000A. LIST
     * and the two blob bits can come only from the numeric part.
     */
    public static int GetRight(String righttype){
        int right = DataUtility.StringToInt(righttype);
        if (righttype!=null) {
            if (righttype.indexOf("create")>=0) {
                right |= RIGHT_CREATE;
            }
            if (righttype.indexOf("read")>=0) {
                right |= RIGHT_READ;
            }
            if (righttype.indexOf("write")>=0) {
                right |= RIGHT_WRITE;
            }
            if (righttype.indexOf("admin")>=0) {
                right |= RIGHT_ADMIN;
            }
            if (righttype.indexOf("delete")>=0) {
                right |= RIGHT_DELETE;
            }
        }
        return right;
    }

    /**
     * The names are matched ignoring case, so "Supervisor" gives 0x00F0. Any other text, including
     * null, goes to the numeric parse.
     */
    public static int GetSecurity(String usertype){
        if (usertype!=null) {
            if (usertype.equalsIgnoreCase("login")) return 0x0001;

            if (usertype.equalsIgnoreCase("normal")) return 0x0010;
            if (usertype.equalsIgnoreCase("supervisor")) return 0x00F0;

        }
        return DataUtility.StringToInt(usertype);
    }

}
