/*
 * Represents one division record on top of CodeStructure's StringHash data and its up and down
 * navigation. setInfo reads only the owner id from the hash and getInfo writes only that back; the
 * admin id lives only in memory and changes through setAdminId. Owner and admin Users load lazily
 * through the Host, with the admin falling back to the owner. Static lookups find a division by id
 * or by code, and getTree and getLeafs wrap neighbouring records as Division objects.
 */
package net.milalin.profile;

import net.milalin.database.Condition;
import net.milalin.object.CodeStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Division extends CodeStructure
{
    public static final String OBJECT = "Division";

    public static final String FIELD_ID = "division_id";
    public static final String FIELD_CODE = "division_code";
    public static final String FIELD_NAME = "division_name";
    public static final String FIELD_OWNER = "division_owner";
    public static final String FIELD_ADMIN = "division_admin";

    long ownerId;
    long adminId;
    User owner;
    User admin;

    public Division(StringHash info)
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
        setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));
    }

    public StringHash getInfo()
    {
        StringHash info = super.getInfo();
        if(info != null)
        {
            info.put(FIELD_OWNER, getOwnerId());
        }
        return info;
    }

    protected int _getRight(Host host, User user)
    {
        // The owner or admin gets 31; when the division has no owner (id 0) any other normal user
        // gets 3; everyone else gets 0. Example: owner 0, admin 0, caller 7 gives 3, while owner 7
        // gives caller 7 a 31.
        int right = 0;
        if(user != null && user.isNormalUser(host))
        {
            if(user.getId() == getAdminId() || user.getId() == getOwnerId())
            {
                right = 31;
            }
            else if(getOwnerId() == 0)
            {
                right = 3;
            }
        }
        return right;
    }

    public long getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(long ownerId)
    {
        this.ownerId = ownerId;
        // Clears the cached owner so getOwner reloads it for the new id.
        owner = null;
    }

    public User getOwner(Host host)
    {
        if(host == null)
        {
            return null;
        }
        if(owner == null)
        {
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }
    
    public long getAdminId()
    {
        return adminId;
    }
    
    public void setAdminId(long adminId)
    {
        this.adminId = adminId;
        admin = null;
    }

    public User getAdmin(Host host)
    {
        // When no user exists for the admin id, the owner is cached as admin instead, and that
        // choice holds until setAdminId clears it.
        if(admin == null)
        {
            admin = User.GetUser(host, getAdminId());
            if(admin == null)
            {
                admin = getOwner(host);
            }
        }
        return admin;
    }

    public static Division GetDivision(Host host, long divisionId)
    {
        if(host == null || divisionId <= 0)
        {
            return null;
        }
        Division division = null;
        TObject divisionObj = host.getObject(OBJECT);
        if(divisionObj != null)
        {
            StringHash info = host.getInfo(divisionObj, divisionId);
            if(info != null)
            {
                division = new Division(info);
            }
        }
        return division;
    }

    public static Division GetDivision(Host host, String code)
    {
        // A null host or code returns null; otherwise one row with a matching code is requested
        // and the first non-null entry becomes the result.
        if(host == null || code == null)
        {
            return null;
        }
        Division division = null;
        TObject divisionObj = host.getObject(OBJECT);
        Condition condition = new Condition();
        condition.add(FIELD_CODE, code);
        condition.setCount(1);
        Object[] obs = host.search(divisionObj, condition);
        if(obs != null && obs.length > 0)
        {
            StringHash info;
            for(int i = 0; i < obs.length; ++i)
            {
                info = (StringHash)obs[i];
                if(info != null)
                {
                    division = new Division(info);
                    break;
                }
            }
        }
        return division;
    }


    public String getObjectName()
    {
        return OBJECT;
    }

    /**
     * Returns null, as does getCodeValue, so getLeafs passes null for both to GetDown.
     */
    public String getCodeField()
    {
        return null;
    }

    public String getCodeValue()
    {
        return null;
    }

    public Division getTree(Host host)
    {
        Division uptree = null;
        // getUp from the base class supplies the upper record; with none, the result is null.
        StringHash info = getUp(host);
        if(info != null)
        {
            uptree = new Division(info);
        }
        return uptree;
    }

    public Division[] getLeafs(Host host, String order, int skip, int count)
    {
        Division[] leafs = null;
        // A null or dead host gives null rather than an empty array.
        if(host == null || !host.isAlive())
        {
            return leafs;
        }
        TObject divisionObj = host.getObject(OBJECT);
        Object[] obs = GetDown(host, divisionObj, getCodeField(), getCodeValue(), order, skip, count);
        if(obs != null && obs.length > 0)
        {
            // The array matches the row count, so a null row leaves a null slot.
            leafs = new Division[obs.length];
            StringHash info;
            for(int i = 0; i < obs.length; ++i)
            {
                info = (StringHash)obs[i];
                if(info != null)
                {
                    leafs[i] = new Division(info);
                }
            }
        }
        return leafs;
    }
}
