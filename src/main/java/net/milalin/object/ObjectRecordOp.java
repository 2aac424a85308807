/*
 * Serves queries over object records and limits what each caller may see. getObjectCondition
 * narrows the search by the record's owner. getOwnerId and getOwner resolve that owner lazily,
 * from the loaded record, a user_id parameter or the current user. getItemUnits hides the device,
 * client, os, ip, position and remark columns from list and read output unless the caller is the
 * owner or an auditor. getField swaps the raw object name and command for localized text. The
 * condition, the item units and the owner are each cached on the instance, so each is computed
 * once per operation.
 */
package net.milalin.object;

import java.util.ArrayList;
import java.util.Objects;

import net.milalin.database.Condition;
import net.milalin.remoting.Field;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.OpUtility;
import net.milalin.util.StringHash;

/**
 * Query operations for object records
 *
 * @see net.milalin.system.User
 */

public class ObjectRecordOp extends ObjectOp {

    /** Parameter Key: Start */
    public static final String PARA_START = "start";

    /** Parameter Key: End */
    public static final String PARA_END = "end";

    /** Parameter Key: Public Valid Objects */
    public static final String PARA_PUBLIC_VALID_OBJECTS = "public_valid_objects";

    //
    // Local variables
    //----------------
    private long ownerId;
    /**
     * A zero ownerId means the owner is not yet resolved. getOwnerId fills both fields, and
     * getOwner may load owner later from the id.
     */
    private User owner;

    /** Constructor */
    public ObjectRecordOp(Host host) {
        super(host);
    }

    /** Constructor */
    public ObjectRecordOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    /**
     * Any signed-in user gets right 3 through the system role, whether or not they are a normal
     * user. Without a user the right is 0.
     */
    @Override
    protected int _getSystemRoleRight() {
        int right = 0x0;
        User user = getUser();

        if (user != null) {
            right = 3;
        }

        return right;
    }

    /**
     * Unlike the system role right, this path grants 3 only to a user who is a normal user on this
     * host.
     */
    @Override
    protected int _getRight() {
        int right = 0x0;
        User user = getUser();

        if (user != null && user.isNormalUser(getHost())) {
            right = 3;
        }

        return right;
    }

    /**
     * Get Object Name
     *
     * @return    Object Name
     */
    @Override
    public String getObjectName() {
        return "ObjectRecord";
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        return getRecord(info);
    }

    /**
     * Get Object Record
     *
     * @return    Object Record
     */
    public ObjectRecord getRecord(StringHash info) {
        ObjectRecord record = null;

        if (info != null) {
            record = new ObjectRecord(info);
        }

        return record;
    }

    @Override
    public Condition getObjectCondition(TObject tobject, StringHash para) {
       // The condition is built once and cached, so later calls return it unchanged even if
       // tobject or para differ.
       if (this.condition != null) {return this.condition;}
       this.condition = super.getObjectCondition(tobject, para);

       User user = getUser();

       if (user != null) {
           // When an owner is resolved, a normal user's search is fixed to that owner's records.
           // Any other user gets only the filter record_id = 0.
           if (this.getOwnerId() != 0) {
               if (user.isNormalUser(getHost())) {
                   this.condition.add("record_user", this.getOwnerId());
                   // A user who views another user's records without the comptroller role is
                   // further limited to the object names listed in public_valid_objects, separated
                   // by ';'.
                   if (this.getOwnerId() != user.getId() && !user.isComptrollerRole()) {
                       String[] objects = DataUtility.StringToArray(getParameterValue(PARA_PUBLIC_VALID_OBJECTS), ";");

                       if (objects != null && objects.length > 0) {
                           StringBuilder sql = new StringBuilder();
                           boolean or = false;
                           for (int i = 0; i < objects.length; i++) {
                               // only names of objects known to the host are taken into the condition
                               if (objects[i] != null && !objects[i].isEmpty() && getHost().getObject(objects[i]) != null) {
                                   if (or) {sql.append(" OR ");} else {or = true;}
                                   // Single quotes are doubled before the name goes into the raw
                                   // SQL. For "A;B" with only A known to the host, the clause is
                                   // record_object='A'.
                                   sql.append("record_object").append("='").append(objects[i].replace("'", "''")).append("'");
                               }
                           }
                           if (sql.length() > 0) {
                               this.condition.addCommand(sql.toString());
                           } else {
                               this.condition.add("record_id", 0L);
                           }
                       } else {
                           this.condition.add("record_id", 0L);
                       }
                   }
               } else {
                   this.condition.add("record_id", 0L);
               }
           } else {
              // Without an owner, an auditor keeps the base condition, while any other user sees
              // only their own records.
              if (!user.isAuditorRole()) {
                 this.condition.add("record_user", user.getId());
              }
           }
       } else {
           this.condition.add("record_id", 0L);
       }

       return this.condition;
    }

