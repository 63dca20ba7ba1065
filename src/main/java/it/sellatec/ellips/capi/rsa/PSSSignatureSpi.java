/*
 * Signs and verifies RSASSA-PSS signatures. Updates either feed the digest or, in raw mode, fill a
 * byte buffer; hash() then turns that state into the hash and resets it for the next operation.
 * Signing sends the hash to the key's crypto device when there is one; otherwise it builds the
 * encoded message with PSSUtils and applies a raw RSA operation in BouncyCastle. Verification
 * always runs in BouncyCastle's PSSSigner. setDigest keeps digest and digestOid in step. Both init
 * methods clear the key of the other mode and reset the state, so init must come before any
 * update.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.provider.AbstractSWKey;
import it.sellatec.ellips.capi.provider.SellatecRSACipher;
import it.sellatec.ellips.capi.util.KeyUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * RSASSA-PSS signature with MGF1 over the same hash, a salt as long as the hash and trailer 0xBC.
 * A token key ({@link Sellatec_PrivateKey}) signs on its token: TokenSpi.doSign gets the hash and,
 * as its last argument, the DER encoding of the hash algorithm OID, and does the PSS encoding
 * itself. Any other RSA private key signs in BouncyCastle.
 */
public class PSSSignatureSpi extends SignatureSpi {

	/**
	 * If true, the input is the hash itself.
	 */
	private final boolean raw;

	/**
	 * Its DER encoding is the hashAlgo passed to the token's doSign and to PSSUtils.calculate, and
	 * it selects the MGF1 digest in engineVerify.
	 */
	private ASN1ObjectIdentifier digestOid;

	/**
	 * In non-raw mode this holds the running hash of the message. In raw mode it only supplies the
	 * expected hash length, and it also serves as PSSSigner's content digest in engineVerify.
	 */
	private Digest digest;

	/**
	 * Raw input is buffered here without limit; its length is checked only when hash() is called.
	 */
	private final ByteArrayOutputStream rawData = new ByteArrayOutputStream();

	/**
	 * After an init, only one of privateKey and publicKey is non-null, depending on the mode
	 * chosen.
	 */
	private PrivateKey privateKey = null;

	private RSAPublicKey publicKey = null;

	/**
	 * An OID that PSSUtils.digestFor cannot map makes setDigest throw IllegalArgumentException out
	 * of this constructor.
	 */
	protected PSSSignatureSpi(ASN1ObjectIdentifier digestOid, boolean raw) {
		this.raw = raw;
		setDigest(digestOid);
	}

