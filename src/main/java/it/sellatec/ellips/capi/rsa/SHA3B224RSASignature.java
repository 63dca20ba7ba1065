package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA3Digest;

/**
 * A class implementing the SHA3-224withRSAEncryption signature using the
 * SHA3-224 digest function.
 */
public class SHA3B224RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA3B224RSASignature() throws NoSuchAlgorithmException {
		// SHA3Digest takes its output size in bits, so 224 here must agree with the SHA3-224 OID.
		super("SHA3-224withRSAEncryption", "2.16.840.1.101.3.4.2.7", new SHA3Digest(224));
	}

}
