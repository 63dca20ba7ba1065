package it.sellatec.ellips.capi.http;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.ProxyAutenticator;
import it.sellatec.ellips.capi.http.arubautils.RequestData;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/**
 * Base class for HTTP and HTTPS client. It allows to perform an HTTP get and an HTTP post with or without proxy.
 * Basic HTTP user authentication is also supported.
 * Both doGet and doPost return the body of the response in byte[] format.
 * doPost requires the data to POST as InputStream, be sure to set the proper content type.
 */
public class HTTP {
	
	
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
   
    UrlClient urlClient = null;
    
    /**
     * This is the configuration which will be used for every HTTP/HTTPS instance
     * unless a specific NetworkConfig instance is specified in object constructor
     */
    public static NetworkConfig defaultConfig = new NetworkConfig(logger, false, "HTTPUrlConnectionProvider");
    
    /**
     * Since this class instance needs to be configured with proxy parameters and/other stuff,
     * it needs to have a NetworkConfig instance inside, the defaultConfig will be used as default, unless the user
     * creates a custom config. The HTTP class will use this config instance everywhere
     */
    private NetworkConfig config = null;
    
    private boolean proxyAuthOnlyBasic = false;
    private String basicAuthUser  = null;
    private String basicAuthPassword = null;
    private String getContentCheck   = null;
    private String postAccept        = null;
    private String getAccept         = null;
    private String requestType	     = null;
    
    private int     postTimeOut = 0;
    
    /**
     * The HTTP object uses the default NetworkConfig instance
     */
    public HTTP(){
    	this(defaultConfig);
    }
    
    /**
     * The HTTP uses this NetworkConfig and configures the global UrlClient instance used to perform HTTP requests
     * @param config
     */
    public HTTP(NetworkConfig config) {
    	this.config = config;
    	
    	// The client is built before the subclass fields are assigned, so for an HttpsClient built
    	// from a CertDB the check below finds cdb still null: that constructor sets the trust store.
    	urlClient = new UrlClient(this.config, logger);
    	
		// Trust store setup failures are only logged; construction still succeeds.
		if(this instanceof HttpsClient) {
			try {
				if(((HttpsClient)this).getCDB() != null)
					urlClient.setTrustStore(((HttpsClient)this).getCDB().toTrustStore());
			} catch (CertDBException e) {
				logger.error(e.getMessage(),e);
			} catch (Exception e) {	
				logger.error(e.getMessage(),e);
			}
		}
    }
    
    public void setProxyAutenticator(ProxyAutenticator proxyAutenticator){
    	config.setProxyauthenticator(proxyAutenticator);
    }
    
    /**
     * Sets the necessary proxy parameters
     * @param useProxy not used
     * @param proxyUrl should be like http://proxy.domain.it
     * @param proxyPort should be like 8080
     * @param proxyProtocol not used
     * @param proxyUser
     * @param proxyPassword
     * @param proxyDomain not used
     * @param proxyNoHosts semicolon separated
     */
    public void setProxyParams(boolean useProxy, String proxyUrl, int proxyPort, String proxyProtocol,
    				           String proxyUser, String proxyPassword, String proxyDomain, String proxyNoHosts){
    		// Only the URL, port, credentials and no-proxy hosts are stored; useProxy,
    		// proxyProtocol and proxyDomain have no effect.
    		config.setProxy(proxyUrl);
        	config.setProxyPort(""+proxyPort);
        	config.setUserProxy(proxyUser);
        	config.setPasswordProxy(proxyPassword);
		    
        	// A null list yields an empty array, so every host goes through the proxy.
        	config.setProxynohosts(splitProxyNoHosts(proxyNoHosts));
    }
    
    public void setProxyAuthenticationOnlyBasic(boolean onlyBasicAuthentProxy){
    	proxyAuthOnlyBasic=onlyBasicAuthentProxy;
    }
    
