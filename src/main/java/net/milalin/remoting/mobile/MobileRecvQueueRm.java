/*
 * Provides MobileRecvQueueOp instances to ObjectRm, one per call, built from the given token,
 * client IP, parameters and listener.
 */
package net.milalin.remoting.mobile;

import net.milalin.message.mobile.MobileRecvQueueOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MobileRecvQueueRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Builds the op directly instead of calling getMobileRecvQueueOp, so overriding that
		// method does not change what this returns.
		return new MobileRecvQueueOp(tokenCode, clientIp, parameters, listener);
	}
	
	public MobileRecvQueueOp getMobileRecvQueueOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new MobileRecvQueueOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}
}
