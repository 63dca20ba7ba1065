package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.ExternalServerToken;
import it.sellatec.ellips.capi.provider.PKCS11Token;
import it.sellatec.ellips.capi.provider.SoftToken;
import it.sellatec.ellips.capi.provider.Token;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * Token manager for the token types shipped with the library: software tokens
 * ({@link TokenConstants#TOKEN_SOFT}), external server tokens ({@link TokenConstants#TOKEN_EXT}) and
 * PKCS#11 tokens ({@link TokenConstants#TOKEN_PKCS11}).
 * Registered in META-INF/services for {@link TokenHelper}.
 */
public class DefaultTokenManager implements TokenManager {

	/**
	 * @return a new, not yet initialized token of the given type, or null for other types
	 */
	@Override
	public TokenSpi initToken(String tokenId) {
		// Each call builds a new instance. Ids match exactly and case-sensitively, and a null id
		// gives null.
		if (TokenConstants.TOKEN_SOFT.equals(tokenId)) {
			return new SoftToken();
		}
		if (TokenConstants.TOKEN_PKCS11.equals(tokenId)) {
			return new PKCS11Token();
		}
		// TOKEN_RS ids are also served by an external server token.
		if (TokenConstants.TOKEN_EXT.equals(tokenId) || ExternalServerToken.TOKEN_RS.equals(tokenId)) {
			return new ExternalServerToken();
		}
		return null;
	}

	/**
	 * @return the initialized token holding the alias, or null
	 */
	@Override
	public TokenSpi retrieveTokenByAlias(String alias) {
		try {
			// A lookup that throws CapiException is reported as null, the same as an alias no
			// token holds.
			return Token.getTokenSpi(alias);
		} catch (CapiException e) {
			return null;
		}
	}

	/**
	 * @return the Sellatec provider for keys held by a software, external server or PKCS#11 token,
	 *         otherwise null
	 */
	@Override
	public Provider retrieveProviderForKey(PrivateKey key) {
		// Keys of other classes, and keys held by other token types, get null.
		if (key instanceof Sellatec_PrivateKey) {
			TokenSpi tk = ((Sellatec_PrivateKey) key).getCryptoDev();
			if (tk instanceof SoftToken || tk instanceof ExternalServerToken || tk instanceof PKCS11Token) {
				return ProvUtils.sellatecProvider;
			}
		}
		return null;
	}
}
