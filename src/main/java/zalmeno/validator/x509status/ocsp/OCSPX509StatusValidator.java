/*
 * Decides the revocation status of one certificate through OCSP and reports it as a
 * CertificateStatus. checkStatus first returns early for self-signed certificates, for
 * certificates that are already verified and for certificates without an OCSP URL. It then builds
 * the issuer chain from the certificate database, so the issuer can go into the request. When
 * caching is enabled, responses are looked up in and stored into the shared OCSPCacheManager under
 * a SHA-512 hex digest of the certificate. On a cache miss, HttpOCSPClient fetches them from the
 * responder. The response's status, reason code and revocation time are then mapped onto the
 * result and judged against the validation date.
 */
package zalmeno.validator.x509status.ocsp;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;
import zalmeno.tsl.ChainEntry;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.X509StatusValidator;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.I;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * <p>
 * Classe che implementa il check OCSP utilizzando 
 * il client HTTP {@link HttpOCSPClient}. </p>
 * 
 * Qui sono controllate alcune configurazioni oltre a questa:
 * <pre>
 * x509StatusService.cacheEnabled=
 * </pre>
 */
public class OCSPX509StatusValidator implements X509StatusValidator
{
    /**
     * Replaced by the external logger when the constructor receives one.
     */
    private Logger logger = null;
	/**Informazioni per la connessione e per la configurazione del Check */
	private HttpOCSPClient  httpOCSPClient;
	/**
	 * Shared cache keyed by calculateCertId, consulted only when cacheEnabled is true.
	 */
	private OCSPCacheManager ocspCacheManager;
	private boolean cacheEnabled;
	private CertDb certDb;
	
	public OCSPX509StatusValidator(ValidatorConfig cfg, OCSPCacheManager ocspCacheManager, Logger externalLogger) throws CapiException
	{
		cacheEnabled = cfg.getBinElement("x509StatusService.cacheEnabled", true);
        certDb = cfg.getCertDB();
        httpOCSPClient = new HttpOCSPClient(cfg.getNetConfiguration(), externalLogger, certDb);//creo oggetto OCSP Client
		this.ocspCacheManager = ocspCacheManager;
		logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
		if (externalLogger != null) {
            logger = externalLogger;
        }
	}
	
