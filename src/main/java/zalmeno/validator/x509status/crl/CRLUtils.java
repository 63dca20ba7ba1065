/*
 * Fetches, checks and interprets certificate revocation lists. getCrlForCertificate picks a
 * download order from the crl.behavior setting and builds the issuer chain from the certificate's
 * validated chain and the CertDb. It passes the certificate's distribution point URLs to
 * downloadCrl, which gets the CRL through the shared filesystem cache. downloadCrl drops the CRL
 * unless its signature verifies against the issuer, its dates cover the validation date, its
 * issuer common name matches, and any issuing distribution point URL is among the certificate's
 * URLs. checkRevocation and buildCrlBean turn an accepted CRL into result beans, and generateCrlId
 * hashes the URL list into a cache key.
 */
package zalmeno.validator.x509status.crl;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.ChainEntry;
import zalmeno.validator.DateSource;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CrlBean;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.I;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.slf4j.Logger;

/**
 * Utility class to retrieve a valid CRL for a given Certificate.
 *
 */
public class CRLUtils {
    static final private Logger logger = EllipsLoggerFactory.getLogger(it.sellatec.vol.utils.Constants.CAPI_LOGGER_NAME);

    /**
     * Download-order codes passed to the filesystem cache; getCrlForCertificate maps the
     * crl.behavior strings HTTPFIRST, LDAPFIRST, HTTPONLY and LDAPONLY onto them.
     */
    public static final int CRL_BEHAVE_HTTPFIRST = 0;
    public static final int CRL_BEHAVE_LDAPFIRST = 1;
    public static final int CRL_BEHAVE_HTTPONLY = 2;
    public static final int CRL_BEHAVE_LDAPONLY = 3;

    /**
     * Retrieves CRL for <i>certificate</i>
     * @param config Client configuration
     * @param certificate Certificate to check
     * @return CRL if available else null
     */
    public static CRL getCrlForCertificate(UrlClient urlClient, ValidatorConfig config, Certificate certificate, Date validationDate, CertDb certDb) {
        logger.debug(I.d()+"Chiamata la getCrlForCertificate ");
        int behavior;
        String cli_behavior;
        // Any other value, including a missing setting, falls back to HTTPFIRST; the comparison is
        // case-sensitive, so "httponly" also yields HTTPFIRST.
        if ((cli_behavior = config.getElement("crl.behavior", "HTTPFIRST")).equals("HTTPONLY"))
            behavior = CRL_BEHAVE_HTTPONLY;
        else if (cli_behavior.equals("LDAPFIRST"))
            behavior = CRL_BEHAVE_LDAPFIRST;
        else if (cli_behavior.equals("LDAPONLY"))
    		behavior = CRL_BEHAVE_LDAPONLY;
        else
            behavior = CRL_BEHAVE_HTTPFIRST; // default: HTTPFIRST

        // collect the certificate chain
        List<Certificate> collCerts = new ArrayList<Certificate>();
        // Certificates from an earlier validated chain are handed to the CertDb to help it
        // assemble the chain; with no validated chain the list stays empty.
        if (certificate.getValidatedChain() != null) {
            for (ChainEntry ce : certificate.getValidatedChain())
                collCerts.add(ce.getCert());
        }
        CertChain certChain = certDb.retrieveCertificateChain(certificate, collCerts);

        // downloadCrl uses the parent of the chain's start entry as the certificate that must have
        // signed the CRL.
        return downloadCrl(urlClient, config, certificate.getIssuerDN(), getCdpUrls(certificate), certChain, validationDate, behavior);
    }

