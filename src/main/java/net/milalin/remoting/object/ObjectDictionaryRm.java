/*
 * Connects dictionary operations to the ObjectRm remoting base. getObjectOp passes the caller's
 * token code, client IP, parameters and listener to getObjectDictionaryOp, which builds a new
 * ObjectDictionaryOp on each call.
 */
package net.milalin.remoting.object;

import net.milalin.object.ObjectDictionaryOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ObjectDictionaryRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
    	return getObjectDictionaryOp(tokenCode, clientIp, parameters, listener);
	}

	public ObjectDictionaryOp getObjectDictionaryOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new ObjectDictionaryOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		// No support operation exists for dictionaries, so every host and catalog gets null.
		return null;
	}

}
