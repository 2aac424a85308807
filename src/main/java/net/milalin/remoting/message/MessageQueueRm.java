/*
 * Adapts the ObjectRm base to message queues by building a fresh MessageQueueOp from each call's
 * token, client IP, parameters and listener.
 */
package net.milalin.remoting.message;

import net.milalin.message.MessageQueueOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MessageQueueRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Goes through the typed factory, so a subclass overrides a single place.
		return getMessageQueueOp(tokenCode, clientIp, parameters, listener);
	}
	
	protected MessageQueueOp getMessageQueueOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new MessageQueueOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Returns null whatever host or object name is asked for.
		return null;
	}
}
