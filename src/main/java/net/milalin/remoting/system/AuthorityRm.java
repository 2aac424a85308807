/*
 * Handles the remote activate request for authorities on top of ObjectRm. The public active checks
 * the token code and client IP, then builds an AuthorityOp through getObjectOp with a fresh Result
 * as its listener. The private worker then resolves the command, checks rights and runs the
 * activation. Because that Result is the operation's listener, the operation's messages and the
 * status code land in the same object returned to the caller.
 */
package net.milalin.remoting.system;

import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.remoting.Result;
import net.milalin.system.AuthorityOp;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.util.StringHash;

public class AuthorityRm extends ObjectRm {

	@Override
	protected ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return getAuthorityOp(tokenCode, clientIp, parameters, listener);
	}

	protected AuthorityOp getAuthorityOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new AuthorityOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		return null;
	}

	public Result active(final String tokenCode, final String clientIp, final StringHash parameters) {
		return active(tokenCode, clientIp, parameters, "active");
	}

	/**
	 * Returns 419 when the token code, client IP or command is null or empty, and 417 when no
	 * AuthorityOp is obtained; otherwise it returns the worker's result.
	 */
	private Result active(final String tokenCode, final String clientIp, final StringHash parameters, final String command) {
		Result result = new Result();
		if ((tokenCode == null) || (tokenCode.isEmpty()) || (clientIp == null) || (clientIp.isEmpty()) || (command == null) || (command.isEmpty())) {
			result.setCode(419);
			result.append("419");
			result.appendln(" - Parameters error!");
			return result;
		}
		ObjectOp op = getObjectOp(tokenCode, clientIp, parameters, result);
		// Guards against an overridden factory returning null or something other than an
		// AuthorityOp.
		if ((op != null) && (op instanceof AuthorityOp)) {
			result = active((AuthorityOp) op, parameters, command);
		} else {
			result.setCode(417);
			result.append("417");
			result.appendln(" - Fatal Error!");
		}
		return result;
	}

	private Result active(final AuthorityOp authorityOp, final StringHash parameters, String command) {
		Result result = null;
		if (command == null)
			command = "active";
		if (authorityOp == null)
			return null;
		// Reuses the Result already acting as listener, so any messages the operation has written
		// are kept; otherwise a new Result is installed as the listener.
		if (authorityOp.getListener() != null && authorityOp.getListener() instanceof Result) {
			result = (Result) authorityOp.getListener();
		} else {
			result = new Result();
			authorityOp.setListener(result);
		}
		StringHash parametersLocal;
		if (parameters == null) {
			parametersLocal = new StringHash();
		} else {
			parametersLocal = parameters;
		}
		final Command tempCommand = authorityOp.getCommand(command);
		if (tempCommand != null) {
			authorityOp.setCommand(tempCommand);
			final int right = authorityOp.getIdRight();
			// Activation needs both an edit-type command and write permission in the id right. For
			// example, a found command of another type gives 403 even when write right is present.
			if (authorityOp.isValidCommandType("edit") && Right.IsCanWrite(right)) {
				final boolean temp = authorityOp.active();
				if (temp) {
					result.setCode(0);
					result.appendln(authorityOp.getLocaleObjectString("message.resultMessage.ok"));
				} else {
					// A failed activation sets 417 without adding a message of its own.
					result.setCode(417);
				}
			} else {
				result.setCode(403);
				if (authorityOp.getHost() != null) {
					result.appendln(authorityOp.getHost().getForegroundMessage(true));
				}
				result.appendln(authorityOp.getLocaleString("message.NoRight"));
			}
		} else {
			result.setCode(500);
			final Host host = authorityOp.getHost();
			if (host != null) {
				result.appendln(host.getForegroundMessage(true));
			}
			result.append("500").append(" - ").append(authorityOp.getLocaleObjectString("message.error.commandNotFound"));
		}
		return result;
	}

}
