package net.milalin.object;

import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.User;
import net.milalin.util.StringHash;

/**
 * Query operations for object replies
 *
 * @see net.milalin.object.ObjectOp
 * @see net.milalin.object.ObjectReply
 */

public class ObjectReplyOp extends ObjectOp {

    /** Constructor */
    public ObjectReplyOp(Host host) {
        super(host);
    }

    /**
     * Constructor
     *
     * @param tokenCode TokenCode
     * @param clientIp Client IP
     * @param listener Listener
     */
    public ObjectReplyOp(String tokenCode, String clientIp, MessageListener listener) {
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
    public ObjectReplyOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
        super(tokenCode, clientIp, parameters, listener);
    }

    @Override
    protected int _getRight() {
        // Value 1 is granted to every caller, even without a user; normal users also get 4, giving
        // 5.
        int right = 1;
        User user = getUser();

        if (user != null && user.isNormalUser(getHost())) {
            right |= 4;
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
        return ObjectReply.OBJECT;
    }

    @Override
    public ObjectStructure getStructure(StringHash info) {
        return this.getObjectReply(info);
    }

    public ObjectReply getObjectReply(StringHash info) {
        if (info != null) {
            // Each call builds a new reply; null info gives null.
            return new ObjectReply(info);
        }
        return null;
    }
}
