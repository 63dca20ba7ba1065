package it.ralvanex.ca.utils;

/**
 * Hex encoding for log lines.
 */
public final class Hex {

	private Hex() {
	}

	/**
	 * Upper-case hex of the bytes; an empty string for null.
	 */
	public static String getHex(final byte[] data) {
		// The Bouncy Castle encoder gives lower case, so {0x0a, 0xff} becomes "0AFF".
		return data == null ? "" : org.bouncycastle.util.encoders.Hex.toHexString(data).toUpperCase();
	}
}
