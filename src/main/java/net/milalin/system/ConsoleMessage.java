/*
 * Declares a console Message with severity codes from debug to error, a system level, and two
 * append methods.
 */
package net.milalin.system;

public interface ConsoleMessage extends Message {
	public static final int TYPE_DEBUG = 1;
	public static final int TYPE_INFO = 2;
	public static final int TYPE_WARN = 3;
	public static final int TYPE_ERROR = 4;
	public static final int TYPE_SYS = 255;

	public void appendMessage(String message);

	public void appendMessage(int type, String tag, String message);

}
