/*
 * Connects color objects to the shared ObjectRm remoting layer. getObjectOp builds an
 * ObjectColorOp from the caller's token code, client IP, parameters and listener, and
 * getSupportObjectOp returns null for every host and object name.
 */
package net.milalin.remoting.classification;

import net.milalin.classification.ObjectColorOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class ObjectColorRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return getObjectColorOp(tokenCode, clientIp, parameters, listener);
	}

	protected ObjectColorOp getObjectColorOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return new ObjectColorOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host customHost, String objectName) {
		return null;
	}

}
