/*
 * Plugs UserOp into the remoting layer. Every getObjectOp call builds a new UserOp from the
 * request's token, client IP, parameters and listener, with no state kept.
 */
package net.milalin.remoting.user;

import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.UserOp;
import net.milalin.util.StringHash;

public class UserRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters,
			MessageListener listener) {
		return this.getUserOp(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Protected, so a subclass override changes what the public getObjectOp returns.
	 */
	protected UserOp getUserOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new UserOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Returns null whatever the host or object name.
		return null;
	}
	
}
