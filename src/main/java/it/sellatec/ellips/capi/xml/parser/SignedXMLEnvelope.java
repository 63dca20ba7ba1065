package it.sellatec.ellips.capi.xml.parser;

import zalmeno.dts.TimeStampToken;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.xml.utils.XadesConstants;
import zalmeno.validator.parser.utils.EventHandlerSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.xml.InternalKeySelector;
import it.sellatec.ellips.capi.xml.InternalUriDereferencer;
import it.sellatec.vol.utils.Constants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XMLDSig signatures of an XML document, read with the JDK's javax.xml.crypto.dsig. Signatures
 * are indexed in document order; a signature nested in another one (a counter signature) is not
 * listed. Each signature keeps its DOM element, its validate context and, when it could be
 * unmarshalled, its XMLSignature.
 */
public class SignedXMLEnvelope {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/** Namespace prefix shared by the XAdES versions (1.3.2, 1.4.1). */
	protected static final String XADES_NS_PREFIX = "http://uri.etsi.org/01903/";

	protected final Document document;
	protected final DocumentBuilder documentBuilder;
	/**
	 * The position in this list is the signature index i that every public method takes.
	 */
	protected final List<SignatureItem> signatures = new ArrayList<SignatureItem>();
	protected final EventHandlerSelector selector;

	/**
	 * One signature of the document.
	 */
	protected static class SignatureItem {
		protected final Element element;
		protected final DOMValidateContext context;
		/** Null when the signature could not be unmarshalled. */
		protected XMLSignature signature;

		SignatureItem(Element element, DOMValidateContext context) {
			this.element = element;
			this.context = context;
		}
	}

	/**
	 * Parses the document and unmarshals its signatures. A document without signatures is not an
	 * error: listSigners then returns an empty array.
	 */
	public SignedXMLEnvelope(InputHandler input) throws CapiException {
		this(input, null, false);
	}

	/**
	 * As {@link #SignedXMLEnvelope(InputHandler)}; the selector supplies the documents of detached
	 * references.
	 *
	 * @param detached whether the signed data is expected outside the document; the references are
	 *            resolved through the selector either way
	 */
	public SignedXMLEnvelope(InputHandler input, EventHandlerSelector selector, boolean detached) throws CapiException {
		// Set before any signature is added, because addSignature hands it to each dereferencer.
		this.selector = selector;
		InputStream is = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required: without it getLocalName and getNamespaceURI return
			// null and none of the XMLDSig or XAdES lookups match.
			dbf.setNamespaceAware(true);
			// External entities, external DTDs and XInclude are turned off, so parsing never
			// fetches resources named in the document.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			documentBuilder = dbf.newDocumentBuilder();
			is = input.getInputAsNewStream();
			document = documentBuilder.parse(is);
		} catch (Exception e) {
			// Any configuration or parse failure, including an unsupported feature, is reported
			// with code 50040.
			throw new CapiException("Unable to parse XML document", 50040, e);
		} finally {
			// Closed whether parsing succeeds or fails.
			Util.closeQuietly(is);
		}
		// IDs must be registered before unmarshalling, so that "#id" references resolve when the
		// signatures are validated.
		registerIds(document.getDocumentElement());

