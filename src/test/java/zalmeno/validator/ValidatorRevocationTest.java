package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.crl.CRLFilesystemCache;
import zalmeno.validator.x509status.crl.DefaultCrlCacheManager;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates checked against the test CA's OCSP responder and CRL, served on 127.0.0.1.
 */
class ValidatorRevocationTest {

	/**
	 * Shared by every test of the class; each test works in its own subdirectory, so their
	 * certificate DBs and CRL directories never share a file.
	 */
	@TempDir
	static File dir;

	static ValidatorTestPki pki;
	static String url;

	/**
	 * One CA and revocation server serve the whole class. Tests mark serials in the shared revoked
	 * set, so each test issues its own certificate rather than reusing one.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		pki = new ValidatorTestPki();
		url = pki.startRevocationServer();
	}

	@AfterAll
	static void tearDown() {
		pki.stop();
	}

	/**
	 * The serial is marked after issuing. Both endpoints read the revoked set on every request, so
	 * only its content at check time counts.
	 */
	Certificate user(String cn, boolean revoked) throws Exception {
		X509Certificate c = pki.issue(cn, ValidatorTestPki.keys(), false, url + "/ocsp", url + "/crl");
		if (revoked) {
			pki.revoked.add(c.getSerialNumber());
		}
		return new Certificate(c);
	}

