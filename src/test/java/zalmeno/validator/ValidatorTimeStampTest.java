/*
 * Sets up a test PKI with a revocation server and a TSA certificate, makes one RFC 3161 time-stamp
 * response over DATA, and validates it with a Validator whose detached-content supplier returns
 * DATA again. setUp must run before any test, since every test shares pki, tsaCert, tsaKeys, tsr
 * and validator; tearDown stops the PKI's server. The tests check the signer's format, validity
 * and messages, the HTML summary, a response with one flipped bit, a qualified stamp whose
 * accuracy is in milliseconds, and message and summary text in the configured language.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.utils.HTMLMessageUtils;
import zalmeno.validator.utils.ValidatedDocumentUtils;

import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A time-stamp response over a document, validated through {@link Validator#validate}, with the
 * steps that the service files load.
 */
class ValidatorTimeStampTest {

	/**
	 * The bytes the imprint is computed over; validate supplies the same bytes as doc.txt, so the
	 * imprint matches whenever the response is intact.
	 */
	static final byte[] DATA = "documento marcato".getBytes(StandardCharsets.UTF_8);

	@TempDir
	static File dir;

	static ValidatorTestPki pki;
	static Validator validator;
	static byte[] tsr;
	static KeyPair tsaKeys;
	static X509Certificate tsaCert;

	@BeforeAll
	static void setUp() throws Exception {
		pki = new ValidatorTestPki();
		tsaKeys = ValidatorTestPki.keys();
		// The server must start first because its URL goes into the TSA certificate as the OCSP
		// and CRL locations that certificate checks consult.
		String url = pki.startRevocationServer();
		tsaCert = pki.issue("Test TSA", tsaKeys, true, url + "/ocsp", url + "/crl");
		tsr = timeStamp(tsaCert, tsaKeys, DATA, 0);
		validator = pki.validator(dir);
	}

	@org.junit.jupiter.api.AfterAll
	static void tearDown() {
		pki.stop();
	}

