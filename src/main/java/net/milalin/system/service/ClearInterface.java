/*
 * Contract for cleanup tasks that ClearService calls with the host, check first and then clear.
 */
package net.milalin.system.service;

import net.milalin.system.Host;

public interface ClearInterface {
	public void check(Host host);
	public void clear(Host host);
}
