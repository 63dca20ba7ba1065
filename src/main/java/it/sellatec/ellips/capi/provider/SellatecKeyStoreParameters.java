/*
 * Wraps one TokenSpi, fixed at construction and returned by getTk; getProtectionParameter returns
 * a new, empty anonymous ProtectionParameter on each call, so no password travels with it.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.TokenSpi;

import java.security.KeyStore;

/**
 * Passes the token to SellatecKeyStore.engineLoad.
 */
public class SellatecKeyStoreParameters implements KeyStore.LoadStoreParameter {
    
    private TokenSpi tokenSpi;
    
    public SellatecKeyStoreParameters(TokenSpi tk) {
        tokenSpi = tk;
    }
    
    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        KeyStore.ProtectionParameter p = new KeyStore.ProtectionParameter() {} ;
        return p;
    }
    
    /**
     * @return the tk
     */
    public TokenSpi getTk() {
        return tokenSpi;
    }
    
}
