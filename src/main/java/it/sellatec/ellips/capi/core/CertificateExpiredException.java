package it.sellatec.ellips.capi.core;

/**
 * Indica il fatto che il certificato e' scaduto 
 * alla data specificata
 */ 
public class CertificateExpiredException extends CapiException {
	/**
	 * Always uses CERT_EXPIRED with a fixed message and a detail reason of -1.
	 */
	public CertificateExpiredException() {
		super("Certificate is expired",CapiException.CERT_EXPIRED);
	}

}
