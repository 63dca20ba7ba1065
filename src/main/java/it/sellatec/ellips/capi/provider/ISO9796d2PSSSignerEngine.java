package it.sellatec.ellips.capi.provider;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2PSSSigner;

/**
 * BouncyCastle's ISO 9796-2 scheme 2 (PSS) signer, with its raw RSA operation done by a
 * {@link SellatecRSACipher}: a token key therefore signs on its token, any other key in
 * BouncyCastle. The RSAKeyParameters give only the modulus size; the operation itself uses the
 * JCA key.
 */
public class ISO9796d2PSSSignerEngine {

	private final SellatecRSACipher cipher;

	private final ISO9796d2PSSSigner signer;

	private int blockSize = 0;

	/**
	 * The first bytes of the document (at most a block). BouncyCastle replaces the recoverable
	 * part of the input with the part it recovers from the signature, so verifySignature compares
	 * the two itself.
	 */
	private final ByteArrayOutputStream head = new ByteArrayOutputStream();

	/**
	 * The JCA exception of the last RSA operation, rethrown once BouncyCastle returns.
	 */
	private GeneralSecurityException failure = null;

	/**
	 * @param cipher the RSA cipher, which must do raw RSA (no padding)
	 * @param digest the message digest
	 * @param saltLength the salt length in bytes
	 */
	public ISO9796d2PSSSignerEngine(SellatecRSACipher cipher, Digest digest, int saltLength) {
		this.cipher = cipher;
		// a token gets raw RSA only through the X.509 mode codes
		cipher.set_RSA_X_509_EncryptMode();
		cipher.set_RSA_X_509_DecryptMode();
		// The adapter is handed to BouncyCastle once; each later init sets up the cipher it calls.
		this.signer = new ISO9796d2PSSSigner(new CipherAdapter(), digest, saltLength);
	}

	/**
	 * @param forSigning true to sign with a private key, false to verify with a public key
	 * @param keyPar the key parameters; only the modulus is used
	 * @param key the JCA key the cipher works with
	 */
	public void init(boolean forSigning, RSAKeyParameters keyPar, Key key) throws InvalidKeyException, NoSuchAlgorithmException {
		cipher.engineSetMode("ECB");
		// Signing is a private-key "encryption", verifying a public-key "decryption" of the
		// signature block.
		cipher.engineInit(forSigning ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, (SecureRandom) null);
		// Modulus length rounded up to whole bytes: 2048 bits give 256, and so do 2047 bits.
		blockSize = (keyPar.getModulus().bitLength() + 7) / 8;
		// A new document starts with an empty head.
		head.reset();
		signer.init(forSigning, keyPar);
	}

	public void update(byte[] in, int off, int len) {
		// Keeps at most blockSize bytes: with 256 and 200 held, 100 more add 56; once the head is
		// full, none.
		head.write(in, off, Math.max(0, Math.min(len, blockSize - head.size())));
		signer.update(in, off, len);
	}

	public byte[] generateSignature() throws CryptoException, BadPaddingException, IllegalBlockSizeException {
		// Cleared so only a failure of this call is rethrown.
		failure = null;
		try {
			return signer.generateSignature();
		} catch (CryptoException e) {
			// A JCA padding or block size error surfaces as itself rather than wrapped by
			// BouncyCastle.
			rethrowFailure();
			throw e;
		}
	}

	public boolean verifySignature(byte[] signature) throws BadPaddingException, IllegalBlockSizeException {
		failure = null;
		boolean ok = signer.verifySignature(signature);
		// A cipher error on the signature block surfaces as an exception rather than as a plain
		// false.
		rethrowFailure();
		byte[] recovered = signer.getRecoveredMessage();
		byte[] input = head.toByteArray();
		// The recovered part must be a prefix of the head, which holds at most a block; a
		// recovered part longer than the head fails.
		return ok && input.length >= recovered.length && Arrays.equals(input, 0, recovered.length, recovered, 0, recovered.length);
	}

	public boolean hasFullMessage() {
		return signer.hasFullMessage();
	}

	public byte[] getRecoveredMessage() {
		return signer.getRecoveredMessage();
	}

	private void rethrowFailure() throws BadPaddingException, IllegalBlockSizeException {
		if (failure instanceof BadPaddingException) throw (BadPaddingException) failure;
		if (failure instanceof IllegalBlockSizeException) throw (IllegalBlockSizeException) failure;
	}

	/**
	 * Hands BouncyCastle's block operation to the JCA cipher, which is already initialized.
	 */
	private class CipherAdapter implements AsymmetricBlockCipher {

		/**
		 * Nothing to do: the JCA cipher is initialized by the engine's own init.
		 */
		public void init(boolean forEncryption, CipherParameters param) {
		}

		public int getInputBlockSize() {
			// Both sizes are the whole modulus length in bytes.
			return blockSize;
		}

		public int getOutputBlockSize() {
			return blockSize;
		}

		public byte[] processBlock(byte[] in, int inOff, int len) throws InvalidCipherTextException {
			try {
				return cipher.engineDoFinal(in, inOff, len);
			} catch (BadPaddingException | IllegalBlockSizeException e) {
				// Kept so the engine can rethrow the JCA exception once BouncyCastle gives up.
				failure = e;
				throw new InvalidCipherTextException(e.getMessage(), e);
			}
		}
	}
}
