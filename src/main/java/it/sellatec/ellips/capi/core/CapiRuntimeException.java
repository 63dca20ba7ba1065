/*
 * Unchecked counterpart carrying an error code. It keeps its own message field and overrides
 * getMessage to return it, instead of passing it to the superclass.
 */
package it.sellatec.ellips.capi.core;

public class CapiRuntimeException extends RuntimeException {
	
	
	public CapiRuntimeException(String message, int errorCode) {
		this.errorCode = errorCode;
		this.message = message;
	}

	private int errorCode;
	private String message;

	
	public int getErrorCode() {
		return this.errorCode;
	}
	@Override
	public String getMessage() {
		return this.message;
	}
	
	
}
