/*
 * Record variant of the ObjectRm pattern. getObjectOp, made public here, hands the request's token
 * code, client IP, parameters and listener to getObjectRecordOp, which constructs a new
 * ObjectRecordOp.
 */
package net.milalin.remoting.object;

import net.milalin.object.ObjectOp;
import net.milalin.object.ObjectRecordOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ObjectRecordRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
    	return getObjectRecordOp(tokenCode, clientIp, parameters, listener);
	}

	public ObjectRecordOp getObjectRecordOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new ObjectRecordOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		// Records offer no support operation, so this returns null whatever host or catalog is
		// given.
		return null;
	}

}
