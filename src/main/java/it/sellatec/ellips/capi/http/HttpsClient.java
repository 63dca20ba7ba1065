/*
 * HTTPS variant of HTTP that carries a CertDB and an optional trust-manager callback. The
 * path-and-password constructors open the CertDB and, like the other convenience constructors,
 * chain into the (cdb, port, tmi) constructor. That constructor installs the CertDB's trust store
 * on the inherited urlClient. The superclass constructor has already run by then with
 * defaultConfig, while cdb was still null.
 */
package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * Base class for HTTPS client.
 * Holds the CertDB used as trust store and an optional trust manager callback.
 */
public class HttpsClient extends HTTP {
	
    private Logger                     logger        =  EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    protected CertDB                   cdb           =  null;
    private  HttpsTrustManagerInterface tmi   =  null;

    /**
     * Uses the given config. The logger argument is not used, and cdb and tmi stay null, so no
     * trust store is installed.
     */
    public HttpsClient(NetworkConfig config, Logger logger) throws CapiException{
    	super(config);
    }
    
	public HttpsClient(String cdbPath,
			   		   String cdbPassword) throws CapiException
	{
		// Fills in port 443 and no trust-manager callback.
		this(CertDB.getInstance(cdbPath, cdbPassword, false, true), 443);
	}
	public HttpsClient(String cdbPath,
			   		   String cdbPassword, int port) throws CapiException
	{
		this(CertDB.getInstance(cdbPath, cdbPassword, false, true), port, null);
	}
	public HttpsClient(String cdbPath,
			   		   String cdbPassword, int port, HttpsTrustManagerInterface tmi) throws CapiException
	{
		this(CertDB.getInstance(cdbPath, cdbPassword, false, true), port, tmi);
	}
	public HttpsClient(String cdbPath,
			   		   String cdbPassword, HttpsTrustManagerInterface tmi) throws CapiException
	{
		this(CertDB.getInstance(cdbPath, cdbPassword, false, true), 443, tmi);
	}
	
	public HttpsClient(CertDB cdb, int port) throws CapiException
	{
		this(cdb, port, null);
	}

	public HttpsClient(CertDB cdb) throws CapiException
	{
		this(cdb, 443, null);
	}
	public HttpsClient(CertDB cdb, HttpsTrustManagerInterface tmi) throws CapiException
	{
		this(cdb, 443, tmi);
	}
	/**
	 * The port is accepted but not stored. The superclass runs first with defaultConfig, before
	 * cdb is assigned, so the CertDB's trust store is set here.
	 */
	public HttpsClient(CertDB cdb, int port, HttpsTrustManagerInterface tmi) throws CapiException
	{
		// These assignments come after super(), so anything reading cdb or tmi inside the HTTP
		// constructor sees null.
		this.tmi = tmi;
		this.cdb = cdb;
		// If building the trust store fails, the error is logged. A CapiException is rethrown as
		// is, and any other exception is wrapped with INTERNAL_ERR, keeping the cause.
		try {
			// With a null cdb, no trust store is set here.
			if (cdb != null)
				urlClient.setTrustStore(cdb.toTrustStore());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			if (e instanceof CapiException)
				throw (CapiException) e;
			throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR, e);
		}
	}
	
	public CertDB getCDB()
	{
		return cdb;
	}
	
	public HttpsTrustManagerInterface getTmi() {
		return tmi;
	}
}
