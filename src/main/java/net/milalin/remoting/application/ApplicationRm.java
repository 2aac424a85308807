/*
 * Runs a client-chosen command against an application over remoting. record checks the token code
 * and client IP, then creates an ApplicationOp whose listener is the Result. The private record
 * looks up the command named by the "command" parameter, demands the read command type and a read
 * right, and calls the op's record. Outcomes are result codes: 419 missing input, 417 no op or
 * failed execution, 403 no right, 500 unknown command, 0 when record succeeds.
 */
package net.milalin.remoting.application;

import net.milalin.application.ApplicationOp;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.util.StringHash;

public class ApplicationRm extends ObjectRm {

	public ApplicationRm() {
	}

	@Override
	protected ObjectOp getObjectOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {

		return getApplicationOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(Host customHost, String objectName) {
		return null;
	}

	/**
	 * Overridable factory; the caller treats a null return as a fatal error with code 417.
	 */
	protected ApplicationOp getApplicationOp(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new ApplicationOp(tokenCode, clientIp, parameters, listener);
	}

	public Result record(String tokenCode, String clientIp, StringHash parameters) {

		Result result = new Result();

		if (tokenCode == null || tokenCode.isEmpty() || clientIp == null || clientIp.isEmpty()) {
			result.setCode(419);
			result.append("419");
			result.appendln(" - Parameters error!");

			return result;

		}

		// Passing the result as the listener lets the private record write into this same Result
		// when the op returns it from getListener.
		ApplicationOp appOp = getApplicationOp(tokenCode, clientIp, parameters, result);
		if (appOp != null) {

			result = record(appOp, parameters);

		} else {
			result.setCode(417);

			result.append("417");
			result.appendln(" - Fatal Error!");
		}

		return result;
	}

	private Result record(ApplicationOp appOp, StringHash parameters) {
		Result result = null;

		if (appOp == null) {
			return null;
		}

		if (appOp.getListener() != null && appOp.getListener() instanceof Result) {

			result = (Result) appOp.getListener();
		} else {
			result = new Result();
			appOp.setListener(result);
		}

		if (parameters == null) {
			parameters = new StringHash();

		}

		// The command is not fixed here: it comes from the request, so any command the op finds by
		// that name can run once the read check passes.
		String commandName = parameters.get("command");
		Command command = appOp.getCommand(commandName);
		if (command != null) {

			appOp.setCommand(command);

			// The right comes from getIdRight, and only IsCanRead has to hold for this path.
			int right = appOp.getIdRight();
			if (appOp.isValidCommandType("read") && Right.IsCanRead(right)) {

				boolean recordResult = appOp.record();

				if (recordResult) {

					result.setCode(0);

					if (appOp.getHost() != null) {
						result.appendln(appOp.getHost().getForegroundMessage(true));
					}

					result.append(appOp.getLocaleObjectString("message.ok"));
				} else {
					result.setCode(417);
					if (appOp.getHost() != null) {
						result.appendln(appOp.getHost().getForegroundMessage(true));
					}

					result.append(appOp.getLocaleObjectString("message.resultMessage.error.execute"));
				}

			} else {
				result.setCode(403);
				if (appOp.getHost() != null) {
					result.appendln(appOp.getHost().getForegroundMessage(true));
				}
				result.appendln(appOp.getLocaleString("message.NoRight"));

			}

		} else {
			result.setCode(500);
			if (appOp.getHost() != null) {
				result.appendln(appOp.getHost().getForegroundMessage(true));
			}
			result.append("500").append(" - ").append(appOp.getLocaleObjectString("message.error.commandNotFound"));
		}

		// A code still unset means nothing reported a result
		if (result.getCode() == -1) {
			result.setCode(417);
			if (appOp.getHost() != null) {
				result.appendln(appOp.getHost().getForegroundMessage(true));
			}
			result.append(appOp.getLocaleObjectString("message.resultMessage.error.execute"));

		}

		return result;
	}
}
