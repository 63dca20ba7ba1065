package zalmeno.tsl.sqllite;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

/**
 * This interface is used to verify the signature of a manifest
 */
public interface ManifestValidator {
    /**
     * Returns the result of checking the signature, but may throw instead when the input is
     * invalid.
     */
    boolean verify(SqlDbManifest manifest) throws CapiException;

    /**
     * Check the validity of the certificate provided for the verification
     */
    boolean isValidSigner(Certificate certificate);

}
