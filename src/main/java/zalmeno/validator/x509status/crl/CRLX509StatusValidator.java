/*
 * Decides a certificate's revocation status from CRLs, sharing downloaded CRLs through a
 * CRLCacheManager keyed by a hash of the certificate's CDP URLs. checkStatus accepts self-issued
 * and RsVerified certificates at once; otherwise it asks lookupRevocation. lookupRevocation serves
 * a cached CRL, or else, under a per-id lock kept in a static map shared by all instances,
 * downloads, caches and checks a new one. A missing CRL or an error is reported as not valid, with
 * a flag asking for another helper.
 */
package zalmeno.validator.x509status.crl;

import zalmeno.tsl.CertDb;
import zalmeno.validator.ValidationDate;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.x509status.CertificateStatus;
import zalmeno.validator.x509status.RevocationBean;
import zalmeno.validator.x509status.X509StatusValidator;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.vol.utils.I;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class CRLX509StatusValidator implements X509StatusValidator {
	/**
	 * One lock per CRL id, shared by all instances and never removed, so concurrent lookups for
	 * the same CRL wait for a single download.
	 */
	private static final HashMap<String,ReentrantLock> crlLocks=new HashMap<String,ReentrantLock>();
	private ValidatorConfig config;
	private Logger logger;
	private CRLCacheManager cacheManager;
	private UrlClient urlClient;
	private CertDb certDb;

	public CRLX509StatusValidator(ValidatorConfig config, CRLCacheManager cacheManager, Logger logger) throws CapiException {
		this.config = config;
		this.logger = logger;
		this.cacheManager = cacheManager;
		certDb = config.getCertDB();
		urlClient = new UrlClient(config.getNetConfiguration(),logger);
	}

	@Override
	public CertificateStatus checkStatus(Certificate certificate, ValidationDate validationDate) {
		logger.debug(I.d()+"validateCertificate con CRL");
		CertificateStatus result = new CertificateStatus();
		try {
			// Equal subject and issuer DNs, ignoring case, are taken as self-signed and accepted
			// without any CRL check.
			if (certificate.getSubjectDN().equalsIgnoreCase(certificate.getIssuerDN())) {
				logger.debug(I.d()+"e' selfsigned: non fa la verifica CRL");
				result.setCertValid(true);
				result.setCrlStatus("NO_CHECK");
				return result;
			}

			if (certificate.isRsVerified()) {
				logger.debug(I.d()+"e' RsVerified");
				result.setVerificationType("CRL");
				result.setCertValid(true);
				result.setCrlStatus("VERIFIED SIGNATURE");
				return result;
			}

			result.setVerificationType("CRL");
			RevocationBean revocationBean = lookupRevocation(certificate, validationDate);

			// crl not found
			if (revocationBean == null) {
				result.setCertValid(false);
				result.setInvalidityReason("Crl not found");
				result.setCrlStatus("NOT FOUND");
				result.setCertRevoked(false);
				result.setCheckAnotherHelper(true);
				return result;
			}
			// A revocation only counts when its date is strictly before the validation date, while
			// checkRevocation already accepted dates equal to refDate; otherwise only the CRL bean
			// and status are copied.
			if (revocationBean.getCertRevoked() && revocationBean.getRevocationDate().before(validationDate.getDate())) {
				result.setCertRevoked(true);
				result.setCertValid(false);
				result.setInvalidityReason(revocationBean.getInvalidityReason());
				result.setRevocationDate(revocationBean.getRevocationDate());
				result.setRevocationReason(revocationBean.getRevocationReason());
			}
			result.setCrlBean(revocationBean.getCrlBean());
			result.setCrlStatus(revocationBean.getCrlStatus());
		} catch (Exception e) {
			// Any exception, including ones from download or parsing, is reported like a missing
			// CRL, so another helper can be tried.
			result.setCertValid(false);
			result.setInvalidityReason(result.getInvalidityReason() + e.getMessage());
			result.setCrlStatus("NOT FOUND");
			result.setCheckAnotherHelper(true);
			logger.error(I.d()+e.getMessage());
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("CRLX509StatusValidator result:");
				logger.debug(result.toString());
			}
		}
		return result;
	}

	private RevocationBean lookupRevocation(Certificate certificate, ValidationDate validationDate) throws CapiException {
		String crlId = CRLUtils.generateCrlId(certificate);
		// crl already in cache
		if (cacheManager.isCrlInCache(crlId))
			return cacheManager.checkRevocation(certificate, validationDate);

		ReentrantLock lock=null;
		try {

			// The map is read again inside the synchronized block, so only one lock is installed
			// for an id even when two threads miss at once.
			if ((lock=crlLocks.get(crlId))==null)
				synchronized (crlLocks) {
					if ((lock=crlLocks.get(crlId))==null) {
						lock=new ReentrantLock();
						crlLocks.put(crlId, lock);
					}
				}
			// After taking the lock, the cache is checked again, since another thread may have
			// stored the CRL while this one waited.
			lock.lock();
			// crl already in cache
			if (cacheManager.isCrlInCache(crlId))
				return cacheManager.checkRevocation(certificate, validationDate);

			CRL crl = CRLUtils.getCrlForCertificate(urlClient, config, certificate, validationDate.getDate(), certDb);
			// no valid crl available
			if (crl == null) {
				if (logger.isDebugEnabled())
					logger.debug("CRL NULLA");
				return null;
			}

			// Only an accepted CRL is cached; a null result is not, so the next lookup for the
			// same id tries the download again.
			cacheManager.addCrlToCache(crlId, crl);
			// The CRL just downloaded is checked directly with CRLUtils instead of through the
			// cache manager.
			return CRLUtils.checkRevocation(crl, certificate.getInternalCert().getSerialNumber(), validationDate);
		} finally {
			lock.unlock();
		}

	}
}
