/*
 * Caches OCSP responses under a string key, with expiry based on each response's production time
 * rather than on when it was inserted. The capacity and the retention time come from the validator
 * configuration and default to 300 entries and 60000 ms. Only get applies the expiry check, and
 * isInCache goes through get, so both drop stale entries when they look them up.
 */
package zalmeno.validator.x509status.ocsp;

import zalmeno.validator.ValidatorConfig;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;

import java.util.Date;

import org.slf4j.Logger;

public class DefaultOCSPCacheManager implements OCSPCacheManager {

	/**
	 * Defaults to the shared library logger; a non-null logger passed to the constructor replaces
	 * it.
	 */
	private Logger logger;
	private final int retentionTime;
	private final int cacheSize;
	private final LRUMap<String, OCSPResponse> cache;

	public DefaultOCSPCacheManager(ValidatorConfig configBean, Logger logger) throws CapiException {
		cacheSize = configBean.getIntElement("x509StatusService.cacheSize", 300);
		retentionTime = configBean.getIntElement("x509StatusService.cacheRetentionTime", 60000);
		// The configured size is handed to the LRUMap as its capacity, so the cache holds a
		// bounded number of responses.
		cache = new LRUMap<>(cacheSize);
		this.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

		if (logger != null) {
			this.logger = logger;
		}

		this.logger.debug(String.format("OCSP cache manger created with size of %s and retention time %d", cacheSize,
				retentionTime));

	}

	@Override
	public OCSPResponse get(String hash) {
		OCSPResponse stored = cache.get(hash);
		if (stored != null && stored.getProducedAt() != null) {
			// The age is in milliseconds: a response produced 90000 ms ago exceeds the 60000
			// default, so it is evicted and null is returned; a response with no producedAt never
			// expires here.
			if (new Date().getTime() - stored.getProducedAt().getTime() > retentionTime) {
				cache.remove(hash);
				stored = null;
				this.logger.debug(String.format("OCSP response for %s is expired and it was removed from cache", hash));
			}
		}
		return stored;
	}

	@Override
	public boolean isInCache(String hash) {
		OCSPResponse toFind = get(hash);
		return toFind != null ? true : false;
	}

	@Override
	public void addToCache(String key, OCSPResponse ocspResp) throws CapiException {
		cache.put(key, ocspResp);
	}

	@Override
	public void removeFromCache(String key) throws CapiException {
		cache.remove(key);
	}
}