    public void setBasicAuthParams(String user, String password){
    	basicAuthUser   = user;
    	basicAuthPassword = password;
    }
    
    public void setPostTimeOut(int postTimeOut){
    	this.postTimeOut = postTimeOut;	
    }
    
    public void setGetContentCheck(String getContentCheck) {
    	this.getContentCheck = getContentCheck;
    }
    
    public void setPostAccept(String postAccept){
    	this.postAccept = postAccept;
    }
    
    public void setGetAccept(String getAccept){
    	this.getAccept = getAccept;
    }
    
    public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	/**
     * Let's do a get over HTTP, it's safer to do a get over HTTPS.
     * @param getURL
     * @param savePath Optional, might be null. If set, the reply is saved to this file before it's returned.
     * @return the reply body.
     * @throws CapiException
     */
    public byte[] doGet(String getURL, String savePath) throws CapiException {
    	return doGet(getURL, savePath, true);
    }
    
    /**
     * Let's do a get over HTTP, it's safer to do a get over HTTPS.
     * @param getURL
     * @param savePath Optional, might be null. If set, the reply is saved to this file before it's returned.
     * @param isB64 not used
     * @return the reply body.
     * @throws CapiException
     */
    public byte[] doGet(String getURL, String savePath, boolean isB64) throws CapiException {
    	URLCredentials basicAuthenticationData = null;
        // Checked in this order: null gives 1001, a missing "http" prefix (any case) or an
        // unparsable URI gives 1002.
        if (getURL == null) {
            throw new CapiException("Null URL", 1001);
        }
        if (!getURL.toUpperCase().startsWith("HTTP")) {
            throw new CapiException("Invalid URL", 1002);
        }
        
        try{
        	new URI(getURL);
        }catch(Exception x){
        	throw new CapiException("Invalid URL", 1002);
        }

        logger.debug("doGet from URL: " +getURL);

        if (hasProxy()) {
        	if(shouldUseProxy(getURL)){
        		logger.debug("Passing through proxy: " + config.getProxy() + ":" + config.getProxyPort());

        		if (config.getUserProxy()!= null && config.getUserProxy().length()>0 ) {
        			logger.debug("proxyuser defined ... (" + config.getUserProxy() + ")");
        			// Preferring basic proxy auth is written into the shared config and is never
        			// reset by this class.
        			if(proxyAuthOnlyBasic){
        				logger.debug("onlyBasicAuthentProxy is TRUE ...");
        				config.setPreferBasic(true);
        			}
        		}       	
        		// begin to diagnose HTTP proxy
        		try{ 
        			// Only a diagnostic, yet a failure to resolve the local host name aborts the
        			// request with 91000.
        			InetAddress ledirezzo = InetAddress.getLocalHost();
        			String host_name = ledirezzo.getHostName();
        			logger.debug("Local host name: "+host_name);
        		}
        		catch(Exception uhe){
        			throw new CapiException("Error getting Local Host name", 91000);
        		}
        	}
        }

        if (basicAuthUser != null && basicAuthUser.length() > 0) {
        	logger.debug("Basic authentication requested for user " + basicAuthUser);
        	basicAuthenticationData = new URLCredentials(basicAuthUser, basicAuthPassword, null, null);
        	logger.debug("Basic authentication activated.");
        }

        // set the timeOut
        if (postTimeOut != 0){
        	config.setConnectionTimeOut(""+postTimeOut);
        }

        UrlReturn result = null;
        RequestData rd = null;
        
        if(getAccept!=null){
        	rd = new RequestData();
        	rd.setAcceptHeader(getAccept);
        }
        // The Content-Type of the answer, checked against getContentCheck when that is set.
        String contentType = "";
        // Up to three attempts, 100 ms apart; e.g. three failures cost about 300 ms of sleeping.
        int maxAttempt = 3;
        int i=0;
        for(;i<maxAttempt;i++){    	
        	result = urlClient.downloadUrl(getURL, rd , basicAuthenticationData);
        	if(result != null && result.getStatus().equals("OK")){
        		break;
        	}else{
        		// wait before retrying
        		try {
					// An interrupt during the pause is swallowed and the next attempt follows at
					// once.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
        	}
        }    
        
        if(result == null || !result.getStatus().equals("OK")){
        	// The loop only exits early on "OK", so after a failed result i always equals
        	// maxAttempt and the 91007 branch is not reached.
        	if(i==maxAttempt){
				// A routed-through-proxy host gives 91008; otherwise 91004.
				if(hasProxy()){
	            	  if(shouldUseProxy(getURL)){
	            		  throw new CapiException("Unaspected proxy error during HTTP GET", 91008);
	            	  }
				}
	    		throw new CapiException("File not found",
	    				                91004);
            }else 
            	throw new CapiException("HTTP GET error: " + result.getStatus(),
    				                91007);
        }else if( getContentCheck != null )
        {
        	contentType = result.getContentType();
        	if (!contentType.trim().endsWith(getContentCheck.trim())) {
        		logger.debug("Content-type: " + contentType + " different from " + getContentCheck);
        		throw new CapiException("HTTP ContentTypeMismatch",
        				91007);
        	}
        }

        logger.debug("Getting response body...");

        byte[] ris = result.getData();

        logger.debug("Terminated doGet from URL: " +getURL);

        if(savePath!=null){
        	logger.debug("saving to:"+savePath);
        	Util.saveToFile(ris, savePath);
        }

        return ris;
    }
    
    /**
     * Let's do a post over HTTP, it's safer to do a post over HTTPS.
     * @param getURL
     * @param contentType the file posting Content-Type
     * @param postFileStream the file InputStream
     * @param savePath Optional, might be null. If set, the reply is saved to this file before it's returned.
     * @return the reply body.
     * @throws CapiException
     */
    public byte [] doPost(String getURL, String contentType, InputStream postFileStream, String savePath) throws CapiException {
    	URLCredentials basicAuthenticationData = null;

    	RequestData postData = new RequestData();

    	// Unlike doGet, a null URL is not checked first and fails here with a
    	// NullPointerException.
    	if(!getURL.toUpperCase().startsWith("HTTP")){
    		throw new CapiException("Invalid URL", 1002);
    	}

    	try { 
    		// The whole stream is read into memory before sending; a null stream sends no body.
    		if(postFileStream!=null)postData.setPostdata(Streams.readAll(postFileStream));
    		postData.setContentType(contentType);
    		logger.debug("doPOST to URL Http:" + getURL);

    		if (hasProxy()) {
    			//proxy come preferenza globale, è testato ad ogni chiamata
    			if(shouldUseProxy(getURL)){
    				logger.debug("Passing through proxy: " + config.getProxy() + ":" + config.getProxyPort());
    				if (config.getUserProxy()!= null && config.getUserProxy().length()>0 ) {
    					logger.debug("proxyuser defined ...");
    					if(proxyAuthOnlyBasic){
    						logger.debug("onlyBasicAuthentProxy is TRUE ...");
    						config.setPreferBasic(true);
    					}
    				}       	
    				// begin to diagnose HTTP proxy
    				try{
    					InetAddress ledirezzo=InetAddress.getLocalHost();
    					String host_name_temp = ledirezzo.getHostName();
    					logger.debug("Local host name: "+host_name_temp);
    				}
    				catch(Exception uhe)
    				{
    					throw new CapiException("Error getting Local Host name", 91000);
    				}
    			}
    		}

    		if (basicAuthUser != null && basicAuthUser.length() > 0) {
    			logger.debug("Basic authentication requested for user " + basicAuthUser);
    			basicAuthenticationData = new URLCredentials(basicAuthUser, basicAuthPassword, null, null);
    			logger.debug("Basic authentication activated.");
    		}

			// set the timeOut
			if (postTimeOut != 0){
				config.setConnectionTimeOut(""+postTimeOut);
			}

			if(postAccept!=null){
				postData.setAcceptHeader(postAccept);
			}
			
			if(requestType != null){
				postData.setType(requestType);
			}
			
			// A single attempt; POST is not retried like GET.
			UrlReturn result = urlClient.downloadUrl(getURL, postData, basicAuthenticationData);

			logger.debug("Response status code: " + (result != null ? result.getStatus() : null));
			logger.debug("Response status message: " + (result != null ? result.getStatusMessage() : null));
			
			if(result == null || !result.getStatus().equals("OK")){

				logger.debug("Unexpected failure: " + (result != null ? result.getStatus() : null));
				throw new CapiException("HTTP Post failure: " + (result != null ? result.getStatus() : null),
						91007);
			}

			byte[] ris = result.getData();

			logger.debug("Terminated doPost to URL Http:" + getURL);
			if(savePath!=null){
				logger.debug("saving to:"+savePath);

				Util.saveToFile(ris, savePath);
			}

			// The stream is closed only on success; on any exception it stays open for the caller.
			try{
				postFileStream.close();
			}catch(Exception x){
				logger.debug("Failed closing postFileStream");
			}

			return ris;
    	} catch (ConnectException ce) {
    		if(hasProxy()){
    			if(shouldUseProxy(getURL)){
    				throw new CapiException("FailedConnect during HTTP POST through proxy", 91002);
    			}else{
    				throw new CapiException("FailedConnect during HTTP POST", 91002);
    			}
    		}else{
    			throw new CapiException("FailedConnect during HTTP POST", 91002);
    		}
    	} catch (SSLPeerUnverifiedException pueE) {
    		throw new CapiException("Server not authenticated", 92001);
    	} catch (SSLProtocolException pE) {
    		throw new CapiException("HTTPS SSL Protocol error", 92002);
    	} catch (SSLHandshakeException she) {
    		throw new CapiException("HTTPS Handshake error", 92000);
    	} catch (SSLKeyException ske) {
    		throw new CapiException("HTTPS Key error", 92003);
    	} catch (IOException ioe) {
    		throw new CapiException("FailedIO during HTTP POST " + ioe.getMessage(), 91003);
    	} catch (java.lang.NullPointerException npe) {
    		throw new CapiException("HttpsClient socket not trusted", 91007);
    	} catch (java.lang.IllegalArgumentException iae) {
    		throw new CapiException("HTTP Post: invalid address", 91007);
    	} catch (CapiException cmde) {
    		throw cmde;
    	}catch (Exception e) {
    		throw new CapiException( e.getMessage(), 91007);
    	}

    }
    
    /**
     * Returns "host:port" of the first system proxy of type pt for a plain http URL, or null when
     * none is found or lookup fails.
     */
    public static String getSystemProxy(Proxy.Type pt) {

    	logger.debug("[getSystemProxy] begin ... ");
    	
    	try{
	        ProxySearch proxySearch = new ProxySearch();
	
	        PlatformUtil.Platform currentPlatform = PlatformUtil.getCurrentPlattform();
	
	        // Strategies are tried in order added; OS_DEFAULT is always the last fallback.
	        if (currentPlatform == PlatformUtil.Platform.WIN) {
	
	            proxySearch.addStrategy(ProxySearch.Strategy.IE);
	            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);			
	            proxySearch.addStrategy(ProxySearch.Strategy.JAVA);	
	
	        } else if (currentPlatform == PlatformUtil.Platform.LINUX) {		
	
	            proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
	            proxySearch.addStrategy(ProxySearch.Strategy.KDE);
	            proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);	
	        }		
	        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
	
	
	            ProxySelector myProxySelector   = proxySearch.getProxySelector();
	            List<Proxy> proxyList = myProxySelector.select (new URL("http://www.yahoo.com/").toURI());
	
	            if (proxyList == null) {
	                logger.debug("[getSystemProxy] No Proxy");
	            } else {
	                for(Proxy proxy : proxyList){
	                	
	                	logger.debug("[getSystemProxy] proxy type : " + proxy.type());
	                	
	                	// DIRECT entries and other proxy types are skipped rather than ending the
	                	// search.
	                	if(proxy.type().equals(Proxy.Type.DIRECT)){
	                		logger.debug("[getSystemProxy] DIRECT Proxy");
	                		continue;
	                	}else if (!proxy.type().equals(pt)) {
	                		logger.debug("[getSystemProxy] No Proxy " + pt.toString());
	                		continue;
	                	}
		                
		                InetSocketAddress addr = (InetSocketAddress) proxy.address();
		                
		                if (addr == null) {
		                	logger.debug("[getSystemProxy] No Proxy");
		                }else {
		                	logger.debug("[getSystemProxy] proxy hostname : " + addr.getHostName());
		                	logger.debug("[getSystemProxy] proxy port : " + addr.getPort());
		                	return addr.getHostName()+":"+addr.getPort();
		                }
	                }
	            }
    	}catch(Exception e){ 
    		logger.debug(e.getMessage(), e);           
        }
    	
