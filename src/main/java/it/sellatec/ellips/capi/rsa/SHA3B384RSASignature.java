package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * A class implementing the SHA3-384withRSAEncryption signature using the
 * SHA3-384 digest function.
 */
public class SHA3B384RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA3B384RSASignature() throws NoSuchAlgorithmException {
		// SHA3Digest takes its output size in bits, so 384 here must agree with the SHA3-384 OID.
		super("SHA3-384withRSAEncryption", "2.16.840.1.101.3.4.2.9", new SHA3Digest(384));
	}

}
