package zalmeno.tsl;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.CertificateType;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.Closeable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

/**
 * Classe astratta che si occupa di definire come un certificate database sia in grado di verificare un certificato
 */
public abstract class CertDb implements Closeable {

	private final NetworkConfig networkConfig;

	protected boolean close = false;

	protected CertDb(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
	}

	/**
	 * Returns a {@link CertChain}, a List of {@link ChainEntry} that represent the complete certificate chain of a {@link Certificate}. No list of caIssuers is passed, so missing issuers are looked up in the loaded TSL and then downloaded from the certificate's caIssuer URL.
	 *
	 * @param certificate to analyze
	 * @return Certificate Chain linked to it
	 */
	public CertChain retrieveCertificateChain(final Certificate certificate) {
		return retrieveCertificateChain(certificate, new ArrayList<>());
	}

	/**
	 * Returns a {@link CertChain}, a List of {@link ChainEntry} that represent the complete certificate chain of a {@link Certificate}. This method will look in loaded TSL, in the list of caIssuers passed as a parameter and, failing that, downloads the issuer from the certificate's caIssuer URL.
	 *
	 * @param certificate     to analyze
	 * @param caIssuersInList Certificates that caught by System during certificate verification
	 * @return Certificate Chain linked to it
	 */
	public CertChain retrieveCertificateChain(final Certificate certificate, final List<Certificate> caIssuersInList) {
		return new CertChain(retrieveEntry(certificate, caIssuersInList));
	}

	/**
	 * @param certificate     to analyze
	 * @param caIssuersInList Certificates that caught by System during certificate verification
	 * @return Certificate Chain linked to it
	 */
	private ChainEntry retrieveEntry(final Certificate certificate, final List<Certificate> caIssuersInList) {
		// Guards every recursion level, so a database closed while a chain is being built fails
		// with CapiError 1003 rather than querying a closed store.
		throwExceptionIfClosed();
		// The service type only matters when no stored item is found: CA certificates fall back to
		// CaIssuer, everything else to SignerCertificate.
		ChainEntry actualEntry = retrieveChainEntry(certificate, retrieveServiceTypeIdentifier(certificate));

		//final entity
		if (isFinalEntity(certificate)) {
			return actualEntry;
		}

		//retrieve issuer
		actualEntry.setParent(retrieveIssuer(certificate, caIssuersInList));

		return actualEntry;
	}

	/**
	 * @param certificate to analyze
	 * @return true if it has no more linked chain certificates
	 */
	private boolean isFinalEntity(final Certificate certificate) {
		// UNKNOWN counts as final so an unclassified certificate never triggers an issuer lookup
		// or download.
		if (certificate.getCertificateType() == CertificateType.UNKNOWN
				|| certificate.getCertificateType() == CertificateType.ROOT_CA
				|| certificate.getCertificateType() == CertificateType.SELFSIGNED
		) {
			return true;
		}
		return false;
	}

	/**
	 * @param certificate to analyze
	 * @return the TSL service
	 */
	private TSLServiceTypeIdentifiers retrieveServiceTypeIdentifier(final Certificate certificate) {
		if (certificate.getCertificateType() == CertificateType.INTERMEDIATE_CA ||
				certificate.getCertificateType() == CertificateType.ROOT_CA) {
			return TSLServiceTypeIdentifiers.CaIssuer;
		} else {
			return TSLServiceTypeIdentifiers.SignerCertificate;
		}
	}

