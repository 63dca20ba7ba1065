package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * Token manager interface used to get tokens and an ad-hoc provider, in order to make some operations.
 * 
 *
 */
public interface TokenManager {
	
 	/**
 	 * Initialize the token with the given ID
 	 * @param tokenId The ID of the token to initialize
 	 * @return The initialized token
 	 */
 	public TokenSpi initToken(String tokenId);
  
 	/**
 	 * 
 	 * @param alias The name used as alias
 	 * @return The token containing the credential
 	 */
 	public TokenSpi retrieveTokenByAlias(String alias);
 	
 	/**
 	 * 
 	 * @param key The {@link PrivateKey} for which appropriate provider is desired
 	 * @return Ad-hoc provider containing right needed services
 	 */
 	public Provider retrieveProviderForKey(PrivateKey key);
  
}