		// The list holds every descendant Signature in document order, nested ones included, which
		// is why nested ones are skipped below.
		NodeList nl = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element) nl.item(i);
			// Counter signatures are reached through getCounterSignature, so the indices here
			// count only signatures that are not inside another signature.
			if (isNestedSignature(el)) {
				continue;
			}
			// A signature that fails to unmarshal still gets its index, so indices stay in step
			// with the document.
			addSignature(el);
		}
	}

	/**
	 * The given signatures of an already parsed document, e.g. the counter signatures of another
	 * signature.
	 */
	protected SignedXMLEnvelope(SignedXMLEnvelope parent, List<Element> signatureElements) {
		// Reuses the parent's DOM, whose IDs are already registered, so nothing is parsed again.
		this.document = parent.document;
		this.documentBuilder = parent.documentBuilder;
		this.selector = parent.selector;
		for (Element el : signatureElements) {
			addSignature(el);
		}
	}

	private void addSignature(Element el) {
		// The key selector looks certificates up in this document; the signature element is the
		// node that gets validated.
		DOMValidateContext ctx = new DOMValidateContext(new InternalKeySelector(document), el);
		ctx.setURIDereferencer(new InternalUriDereferencer(null, selector, documentBuilder));
		// keeps the dereferenced data of each reference, for getReferenceInfo
		ctx.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		SignatureItem item = new SignatureItem(el, ctx);
		try {
			// On failure the signature stays null and the error is only logged at debug level;
			// getItem then reports 3010 for this index.
			item.signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		} catch (Exception e) {
			// Before the add, the list size is the index this signature is about to get.
			logger.debug("Unable to unmarshal signature {}: {}", signatures.size(), e.getMessage());
		}
		signatures.add(item);
	}

	/**
	 * Marks every Id/ID/id attribute as a DOM ID, so that same-document references ("#id") resolve.
	 */
	private static void registerIds(Element el) {
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			// Compared by qualified name, so a prefixed attribute such as "wsu:Id" is not
			// registered.
			if (name.equals("Id") || name.equals("ID") || name.equals("id")) {
				el.setIdAttribute(name, true);
			}
		}
		// Recurses once per level of element nesting.
		for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				registerIds((Element) child);
			}
		}
	}

	private static boolean isNestedSignature(Element el) {
		// Every ancestor is checked, not just the parent, because a counter signature sits several
		// levels below its signature.
		for (Node p = el.getParentNode(); p != null; p = p.getParentNode()) {
			if (p.getNodeType() == Node.ELEMENT_NODE && XMLSignature.XMLNS.equals(p.getNamespaceURI()) && "Signature".equals(p.getLocalName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One entry per signature: the subject of its signer certificate, or an empty string when the
	 * certificate cannot be found in its KeyInfo.
	 */
	public String[] listSigners() {
		String[] result = new String[signatures.size()];
		for (int i = 0; i < result.length; i++) {
			try {
				// X500Principal.getName gives the RFC 2253 form of the subject.
				result[i] = selectSigner(i).getX509().getSubjectX500Principal().getName();
			} catch (Exception e) {
				// Any failure, including an unparsed signature, gives an empty entry, so the array
				// length always equals the number of signatures.
				result[i] = "";
			}
		}
		return result;
	}

	/**
	 * Verifies signature i (signature value and every reference) and returns the base64 DER of its
	 * signer certificate. Throws 3010 when the signature does not verify.
	 */
	public String verify(int i) throws CapiException {
		SignatureItem item = getItem(i);
		boolean valid;
		try {
			// The results of XMLSignature.validate and Reference.validate are cached on the
			// objects, so later reference checks reuse them.
			valid = item.signature.validate(item.context);
		} catch (Exception e) {
			throw new CapiException("Unable to verify signature " + i + ": " + e.getMessage(), 3010, e);
		}
		if (!valid) {
			// A false result and a validation exception both give 3010; only the message tells
			// them apart.
			throw new CapiException("Signature " + i + " is not valid", 3010);
		}
		try {
			return Base64.toBase64String(selectSigner(i).getX509().getEncoded());
		} catch (Exception e) {
			throw new CapiException("Unable to read signer certificate of signature " + i, 3010, e);
		}
	}

	/**
	 * The XAdES SigningTime text of signature i as written (e.g. 2024-01-01T10:00:00Z), or null.
	 */
	public String getSigningTime(int i) throws CapiException {
		List<Element> l = findXades(getItem(i).element, "SigningTime");
		// Only the first SigningTime is used; the text is trimmed and not parsed.
		return l.isEmpty() ? null : l.get(0).getTextContent().trim();
	}

	public int getNumSignatureTimeStamp(int i) throws CapiException {
		// Time stamps inside counter signatures are not counted, because findXades skips them.
		return findXades(getItem(i).element, "SignatureTimeStamp").size();
	}

	/**
	 * The j-th XAdES SignatureTimeStamp of signature i, read from its EncapsulatedTimeStamp, or
	 * null when it has none.
	 */
	public TimeStampToken getSignatureTimeStamp(int i, int j) throws CapiException {
		List<Element> stamps = findXades(getItem(i).element, "SignatureTimeStamp");
		// An index out of range gives 1001, while a time stamp without EncapsulatedTimeStamp gives
		// null.
		if (j < 0 || j >= stamps.size()) {
			throw new CapiException("Signature time stamp " + j + " not found", 1001);
		}
		List<Element> enc = findXades(stamps.get(j), "EncapsulatedTimeStamp");
		if (enc.isEmpty()) {
			return null;
		}
		return new TimeStampToken(enc.get(0).getTextContent().trim().getBytes());
	}

	public int getNumReference(int i) throws CapiException {
		return getItem(i).signature.getSignedInfo().getReferences().size();
	}

	/**
	 * Whether the digest of reference j of signature i matches its content. The result is computed
	 * once and reused, also by verify.
	 */
	public boolean getReferenceIsVerified(int i, int j) throws CapiException {
		SignatureItem item = getItem(i);
		// j must be below getNumReference(i); it is not checked here.
		Reference ref = item.signature.getSignedInfo().getReferences().get(j);
		try {
			// Any exception, such as detached data the selector cannot supply, is reported as
			// false and logged at debug level.
			return ref.validate(item.context);
		} catch (Exception e) {
			logger.debug("Reference {} of signature {} not verified: {}", j, i, e.getMessage());
			return false;
		}
	}

	/**
	 * Returns signature i; throws 1001 for an index out of range and 3010 for a signature that
	 * could not be unmarshalled.
	 */
	protected SignatureItem getItem(int i) throws CapiException {
		if (i < 0 || i >= signatures.size()) {
			throw new CapiException("Signature " + i + " not found", 1001);
		}
		SignatureItem item = signatures.get(i);
		if (item.signature == null) {
			throw new CapiException("Signature " + i + " not parsed", 3010);
		}
		return item;
	}

	protected InternalKeySelector.InternalKeySelectorResult selectSigner(int i) throws Exception {
		SignatureItem item = getItem(i);
		// The selection runs again on every call; the cast below relies on addSignature having
		// installed an InternalKeySelector.
		KeySelectorResult r = item.context.getKeySelector().select(item.signature.getKeyInfo(), KeySelector.Purpose.VERIFY,
				item.signature.getSignedInfo().getSignatureMethod(), item.context);
		return (InternalKeySelector.InternalKeySelectorResult) r;
	}

	/**
	 * The elements with the given local name in any XAdES namespace below root, in document order;
	 * those of the signatures nested below root (its counter signatures) are left out.
	 */
	protected static List<Element> findXades(Element root, String localName) {
		List<Element> result = new ArrayList<Element>();
		// The wildcard namespace is narrowed by prefix, so both XAdES versions match and
		// same-named elements in other namespaces do not; root itself is never included.
		NodeList nl = root.getElementsByTagNameNS("*", localName);
		for (int k = 0; k < nl.getLength(); k++) {
			String ns = nl.item(k).getNamespaceURI();
			if (ns != null && ns.startsWith(XADES_NS_PREFIX) && !isInCounterSignature(nl.item(k), root)) {
				result.add((Element) nl.item(k));
			}
		}
		return result;
	}

	/**
	 * True when signature i could be unmarshalled, so that it can be verified.
	 */
	public boolean isSignatureParsed(int i) {
		// Never throws, unlike getItem; an out-of-range index gives false.
		return i >= 0 && i < signatures.size() && signatures.get(i).signature != null;
	}

	/**
	 * The signature element i as XML, with the namespaces it inherits declared on it.
	 */
	public byte[] getRawSignature(int i) throws CapiException {
		return serialize(getElement(i));
	}

	/**
	 * The certificates of signature i: those of its KeyInfo, then the XAdES CertificateValues; null
	 * when it has none. Also for a signature that could not be unmarshalled.
	 */
	public LinkedList<X509Certificate> getCertificates(int i) throws CapiException {
		// Uses getElement instead of getItem, so this also works when the signature could not be
		// unmarshalled.
		Element sig = getElement(i);
		List<Element> values = new ArrayList<Element>();
		// Only KeyInfo elements that are direct children of the signature; their X509Certificate
		// elements are taken at any depth.
		for (Element keyInfo : dsChildren(sig, "KeyInfo")) {
			NodeList nl = keyInfo.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
			for (int k = 0; k < nl.getLength(); k++) {
				values.add((Element) nl.item(k));
			}
		}
		// The XAdES certificates come after the KeyInfo ones, which matters because
		// getSignerCertificate falls back to the first one.
		values.addAll(findXades(sig, "EncapsulatedX509Certificate"));
		if (values.isEmpty()) {
			// Null rather than an empty list.
			return null;
		}
		LinkedList<X509Certificate> result = new LinkedList<X509Certificate>();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (Element v : values) {
				X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decode(v)));
				// Certificate.equals compares encodings, so a certificate present in both KeyInfo
				// and CertificateValues is kept once, at its first position.
				if (!result.contains(c)) {
					result.add(c);
				}
			}
		} catch (CertificateException e) {
			// One undecodable certificate fails the whole call.
			throw new CapiException("Invalid certificate in signature " + i, 3010, e);
		}
		return result;
	}

	/**
	 * The base64 DER of the signer certificate of signature i: the one its KeyInfo selects, or the
	 * first certificate when the signature could not be unmarshalled.
	 */
	public String getSignerCertificate(int i) throws CapiException {
		try {
			// A parsed signature uses the key selector's choice; otherwise the first certificate
			// of getCertificates is used.
			if (isSignatureParsed(i)) {
				return Base64.toBase64String(selectSigner(i).getX509().getEncoded());
			}
			LinkedList<X509Certificate> certs = getCertificates(i);
			if (certs != null) {
				return Base64.toBase64String(certs.getFirst().getEncoded());
			}
		} catch (Exception e) {
			throw new CapiException("Unable to read signer certificate of signature " + i, 3010, e);
		}
		// Reached only for an unparsed signature that has no certificates.
		throw new CapiException("No signer certificate in signature " + i, 3010);
	}

	/**
	 * Reference j of signature i, dereferenced: its digest input stream holds the data it signs,
	 * or is null when that data could not be found.
	 */
	public Reference getReferenceInfo(int i, int j) throws CapiException {
		SignatureItem item = getItem(i);
		Reference ref = item.signature.getSignedInfo().getReferences().get(j);
		try {
			// Called for its side effect: with cacheReference set, the dereferenced data becomes
			// readable through getDigestInputStream. The result is ignored, and on failure the
			// stream stays null.
			ref.validate(item.context);
		} catch (Exception e) {
			logger.debug("Reference {} of signature {} not dereferenced: {}", j, i, e.getMessage());
		}
		// Reset so each caller reads the data from the start even if an earlier call consumed it.
		rewind(ref.getDigestInputStream());
		return ref;
	}

	/**
	 * The XAdES counter signatures of signature i. Throws 1001 when it has none.
	 */
	public CounterSignatureEnvelope getCounterSignature(int i) throws CapiException {
		List<Element> counterSignatures = new ArrayList<Element>();
		// findXades leaves out CounterSignature elements inside nested signatures, so only this
		// signature's own counter signatures are collected.
		for (Element cs : findXades(getItem(i).element, XadesConstants.ELEM_NAME_COUNTERSIGNATURE)) {
			// Only ds:Signature elements directly under each CounterSignature.
			counterSignatures.addAll(dsChildren(cs, "Signature"));
		}
		if (counterSignatures.isEmpty()) {
			throw new CapiException("No counter signature in signature " + i, 1001);
		}
		// A new envelope is built on every call; its indices follow the order collected above.
		return new CounterSignatureEnvelope(this, counterSignatures);
	}

	/**
	 * The token of the k-th SignatureTimeStamp of signature i, or null when it has none.
	 */
	public byte[] getTimeStamp(int i, int k) throws CapiException {
		List<Element> stamps = findXades(getItem(i).element, XadesConstants.ELEM_NAME_SIGNATURETIMESTAMP);
		if (k < 0 || k >= stamps.size()) {
			throw new CapiException("Signature time stamp " + k + " not found", 1001);
		}
		List<Element> enc = findXades(stamps.get(k), XadesConstants.ELEM_NAME_ENC_TIMESTAMP);
		// Returns DER bytes, base64-decoded with whitespace removed.
		return enc.isEmpty() ? null : decode(enc.get(0));
	}

	/**
	 * The data a SignatureTimeStamp of signature i covers: its ds:SignatureValue, canonicalized
	 * with the method of its first time stamp (inclusive C14N by default).
	 */
	public byte[] getSignature(int i) throws CapiException {
		SignatureItem item = getItem(i);
		List<Element> stamps = findXades(item.element, XadesConstants.ELEM_NAME_SIGNATURETIMESTAMP);
		// Every time stamp is assumed to use the canonicalization of the first one.
		String c14n = stamps.isEmpty() ? XadesConstants.ALGO_ID_C14N_OMIT_COMMENTS : canonicalizationOf(stamps.get(0));
		// The signature must have a SignatureValue child; get(0) on an empty list throws.
		return canonicalize(dsChildren(item.element, "SignatureValue").get(0), c14n);
	}

	public int getNumArchiveTimeStamp(int i) throws CapiException {
		return findXades(getItem(i).element, XadesConstants.ELEM_NAME_ARCHIVETIMESTAMP).size();
	}

	/**
	 * The token of the j-th ArchiveTimeStamp of signature i, or null when it has none.
	 */
	public byte[] getArchiveTimeStamp(int i, int j) throws CapiException {
		List<Element> enc = findXades(archiveTimeStamp(i, j), XadesConstants.ELEM_NAME_ENC_TIMESTAMP);
		return enc.isEmpty() ? null : decode(enc.get(0));
	}

	/**
	 * The digest of the data the j-th ArchiveTimeStamp of signature i covers (XAdES 1.3.2, 7.7.1):
	 * the data of each reference, SignedInfo, SignatureValue, KeyInfo, the unsigned signature
	 * properties before the time stamp and the ds:Object elements other than the one of the
	 * qualifying properties; with the digest algorithm of the token's imprint.
	 */
	public byte[] getArchiveTimeStampDigest(int i, int j) throws CapiException {
		SignatureItem item = getItem(i);
		Element ats = archiveTimeStamp(i, j);
		String c14n = canonicalizationOf(ats);
		try {
			TimeStampToken tst = new TimeStampToken(getArchiveTimeStamp(i, j));
			// The digest algorithm is named by the OID of the token's message imprint, e.g.
			// 2.16.840.1.101.3.4.2.1 for SHA-256, which the BC provider resolves.
			MessageDigest md = MessageDigest.getInstance(tst.getInternalTst().getTimeStampInfo().getMessageImprintAlgOID().getId(), ProvUtils.bcProvider);
			// The update order below sets the digest, so it must not change: references in
			// SignedInfo order, then SignedInfo, SignatureValue, KeyInfo, earlier unsigned
			// properties, then the other Objects.
			for (int r = 0; r < getNumReference(i); r++) {
				InputStream data = getReferenceInfo(i, r).getDigestInputStream();
				if (data == null) {
					// Data that cannot be dereferenced cannot be left out of the digest, so the
					// whole digest fails with 3010.
					throw new CapiException("Reference " + r + " of signature " + i + " not found", 3010);
				}
				md.update(Util.getBytesFromInputStream(data));
				rewind(data);
			}
			for (String name : new String[] { "SignedInfo", "SignatureValue", "KeyInfo" }) {
				// KeyInfo is optional; when it is absent it adds nothing.
				for (Element e : dsChildren(item.element, name)) {
					md.update(canonicalize(e, c14n));
				}
			}
			// Walks the earlier siblings of the time stamp in document order and stops at the
			// stamp itself; non-element nodes are skipped.
			for (Node n = ats.getParentNode().getFirstChild(); n != ats; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					md.update(canonicalize((Element) n, c14n));
				}
			}
			for (Element o : dsChildren(item.element, "Object")) {
				// Skips only the Object that holds QualifyingProperties; every other Object is
				// included.
				if (findXades(o, XadesConstants.ELEM_NAME_QUALIFYING_PROPS).isEmpty()) {
					md.update(canonicalize(o, c14n));
				}
			}
			return md.digest();
		} catch (CapiException e) {
			// Rethrown unchanged so its code (1001 or 3010) is kept.
			throw e;
		} catch (Exception e) {
			throw new CapiException("Unable to digest archive time stamp " + j + " of signature " + i, 3010, e);
		}
	}

	/**
	 * The CRLs of the XAdES RevocationValues of signature i, or null when it has none.
	 */
	public LinkedList<CRL> getCRLS(int i) throws CapiException {
		LinkedList<CRL> result = new LinkedList<CRL>();
		for (Element e : findXades(getItem(i).element, XadesConstants.ELEM_NAME_ENC_CRL_VALUES)) {
			// Each value is decoded separately; one undecodable value fails the call.
			result.add(new CRL(decode(e)));
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * The OCSP responses of the XAdES RevocationValues of signature i, or null when it has none.
	 * Each value is an OCSPResponse or, as some signers write it, a bare BasicOCSPResponse.
	 */
	public LinkedList<BasicOCSPResp> getBasicOCSPResponses(int i) throws CapiException {
		LinkedList<BasicOCSPResp> result = new LinkedList<BasicOCSPResp>();
		for (Element e : findXades(getItem(i).element, XadesConstants.ELEM_NAME_ENC_OCSP_VALUES)) {
			byte[] value = decode(e);
			try {
				Object o;
				try {
					// Tried first as a full OCSPResponse; on any failure the same bytes are read
					// as a bare BasicOCSPResponse.
					o = new OCSPResp(value).getResponseObject();
				} catch (Exception notResponse) {
					o = new BasicOCSPResp(BasicOCSPResponse.getInstance(value));
				}
				// Response types other than basic are skipped without error.
				if (o instanceof BasicOCSPResp) {
					result.add((BasicOCSPResp) o);
				}
			} catch (Exception ex) {
				// When both readings fail, the whole call fails with 3010.
				throw new CapiException("Invalid OCSP response in signature " + i, 3010, ex);
			}
		}
		return result.isEmpty() ? null : result;
	}

	private Element getElement(int i) throws CapiException {
		// Checks only the index; unparsed signatures are allowed here.
		if (i < 0 || i >= signatures.size()) {
			throw new CapiException("Signature " + i + " not found", 1001);
		}
		return signatures.get(i).element;
	}

	private Element archiveTimeStamp(int i, int j) throws CapiException {
		// Goes through getItem, so an unparsed signature gives 3010 for its archive time stamps.
		List<Element> stamps = findXades(getItem(i).element, XadesConstants.ELEM_NAME_ARCHIVETIMESTAMP);
		if (j < 0 || j >= stamps.size()) {
			throw new CapiException("Archive time stamp " + j + " not found", 1001);
		}
		return stamps.get(j);
	}

	/**
	 * Whether n lies in a signature nested below root.
	 */
	private static boolean isInCounterSignature(Node n, Element root) {
		// Stops at root, so root's own Signature element and anything above it are ignored, even
		// when root is itself a counter signature.
		for (Node p = n.getParentNode(); p != null && p != root; p = p.getParentNode()) {
			if (p.getNodeType() == Node.ELEMENT_NODE && XMLSignature.XMLNS.equals(p.getNamespaceURI()) && "Signature".equals(p.getLocalName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The child elements of parent with the given XMLDSig local name.
	 */
	private static List<Element> dsChildren(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Direct children only, in document order.
			if (n.getNodeType() == Node.ELEMENT_NODE && XMLSignature.XMLNS.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static byte[] decode(Element e) {
		// Whitespace is removed first, because base64 text in XML is usually wrapped over several
		// lines.
		return Base64.decode(e.getTextContent().replaceAll("\\s", ""));
	}

	private static void rewind(InputStream in) {
		// A stream without mark support is returned at its current position.
		if (in != null && in.markSupported()) {
			try {
				in.reset();
			} catch (IOException e) {
				// not rewindable: read as it is
			}
		}
	}

	/**
	 * The Algorithm of the ds:CanonicalizationMethod child of a time stamp, inclusive C14N when
	 * absent.
	 */
	private static String canonicalizationOf(Element timeStamp) {
		List<Element> m = dsChildren(timeStamp, "CanonicalizationMethod");
		return m.isEmpty() ? XadesConstants.ALGO_ID_C14N_OMIT_COMMENTS : m.get(0).getAttribute(XadesConstants.ATTRIBUTE_ALGORITHM);
	}

	/**
	 * The element alone in a document, with the namespaces it inherits declared on it, as XML.
	 */
	private byte[] serialize(Element el) throws CapiException {
		try {
			Document doc = documentBuilder.newDocument();
			Element copy = (Element) doc.importNode(el, true);
			// Nearer ancestors are visited first and an existing declaration is never overwritten,
			// so the innermost binding of a prefix wins, and the element's own declarations stay
			// as written.
			for (Node p = el.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
				NamedNodeMap attrs = p.getAttributes();
				for (int k = 0; k < attrs.getLength(); k++) {
					Node a = attrs.item(k);
					// Declarations are matched by qualified name, e.g. "xmlns:ds" or a default
					// "xmlns".
					if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && copy.getAttributeNode(a.getNodeName()) == null) {
						copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getNodeName(), a.getNodeValue());
					}
				}
			}
			doc.appendChild(copy);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// No XML declaration, so the bytes start with the element itself.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new CapiException("Unable to serialize " + el.getLocalName(), 3010, e);
		}
	}

	/**
	 * The element canonicalized with the given method, as a subtree of its document.
	 */
	private byte[] canonicalize(Element el, String algorithm) throws CapiException {
		try {
			// Null parameters, so only methods that take none can be used here.
			CanonicalizationMethod c14n = XMLSignatureFactory.getInstance("DOM").newCanonicalizationMethod(algorithm, (C14NMethodParameterSpec) null);
			// The standalone copy from serialize is canonicalized, so the namespaces it inherited
			// are in scope. DOMCryptoContext has a protected constructor, hence the empty
			// subclass.
			Data out = c14n.transform(new OctetStreamData(new ByteArrayInputStream(serialize(el))), new DOMCryptoContext() {
			});
			return Util.getBytesFromInputStream(((OctetStreamData) out).getOctetStream());
		} catch (CapiException e) {
			// Rethrown unchanged so the serialization error keeps its own message.
			throw e;
		} catch (Exception e) {
			throw new CapiException("Unable to canonicalize " + el.getLocalName(), 3010, e);
		}
	}
}
