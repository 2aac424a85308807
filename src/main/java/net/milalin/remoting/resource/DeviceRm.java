/*
 * Exposes device operations through ObjectRm. The public getObjectOp delegates to getDeviceOp,
 * which creates a new DeviceOp for each request from its token code, client IP, parameters and
 * listener.
 */
package net.milalin.remoting.resource;

import net.milalin.object.ObjectOp;
import net.milalin.remoting.ObjectRm;
import net.milalin.resource.DeviceOp;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public class DeviceRm extends ObjectRm {

	@Override
	public ObjectOp getObjectOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
    	return getDeviceOp(tokenCode, clientIp, parameters, listener);
	}

	public DeviceOp getDeviceOp(final String tokenCode, final String clientIp, final StringHash parameters, final MessageListener listener) {
		return new DeviceOp(tokenCode, clientIp, parameters, listener);
	}

	@Override
	protected ObjectOp getSupportObjectOp(final Host host, final String catalog) {
		// Devices have no support operation, so null is returned for any host and catalog.
		return null;
	}

}
