/*
 * Holds the outcome of one certificate revocation check: the kind of check done, whether the
 * certificate was found revoked, when and with which reason code, and the CRL or OCSP response
 * behind the answer. It is a plain mutable bean, and no method checks one field against another.
 */
package zalmeno.validator.bean;

import zalmeno.validator.constants.StatusValidation;

import java.util.Date;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class CertStatusValidation {
    private StatusValidation validationType;
    private boolean revoked;
    private Date revocationDate;
    private int reasonCode;
    private RefCRL crl;
    private BasicOCSPResp ocsp = null;

    /**
     * Starts in the unchecked state: type NONE, not revoked, reason code 0, and no date, CRL or
     * OCSP response. Callers must set the revoked flag and its date together, because no setter
     * keeps them in step.
     */
    public CertStatusValidation() {
        validationType = StatusValidation.NONE;
        revoked = false;
        revocationDate = null;
        reasonCode = 0;
        crl = null;
        ocsp = null;
    }

    public StatusValidation getValidationType() {
        return this.validationType;
    }

    public void setValidationType(StatusValidation validationType) {
        this.validationType = validationType;
    }

    public boolean isRevoked() {
        return this.revoked;
    }

    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    public Date getRevocationDate() {
        return this.revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public int getReasonCode() {
        return this.reasonCode;
    }

    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public RefCRL getCrl() {
        return this.crl;
    }

    public void setCrl(RefCRL crl) {
        this.crl = crl;
    }

    public BasicOCSPResp getOcsp() {
        return this.ocsp;
    }

    public void setOcsp(BasicOCSPResp ocsp) {
        this.ocsp = ocsp;
    }
}
