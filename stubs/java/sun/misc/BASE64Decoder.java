/*
 * Stand-in for the JDK's removed sun.misc.BASE64Decoder (gone since Java 9), written for this project.
 * Decodes through java.util.Base64's lenient MIME decoder, which skips line breaks.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String code) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(code);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
