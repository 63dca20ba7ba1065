package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * A class implementing the SHA256withRSAEncryption signature using the SHA-256
 * digest function.
 */
public class SHA256RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA256RSASignature() throws NoSuchAlgorithmException {
		// The OID names the SHA-256 digest alone, and it must match the digest object passed
		// alongside it.
		super("SHA256withRSAEncryption", "2.16.840.1.101.3.4.2.1", new SHA256Digest());
	}

}
