/*
 * Chooses the certificate whose public key is used to check an XML signature. select takes the
 * first X509Data in the KeyInfo and gathers its certificates. One certificate is returned
 * directly. With several, the held document is searched for SignedInfo elements, and each one's
 * XAdES SignedProperties reference is dereferenced through the context. The certificate whose
 * digest matches the SigningCertificate CertDigest is chosen, otherwise the first one. The result
 * exposes the chosen certificate's key and the full list.
 */
package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalKeySelector extends KeySelector {

	private static final Logger logger = EllipsLoggerFactory
			.getLogger(Constants.CAPI_LOGGER_NAME);
	/**
	 * selectCertificate searches this document, not the KeyInfo, for SignedInfo elements, so it
	 * has to be the DOM that holds the signature.
	 */
	private Document document;

	public InternalKeySelector(Document document) {
		this.document = document;
	}

	/**
	 * getKey yields only the chosen certificate's public key, while getX509List keeps every
	 * certificate found in the same X509Data.
	 */
	public static class InternalKeySelectorResult implements KeySelectorResult {

		private X509Certificate certificate;
		private List<X509Certificate> certificates;

		/**
		 * Takes the first entry; select uses this constructor only when the list holds exactly one
		 * certificate.
		 */
		InternalKeySelectorResult(List<X509Certificate> certificates) {

			this.certificates = certificates;
			this.certificate = certificates.get(0);
		}

		InternalKeySelectorResult(List<X509Certificate> certificates,
				X509Certificate certificate) {

			this.certificates = certificates;
			this.certificate = certificate;
		}

		@Override
		public Key getKey() {
			return certificate.getPublicKey();
		}

		public X509Certificate getX509() {
			return certificate;
		}

		public List<X509Certificate> getX509List() {
			return certificates;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
			final AlgorithmMethod method, final XMLCryptoContext context)
			throws KeySelectorException {

		if (keyInfo == null) {
			throw new KeySelectorException("Null KeyInfo object!");
		}

		List content = keyInfo.getContent();
		// Only the first X509Data entry matters, because that branch always returns or throws, so
		// later X509Data entries are never examined.
		for (int i = 0; i < content.size(); i++) {
			XMLStructure xmlStructure = (XMLStructure) content.get(i);
			if (xmlStructure instanceof X509Data) {
				X509Data x509Data = (X509Data) xmlStructure;

				List x509Cert = new ArrayList<X509Certificate>();
				List x509List = x509Data.getContent();

				// Other X509Data content, such as subject names or issuer serials, is skipped.
				for (Object object : x509List) {
					if (object instanceof X509Certificate) {
						x509Cert.add((X509Certificate) object);
					}
				}

				if (x509Cert.size() == 1) {
					return new InternalKeySelectorResult(x509Cert);
				} else {
					X509Certificate certificate = this.selectCertificate(
							x509Cert, context);
					// No SignedProperties match was found: an empty list has nothing to fall back
					// on, otherwise the first certificate is used.
					if (certificate == null) {
						if (x509Cert.isEmpty()) {
							throw new KeySelectorException(
									"No KeyValue element found!");
						}
						certificate = (X509Certificate) x509Cert.get(0);
					}

					return new InternalKeySelectorResult(x509Cert, certificate);
				}

			}
		}
		// Reached when the KeyInfo holds no X509Data at all, e.g. only a KeyName.
		throw new KeySelectorException("No KeyValue element found!");
	}

	private X509Certificate selectCertificate(List<X509Certificate> x509Cert,
			XMLCryptoContext context) {
		X509Certificate matchingCert = null;

		// The prefixed name is tried first; the namespace lookup only matches when the DOM was
		// parsed namespace-aware.
		NodeList nl = document.getElementsByTagName("ds:SignedInfo");
		if (nl.getLength() == 0) {
			nl = document.getElementsByTagNameNS(
					"http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
		}

		// need to find all elements by tag name

		if (nl.getLength() > 1) {
			// With several signatures, the SignedInfo elements are tried in document order and the
			// first one that yields a certificate wins.
			int i = 0;
			while (matchingCert == null && i < nl.getLength()) {
				matchingCert = findSignedPropertiesCertificate(
						(Element) nl.item(i), x509Cert, context);
				i++;
			}
		} else if (nl.getLength() == 1) {
			matchingCert = findSignedPropertiesCertificate(
					(Element) nl.item(0), x509Cert, context);
		}
		return matchingCert;

	}

	@SuppressWarnings("null")
	private X509Certificate findSignedPropertiesCertificate(
			Element signedInfoParentElem, List<X509Certificate> x509Cert,
			XMLCryptoContext context) {

		// Parse the Reference elements in order to find the one whose Type
		// is SignedProperties, then dereference the whole node

		NodeList nl = signedInfoParentElem
				.getElementsByTagName("ds:Reference");

		if (nl.getLength() == 0) {
			nl = signedInfoParentElem.getElementsByTagNameNS(
					"http://www.w3.org/2000/09/xmldsig#", "Reference");
		}
		for (int i = 0; i < nl.getLength(); i++) {
			final Element reference = (Element) nl.item(i);
			String refType = reference.getAttribute("Type");
			// Only the reference typed as XAdES SignedProperties carries the signing-certificate
			// digest; other references are skipped.
			if ("http://uri.etsi.org/01903#SignedProperties".equals(refType)) {
				final String uri = reference.getAttribute("URI");
				try {
					// The context's dereferencer resolves the URI, with getHere giving the URI
					// attribute node as the base for same-document references.
					Data data = context.getURIDereferencer().dereference(
							new DOMURIReference() {
								@Override
								public Node getHere() {
									return reference.getAttributeNode("URI");
								}

								@Override
								public String getURI() {
									return uri;
								}

								@Override
								public String getType() {
									return "http://uri.etsi.org/01903#SignedProperties";
								}
							}, context);
					// The cast requires the dereferencer to return DOMSubTreeData, whose root is
					// the element the URI points at.
					DOMSubTreeData dataTree = (DOMSubTreeData) data;
					Element el = (Element) dataTree.getRoot();

					// SigningCertificateV2 is preferred and SigningCertificate is read only when
					// no V2 element exists; both are matched by the xades prefix only.
					NodeList signingCertInfo =  el
							.getElementsByTagName("xades:SigningCertificateV2");
					if (signingCertInfo.getLength() == 0) {
						signingCertInfo = el
						.getElementsByTagName("xades:SigningCertificate");
					}
							
					Element signingCert = null;
					NodeList certElems = null;
					Element certDigestElem = null;
					// The chained assignments walk from the signing-certificate element to its
					// first Cert and then to that Cert's CertDigest. They stop at the first
					// missing step, and in that case the first certificate counts as the match.
					if ((signingCert = (Element) signingCertInfo.item(0)) == null || (certElems = signingCert
									.getElementsByTagName("xades:Cert")).getLength() == 0
							|| (certElems = ((Element) certElems.item(0))
									.getElementsByTagName("xades:CertDigest"))
									.getLength() == 0) {
						return x509Cert.get(0);
					}
					certDigestElem = (Element) certElems.item(0);
					
					NodeList digestCertInfo = certDigestElem
							.getElementsByTagName("ds:DigestMethod");
					if (digestCertInfo.getLength() == 0) {
						digestCertInfo = certDigestElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
					}	
					Element digestCertAlgorithmElem = null;
					String digestMethod = null;
					if (digestCertInfo.getLength() != 0)
						digestMethod = (digestCertAlgorithmElem = (Element) digestCertInfo
								.item(0)).getAttribute("Algorithm");
					
					NodeList digestCertValue = certDigestElem
							.getElementsByTagName("ds:DigestValue");
					if (digestCertValue.getLength() == 0) {
						digestCertValue = certDigestElem.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
					}	
					Element digestValElem = null;
					String digestValueEnc = null;
					if (digestCertValue.getLength() != 0)
						digestValueEnc = (digestValElem = (Element) digestCertValue
								.item(0)).getTextContent();

					for (X509Certificate cert : x509Cert) {
						MessageDigest md = null;
						try {
							md = MessageDigest.getInstance(
									digestMethod.substring(digestMethod
											.lastIndexOf("#") + 1),
									ProvUtils.bcProvider);

							byte[] digest = md.digest(cert.getEncoded());

							// The Base64 digest of the DER encoding is compared exactly with the
							// DigestValue text, so any whitespace in that text prevents a match.
							String digestHex = Base64.toBase64String(digest);
							if (digestHex.equals(digestValueEnc)) {
								return cert;
							}

						} catch (NoSuchAlgorithmException
								| CertificateEncodingException e) {
							// A failure for one certificate is logged and the loop moves on to the
							// next.
							logger.error(e.getMessage(), e);
						}

					}

				} catch (URIReferenceException e) {
					// A failed dereference is logged and the search continues with the next
					// Reference.
					logger.error(e.getMessage(), e);
				}
			}
		}
		// A null here lets selectCertificate try the next SignedInfo, after which select falls
		// back to the first certificate.
		return null;
	}
}
