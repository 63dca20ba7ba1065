/*
 * Builds an in-memory view of a Trust Service Status List. One constructor downloads the list to a
 * temporary file, optionally archiving a copy; the other reads a file already archived in the
 * pointer. Both go through load, which verifies the XML signature when the pointer asks for it and
 * then walks the DOM. That walk fills the sequence number, issue dates, pointers to other lists
 * and the providers, keeping only the services whose type passes the caller's filter. Missing
 * elements give null or empty values, because every lookup helper accepts a null parent.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.xml.parser.TSLVerifier;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>A Trust Service Status List read with DOM: it is downloaded (or read from an archived file),
 * its XML signature is checked with {@link TSLVerifier} when the pointer asks for it, and then its
 * scheme information, pointers and providers are read by the names in {@link TSLNodes}.</p>
 */
public class TSL {

	/**
	 * Shared by UrlClient for downloads and by certificates() to log entries that are skipped.
	 */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * The EU list of lists; the system property capi.tsl.customurl.eu overrides its URL.
	 */
	public static final TSLPointer URL_ListOfList = new TSLPointer(System.getProperty("capi.tsl.customurl.eu", TSLConstants.TSLURL_EU));

	/**
	 * The Italian list; the system property capi.tsl.customurl.ita overrides its URL.
	 */
	public static final TSLPointer URL_DSList = new TSLPointer(System.getProperty("capi.tsl.customurl.ita", TSLConstants.TSLURL_ITA));

	/**
	 * issueDate and nextIssueDate stay null when their elements are absent, and sequenceNumber
	 * stays 0.
	 */
	private Date issueDate = null;
	private Date nextIssueDate = null;
	private int sequenceNumber = 0;
	/**
	 * Set only when load verified the XML signature.
	 */
	private X509Certificate tslSignerCertificate = null;
	/**
	 * Both lists are filled by load and returned as they are by the getters, so callers can change
	 * them.
	 */
	private final List<TSLPointer> tslLocations = new ArrayList<>();
	private final List<TrustServiceProvider> providers = new ArrayList<>();

	/**
	 * Downloads and parses the TSL of the pointer.
	 * @param allowHttp when false, an http:// location is fetched as https://
	 */
	public TSL(TSLPointer ptr, NetworkConfig networkConfig, List<String> serviceTypeIDs, boolean allowHttp) throws CapiException {
		// Downloads without keeping an archived copy.
		this(ptr, networkConfig, serviceTypeIDs, allowHttp, null);
	}

