/*
 * Plugs AttentionOp into the remoting layer. Every getObjectOp call creates a new AttentionOp from
 * the request's token, client IP, parameters and listener, without shared state.
 */
package net.milalin.remoting.user;

import net.milalin.object.ObjectOp;
import net.milalin.profile.AttentionOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class AttentionRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return getAttentionOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Returns null for every host and object name.
		return null;
	}
	
	/**
	 * Protected, so a subclass can override it to supply its own AttentionOp, and getObjectOp then
	 * uses that override.
	 */
	protected AttentionOp getAttentionOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new AttentionOp(tokenCode, clientIp, parameters, listener);
	}
	
}
