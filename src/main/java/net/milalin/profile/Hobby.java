/*
 * Wraps a hobby row as an ObjectStructure with no typed fields of its own; setInfo only delegates
 * to the base class, and the field name constants are not used in this class.
 */
package net.milalin.profile;

import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.StringHash;

public class Hobby extends ObjectStructure
{
    public static final String OBJECT = "Hobby";

    public static final String FIELD_ID = "hobby_id";
    public static final String FIELD_CODE = "hobby_code";
    public static final String FIELD_NAME = "hobby_name";
    public static final String FIELD_NUMBER = "hobby_number";

    public Hobby(StringHash info)
    {
        super(info);
        setInfo(info);
    }

    public void setInfo(StringHash info)
    {
        super.setInfo(info);
        if(info == null)
        {
            return;
        }
    }

    protected int _getRight(Host host, User user)
    {
        // Returns 2 for every host and user, including a null user.
        return 2;
    }

    public String getObjectName()
    {
        return OBJECT;
    }
}
