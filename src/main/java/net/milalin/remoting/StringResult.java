package net.milalin.remoting;

/**
 * Result whose answer is one string, carried in the inherited value (e.g. table names, language).
 */
public class StringResult extends Result {
}
