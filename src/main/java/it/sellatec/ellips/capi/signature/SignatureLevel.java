/*
 * Signature levels in rising order; callers compare them by declaration order.
 */
package it.sellatec.ellips.capi.signature;

public enum SignatureLevel {
	BES,
	T,
	LT,
	LTA
}
