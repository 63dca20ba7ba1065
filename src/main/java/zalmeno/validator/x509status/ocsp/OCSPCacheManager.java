/*
 * Contract for an OCSP response cache keyed by string: lookup, presence test, insertion and
 * removal.
 */
package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.core.CapiException;

public interface OCSPCacheManager {

	OCSPResponse get(String key);

	boolean isInCache(String key);

	void addToCache(String key,OCSPResponse ocspResp) throws CapiException;

	void removeFromCache(String key)throws CapiException;
}
