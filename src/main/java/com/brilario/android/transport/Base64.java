package com.brilario.android.transport;

/**
 * Base64 (RFC 2045 alphabet, with padding) for binary values carried as text: certificates in the
 * database, binary fields and logged messages.
 */
public class Base64 {

	/**
	 * The encoded data on a single line.
	 */
	public static char[] encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP).toCharArray();
	}

	/**
	 * Characters outside the alphabet, line breaks among them, are skipped. A text that ends in an
	 * incomplete group throws IllegalArgumentException.
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
