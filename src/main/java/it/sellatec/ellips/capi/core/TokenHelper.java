/*
 * Static entry point that finds a token through TokenManager implementations registered with
 * ServiceLoader, initializes its native library, and then forwards session, lookup and signing
 * calls to it. The class keeps no state besides the logger: callers hold the returned TokenSpi and
 * pass it back into each method. Most wrappers reject a null token with code 10003 before
 * delegating. listObjects, getObjectID and getCertificate also require isSessionOpen to be true
 * (10013), so a login or session open must come before them.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.slf4j.Logger;

public class TokenHelper {
		
	private static Logger 	logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Managers are asked in ServiceLoader order, and the first one that returns a non-null token
     * wins; later managers are never consulted. Any Throwable during the lookup, including one
     * thrown by a manager, ends the loop and is rethrown as CapiException 10010 carrying the
     * original message.
     */
    public static TokenSpi initToken(String iModule, String[] args) throws CapiException
    {
    	TokenSpi token = null;

    	try {
	        // Ask each registered token manager until one initializes the module
	        ServiceLoader<TokenManager>	sl = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
	        Iterator<TokenManager> implIterator = sl.iterator();
	        while (implIterator.hasNext() && token == null) {
	            TokenManager 				manager 		= implIterator.next();
	            token 						= manager.initToken(iModule);
	        }
    	} catch (Throwable e) {
    		throw new CapiException(e.getMessage(), 10010);
    	}
 
		// These checks only log. A null array or null elements still reach initializeLib
		// unchanged.
		if (args == null) logger.error("null arguments!");
		else {			
			if (args[0] == null) logger.error("first argument null!");
			else logger.info("first argument = " +  args[0]);
			if (args[1] == null) logger.error("second argument null!");
			else logger.info("second argument = " +  args[1]);
		}
	    
        // A null token here means every manager returned null for iModule, for example an unknown
        // module name, so the error message names the module.
        if(token != null) {
			token.initializeLib(args);
			return token;
		} else {
			throw new CapiException(iModule +" not initialized!", 10010);
		}
    }

    /**
     * Same lookup as the String[] overload, but initializeLib receives the TokenParameters object.
     * A null value is logged and passed on, and no fields are inspected.
     */
    public static TokenSpi initToken(String iModule, TokenParameters args) throws CapiException
    {
    	TokenSpi token = null;
    	
    	try {
    		// Ask each registered token manager until one initializes the module
 	        ServiceLoader<TokenManager>	sl = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
	        Iterator<TokenManager> implIterator = sl.iterator();
	        while (implIterator.hasNext() && token == null) {
	            TokenManager manager  	= implIterator.next();
	            token					= manager.initToken(iModule);
	        }        	
    	} catch (Throwable e) {
    		throw new CapiException(e.getMessage(), 10010);
    	}
   	 
		if (args == null) logger.error("null arguments!");
		    	    
        if(token != null) {
			token.initializeLib(args);
			return token;
		} else {
			throw new CapiException(iModule+" not initialized!", 10010);
		}
    }
    

    public static void destroy(TokenSpi token)
    {
    	// The lock is taken on the token itself, so a null token returns here before any lock
    	// is taken.
    	if (token == null) return;
    	// Two destroy calls on the same token, or any other code locking that token, run one after
    	// the other, so finalizeLib is never entered twice at once through this method.
    	synchronized(token) {
	    	logger.debug("destroy");
	    	long t1, t2;
	    	if (token != null) {
	    		// The millisecond timestamps before and after finalizeLib let the log show how
	    		// long finalizing the native library took.
	    		t1 = System.currentTimeMillis();
	    		logger.debug("finalize starting at TlastDestroyTM: " +t1+ " ms");
	    		token.finalizeLib();
	    		t2 = System.currentTimeMillis();
	    		logger.debug("finalize ok at TlastDestroyTM: " +t2+ " ms");
	    	}
    	}
    }
    
    public static void openPublicSession(TokenSpi token) throws CapiException
    {
    	logger.debug("openPublicSession");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	token.openPublicSession();
    	logger.debug("openPublicSession OK");
    }
    
    
    public static void logout(TokenSpi token) throws CapiException
    {
    	logger.debug("logout");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	token.closeSession();
    }
    
    public static String[] listObjects(TokenSpi token, String alias, byte type) throws CapiException
    {
    	logger.debug("listObjects");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	// isLogged repeats the null check and delegates to isSessionOpen. With a token but no open
    	// session, the call fails with 10013 rather than returning an empty list.
    	if(!isLogged(token)) throw new CapiException("Session not opened", 10013);
    	return token.listObjects(alias, type);
    }
    
    public static String getObjectID(TokenSpi token, String alias) throws CapiException
    {
    	logger.debug("getObjectType (alias= "+alias+")");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	if(alias == null) throw new CapiException("Null parameters", 1001);
    	if(!isLogged(token)) throw new CapiException("Session not opened", 10013);
    	return token.getObjectID(alias);
    }
    
    public static String getCertificate(TokenSpi token, String alias) throws CapiException
    {
    	logger.debug("getCertificate (alias= "+alias+")");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	if(alias == null) throw new CapiException("Null parameters", 1001);
    	if(!isLogged(token)) throw new CapiException("Session not opened", 10013);
    	return token.getCert(alias);
    }
    
    
    /**
     * A null token throws 10003 instead of returning false, so callers cannot use this method to
     * probe an uninitialized token.
     */
    public static boolean isLogged(TokenSpi token) throws CapiException
    {
    	logger.debug("isLogged");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	return token.isSessionOpen();
    }
    
    /**
     * This overload opens the session through openSessionAuthPath without a PIN. The overload
     * below instead passes the caller's PIN to openSession.
     */
    public static void login(TokenSpi token) throws CapiException
    {
    	logger.debug("login");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	token.openSessionAuthPath(false);
    	logger.debug("login OK");
    }
    
    public static void login(TokenSpi token, String pin) throws CapiException
    {
    	logger.debug("login");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	if(pin == null) 
    		throw new CapiException("Null parameters", 1001);
    	
    	token.openSession(false, pin);    	
    	logger.debug("login OK");
    }
    
    /**
     * An empty input array is rejected like a null one, with 1001. No session check is made here,
     * and the extra parameter passed to the token is always null.
     */
    public static byte[] doSign(TokenSpi token, byte[] pIn, String alias, int mechanism) throws CapiException
    {
    	logger.debug("login");
    	if(token == null) throw new CapiException("Token not initialized", 10003);
    	
    	if(pIn == null || pIn.length == 0) throw new CapiException("Null parameters", 1001);    		
    	if(alias == null) throw new CapiException("Null parameters", 1001);
    	   	
    	return token.doSign(pIn, alias, mechanism, null);
    }
    
    /**
     * The token comes from the key itself. Type 0 selects verifiedSignature and type 1 selects
     * xmlVerifiedSignature. Any other type, or a token that does not implement
     * VerifiedSignatureToken, ends in 1004.
     */
    public static byte[] doVerifiedSignature(Sellatec_PrivateKey iKey, byte[] iData, int type) throws CapiException
    {
    	logger.debug("login");

    	if(iKey == null && iKey instanceof Sellatec_PrivateKey) 
    		throw new CapiException("invalid not initialized", 10003);
    	
    	if(iData == null || iData.length == 0) throw new CapiException("Null parameters", 1001);    		
    	
    	TokenSpi token = iKey.getCryptoDev();
    	
    	if (token instanceof VerifiedSignatureToken) {
    		if (type == 0)
    			return ((VerifiedSignatureToken)token).verifiedSignature(iData, iKey.getAlias());
    		if (type == 1)
    			return ((VerifiedSignatureToken)token).xmlVerifiedSignature(iData, iKey.getAlias());
    		
    		throw new CapiException("Token non support verified signature interface", 1004);
    	} else throw new CapiException("Token non support verified signature interface", 1004);
    	
    }

    /**
     * Delegates straight to the token, without the null or session checks the other lookups
     * perform.
     */
    public static PrivateKey getPrivateKeyByAlias(TokenSpi token, String alias) throws CapiException {
    	return token.getPrivateKey(alias);
    }
}
