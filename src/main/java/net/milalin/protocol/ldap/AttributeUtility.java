/*
 * Hashes an LDAP attribute value into the "{ALG}" plus Base64 form used for stored passwords.
 */
package net.milalin.protocol.ldap;

import java.security.NoSuchAlgorithmException;

import net.milalin.algorithm.AlgorithmFactory;
import net.milalin.system.MilaLin;

/**
 * Ldap属性加密类。
 */
public class AttributeUtility {
	/**
	 * 对Password加密。
	 */
	public static String Encode(String value, String algorithm) {
		if (value == null || algorithm == null) {
			return null;
		}
		String password = null;
		// Only the exact names "SHA" and "MD5" are hashed; any other algorithm returns the value
		// unchanged. value.getBytes uses the platform default charset. If the algorithm is
		// unavailable, the error is logged and only the "{SHA}" or "{MD5}" prefix is returned.
		if (algorithm.equals("SHA") || algorithm.equals("MD5")) {
			StringBuilder sb = new StringBuilder();
			sb.append("{").append(algorithm).append("}");
			byte[] bytes = null;
			try {
				bytes = AlgorithmFactory.Encode(algorithm, value.getBytes());
			} catch (NoSuchAlgorithmException e) {
				MilaLin milalin = MilaLin.getInstance();
				if (milalin != null) {
					StringBuilder error = new StringBuilder();
					error.append("NoSuchAlgorithmException when encoding string using ");
					error.append(algorithm);
					error.append("! - ");
					if (e != null) {
						error.append(e.getMessage());
					}
					milalin.appendMessage(4, error.toString(), 1);
				}
			}
			if (bytes != null) {
				sb.append(AlgorithmFactory.BytesToBase64(bytes));
			}
			password = sb.toString();
		} else {
			password = value;
		}
		return password;
	}
}