	/**
	 * Downloads and parses the TSL of the pointer; when archivedTSL is not null the downloaded
	 * file is also copied there.
	 */
	public TSL(TSLPointer ptr, NetworkConfig networkConfig, List<String> serviceTypeIDs, boolean allowHttp, File archivedTSL) throws CapiException {
		String location = ptr.getUrl();
		if (!allowHttp && location.startsWith("http://")) {
			location = "https://" + location.substring("http://".length());
		}
		File tmp = null;
		try {
			UrlClient client = new UrlClient(networkConfig, logger);
			// Only the proxy user and password from the network configuration are sent.
			URLCredentials credentials = new URLCredentials(networkConfig.getUserProxy(), networkConfig.getPasswordProxy(), null, null);
			UrlReturn ret = client.downloadUrl(location, new RequestData(), credentials);
			// Any status other than OK is treated as a failed download.
			if (!"OK".equals(ret.getStatus())) {
				throw new CapiException("Unable to download TSL " + location, 50040);
			}
			// The download is saved to a file because the signature verifier and the DOM parser
			// both read from a File. The finally block deletes it whether loading succeeds or
			// fails.
			tmp = TmpFileUtils.createTempFile("tsl_", ".xml");
			Files.write(tmp.toPath(), ret.getData());
			if (archivedTSL != null) {
				// The copy is made before load, so the archive is written even when verification
				// or parsing fails afterwards.
				Files.copy(tmp.toPath(), archivedTSL.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			load(ptr, tmp, serviceTypeIDs);
		} catch (CapiException e) {
			// CapiExceptions from load keep their own message. Any other failure is wrapped with
			// code 50040.
			throw e;
		} catch (Exception e) {
			throw new CapiException("Unable to download TSL " + location, 50040, e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	/**
	 * Parses the TSL archived in the pointer's file.
	 */
	public TSL(TSLPointer ptr, List<String> serviceTypeIDs, boolean allowHttp) throws CapiException {
		// Reads the pointer's archived file with no download.
		load(ptr, ptr.getArchivedFile(), serviceTypeIDs);
	}

	private void load(TSLPointer ptr, File file, List<String> serviceTypeIDs) throws CapiException {
		// Verification reads the same file before any parsing begins.
		if (ptr.isVerifyXMLSignature()) {
			TSLVerifier verifier = new TSLVerifier();
			verifier.verifySignedXMLDocument(ptr, file);
			tslSignerCertificate = verifier.getTslSignerCertificate();
		}
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required because first() and children() match on namespace
			// URI as well as local name.
			dbf.setNamespaceAware(true);
			// These settings keep the parser from loading external entities, external DTDs and
			// XInclude content.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			root = dbf.newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new CapiException("Unable to parse TSL " + ptr.getUrl(), 50040, e);
		}

		// child() returns null when the element is absent and text() maps null to null, so missing
		// scheme fields produce null instead of an exception.
		Element info = child(root, TSLNodes.SchemeInformation);
		String sn = text(child(info, TSLNodes.TSLSequenceNumber));
		if (sn != null) {
			// A value that is not an integer throws NumberFormatException here, which is not
			// wrapped in CapiException.
			sequenceNumber = Integer.parseInt(sn);
		}
		issueDate = toDate(text(child(info, TSLNodes.ListIssueDateTime)));
		// This is null when either NextUpdate or its dateTime child is missing.
		nextIssueDate = toDate(text(child(child(info, TSLNodes.NextUpdate), TSLNodes.dateTime)));
		// Pointers without a TSLLocation are skipped, and each location becomes a new TSLPointer.
		for (Element p : children(child(info, TSLNodes.PointersToOtherTSL), TSLNodes.OtherTSLPointer)) {
			String location = text(child(p, TSLNodes.TSLLocation));
			if (location != null) {
				tslLocations.add(new TSLPointer(location));
			}
		}

		for (Element tsp : children(child(root, TSLNodes.TrustServiceProviderList), TSLNodes.TrustServiceProvider)) {
			TrustServiceProvider provider = new TrustServiceProvider();
			provider.setName(firstName(child(child(tsp, TSLNodes.TSPInformation), TSLNodes.TSPName)));
			LinkedList<TSPService> services = new LinkedList<>();
			for (Element s : children(child(tsp, TSLNodes.TSPServices), TSLNodes.TSPService)) {
				Element si = child(s, TSLNodes.ServiceInformation);
				TSPService service = new TSPService(firstName(child(si, TSLNodes.ServiceName)));
				String type = text(child(si, TSLNodes.ServiceTypeIdentifier));
				// A missing type becomes an empty string, so the filter below and getType never
				// see null.
				service.setType(type == null ? "" : type);
				// A null or empty filter keeps every service. Otherwise a service is kept when the
				// filter holds its type URI or the id that TSLServiceType.urlToId gives for it. A
				// rejected service is skipped before its status and certificates are read, but its
				// provider is still added.
				if (serviceTypeIDs != null && !serviceTypeIDs.isEmpty() && !serviceTypeIDs.contains(service.getType())
						&& !serviceTypeIDs.contains(TSLServiceType.urlToId(service.getType()))) {
					continue;
				}
				String status = text(child(si, TSLNodes.ServiceStatus));
				service.setStatus(status == null ? "" : status);
				// The tslId is the pointer's URL, not any https form it was downloaded from.
				service.setTslId(ptr.getUrl());
				service.setCertificates(certificates(child(si, TSLNodes.ServiceDigitalIdentity)));
				LinkedList<String> additional = new LinkedList<>();
				for (Element ext : children(child(si, TSLNodes.ServiceInformationExtensions), TSLNodes.Extension)) {
					for (Element asi : children(ext, TSLNodes.AdditionalServiceInformation)) {
						// URI is looked up in the TSL namespace like the other elements.
						String uri = text(first(asi, "URI"));
						if (uri != null) {
							additional.add(uri);
						}
					}
				}
				service.setAdditionalServiceInfo(additional);
				services.add(service);
			}
			provider.setTSPService(services);
			// Providers are added even when the filter left them no services.
			providers.add(provider);
		}
	}

	/**
	 * Entries without an X509Certificate are skipped. Whitespace is removed from the Base64 text
	 * before decoding, and a certificate that fails to decode or parse is logged at debug level
	 * and dropped, so one bad entry does not fail the list.
	 */
	private static LinkedList<X509Certificate> certificates(Element digitalIdentity) throws CapiException {
		LinkedList<X509Certificate> certs = new LinkedList<>();
		for (Element id : children(digitalIdentity, TSLNodes.DigitalId)) {
			String b64 = text(child(id, TSLNodes.X509Certificate));
			if (b64 == null) {
				continue;
			}
			try {
				byte[] der = Base64.decode(b64.replaceAll("\\s", ""));
				certs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
			} catch (Exception e) {
				logger.debug("Invalid certificate in TSL: " + e.getMessage());
			}
		}
		return certs;
	}

	/**
	 * Only the first Name element is used, whatever its language.
	 */
	private static String firstName(Element names) {
		return text(child(names, TSLNodes.Name));
	}

	/**
	 * Parses the xsd:dateTime lexical form. Null input gives null, and invalid text throws
	 * CapiException with code 50040.
	 */
	private static Date toDate(String xsdDateTime) throws CapiException {
		if (xsdDateTime == null) {
			return null;
		}
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime).toGregorianCalendar().getTime();
		} catch (Exception e) {
			throw new CapiException("Invalid TSL date " + xsdDateTime, 50040, e);
		}
	}

	private static Element child(Element parent, TSLNodes node) {
		return first(parent, node.get());
	}

	/**
	 * The first child element of parent with the given local name in the TSL namespace, or null
	 * (also for a null parent).
	 */
	private static Element first(Element parent, String localName) {
		// Only direct children are searched, in document order, and the first match wins.
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()) && TSLConstants.TSLNAMESPACE.equals(n.getNamespaceURI())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The result is never null: a null parent gives an empty list.
	 */
	private static List<Element> children(Element parent, TSLNodes node) {
		List<Element> result = new ArrayList<>();
		if (parent == null) {
			return result;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && node.get().equals(n.getLocalName()) && TSLConstants.TSLNAMESPACE.equals(n.getNamespaceURI())) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static String text(Element el) {
		// getTextContent includes the text of descendant elements, and trimming removes the
		// indentation around values.
		return el == null ? null : el.getTextContent().trim();
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public Date getNextIssueDate() {
		return nextIssueDate;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * The locations of the pointers to other TSLs, each with signature verification on.
	 */
	public List<TSLPointer> getTSLLocations() {
		return tslLocations;
	}

	/**
	 * Null when the pointer did not ask for signature verification.
	 */
	public X509Certificate getTslSignerCertificate() {
		return tslSignerCertificate;
	}

	public List<TrustServiceProvider> getTrustServiceProvider() {
		return providers;
	}
}