    /**
     * Retrieves the certificate's CRL distribution point URLs
     * @param cert Certificate to inspect
     * @return CDP URLs, or null on error
     */
    private static String[] getCdpUrls(Certificate cert) {
        // Returns the array as the certificate reports it, so an empty array is only logged and
        // returned; null comes back only when getCdpURLs throws, and downloadCrl then returns no
        // CRL.
        logger.debug(I.d()+"Chiamata la downloadCRL(Certificate)");
        String[] cdpUrls = null;
        try {
            if ((cdpUrls = cert.getCdpURLs()).length == 0) {
            	logger.debug(I.d()+"Errore cdp non presente nel certificato.");
            }
        } catch (CapiException e) {
        	logger.error(I.d()+"Errore "+e.getMessage());
        }
        return cdpUrls;
    }
    private static CRL downloadCrl(UrlClient urlClient, ValidatorConfig config, String issuerDN, String[] cdpUrls, CertChain certChain, Date validationDate, int behavior) {
        // a root certificate must be present
        if (certChain.getStartEntry().getParent() == null) {
        	logger.error(I.d()+"Root non trovata verifica impossibile.");
            return null;
        }
        logger.debug(I.d()+"Chiamata la getCrlForCertificate ");
        if (cdpUrls == null) return null;
        // The cache chooses between a stored copy and a download in the order given by behavior; a
        // null result falls through the date check and ends as null.
        CRL crl = CRLFilesystemCache.getInstance(config).fileSystemDownload(urlClient, cdpUrls, behavior);
        // check signature
        if (crl != null) {
            try {
                // A signature failure logs every URL tried and discards the CRL instead of
                // propagating the exception.
                crl.verify(certChain.getStartEntry().getParent().getCert().getDerEncoded());
            } catch (CapiException e) {
                for (String url: cdpUrls) {
                	logger.info("crl non valida: "+url);
                }
                logger.error(e.getMessage(), e);
                crl = null;
            }
        }
        // check date
        boolean validcrl=false;
        try
        {
        	// isCrlDateValid returns false for a null CRL and throws on bad or out-of-range dates,
        	// so in both cases validcrl stays false and the CRL is dropped.
        	validcrl=isCrlDateValid(crl,validationDate);
        }catch(CapiException e)
        {
        	logger.warn(e.getMessage());
        }
        if (crl == null || !validcrl) {
        	logger.debug(I.d()+"Crl non valida");
            crl = null;
        }
        if (crl == null)
            return null;

        // check URLs consistency
        try
        {
	        // Only the common names of the two issuer DNs are compared, ignoring case; the other
	        // DN attributes are not examined.
	        if (!Utils.retrieveCommonName(crl.getIssuerDN()).equalsIgnoreCase(Utils.retrieveCommonName(issuerDN)))
	        {
	        	logger.warn(I.d()+"CRL non valida per il certificato");
	        	logger.warn(I.d()+"Crl issuer "+crl.getIssuerDN());
	        	logger.warn(I.d()+"Certificate issuer "+issuerDN);
	        	return null;
	        }

	        // When the CRL carries a critical issuing distribution point, its URL must equal one
	        // of the certificate's CDP URLs, ignoring case; a CRL without one skips this check.
	        String idpUrl=getIssuingDistributionPointUrl(crl);
	        if (idpUrl != null) {
	            boolean found = false;
	            for (String cdpUrl: cdpUrls) {
	                if (idpUrl.equalsIgnoreCase(cdpUrl)) {
	                    found = true;
	                    break;
	                }
	            }
	            if (!found)
	            {
	            	logger.warn(I.d()+"CRL non valida per il certificato");
		        	logger.warn(I.d()+"idp "+idpUrl);
		        	for(String cdpUrl:cdpUrls)
		        	{
		        		logger.warn(I.d()+"cdp "+cdpUrl);
		        	}
		        	return null;
	            }
	            	
	        }
        }catch(CapiException e){
        	// A CapiException while reading the issuer names is only logged, and the CRL is still
        	// returned below.
        	logger.error("Errore "+ e.getMessage());
        }
        logger.debug(I.d()+"Fine getCrlForCertificate");
        return crl;
    }
    private static String getIssuingDistributionPointUrl(CRL imCRL) {
        String idpUrl = null;
        try {
            // Only critical extensions are scanned, so an issuing distribution point marked
            // non-critical is not found and null is returned.
            for (String oid: imCRL.getInternalCRL().getCriticalExtensionOIDs()) {
                if (oid.equalsIgnoreCase("2.5.29.28")) {
                    IssuingDistributionPoint idp = IssuingDistributionPoint.getInstance(X509ExtensionUtil.fromExtensionValue(
                            imCRL.getInternalCRL().getExtensionValue(oid)));
                    DistributionPointName dPointName = idp.getDistributionPoint();
                    // Only a full-name distribution point yields a URL; a name relative to the
                    // issuer leaves the result null.
                    if (dPointName.getType() == DistributionPointName.FULL_NAME) {
                        GeneralNames generalNames = (GeneralNames) dPointName.getName();
                        GeneralName[] generalNamesNames = generalNames.getNames();
                        // With several general names, each one overwrites the previous, so the
                        // string form of the last name is returned.
                        for (int n = 0; n < generalNamesNames.length; n++) {
                            GeneralName generalName = generalNamesNames[n];
                            Object name = generalName.getName();
                            idpUrl = name.toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing error is logged and whatever idpUrl holds at that point is returned.
            logger.error("get distribution point: "+e.getMessage());
        }
        return idpUrl;
    }

    /**
     * Checks CRL validity
     * @param crl
     * @return true if crl is not expired
     * @throws CapiException
     */
    @SuppressWarnings("deprecation")
	private static boolean isCrlDateValid(CRL crl, Date validationDate) throws CapiException {
        // A null validation date means the current time.
        if (crl == null) return false;
        if (validationDate == null) {
            validationDate = new Date();
        }
        try {
            // The update times are obtained as text in this pattern and parsed back with the
            // default time zone, so both ends must agree on the pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            sdf.setTimeZone(it.sellatec.vol.utils.Constants.DEFAULT_TIMEZONE);
            Date currentDate = new Date();
            Date thisUpdate = sdf.parse(crl.getThisUpdate( "dd/MM/yyyy HH:mm:ss zzz"));
            Date nextUpdate = sdf.parse(crl.getNextUpdate( "dd/MM/yyyy HH:mm:ss zzz"));

            // thisUpdate is compared with the real current time, nextUpdate with the validation
            // date; e.g. thisUpdate 10 Jan, nextUpdate 20 Jan, checked on 1 Mar for a validation
            // date of 15 Jan passes, while a validation date of 25 Jan throws.
            if (currentDate.before(thisUpdate))
            	throw new CapiException("crl is not valid because thisUpdate is after current time", 31006);
            if (validationDate.after(nextUpdate))
            	throw new CapiException("crl is not valid because nextUpdate is prior to validation time", 31006);
        } catch (ParseException e) {
        	throw new CapiException("Error parsing crl date", 31006);
        }
        return true;
    }

    /**
     * Checks certificate revocation: the certificate has a serialNumber contained in a CRL?
     * @param crl CRL to check
     * @param serialNumber Serial number of the certificate to check
     * @return a RevocationBean describing results
     */
    static RevocationBean checkRevocation(CRL crl, BigInteger serialNumber, ValidationDate validationDate) {
        RevocationBean rb = new RevocationBean();
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        	sdf.setTimeZone(it.sellatec.vol.utils.Constants.DEFAULT_TIMEZONE);
        	// A missing date is replaced by the system time, tagged with the SYSTEM source.
        	if (validationDate == null)
        		validationDate = new ValidationDate(new Date(), DateSource.SYSTEM);

        	Date refDate = validationDate.getDate();


            // get crl informations
            CrlBean crlBean = buildCrlBean(crl);
            rb.setCrlBean(crlBean);
            rb.setCrlStatus(crlBean.getCrlStatusExplained());

            if (crlBean.isCrlValid()) {

                //crl is validated

                if (crl.isRevoked(serialNumber)) {
                    // The revocation date is read as yyyyMMddHHmmss text and parsed back into a
                    // Date.
                    Date revocationDate = Util.parseDate(crl.getRevocationDate(serialNumber), "yyyyMMddHHmmss");

                    // A revocation dated after refDate is ignored and certRevoked is left unset; a
                    // revocation at exactly refDate counts as revoked.
                    if (refDate.compareTo(revocationDate) >= 0) {
		                int revocationCode = crl.getReasonCode(serialNumber);
		                String revocationCodeName = revocationReasonName(revocationCode);

		                rb.setCertRevoked(true);
		                rb.setRevocationDate(revocationDate);
		                rb.setRevocationReason(Integer.toString(revocationCode));
		                // An existing reason is kept in front of the reason name, joined by " - ".
		                if (!rb.getInvalidityReason().equalsIgnoreCase(""))
		                    revocationCodeName = rb.getInvalidityReason() + " - " + revocationCodeName;
		                rb.setInvalidityReason(revocationCodeName);
                    }
                } else { //certificate is not revoked
                    rb.setCertRevoked(false);
                }

            } else { //crl is not validated

                rb.setCertRevoked(false);
                if (!rb.getInvalidityReason().equalsIgnoreCase(""))
                    rb.setInvalidityReason(rb.getInvalidityReason() + " crl not found or expired");
                else
                    rb.setInvalidityReason("Crl not found or expired");
                // This replaces the status copied from the CrlBean a few lines above.
                rb.setCrlStatus("NOT FOUND OR EXPIRED");
            }
        } catch (CapiException e) {
            // Any CapiException from building the bean or reading the CRL leaves the certificate
            // unrevoked with status NO_CHECK and appends the message to the reason.
            rb.setCertRevoked(false);
            rb.setInvalidityReason(rb.getInvalidityReason() + e.getMessage());
            rb.setCrlStatus("NO_CHECK");
        }
        return rb;
    }

    /**
     * Retrieves revocation reason
     * @param revocationCode Revocation code
     * @return revocationDescription
     */
    static String revocationReasonName(int revocationCode) {
        String invalidityReason;

        // Code 7 has no entry here, so it maps to Unknown, as do negative and any other unlisted
        // codes.
        switch (revocationCode) {
            case (0):
                invalidityReason = "Unspecified";
                break;
            case (1):
                invalidityReason = "KeyCompromise";
                break;
            case (2):
                invalidityReason = "CACompromise";
                break;
            case (3):
                invalidityReason = "AffiliationChanged";
                break;
            case (4):
                invalidityReason = "Superseded";
                break;
            case (5):
                invalidityReason = "CessationOfOperation";
                break;
            case (6):
                invalidityReason = "CertificateHold";
                break;
            case (8):
                invalidityReason = "RemoveFromCRL";
                break;
            case (9):
                invalidityReason = "PrivilegeWithdrawn";
                break;
            case (10):
                invalidityReason = "AACompromise";
                break;
            default:
                invalidityReason = "Unknown";
                break;
        }
        return invalidityReason;
    }

    /**
     * Creates a CrlBean describing a CRL properties
     * @param imCrl
     * @return CrlBean
     * @throws CapiException
     */
    static CrlBean buildCrlBean(CRL imCrl) throws CapiException {
        CrlBean newCrlInfo = new CrlBean();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        sdf.setTimeZone(it.sellatec.vol.utils.Constants.DEFAULT_TIMEZONE);
        try {
            newCrlInfo.setIssuerDN(imCrl.getIssuerDN());
            newCrlInfo.setThisUpdate(imCrl.getThisUpdate( "dd/MM/yyyy HH:mm:ss zzz"));
            newCrlInfo.setNextUpdate(imCrl.getNextUpdate( "dd/MM/yyyy HH:mm:ss zzz"));
            newCrlInfo.setDownloadedUrl(imCrl.getDownloadedUrl());

            // The date is formatted only when present; otherwise the bean field is left unset.
            if (imCrl.getExpiredCertsOnCRL() != null) {
                newCrlInfo.setExpiredCertsOnCRL(sdf.format(imCrl.getExpiredCertsOnCRL()));
            }

            X509CRL x509crl = imCrl.getInternalCRL();

            if (x509crl != null) {
                // The extension value is an OCTET STRING that wraps a DER INTEGER, so it is parsed
                // twice; the integer is stored in lowercase hex, e.g. 255 becomes "ff".
                byte ext[] = x509crl.getExtensionValue("2.5.29.20");

                if (ext != null) {
                    ASN1OctetString value = (ASN1OctetString) parseAsn1(ext);
                    ASN1Integer iValue = (ASN1Integer) parseAsn1(value.getOctets());
                    newCrlInfo.setSerial(iValue.getValue().toString(16));
                }
                newCrlInfo.setVersion(String.valueOf(x509crl.getVersion()));
                newCrlInfo.setSigAlgName(x509crl.getSigAlgName());
            }

            String idpurl = getIssuingDistributionPointUrl(imCrl);
            if (idpurl != null)
            	newCrlInfo.setIssuingDistributionPointName(idpurl);

            // Validity is measured against the current time only; NOT YET and EXPIRED are tested
            // in turn, and if both hold, the later EXPIRED label wins.
            Date actual = new Date();
            boolean valid = true;

            try {
	            Date thisUpdate = sdf.parse(imCrl.getThisUpdate( "dd/MM/yyyy HH:mm:ss zzz"));
	            Date nextUpdate = sdf.parse(imCrl.getNextUpdate( "dd/MM/yyyy HH:mm:ss zzz"));

	            newCrlInfo.setCrlStatusExplained("VALID");

	            if (actual.before(thisUpdate)) {
	            	valid = false;
	            	newCrlInfo.setCrlStatusExplained("NOT YET");
	            }

	            if (actual.after(nextUpdate)) {
	                valid = false;
	                newCrlInfo.setCrlStatusExplained("EXPIRED");
	            }
            }
            catch (Exception e) {
            	// A parse failure sets the status to UNKNOWN but leaves valid true, so the bean
            	// still reports the CRL as valid.
            	newCrlInfo.setCrlStatusExplained("UNKNOWN");
            }

            newCrlInfo.setCrlValid(valid);

        } catch (CapiException ce) {
            throw ce;
        } catch (IOException ioe) {
            // IOException can only come from parseAsn1 while reading the extension above.
            throw new CapiException("Internal Errore", 1003, ioe);
        }
        return newCrlInfo;
    }

    /**
     * Reads a single DER object from the start of the bytes; any data after it is not read.
     */
    private static ASN1Primitive parseAsn1(byte[] b) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        ASN1InputStream ais = new ASN1InputStream(bais);
        return ais.readObject();
    }
    /**
     * Generate a id from a CRL list of CDPs
     * @param cdps CDP url list
     * @return id
     */
    public static String generateCrlId(String[] cdps) {
        String toDigest = "";
        String crlId = "";

        // The URLs are joined without a separator, so their order changes the id.
        for (int i = 0; i < cdps.length; i++)
            toDigest = toDigest + cdps[i];

        // The id is the SHA-256 of the joined string, encoded as 64 hex characters.
        SHA256Digest sha256digest = new SHA256Digest();
        byte digest[] = new byte[sha256digest.getDigestSize()];
        byte[] rawDigest = toDigest.getBytes();
        sha256digest.update(rawDigest, 0, rawDigest.length);
        sha256digest.doFinal(digest, 0);
        for (int i = 0; i < digest.length; i++)
            crlId = Hex.toHexString(digest);

        // Upper-casing gives the form used as the key by the CRL cache and the lock map.
        return crlId.toUpperCase();
    }
    /**
     * Generate a id from a certificate CRL list of CDPs
     * @param certificate Certificate
     * @return id
     */
    public static String generateCrlId(Certificate certificate) {
        // The id depends only on the certificate's CDP URLs, so certificates listing the same URLs
        // in the same order share one cache entry and one lock.
        return  generateCrlId(getCdpUrls(certificate));
    }
}
