package it.sellatec.ellips.capi.rsa;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.MGF1BytesGenerator;
import org.bouncycastle.crypto.params.MGFParameters;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;

/**
 * EMSA-PSS encoding (RFC 8017, 9.1.1) of a hash that is already computed, for a raw RSA
 * operation afterwards. MGF1 uses the same hash, the salt is as long as the hash and the trailer
 * is 0xBC.
 */
public class PSSUtils {

	/**
	 * One SecureRandom is shared by all calls to make the salts.
	 */
	private static final SecureRandom random = new SecureRandom();

	private PSSUtils() {
	}

	/**
	 * @param hash the message hash
	 * @param hashAlgo the DER encoding of the hash algorithm OID
	 * @param key the public key, which gives the modulus size
	 * @return the encoded message, (modulus bits - 1 + 7) / 8 bytes long
	 * @throws GeneralSecurityException on an unknown hash algorithm, a hash of the wrong length or
	 *         a modulus too short
	 */
	public static byte[] calculate(byte[] hash, byte[] hashAlgo, RSAPublicKey key) throws GeneralSecurityException {
		Digest digest = digestFor(hashAlgo);
		int hLen = digest.getDigestSize();
		if (hash.length != hLen) {
			throw new SignatureException("Hash length " + hash.length + " does not match the hash algorithm");
		}
		// emBits is one less than the modulus size, so the encoded value stays below the modulus.
		// A 2048 bit modulus gives emBits 2047 and emLen 256.
		int emBits = key.getModulus().bitLength() - 1;
		int emLen = (emBits + 7) / 8;
		// EM must hold H, the salt, the 0x01 and the 0xBC. For example, SHA-512 (hLen 64) needs
		// emLen 130, so a 1024 bit modulus (emLen 128) is too short.
		if (emLen < 2 * hLen + 2) {
			throw new SignatureException("Key too short for PSS with this hash");
		}

		byte[] salt = new byte[hLen];
		random.nextBytes(salt);

		// H = Hash(0x00 * 8 || mHash || salt)
		byte[] h = new byte[hLen];
		digest.update(new byte[8], 0, 8);
		digest.update(hash, 0, hLen);
		digest.update(salt, 0, hLen);
		digest.doFinal(h, 0);

		// DB = PS || 0x01 || salt, masked with MGF1(H)
		byte[] em = new byte[emLen];
		int dbLen = emLen - hLen - 1;
		// PS stays zero. With SHA-256 and emLen 256, dbLen is 223, the 0x01 sits at index 190 and
		// the salt at 191 to 222.
		em[dbLen - hLen - 1] = 0x01;
		System.arraycopy(salt, 0, em, dbLen - hLen, hLen);
		byte[] mask = new byte[dbLen];
		MGF1BytesGenerator mgf = new MGF1BytesGenerator(digestFor(hashAlgo));
		mgf.init(new MGFParameters(h));
		mgf.generateBytes(mask, 0, dbLen);
		for (int i = 0; i < dbLen; i++) {
			em[i] ^= mask[i];
		}
		// Clears the top 8 * emLen - emBits bits. For a 2048 bit modulus that is one bit, mask
		// 0x7F.
		em[0] &= (byte) (0xFF >>> (8 * emLen - emBits));

		// EM = maskedDB || H || 0xBC
		System.arraycopy(h, 0, em, dbLen, hLen);
		em[emLen - 1] = (byte) 0xBC;
		return em;
	}

	/**
	 * @param hashAlgo the DER encoding of a hash algorithm OID
	 * @return a new digest for it
	 */
	static Digest digestFor(byte[] hashAlgo) throws NoSuchAlgorithmException {
		try {
			// Any failure, including bytes that are not an OID, becomes NoSuchAlgorithmException.
			return BcDefaultDigestProvider.INSTANCE.get(new AlgorithmIdentifier(ASN1ObjectIdentifier.getInstance(hashAlgo)));
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("Unsupported hash algorithm", e);
		}
	}
}
