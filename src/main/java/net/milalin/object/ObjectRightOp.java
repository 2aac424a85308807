/*
 * Serves queries and edits of object rights, which only a user with the right manager role can
 * reach. That role gets every bit, 0xff, and every other caller gets 0. Before the inherited
 * checkInfo runs, a right saved without a name gets one built from its owner object and owner id.
 * Searches use the inherited condition unchanged, and each info row maps to an ObjectRight.
 */
package net.milalin.object;

import net.milalin.database.Condition;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

/**
 * Query operations for object rights
 *
 * @see net.milalin.object.ObjectOp
 * @see net.milalin.system.User
 */

public final class ObjectRightOp extends ObjectOp {

    /** Constructor */
    public ObjectRightOp(Host host) {
        super(host);
    }

    /**
     * Constructor
     *
     * @param tokenCode TokenCode
     * @param clientIp Client IP
     * @param listener Listener
     */
    public ObjectRightOp(String tokenCode, String clientIp, MessageListener listener) {
        super(tokenCode, clientIp, listener);
    }

    /**
     * Constructor
     *
     * @param tokenCode TokenCode
     * @param clientIp Client IP
     * @param parameters Parameters
     * @param listener Listener
     */
    public ObjectRightOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    @Override
    protected int _getSystemRoleRight() {
        int right = 0x00;
        User user = this.getUser();

        if (user != null && user.isRightManagerRole()) {
            right = 0xff;
        }

        return right;
    }

    /**
     * No right comes from ownership or user status; access rests only on the system role right
     * above.
     */
    @Override
    protected int _getRight() {
        int right = 0x00;

        return right;
    }

    @Override
    protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd) {
        if (null == checkInfo) {return checkInfo;}
        // Name, owner and owner id are each read through getInfoValue from both the incoming and
        // the original info.
        String name = this.getInfoValue(ObjectRight.FIELD_NAME, checkInfo, originInfo);
        if (name == null || name.isEmpty()) {
            // derive a default name from the owner
            String ownerName = this.getInfoValue(ObjectRight.FIELD_OWNER, checkInfo, originInfo);
            if (ownerName != null && !ownerName.isEmpty()) {
                long ownerId = DataUtility.StringToLong(this.getInfoValue(ObjectRight.FIELD_OWNERID, checkInfo, originInfo));
                // With an owner id, the name of the owner's own record is used. If that record
                // cannot be loaded, the name is the owner object's localized name, or else the raw
                // owner name, plus '-' and the id. For example, owner Dept with id 7, unknown to
                // the host, gives Dept-7.
                if (ownerId != 0) {
                    ObjectStructure structure = ObjectStructure.GetObjectStructure(this.getHost(), ownerName, ownerId);
                    if (structure != null) {
                        name = structure.getName();
                    } else {
                        StringBuilder sb = new StringBuilder();
                        TObject ownerObject = this.getHost().getObject(ownerName);
                        if (ownerObject != null) {
                            sb.append(ownerObject.getLocaleName(this.getLocaleManager()));
                        } else {
                            sb.append(ownerName);
                        }
                        sb.append("-").append(ownerId);
                        name = sb.toString();
                    }
                } else {
                    // With owner id 0, the name is just the owner's localized object name or,
                    // failing that, the raw owner name.
                    TObject ownerObject = this.getHost().getObject(ownerName);
                    if (ownerObject != null) {
                        name = ownerObject.getLocaleName(this.getLocaleManager());
                    } else {
                        name = ownerName;
                    }
                }
            }
            // This put also runs when no owner name is given, and then writes the still empty or
            // null name back into checkInfo.
            checkInfo.put(ObjectRight.FIELD_NAME, name);
        }
        return super.checkInfo(originInfo, checkInfo, isAdd);
    }

    @Override
    public Condition getObjectCondition(TObject tobject, StringHash para) {

        // Rights records are searched with the inherited condition alone.
        return super.getObjectCondition(tobject, para);
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        return this.getObjectRight(info);
    }

    public ObjectRight getObjectRight(StringHash info) {
        // Null info yields null rather than an empty right.
        if (info != null) {
            return new ObjectRight(info);
        }
        return null;
    }

    /**
     * Get Object Name
     *
     * @return    Object Name
     */
    @Override
    public String getObjectName() {
        return ObjectRight.OBJECT;
    }
}
