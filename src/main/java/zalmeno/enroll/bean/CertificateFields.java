/*
 * Splits a distinguished name string into RDNs with RFC4519InternalStyle and copies the value of
 * each recognised attribute type into a string field, keeping the parsed RDN array so an X500Name
 * can be rebuilt. After construction the string fields and the RDN array are independent. The
 * setters change only the fields, while getX500Name and getX509Names rebuild from the array, so
 * setter edits never appear in their output. challengePassword is never read from the name and is
 * set only through its setter.
 */
package zalmeno.enroll.bean;

import it.sellatec.ellips.capi.util.RFC4519InternalStyle;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

public class CertificateFields {
	
	/**
	 * Set only by the String constructor, so after the no-argument constructor it stays null.
	 */
	private RDN[] rdns = null;
	
	// Filled by X.509 Attribute values
    private String countryName;
    private String organizationName;
    private String orgUnitName1;
    private String orgUnitName2;
    private String orgUnitName3;
    private String commonName;
    private String surname;
    private String givenName;
    private String title;
    private String localityName;
    private String serialNumber;
    private String dnQualifier;

    // PKCS10 specific field
    private String challengePassword;

    public CertificateFields() {}
    
    /**
     * Any exception fromString raises for a malformed name propagates to the caller, since nothing
     * here catches it.
     */
    public CertificateFields(String name) throws IllegalArgumentException {
    	orgUnitName1 = null;
    	orgUnitName2 = null;
    	orgUnitName3 = null;
    	rdns = RFC4519InternalStyle.INSTANCE.fromString(name);

        // Each RDN is matched on its first type-and-value pair only, so further values of a
        // multi-valued RDN are ignored, and RDNs of unlisted types are skipped. For single-valued
        // fields a later RDN of the same type overwrites an earlier one: with CN=a then CN=b,
        // commonName ends as b.
        for (RDN curr:rdns) {
            if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.c)) {
                countryName = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.o)) {
                organizationName = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.ou)) {
            	// Up to three OU values fill orgUnitName1 to 3 in the order fromString returns
            	// them; OU=A,OU=B,OU=C,OU=D gives A, B and C, and D is dropped.
            	if (orgUnitName1 == null) {
            		orgUnitName1 = curr.getTypesAndValues()[0].getValue().toString();
            	} 
            	else if (orgUnitName2 == null) {
            		orgUnitName2 = curr.getTypesAndValues()[0].getValue().toString();
            	} 
            	else if (orgUnitName3 == null) {
            		orgUnitName3 = curr.getTypesAndValues()[0].getValue().toString();
            	}
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.cn)) {
                commonName = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.sn)) {
                surname = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.givenName)) {
                givenName = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.title)) {
                title = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.l)) {
                localityName = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.serialNumber)) {
                serialNumber = curr.getTypesAndValues()[0].getValue().toString();
            } 
            else if (curr.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.dnQualifier)) {
                dnQualifier = curr.getTypesAndValues()[0].getValue().toString();
            }
        }
    }

	/**
	 * The array itself is returned, so changing its elements changes what getX500Name and
	 * getX509Names produce.
	 */
	public RDN[] getRdns() {
		return rdns;
	}
	
	public String getX509Names() {
	    // Formats a new X500Name built from rdns back into a string with the same style used for
	    // parsing.
	    return RFC4519InternalStyle.INSTANCE.toString(new X500Name(rdns));
	}
	
	public X500Name getX500Name() {
        return new X500Name(rdns);
	}
	
	public String getChallengePassword() {
		return challengePassword;
	}

	public void setChallengePassword(String challengePassword) {
		this.challengePassword = challengePassword;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrgUnitName1() {
		return orgUnitName1;
	}

	public void setOrgUnitName1(String orgUnitName1) {
		this.orgUnitName1 = orgUnitName1;
	}

	public String getOrgUnitName2() {
		return orgUnitName2;
	}

	public void setOrgUnitName2(String orgUnitName2) {
		this.orgUnitName2 = orgUnitName2;
	}

	public String getOrgUnitName3() {
		return orgUnitName3;
	}

	public void setOrgUnitName3(String orgUnitName3) {
		this.orgUnitName3 = orgUnitName3;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocalityName() {
		return localityName;
	}

	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDnQualifier() {
		return dnQualifier;
	}

	public void setDnQualifier(String dnQualifier) {
		this.dnQualifier = dnQualifier;
	}

	
}
