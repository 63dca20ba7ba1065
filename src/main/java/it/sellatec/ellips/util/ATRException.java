/*
 * Unchecked exception with an int code; code 31 gives the message "ATR PC/SC Error: 0x1f.", while
 * a message-only instance gets one fixed code.
 */
package it.sellatec.ellips.util;

public class ATRException extends RuntimeException {

	private int code;
	
	public ATRException(int code) {
		super("ATR PC/SC Error: 0x"+Integer.toHexString(code)+".");
		this.code = code;
	}
	
	public ATRException(String message) {
		super(message);
		this.code = 0x2200CD0;
	}
	
	public int getCode() {
		return code;
	}
	
}