    	return null;
    }
    
    /**
     * 
     * @param noProxyParamString: List of non proxy hosts separated by semicolon (;).
     * @return non proxy hosts array, if noProxyParamString is null or an error occurs will return a zero length array.
     */
    private static String[] splitProxyNoHosts(String noProxyParamString) {

		String[] noProxyList = null;

		if(noProxyParamString == null)
			return new String[0];

		try {

			StringTokenizer st = new StringTokenizer(noProxyParamString, ";");

			noProxyList = new String[st.countTokens()];

			int i = 0;
			while (st.hasMoreTokens()) {

				noProxyList[i] = st.nextToken().trim();
				i++;
			}

			return noProxyList;
		} catch (Exception e) {

			logger.debug(e.getMessage(), e);
			return new String[0];
		}

	}
    
    /**
     * Matching is exact, case-insensitive host equality; no wildcards or suffixes. Any parse error
     * means the proxy is used.
     */
    private boolean shouldUseProxy(String url){
    	
    	try{
    		if(config.getProxynohosts() == null)
    			return true;
    		
    		logger.debug("isProxyHost URL: " + url);

            URI uri = new URI(url);
            
            String host = uri.getHost();
            
            logger.debug("URL host:" + host);
            
            for(int i=0;i<config.getProxynohosts().length;i++){
	    		if(host.equalsIgnoreCase(config.getProxynohosts()[i])){
	    			logger.debug("nonProxyHost:" + host);
	    			return false;
	    		}
    		}
    		
    		return true;
    	}catch(Exception e){
    		logger.debug(e.getMessage(), e);
    		return true;
    	}
    }
    
    /**
     * Affects only instances created afterwards; existing ones keep their config.
     */
    public static void setDefaultConfig(NetworkConfig config){
    	defaultConfig = config;
    }
    
    /**
     * Checks if there is any possible surrounding proxy configuration.
     * If it finds something it returns true, false in any other case
     * @return
     */
    public boolean hasProxy(){
    	if(config != null){//some instance has been configured 
    		if(config.getProxy() != null && !config.getProxy().isEmpty())
    			 return true;
    		else return false;
    	}else{//no instance configuration detected, let's go with defaults
    		// Reached only when config is null; assumes defaultConfig and its proxy are non-null.
    		if(!defaultConfig.getProxy().isEmpty())
    			return true;
    		else return false;
    	}
    }
    
    /**
     * Returns the internal configured instance of NetworkConfig
     * @return
     */
    public NetworkConfig getConfig(){
    	if(config != null){//some instance has been configured 
    		 return config;
    	}else{//no instance configuration detected, let's go with defaults
    		 return defaultConfig;
    	}
    }
    
}
