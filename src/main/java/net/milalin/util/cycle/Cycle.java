/*
 * Defines a schedule as one call mapping a current time to its next fire time; TimeCycle and
 * OntimeCycle implement it.
 */
package net.milalin.util.cycle;

public interface Cycle {
	long getNextTime(long current_time);
}
