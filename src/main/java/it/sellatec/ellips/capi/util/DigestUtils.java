/*
 * Computes message digests of byte arrays and of whole streams, with a fresh MessageDigest per
 * call, obtained from one shared BouncyCastle provider.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * Digests of streams and byte arrays with the algorithms of DigestAlgorithm.
 */
public final class DigestUtils {

	/**
	 * Handed straight to getInstance, so the provider need not be registered with
	 * java.security.Security.
	 */
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	private DigestUtils() {
	}

	private static MessageDigest digest(final DigestAlgorithm algorithm) throws NoSuchAlgorithmException {
		// The enum's toString is the JCA algorithm name; one the provider lacks raises
		// NoSuchAlgorithmException.
		return MessageDigest.getInstance(algorithm.toString(), PROVIDER);
	}

	public static byte[] calculate(final DigestAlgorithm algorithm, final InputStream input)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest digest = digest(algorithm);
		byte[] buffer = new byte[8192];
		int read;
		// Reads to end of stream and leaves it open for the caller to close.
		while ((read = input.read(buffer)) != -1)
			digest.update(buffer, 0, read);
		return digest.digest();
	}

	public static byte[] calculate(final DigestAlgorithm algorithm, final byte[] data) throws NoSuchAlgorithmException {
		return digest(algorithm).digest(data);
	}

	public static String calculateHexString(final DigestAlgorithm algorithm, final byte[] data)
			throws NoSuchAlgorithmException, IOException {
		// Each digest byte becomes two hex characters, so a 32-byte digest gives 64 characters.
		return Hex.toHexString(calculate(algorithm, data));
	}
}
