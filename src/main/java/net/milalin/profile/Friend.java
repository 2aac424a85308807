/*
 * Represents a friend link between an owner and another user, stored as a StringHash record on
 * ObjectStructure. setInfo parses owner id, user id, status, type and tag into fields, and getInfo
 * writes them back onto the base hash. Both Users are loaded lazily through the Host and dropped
 * when their ids change. Rights depend on which side of the link the caller is on and on the
 * status, and static lookups load a link by id or by the user side and a code.
 */
package net.milalin.profile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectStructure;
import net.milalin.object.TObject;
import net.milalin.system.Host;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class Friend extends ObjectStructure
{
    public static final String OBJECT = "Friend";

    public static final String FIELD_ID = "friend_id";
    public static final String FIELD_CODE = "friend_code";
    public static final String FIELD_NAME = "friend_name";
    public static final String FIELD_OWNER = "friend_owner";
    public static final String FIELD_USER = "friend_user";
    public static final String FIELD_TAG = "friend_tag";
    public static final String FIELD_STATUS = "friend_status";

    /**
     * setStatus accepts any int; only STATUS_APPLY and STATUS_BLACKLIST change the rights computed
     * in _getRight.
     */
    public static final int STATUS_APPLY = 0;
    public static final int STATUS_FRIEND = 1;
    public static final int STATUS_BLACKLIST = -1;

    public static final String FIELD_TYPE = "friend_type";

    long ownerId;
    long userId;
    String type;
    String tag;
    int status;
    User owner;
    User user;

    public Friend(StringHash info)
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
        setUserId(DataUtility.StringToLong(info.get(FIELD_USER)));

        setStatus(DataUtility.StringToInt(info.get(FIELD_STATUS)));
        setType(info.get(FIELD_TYPE));
        setTag(info.get(FIELD_TAG));
    }

    public StringHash getInfo()
    {
        StringHash info = super.getInfo();
        if(info != null)
        {
            info.put(FIELD_OWNER, getOwnerId());
            info.put(FIELD_USER, getUserId());
            info.put(FIELD_TYPE, getType());
            info.put(FIELD_STATUS, getStatus());
            info.put(FIELD_TAG, getTag());
        }
        return info;
    }

    protected int _getRight(Host host, User user)
    {
        // The owner gets 31 unless the status is STATUS_BLACKLIST, which leaves 0; the linked user
        // gets 18, or 18|8 = 26 while the status is STATUS_APPLY; anyone else gets 0. If owner and
        // user ids match, the owner branch wins. Example: owner 3, user 9, status 0: caller 9 gets
        // 26, caller 3 gets 31.
        int right = 0;
        if(user != null && user.isNormalUser(host))
        {
            if(user.getId() == getOwnerId())
            {
                if(getStatus() != STATUS_BLACKLIST)
                {
                    right = 31;
                }
            }
            else if(user.getId() == getUserId())
            {
                right = 18;
                if(getStatus() == STATUS_APPLY)
                {
                    right = right | 8;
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
        // Clearing the cached User forces getOwner to look up the new id.
        owner = null;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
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

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
        // Same for the linked user: getUser reloads after this.
        user = null;
    }

    public User getUser(Host host)
    {
        if(host == null)
        {
            return null;
        }
        // Null results are not cached, so a missing user is looked up again on every call.
        if(user == null)
        {
            user = User.GetUser(host, getUserId());
        }
        return user;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public static Friend GetFriend(Host host, long friendId)
    {
        // Non-positive ids return null without a lookup.
        if(host == null || friendId <= 0)
        {
            return null;
        }
        Friend friend = null;
        TObject divisionObj = host.getObject(OBJECT);
        if(divisionObj != null)
        {
            StringHash info = host.getInfo(divisionObj, friendId);
            if(info != null)
            {
                friend = new Friend(info);
            }
        }
        return friend;
    }
    
    public static Friend getFriend(Host host, String divisionCode, User user)
    {
        Friend friend = null;
        if(host != null)
        {
            // Defaults to the Host's current user; only a normal user triggers a search.
            if(user == null)
            {
                user = host.getUser();
            }
            if(user != null && user.isNormalUser(host))
            {
                TObject divisionObj = host.getObject(OBJECT);
                Condition condition = new Condition();
                // Matches on the user side of the link, not the owner, plus the code; one row is
                // requested and the first non-null one is used.
                condition.add(Friend.FIELD_USER, user.getId());
                condition.add(Friend.FIELD_CODE, divisionCode);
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
                            friend = new Friend(info);
                            break;
                        }
                    }
                }
            }
        }
        return friend;    
    }

    public String getObjectName()
    {
        return OBJECT;
    }
}
