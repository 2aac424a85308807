/*
 * Stand-in for the JDK's removed sun.misc.BASE64Encoder (gone since Java 9), written for this project.
 * Encodes through java.util.Base64 in MIME form: lines of 76 characters separated by a line break.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] bytes) {
		return Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes);
	}
}
