/*
 * Holds two shared provider instances and finds, through ServiceLoader, the TokenManager
 * implementations that can supply a provider for a key or a token for an alias. Each lookup builds
 * a fresh loader and returns the first non-null answer in the loader's iteration order.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecProvider;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

public class ProvUtils {
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Created when the class loads and not registered with Security here.
	 */
	public final static Provider bcProvider = new BouncyCastleProvider();
	public final static Provider sellatecProvider= new SellatecProvider();

	public final static void removeProvider(String providerName) {
		// Keeps removing until lookup by name returns null; an unregistered name does nothing.
		while(Security.getProvider(providerName) !=null){
			logger.debug("removingProvider name=" + providerName);
			Security.removeProvider(providerName);
		}
	}

	public static Provider retrieveBestProviderForKey(PrivateKey key) { 

		ServiceLoader<TokenManager> loader = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
		for (Iterator iterator = loader.iterator(); iterator.hasNext();) {
			TokenManager tokenManager = (TokenManager) iterator.next();
			Provider provider = tokenManager.retrieveProviderForKey(key);
			if(provider != null) {
				return provider;
			}
		}
		// Returned when no manager claims the key, including when no TokenManager is found at all.
		return bcProvider; 
	}

	public static TokenSpi retrieveTokenByAlias(String alias) {
		ServiceLoader<TokenManager> loader = ServiceLoader.load(TokenManager.class, TokenManager.class.getClassLoader());
		TokenSpi tk = null;
		for (Iterator<TokenManager> iterator = loader.iterator(); iterator.hasNext();) {
			TokenManager tokenManager = iterator.next();
			tk = tokenManager.retrieveTokenByAlias(alias);
			if(tk!=null) break;
		}
		// Null when no manager, or none found, knows the alias.
		return tk;


	}

}
