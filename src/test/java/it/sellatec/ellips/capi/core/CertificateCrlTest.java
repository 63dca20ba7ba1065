/*
 * Builds a small PKI in memory: an RSA root CA, an end-entity certificate carrying a rich subject,
 * QC statements, policies, distribution point and access URLs, and a CRL that revokes that end
 * entity. The tests then check that Certificate and CRL parse these fields, classify and verify
 * certificates, and judge revocation and CRL applicability. Every test reads the static keys and
 * DER bytes that pki() sets. JUnit runs pki() once, before any test.
 */
package it.sellatec.ellips.capi.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.*;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.qualified.RFC3739QCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.SemanticsInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.sellatec.ellips.capi.core.qc.PdsLocation;
import it.sellatec.ellips.capi.core.qc.QcSimple;
import it.sellatec.ellips.capi.core.qc.QcStatement;

class CertificateCrlTest {

	/**
	 * Milliseconds in one day. Validity windows and CRL dates are whole-day offsets from now.
	 */
	static final long DAY = 86400000L;
	static final X500Name CA_NAME = new X500Name("C=IT,O=Test Org,CN=Test CA");
	/**
	 * The same URI goes into the end entity's CRL distribution point and the CRL's issuing
	 * distribution point. That match is what canUseFor relies on.
	 */
	static final String CDP = "http://127.0.0.1/ca.crl";
	static KeyPair caKeys, eeKeys;
	static byte[] caDer, eeDer, crlDer;
	/**
	 * Taken once, when the class loads. All certificate and CRL dates are offsets from it, and the
	 * assertions derive expected dates from the same instant.
	 */
	static Date now = new Date();

