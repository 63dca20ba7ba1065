package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.Digest;

/**
 * RSA PKCS#1 v1.5 signature over a digest: the data is hashed, wrapped in a DigestInfo and
 * padded with block type 1. Signing goes through the Sellatec provider's RSA cipher, so a token
 * key ({@link Sellatec_PrivateKey}) signs on its token through TokenSpi.doSign, as Crypto does; any
 * other RSA private key signs in BouncyCastle.
 */
public class DigestRSASignature extends SignatureSpi {

	/**
	 * Used only in exception messages.
	 */
	private final String algName;

	private final AlgorithmIdentifier digestAlgId;

	/**
	 * One digest instance serves both signing and verifying. Every init resets it, and digestInfo
	 * resets it again when it finishes.
	 */
	private final Digest digest;

	private PrivateKey privateKey = null;

	private PublicKey publicKey = null;

	/**
	 * @param algName the signature algorithm name
	 * @param digestOid the OID of the digest algorithm, matching digest
	 * @param digest the digest
	 */
	protected DigestRSASignature(String algName, String digestOid, Digest digest) throws NoSuchAlgorithmException {
		this.algName = algName;
		// The parameters are an explicit DER NULL. Verify compares whole DigestInfo encodings byte
		// for byte, so a signature whose DigestInfo leaves out the NULL is rejected.
		this.digestAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid), DERNull.INSTANCE);
		this.digest = digest;
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		// A token key need not implement RSAPrivateKey, so it is accepted on its own type.
		if (!(key instanceof Sellatec_PrivateKey) && !(key instanceof RSAPrivateKey)) {
			throw new InvalidKeyException(algName + ": not an RSA private key");
		}
		privateKey = key;
		// Switching mode drops the other key and any data already hashed.
		publicKey = null;
		digest.reset();
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof RSAPublicKey)) {
			throw new InvalidKeyException(algName + ": not an RSA public key");
		}
		publicKey = key;
		privateKey = null;
		digest.reset();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		digest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		digest.update(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		try {
			// Signing names the Sellatec provider so that a token key reaches its token. Verifying
			// only ever meets a public key and uses BouncyCastle.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.sellatecProvider);
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			return cipher.doFinal(digestInfo());
		} catch (GeneralSecurityException | IOException e) {
			throw new SignatureException(algName + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		try {
			// The DigestInfo is built first, so the digest is finished and reset even when the
			// cipher then fails.
			byte[] expected = digestInfo();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// Decryption strips the block type 1 padding. What is left must equal the expected
			// DigestInfo exactly.
			return Arrays.equals(expected, cipher.doFinal(sigBytes));
		} catch (BadPaddingException e) {
			return false;
		} catch (GeneralSecurityException | IOException e) {
			throw new SignatureException(algName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the DER DigestInfo of the data hashed so far; the digest is reset
	 */
	private byte[] digestInfo() throws IOException {
		// For example, SHA-256 gives 32 bytes, and the DER DigestInfo around it is then 51 bytes.
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return new DigestInfo(digestAlgId, hash).getEncoded(ASN1Encoding.DER);
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException("engineGetParameter unsupported");
	}
}
