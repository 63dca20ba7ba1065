package it.sellatec.ellips.capi.core;

/**
 * Indica il fatto che il certificato non e' ancora valido
 * alla data specificata 
 */
public class CertificateNotYetValidException extends CapiException {

	/**
	 * Always uses CERT_NOT_YET_VALID with a fixed message and a detail reason of -1.
	 */
	public CertificateNotYetValidException() {
		super("Certificate is not yet valid",CapiException.CERT_NOT_YET_VALID);
	}

}
