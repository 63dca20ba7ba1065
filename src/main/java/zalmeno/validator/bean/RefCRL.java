/*
 * Describes one CRL by its id, issuer, distribution points and update dates, together with the
 * serials checked against it and a validity flag. Both lists behave as ordered sets: the setters
 * and adders skip any entry already present, and two CRLs are equal by id alone.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.LinkedList;

public class RefCRL {
    private String id;
    private String issuerDn;
    /**
     * Both lists start empty and are never replaced, so their getters never return null.
     */
    private LinkedList<String> idps = new LinkedList<String>();
    private Date updateDate;
    private Date nextUpdate;
    private LinkedList<VerifiedSerial> verifiedSerial = new LinkedList<VerifiedSerial>();
    private boolean valid = false;

    public RefCRL() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LinkedList<VerifiedSerial> getVerifiedSerial() {
        return this.verifiedSerial;
    }

    /**
     * Merges rather than replaces: the given entries are appended after the current ones,
     * duplicates (as judged by equals) are skipped, and a null list is ignored.
     */
    public void setVerifiedSerial(LinkedList<VerifiedSerial> verifiedSerial) {
        if (verifiedSerial == null)
            return;
        for (int i = 0; i < verifiedSerial.size(); i++)
            addVerifiedSerial(verifiedSerial.get(i));
    }

    @JsonIgnore
    public void addVerifiedSerial(VerifiedSerial ver) {
        if (!this.verifiedSerial.contains(ver))
            this.verifiedSerial.add(ver);
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getIssuerDn() {
        return this.issuerDn;
    }

    public void setIssuerDn(String issuerDn) {
        this.issuerDn = issuerDn;
    }

    public LinkedList<String> getIdps() {
        return this.idps;
    }

    /**
     * Merges in the same way as setVerifiedSerial: it appends, skips duplicates and ignores null.
     */
    public void setIdps(LinkedList<String> idps) {
        if (idps == null)
            return;
        for (int i = 0; i < idps.size(); i++)
            addIdps(idps.get(i));
    }

    @JsonIgnore
    public void addIdps(String idps) {
        if (!this.idps.contains(idps))
            this.idps.add(idps);
    }

    public Date getUpdateDate() {
        return this.updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getNextUpdate() {
        return this.nextUpdate;
    }

    public void setNextUpdate(Date nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    @Override
    @JsonIgnore
    public boolean equals( final Object obj)
    {
        // Two CRLs are equal when their ids are equal. If the other CRL's id is null, this throws
        // NullPointerException instead of returning false.
        if (obj instanceof RefCRL)
        {
            RefCRL _crl = (RefCRL) obj;
            return _crl.getId().equals(this.getId());
        }
        else
        {
            return false;
        }
    };

}
