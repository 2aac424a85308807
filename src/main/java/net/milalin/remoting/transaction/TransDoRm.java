/*
 * Plugs TransDoOp into the remoting layer. Each getObjectOp call builds a new TransDoOp from the
 * request's token, client IP, parameters and listener, and keeps no state between calls.
 */
package net.milalin.remoting.transaction;

import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.transaction.TransDoOp;
import net.milalin.util.StringHash;

public class TransDoRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return getTransDoOp(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Private, so subclasses cannot swap in another operation through this factory.
	 */
	private ObjectOp getTransDoOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new TransDoOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Returns null for every host and object name.
		return null;
	}

}
