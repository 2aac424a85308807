package net.milalin.object;

import java.util.Vector;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Container for object right data
 *
 * @see net.milalin.object.ObjectStructure
 * @see net.milalin.object.TObject
 */

public final class ObjectRight extends ObjectStructure {

    /** Object Name */
    public static final String OBJECT    = "ObjectRight";

    /** ObjectRight Field: ID */
    public static final String FIELD_ID  = "right_id";

    /** ObjectRight Field: Code */
    public static final String FIELD_CODE  = "right_code";

    /** ObjectRight Field: Name */
    public static final String FIELD_NAME    = "right_name";

    /** ObjectRight Field: Owner */
    public static final String FIELD_OWNER   = "right_owner";

    /** ObjectRight Field: Owner Id */
    public static final String FIELD_OWNERID = "right_ownerId";

    /** ObjectRight Field: Target */
    public static final String FIELD_TARGET  = "right_target";

    /** ObjectRight Field: Condition */
    public static final String FIELD_CONDITION  = "right_condition";

    /** ObjectRight Field: Command */
    public static final String FIELD_COMMAND = "right_command";

    /** ObjectRight Field: Start */
    public static final String FIELD_START   = "right_start";

    /** ObjectRight Field: End */
    public static final String FIELD_END     = "right_end";


    /**
     * Owner name and id identify the structure holding this right; target, condition and command
     * describe what it allows.
     */
    private String ownerName;
    private long ownerId;
    private String target;
    private String condition;
    private String command;
    private long start;
    private long end;

    /**
     * Constructor
     */
    public ObjectRight() {
    }

    /**
     * Constructor
     *
     * @param info Right Info
     */
    public ObjectRight(StringHash info) {
        super(info);
    }

    /**
     * Set Right Info
     *
     * @param info Right Info
     */
    @Override
    public void setInfo(StringHash info) {
        super.setInfo(info);

        if (info == null) {return;}

        this.setOwnerName(info.get(FIELD_OWNER));
        this.setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNERID)));
        this.setTarget(info.get(FIELD_TARGET));
        this.setCondition(info.get(FIELD_CONDITION));
        this.setCommand(info.get(FIELD_COMMAND));
        // Start and end are parsed as longs; a missing value gives whatever StringToLong returns.
        this.setStart(DataUtility.StringToLong(info.get(FIELD_START)));
        this.setEnd(DataUtility.StringToLong(info.get(FIELD_END)));
    }

    /**
     * Get Right Info
     *
     * @return   Right Info
     */
    @Override
    public StringHash getInfo() {
        StringHash info = super.getInfo();

        if (info != null) {
            info.put(FIELD_OWNER, this.getOwnerName());
            info.put(FIELD_OWNERID, this.getOwnerId());
            info.put(FIELD_TARGET, this.getTarget());
            info.put(FIELD_CONDITION, this.getCondition());
            info.put(FIELD_COMMAND, this.getCommand());
            info.put(FIELD_START, this.getStart());
            info.put(FIELD_END, this.getEnd());
        }

        return info;
    }

    /**
     * Get System Role Right
     *
     * @return   System Role Right
     */
    @Override
    protected int _getSystemRoleRight(Host host, User user) {
        int right = 0x00;

        // Only right managers get access, and then every bit (0xff).
        if (user != null && user.isRightManagerRole()) {
            right = 0xff;
        }

        return right;
    }

    /**
     * Get Right
     *
     * @return   Right
     */
    @Override
    protected int _getRight(Host host, User user) {
        // No ordinary right exists, so access comes only from the system role right.
        int right = 0x00;

        return right;
    }

    /**
     * Set Owner Name
     *
     * @param ownerName Owner Name
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Get Owner Name
     *
     * @return   Owner Name
     */
    public String getOwnerName() {
        return this.ownerName;
    }

    /**
     * Set Owner Id
     *
     * @param ownerId Owner Id
     */
    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Get Owner Id
     *
     * @return   Owner Id
     */
    public long getOwnerId() {
        return this.ownerId;
    }

    /**
     * Set Target
     *
     * @param target Target
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Get Target
     *
     * @return   Target
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * Set Condition
     *
     * @param condition Condition
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Get Condition
     *
     * @return   Condition
     */
    public String getCondition() {
        return this.condition;
    }

    /**
     * Set Command
     *
     * @param command Command
     */
    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Get Command
     *
     * @return   Command
     */
    public String getCommand() {
        return this.command;
    }

    /**
     * Set Start
     *
     * @param start Start Time
     */
    public void setStart(long start) {
        this.start = start;
    }

    /**
     * Get Start
     *
     * @return   Start
     */
    public long getStart() {
        return this.start;
    }

    /**
     * Set End
     *
     * @param end End Time
     */
    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Get End
     *
     * @return   End
     */
    public long getEnd() {
        return this.end;
    }

    /**
     * Get Object Name
     *
     * @return    Object Name
     */
    @Override
    public String getObjectName() {
        return OBJECT;
    }

    /**
     * Get Object Right
     *
     * @return   Object Right
     */
    public static ObjectRight GetObjectRight(Host host, long rightId) {
        if (host == null || rightId == 0) {return null;}

        ObjectRight objectright = null;

        TObject tobject = host.getObject(OBJECT);

        if (tobject != null) {
            StringHash info = host.getInfo(tobject, rightId);
            if (info != null) {
                objectright = new ObjectRight(info);
            }
        }

        return objectright;
    }

    /**
     * Get Object Right Commands
     *
     * @return   Object Right Commands
     */
    public static Vector<String> GetObjectRightCommand(Host host, String ownerName, long ownerId, String target, String condition) {
        // Owner name and target are required; ownerId is matched as given, including 0.
        if (host == null || ownerName == null || ownerName.isEmpty() || target == null || target.isEmpty()) return null;

        TObject tobject = host.getObject(OBJECT);
        if (tobject == null) {return null;}

        Condition cond = new Condition();
        cond.add(FIELD_OWNER, ownerName);
        cond.add(FIELD_OWNERID, ownerId);
        cond.add(FIELD_TARGET, target);
        // An empty or null condition is matched against NULL rather than against an empty string.
        if (condition != null && !condition.isEmpty()) {
            cond.add(FIELD_CONDITION, condition);
        } else {
            cond.addNull(FIELD_CONDITION);
        }
        cond.setSelect(FIELD_COMMAND);
        // Only the first matching row and only its command column are read.
        cond.setCount(1);

        Object[] obs = host.search(tobject, cond);
        if (obs != null && obs.length > 0 && obs[0] != null) {
            // Commands are stored comma-separated, e.g. "read,list" gives [read, list].
            return DataUtility.StringToVector(((StringHash)(obs[0])).get(FIELD_COMMAND), ",");
        }

        // Null covers missing input, a missing object definition and no matching row alike.
        return null;
    }
}
