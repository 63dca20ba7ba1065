package it.sellatec.ellips.capi.core;

/**
 * The Class CRLException.
 */
public class CRLException extends CapiException{

	/**
	 * Instantiates a new CRL exception.
	 *
	 * @param text the text
	 * @param code the code
	 */
	public CRLException(String text, int code){
		// Adds nothing to CapiException. It only gives CRL failures a type of their own.
		super(text, code);
	}
}
