/*
 * Signs manifest data with a private key taken from a token's keystore, using the provider's RSA
 * SHA-256 signature. The constructor loads the keystore and picks up a key and its certificate.
 * Then init creates a signature bound to that key, update feeds it data, and sign finishes it.
 * Checked signature errors are rethrown as CapiError, so the ManifestSigner methods declare no
 * checked exceptions.
 */
package zalmeno.tsl.sqllite;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.SellatecKeyStoreParameters;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Enumeration;

public class TokenManifestSigner implements ManifestSigner {
    private KeyStore keystore;
    /**
     * Set by init; update and sign rely on it, so init must be called before either.
     */
    Signature sigActa;
    PrivateKey key;
    Certificate cert;

    public TokenManifestSigner(TokenSpi token, String pass) throws CapiException {
        try {
            this.keystore = KeyStore.getInstance("SellatecKeyStore", ProvUtils.sellatecProvider);
            SellatecKeyStoreParameters kp = new SellatecKeyStoreParameters(token);
            keystore.load(kp);
            Enumeration<String> aliases = keystore.aliases();

            // Every alias is scanned, and each key entry overwrites both key and cert. After the
            // loop they hold the last key entry found, always as a matching pair.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keystore.isKeyEntry(alias)) {
                    key = (PrivateKey) keystore.getKey(alias, pass.toCharArray());
                    cert = new Certificate(keystore.getCertificate(alias).getEncoded());

                }
            }
            // A token with no key entries leaves key null and is rejected here; the catch below
            // then rewraps this exception.
            if (key == null) {
                throw new CapiException("No key Avaiable", 1003);

            }
        } catch (Exception e) {
            // Any failure, including a wrong password or the missing-key case above, surfaces as
            // one CapiException with the cause attached.
            throw new CapiException("Unable to use Token", 1003, e);

        }
    }

    @Override
    public Certificate getSigner() {
        return cert;
    }

    @Override
    public void init() {
        try {
            this.sigActa = Signature.getInstance("SHA256WithRSAEncryption", ProvUtils.sellatecProvider);
            this.sigActa.initSign(key);

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new CapiError("Capi Signature Error", 1003);

        }
    }

    @Override
    public void update(byte[] data) {
        try {
            this.sigActa.update(data);

        } catch (SignatureException e) {
            throw new CapiError("Capi Signature Error", 1003);

        }
    }

    @Override
    public byte[] sign() {
        try {
           return  this.sigActa.sign();

        } catch (SignatureException e) {
            throw new CapiError("Capi Signature Error", 1003);
        }
    }

}
