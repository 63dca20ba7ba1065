package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * A class implementing the SHA512withRSAEncryption signature using the SHA-512
 * digest function.
 */
public class SHA512RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA512RSASignature() throws NoSuchAlgorithmException {
		// The OID names the SHA-512 digest alone, and it must match the digest object passed
		// alongside it.
		super("SHA512withRSAEncryption", "2.16.840.1.101.3.4.2.3", new SHA512Digest());
	}

}
