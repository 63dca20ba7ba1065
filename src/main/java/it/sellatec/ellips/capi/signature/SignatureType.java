/*
 * Signature type constants; this enum has no behaviour of its own.
 */
package it.sellatec.ellips.capi.signature;

public enum SignatureType {
	DOCUMENT,
	SIGNED_DOC,
	HASH
}
