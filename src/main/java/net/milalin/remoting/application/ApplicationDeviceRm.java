/*
 * Serves remote token resets for application devices. The public resetToken checks that a token
 * code and client IP are present, builds an ApplicationDeviceOp with a fresh TokenResult as its
 * listener, and hands it to the protected resetToken. That method looks up the reset command,
 * requires the edit command type and a write right, asks the op for a new token, records the
 * command and puts the token in the result. Outcomes are result codes: 419 missing input, 417 no
 * op or no token, 403 no right, 500 unknown command, 0 on success.
 */
package net.milalin.remoting.application;

import net.milalin.application.ApplicationDeviceOp;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.TokenResult;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.system.Token;
import net.milalin.util.StringHash;

public class ApplicationDeviceRm extends ObjectRm {

	public ApplicationDeviceRm() {

	}

	@Override
	public ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return getApplicationDeviceOp(tokenCode, clientIp, parameters, listener);
	}

	/**
	 * Factory for the op; a subclass can override it to supply another op, which is why callers
	 * check the returned value for null.
	 */
	protected ApplicationDeviceOp getApplicationDeviceOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return new ApplicationDeviceOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host host, String objectName) {
		return null;
	}

	public TokenResult resetToken(String tokenCode, String clientIp, StringHash parameters) {

		TokenResult result = new TokenResult();
		if (tokenCode == null || tokenCode.isEmpty() || clientIp == null || clientIp.isEmpty()) {
			result.setCode(419);
			result.append("419");
			result.appendln(" - Parameters error!");

			return result;

		}

		// The result is passed as the listener so the protected resetToken can write into this
		// same object when the op hands it back from getListener.
		ApplicationDeviceOp accountOp = getApplicationDeviceOp(tokenCode, clientIp, parameters, result);
		if (accountOp != null) {

			result = resetToken(accountOp, parameters);

		} else {
			result.setCode(417);
			result.append("417");
			result.appendln(" - Fatal Error!");
		}

		return result;
	}

	protected TokenResult resetToken(ApplicationDeviceOp accountOp, StringHash parameters) {

		TokenResult result = null;

		if (accountOp == null) {
			return null;
		}

		// Reuse the listener as the result when it is a TokenResult, so messages the op has
		// already written are kept; otherwise a new result becomes the listener.
		if (accountOp.getListener() != null && accountOp.getListener() instanceof TokenResult) {

			result = (TokenResult) accountOp.getListener();
		} else {
			result = new TokenResult();
			accountOp.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();

		}

		Command command = accountOp.getCommand("reset");
		if (command != null) {

			accountOp.setCommand(command);

			int right = accountOp.getRight();
			if (accountOp.isValidCommandType("edit") && Right.IsCanWrite(right)) {

				Token newToken = accountOp.resetToken();

				// Each branch below puts the host's foreground message ahead of its own outcome
				// text whenever a host is present.
				if (accountOp.getHost() != null) {
					result.appendln(accountOp.getHost().getForegroundMessage(true));
				}

				if (newToken != null) {

					accountOp.recordCommand();

					result.setToken(newToken);
					result.setCode(0);
					result.append(accountOp.getLocaleObjectString("message.resultMessage.ok"));

				} else {
					result.setCode(417);
					result.append(accountOp.getLocaleObjectString("message.resultMessage.error.execute"));
				}

			} else {
				result.setCode(403);
				if (accountOp.getHost() != null) {
					result.appendln(accountOp.getHost().getForegroundMessage(true));
				}
				result.appendln(accountOp.getLocaleString("message.NoRight"));

			}

		} else {
			result.setCode(500);
			if (accountOp.getHost() != null) {
				result.appendln(accountOp.getHost().getForegroundMessage(true));
			}
			result.append("500").append(" - ").append(accountOp.getLocaleObjectString("message.error.commandNotFound"));
		}

		return result;
	}

}
