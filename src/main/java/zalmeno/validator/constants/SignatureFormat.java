/*
 * Lists five signature format constants, which ValidationSignatureFormats also wraps.
 */
package zalmeno.validator.constants;

public enum SignatureFormat {
	CADES, PADES, XADES, JADES, TST;
}
