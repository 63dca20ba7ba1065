/*
 * Declares two operations that each take a byte buffer and an algorithm name and return bytes.
 */
package it.sellatec.ellips.capi.core;

public interface VerifiedSignatureToken {
	

	public byte[] verifiedSignature(byte[] cryptoBuffer,String signAlg)
			throws CapiException;
	public byte[] xmlVerifiedSignature(byte[] cryptoBuffer,String signAlg)
			throws CapiException;
}
