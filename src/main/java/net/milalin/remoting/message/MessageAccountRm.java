/*
 * Supplies MessageAccountOp instances to the ObjectRm base by overriding its factory hooks,
 * passing each call's token, client IP, parameters and listener through unchanged.
 */
package net.milalin.remoting.message;

import net.milalin.message.MessageAccountOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MessageAccountRm extends ObjectRm {
	
	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Delegates to the typed factory, so a subclass can override only getMessageAccountOp and
		// still change what this method returns.
		return getMessageAccountOp(tokenCode, clientIp, parameters, listener);
	}
	
	protected MessageAccountOp getMessageAccountOp(String tokenCode, String clientIp, StringHash parameters
							, MessageListener listener) {
		return new MessageAccountOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}
}
