/*
 * Exposes mail accounts over remoting: getObjectOp supplies a MailAccountOp, and receiveInfo and
 * sendInfo both go through the inherited readInfo. The two differ only in the command name they
 * pass, receive or send. getSupportObjectOp returns null, so no supporting op is offered for any
 * object name.
 */
package net.milalin.remoting.email;

import net.milalin.message.email.MailAccountOp;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class MailAccountRm extends ObjectRm {

	public static final String COMMAND_RECV = "receive";

	public static final String COMMAND_SEND = "send";

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return getEmailAccountOp(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Public factory used by getObjectOp; a subclass can override it to supply another
	 * MailAccountOp.
	 */
	public MailAccountOp getEmailAccountOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new MailAccountOp(tokenCode, clientIp, parameters, listener);
	}

	public ObjectResult receiveInfo(String tokenCode, String clientIp, StringHash parameters) {

		return readInfo(tokenCode, clientIp, parameters, COMMAND_RECV);
	}

	public ObjectResult sendInfo(String tokenCode, String clientIp, StringHash parameters) {

		return readInfo(tokenCode, clientIp, parameters, COMMAND_SEND);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host customHost, String objectName) {
		return null;
	}

}
