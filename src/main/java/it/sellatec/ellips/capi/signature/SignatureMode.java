/*
 * Signature placement modes; SignatureGenerator requires one to be set.
 */
package it.sellatec.ellips.capi.signature;

public enum SignatureMode {
	ENVELOPED,
	ENVELOPING,
	DETACHED,
	DETACHED_INTERNAL
}
