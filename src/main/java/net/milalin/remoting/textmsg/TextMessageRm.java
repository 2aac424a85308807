/*
 * Plugs text-message operations into the remoting layer. Each getObjectOp call builds a new
 * TextMessageOp from the request's token, client IP, parameters and listener, and keeps no state
 * between calls.
 */
package net.milalin.remoting.textmsg;

import net.milalin.message.system.TextMessageOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class TextMessageRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp,
			StringHash parameters, MessageListener listener) {
		return getTextmsgOp(tokenCode, clientIp, parameters, listener);
	}
	
	/**
	 * Public and typed as TextMessageOp, so callers can get the concrete operation without a cast.
	 */
	public TextMessageOp getTextmsgOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new TextMessageOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// No supporting operation exists for any host or object name, so callers always receive
		// null.
		return null;
	}

}
