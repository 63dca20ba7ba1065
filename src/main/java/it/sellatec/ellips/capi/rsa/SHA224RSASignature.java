package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA224Digest;

/**
 * A class implementing the SHA224withRSAEncryption signature using the SHA-224
 * digest function.
 */
public class SHA224RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA224RSASignature() throws NoSuchAlgorithmException {
		// The OID names the SHA-224 digest alone, and it must match the digest object passed
		// alongside it.
		super("SHA224withRSAEncryption", "2.16.840.1.101.3.4.2.4", new SHA224Digest());
	}

}
