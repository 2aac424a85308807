/*
 * Represents one classification catalog for a target object type, owned by one user or shared when
 * the owner id is 0. CodeStructure supplies the code field and record map; this class adds target
 * object, owner and booking on top of it. Hierarchical codes follow a CodeOption built from
 * ObjectOption rows stored for the target object, and getUp uses it to derive and fetch the parent
 * catalog with the same target and owner. _getRight turns ownership or the host's right set into a
 * bitmask. Static helpers look catalogs up by code, target object and owner.
 */
package net.milalin.classification;

import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.object.CodeStructure;
import net.milalin.object.Property;
import net.milalin.object.TObject;
import net.milalin.object.code.CodeOperation;
import net.milalin.object.code.CodeOperationFactory;
import net.milalin.object.code.CodeOption;
import net.milalin.system.Host;
import net.milalin.system.Right;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class ObjectCatalog extends CodeStructure {

    /**
     * The methods below use these keys and values as string literals, not through the constants,
     * so a renamed key must be changed in both places.
     */
    public static final String OBJECT = "ObjectCatalog";
    public static final String FIELD_ID = "catalog_id";
    public static final String FIELD_CODE = "catalog_code";
    public static final String FIELD_NAME = "catalog_name";
    public static final String FIELD_OBJECT = "catalog_object";
    public static final String FIELD_OWNER = "catalog_owner";
    public static final String FIELD_BOOKING = "booking";
    public static final String FIELD_CONFIG = "catalog_config";
    public static final String CONFIG_PUBLIC = "0x00";
    public static final String CONFIG_PRIVATE = "0x01";
    public static final String FIELD_BASE = "catalog_base";
    public static final String FIELD_DEPTH = "catalog_depth";
    public static final String FIELD_DIGIT = "catalog_digit";
    public static final String FIELD_STEP = "catalog_step";
    public static final String FIELD_TREE = "catalog_tree";
    public static final String TREE_DEFAULT = "default";
    public static final String TREE_DEWEY = "dewey";
    private String targetObject;
    private long ownerId;
    /**
     * Cached result of getOwner; setOwnerId clears it so the next getOwner call loads the user for
     * the new id.
     */
    private User owner;
    private boolean booking;

    public ObjectCatalog(StringHash info) {
        super(info);
    }

    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);
        if (info == null) {
            return;
        }
        setTargetObject(info.get("catalog_object"));
        setOwnerId(DataUtility.StringToLong(info.get("catalog_owner")));
        setBooking(DataUtility.StringToBoolean(info.get("booking")));
    }

    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();
        if (info == null) {
            info = new StringHash();
        }
        info.put("catalog_object", getTargetObject());
        info.put("catalog_owner", getOwnerId());
        info.put("booking", isBooking());
        return info;
    }

    public String getTargetObject() {
        return this.targetObject;
    }

    public void setTargetObject(String targetObject) {
        this.targetObject = targetObject;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
        this.owner = null;
    }

    /**
     * Loads the user lazily and only for a positive owner id; with owner 0 the result is null.
     */
    public User getOwner(Host host) {
        if ((this.owner == null) && (getOwnerId() > 0L)) {
            this.owner = User.GetUser(host, getOwnerId());
        }
        return this.owner;
    }

    public void setBooking(boolean booking) {
        this.booking = booking;
    }

    public boolean isBooking() {
        return this.booking;
    }

    @Override
    public StringHash getUp(Host host) {
        StringHash info = null;
        String codeValue = getCodeValue();
        if ((codeValue == null) || (codeValue.length() < 1)) {
            return info;
        }
        if ((host == null) || (!host.isAlive())) {
            return info;
        }
        TObject tobject = host.getObject(getObjectName());
        if (tobject == null) {
            return info;
        }
        String upCode = null;
        CodeOption codeOption = getCodeOption(host);
        if (codeOption != null) {
            CodeOperation codeOperation = CodeOperationFactory.GetCodeOperation(codeOption);
            if (codeOperation != null) {
                upCode = codeOperation.getUpCode(codeValue, codeOption);
            }
        }
        if ((upCode != null) && (!upCode.isEmpty())) {
            Condition condition = new Condition();
            condition.add(getCodeField(), upCode);
            condition.add("catalog_object", getTargetObject());
            condition.add("catalog_owner", getOwnerId());
            condition.setCount(1);
            condition.setOrder(getCodeField());
            Object[] obs = host.search(tobject, condition);
            if ((obs != null) && (obs.length > 0)) {
                for (int i = 0; i < obs.length; i++) {
                    info = (StringHash) obs[i];
                    if (info != null) {
                        break;
                    }
                }
            }
        }
        return info;
    }

    @Override
    protected CodeOption getCodeOption(Host host) {
        if (this.codeOption == null) {
            if ((host == null) || (!host.isAlive())) {
                return this.codeOption;
            }
            TObject tobject = host.getObject(getObjectName());
            if (tobject == null) {
                return this.codeOption;
            }
            StringHash option = GetOptionFromObjectOption(host, getTargetObject());
            if (option == null) {
                return this.codeOption;
            }
            String base = option.get("catalog_base");
            int depth = DataUtility.StringToInt(option.get("catalog_depth"));
            int digit = DataUtility.StringToInt(option.get("catalog_digit"));
            int step = DataUtility.StringToInt(option.get("catalog_step"));
            String tree = option.get("catalog_tree");

            // The code column's maximum length limits how many levels fit after the base prefix.
            int codeFieldMaxlength = 0;
            Property p = tobject.getProperty(getCodeField());
            if (p != null) {
                codeFieldMaxlength = p.getMaxlength();
            }
            int maxDepth = 0;
            // Example: maxlength 12, base "A" and digit 2 give maxDepth (12 - 1) / 2 = 5, and a
            // stored depth of 0 then becomes 5. With digit 0, or maxlength not above digit,
            // maxDepth stays 0 and depth keeps its stored value.
            if ((digit > 0) && (codeFieldMaxlength > digit)) {
                maxDepth = (codeFieldMaxlength - base.length()) / digit;
                if (depth <= 0) {
                    depth = maxDepth;
                }
            }
            // Only positive depth, digit and step with a default or dewey tree produce an option;
            // otherwise the field stays null and getUp finds no parent.
            if ((base != null) && (depth > 0) && (digit > 0) && (step > 0)
                    && ((tree.equals("default")) || (tree.equals("dewey")))) {
                this.codeOption = new CodeOption(base, maxDepth, depth, digit, step, tree);
            }
        }
        return this.codeOption;
    }

    @Override
    protected int _getRight(Host host, User user) {
        int right = 0;
        // A shared catalog (owner 0) starts with read for everyone, including a null or non-normal
        // user, who gets nothing more.
        if (getOwnerId() == 0L) {
            right = 2;
        }
        if ((user == null) || (!user.isNormalUser(host))) {
            return right;
        }
        if (getOwnerId() == user.getId()) {
            // The owner gets 26, which is read, edit and remove together; add is not among them.
            right |= 26;
        } else if ((!Right.IsCanWrite(right)) && (host != null)) {
            StringBuilder condition = new StringBuilder();
            condition.append("catalog_object").append("=").append(getTargetObject());
            condition.append(",");
            condition.append("catalog_owner").append("=").append(getOwnerId());
            Vector<String> commands = host.getRightSet(getObjectName(), condition.toString());
            if (commands != null) {
                if (commands.contains("add")) {
                    right |= 4;
                }
                if (commands.contains("edit")) {
                    right |= 8;
                }
                if (commands.contains("read")) {
                    right |= 2;
                }
                if (commands.contains("remove")) {
                    right |= 16;
                }
            }
        }
        return right;
    }

    /**
     * Returns just the name column of the first catalog matching code, target object and owner, or
     * null. Empty code and empty object name are rejected.
     */
    public static String GetCatalogName(Host host, String code, String objectName, long ownerId) {
        if ((host == null) || (code == null) || (code.isEmpty()) || (objectName == null)
                || (objectName.isEmpty())) {
            return null;
        }
        TObject tobject = host.getObject("ObjectCatalog");
        if (tobject == null) {
            return null;
        }
        Condition condition = new Condition();
        condition.add("catalog_code", code);
        condition.add("catalog_object", objectName);
        condition.add("catalog_owner", ownerId);
        condition.setSelect("catalog_name");
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if ((obs != null) && (obs.length > 0) && (obs[0] != null)) {
            return (String) ((StringHash) obs[0]).get("catalog_name");
        }
        return null;
    }

    /**
     * Unlike GetCatalogName, accepts an empty code and searches with it; only null code is
     * rejected. Wraps the first matching row in a new ObjectCatalog.
     */
    public static ObjectCatalog GetCatalog(Host host, String code, String objectName, long ownerId) {
        if ((host == null) || (code == null) || (objectName == null) || (objectName.isEmpty())) {
            return null;
        }
        TObject tobject = host.getObject("ObjectCatalog");
        if (tobject == null) {
            return null;
        }
        Condition condition = new Condition();
        condition.add("catalog_code", code);
        condition.add("catalog_object", objectName);
        condition.add("catalog_owner", ownerId);
        condition.setCount(1);
        Object[] obs = host.search(tobject, condition);
        if ((obs != null) && (obs.length > 0) && (obs[0] != null)) {
            return new ObjectCatalog((StringHash) obs[0]);
        }
        return null;
    }

    @Override
    public String getObjectName() {
        return "ObjectCatalog";
    }

    @Override
    public String getCodeField() {
        return "catalog_code";
    }

    /**
     * Reads the six catalog settings stored as ObjectOption rows for the given object name, with
     * object id 0 and owner 0. Without usable arguments it returns an empty map and runs no
     * search. Otherwise it always returns a map with all six keys; depth, digit and step stay null
     * when no row supplies them.
     */
    public static StringHash GetOptionFromObjectOption(Host host, String objectName) {
        StringHash option = new StringHash();
        if ((host == null) || (objectName == null) || (objectName.isEmpty())) {
            return option;
        }
        String config = null;
        String base = null;
        String depth = null;
        String digit = null;
        String step = null;
        String tree = null;
        Condition condition = new Condition();
        condition.add("option_objectName", objectName);
        condition.add("option_objectId", 0L);
        condition.add("option_owner", 0L);
        // Raw clause limiting rows to the six setting names, combined with the equality conditions
        // above.
        String s = "(option_name='catalog_config') OR (option_name='catalog_base') OR (option_name='catalog_depth') OR (option_name='catalog_digit') OR (option_name='catalog_step') OR (option_name='catalog_tree')";

        condition.addCommand(s);
        TObject objectOptionObject = host.getObject("ObjectOption");
        Object[] objs = host.search(objectOptionObject, condition);
        if ((objs != null) && (objs.length > 0)) {
            for (int i = 0; i < objs.length; i++) {
                if ((objs[i] instanceof StringHash)) {
                    StringHash objectOptionInfo = (StringHash) objs[i];
                    String name = objectOptionInfo.get("option_name");

                    String value = objectOptionInfo.get("option_value");
                    // A missing value counts as empty text, so the checks below never see null.
                    value = value == null ? "" : value;
                    if (name != null) {
                        if (name.equals("catalog_config")) {
                            // A present but unrecognised config becomes "", not the public
                            // default; only a missing row gets "0x00" below.
                            config = (value.equals("0x00")) || (value.equals("0x01")) ? value : "";
                        } else if (name.equals("catalog_base")) {
                            base = value;
                        } else if (name.equals("catalog_depth")) {
                            // Numbers are normalised by parsing and printing again, so for example
                            // " 03" is stored as "3" if StringToInt accepts it.
                            depth = DataUtility.StringToInt(value) + "";
                        } else if (name.equals("catalog_digit")) {
                            digit = DataUtility.StringToInt(value) + "";
                        } else if (name.equals("catalog_step")) {
                            step = DataUtility.StringToInt(value) + "";
                        } else if (name.equals("catalog_tree")) {
                            // Any tree value other than default or dewey falls back to default.
                            tree = (value.equals("default")) || (value.equals("dewey")) ? value : "default";
                        }
                    }
                }
            }
        }
        // Defaults for settings with no row: public config, empty base, default tree.
        if (config == null) {
            config = "0x00";
        }
        if (base == null) {
            base = "";
        }
        if (tree == null) {
            tree = "default";
        }
        if ((config != null) || (base != null) || (depth != null) || (digit != null) || (step != null)
                || (tree != null)) {
            option = new StringHash();
            option.put("catalog_config", config);
            option.put("catalog_base", base);
            option.put("catalog_depth", depth);
            option.put("catalog_digit", digit);
            option.put("catalog_step", step);
            option.put("catalog_tree", tree);
        }
        return option;
    }

    /**
     * Offers the same rules as the instance getCodeOption for callers that already have the option
     * map and the code column length; no host lookup, no caching. Returns null when the settings
     * are incomplete or the tree style is unknown.
     */
    public static CodeOption GetCodeOption(StringHash option, int codeFieldMaxlength) {
        if (option == null) {
            return null;
        }
        String base = option.get("catalog_base");
        int depth = DataUtility.StringToInt(option.get("catalog_depth"));
        int digit = DataUtility.StringToInt(option.get("catalog_digit"));
        int step = DataUtility.StringToInt(option.get("catalog_step"));
        String tree = option.get("catalog_tree");

        int maxDepth = 0;
        // Same example as above: length 12, base "A", digit 2 give maxDepth 5, which also becomes
        // the depth when the stored depth is 0 or less.
        if ((digit > 0) && (codeFieldMaxlength > digit)) {
            maxDepth = (codeFieldMaxlength - base.length()) / digit;
            if (depth <= 0) {
                depth = maxDepth;
            }
        }
        if ((base != null) && (depth > 0) && (digit > 0) && (step > 0) && ((tree.equals("default"))
                || (tree.equals("dewey")))) {
            return new CodeOption(base, maxDepth, depth, digit, step, tree);
        }
        return null;
    }
}
