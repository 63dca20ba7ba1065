/*
 * Carries an integer error code with the message; toCapiException maps REMOVED, NOT_SAME_TKID and
 * NOT_SAME_HMAC each to its own CapiException code, and every other code, NO_HMAC included, to one
 * shared fallback code.
 */
package it.sellatec.ellips.capi.util.ini;

import it.sellatec.ellips.capi.core.CapiException;

public class IniFileException extends Exception {

	public static final int REMOVED = 0;
	public static final int NOT_SAME_TKID = 1;
	public static final int NOT_SAME_HMAC = 2;
	public static final int NO_HMAC = 3;
	

	public IniFileException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }
	private int errorCode = -1;
	
	public CapiException toCapiException() {
		switch (getErrorCode()) {
		case REMOVED:
			return new CapiException(null, 10012);
		case NOT_SAME_TKID:
			return new CapiException(null, 12005);
		case NOT_SAME_HMAC:
			return new CapiException(null, 12006);
		default:
			return new CapiException(null, 12003);
		}
	}
	
}
