/*
 * Checked exception for DTMP frame and protocol errors, with a message only.
 */
package zalmeno.dts.util;

public class DTMPException extends Exception {

	public DTMPException(String message) {
		super(message);
	}

}
