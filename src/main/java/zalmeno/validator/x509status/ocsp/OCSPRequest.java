/*
 * Builds one single-certificate OCSP request whose CertID is a SHA-1 hash of the issuer
 * certificate plus the subject's serial number. It can add a random nonce and an extension listing
 * the basic response type. The CertID and nonce bytes are kept so that the client can match the
 * responder's reply against this request.
 */
package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OCSPRequest {

	private final OCSPReq ocspReq;
	private final X509Certificate subjectCert;
	private final X509Certificate issuerCert;
	private CertificateID reqCert;
	private byte[] nonce;

	public OCSPRequest(X509Certificate subjectCert, X509Certificate issuerCert, boolean addAcceptableResponses,
			boolean addNonce) throws Exception {

		this.subjectCert = subjectCert;
		this.issuerCert = issuerCert;
		// Generate OCSP request
		DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder()
				.setProvider(ProvUtils.bcProvider).build();
		// The responder echoes this CertID, and the client compares it byte for byte, so the hash
		// algorithm chosen here has to be the one the response uses.
		DigestCalculator digestCalculator = digProv.get(CertificateID.HASH_SHA1);
		reqCert = new CertificateID(digestCalculator, new JcaX509CertificateHolder(this.issuerCert),
				this.subjectCert.getSerialNumber());

		OCSPReqBuilder ocspReqBuilder = new OCSPReqBuilder();
		ocspReqBuilder.addRequest(reqCert);
		Extension nonceExtns = null;

		if (addNonce) {
			// 64 random bits; toByteArray gives the minimal two's-complement form, so a value with
			// the top bit set becomes 9 bytes with a leading zero, and small values get fewer than
			// 8.
			BigInteger bingInteger = new BigInteger(64, Util.secureRandom);
			nonceExtns = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
					(new DEROctetString(bingInteger.toByteArray())));
			// The stored nonce is the full DER encoding of the extension value, tag and length
			// included, so a response nonce must be taken in that same form to compare equal.
			this.nonce = nonceExtns.getExtnValue().getEncoded();
		}

		Extension acceptableResponses = null;

		// The sequence holds only the basic OCSP response OID and is wrapped in an octet string as
		// the extension value; it is built even when the extension is not added.
		ASN1EncodableVector oidSeq = new ASN1EncodableVector();
		oidSeq.add(OCSPObjectIdentifiers.id_pkix_ocsp_basic);

		DERSequence derOidSeq = new DERSequence(oidSeq);
		if (addAcceptableResponses) {
			acceptableResponses = new Extension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.4"), false,
					new DEROctetString(derOidSeq.getEncoded()));
		}

		// The three branches cover each non-empty combination; with neither flag set, the request
		// carries no extensions.
		if (nonceExtns != null && acceptableResponses != null) {
			ocspReqBuilder.setRequestExtensions(new Extensions(new Extension[] { nonceExtns, acceptableResponses }));
		} else if (nonceExtns == null && acceptableResponses != null) {
			ocspReqBuilder.setRequestExtensions(new Extensions(new Extension[] { acceptableResponses }));
		} else if (nonceExtns != null) {
			ocspReqBuilder.setRequestExtensions(new Extensions(new Extension[] { nonceExtns }));
		}

		this.ocspReq = ocspReqBuilder.build();

	}

	public X509Certificate getSubjectCert() {
		return this.subjectCert;
	}

	public X509Certificate getIssuerCert() {
		return this.issuerCert;
	}

	public byte[] getNonce() {
		return nonce;
	}

	/**
	 * Returns null instead of throwing if encoding fails.
	 */
	public byte[] getEncodedOCSPReq() {
		try {
			return ocspReq.getEncoded();
		} catch (Exception e) {
			return null;
		}
	}

	public OCSPReq getOCSPReq() {
		return ocspReq;
	}

	public CertificateID getReqCert() {
		return reqCert;
	}
}
