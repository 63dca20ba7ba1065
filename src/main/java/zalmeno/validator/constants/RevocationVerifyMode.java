/*
 * Lists four revocation-check modes that use OCSP and CRL sources, either one first or one only.
 */
package zalmeno.validator.constants;

public enum RevocationVerifyMode {

	OCSPFIRST, CRLFIRST, OCSPONLY, CRLONLY;

}
