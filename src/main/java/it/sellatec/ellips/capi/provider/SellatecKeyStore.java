/*
 * Exposes a token's certificates and private keys as a read-only JCA KeyStore. engineLoad must run
 * first and accepts only SellatecKeyStoreParameters. It opens a public session if none is open,
 * lists the token's objects, parses each one's certificate into certStore and closes any session
 * it opened. Alias, size and certificate queries then read certStore only, while key queries go to
 * the token each time and need a session the caller has opened. Writing, deleting, stream load and
 * store, and creation dates throw UnsupportedOperationException.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class SellatecKeyStore extends KeyStoreSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Set by engineLoad; the key methods dereference it, so they need a prior load.
     */
    private SellatecKeyStoreParameters parameters = null;
    private CertificateFactory x509 = null;
    /**
     * Maps alias to certificate and is filled by engineLoad; only aliases whose certificate
     * decoded and parsed are present.
     */
    private Hashtable<String, X509Certificate> certStore = new Hashtable<String, X509Certificate>();

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {


        Key p = null;

        // The password is ignored. A closed session and a token error both end in
        // UnrecoverableKeyException, and engineLoad closes any session it opened itself, so the
        // caller must keep one open.
        try {
            if (!parameters.getTk().isSessionOpen()) {
                throw new UnrecoverableKeyException("Errore recupero chiave --> session not open");
            } else {
                p = parameters.getTk().getPrivateKey(alias);
            }
        } catch (CapiException ce) {
            logger.error("Errore recupero chiave", ce);
            throw new UnrecoverableKeyException("Errore recupero chiave");
        }

        return p;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // Always a one-element array; the element is null when the alias has no certificate, and a
        // null alias throws from Hashtable.get.
        Certificate cl[] = new Certificate[1];
        cl[0] = certStore.get(alias);
        return cl;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate c = certStore.get(alias);
        return c;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Enumeration<String> engineAliases() {
        Enumeration<String> e = null;
        // Lists only certificate aliases, so a key without a parsable certificate is not
        // enumerated; engineContainsAlias and engineSize use the same set.
        e = this.certStore.keys();
        return e;
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        boolean aliasPresent = false;
        if (this.certStore.get(alias) != null) {
            aliasPresent = true;
        }
        return aliasPresent;
    }

    @Override
    public int engineSize() {
        return this.certStore.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        boolean result = false;
        try {
            // Unlike engineGetKey, a closed session or a token error yields false instead of an
            // exception.
            if (this.parameters.getTk().isSessionOpen()) {
                Key key = this.parameters.getTk().getPrivateKey(alias);
                result = (key != null);
            }
        } catch (CapiException ex) {
            logger.error("Unable to retrieve key info", ex);
        }
        return result;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        boolean result = (this.certStore.get(alias) != null);
        return result;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        String s = null;
        // Linear scan; if the same certificate sits under two aliases, which one is returned
        // depends on Hashtable order. No match gives null.
        for (String alias : this.certStore.keySet()) {
            Certificate cert = this.certStore.get(alias);
            if (cert.equals(certificate)) {
                s = alias;
                break;
            }
        }
        return s;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter lsp) throws IOException, NoSuchAlgorithmException, CertificateException {
        boolean openSession = false;
        // A new X.509 factory is made on each load; certStore is not cleared, so a second load
        // adds to or replaces entries from the first.
        x509 = java.security.cert.CertificateFactory.getInstance("X.509");
        if (lsp instanceof SellatecKeyStoreParameters) {
            parameters = (SellatecKeyStoreParameters) lsp;
            try {
                if (!parameters.getTk().isSessionOpen()) {
                    // Apro la sessione se non esiste
                    openSession = true;
                    this.parameters.getTk().openPublicSession();
                }
                // Object class to list depends on the token implementation
                int itemClass = 18;
                // Token classes whose names end in PKCS11Token or SoftToken are asked for object
                // class 4, and all others for 18; the value goes to listObjects as a byte.
                if (parameters.getTk().getClass().getName().endsWith("PKCS11Token") || parameters.getTk().getClass().getName().endsWith("SoftToken")) {
                    itemClass = 4;
                }
                String list[] = parameters.getTk().listObjects(null, (byte) itemClass);
                for (String alias : list) {
                    try {
                        // The token returns the certificate as Base64 text, which is decoded and
                        // parsed as X.509.
                        String certString = this.parameters.getTk().getCert(alias);
                        ByteArrayInputStream byteStream =
                                new ByteArrayInputStream(Base64.decode(certString));
                        X509Certificate certObj = (X509Certificate) x509.generateCertificate(byteStream);
                        byteStream.close();
                        certStore.put(alias, certObj);
                    } catch (Exception e) {
                        logger.warn("Alias " + alias + " has not valid certificate!");
                    }
                }
                if (openSession) {
                    // Se ho aperto la sessione la chiudo
                    this.parameters.getTk().closeSession();
                }
            } catch (CapiException ce) {
                logger.error("unable to initialize the token: " + ce.getMessage());
                throw new IOException(ce.getMessage());
            }

        } else {
            // Any LoadStoreParameter other than SellatecKeyStoreParameters is rejected.
            throw new NoSuchAlgorithmException("Invalid Parameters");
        }
    }

}
