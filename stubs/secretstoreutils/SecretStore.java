/*
 * Stand-in for the outside secretstoreutils library, which cannot be had: a secret encrypted with
 * AES-GCM under a key derived (PBKDF2) from two strings, the first as pass phrase and the second as
 * salt. Decrypting with another key gives an empty string.
 */
package secretstoreutils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecretStore {

	private static final int ITERATIONS = 10000;

	private static final int IV_LENGTH = 12;

	private SecretStore() {
	}

	private static Cipher cipher(final int mode, final String passPhrase, final String salt, final byte[] iv)
			throws GeneralSecurityException {
		byte[] key = PassPharseUtils.deriveKey(String.valueOf(passPhrase).getBytes(StandardCharsets.UTF_8),
				String.valueOf(salt).getBytes(StandardCharsets.UTF_8), ITERATIONS, 16);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	/**
	 * The secret encrypted under the key of passPhrase and salt, as Base64 of IV and cipher text;
	 * null when it cannot be encrypted.
	 */
	public static String CryptByPassword(final String passPhrase, final String salt, final String secret) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passPhrase, salt, iv).doFinal(secret.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * The secret, or an empty string when the key does not open it or the text is not one of ours.
	 */
	public static String DecryptByPassword(final String passPhrase, final String salt, final String encrypted) {
		try {
			byte[] data = Base64.getDecoder().decode(encrypted);
			if (data.length <= IV_LENGTH)
				return "";
			byte[] iv = java.util.Arrays.copyOf(data, IV_LENGTH);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, passPhrase, salt, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}
}
