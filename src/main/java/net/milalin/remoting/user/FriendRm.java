/*
 * Plugs FriendOp into the remoting layer. Each getObjectOp call builds a new FriendOp from the
 * request's token, client IP, parameters and listener, keeping nothing between calls.
 */
package net.milalin.remoting.user;

import net.milalin.object.ObjectOp;
import net.milalin.profile.FriendOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class FriendRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return this.getFriendOp(tokenCode, clientIp, parameters, listener);
	}
	
	/**
	 * Protected, so a subclass can override it, and getObjectOp will then return the subclass's
	 * FriendOp.
	 */
	protected FriendOp getFriendOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new FriendOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Returns null for every host and object name.
		return null;
	}

}
