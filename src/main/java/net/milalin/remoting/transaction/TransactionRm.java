/*
 * Plugs TransactionOp into the remoting layer. Each getObjectOp call creates a fresh TransactionOp
 * from the request's token, client IP, parameters and listener, with nothing shared between calls.
 */
package net.milalin.remoting.transaction;

import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.transaction.TransactionOp;
import net.milalin.util.StringHash;

public class TransactionRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters,
			MessageListener listener) {
		return getTransactionOp(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Private and typed as TransactionOp, so subclasses cannot override it.
	 */
	private TransactionOp getTransactionOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new TransactionOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		// No supporting operation is offered, whatever the host or object name.
		return null;
	}

}
