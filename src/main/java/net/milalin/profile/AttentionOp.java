/*
 * Operation class that binds the generic ObjectOp flow to Attention records. It reports a fixed
 * right mask, adds a duplicate check when new entries are added, wraps row hashes into Attention
 * objects, and reads the owner id from the request parameters.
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

public class AttentionOp extends ObjectOp
{
    long ownerId;
    public AttentionOp(Host host)
    {
        super(host);
    }
    public AttentionOp(String tokenCode, String clientIp, MessageListener listener)
    {
        super(tokenCode, clientIp, listener);
    }
    public AttentionOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener)
    {
        super(tokenCode, clientIp, parameters, listener);
    }

    protected int _getRight()
    {
        // Anyone gets 1; a normal user of the current host gets 1|6 = 7.
        int right = 1;
        User user = getUser();
        if(user != null && user.isNormalUser(getHost()))
        {
            right = right | 6;
        }
        return right;
    }

    protected StringHash checkInfo(StringHash originInfo, StringHash checkInfo, boolean isAdd)
    {
        StringHash info = super.checkInfo(originInfo, checkInfo, isAdd);
        // Only on add: looks for an entry with the same owner, object name and object id, and
        // posts the localized exists message if one is found; the returned info is not changed
        // here.
        if(info != null && isAdd)
        {
            Condition condition = new Condition();
            condition.add(Attention.FIELD_OWNER, info.get(Attention.FIELD_OWNER));
            condition.add(Attention.FIELD_OBJECTNAME, info.get(Attention.FIELD_OBJECTNAME));
            condition.add(Attention.FIELD_OBJECTID, info.get(Attention.FIELD_OBJECTID));
            condition.setCount(1);
            Object[] obs = getHost().search(getObject(), condition);
            if(obs != null && obs.length > 0)
            {
                foregroundMessage(getLocaleObjectString("message.error.attentionExist"));
            }
        }
        return info;
    }

    public String getObjectName()
    {
        return Attention.OBJECT;
    }

    public ObjectStructure getStructure(StringHash info)
    {
        return getAttention(info);
    }

    public Attention getAttention(StringHash info)
    {
        if(info != null)
        {
            return new Attention(info);
        }
        return null;
    }
    
    public long getOwnerId()
    {
        // Zero marks the id as unread, so a missing or zero parameter is parsed again on every
        // call.
        if(ownerId == 0)
        {
            ownerId = DataUtility.StringToLong(getParameterValue(Attention.FIELD_OWNER));
        }
        return ownerId;
    }

}
