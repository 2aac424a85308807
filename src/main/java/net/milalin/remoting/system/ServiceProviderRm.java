/*
 * Remote entry points for service providers built on ObjectRm, covering listing, editing and
 * adding. Each request gets a new ServiceProviderOp whose listener is the ObjectResult being
 * returned, so the operation's messages and the status code end up together. Edit follows a fixed
 * order: validate the caller data, resolve the edit command, check write right, and only then
 * change data. Add checks for an existing provider before delegating to the inherited addInfo.
 */
package net.milalin.remoting.system;

import net.milalin.database.Condition;
import net.milalin.object.Command;
import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectResult;
import net.milalin.remoting.ObjectRm;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.system.Right;
import net.milalin.system.ServiceProviderOp;
import net.milalin.util.StringHash;

public class ServiceProviderRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return getServiceProviderOp(tokenCode, clientIp, parameters, listener);
	}

	public ServiceProviderOp getServiceProviderOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new ServiceProviderOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		return null;
	}

	public ObjectResult getAllTypes(final String tokenCode, final String clientIp, final StringHash parameters) {
		final Condition condition = new Condition();
		// An empty Condition adds no filter of its own; listing runs through the inherited getList
		// under the list command.
		return getList(tokenCode, clientIp, parameters, condition, "list");
	}

	public ObjectResult editServiceProvider(final String tokenCode, final String clientIp, StringHash parameters) {
		final ObjectResult result = new ObjectResult();
		// A null or empty token code or client IP is rejected with 419 before any operation is
		// created.
		if (tokenCode == null || tokenCode.isEmpty() || clientIp == null || clientIp.isEmpty()) {
			result.setCode(419);
			result.appendln("419 - Parameters error!");
			return result;
		}
		final ServiceProviderOp serviceProviderOp = getServiceProviderOp(tokenCode, clientIp, parameters, result);
		if (serviceProviderOp != null) {
			// Null parameters become an empty hash, so editServiceProvider always receives a
			// non-null map.
			if (parameters == null)
				parameters = new StringHash();
			final Command command = serviceProviderOp.getCommand("edit");
			if (command != null) {
				serviceProviderOp.setCommand(command);
				final int right = serviceProviderOp.getRight();
				if (Right.IsCanWrite(right)) {
					final boolean temp = serviceProviderOp.editServiceProvider(parameters);
					// The host's foreground message is appended after the edit in both the success
					// and the failure case, ahead of the outcome text.
					if (serviceProviderOp.getHost() != null)
						result.appendln(serviceProviderOp.getHost().getForegroundMessage(true));
					if (temp) {
						result.setCode(0);
						result.append(serviceProviderOp.getLocaleObjectString("message.edit.ok"));
					} else {
						result.setCode(417);
						result.append(serviceProviderOp.getLocaleObjectString("message.edit.failure"));
					}
				} else {
					result.setCode(403);
					if (serviceProviderOp.getHost() != null) {
						result.appendln(serviceProviderOp.getHost().getForegroundMessage(true));
					}
					result.appendln(serviceProviderOp.getLocaleString("message.NoRight"));
				}
			} else {
				// Code 500 means the operation has no edit command.
				result.setCode(500);
				if (serviceProviderOp.getHost() != null)
					result.appendln(serviceProviderOp.getHost().getForegroundMessage(true));
				result.append("500").append(" - ").append(serviceProviderOp.getLocaleObjectString("message.error.commandNotFound"));
			}
		} else {
			result.setCode(417);
			result.appendln("417 - Fatal Error!");
		}
		return result;
	}

	public ObjectResult addServiceProvider(final String tokenCode, final String clientIp, final StringHash parameters) {
		final ObjectResult result = new ObjectResult();
		if (tokenCode == null || tokenCode.isEmpty() || clientIp == null || clientIp.isEmpty()) {
			result.setCode(419);
			result.appendln("419 - Parameters error!");
			return result;
		}
		final ServiceProviderOp serviceProviderOp = getServiceProviderOp(tokenCode, clientIp, parameters, result);
		// An existing provider stops the add with 417, and nothing is inserted.
		if (serviceProviderOp.ServiceProviderIsExist(parameters, true)) {
			result.setCode(417);
			result.appendln(serviceProviderOp.getLocaleObjectString("message.error.service_providerIsExist"));
			return result;
		}
		// The returned result is addInfo's, with the messages collected in this request's result
		// appended after its own; that result's code is not carried over.
		final ObjectResult temp = addInfo(tokenCode, clientIp, parameters);
		temp.appendln(result.getMessage());
		return temp;
	}

}
