/*
 * Backs ObjectRm with MobileAnswerOp, building a new op from each call's token, client IP,
 * parameters and listener.
 */
package net.milalin.remoting.mobile;

import net.milalin.message.mobile.MobileAnswerOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MobileAnswerRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener ) {
		// Delegates to getAnswerOp, so overriding that method changes what this returns.
		return getAnswerOp(tokenCode, clientIp, parameters, listener);
	}
	
	public MobileAnswerOp getAnswerOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener ) {
		return new MobileAnswerOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// No support op; null for every host and object name.
		return null;
	}
}
