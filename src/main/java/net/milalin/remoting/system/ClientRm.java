/*
 * Client operations through ObjectRm. getObjectOp delegates to the protected getClientOp, which
 * builds a new ClientOp from the token code, client IP, parameters and listener; subclasses may
 * override that factory.
 */
package net.milalin.remoting.system;

import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.ClientOp;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ClientRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return getClientOp(tokenCode, clientIp, parameters, listener);
	}

	protected ClientOp getClientOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new ClientOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		// Clients have no support operation, so this returns null for every host and catalog.
		return null;
	}

}