	/**
	 * Verifica lo stato del certificato passato come argomento
	 */
	@Override
	public CertificateStatus checkStatus(final Certificate cert, final ValidationDate validationDate)
	{
        // The result starts from CertificateStatus defaults, and each early return sets only the
        // fields it needs.
        final CertificateStatus res = new CertificateStatus();

		res.setCrlBean(null);
		try
		{
	        // Self-signed is judged by a case-insensitive comparison of the subject and issuer DN
	        // strings, and such certificates are accepted without any request.
	        if (cert.getSubjectDN().equalsIgnoreCase(cert.getIssuerDN()))
	        {
	                logger.debug(I.d() + "e' selfsigned: non fa la verifica OCSP");
	                res.setCertValid(true);
	                res.setCrlStatus("NO_CHECK");
	                return res;
	        }
	        /* Se e' RsVerified non fata il controllo */
	        if (cert.isRsVerified())
	        {
	            logger.debug(I.d() + "e' RsVerified");
	            res.setCertValid(true);
	            res.setCrlStatus("VERIFIED SIGNATURE");
	            return res;
	        }
	        
	        String ocspservicelocation = cert.getOcspUrl();
	        // Without a responder URL the status is NOT FOUND and certValid keeps its default.
	        if(ocspservicelocation==null || ocspservicelocation.isEmpty())
	        {
	            logger.debug("no valid OCSP url found");
	            res.setCrlStatus("NOT FOUND");
	            return res;
	        }
	        // The already validated chain, if there is one, is passed as candidate CA certificates
	        // for the database to resolve the issuer.
	        List<Certificate> listCA = new ArrayList<Certificate>();
            if(cert.getValidatedChain()!=null)
            {
	            for(ChainEntry chainEntry:cert.getValidatedChain())
	            {
	                listCA.add(chainEntry.getCert());
	            }
	        }
            CertChain chainCa = certDb.retrieveCertificateChain(cert, listCA);
	        
	        // The issuer is needed for both the alteration check and the OCSP request, so a chain
	        // without a parent ends the check as invalid.
	        if (chainCa.getStartEntry().getParent() == null)
	        {
	                logger.debug(I.d() + "e' selfsigned: non fa la verifica OCSP");
	                res.setCertValid(false);
	                res.setInvalidityReason("No chain in CDB");
	                return res;
	        }
	        try
	        {
	            // A CapiException from the alteration check is ignored, and the corrupted flag
	            // keeps its default.
	            res.setCertCorrupted(cert.isAltered(chainCa.getStartEntry().getParent().getCert()));
	        }
	        catch (CapiException e) { 
	        }
	        // The result is assumed valid and not revoked before the response is read; only a
	        // revocation in effect or an exception changes this below.
	        res.setCertRevoked(false);
	        res.setCertValid(true);
	        res.setCrlStatus("OCSP_CHECK");
	        res.setVerificationType("OCSP");
	        OCSPResponse ocspResponse = null;
			boolean cacheActive = cacheEnabled;
			String certID = null;
			if(cacheActive) {
				try {
		            // A failed hash leaves certID null, which skips the cache lookup, so the
		            // responder is queried.
		            certID = calculateCertId(cert);
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
			// Both conditions must hold before the cache is consulted.
			if ((cacheActive & certID != null)) {
				ocspResponse = ocspCacheManager.get(certID);//ocspResponse memorizzata in cache
			}
	
			if(ocspResponse == null) {
				Certificate issuerCrt = chainCa.getStartEntry().getParent().getCert();
				ocspResponse = httpOCSPClient.sendOCSPRequest(ocspservicelocation, cert.getInternalCert(), issuerCrt.getInternalCert());    			
                    if(this.cacheEnabled)
                    {
                        // The response is stored under certID, which is null here when hashing
                        // failed.
                        ocspCacheManager.addToCache(certID, ocspResponse);
                    }
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("got ocsp response from server for " + certID);
                    } 
	        }
	        else 
	        {
                if(logger.isDebugEnabled()) 
                {
                    logger.debug("got ocsp response from cache for " + certID);
                }
	        }

            int certStatus = ocspResponse.getCertStatus();
            if (certStatus == OCSPResponse.REVOKED) 
            {
                String invalidityReason = null;
                String revReason = null;
                // The numbers follow the CRLReason values; 7 has no case and, like -1 or any other
                // value, falls through to Unknown.
                switch (ocspResponse.getReasonCode()) 
                {
                case 0:
                    revReason = "Unspecified";
                    break;
                case 1:
                    revReason = "KeyCompromise";
                    break;
                case 2:
                    revReason = "CACompromise";
                    break;
                case 3:
                    revReason = "AffiliationChanged";
                    break;
                case 4:
                    revReason = "Superseded";
                    break;
                case 5:
                    revReason = "CessationOfOperation";
                    break;
                case 6:
                    revReason = "CertificateHold";
                    break;
                case 8:
                    revReason = "RemoveFromCRL";
                    break;
                case 9:
                    revReason = "PrivilegeWithdrawn";
                    break;
                case 10:
                    revReason = "AACompromise";
                    break;

                default:
                    revReason = "Unknown";
                }

                invalidityReason = revReason;
                // Example: a validation date one day before the revocation time leaves the
                // certificate valid and only appends the note, while a date at or after it marks
                // the certificate revoked. A missing revocation time is always treated as revoked.
                if (ocspResponse.getRevocationTime() != null
                        && validationDate.getDate().before(ocspResponse.getRevocationTime())) 
                {
                    invalidityReason = invalidityReason + " - After the verification date";
                } 
                else 
                {
                    res.setCertRevoked(true);
                    res.setCertValid(false);
                }
                res.setInvalidityReason(invalidityReason);
                res.setRevocationReason(Integer.toString(ocspResponse.getReasonCode()));
                res.setRevocationDate(ocspResponse.getRevocationTime());
                // VALID is set for both revoked and good answers; only an unknown answer becomes
                // NOT FOUND.
                res.setCrlStatus("VALID");
            }
            else if (certStatus == OCSPResponse.GOOD)
            {
                res.setCrlStatus("VALID");
            }
            else if (certStatus == OCSPResponse.UNKNOWN) 
            {
                // An unknown answer keeps certValid true from the defaults set earlier.
                res.setInvalidityReason("Unknown revocation status");
                res.setCrlStatus("NOT FOUND");
            }
		}
		catch (final Exception e)
		{
	        // Any exception from chain retrieval, the request or the response handling marks the
	        // certificate invalid with status NOT FOUND.
	        res.setCrlStatus("NOT FOUND");
	        res.setCertValid(false);
			logger.error(I.d() + e.getMessage());
	    }
		finally
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("CRLX509StatusValidator result:");
				logger.debug(res.toString());
			}
		}
		return res;
	}
	
    /* Calcola l'identificativo del certificato (hash SHA-512 in esadecimale) usato come chiave della cache.
     * @throws CapiException */
    private static String calculateCertId(Certificate certificate) throws CapiException
    {
        try {
            // The cache key is the SHA-512 digest of the DER encoding in hex, so identical
            // certificates share one cache entry.
            return DigestUtils.calculateHexString(DigestAlgorithm.SHA512, certificate.getDerEncoded());
        } catch (IOException|NoSuchAlgorithmException e) {
            throw new CapiException("Unable to calculate cert Identifier", 1003, e);
        }
    }
}
