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
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
