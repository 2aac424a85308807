/*
 * Connects ObjectRm to message records by creating a new MessageRecordOp per call, and supplies no
 * support op for any host.
 */
package net.milalin.remoting.message;

import net.milalin.message.MessageRecordOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MessageRecordRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Delegates to getMessageRecordOp so an override there also changes this result.
		return getMessageRecordOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}
	
	/**
	 * Public, unlike the protected getObjectOp, so code outside the class hierarchy can obtain a
	 * typed MessageRecordOp directly.
	 */
	public MessageRecordOp getMessageRecordOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new MessageRecordOp(tokenCode, clientIp, parameters, listener);
	}
}
