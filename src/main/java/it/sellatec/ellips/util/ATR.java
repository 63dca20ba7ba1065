/*
 * Holds a terminal name and a message as plain mutable fields, and offers a static helper that
 * renders bytes as colon-separated uppercase hex pairs.
 */
package it.sellatec.ellips.util;

public class ATR {
	
	private String terminalName;
	private String message;
	
	public ATR (String terminalName, String message) {
		this.terminalName = terminalName;
		this.message = message;
	}
	
	public ATR () {
		this(null, null);
	}
	
	/**
	 * Each byte becomes two uppercase hex digits joined by ':', e.g. {0x3B, (byte) 0x8F} gives
	 * "3B:8F"; an empty array gives "" and a null array throws NullPointerException at
	 * data.length.
	 */
	public static String toHexString(byte[] data) {
		StringBuffer buffer = new StringBuffer(0);
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				buffer.append(':');
			}
			byte value = data[i];
			StringBuffer valuebuff = new StringBuffer(2);
			// The 0xF0 mask drops the sign extension of negative bytes, so both nibbles stay in
			// 0..15.
			int firstchar = (value & 0xF0) >> 4;
			int secondchar = value & 0xF;
			// Digits 0-9 add 0x30 ('0') and 10-15 add 0x37, so 10 becomes 0x41, 'A'.
			valuebuff.append(new Character((char) (firstchar <= 9 ? firstchar + 0x30 : firstchar + 0x37)));
			valuebuff.append(new Character((char) (secondchar <= 9 ? secondchar + 0x30 : secondchar + 0x37)));
			buffer.append(valuebuff.toString());
		}
		
		return buffer.toString();
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
