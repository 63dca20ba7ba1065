/*
 * Lists six revocation status sources, from none and offline to CRL, OCSP and their embedded
 * forms.
 */
package zalmeno.validator.constants;

public enum StatusValidation {

	NONE, OFFLINE, CRL, OCSP, EMBEDDED_CRL, EMBEDDED_OCSP;

}
