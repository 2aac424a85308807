/*
 * Serves the mobile send queue through ObjectRm and adds a "send" entry point. getSend runs "send"
 * through the base getNew, and the getNew override then reports the receivers from a successful
 * send.
 */
package net.milalin.remoting.mobile;

import net.milalin.message.mobile.MobileSendQueueOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.DataUtility;
import net.milalin.util.StringHash;

public class MobileSendQueueRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return getMobileSendQueueOp(tokenCode, clientIp, parameters, listener);
	}
	
	public MobileSendQueueOp getMobileSendQueueOp(String tokenCode, String clientIp, StringHash parameters
			, MessageListener listener) {
		return new MobileSendQueueOp(tokenCode, clientIp, parameters, listener);
	}

	public ObjectResult getSend(String tokenCode, String clientIp, String[] keys, String[] values) {
		// Turns the keys and values arrays into a StringHash with DataUtility.ArrayToInfo before
		// delegating.
		return getSend(tokenCode, clientIp, DataUtility.ArrayToInfo(keys, values));
	}
	
	public ObjectResult getSend(String tokenCode, String clientIp, StringHash parameters) {
		// The command name "send" is what the getNew override below matches on.
		return getNew(tokenCode, clientIp, parameters, "send");
	}

	@Override
	protected ObjectResult getNew(ObjectOp op, StringHash parameters, String commandName) {
		ObjectResult result = super.getNew(op, parameters, commandName);
		// Only a code-0 result from a MobileSendQueueOp running "send" is rewritten; any other
		// result is returned as the base produced it.
		if (result != null && result.getCode() == 0 
				&& op != null && op instanceof MobileSendQueueOp
				&& commandName != null && commandName.equals("send")) {
			result.setMessage(null);
			String value = ((MobileSendQueueOp)op).getReceivers();
			// Example: receivers "r1" gives code 0 with value "r1"; null or "" gives code 417. In
			// both cases the message has been cleared.
			if (value != null && value.isEmpty() == false) {
				result.setCode(0);
				result.setValue(value);
			} else {
				result.setCode(417);
			}
		}
		
		return result;
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}
}
