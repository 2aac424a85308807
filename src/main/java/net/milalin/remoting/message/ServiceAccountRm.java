/*
 * Gives the ObjectRm base a ServiceAccountOp for each call, built from the token, client IP,
 * parameters and listener it receives.
 */
package net.milalin.remoting.message;

import net.milalin.message.ServiceAccountOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ServiceAccountRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Forwards to the typed factory, keeping op construction in one overridable method.
		return getServiceAccountOp(tokenCode, clientIp, parameters, listener);
	}
	
	protected ServiceAccountOp getServiceAccountOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new ServiceAccountOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// No support op exists here; null is returned for every host and object name.
		return null;
	}
}
