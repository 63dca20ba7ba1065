/*
 * Self-typed profile contract: parse, format and supply a default profile.
 */
package it.sellatec.ellips.capi.signature;

public interface SignatureProfile<T extends SignatureProfile<T>> {
	T fromString(String s);

	String toString(T signatureProfile);

	T getDefault();
}
