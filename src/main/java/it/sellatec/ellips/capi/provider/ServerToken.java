package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * General wrapper for the Server.
 */
public abstract class ServerToken {

    /**
     * The alias this token works with.
     */
    protected String thealias = null;

    /**
     * Creates a new instance of ServerToken.
     *
     * @param param the alias param to be inserted
     * @exception CapiException if sometbhing go wrong
     */
    public ServerToken(String param) throws CapiException {
        // The alias is stored as given, with no null check. Subclasses read it through thealias.
        thealias = param;
    }

    /**
     * Returns the certificate.
     *
     * @return the certificate
     * @exception CapiException if sometbhing go wrong
     */
    public abstract String getCertificate() throws CapiException;

    /**
     * Acquires the RSA credentials.
     *
     * @param param1 the alias param
     * @exception CapiException if sometbhing go wrong
     */
    public abstract void getRSACred(String param1) throws CapiException;

    /**
     * Releases the RSA credentials.
     *
     * @exception CapiException if sometbhing go wrong
     */
    public abstract void releaseRSACred() throws CapiException;

    /**
     * Returns the RSA key certificate.
     *
     * @return the certificate bytes
     * @exception CapiException if sometbhing go wrong
     */
    public abstract byte[] getRSAKeyCert() throws CapiException;

    /**
     * Returns the public key.
     *
     * @return the public key
     * @exception CapiException if sometbhing go wrong
     */
    public abstract PublicKey getPublicKey() throws CapiException;

    /**
     * Returns the private key.
     *
     * @return the private key
     * @exception CapiException if sometbhing go wrong
     */
    public abstract PrivateKey getPrivateKey() throws CapiException;

    /**
     * Signs the given data.
     *
     * @param param1 the parameters for signing
     * @return the signature
     * @exception CapiException if sometbhing go wrong
     */
    public abstract byte[] doSign(byte[] param1) throws CapiException;

    /**
     * Prints the given text.
     *
     * @param param1 the parameters to print
     */
    public abstract void print(String param1);

    /**
     * Decrypts the given data.
     *
     * @param param1 the parameters for decryption
     * @return the decrypted data
     * @exception CapiException if sometbhing go wrong
     */
    public abstract byte[] doDecrypt(byte[] param1) throws CapiException;
}
