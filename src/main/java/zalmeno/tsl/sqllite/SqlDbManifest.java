/*
 * Holds named file contents plus the signer certificate, the signature and the signing time, and
 * converts to and from JSON with one shared Jackson mapper. The sign method feeds each entry name
 * and its content, then the signer's DER certificate, to a ManifestSigner and stores the result.
 * Validators recompute the same stream to check it.
 */
package zalmeno.tsl.sqllite;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class SqlDbManifest {
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Keys are file names, so adding the same name twice replaces the earlier content.
     */
    private final HashMap<String, byte[]> entries = new HashMap<>();
    private byte[] signer = null;
    private byte[] signature = null;
    private Date signingTime;

    public static SqlDbManifest fromData(byte[] data) throws IOException {
        return OBJECT_MAPPER.readValue(data, SqlDbManifest.class);
    }

    public static byte[] toData(SqlDbManifest manifest) throws IOException {
        return OBJECT_MAPPER.writeValueAsBytes(manifest);
    }

    public final HashMap<String, byte[]> getEntries() {
        return entries;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void addEntry(String filename, byte[] data) {
        this.entries.put(filename, data);
    }

    public byte[] getSigner() {
        return signer;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    /**
     * Sign a manifest with the given signer
     */

    public void sign(ManifestSigner signer) throws CapiException {

        // The init call must come first so that the signer starts a fresh signature before any
        // update.
        signer.init();

        for (String filename : this.entries.keySet()) {
            signer.update(filename.getBytes());
            signer.update(this.entries.get(filename));
        }

        // The signer certificate is both stored and fed into the signature, so replacing the
        // embedded certificate makes verification fail.
        this.signer = signer.getSigner()
                            .getDerEncoded();
        signer.update(this.signer);
        this.signature = signer.sign();
        // Set only after signing completes; a manifest that was never signed keeps a null time.
        this.signingTime = new Date();
    }
}
