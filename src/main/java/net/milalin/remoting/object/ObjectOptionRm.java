/*
 * Connects option operations to the ObjectRm remoting base. getObjectOp delegates to the public
 * getObjectOptionOp, so callers can also get the concrete ObjectOptionOp type directly.
 */
package net.milalin.remoting.object;

import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectOptionOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ObjectOptionRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
    	return getObjectOptionOp(tokenCode, clientIp, parameters, listener);
	}

	public ObjectOptionOp getObjectOptionOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		// Each call builds a fresh operation bound to the given listener.
		return new ObjectOptionOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		return null;
	}

}
