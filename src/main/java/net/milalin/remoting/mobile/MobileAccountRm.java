/*
 * Supplies MobileAccountOp instances to ObjectRm, creating one per call from the token, client IP,
 * parameters and listener.
 */
package net.milalin.remoting.mobile;

import net.milalin.message.mobile.MobileAccountOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MobileAccountRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return getMobileAccountOp(tokenCode, clientIp, parameters, listener);
	}
	
	public MobileAccountOp getMobileAccountOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new MobileAccountOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// Returns null for any host and object name.
		return null;
	}
}
