package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.provider.AbstractSWKey;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X962Parameters;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Key helpers.
 */
public class KeyUtils {

	private KeyUtils() {
	}

	/**
	 * Rebuilds the public key of a private key: from modulus and public exponent for an RSA CRT
	 * key, and as d times the base point for an EC key, with the curve parameters of the private
	 * key kept as they are (a named curve stays named). A software token key is first unwrapped.
	 *
	 * @param key an RSA CRT or EC private key, or an {@link AbstractSWKey} holding one
	 * @return the matching public key
	 * @throws GeneralSecurityException if the key is of another kind
	 */
	public static PublicKey rebuildPublicKeyFromPrivate(PrivateKey key) throws GeneralSecurityException {
		if (key instanceof AbstractSWKey) {
			// Unwrapped before the type checks, so the key it holds is the one tested below.
			key = ((AbstractSWKey) key).getPrivateKeySpi();
		}
		if (key instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
			// Only the modulus and public exponent are needed; the CRT values are ignored.
			return KeyFactory.getInstance("RSA", ProvUtils.bcProvider)
					.generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
		}
		if (key instanceof ECPrivateKey) {
			// The curve parameters are taken from the private key's own encoding and reused
			// unchanged in the public key's SubjectPublicKeyInfo.
			AlgorithmIdentifier algId = PrivateKeyInfo.getInstance(key.getEncoded()).getPrivateKeyAlgorithm();
			X962Parameters params = X962Parameters.getInstance(algId.getParameters());
			// A named curve is looked up by its OID; an OID the table does not know gives null,
			// which is rejected below.
			X9ECParameters x9 = params.isNamedCurve()
					? ECNamedCurveTable.getByOID((ASN1ObjectIdentifier) params.getParameters())
					: X9ECParameters.getInstance(params.getParameters());
			if (x9 == null) {
				throw new GeneralSecurityException("Unsupported EC parameters");
			}
			// Q = d times G, normalized to affine coordinates before encoding; uncompressed form
			// is 0x04, X, Y, so 65 bytes on a 256-bit curve.
			byte[] q = x9.getG().multiply(((ECPrivateKey) key).getS()).normalize().getEncoded(false);
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algId, q);
			try {
				return KeyFactory.getInstance("EC", ProvUtils.bcProvider)
						.generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
			} catch (java.io.IOException e) {
				throw new GeneralSecurityException(e);
			}
		}
		// A null key also reaches this point and is reported as "null".
		throw new GeneralSecurityException("Unsupported key: " + (key == null ? "null" : key.getClass().getName()));
	}
}