	/**
	 * @param certificate to analyze
	 * @param serviceType NOT NULL
	 * @return chain entry for the certificate
	 */
	private ChainEntry retrieveChainEntry(final Certificate certificate, final TSLServiceTypeIdentifiers serviceType) {
		List<ServiceDbItem> services;
		String serviceID;

		//validation basata su subjectkeyId
		if ((serviceID = calculateServiceIdFromSubject(certificate, null)) != null) {
			//searching by subject key
			services = getServiceItems(serviceID);
		} else {
			//altrimenti devo basarmi sul common name
			//searching by common name
			CertDbItemFilter filter = new CertDbItemFilter();

			try {
				filter.commonName = certificate.getSubjectCommonName();
				// A null common name would turn the filter into a query without a name constraint,
				// so the certificate is wrapped on its own instead.
				if (filter.commonName == null) {
					//senza common name non posso distinguere il certificato
					X509ServiceDbItem item = new X509ServiceDbItem(certificate, serviceType);
					return new ChainEntry(Collections.singletonList(item));
				}
			} catch (CapiException e) {
				X509ServiceDbItem item = new X509ServiceDbItem(certificate, serviceType);
				return new ChainEntry(Collections.singletonList(item));
			}

			services = queryServiceItems(filter);
		}

		// When the database knows nothing about the certificate, the entry still holds the
		// certificate itself, so a ChainEntry from here is never empty.
		if (services == null || services.isEmpty()) {
			X509ServiceDbItem item = new X509ServiceDbItem(certificate, serviceType);
			return new ChainEntry(Collections.singletonList(item));
		}

		return new ChainEntry(services);
	}

	/**
	 * @param certificate to analyze
	 * @return parent chain entry
	 */
	private ChainEntry retrieveIssuer(final Certificate certificate, final List<Certificate> caIssuersInList) {
		String id;
		List<ServiceDbItem> items;

		//CASE 1 WITH AUTHORITY
		//validation basata su AuthorityKeyId
		if ((id = calculateServiceIdFromAuthority(certificate, null)) != null) {
			items = getServiceItems(id);
		} else {
			//CASE 2 BY NAME
			CertDbItemFilter filter = new CertDbItemFilter();
			try {
				filter.commonName = certificate.getIssuerCommonName();
			} catch (CapiException e) {
				// Without an issuer name, the list and caIssuer URL fallbacks are skipped too and
				// the chain ends here.
				return null;
			}
			items = queryServiceItems(filter);

			if (items != null) {
				for (ServiceDbItem item : items) {
					try {
						// Several CAs can share a common name, so the first one whose key verifies
						// this certificate's signature is chosen.
						certificate.verify(item.getCert());
						return retrieveEntry(item.getCert(), caIssuersInList);
					} catch (CapiException e) {
						//do nothing
					}
				}
			}
			// Name matches that fail verification are discarded so the lookup falls through to the
			// list and the download.
			items = null;
		}

		Certificate result;

		if (items != null && !items.isEmpty()) {
			result = items.get(0).getCert();
		} else {
			// Lookup order: database, then the caller's list, then the caIssuer URL; a download
			// happens only when both earlier sources miss.
			if ((result = findInList(certificate, caIssuersInList)) == null) {
				if (certificate.getCaIssuer() != null) {
					result = downloadCert(certificate.getCaIssuer());
				}
			}
		}

		if (result == null) {
			return null;
		}

		return retrieveEntry(result, caIssuersInList);
	}

	private Certificate findInList(final Certificate subject, final List<Certificate> certificates) {
		// An empty AKI array counts as absent, so matching falls back to comparing issuer and
		// subject X500 principals.
		if (subject.getAuthorityKeyIdentifier() != null && subject.getAuthorityKeyIdentifier().length != 0) {
			return findInListByKeyIdentifier(subject, certificates);
		} else {
			return findInListByDN(subject, certificates);
		}
	}

	private Certificate findInListByDN(Certificate subject, List<Certificate> certificates) {
		for (Certificate certificate : certificates) {
			if (subject.getInternalCert().getIssuerX500Principal().equals(certificate.getInternalCert().getSubjectX500Principal())) {
				return certificate;
			}
		}
		return null;
	}

	private Certificate findInListByKeyIdentifier(Certificate subject, List<Certificate> certificates) {
		for (Certificate certificate : certificates) {
			if (Arrays.equals(subject.getAuthorityKeyIdentifier(), certificate.getSubjectKeyIdentifier())) {
				return certificate;
			}
		}
		return null;
	}