	@Test
	void goodCertificateIsValid() throws Exception {
		Validator validator = pki.validator(new File(dir, "good"));
		ValidatedCertificate v = validator.validate(user("Good User", false), ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, null);
		// reliable: status checked and good; the qualified-only steps do not run for this profile
		assertFalse(v.hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE), v.getMessages().toString());
		assertFalse(v.isCertRevoked());
		assertTrue(v.isValid(), v.getMessages().toString());
	}

	@Test
	void revokedByOcsp() throws Exception {
		// With OCSP only, the revocation cannot come from a CRL; the verification type is asserted
		// below.
		Validator validator = pki.validator(new File(dir, "ocsp"), "verify.mode", "OCSPONLY");
		Certificate cert = user("Ocsp Revoked", true);
		ValidatedCertificate v = validator.validate(cert, ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, null);
		assertFalse(v.isValid());
		assertTrue(v.isCertRevoked(), v.getMessages().toString());
		CertificateStatus status = validator.getStatusService().checkStatus(cert, null);
		assertEquals("OCSP", status.getVerificationType());
		assertTrue(status.getCertRevoked());
	}

	@Test
	void revokedByCrl() throws Exception {
		Validator validator = pki.validator(new File(dir, "crl"), "verify.mode", "CRLONLY", "crl.dir", new File(dir, "crls").getAbsolutePath());
		Certificate cert = user("Crl Revoked", true);
		ValidatedCertificate v = validator.validate(cert, ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, null);
		assertFalse(v.isValid());
		assertTrue(v.isCertRevoked(), v.getMessages().toString());
		assertTrue(v.hasMessage(ValidatorMessageEnum.EC0003_CERT_NOT_RELIABLE), v.getMessages().toString());
		assertTrue(validator.getStatusService().checkStatus(cert, null).getCertRevoked());
	}

	/**
	 * The CRL cache of crl.dir is written encrypted, and a later check reads the revocation back
	 * from it with the CRL server down.
	 */
	@Test
	void crlCacheIsEncryptedAndServesTheNextCheck() throws Exception {
		// the cache is made once, by the first status service of the JVM: start a new one
		Field instance = DefaultCrlCacheManager.class.getDeclaredField("instance");
		// Cleared here and again in finally, so this test and later ones each get a cache manager
		// built from their own config.
		instance.setAccessible(true);
		instance.set(null, null);
		ValidatorTestPki own = new ValidatorTestPki();
		// A separate PKI whose server this test can stop without touching the class one. The null
		// OCSP URL leaves the CRL as the only source.
		X509Certificate c = own.issue("Cached Revoked", ValidatorTestPki.keys(), false, null, own.startRevocationServer() + "/crl");
		own.revoked.add(c.getSerialNumber());
		File crls = new File(dir, "cache");
		Validator validator = own.validator(new File(dir, "cached"), "verify.mode", "CRLONLY", "crl.dir", crls.getAbsolutePath());
		try {
			assertTrue(validator.getStatusService().checkStatus(new Certificate(c), null).getCertRevoked());
			Field pending = DefaultCrlCacheManager.class.getDeclaredField("crlCache");
			pending.setAccessible(true);
			// Waits at most 100 × 100 ms = 10 s for the crlCache map to empty.
			for (int i = 0; i < 100 && !((Map<?, ?>) pending.get(null)).isEmpty(); i++) {
				Thread.sleep(100); // the worker writes the CRL to the database
			}
			// With the server down, the second check cannot download the CRL again.
			own.stop();
			for (File f : crls.listFiles()) {
				// Keeps every file whose name starts with crlV1.db.
				if (!f.getName().startsWith("crlV1.db")) {
					f.delete(); // the downloaded CRL files: only the database answers
				}
			}
			assertTrue(validator.getStatusService().checkStatus(new Certificate(c), null).getCertRevoked());
			// ISO-8859-1 maps each byte to one char, so any bytes can be searched as text.
			String db = new String(Files.readAllBytes(new File(crls, "crlV1.db").toPath()), StandardCharsets.ISO_8859_1);
			// A plain SQLite file starts with this header, and the CA name would appear in a plain
			// stored CRL.
			assertFalse(db.startsWith("SQLite format 3"));
			assertFalse(db.contains("Test Root CA"));
		} finally {
			instance.set(null, null);
		}
	}

	/**
	 * With the CRL file cache on, the CRL got from the second distribution point, after the first
	 * failed, is written to its file.
	 */
	@Test
	void crlFileCacheKeepsTheCrlOfTheSecondDistributionPoint() throws Exception {
		// the file cache is made once, by the first CRL download of the JVM: start a new one
		Field instance = CRLFilesystemCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Reset here and in finally, so this file cache is built with this test's settings.
		instance.set(null, null);
		// Port 1 on loopback is expected to refuse the connection, so the second URL must be
		// tried.
		GeneralNames urls = new GeneralNames(new GeneralName[] { new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:1/crl"),
				new GeneralName(GeneralName.uniformResourceIdentifier, url + "/crl") });
		// Null OCSP and CRL URLs leave this two-URL distribution point as the only CRL source.
		X509Certificate c = pki.issue("Second Cdp Revoked", ValidatorTestPki.keys(), false, null, null, Extension.create(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(urls), null, null) })));
		pki.revoked.add(c.getSerialNumber());
		File crls = new File(dir, "fscache");
		// The CRL directory is also the DB directory, hence the filter on names starting with
		// "CRL".
		Validator validator = pki.validator(crls, "verify.mode", "CRLONLY", "crl.dir", crls.getAbsolutePath(), "crl.fscache", "true");
		try {
			assertTrue(validator.getStatusService().checkStatus(new Certificate(c), null).getCertRevoked());
			File[] files = crls.listFiles((d, n) -> n.startsWith("CRL"));
			// Only the second point's CRL is written; the failed first one adds no file.
			assertEquals(1, files.length);
			assertTrue(files[0].length() > 0);
		} finally {
			instance.set(null, null);
		}
	}

	@Test
	void ocspWithoutIssuerInTheDbIsNotChecked() throws Exception {
		// a certificate of another CA: no parent in the chain, reported as such instead of failing
		ValidatorTestPki other = new ValidatorTestPki();
		// This validator's DB trusts only pki's CA, not other's.
		Validator validator = pki.validator(new File(dir, "other"), "verify.mode", "OCSPONLY");
		// other's server is never started. The result comes from the missing issuer, not from a
		// network call.
		Certificate cert = new Certificate(other.issue("Stranger", ValidatorTestPki.keys(), false, url + "/ocsp", null));
		CertificateStatus status = validator.getStatusService().checkStatus(cert, null);
		assertFalse(status.getCertValid());
		assertEquals("No chain in CDB", status.getInvalidityReason());
	}
}