	/**
	 * digest is assigned before digestOid, but digestFor runs first. If it throws, neither field
	 * changes. The new Digest also drops any data hashed so far.
	 */
	private void setDigest(ASN1ObjectIdentifier oid) {
		try {
			this.digest = PSSUtils.digestFor(oid.getEncoded(ASN1Encoding.DER));
			this.digestOid = oid;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A Sellatec_PrivateKey is accepted even if it is not an RSAPrivateKey; engineSign decides
	 * later whether it goes to a token or to software.
	 */
	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
		if (!(key instanceof Sellatec_PrivateKey) && !(key instanceof RSAPrivateKey)) {
			throw new InvalidKeyException("Not an RSA private key");
		}
		privateKey = key;
		publicKey = null;
		reset();
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
		if (!(key instanceof RSAPublicKey)) {
			throw new InvalidKeyException("Not an RSA public key");
		}
		publicKey = (RSAPublicKey) key;
		privateKey = null;
		reset();
	}

	/**
	 * Both stores are cleared whatever the mode, so switching keys or modes never carries input
	 * over.
	 */
	private void reset() {
		digest.reset();
		rawData.reset();
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (raw) rawData.write(b);
		else digest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		if (raw) rawData.write(b, off, len);
		else digest.update(b, off, len);
	}

	/**
	 * @return the hash to sign, the input itself when raw; the state is reset
	 */
	private byte[] hash() throws SignatureException {
		// Example for raw SHA-256: exactly 32 buffered bytes are accepted; 31 or 33 throw
		// SignatureException, and in that case the buffer is left as it is.
		byte[] hash;
		if (raw) {
			hash = rawData.toByteArray();
			if (hash.length != digest.getDigestSize()) {
				throw new SignatureException("Input is not a hash of " + digest.getAlgorithmName());
			}
		} else {
			hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
		}
		// Resetting here makes the next sign or verify start empty, even if the RSA step below
		// fails.
		reset();
		return hash;
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] hash = hash();
		try {
			// This same DER OID goes to the token as doSign's last argument and to PSSUtils for
			// the software encoding.
			byte[] hashAlgo = digestOid.getEncoded(ASN1Encoding.DER);
			// The token path needs a crypto device; a Sellatec_PrivateKey without one falls
			// through to the software path below.
			if (privateKey instanceof Sellatec_PrivateKey && ((Sellatec_PrivateKey) privateKey).getCryptoDev() != null) {
				Sellatec_PrivateKey key = (Sellatec_PrivateKey) privateKey;
				try {
					byte[] res = key.getCryptoDev().doSign(hash, key.getAlias(), SellatecRSACipher.ENCRYPT_MODE, hashAlgo);
					// A null result from the device becomes a CapiError with code 3003, and a
					// CapiException from the device is wrapped in CapiError as well.
					if (res == null) throw new CapiError("Invalid signature", 3003);
					return res;
				} catch (CapiException ce) {
					throw new CapiError(ce);
				}
			}
			// Software keys are unwrapped through getPrivateKeySpi, so BouncyCastle receives the
			// underlying private key.
			PrivateKey key = privateKey instanceof AbstractSWKey ? ((AbstractSWKey) privateKey).getPrivateKeySpi() : privateKey;
			// The public key is rebuilt only to get the modulus size for emLen. If the result is
			// not an RSAPublicKey, the ClassCastException becomes a SignatureException below.
			byte[] em = PSSUtils.calculate(hash, hashAlgo, (RSAPublicKey) KeyUtils.rebuildPublicKeyFromPrivate(key));
			// NoPadding is used because em is already the full EMSA-PSS block. For a 2048-bit
			// modulus, emBits is 2047 and emLen is 256, and the top bit of the first byte is
			// cleared so the block is below the modulus.
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding", ProvUtils.bcProvider);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(em);
		} catch (GeneralSecurityException | IOException | ClassCastException e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] hash = hash();
		try {
			// MGF1 gets its own Digest instance of the same algorithm, because PSSSigner uses the
			// content digest and the MGF digest separately.
			Digest mgfDigest = PSSUtils.digestFor(digestOid.getEncoded(ASN1Encoding.DER));
			// A raw signer treats its input as the hash itself, which matches what hash() returns.
			// The salt length equals the digest size, and the implicit trailer is 0xBC.
			PSSSigner signer = PSSSigner.createRawSigner(new RSABlindedEngine(), digest, mgfDigest,
					digest.getDigestSize(), PSSSigner.TRAILER_IMPLICIT);
			signer.init(false, new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent()));
			signer.update(hash, 0, hash.length);
			return signer.verifySignature(sigBytes);
		} catch (GeneralSecurityException | IOException e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	/**
	 * Takes a PSSParameterSpec that fits this scheme: MGF1 over the same hash, salt as long as
	 * the hash, trailer 1. Its hash algorithm replaces the current one.
	 */
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (!(params instanceof PSSParameterSpec)) {
			throw new InvalidAlgorithmParameterException("Only PSSParameterSpec is supported");
		}
		PSSParameterSpec spec = (PSSParameterSpec) params;
		DefaultDigestAlgorithmIdentifierFinder finder = new DefaultDigestAlgorithmIdentifierFinder();
		ASN1ObjectIdentifier oid;
		int hLen;
		try {
			// The finder maps the spec's hash name to an OID. An unknown name, or an OID that
			// digestFor cannot build, becomes InvalidAlgorithmParameterException.
			oid = finder.find(spec.getDigestAlgorithm()).getAlgorithm();
			hLen = PSSUtils.digestFor(oid.getEncoded(ASN1Encoding.DER)).getDigestSize();
		} catch (RuntimeException | GeneralSecurityException | IOException e) {
			throw new InvalidAlgorithmParameterException("Unsupported digest " + spec.getDigestAlgorithm());
		}
		// Example: SHA-256 with MGF1 over SHA-256, salt 32 and trailer 1 passes. The same spec
		// with salt 20, or with MGF1 over SHA-1, is rejected.
		if (!"MGF1".equalsIgnoreCase(spec.getMGFAlgorithm())
				|| !(spec.getMGFParameters() instanceof MGF1ParameterSpec)
				|| !oid.equals(finder.find(((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm()).getAlgorithm())
				|| spec.getSaltLength() != hLen || spec.getTrailerField() != 1) {
			throw new InvalidAlgorithmParameterException("Only MGF1 over the same hash, a salt as long as the hash and trailer 1 are supported");
		}
		// Any data already fed is discarded because setDigest creates a new Digest.
		setDigest(oid);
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

	/**
	 * PSS over SHA-1 unless a PSSParameterSpec names another hash.
	 */
	public static class PSSwithRSA extends PSSSignatureSpi {
		/**
		 * SHA-1 is the default here, and the message is hashed as it is fed in.
		 */
		public PSSwithRSA() {
			super(OIWObjectIdentifiers.idSHA1, false);
		}
	}

	/**
	 * PSS over a hash the caller has computed: SHA-1 unless a PSSParameterSpec names another.
	 */
	public static class nonePSS extends PSSSignatureSpi {
		/**
		 * raw is true: the caller supplies the finished hash, which must be as long as the SHA-1
		 * digest or as the digest set by a spec.
		 */
		public nonePSS() {
			super(OIWObjectIdentifiers.idSHA1, true);
		}
	}

	/**
	 * Fixed-hash variants hash the message as it is fed in; a PSSParameterSpec can still replace
	 * their digest.
	 */
	public static class SHA224withRSA extends PSSSignatureSpi {
		public SHA224withRSA() {
			super(NISTObjectIdentifiers.id_sha224, false);
		}
	}

	public static class SHA256withRSA extends PSSSignatureSpi {
		public SHA256withRSA() {
			super(NISTObjectIdentifiers.id_sha256, false);
		}
	}

	public static class SHA384withRSA extends PSSSignatureSpi {
		public SHA384withRSA() {
			super(NISTObjectIdentifiers.id_sha384, false);
		}
	}

	public static class SHA512withRSA extends PSSSignatureSpi {
		public SHA512withRSA() {
			super(NISTObjectIdentifiers.id_sha512, false);
		}
	}

	/**
	 * SHA-3 variants work the same way, with SHA-3 digests that PSSUtils.digestFor must be able to
	 * build.
	 */
	public static class SHA3_224withRSA extends PSSSignatureSpi {
		public SHA3_224withRSA() {
			super(NISTObjectIdentifiers.id_sha3_224, false);
		}
	}

	public static class SHA3_256withRSA extends PSSSignatureSpi {
		public SHA3_256withRSA() {
			super(NISTObjectIdentifiers.id_sha3_256, false);
		}
	}

	public static class SHA3_384withRSA extends PSSSignatureSpi {
		public SHA3_384withRSA() {
			super(NISTObjectIdentifiers.id_sha3_384, false);
		}
	}

	public static class SHA3_512withRSA extends PSSSignatureSpi {
		public SHA3_512withRSA() {
			super(NISTObjectIdentifiers.id_sha3_512, false);
		}
	}
}
