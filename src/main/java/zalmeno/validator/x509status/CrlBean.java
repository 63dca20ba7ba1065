/*
 * Plain data holder for the details of a certificate revocation list. It keeps an identifier,
 * issuer, update times, serial, signature algorithm, status and expired-certificate text,
 * distribution point name, source URL, version and a validity flag. Text fields are strings rather
 * than parsed dates or numbers, so values are stored exactly as the caller formatted them. equals
 * and hashCode use every field except crlId, and Jackson leaves crlId out of JSON.
 */
package zalmeno.validator.x509status;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class CrlBean {
  private String crlId;
	private String issuerDN;
	private String thisUpdate;
	private String nextUpdate;
	private String serial;
	private String sigAlgName;
	private String crlStatusExplained;
	private String expiredCertsOnCRL;
	private String issuingDistributionPointName;
        private String downloadedUrl;
        private String version;
        private boolean crlValid;
	
	/**
	 * Every string starts empty and crlValid false, so a new bean reads as an invalid CRL with no
	 * details; CertificateStatus and RevocationBean each start with one of these.
	 */
	public CrlBean(){
    crlId = "";
		issuerDN = "";
		thisUpdate = "";
		nextUpdate = "";
		serial = "";
		sigAlgName = "";
		crlStatusExplained = "";
		expiredCertsOnCRL = "";
		issuingDistributionPointName = "";
                downloadedUrl = "";
                version = "";
                crlValid = false;
	}

        public boolean isCrlValid() {
            return crlValid;
        }

        public void setCrlValid(boolean crlValid) {
            this.crlValid = crlValid;
        }
        
	public String getIssuerDN() {
		return issuerDN;
	}

	public void setIssuerDN(String issuerDN) {
		this.issuerDN = issuerDN;
	}

	public String getThisUpdate() {
		return thisUpdate;
	}

	public void setThisUpdate(String thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public String getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(String nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getSigAlgName() {
		return sigAlgName;
	}

	public void setSigAlgName(String sigAlgName) {
		this.sigAlgName = sigAlgName;
	}

	public String getCrlStatusExplained() {
		return crlStatusExplained;
	}

	public void setCrlStatusExplained(String crlStatusExplained) {
		this.crlStatusExplained = crlStatusExplained;
	}

	public String getExpiredCertsOnCRL() {
		return expiredCertsOnCRL;
	}

	public void setExpiredCertsOnCRL(String expiredCertsOnCRL) {
		this.expiredCertsOnCRL = expiredCertsOnCRL;
	}

	public String getIssuingDistributionPointName() {
		return issuingDistributionPointName;
	}

	public void setIssuingDistributionPointName(String s) {
		this.issuingDistributionPointName = s;
	}

  /**
   * @return the version
   */
  public String getVersion() {
    return version;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(String version) {
    this.version = version;
  }
        
        @Override
        public String toString(){
            String str = "";
            str += "CrlBean:\n" 
                    + "crl status explained: " + this.getCrlStatusExplained() + "\n"
                    + "expired certificates on CRL: " +this.getExpiredCertsOnCRL() + "\n"
                    + "issuer DN: " + this.getIssuerDN() + "\n"
                    + "issuing distribution point name: " + this.getIssuingDistributionPointName() + "\n"
                    + "next update: " + this.getNextUpdate() + "\n"
                    + "serial: " + this.getSerial() + "\n"
                    + "signature algorithm name: " + this.getSigAlgName() + "\n"
                    + "this update: " + this.getThisUpdate() + "\n"
                    + "version: " + this.getVersion() + "\n"
                    + "is valid: " + this.isCrlValid();
            return str;
        }

        public String getDownloadedUrl() {
            return downloadedUrl;
        }

        public void setDownloadedUrl(String downloadedUrl) {
            this.downloadedUrl = downloadedUrl;
        }
        
        @Override
    public boolean equals(Object o){
        if(o == null){
            return false;
        }
        if(!(o instanceof CrlBean)){
            return false;
        }
        CrlBean cb = (CrlBean) o;
        if(this.issuerDN == null ? cb.issuerDN != null : !this.issuerDN.equals(cb.issuerDN))
            return false;
        if(this.thisUpdate == null ? cb.thisUpdate != null : !this.thisUpdate.equals(cb.thisUpdate))
            return false;
        if(this.nextUpdate == null ? cb.nextUpdate != null : !this.nextUpdate.equals(cb.nextUpdate))
            return false;
        if(this.serial == null ? cb.serial != null : !this.serial.equals(cb.serial))
            return false;
        if(this.sigAlgName == null ? cb.sigAlgName != null : !this.sigAlgName.equals(cb.sigAlgName))
            return false;
        if(this.crlStatusExplained == null ? cb.crlStatusExplained != null : !this.crlStatusExplained.equals(cb.crlStatusExplained))
            return false;
        if(this.expiredCertsOnCRL == null ? cb.expiredCertsOnCRL != null : !this.expiredCertsOnCRL.equals(cb.expiredCertsOnCRL))
            return false;
        if(this.issuingDistributionPointName == null ? cb.issuingDistributionPointName != null : !this.issuingDistributionPointName.equals(cb.issuingDistributionPointName))
            return false;
        if(this.downloadedUrl == null ? cb.downloadedUrl != null : !this.downloadedUrl.equals(cb.downloadedUrl))
            return false;
        if(this.version == null ? cb.version != null : !this.version.equals(cb.version))
            return false;
        if(this.crlValid != cb.crlValid)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 371;
        hash = hash + Objects.hashCode(this.issuerDN);
        hash = 53 * hash + Objects.hashCode(this.thisUpdate);
        hash = 53 * hash + Objects.hashCode(this.nextUpdate);
        hash = 53 * hash + Objects.hashCode(this.serial);
        hash = 53 * hash + Objects.hashCode(this.sigAlgName);
        hash = 53 * hash + Objects.hashCode(this.crlStatusExplained);
        hash = 53 * hash + Objects.hashCode(this.expiredCertsOnCRL);
        hash = 53 * hash + Objects.hashCode(this.issuingDistributionPointName);
        hash = 53 * hash + Objects.hashCode(this.downloadedUrl);
        hash = 53 * hash + Objects.hashCode(this.version);
        hash = 53 * hash + (this.crlValid ? 1 : 0);
        return hash;
    }

  @JsonIgnore
  public String getCrlId() {
    return crlId;
  }

  public void setCrlId(String crlId) {
    this.crlId = crlId;
  }
        
}