	/** A time-stamp response; accuracyMillis 0 leaves the accuracy out, ext are request extensions the token copies. */
	static byte[] timeStamp(X509Certificate tsaCert, KeyPair tsaKeys, byte[] data, int accuracyMillis, Extension... ext) throws Exception {
		// The digest calculator for the token's signed attributes; the request imprint uses
		// SHA-256 separately.
		DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert), sha256, ValidatorTestPki.policy());
		// The TSA certificate and the CA both go into the token so the validator can build the
		// chain from the response alone.
		gen.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, pki.ca)));
		gen.setAccuracyMillis(accuracyMillis);
		// The imprint must be the SHA-256 of data to agree with the TSPAlgorithms.SHA256
		// identifier passed when the request is generated.
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(data);
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// certReq asks the generator to put the certificates added above into the token.
		request.setCertReq(true);
		for (Extension e : ext) {
			request.addExtension(e.getExtnId(), e.isCritical(), e.getParsedValue());
		}
		// ALLOWED accepts the SHA-256 request; the serial is always 1 and the time is the moment
		// of generation.
		return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
				.generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, new Date()).getEncoded();
	}

	static ValidatedSigner validate(byte[] response) {
		// The response is the input and DATA comes from the supplier as detached content; the
		// helper fails unless exactly one signer is found.
		ValidatedDocument doc = validator.validate(ValidatorTestPki.input(response, "doc.tsr"), ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
				null, () -> ValidatorTestPki.input(DATA, "doc.txt"));
		assertTrue(doc.isSigned());
		assertEquals(1, doc.getSigners().size());
		return doc.getSigners().get(0);
	}

	@Test
	void validTimeStampPassesItsSteps() throws Exception {
		ValidatedSigner signer = validate(tsr);
		assertEquals(SignatureFormat.TST, signer.getFormat());
		assertTrue(signer.hasMessage(ValidatorMessageEnum.IS0006_MARK_VALID), signer.getMessages().toString());
		assertTrue(signer.isValid(), signer.getMessages().toString());
		assertTrue(signer.getCert().isValid(), signer.getCert().getMessages().toString());

		String html = HTMLMessageUtils.retrieveHtmlSummary(signer, null, null, null, LanguagesCode.EN, null);
		assertTrue(html.contains("The timestamp is valid") && html.contains("IS0004"), html);
		assertFalse(html.contains(HTMLMessageUtils.ERROR_BASE64), html);
	}

	@Test
	void alteredByteIsReported() throws Exception {
		// Cloned so the shared tsr stays intact for the other tests.
		byte[] altered = tsr.clone();
		altered[altered.length - 10] ^= 0x01; // inside the signature value
		ValidatedSigner signer = validate(altered);
		assertFalse(signer.isValid());
		assertTrue(signer.hasMessage(ValidatorMessageEnum.ES0027_INVALID_TIMESTAMP), signer.getMessages().toString());
		// the TSA certificate has a warning (no policies), the summary still heads it as not valid
		String html = HTMLMessageUtils.retrieveHtmlSummary(signer, null, null, null, LanguagesCode.EN, null);
		assertTrue(html.contains("The timestamp is not valid"), html);
	}

	/** An eIDAS time stamp whose accuracy gives only millis is valid, its details step does not crash. */
	@Test
	void eidasTimeStampWithAccuracyInMillisOnlyIsValid() throws Exception {
		// the EN 319 422 statement that the TSTInfo is a qualified time stamp
		Extension qcStatements = new Extension(Extension.qCStatements, false,
				new DERSequence(new QCStatement(new ASN1ObjectIdentifier("0.4.0.19422.1.1"))).getEncoded());
		// 500 ms of accuracy and the qualified-statement extension, which the token copies from
		// the request.
		ValidatedSigner signer = validate(timeStamp(tsaCert, tsaKeys, DATA, 500, qcStatements));
		assertTrue(signer.isValid(), signer.getMessages().toString());
		// the details are notes of IS0013: the eIDAS one, and no unmanaged error
		assertTrue(ValidatedDocumentUtils.hasMessage(signer, ValidatorMessageEnum.IS0011_MARK_EIDAS_COMPLIANCE), signer.getMessages().toString());
		assertFalse(ValidatedDocumentUtils.hasMessage(signer, ValidatorMessageEnum.EA0002_UNMANAGED_ERROR), signer.getMessages().toString());
	}

	/** The steps' texts follow the config's language. */
	@Test
	void stepMessagesAreWrittenInTheConfiguredLanguage() throws Exception {
		// A separate Validator over its own config in a subfolder, so changing its language leaves
		// the shared validator untouched.
		ValidatorConfig config = pki.config(new File(dir, "languages"));
		Validator own = new Validator(config, null);
		Map<LanguagesCode, String> texts = Map.of(LanguagesCode.EN, "Timestamp is valid",
				LanguagesCode.IT, "La marca temporale \u00e8 valida", LanguagesCode.DE, "Der Zeitstempel ist g\u00fcltig");
		for (Map.Entry<LanguagesCode, String> e : texts.entrySet()) {
			// The same Validator is reused for every language, so each check below passes only if
			// a validate call uses the language set just before it.
			config.setLanguage(e.getKey());
			ValidatedSigner signer = own.validate(ValidatorTestPki.input(tsr, "doc.tsr"), ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE,
					null, () -> ValidatorTestPki.input(DATA, "doc.txt")).getSigners().get(0);
			// Takes the first IS0006 message; get() throws if the signer has none, which fails the
			// test.
			assertEquals(e.getValue(), signer.getMessages().stream().filter(m -> m.getMessageCode().equals("IS0006")).findFirst().get().getMessage());
		}
	}

	/** The summary in the language of a validator config file, and in German. */
	@Test
	void summaryIsWrittenInTheConfiguredLanguage() throws Exception {
		File file = new File(dir, "validator.properties");
		// A properties file holding only language=IT; after loading, getLanguage gives IT for the
		// summary, while the signer still comes from the shared validator.
		java.nio.file.Files.writeString(file.toPath(), "language=IT\n");
		ValidatorConfig config = new ValidatorConfig(file.getPath());
		config.loadConfigFile();
		ValidatedSigner signer = validate(tsr);
		String it = HTMLMessageUtils.retrieveHtmlSummary(signer, null, null, null, config.getLanguage(), null);
		assertTrue(it.contains("La marca temporale \u00e8 valida") && it.contains("IS0004"), it);
		// The same signer rendered in German shows the summary language comes from the argument,
		// not from the validation.
		String de = HTMLMessageUtils.retrieveHtmlSummary(signer, null, null, null, LanguagesCode.DE, null);
		assertTrue(de.contains("Der Zeitstempel ist g\u00fcltig"), de);
	}
}
