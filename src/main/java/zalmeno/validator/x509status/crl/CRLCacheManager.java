/*
 * A CRL cache contract: answer a certificate's revocation at a validation date, test whether a CRL
 * from a given URL is held, and store a downloaded CRL under its URL.
 */
package zalmeno.validator.x509status.crl;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.x509status.RevocationBean;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

public interface CRLCacheManager {
	
	public RevocationBean checkRevocation(Certificate certificate, ValidationDate certStatusDate);
	
	public boolean isCrlInCache(String downloadedCrlUrl);
	
	public void addCrlToCache(String downloadedCrlUrl, CRL crl) throws CapiException;

}
