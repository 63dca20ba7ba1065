/*
 * Wraps a CapiException in an unchecked Error, built from a message and code or given directly,
 * and reports it as the cause.
 */
package it.sellatec.ellips.capi.core;

public class CapiError extends Error {
	
	public CapiError(String message, int code){
		super(message);
		
		capiException = new CapiException(message, code);
	}
	public CapiError(CapiException e){
		super(e.getMessage());
		
		capiException = e;
	}
	
	public CapiException getCapiException(){
		return capiException;
	}
	
	/**
	 * No cause is passed to super, so this override is what exposes the wrapped exception in stack
	 * traces.
	 */
	@Override
	public Throwable getCause(){
		return capiException;
	}
	
	private CapiException capiException = null;
}
