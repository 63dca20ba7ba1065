/*
 * Stand-in for the outside secretstoreutils library, which cannot be had: key derivation from a
 * pass phrase with the JDK's PBKDF2.
 */
package secretstoreutils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PassPharseUtils {

	private PassPharseUtils() {
	}

	/**
	 * PBKDF2 with HMAC-SHA256 over the pass phrase and salt: length bytes of key.
	 */
	public static byte[] deriveKey(final byte[] passPhrase, final byte[] salt, final int iterations, final int length)
			throws NoSuchAlgorithmException, InvalidKeyException {
		char[] chars = new String(passPhrase, StandardCharsets.UTF_8).toCharArray();
		PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, length * 8);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e);
		}
	}
}
