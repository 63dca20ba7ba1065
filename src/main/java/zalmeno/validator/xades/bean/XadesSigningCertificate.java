/*
 * Mutable bean for one signing certificate entry: its digest method and value, issuer name, serial
 * number and version.
 */
package zalmeno.validator.xades.bean;

import java.math.BigInteger;

public class XadesSigningCertificate {

    private String digestMethod;
    /**
     * Held as a String, unlike the byte array digestValue in XadesSignatureReference.
     */
    private String digestValue;
    private String issuerName;
    /**
     * BigInteger keeps serial numbers that exceed the long range exactly.
     */
    private BigInteger serialNumber;
    /**
     * Defaults to 0 until setVersion is called.
     */
    private int version;

    
    public String getDigestMethod() {
        return digestMethod;
    }

    public void setDigestMethod(String digestMethod) {
        this.digestMethod = digestMethod;
    }

    
    public String getDigestValue() {
        return digestValue;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    
    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


}
