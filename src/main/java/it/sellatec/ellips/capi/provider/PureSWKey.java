/*
 * Holds a software private key in memory, taken from PIN-protected PKCS#8 bytes, generated through
 * TokenSpi, or wrapped as given. The key is decoded from the bytes on demand, and the bytes are
 * built from the key on demand, both using the pin held in AbstractSWKey. init must run before
 * doFinal, because doFinal uses the Cipher that init creates from the BC provider.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.constants.KeyAlgo;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.util.KeyUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PureSWKey extends AbstractSWKey {
    /**
     * Leaves both key and bytes unset, so getPrivateKeySpi and getPublicKey later try to decode
     * the inherited encoded field.
     */
    public PureSWKey(){
    }

    private PrivateKey privateKey = null;

    private Cipher cipher = null;

    public PureSWKey(String oaepLabel, String pin, byte[] encoded) {
        super(oaepLabel, pin, encoded);
        // Decodes eagerly, so a wrong PIN or bad bytes fail here as a RuntimeException.
        this.privateKey = loadPrivateKey();

    }

    public PureSWKey(String oaepLabel, KeyAlgo algo, String pin, int keySize) {
        // No encoded bytes exist yet; getEncoded builds them from the generated key on its first
        // call.
        super(oaepLabel, pin, null);
        try {
            KeyPair keyPair = TokenSpi.genSoftKeyPair(algo, keySize);
            this.privateKey = keyPair.getPrivate();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public PureSWKey(String oaepLabel, String pin, PrivateKey key) {
        super(oaepLabel, pin, null);
        this.privateKey = key;
    }

    @Override
    public void init(String oaepLabel, int keyUsage) {
        try {
            // oaepLabel serves as the Cipher transformation name and keyUsage as the Cipher mode,
            // keyed with the key from getPrivateKeySpi.
            this.cipher = Cipher.getInstance(oaepLabel, ProvUtils.bcProvider);
            this.cipher.init(keyUsage, getPrivateKeySpi());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] doFinal(byte[] dataToDecrypt, int signMode) {
        try {
            // signMode is ignored; the result depends only on how init set up the cipher.
            return this.cipher.doFinal(dataToDecrypt);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private PrivateKey loadPrivateKey() {
        try {
            PKCS8EncodedKeySpec keySpecPK = TokenSpi.fromPKCS8(this.encoded, this.pin);

            // Tries RSA first, and any failure retries the whole decode as EC. If EC also fails,
            // the RSA error is the one rethrown.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(keySpecPK);
        } catch (Exception e) {
            try {
                PKCS8EncodedKeySpec keySpecPK = TokenSpi.fromPKCS8(this.encoded, this.pin);

                KeyFactory kf = KeyFactory.getInstance("EC");
                return kf.generatePrivate(keySpecPK);
            } catch (Exception e2) {
                throw new RuntimeException(e);
            }

        }
    }

    @Override
    public PrivateKey getPrivateKeySpi() {
        if (this.privateKey == null) {
            this.privateKey = loadPrivateKey();
        }
        return this.privateKey;
    }

    /**
     * Rebuilt from the RSA CRT key, or for an EC key from its private value and curve.
     */
    @Override
    public PublicKey getPublicKey() {
        if (this.privateKey == null) {
            this.privateKey = loadPrivateKey();
        }
        // Any key that is not EC must be an RSA CRT key at this point, or the cast below throws
        // ClassCastException.
        if (this.privateKey instanceof ECPrivateKey) {
            try {
                return KeyUtils.rebuildPublicKeyFromPrivate(this.privateKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(((RSAPrivateCrtKey) this.privateKey)
                .getModulus(), ((RSAPrivateCrtKey) this.privateKey).getPublicExponent());

        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            return keyFact.generatePublic(publicKeySpec);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] getEncoded() {
        // Cached: once built or supplied, the bytes are never re-encoded here, so a later change
        // to pin only takes effect through getForcedEncoded.
        if (this.encoded == null && this.privateKey != null) {
            try {
                this.encoded = TokenSpi.toPKCS8(this.privateKey, this.pin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return this.encoded;
    }

    @Override
    public byte[] getForcedEncoded(String newPin) {
        // The new pin is stored even when no key is loaded; in that case the previously stored
        // bytes are returned unchanged.
        this.pin = newPin;
        if (this.privateKey != null) {
            try {
                this.encoded = TokenSpi.toPKCS8(this.privateKey, this.pin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return this.encoded;
    }

}
