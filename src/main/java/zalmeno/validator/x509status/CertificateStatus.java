/*
 * Mutable holder for the outcome of checking one certificate's status. It records corruption,
 * validity, time validity, trust, revocation with date and reasons, CRL status text, the kind of
 * verification performed and CRL details in a CrlBean. applyToValidate pushes most of these values
 * onto a ValidatedCertificate and uses the verification type to decide whether the CRL details go
 * along. equals and hashCode cover every field, so two statuses match only when all fields agree.
 */
package zalmeno.validator.x509status;

import zalmeno.validator.bean.ValidatedCertificate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class CertificateStatus {

    private boolean corrupted;
    private boolean valid;
    private boolean timeValid;
    private boolean trusted;
    private boolean revoked;
    private boolean checkAnotherHelper;
    private Date revocationDate;
    private String revocationReason;
    private String invalidityReason;
    private String crlStatus;
    private String verificationType;
    private CrlBean crlBean;
    /**
     * transient excludes checkDate from Java serialization, so it comes back null after
     * deserialization; equals and hashCode still compare it.
     */
    private transient Date checkDate;

    /**
     * Starts as a negative result: every flag false, strings empty rather than null, dates null
     * and an empty CrlBean. Getters therefore return non-null strings until a setter stores null.
     */
    public CertificateStatus() {
        corrupted = false;
        valid = false;
        timeValid = false;
        trusted = false;
        revoked = false;
        checkAnotherHelper = false;
        revocationDate = null;
        revocationReason = "";
        invalidityReason = "";
        crlStatus = "";
        verificationType = "";
        crlBean = new CrlBean();
        checkDate = null;
    }

    public boolean getCertValid() {
        return valid;
    }

    public void setCertValid(boolean b) {
        valid = b;
    }

    public boolean getCertTrusted() {
        return trusted;
    }

    public void setCertTrusted(boolean b) {
        trusted = b;
    }

    public boolean getCertRevoked() {
        return revoked;
    }

    public void setCertRevoked(boolean b) {
        revoked = b;
    }

    public boolean getCertTimeValid() {
        return timeValid;
    }

    public void setCertTimeValid(boolean b) {
        timeValid = b;
    }

    public boolean getCertCorrupted() {
        return corrupted;
    }

    public void setCertCorrupted(boolean b) {
        corrupted = b;
    }

    public String getCrlStatus() {
        return crlStatus;
    }

    public void setCrlStatus(String s) {
        crlStatus = s;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date d) {
        revocationDate = d;
    }

    public String getRevocationReason() {
        return revocationReason;
    }

    public void setRevocationReason(String s) {
        revocationReason = s;
    }

    public String getInvalidityReason() {
        return invalidityReason;
    }

    public void setInvalidityReason(String s) {
        invalidityReason = s;
    }

    public CrlBean getCrlBean() {
        return crlBean;
    }

    public void setCrlBean(CrlBean cb) {
        crlBean = cb;
    }

    public String getVerificationType() {
        return verificationType;
    }

    public void setVerificationType(String s) {
        verificationType = s;
    }

    public boolean isCheckAnotherHelper() {
        return checkAnotherHelper;
    }

    public void setCheckAnotherHelper(boolean b) {
        checkAnotherHelper = b;
    }

    @Override
    public String toString() {
        // A new formatter is built per call; the zone abbreviation comes from the JVM default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
        String str = "CertificateStatus:\n";
        str += "corrupted: " + getCertCorrupted() + "\n";
        str += "revoked: " + getCertRevoked() + "\n";
        str += "time valid: " + getCertTimeValid() + "\n";
        str += "trusted: " + getCertTrusted() + "\n";
        str += "corrupted: " + getCertCorrupted() + "\n";
        str += "invalidity reason: " + getInvalidityReason() + "\n";
        // The revocation date line is left out entirely when no date is set.
        if (getRevocationDate() != null) {
            str += "revocation date: " + dateFormat.format(getRevocationDate()) + "\n";
        }
        str += "revocation reason: " + getRevocationReason() + "\n";
        str += "check another helper: " + isCheckAnotherHelper() + "\n";
        str += "verification type: " + getVerificationType() + "\n";
        str += "crl status: " + getCrlStatus() + "\n";
        // Guarded because setCrlBean can store null.
        if (getCrlBean() != null) {
            str += "crl bean: " + getCrlBean().toString();
        }
        return str;
    }

    public Date getCheckDate() {
        return checkDate;
    }

    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }
    
    /**
     * Copies revoked, valid, revocation date and reasons, CRL status, the check-another-helper
     * flag and the verification type into vc. Corrupted, time validity, trust and checkDate are
     * not copied. verificationType must be non-null because equals is called on it.
     */
    public void applyToValidate(ValidatedCertificate vc){
        vc.setCertRevoked(this.getCertRevoked());
		vc.setCertValid(this.getCertValid());
		vc.setRevocationDate(this.getRevocationDate());
		vc.setRevocationReason(this.getRevocationReason());
		vc.setInvalidityReason(this.getInvalidityReason());
		vc.setCrlStatus(this.getCrlStatus());
                // The match is exact and case-sensitive, so only "CRL" keeps the bean; the default
                // empty type leaves vc with a null bean.
                if(!this.verificationType.equals("CRL")){
                    //se la verification è della tipologia diversa alla CRL, il bean della crl deve essere pulito.
                    vc.setCrlBean(null);
                }
                else{
                    vc.setCrlBean(this.getCrlBean());
                }
		vc.setCheckAnotherHelper(this.isCheckAnotherHelper());
		vc.setVerificationType(this.getVerificationType());
    }
    
    @Override
    public boolean equals(Object o){
        if(o == null){
            return false;
        }
        if(!(o instanceof CertificateStatus)){
            return false;
        }
        CertificateStatus cs = (CertificateStatus) o;
        if(this.revocationReason == null ? cs.revocationReason != null : !this.revocationReason.equals(cs.revocationReason))
            return false;
        if(this.invalidityReason == null ? cs.invalidityReason != null : !this.invalidityReason.equals(cs.invalidityReason))
            return false;
        if(this.crlStatus == null ? cs.crlStatus != null : !this.crlStatus.equals(cs.crlStatus))
            return false;
        if(this.verificationType == null ? cs.verificationType != null : !this.verificationType.equals(cs.verificationType))
            return false;
        if(this.corrupted != cs.corrupted)
            return false;
        if(this.valid != cs.valid)
            return false;
        if(this.timeValid != cs.timeValid)
            return false;
        if(this.trusted != cs.trusted)
            return false;
        if(this.revoked != cs.revoked)
            return false;
        if(this.checkAnotherHelper != cs.checkAnotherHelper)
            return false;
        if(this.revocationDate == null ? cs.revocationDate != null : !this.revocationDate.equals(cs.revocationDate))
            return false;
        if(this.checkDate == null ? cs.checkDate != null : !this.checkDate.equals(cs.checkDate))
            return false;
        if(this.crlBean == null ? cs.crlBean != null : !this.crlBean.equals(cs.crlBean))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 111;
        hash = hash + (this.corrupted ? 1 : 0);
        hash = 37 * hash + (this.valid ? 1 : 0);
        hash = 37 * hash + (this.timeValid ? 1 : 0);
        hash = 37 * hash + (this.trusted ? 1 : 0);
        hash = 37 * hash + (this.revoked ? 1 : 0);
        hash = 37 * hash + (this.checkAnotherHelper ? 1 : 0);
        hash = 37 * hash + Objects.hashCode(this.revocationDate);
        hash = 37 * hash + Objects.hashCode(this.revocationReason);
        hash = 37 * hash + Objects.hashCode(this.invalidityReason);
        hash = 37 * hash + Objects.hashCode(this.crlStatus);
        hash = 37 * hash + Objects.hashCode(this.verificationType);
        hash = 37 * hash + Objects.hashCode(this.crlBean);
        hash = 37 * hash + Objects.hashCode(this.checkDate);
        return hash;
    }
}
