package zalmeno.validator.bean;

import java.util.Date;

/**
 * Revocation status of one certificate serial. Only the fields are held here, and nothing in this
 * class checks them against each other.
 */
public class VerifiedSerial {

    private String serial;

    private boolean revoked;

    /**
     * Has meaning only together with revoked, and nothing here keeps the two fields in step.
     */
    private Date revocationDate;

    /**
     * A primitive int, so it defaults to 0 when never set. That cannot be told apart from a code
     * that was set to 0.
     */
    private int reasonCode;

    /**
     * @return the serial
     */
    public String getSerial() {
        return serial;
    }

    /**
     * @param serial
     *            the serial to set
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * @return the revoked
     */
    public boolean isRevoked() {
        return revoked;
    }

    /**
     * @param revoked
     *            the revoked to set
     */
    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    /**
     * @return the revocationDate
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * @param revocationDate
     *            the revocationDate to set
     */
    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * @return the reasonCode
     */
    public int getReasonCode() {
        return reasonCode;
    }

    /**
     * @param reasonCode
     *            the reasonCode to set
     */
    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }
}
