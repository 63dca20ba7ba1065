/*
 * Verifies a manifest in two stages. It first vets the embedded signer certificate: a chain in the
 * supplied database, electronic-seal usage and a fixed subject organization. It then checks an RSA
 * SHA-256 signature over the same byte stream that SqlDbManifest.sign produces. Signer failures
 * throw CapiException, while a mismatching signature returns false.
 */
package zalmeno.tsl.sqllite;

import zalmeno.tsl.CertChain;
import zalmeno.tsl.CertDb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This CLASS will be used to verify the signature within the manifest file
 */
public class DefaultManifestSignatureValidator implements ManifestValidator {
    private final CertDb db;

    public DefaultManifestSignatureValidator(CertDb db) {
        this.db = db;
    }

    @Override
    public boolean verify(SqlDbManifest manifest) throws CapiException {


        byte[] encoded_signer = manifest.getSigner();
        Certificate certificate = new Certificate(encoded_signer);

        // Each signer check throws rather than returning false, so a false result from verify can
        // only come from the final signature comparison.
        if (!isValidSigner(certificate))
            throw new CapiException("Invalid Signer: Error verifying certificate chain", 50010);

        if (!certificate.isElectronicSeal())
            throw new CapiException("Invalid Signer: Certificate is not valid for electronic seal", 50010);


        String[] organizations = certificate.getSubjectOrganization();
        // Only the first organization value is compared, and a null or empty array is rejected
        // before it is indexed.
        if (organizations == null || organizations.length == 0 || !"Aruba PEC S.p.A.".equals(organizations[0])) {
            throw new CapiException("Invalid Signer: Organization not recognized", 50010);
        }

        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate.getPublicKey());

            // Feeds each entry's name bytes and then its content, and after all entries the DER
            // signer, mirroring SqlDbManifest.sign. For example, entry "a" with content {1} feeds
            // "a", then {1}, then the certificate. Changing this order on only one side makes
            // every signature check fail.
            for (String entry_name : manifest.getEntries()
                                             .keySet()) {
                verifier.update(entry_name.getBytes());
                verifier.update(manifest.getEntries()
                                        .get(entry_name));
            }
            verifier.update(encoded_signer);


            return verifier.verify(manifest.getSignature());
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e) {
            throw new CapiException("Invalid Signature", 3010, e);
        }
    }

    @Override
    public boolean isValidSigner(Certificate certificate) {
        // The signer counts as valid when the database builds a chain for it and that chain
        // reports overAllOk.
        CertChain chain = this.db.retrieveCertificateChain(certificate);
        return chain.overAllOk();
    }
};
