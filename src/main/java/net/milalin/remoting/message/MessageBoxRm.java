/*
 * Plugs MessageBoxOp into the ObjectRm base: each request's token, client IP, parameters and
 * listener go into a new op, and no support op is offered for any host.
 */
package net.milalin.remoting.message;

import net.milalin.message.MessageBoxOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MessageBoxRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		// Routes through getMessageBoxOp, so overriding that one method changes what this returns.
		return getMessageBoxOp(tokenCode, clientIp, parameters, listener);
	}
	
	protected MessageBoxOp getMessageBoxOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new MessageBoxOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}
}
