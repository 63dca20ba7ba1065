package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.x509status.CertificateStatus;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.io.File;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Certificates checked against the test CA's OCSP responder and CRL, served on 127.0.0.1.
 */
class ValidatorRevocationTest {

	@TempDir
	static File dir;

	static ValidatorTestPki pki;
	static String url;

	@BeforeAll
	static void setUp() throws Exception {
		pki = new ValidatorTestPki();
		url = pki.startRevocationServer();
	}

	@AfterAll
	static void tearDown() {
		pki.stop();
	}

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

	@Test
	void ocspWithoutIssuerInTheDbIsNotChecked() throws Exception {
		// a certificate of another CA: no parent in the chain, reported as such instead of failing
		ValidatorTestPki other = new ValidatorTestPki();
		Validator validator = pki.validator(new File(dir, "other"), "verify.mode", "OCSPONLY");
		Certificate cert = new Certificate(other.issue("Stranger", ValidatorTestPki.keys(), false, url + "/ocsp", null));
		CertificateStatus status = validator.getStatusService().checkStatus(cert, null);
		assertFalse(status.getCertValid());
		assertEquals("No chain in CDB", status.getInvalidityReason());
	}
}
