package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * A class implementing the SHA3-512withRSAEncryption signature using the
 * SHA3-512 digest function.
 */
public class SHA3B512RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA3B512RSASignature() throws NoSuchAlgorithmException {
		// SHA3Digest takes its output size in bits, so 512 here must agree with the SHA3-512 OID.
		super("SHA3-512withRSAEncryption", "2.16.840.1.101.3.4.2.10", new SHA3Digest(512));
	}

}
