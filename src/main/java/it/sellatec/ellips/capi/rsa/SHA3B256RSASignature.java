package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * A class implementing the SHA3-256withRSAEncryption signature using the
 * SHA3-256 digest function.
 */
public class SHA3B256RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA3B256RSASignature() throws NoSuchAlgorithmException {
		// SHA3Digest takes its output size in bits, so 256 here must agree with the SHA3-256 OID.
		super("SHA3-256withRSAEncryption", "2.16.840.1.101.3.4.2.8", new SHA3Digest(256));
	}

}
