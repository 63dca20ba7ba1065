/*
 * Refers to a certificate by its DER bytes and by an id that is the SHA-256 digest of those bytes,
 * keeping a parsed Certificate alongside. When only the bytes were set, through the no-argument
 * constructor and the setters, the parsed form is rebuilt lazily from them.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;

public class RefCertificate {
   private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private String id;
    private byte[] content;

    private Certificate capiCertificate;

    public RefCertificate() {
    }

    public RefCertificate(Certificate cert) throws CapiException, NoSuchAlgorithmException, IOException {
        this.content =  cert.getDerEncoded();
        // Fixes the id from the encoding, so two objects built from the same certificate compare
        // equal.
        this.id = Utils.calculateDigest(new ByteArrayInputStream(content), Constants.SHA256);
        this.capiCertificate = cert;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getContent() {
        return this.content;
    }

    /**
     * Replacing the bytes does not clear a certificate already parsed or set, and it does not
     * recompute the id.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }

    @JsonIgnore
    public Certificate getCapiCertificate() {
        // Parses once and caches the result. If parsing fails, the error is logged and null is
        // returned, and the next call tries again.
        if (this.capiCertificate == null && this.content != null)
            try {
                this.capiCertificate = new Certificate(this.content);
            } catch (CapiException e) { 
               logger.error("Certificato non parsabile.");
            } 
        return this.capiCertificate;
    }

    public void setCapiCertificate(Certificate capiCertificate) {
        this.capiCertificate = capiCertificate;
    }

    @JsonIgnore
    public boolean equals(Object obj) {
        if (obj instanceof RefCertificate) {
            RefCertificate _RefCert = (RefCertificate) obj;
            return _RefCert.getId().equals(this.getId());
        } 
           return false;
    }
}
