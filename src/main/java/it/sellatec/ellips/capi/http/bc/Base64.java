package it.sellatec.ellips.capi.http.bc;

/**
 * Base64 encoding (RFC 4648, with padding, no line breaks).
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Uses the JDK's basic encoder; an empty input gives an empty output.
	 */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