    /**
     * Get Item Units
     *
     * @return    Item Units
     */
    @Override
    public Unit[] getItemUnits() {
       // Units are filtered once and then cached in items. The hidden columns therefore depend on
       // the command, user and owner at the first call.
       if (this.items == null) {
          this.items = super.getItemUnits();
          if (this.items != null && this.items.length > 0) {
              ArrayList<String> invalid = this.getInvalidFields();
              if (invalid != null) {
                  this.items = OpUtility.RemoveInvalidUnits(this.items, invalid.toArray(new String[invalid.size()]));
              }
          }
       }
       return this.items;
    }

    /**
     * Returns the columns to hide, or null when nothing is hidden. Only the list and read commands
     * hide anything. They do so when there is no user, or when the user is not an auditor and is
     * not the resolved owner; a null owner counts as not the owner.
     */
    private ArrayList<String> getInvalidFields() {
        ArrayList<String> invalid = null;

        if ("list".equals(this.getCommandName()) || "read".equals(this.getCommandName())) {

            User user = getUser();
            User owner = this.getOwner();

            if (user == null || (user.isAuditorRole() == false && (owner == null || user.getId() != owner.getId()))) {
                invalid = new ArrayList<String>();
                invalid.add("record_device");
                invalid.add("record_client");
                invalid.add("record_os");
                invalid.add("record_ip");
                invalid.add("record_longitude");
                invalid.add("record_latitude");
                invalid.add("record_height");
                invalid.add("record_remark");
            }
        }

        return invalid;
    }

    @Override
    protected Field getField(TObject tobject, StringHash info, Unit unit, boolean detail) {
        Field field = super.getField(tobject, info, unit, detail);

        if (field != null) {
            String name = field.getName();

            // record_object holds an object name. When the host knows that object, its localized
            // name is shown instead.
            if (Objects.equals(name, "record_object")) {
                TObject tobj = getHost().getObject(field.getValue());
                if (tobj != null) {
                    field.setShow(tobj.getLocaleName(this.getLocaleManager()));
                }
            } else if (Objects.equals(name, "record_command")) {
                // The command label is looked up as command.<cmd> under the object named in the
                // same row. A row with an empty record_object keeps the raw command.
                if (info != null) {
                    String objName = info.get("record_object");
                    String cmd = field.getValue();
                    if (objName != null && !objName.isEmpty() && cmd != null && !cmd.isEmpty()) {
                        field.setShow(getLocaleObjectString(objName, "command." + cmd));
                    }
                }
            }
        }

        return field;
    }

    /**
     * Get Owner Id
     *
     */
    protected long getOwnerId() {
        // Zero marks the id as unresolved, so a lookup that finds nothing is retried on every
        // call. Sources are tried in order: the record loaded for this operation, then the user_id
        // parameter, then the current user when isMy() holds.
        if (this.ownerId == 0) {
            ObjectRecord record = (ObjectRecord)getStructure(getObjectInfo());

            if (record != null) {
                this.ownerId = record.getUserId();
                this.owner = record.getUser(getHost());
            } else {
                this.ownerId = DataUtility.StringToLong(getParameterValue("user_id"));
                if (this.ownerId == 0 && isMy()) {
                    this.owner = getUser();
                    if (this.owner != null) {
                        this.ownerId = this.owner.getId();
                    }
                }
            }
        }

        return this.ownerId;
    }

    protected User getOwner() {
        if (this.owner == null) {
            long ownerId = this.getOwnerId();
            // getOwnerId may already have filled owner, so owner is checked again before the user
            // is loaded by id.
            if (ownerId != 0 && this.owner == null) {
                this.owner = User.GetUser(getHost(), this.getOwnerId());
            }
        }

        return this.owner;
    }

}
