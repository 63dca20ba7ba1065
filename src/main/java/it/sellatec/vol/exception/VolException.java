/*
 * General checked exception; its four constructors pass message and cause straight to Exception.
 */
package it.sellatec.vol.exception;

public class VolException extends Exception {
	
	private static final long serialVersionUID = -7612919743425478923L;

	public VolException() {
		super();
	}

	public VolException(String message) {
		super(message);
	}

	public VolException(String message, Throwable cause) {
		super(message, cause);
	}

	public VolException(Throwable cause) {
		super(cause);
	}

}
