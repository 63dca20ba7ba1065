package it.sellatec.ellips.capi.rsa;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA384Digest;

/**
 * A class implementing the SHA384withRSAEncryption signature using the SHA-384
 * digest function.
 */
public class SHA384RSASignature extends DigestRSASignature {

	/**
	 * Constructor.
	 * 
	 */
	public SHA384RSASignature() throws NoSuchAlgorithmException {
		// The OID names the SHA-384 digest alone, and it must match the digest object passed
		// alongside it.
		super("SHA384withRSAEncryption", "2.16.840.1.101.3.4.2.2", new SHA384Digest());
	}

}
