/*
 * Connects tag objects to the shared ObjectRm remoting layer by building an ObjectTagOp from each
 * call's token code, client IP, parameters and listener; getSupportObjectOp returns null for any
 * host and object name.
 */
package net.milalin.remoting.classification;

import net.milalin.classification.ObjectTagOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ObjectTagRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return getObjectTagOp(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Public, so callers outside the class hierarchy can build a tag op directly.
	 */
	public ObjectTagOp getObjectTagOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return new ObjectTagOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host customHost, String objectName) {
		return null;
	}

}
