/*
 * Base for remoting services. getOperation bundles a token, client IP, parameters and listener
 * into an Operation, and GetRemotingIP reads the guest IP from the current Flex HTTP request.
 */
package net.milalin.remoting;

import flex.messaging.FlexContext;

import javax.servlet.http.HttpServletRequest;

import net.milalin.http.HttpUtility;
import net.milalin.object.Operation;
import net.milalin.system.MessageListener;
import net.milalin.util.StringHash;

public abstract class Rm {
	protected Operation getOperation(String tokenCode, String clientIp, StringHash parameters, MessageListener listener) {
		return new Operation(tokenCode, clientIp, parameters, listener);
	}
	
	protected static String GetRemotingIP() {
		String ip = null;
		
		HttpServletRequest request = FlexContext.getHttpRequest();
		if (request != null) {
			ip = HttpUtility.GetGuestIp(request);
			if (ip != null && ip.equals("0.0.0.0")) {
				ip = null;
			}
		}
		
		return ip;
	}
}
