/*
 * Contract for handlers that act on one unsolicited modem response line for a mobile device.
 */
package net.milalin.message.mobile.command;

import net.milalin.comm.mobile.MobileCommDevice;
import net.milalin.system.Host;
import net.milalin.system.MessageListener;

public interface ATCommand {
	public void execute(Host host,MobileCommDevice comm,String comstr,MessageListener list);
}