	/**
	 * Any failure (bad URL, network, unparsable bytes) yields null, which ends the chain without
	 * an error; the handler is closed in every case.
	 */
	private Certificate downloadCert(final String uri) {
		InputHandler handler = null;
		try {
			handler = DataHandlerBuilder.get()
					.setUrl(new URL(uri))
					.setUrlNetConf(networkConfig)
					.buildInput();

			return new Certificate(Util.getBytesFromInputStream(handler.getInputAsNewStream()));
		} catch (Exception e) {
			//do nothing
			return null;
		} finally {
			Util.closeQuietly(handler);
		}
	}

	/**
	 * Returns the AKI as lowercase hex, e.g. bytes {0x0A, 0xFF} give "0aff"; defaultValue when the
	 * extension is missing or empty.
	 */
	protected String calculateServiceIdFromAuthority(final Certificate certificate, final String defaultValue) {
		if (certificate.getAuthorityKeyIdentifier() != null && certificate.getAuthorityKeyIdentifier().length > 0) {
			return Hex.toHexString(certificate.getAuthorityKeyIdentifier());
		}
		return defaultValue;
	}

	protected String calculateServiceIdFromSubject(final Certificate certificate, final String defaultValue) {
		if (certificate.getSubjectKeyIdentifier() != null && certificate.getSubjectKeyIdentifier().length > 0) {
			return Hex.toHexString(certificate.getSubjectKeyIdentifier());
		}
		return defaultValue;
	}

	protected abstract List<ServiceDbItem> getServiceItems(final String serviceID);

	public abstract void importService(final ServiceDbItem service) throws CapiException;

	public abstract int getServiceCount();

	public abstract List<ServiceDbItem> queryServiceItems(final CertDbItemFilter filter);

	public abstract List<ServiceDbItem> queryServiceItems(final Certificate certificate);

	public abstract List<AtrDbItem> getAtrWhiteList();

	public abstract void removeServiceItem(final Certificate certificate) throws CapiException;

	abstract public boolean isAtrInWhitelist(final String id);

	abstract public void replaceAtrWhitelist(final List<String> atris) throws CapiException;

	public abstract List<AtrDbItem> getAtrBlackList();

	public abstract void removeAtrWhitelist(final String atr) throws CapiException;

	abstract public boolean isAtrInBlacklist(final String atr);

	abstract public AtrDbItem getWhiteListAtrItem(final String atr);

	abstract public AtrDbItem getBlackListAtrItem(final String atr);

	abstract public void replaceAtrBlacklist(List<String> atris) throws CapiException;

	abstract public void removeAtrBlacklist(final String atr) throws CapiException;

	abstract public void addAtrToBlackList(final String atr) throws CapiException;

	abstract public void addAtrToWhiteList(final String atr) throws CapiException;

	public boolean containsCertificate(final Certificate certificate) {
		List<ServiceDbItem> serviceDbItems = null;

		//validation basata su subjectkelyId
		String serviceID;
		// With an SKI, any stored item with that identifier counts as a match, with no signature
		// check; only the name path verifies.
		if ((serviceID = calculateServiceIdFromSubject(certificate, null)) != null) {
			//searching by subject key
			serviceDbItems = getServiceItems(serviceID);

			return (serviceDbItems != null && !serviceDbItems.isEmpty());
		} else {
			//searching by common name
			CertDbItemFilter filter = new CertDbItemFilter();
			try {
				filter.commonName = certificate.getSubjectCommonName();
			} catch (CapiException e) {
				return false;
			}

			serviceDbItems = queryServiceItems(filter);

			if (serviceDbItems == null) {
				return false;
			}

			for (ServiceDbItem item : serviceDbItems) {
				try {
					// Presence by name requires that a stored certificate with this common name
					// verifies the signature.
					certificate.verify(item.getCert());

					return true;
				} catch (CapiException e) {
					//do nothing
				}
			}

			return false;
		}
	}

	protected void throwExceptionIfClosed() {
		// close is a plain field set by subclasses; this class never resets it.
		if (close) {
			throw new CapiError("CertDb is closed", 1003);
		}
	}
}
