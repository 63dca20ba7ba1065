package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.map.LRUMap;
import it.sellatec.vol.utils.Constants;

import java.util.Map;

import org.slf4j.Logger;

/**
 * thread assigned to refresh certDB-s periodically
 */
final class CertDBRefresher implements Runnable {

  /**
   * Refreshes every cached CertDB in a loop, once each interval, until stop is called.
   */
  private static Logger logger =
          EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  /**
   * This flag is volatile, so the running thread sees a change made by stop from
   * another thread.
   */
  private volatile boolean stopped = false;
  private LRUMap<String, CertDB> cache;

  private long intervalMillis = 1000;

  public CertDBRefresher(LRUMap<String, CertDB> cache) {
    this.cache = cache;
  }

  @Override
  public final void run() {
    // Any exception, including an interrupt during sleep, is logged and the loop goes on, so only
    // stop ends it.
    while(!stopped) try {
      Thread.sleep(intervalMillis);
      // Iterating the cache while other threads change it may throw; the catch then skips the rest
      // of that pass.
      for( Map.Entry<String, CertDB> p : cache.entrySet() ) {
        p.getValue().refresh();
      }
    } catch(Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  public final void stop() {
    stopped = true;
  }
}