	/**
	 * Builds and signs a DER certificate valid from 10 days before now to 100 days after. The
	 * caller supplies the SKI; the AKI is computed from the signer's public key. Because ski is
	 * separate from key, a test can forge a CA whose key id belongs to another key.
	 */
	static byte[] cert(X500Name issuer, X500Name subject, BigInteger serial, PublicKey key, KeyPair signer, boolean ca,
			byte[] ski, ASN1Encodable[][] extensions) throws Exception {
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial, new Date(now.getTime() - 10 * DAY),
				new Date(now.getTime() + 100 * DAY), subject, key);
		b.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(signer.getPublic()));
		// CA certificates get critical basicConstraints and critical keyCertSign|cRLSign key
		// usage. The tests read these back as ROOT_CA and as its key usage bits.
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		// Each extra extension is an {oid, value} pair added as non-critical. This is why the end
		// entity's key usage is non-critical and getKeyUsageBits returns 0 for it.
		for (ASN1Encodable[] e : extensions)
			b.addExtension((ASN1ObjectIdentifier) e[0], false, e[1]);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())).getEncoded();
	}

	/**
	 * Key identifier computed from the public key by JcaX509ExtensionUtils. It fills the SKI of
	 * the generated certificates.
	 */
	static byte[] ski(PublicKey key) throws Exception {
		return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key).getKeyIdentifier();
	}

	/**
	 * Generates 2048-bit RSA keys for the CA and the end entity. It then builds a self-signed root
	 * with serial 1, the end entity with serial 0x1234, and a CRL signed by the CA.
	 */
	@BeforeAll
	static void pki() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		eeKeys = kpg.generateKeyPair();
		caDer = cert(CA_NAME, CA_NAME, BigInteger.ONE, caKeys.getPublic(), caKeys, true, ski(caKeys.getPublic()), new ASN1Encodable[0][]);
		// The subject has two OU values, a multi-valued RDN of surname and given name, a place of
		// birth and a serial number. This exercises the multi-value getters and attribute lookup
		// by name.
		X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "IT").addRDN(BCStyle.O, "Org")
				.addRDN(BCStyle.OU, "Unit A").addRDN(BCStyle.OU, "Unit B").addRDN(BCStyle.PLACE_OF_BIRTH, "Roma")
				.addMultiValuedRDN(new ASN1ObjectIdentifier[] { BCStyle.SURNAME, BCStyle.GIVENNAME }, new String[] { "Rossi", "Mario" })
				.addRDN(BCStyle.SERIALNUMBER, "TINIT-RSSMRA80A01H501U").addRDN(BCStyle.CN, "Mario Rossi").build();
		ASN1Encodable qcs = new DERSequence(new ASN1Encodable[] {
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue, new MonetaryValue(new Iso4217CurrencyCode("EUR"), 10000, 0)),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod, new ASN1Integer(20)),
				new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.5"), new DERSequence(new DERSequence(new ASN1Encodable[] {
						new DERIA5String("https://127.0.0.1/pds_en.pdf"), new DERPrintableString("en") }))),
				new QCStatement(new ASN1ObjectIdentifier("0.4.0.1862.1.6"), new DERSequence(new ASN1ObjectIdentifier("0.4.0.1862.1.6.1"))),
				new QCStatement(RFC3739QCObjectIdentifiers.id_qcs_pkixQCSyntax_v2,
						new SemanticsInformation(new ASN1ObjectIdentifier("0.4.0.194121.1.1"))),
				new QCStatement(new ASN1ObjectIdentifier("1.2.3.4"), new ASN1Integer(7)) });
		// A policy with a CPS URI qualifier and a user notice qualifier. getPolicies flattens both
		// after the OID.
		PolicyInformation policy = new PolicyInformation(new ASN1ObjectIdentifier("1.3.76.16.5"), new DERSequence(new ASN1Encodable[] {
				new PolicyQualifierInfo("http://127.0.0.1/cps"),
				new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, "Test notice")) }));
		// End entity signed with the CA key. Its serial 0x1234 is the one revoked in the CRL
		// below.
		eeDer = cert(CA_NAME, subject, BigInteger.valueOf(0x1234), eeKeys.getPublic(), caKeys, false, ski(eeKeys.getPublic()), new ASN1Encodable[][] {
				{ Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation) },
				{ Extension.certificatePolicies, new CertificatePolicies(policy) },
				{ Extension.qCStatements, qcs },
				{ Extension.cRLDistributionPoints, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(
						new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CDP))), null, null) }) },
				{ Extension.authorityInfoAccess, new AuthorityInformationAccess(new AccessDescription[] {
						new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ocsp")),
						new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/ca.cer")) }) },
				{ Extension.subjectAlternativeName, new GeneralNames(new GeneralName(GeneralName.rfc822Name, "mario@example.it")) } });

		// CRL issued one day ago, with its next update due in 7 days. It revokes 0x1234 two days
		// ago for keyCompromise, and 99 three days ago with no entry extensions; the tests read
		// the latter's reason back as unspecified.
		X509v2CRLBuilder crl = new X509v2CRLBuilder(CA_NAME, new Date(now.getTime() - DAY));
		crl.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		crl.addCRLEntry(BigInteger.valueOf(0x1234), new Date(now.getTime() - 2 * DAY), CRLReason.keyCompromise);
		crl.addCRLEntry(BigInteger.valueOf(99), new Date(now.getTime() - 3 * DAY), (Extensions) null);
		// Critical issuing distribution point naming CDP with onlyContainsUserCerts set. The last
		// test builds a second CRL with this flag cleared.
		crl.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CDP))), true, false, null, false, false));
		crlDer = crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
	}

	/**
	 * Reads DN parts, key usage, policies, access URLs and fingerprints from the end entity, and
	 * checks the error codes for bad input.
	 */
	@Test
	void certificateReadsDnKeyUsagePoliciesAndExtensions() throws Exception {
		Certificate c = new Certificate(eeDer);
		assertEquals("Mario Rossi", c.getSubjectCommonName());
		assertEquals("Test CA", c.getIssuerCommonName());
		// The issuer DN comes back CN first, the reverse of the C, O, CN order it was built in.
		assertEquals("CN=Test CA,O=Test Org,C=IT", c.getIssuerDN());
		assertArrayEquals(new String[] { "Unit A", "Unit B" }, c.getSubjectOrganizationalUnit());
		assertArrayEquals(new String[] { "Rossi" }, c.getSubjectSurname());
		assertArrayEquals(new String[] { "Mario" }, c.getSubjectDNAttribute("givenName"));
		assertArrayEquals(new String[] { "Roma" }, c.getSubjectDNAttribute("placeOfBirth"));
		assertArrayEquals(new String[] { "IT" }, c.getIssuerDNAttribute("country"));
		// An attribute name the reader does not know fails with error code 1002.
		assertEquals(1002, assertThrows(CapiException.class, () -> c.getSubjectDNAttribute("shoeSize")).getErrorCode());
		assertArrayEquals(new String[] { "rfc822Name: mario@example.it" }, c.getSubjectAltName());
		// A version 1 certificate has no extensions at all. Its toString must report zero
		// extensions rather than fail.
		Certificate v1 = new Certificate(new org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder(CA_NAME, BigInteger.ONE, now, now,
				CA_NAME, caKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded());
		assertTrue(String.valueOf(v1.toString()).contains("Extensions: 0"), "no extension: " + v1);

		// getKeyUsage returns the bits whether or not the extension is critical. getKeyUsageBits
		// gives 0 here, while the CA's critical key usage gives its bits.
		assertEquals(Certificate.digitalSignature | Certificate.nonRepudiation, c.getKeyUsage());
		assertEquals(0, c.getKeyUsageBits(), "key usage is not critical");
		assertEquals("digitalSignature | nonRepudiation", c.keyUsageToString(0));
		assertTrue(c.hasExtension(Extension.keyUsage.getId()), "a BIT STRING value, not a SEQUENCE");
		String[] policies = c.getPolicies(';');
		// Flattened policy: the OID, then each qualifier as text, every part followed by the
		// separator.
		assertArrayEquals(new String[] { "1.3.76.16.5;CPS URI: http://127.0.0.1/cps;displayText: Test notice;" }, policies);
		// True because the given list contains the policy's OID 1.3.76.16.5.
		assertTrue(Certificate.isPolicyIncluded(policies[0], List.of("1.2.3", "1.3.76.16.5")));
		assertTrue(c.issuedAfterSPIDAuthentication());
		assertArrayEquals(new String[] { CDP }, c.getCdpURLs());
		assertEquals("http://127.0.0.1/ocsp", c.getOcspUrl());
		assertEquals("http://127.0.0.1/ca.cer", c.getCaIssuer());
		// The length matches the 2048-bit RSA modulus generated in pki().
		assertEquals(2048, c.getKeyLength());
		assertTrue(c.isKeyLengthValid());

		byte[] sha = MessageDigest.getInstance("SHA-256").digest(eeDer);
		// Expected value: the uppercase hex digest with a colon after every two characters except
		// the final pair, e.g. AB:CD:EF.
		assertEquals(Hex.toHexString(sha).toUpperCase().replaceAll("(..)(?!$)", "$1:"), c.getFingerprint("SHA-256"));
		assertEquals(1002, assertThrows(CapiException.class, () -> c.getFingerprint("NO-SUCH")).getErrorCode());
		// A certificate built from the Base64 text of the DER equals one built from the DER
		// itself.
		assertEquals(c, new Certificate(Base64.encode(eeDer)), "base64 input is accepted too");
		// Three arbitrary bytes are not a certificate, giving error code 30002.
		assertEquals(30002, assertThrows(CapiException.class, () -> new Certificate(new byte[] { 1, 2, 3 })).getErrorCode());
	}

	/**
	 * Reads the QC statements back through the QC classes and checks the flags derived from them.
	 * The CA, which has no statements, is the contrast.
	 */
	@Test
	void qcStatementsAreReadThroughTheQcClasses() throws Exception {
		Certificate c = new Certificate(eeDer);
		List<QcStatement> all = c.getQCStatements();
		// All eight statements are returned, in the order they were encoded.
		assertEquals(8, all.size());
		assertTrue(all.get(7) instanceof QcSimple && "1.2.3.4".equals(((QcSimple) all.get(7)).getOid()));
		assertTrue(c.isCompliant());
		assertTrue(c.isSSCD());
		assertEquals("10000 EUR", c.getQcStatementLimitValue());
		assertEquals("20", c.getQcStatementRetention());
		PdsLocation pds = c.getQcPdsLocation().get(0);
		assertEquals("en", pds.getLanguage());
		assertEquals("https://127.0.0.1/pds_en.pdf", pds.getUrl());
		assertTrue(c.isElectronicSignature());
		assertFalse(c.isElectronicSeal() || c.isWebSiteAuthentication());
		assertEquals("0.4.0.194121.1.1", c.getQcStatementSemanticIdentifier());
		Certificate ca = new Certificate(caDer);
		// The CA has no qcStatements extension, so the list is null rather than empty, and the
		// compliance and SSCD flags are false.
		assertNull(ca.getQCStatements());
		assertFalse(ca.isCompliant() || ca.isSSCD());
		assertTrue(ca.hasValidNaturalPersonSemantic(), "no semantics identifier: nothing to check");
	}

	/**
	 * Checks validity dates against the window set in cert(), certificate type from
	 * basicConstraints, and signature checks against the right, wrong and forged issuers.
	 */
	@Test
	void validityTypeAndSignatureChecks() throws Exception {
		Certificate ee = new Certificate(eeDer);
		Certificate ca = new Certificate(caDer);
		// Must not throw at the current time, since the window runs from 10 days before now to 100
		// days after.
		ee.isValid();
		String fmt = "yyyyMMddHHmmss";
		// 200 days ahead is past notAfter and 20 days back is before notBefore, and each case
		// throws its own exception type.
		assertThrows(CertificateExpiredException.class, () -> ee.isValid(Util.formatDate(new Date(now.getTime() + 200 * DAY), fmt), fmt));
		assertThrows(CertificateNotYetValidException.class, () -> ee.isValid(Util.formatDate(new Date(now.getTime() - 20 * DAY), fmt), fmt));
		assertEquals(Util.formatDate(new Date(now.getTime() + 100 * DAY), "yyyyMMdd", "UTC"), ee.getValidityNotAfter("yyyyMMdd", "UTC"));
		// notAfter is 100 days ahead. Depending on how the partial day is counted, the remaining
		// days are 100 or 101.
		int days = ee.getRemainingValidityDays();
		assertTrue(days == 100 || days == 101, "" + days);

		assertEquals(CertificateType.ROOT_CA, ca.getCertificateType());
		assertEquals(CertificateType.END_ENTITY, ee.getCertificateType());
		assertEquals(Certificate.keyCertSign | Certificate.cRLSign, ca.getKeyUsageBits());

		// Checks the end entity's signature with the CA certificate; a mismatch would throw.
		ee.verify(caDer);
		assertFalse(ee.isAltered(ca));
		// Checking the pair the other way round fails with code 30004.
		assertEquals(30004, assertThrows(CapiException.class, () -> ca.verify(ee)).getErrorCode());
		// same issuer name, other key: a plain failure, or "altered" when the key ids still match
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Same issuer name as the real CA but with its own key and key id, so verifying fails with
		// 30003.
		Certificate fake = new Certificate(cert(CA_NAME, CA_NAME, BigInteger.TWO, other.getPublic(), other, true, ski(other.getPublic()), new ASN1Encodable[0][]));
		assertEquals(30003, assertThrows(CapiException.class, () -> ee.verify(fake)).getErrorCode());
		// Same name and a different key, but carrying the real CA's key id. isAltered flags the
		// end entity against this issuer.
		Certificate forged = new Certificate(cert(CA_NAME, CA_NAME, BigInteger.TEN, other.getPublic(), other, true, ski(caKeys.getPublic()), new ASN1Encodable[0][]));
		assertTrue(ee.isAltered(forged));
	}

	/**
	 * Parses the CRL from DER, PEM and Base64, then checks dates, revoked entries, the signature
	 * against the CA, and whether the CRL applies to a certificate and a time.
	 */
	@Test
	void crlFindsRevokedSerialsAndChecksItsIssuerAndDates() throws Exception {
		// The constructors accept PEM, raw DER and Base64, and the assertions below show each
		// gives back the same DER.
		String pem = "-----BEGIN X509 CRL-----\n" + Base64.toBase64String(crlDer) + "\n-----END X509 CRL-----\n";
		CRL crl = new CRL(new ByteArrayInputStream(crlDer));
		assertArrayEquals(crlDer, new CRL(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))).getDEREncoded());
		assertArrayEquals(crlDer, new CRL(Base64.encode(crlDer)).getDEREncoded());
		// Text that is none of these fails with 31000.
		assertEquals(31000, assertThrows(CapiException.class, () -> new CRL(new ByteArrayInputStream("junk".getBytes()))).getErrorCode());

		assertEquals("CN=Test CA,O=Test Org,C=IT", crl.getIssuerDN());
		assertEquals(Util.formatDate(new Date(now.getTime() - DAY), "yyyyMMddHHmmss"), crl.getThisUpdate("yyyyMMddHHmmss"));
		assertEquals(Util.formatDate(new Date(now.getTime() + 7 * DAY), "yyyyMMdd"), crl.getNextUpdate("yyyyMMdd"));
		assertTrue(crl.isRevoked(BigInteger.valueOf(0x1234)));
		assertTrue(crl.isRevoked(eeDer));
		assertFalse(crl.isRevoked(BigInteger.valueOf(5)));
		assertFalse(crl.isRevoked(caDer));
		assertEquals(CRL.reason_keyCompromise, crl.getReasonCode(BigInteger.valueOf(0x1234)));
		assertEquals(CRL.reason_unspecified, crl.getReasonCode(BigInteger.valueOf(99)));
		// Passing a null format gives the revocation date in the same default format that
		// Util.formatDate uses for null.
		assertEquals(Util.formatDate(new Date(now.getTime() - 2 * DAY), null), crl.getRevocationDate(BigInteger.valueOf(0x1234)));
		// A serial absent from the CRL has no revocation date, giving error code 31004.
		assertEquals(31004, assertThrows(CapiException.class, () -> crl.getRevocationDate(BigInteger.valueOf(5))).getErrorCode());
		// An entry is the hex serial, the revocation date and the reason code, each followed by
		// the separator. For 0x1234 with keyCompromise this gives "1234;<date>;1;".
		assertTrue(List.of(crl.listCertificates(';')).contains("1234;" + crl.getRevocationDate(BigInteger.valueOf(0x1234)) + ";1;"));
		// Revoked two days ago: revoked at now, but not at five days back, before the revocation
		// date.
		assertTrue(crl.isRevokedAccordingToDigitPA(eeDer, now));
		assertFalse(crl.isRevokedAccordingToDigitPA(eeDer, new Date(now.getTime() - 5 * DAY)), "revoked after the instant");

		crl.verify(caDer);
		// The end entity's key did not sign the CRL, so verification fails with 31002.
		assertEquals(31002, assertThrows(CapiException.class, () -> crl.verify(eeDer)).getErrorCode());
		Certificate ee = new Certificate(eeDer);
		assertEquals(List.of(CDP), crl.getIdps());
		// Applies to the end entity, whose CRL distribution point equals the CRL's issuing
		// distribution point.
		assertTrue(crl.canUseFor(ee, null));
		assertFalse(crl.canUseFor(new Certificate(caDer), null), "a CA without distribution points");
		// 30 days ahead is past the nextUpdate at 7 days, so the CRL cannot serve that time.
		assertFalse(crl.canUseFor(ee, new Date(now.getTime() + 30 * DAY)), "validation time after nextUpdate");
		// a distribution point without onlyContainsUserCerts/onlyContainsCACerts covers every certificate
		X509v2CRLBuilder any = new X509v2CRLBuilder(CA_NAME, new Date(now.getTime() - DAY)).setNextUpdate(new Date(now.getTime() + 7 * DAY));
		any.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(new DistributionPointName(
				new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CDP))), false, false, null, false, false));
		// With both only-contains flags false, the CRL still applies to the end entity.
		assertTrue(new CRL(new ByteArrayInputStream(any.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded()))
				.canUseFor(ee, null));
	}
}
