/*
 * Checked exception for network failures; its four constructors pass message and cause straight to
 * Exception.
 */
package it.sellatec.vol.exception;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 6600238358318740881L;

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}
	
}
