/*
 * Extends SignerInfoData to hold data read from a XAdES signature: the signature and
 * canonicalization methods, references, key info and signed properties ids, the signature value,
 * flags for optional elements, signed and unsigned property strings, and signing certificates.
 * Each list getter creates its list lazily and returns the live list, so callers fill it in place.
 * The inherited digest algorithm and BouncyCastle SignerInfo accessors always throw
 * UnsupportedOperationException, so code handling a generic SignerInfoData must avoid them for
 * this type.
 */
package zalmeno.validator.xades.bean;

import zalmeno.validator.bean.SignerInfoData;

import java.util.LinkedList;

import org.bouncycastle.asn1.cms.SignerInfo;

public class XadesSignerInfoData extends SignerInfoData{

    private String signatureMethod;
    
    private String canonicalizationMethod;
    
    private LinkedList<XadesSignatureReference> references;
    
    /**
     * The four presence flags start false and change only through their setters.
     */
    private boolean hasKeyInfo = false;
    
    private boolean hasSignedProperties = false;
    
    private boolean hasSignaturePolicyIdentifier = false;
    
    private boolean hasSigningTime = false;
    
    private LinkedList<String> signedProps;
    
    private LinkedList<String> unsignedProps;
    
    private String keyInfoId;
    
    private String signedPropsId;
    
    private String signatureValue;
    
    private LinkedList<XadesSigningCertificate> signingCertificates;
    

    public String getSignatureMethod() {
        return signatureMethod;
    }

    public void setSignatureMethod(String signatureMethod) {
        this.signatureMethod = signatureMethod;
    }

    
    public String getCanonicalizationMethod() {
        return canonicalizationMethod;
    }

    public void setCanonicalizationMethod(String canonicalizationMethod) {
        this.canonicalizationMethod = canonicalizationMethod;
    }

    
    /**
     * Never returns null, because a missing list is created and stored here. The same lazy pattern
     * is used for signedProps, unsignedProps and signingCertificates.
     */
    public LinkedList<XadesSignatureReference> getReferences() {
        if (references == null)
            references = new LinkedList<XadesSignatureReference>();
        return references;
    }

    /**
     * Replaces the list wholesale; a null set here is replaced by a fresh empty list on the next
     * get.
     */
    public void setReferences(LinkedList<XadesSignatureReference> references) {
        this.references = references;
    }


    public boolean hasKeyInfo() {
        return hasKeyInfo;
    }

    public void setHasKeyInfo(boolean hasKeyInfo) {
        this.hasKeyInfo = hasKeyInfo;
    }

    
    public LinkedList<String> getSignedProps() {
        if(signedProps == null)
            signedProps = new LinkedList<String>();
        return signedProps;
    }

    public void setSignedProps(LinkedList<String> signedProps) {
        this.signedProps = signedProps;
    }

    
    public LinkedList<String> getUnsignedProps() {
        if(unsignedProps == null)
            unsignedProps = new LinkedList<String>();
        return unsignedProps;
    }

    public void setUnsignedProps(LinkedList<String> unsignedProps) {
        this.unsignedProps = unsignedProps;
    }


    public boolean hasSignaturePolicyIdentifier() {
        return hasSignaturePolicyIdentifier;
    }

    public void setHasSignaturePolicyIdentifier(boolean hasSignaturePolicyIdentifier) {
        this.hasSignaturePolicyIdentifier = hasSignaturePolicyIdentifier;
    }


    public boolean hasSigningTime() {
        return hasSigningTime;
    }

    public void setHasSigningTime(boolean hasSigningTime) {
        this.hasSigningTime = hasSigningTime;
    }

    
    public boolean hasSignedProperties() {
        return hasSignedProperties;
    }

    public void setHasSignedProperties(boolean hasSignedProperties) {
        this.hasSignedProperties = hasSignedProperties;
    }

    
    public String getKeyInfoId() {
        return keyInfoId;
    }

    public void setKeyInfoId(String keyInfoId) {
        this.keyInfoId = keyInfoId;
    }

    
    public String getSignedPropsId() {
        return signedPropsId;
    }

    public void setSignedPropsId(String signedPropsId) {
        this.signedPropsId = signedPropsId;
    }

    
    public LinkedList<XadesSigningCertificate> getSigningCertificates() {
       if(signingCertificates == null)
           signingCertificates = new LinkedList<XadesSigningCertificate>();
        return signingCertificates;
    }

    public void setSigningCertificates(LinkedList<XadesSigningCertificate> signingCertificates) {
        this.signingCertificates = signingCertificates;
    }

    
    /**
     * A single digest algorithm has no meaning here, since each XadesSignatureReference carries
     * its own digestMethodAlgorithm.
     */
    @Override
    public String getDigestAlgo() {
        throw new UnsupportedOperationException("XadesSignerInfoData does not support single digestAlgo");
    }

    @Override
    public void setDigestAlgo(String digestAlgo) {
        throw new UnsupportedOperationException("XadesSignerInfoData does not support single digestAlgo");
    }

    /**
     * Both SignerInfo accessors throw, so this object can never be turned into a BouncyCastle
     * SignerInfo.
     */
    @Override
    public SignerInfo getSignerInfo() {
        throw new UnsupportedOperationException("XadesSignerInfoData does not support SignerInfo from BouncyCastle");
    }

    @Override
    public void setSignerInfo(SignerInfo signerInfo) {
        throw new UnsupportedOperationException("XadesSignerInfoData does not support SignerInfo from BouncyCastle");
    }

    /**
     * The signature value is stored as a String, unlike the byte array digest in references, and
     * no decoding happens in this class.
     */
    public String getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(String signatureValue) {
        this.signatureValue = signatureValue;
    }
}
