/*
 * Hands the ObjectRm base a new ServiceMessageOp per request, created from the token, client IP,
 * parameters and listener it was given.
 */
package net.milalin.remoting.message;

import net.milalin.message.ServiceMessageOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ServiceMessageRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Delegates to getServiceMessageOp, the single place to override op creation.
		return getServiceMessageOp(tokenCode, clientIp, parameters, listener);
	}
	
	protected ServiceMessageOp getServiceMessageOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new ServiceMessageOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Null for every host and object name; no support op is offered.
		return null;
	}
}
