/*
 * Represents one attention entry, a user's link to another stored object, on top of
 * ObjectStructure's StringHash record. setInfo copies the owner id, target object name and id, and
 * status out of the hash into typed fields, and getInfo writes those fields back onto the base
 * hash, so the typed values replace whatever the hash held. The owner User is fetched lazily
 * through the Host and dropped whenever the owner id changes. Static lookups load an entry by id
 * or by owner and code.
 */
package net.milalin.profile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Attention extends ObjectStructure
{
    public static final String OBJECT = "Attention";

    public static final String FIELD_ID = "attention_id";
    public static final String FIELD_CODE = "attention_code";
    public static final String FIELD_NAME = "attention_name";
    public static final String FIELD_OWNER = "attention_owner";
    public static final String FIELD_OBJECTNAME = "attention_object";
    public static final String FIELD_OBJECTID = "attention_objectid";
    public static final String FIELD_STATUS = "attention_status";

    public static final int STATUS_DENY = 0;
    public static final int STATUS_VALID = 1;

    long ownerId;
    int status;
    User owner;
    String objectName;
    long objectId;

    public Attention(StringHash info)
    {
        super(info);
        // Runs setInfo here so the typed fields are filled from info once the base object is
        // built.
        setInfo(info);
    }

    public void setInfo(StringHash info)
    {
        super.setInfo(info);
        if(info == null)
        {
            return;
        }

        setObjectName(info.get(FIELD_OBJECTNAME));
        setObjectId(DataUtility.StringToLong(info.get(FIELD_OBJECTID)));

        setOwnerId(DataUtility.StringToLong(info.get(FIELD_OWNER)));

        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
    }

    public StringHash getInfo()
    {
        StringHash info = super.getInfo();
        if(info != null)
        {
            info.put(FIELD_OBJECTNAME, getObjectName());
            info.put(FIELD_OBJECTID, getObjectId());
            info.put(FIELD_OWNER, getOwnerId());
            info.put(FIELD_STATUS, getStatus());
        }
        return info;
    }

    protected int _getRight(Host host, User user)
    {
        // Every caller gets 1; a normal user gets 1|6 = 7; that user, when also the owner and the
        // status is anything but STATUS_DENY, gets 7|0x18 = 31. Example: owner id 42, status 1,
        // caller 42 yields 31, while status 0 yields 7.
        int right = 1;
        if(user != null && user.isNormalUser(host))
        {
            right = right | 6;
            if(user.getId() == getOwnerId())
            {
                if(getStatus() != STATUS_DENY)
                {
                    right = right | 0x18;
                }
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
        // Drops the cached User so the next getOwner loads the one for the new id.
        owner = null;
    }

    public User getOwner(Host host)
    {
        if(host == null)
        {
            return null;
        }
        // A null result from User.GetUser is not cached, so the lookup repeats on each call until
        // a user is found.
        if(owner == null)
        {
            owner = User.GetUser(host, getOwnerId());
        }
        return owner;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public void setObjectName(String objectName)
    {
        this.objectName = objectName;
    }

    public long getObjectId()
    {
        return objectId;
    }

    public void setObjectId(long objectId)
    {
        this.objectId = objectId;
    }

    public static Attention GetAttention(Host host, long attentionId)
    {
        // Ids of zero or below return null without touching the Host.
        if(host == null || attentionId <= 0)
        {
            return null;
        }
        Attention attention = null;
        TObject divisionObj = host.getObject(OBJECT);
        if(divisionObj != null)
        {
            StringHash info = host.getInfo(divisionObj, attentionId);
            if(info != null)
            {
                attention = new Attention(info);
            }
        }
        return attention;
    }
    
    public static Attention getAttention(Host host, String divisionCode, User user)
    {
        Attention attention = null;
        if(host != null)
        {
            // With no user given, the Host's current user is used; a missing or non-normal user
            // gets null.
            if(user == null)
            {
                user = host.getUser();
            }
            if(user != null && user.isNormalUser(host))
            {
                TObject divisionObj = host.getObject(OBJECT);
                Condition condition = new Condition();
                condition.add(Attention.FIELD_OWNER, user.getId());
                condition.add(Attention.FIELD_CODE, divisionCode);
                // Limits the search to one row matching this owner and code; the loop still skips
                // null entries and keeps the first real one.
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
                            attention = new Attention(info);
                            break;
                        }
                    }
                }
            }
        }
        return attention;    
    }
}
