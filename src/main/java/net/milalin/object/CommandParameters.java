/*
 * Read-only access to named parameters, single or multi-valued, and their keys.
 */
package net.milalin.object;

import java.util.Enumeration;

public interface CommandParameters {
	Enumeration<String> keys();
	String getParameter(String parameter);
	String[] getParameterValues(String parameter);
}
