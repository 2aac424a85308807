/*
 * Operation class that ties the generic ObjectOp flow to Friend records: it reports a fixed right
 * mask, checks for an existing link between the same owner and user on add, wraps row hashes as
 * Friend objects, and takes the owner id from the request parameters.
 */
package net.milalin.profile;

import net.milalin.database.Condition;
import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectStructure;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class FriendOp extends ObjectOp
{
    long ownerId;
    public FriendOp(Host host)
    {
        super(host);
    }
    public FriendOp(String tokenCode, String clientIp, MessageListener listener)
    {
        super(tokenCode, clientIp, listener);
    }
    public FriendOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener)
    {
        super(tokenCode, clientIp, parameters, listener);
    }

    protected int _getRight()
    {
        // A normal user of the current host gets 5; anyone else gets 0, unlike AttentionOp's
        // baseline of 1.
        int right = 0;
        User user = getUser();
        if(user != null && user.isNormalUser(getHost()))
        {
            right = 5;
        }
        return right;
    }

    protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
    {
        StringHash info = super.checkInfo(originInfo, checkInfo, isAdd);
        // Only on add: a row with the same owner and user pair triggers the localized exists
        // message; the info is returned unchanged either way.
        if(info != null && isAdd)
        {
            Condition condition = new Condition();
            condition.add(Friend.FIELD_OWNER, info.get(Friend.FIELD_OWNER));
            condition.add(Friend.FIELD_USER, info.get(Friend.FIELD_USER));
            condition.setCount(1);
            Object[] obs = getHost().search(getObject(), condition);
            if(obs != null && obs.length > 0)
            {
                foregroundMessage(getLocaleObjectString("message.error.friendExist"));
            }
        }
        return info;
    }

    public String getObjectName()
    {
        return Friend.OBJECT;
    }

    public ObjectStructure getStructure(StringHash info)
    {
        return getFriend(info);
    }

    public Friend getFriend(StringHash info)
    {
        if(info != null)
        {
            return new Friend(info);
        }
        return null;
    }

    public long getOwnerId()
    {
        // Zero means unread, so a zero or missing parameter is parsed again on each call.
        if(ownerId == 0)
        {
            ownerId = DataUtility.StringToLong(getParameterValue(Friend.FIELD_OWNER));
        }
        return ownerId;
    }

}
