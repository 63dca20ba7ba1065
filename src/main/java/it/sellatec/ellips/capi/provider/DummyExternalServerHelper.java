/*
 * Default helper in which each of the nine operations throws CapiException 1004 with the same
 * message. An ExternalServerToken starts with this helper, so every remote operation fails until
 * another helper is installed.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * ExternalServerHelper implementa l'oggetto di default questo oggetto ritorna
 * tutte le methode lanciando delle CapiException
 */
public class DummyExternalServerHelper  extends ExternalServerHelper {

    @Override
    public void openSession(boolean writable, String pin) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public byte[] doSign(byte[] tbsData, String keyId, int usageKey, byte[] param) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public String[] listObjects(String usage, byte keyCat) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public void closeSession() throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public String getCert(String alias) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    /**
     * Probing the session state also throws instead of returning false, so callers cannot treat
     * this helper as just "closed".
     */
    @Override
    public boolean isSessionOpen() throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public PrivateKey getPrivateKey(String kid) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public boolean exist(String alias) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

    @Override
    public PublicKey getPublicKey(String kid) throws CapiException {
        throw new CapiException("DummyExternalServerHelper Not supported yet.", 1004);
    }

}
