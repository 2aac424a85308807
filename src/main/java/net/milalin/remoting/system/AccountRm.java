/*
 * Account operations through ObjectRm. getObjectOp delegates to the protected getAccountOp, so a
 * subclass can substitute its own AccountOp construction while getObjectOp stays unchanged.
 */
package net.milalin.remoting.system;

import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.AccountOp;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class AccountRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
    	return getAccountOp(tokenCode, clientIp, parameters, listener);
	}

	protected AccountOp getAccountOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new AccountOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		// No support operation is provided, and the result is null for every host and catalog.
		return null;
	}

}
