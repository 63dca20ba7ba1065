/*
 * Tests enveloped XAdES-BES signatures built with the JDK XMLDSig API over a small XML document
 * and a throwaway test PKI, then checks how the validator judges them. setUp runs once: it starts
 * the revocation server, issues the signer certificate, signs the document and builds the
 * validator. Every test then reuses the static xml, signerCert and validator, and tearDown stops
 * the server. validate() holds the assertions the signature-validity tests share. Other tests
 * cover moving the validation date, TSLVerifier against chosen CA stores, and dereferencing a
 * relative file URI.
 */
package zalmeno.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.utils.HTMLMessageUtils;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.msg.LanguagesCode;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.tsl.TSLPointer;
import it.sellatec.ellips.capi.xml.InternalUriDereferencer;
import it.sellatec.ellips.capi.xml.parser.TSLVerifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An enveloped XAdES-BES signature made with the JDK's XMLDSig, validated through
 * {@link Validator#validate}: intact, and with its signed content altered.
 */
class ValidatorXadesTest {

	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * The XAdES 1.3.2 namespace for QualifyingProperties and its children; the SignedProperties
	 * reference type uses the shorter 01903 URI instead.
	 */
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * One directory shared by all tests, because the field is static; it holds the validator's
	 * files, tsl.xml and the CertDB stores.
	 */
	@TempDir
	static File dir;

	static ValidatorTestPki pki;
	static Validator validator;
	static X509Certificate signerCert;
	static String xml;
	/**
	 * Truncated to whole seconds because SigningTime is written without milliseconds, so the
	 * parsed date can equal this one exactly: 12345 ms becomes 12345/1000*1000 = 12000 ms.
	 */
	static Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000);

	@BeforeAll
	static void setUp() throws Exception {
		pki = new ValidatorTestPki();
		KeyPair keys = ValidatorTestPki.keys();
		// The base URL that the /ocsp and /crl paths in the certificate point to.
		String url = pki.startRevocationServer();
		// QcCompliance: StepX509CertificateHasLegalValidity fails a non-qualified certificate under every profile
		signerCert = pki.issue("Mario Rossi", keys, false, url + "/ocsp", url + "/crl", new Extension(Extension.qCStatements, false,
				new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)).getEncoded()));
		// Must run after signerCert is set, since sign() digests the static signerCert.
		xml = sign(keys);
		validator = pki.validator(dir);
	}

	@AfterAll
	static void tearDown() {
		pki.stop();
	}

	/**
	 * The document, with a ds:Signature whose references are the whole document (enveloped) and
	 * the XAdES SignedProperties; its KeyInfo holds the CA certificate before the signer's, so
	 * that SigningCertificateV2 picks the signer.
	 */
	static String sign(KeyPair keys) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(
				"<fattura><importo>100.00</importo></fattura>".getBytes(StandardCharsets.UTF_8)));

		Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
		qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", XADES);
		// Must match the "Sig" Id given to the XMLSignature below, so QualifyingProperties names
		// the signature it qualifies.
		qp.setAttribute("Target", "#Sig");
		Element sp = child(qp, XADES, "xades:SignedProperties");
		sp.setAttribute("Id", "SignedProps");
		Element ssp = child(sp, XADES, "xades:SignedSignatureProperties");
		// The 'Z' is a literal, so the formatter's zone must be UTC for the text to be true UTC.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		child(ssp, XADES, "xades:SigningTime").setTextContent(f.format(signingTime));
		Element digest = child(child(child(ssp, XADES, "xades:SigningCertificateV2"), XADES, "xades:Cert"), XADES, "xades:CertDigest");
		child(digest, DS, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256);
		// Base64 SHA-256 of the DER-encoded signer certificate; this is how SigningCertificateV2
		// identifies the signer among the certificates in KeyInfo.
		child(digest, DS, "ds:DigestValue").setTextContent(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signerCert.getEncoded())));

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
		// Exclusive canonicalization, used as the last transform of both references.
		Transform c14n = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
		// URI "" covers the whole document; the enveloped transform removes the ds:Signature
		// first, so the digest covers only the fattura content.
		Reference content = fac.newReference("", sha256, Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), c14n), null, null);
		// The Type URI marks this reference as the XAdES SignedProperties one.
		Reference props = fac.newReference("#SignedProps", sha256, Collections.singletonList(c14n), "http://uri.etsi.org/01903#SignedProperties", null);
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The signature is appended as the last child of the root element, which makes it
		// enveloped.
		DOMSignContext ctx = new DOMSignContext(keys.getPrivate(), doc.getDocumentElement());
		ctx.setDefaultNamespacePrefix("ds");
		// A parser without a schema does not treat Id as an ID, so without this "#SignedProps"
		// would not dereference during signing.
		ctx.setIdAttributeNS(sp, null, "Id");
		// QualifyingProperties goes inside a ds:Object of the signature, so the "#SignedProps"
		// reference points into the signature itself.
		fac.newXMLSignature(
				fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Arrays.asList(content, props)),
				kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(pki.ca, signerCert)))),
				Collections.singletonList(fac.newXMLObject(Collections.singletonList(new DOMStructure(qp)), null, null, null)), "Sig", null)
				.sign(ctx);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform serializes the signed DOM to UTF-8 bytes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString("UTF-8");
	}

	private static Element child(Element parent, String ns, String name) {
		Element e = parent.getOwnerDocument().createElementNS(ns, name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Validates under the advanced-signature profile and checks what holds whether or not the
	 * content was altered: one XAdES signer named Mario Rossi with a valid certificate.
	 * Certificate validity is judged apart from signature validity.
	 */
	static ValidatedSigner validate(String document) {
		ValidatedDocument doc = validator.validate(ValidatorTestPki.input(document.getBytes(StandardCharsets.UTF_8), "fattura.xml"),
				ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, null);
		assertTrue(doc.isSigned());
		assertEquals(1, doc.getSigners().size());
		ValidatedSigner signer = doc.getSigners().get(0);
		assertEquals(SignatureFormat.XADES, signer.getFormat());
		assertTrue(signer.getSignerName().contains("Mario Rossi"), signer.getSignerName());
		// On failure, lists each certificate message code with its notes.
		assertTrue(signer.getCert().isValid(), signer.getCert().getMessages().stream().map(m -> m.getMessageCode() + m.getNotes()).toList().toString());
		return signer;
	}

	/** The code of the signature validity message, then those of its notes. */
	static String codes(ValidatedSigner signer) {
		// The first message is the signature validity one; the result reads like "IS0005[IS0001,
		// IS0003]".
		ValidatorMessage m = signer.getMessages().getFirst();
		return m.getMessageCode() + m.getNotes().stream().map(ValidatorMessage::getMessageCode).toList();
	}

	@Test
	void signedDocumentIsValid() {
		TimeZone zone = TimeZone.getDefault();
		// Rome is not UTC, so a SigningTime read as local time would be off by the zone offset and
		// the date check below would fail.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome")); // the UTC SigningTime must not be read as local time
		ValidatedSigner signer;
		try {
			signer = validate(xml);
		} finally {
			// Restored in finally so later tests run with the usual default zone.
			TimeZone.setDefault(zone);
		}
		assertTrue(signer.isValid(), signer.getMessages().toString());
		assertTrue(codes(signer).matches("IS0005\\[IS0001, IS0003.*"), codes(signer));
		assertEquals(signingTime, signer.getSignatureDate());
	}

	@Test
	void alteredContentIsReported() throws Exception {
		// Changing 100.00 to 900.00 alters only the content under the enveloped reference, not
		// SignedProperties. The top code becomes ES0001 and the note after IS0001 becomes ES0003.
		ValidatedSigner signer = validate(xml.replace("100.00", "900.00"));
		assertFalse(signer.isValid());
		assertTrue(codes(signer).matches("ES0001\\[IS0001, ES0003.*"), codes(signer));
		String html = HTMLMessageUtils.retrieveHtmlSummary(signer, null, null, null, LanguagesCode.EN, null);
		assertTrue(html.contains("The signature is not valid"), html);
	}

	@Test
	void laterValidationDateFindsTheSignerCertificateExpired() {
		// Calls the validator directly rather than through validate(), because the same
		// ValidatedDocument is revalidated below.
		ValidatedDocument doc = validator.validate(ValidatorTestPki.input(xml.getBytes(StandardCharsets.UTF_8), "fattura.xml"),
				ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, null);
		assertTrue(doc.getSigners().get(0).getCert().isValid());
		// the signer certificate expires in a year
		ValidationDate later = new ValidationDate(new Date(System.currentTimeMillis() + 400 * ValidatorTestPki.DAY), DateSource.CUSTOM);
		// Rechecks the existing document in place at the later date, so the signer is read again
		// afterwards.
		validator.updateValidationDate(doc, ValidationProfile.ADVANCED_ELECTRONIC_SIGNATURE_PROFILE, later);
		ValidatedSigner signer = doc.getSigners().get(0);
		assertEquals(later.getDate(), signer.getVerificationDate().getDate());
		assertFalse(signer.getCert().isValid());
		// reported as a note of "not reliable"
		assertTrue(signer.getCert().getMessages().stream().flatMap(m -> m.getNotes().stream()).anyMatch(n -> n.getMessageCode().equals("EC0005")),
				signer.getCert().getMessages().toString());
	}

	/** The signed document read as a trusted list by TSLVerifier, whose pointer names the trusted CAs. */
	@Test
	void tslVerifierChecksTheSignerAgainstThePointersCas() throws Exception {
		File file = new File(dir, "tsl.xml");
		// The signed invoice is written out so TSLVerifier can read it as a trusted list file.
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		TSLPointer ptr = new TSLPointer("http://127.0.0.1/tsl.xml");
		// A store holding the test CA that issued the signer.
		ptr.setCacerts(caStore("cas.cdb", pki.ca));
		TSLVerifier verifier = new TSLVerifier();
		verifier.verifySignedXMLDocument(ptr, file);
		// The verifier keeps the signer certificate from KeyInfo and the date from SigningTime.
		assertEquals(signerCert, verifier.getTslSignerCertificate());
		assertEquals(signingTime, verifier.getSignDate());

		// A fresh ValidatorTestPki has a different CA, so the signer's issuer is not in this store
		// and verification must throw code 3010.
		ptr.setCacerts(caStore("other.cdb", new ValidatorTestPki().ca));
		assertEquals(3010, assertThrows(CapiException.class, () -> verifier.verifySignedXMLDocument(ptr, file)).getErrorCode());
		// a signer whose key identifier is listed as not importable is let through
		ptr.getNot_importable_ski().add(Base64.getEncoder().encodeToString(new it.sellatec.ellips.capi.core.Certificate(signerCert).getSubjectKeyIdentifier()));
		// The same store with no matching CA now passes, because of the listed key identifier.
		verifier.verifySignedXMLDocument(ptr, file);
	}

	/** A reference to a detached file given by a relative name reads that file. */
	@Test
	void relativeFileReferenceIsDereferenced() throws Exception {
		// Created under the relative "target" directory, so file.toString() is a relative path,
		// which is the case under test.
		Path file = Files.createTempFile(Path.of("target"), "detached", ".txt");
		try {
			Files.writeString(file, "detached content");
			// A reference with no Here node and no type, whose URI is only the relative path.
			DOMURIReference ref = new DOMURIReference() {
				public Node getHere() { return null; }
				public String getURI() { return file.toString(); }
				public String getType() { return null; }
			};
			Element here = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("x");
			// The dereferencer is built with null arguments; a file URI yields raw octets, not a
			// node set.
			OctetStreamData data = (OctetStreamData) new InternalUriDereferencer(null, null, null)
					.dereference(ref, new DOMValidateContext(signerCert.getPublicKey(), here));
			assertEquals("detached content", new String(data.getOctetStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			// Removed in finally so a failed assertion leaves no file behind.
			Files.delete(file);
		}
	}

	private static CertDB caStore(String name, X509Certificate ca) throws Exception {
		// Creates a CertDB file in the shared temp directory under the given name, so each call
		// gets its own store.
		CertDB db = CertDB.getInstance(new File(dir, name).getPath(), "secret", true, false);
		// canImport checks the encoded CA, and add stores what canImport returns.
		db.add(db.canImport(ca.getEncoded()));
		return db;
	}
}
