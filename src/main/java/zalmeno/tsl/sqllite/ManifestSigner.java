/*
 * Signs a byte stream through the calls init, then update, then sign.
 */
package zalmeno.tsl.sqllite;

import it.sellatec.ellips.capi.core.Certificate;

public interface ManifestSigner {
    Certificate getSigner();

    void init();

    void update(byte[] data);

    byte[] sign();
}
