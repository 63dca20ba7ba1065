/*
 * Collects what was gathered when checking a signature at a given level: the signer and
 * timestamp-authority certificates, their revocation statuses, the certificate chain, the OCSP
 * responses and CRLs used, and the date of the check. Every field is set from outside through
 * plain setters, and no method derives or checks one field from another, so keeping them
 * consistent is up to the caller.
 */
package zalmeno.validator.bean;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class LevelValidation {
    /**
     * The level defaults to BES until a caller raises it. All other references start null, so
     * readers must handle a null chain, status or list before iterating.
     */
    protected SignatureLevel level = SignatureLevel.BES;
    protected CertStatusValidation signerStatus = null;
    protected CertStatusValidation tsaSignerStatus = null;
    protected Certificate signerCertificate = null;
    protected Certificate tsaCertificate = null;
    protected LinkedList<Certificate> chain = null;
    protected LinkedList<BasicOCSPResp> ocsps = null;
    protected LinkedList<RefCRL> crls = null;
    /**
     * Left null by the constructor; it does not default to the current time.
     */
    protected Date verificationDate;
    
    public LevelValidation() {
    }

    public SignatureLevel getLevel() {
        return this.level;
    }

    public void setLevel(SignatureLevel level) {
        this.level = level;
    }

    public CertStatusValidation getSignerStatus() {
        return this.signerStatus;
    }

    public void setSignerStatus(CertStatusValidation signerStatus) {
        this.signerStatus = signerStatus;
    }

    public CertStatusValidation getTsaSignerStatus() {
        return this.tsaSignerStatus;
    }

    public void setTsaSignerStatus(CertStatusValidation tsaSignerStatus) {
        this.tsaSignerStatus = tsaSignerStatus;
    }

    public Certificate getSignerCertificate() {
        return this.signerCertificate;
    }

    public void setSignerCertificate(Certificate signerCertificate) {
        this.signerCertificate = signerCertificate;
    }

    public Certificate getTsaCertificate() {
        return this.tsaCertificate;
    }

    public void setTsaCertificate(Certificate tsaCertificate) {
        this.tsaCertificate = tsaCertificate;
    }

    public LinkedList<Certificate> getChain() {
        return this.chain;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are shared.
     */
    public void setChain(LinkedList<Certificate> chain) {
        this.chain = chain;
    }

    public LinkedList<BasicOCSPResp> getOcsps() {
        return this.ocsps;
    }

    /**
     * Keeps the given list by reference, as setChain does.
     */
    public void setOcsps(LinkedList<BasicOCSPResp> ocsps) {
        this.ocsps = ocsps;
    }

    public LinkedList<RefCRL> getCrls() {
        return this.crls;
    }

    /**
     * Keeps the given list by reference, as setChain does.
     */
    public void setCrls(LinkedList<RefCRL> crls) {
        this.crls = crls;
    }

    public Date getVerificationDate() {
        return this.verificationDate;
    }

    public void setVerificationDate(Date verificationDate) {
        this.verificationDate = verificationDate;
    }
}
