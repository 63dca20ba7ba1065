/*
 * Mutable holder for the revocation outcome of one certificate: the revoked flag, revocation date,
 * a validation date kept as text, serial number, reasons, CRL status and CRL details. It defines
 * no equals or hashCode, so instances compare by identity.
 */
package zalmeno.validator.x509status;

import java.util.Date;

public class RevocationBean {
	private boolean certRevoked;
	private Date revocationDate;
	private String validationDate;
	private String serialnumber;
	private String revocationReason;
	private String invalidityReason;
	private String crlStatus;
	private CrlBean crlBean;
	
	/**
	 * Defaults describe a certificate that is not revoked, with empty strings, no revocation date
	 * and an empty CrlBean.
	 */
	public RevocationBean(){
		certRevoked = false;
		revocationDate = null;
		validationDate = "";
		serialnumber = "";
		revocationReason = "";
		invalidityReason = "";
		crlStatus = "";
		crlBean = new CrlBean();
	}
	
	public boolean getCertRevoked() {
		return certRevoked;
	}
	
	public void setCertRevoked(boolean b) {
		certRevoked = b;
	}
	
	public void setCrlStatus(String s){
		crlStatus = s;
	}
	
	public String getCrlStatus(){
		return crlStatus;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

    public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	public String getInvalidityReason() {
		return invalidityReason;
	}

	public void setInvalidityReason(String invalidityReason) {
		this.invalidityReason = invalidityReason;
	}

	public CrlBean getCrlBean() {
		return crlBean;
	}

	public void setCrlBean(CrlBean crlBean) {
		this.crlBean = crlBean;
	}

	public String getValidationDate() {
		return validationDate;
	}

	public void setValidationDate(String validationDate) {
		this.validationDate = validationDate;
	}

}
