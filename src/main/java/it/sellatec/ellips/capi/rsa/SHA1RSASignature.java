/*
 * Binds RSA signing to SHA-1 by handing the DigestRSASignature base a signature name, an
 * identifier string and a Bouncy Castle SHA-1 digest.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.slf4j.Logger;

/**
 * A class implementing the SHA1withRSAEncryption signature using the SHA-1
 * digest function.
 */
public class SHA1RSASignature extends DigestRSASignature {
	static private Logger log = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Constructor.
	 * 
	 */
	public SHA1RSASignature() throws NoSuchAlgorithmException {
		// Each constructor call creates its own SHA1Digest, so signature objects never share
		// digest state.
		super("SHA1withRSAEncryption", "1.3.14.3.2.26", new SHA1Digest());
		log.debug("called");
	}

}
