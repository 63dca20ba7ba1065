package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.ValidationDate;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.util.Date;
import java.util.LinkedList;

/**
 * This is a bean representing validation information for a signer.
 * 
 */
public class ValidatedSigner extends ValidatedBean {

    private String signerName;

    /**
     * Nested signers with the same shape as this one. ValidatedDocument.validateSigner recurses
     * into them.
     */
    private LinkedList<ValidatedSigner> counterSigners = new LinkedList<ValidatedSigner>();

    /**
     * Time stamps are stored as signers too, and are checked recursively the same way as counter
     * signers.
     */
    private LinkedList<ValidatedSigner> timeStamps = new LinkedList<ValidatedSigner>();

    private ValidatedCertificate cert;

    private SignatureFormat format;

    private ContainerFormat containerFormat;

    private SignatureLevel level;

    private Date signatureDate;

    private ValidationDate verificationDate;

    /**
     * The documents this signature covers. ValidatedDocument matches their ids against its own id
     * to find digest results and to link signers to sub-documents.
     */
    private LinkedList<ReferenceDoc> refDocs = new LinkedList<ReferenceDoc>();

    /**
     * All the internal information linked to this specific ValidatedSigner.
     */
    private SignatureInformation signatureInformation;


    /**
     * Method that returns the name of the signer.
     * 
     * @return name of the signer
     */
    public String getSignerName() {
        return signerName;
    }

    /**
     * Method that sets the name of the signer.
     * 
     * @param signerName the name to set
     */
    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    /**
     * Returns the format at which the signatures have been acquired from input
     * files.
     * 
     * @return the format {@link SignatureFormat}
     */
    public SignatureFormat getFormat() {
        return format;
    }

    /**
     * Sets the format at which the signatures have been acquired from input
     * files.
     * 
     * @param format the format {@link SignatureFormat}
     */
    public void setFormat(SignatureFormat format) {
        this.format = format;
    }

    /**
     * Returns the container format at which the signatures have been acquired
     * from input files.
     * 
     * @return the format {@link ContainerFormat}
     */
    public ContainerFormat getContainerFormat() {
        return containerFormat;
    }

    /**
     * Sets the container format at which the signatures have been acquired from
     * input files.
     * 
     * @param containerFormat the format {@link ContainerFormat}
     */
    public void setContainerFormat(ContainerFormat containerFormat) {
        this.containerFormat = containerFormat;
    }

    /**
     * Returns the level at which the signatures have been acquired from input
     * files.
     * 
     * @return the signatureLevel {@link SignatureLevel}
     */
    public SignatureLevel getLevel() {
        return level;
    }

    /**
     * Sets the level at which the signatures have been acquired from input
     * files.
     * 
     * @param level it is a SignatureLevel describing the level at which the
     *            signatures have been acquired
     */
    public void setLevel(SignatureLevel level) {
        this.level = level;
    }

    /**
     * Returns the signing time
     * 
     * @return the signatureDate
     */
    public Date getSignatureDate() {
        return signatureDate;
    }

    /**
     * @param signatureDate the signatureDate to set
     */
    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }

    /**
     * Returns the verification date object.
     * 
     * @return the verification date
     */
    public ValidationDate getVerificationDate() {
        return verificationDate;
    }

    /**
     * @param verificationDate the verificationDate to set
     */
    public void setVerificationDate(ValidationDate verificationDate) {
        this.verificationDate = verificationDate;
    }

    /**
     * Method that retrieves the counter signers of this signer.
     * 
     * @return the counterSigners list
     */
    public LinkedList<ValidatedSigner> getCounterSigners() {
        return counterSigners;
    }

    /**
     * Method that sets all the Counter Signers
     * 
     * @param counterSigners the counterSigners to set
     */
    public void setCounterSigners(LinkedList<ValidatedSigner> counterSigners) {
        // Appends to the current list, dropping duplicates by equals. It never replaces the list.
        for (int i = 0; i < counterSigners.size(); i++) {
            addCounterSigner(counterSigners.get(i));
        }
    }

    @JsonIgnore
    public void addCounterSigner(ValidatedSigner counterSigner) {
        // The contains test keeps the list free of duplicates. A signer added as its own counter
        // signer would make validateSigner recurse without end.
        if (!counterSigners.contains(counterSigner)) {
            counterSigners.add(counterSigner);
        }
    }

    /**
     * Method that retrieves all time stamps signatures.
     * 
     * @return the timeStamp
     */
    public LinkedList<ValidatedSigner> getTimeStamps() {
        return timeStamps;
    }

    public void setTimeStamps(LinkedList<ValidatedSigner> timeStamps) {
        // Merges into the existing list, the same as setCounterSigners.
        for (int i = 0; i < timeStamps.size(); i++) {
            addTimeStamp(timeStamps.get(i));
        }
    }

    @JsonIgnore
    public void addTimeStamp(ValidatedSigner timeStamp) {
        if (!timeStamps.contains(timeStamp)) {
            timeStamps.add(timeStamp);
        }
    }

    /**
     * @return the cert
     */
    public ValidatedCertificate getCert() {
        return cert;
    }

    /**
     * @param cert the cert to set
     */
    public void setCert(ValidatedCertificate cert) {
        this.cert = cert;
    }

    /**
     * The signer's own state and its certificate must both be valid. A missing certificate always
     * makes the signer invalid.
     */
    @Override
    public boolean isValid() {

        boolean check = false;

        // Controllo che il firmatario sia valido
        if (super.isValid()) {

            // Se è valido controllo anche il certificato
            if (cert != null && cert.isValid()) {
                check = true;
            }
        }

        return check;
    }

    /**
     * True if this bean or its certificate has warnings. A missing certificate adds no warning.
     */
    @Override
    public boolean hasBeanWarnings() {

        boolean check = false;

        // Controllo se il firmatario ha warning
        if (super.hasBeanWarnings()) {
            check = true;
        } else {

            // Altrimenti controllo anche il certificato
            if (cert != null && cert.hasBeanWarnings()) {
                check = true;
            }
        }

        return check;
    }

    /**
     * Returns the list of all referenced documents metadata.
     * 
     * @return a LinkedList of structures {@link ReferenceDoc} containing informations about all
     *         documents that have been signed and verified against a specific signature value (and
     *         then ValidatedSigner).
     */
    public LinkedList<ReferenceDoc> getRefDocs() {
        return refDocs;
    }

    /**
     * Sets the list of all referenced documents metadata.
     * 
     * @param refDocs the reference doc
     */
    public void setRefDocs(LinkedList<ReferenceDoc> refDocs) {
        // Merges into the existing list, dropping duplicates by equals.
        for (int i = 0; i < refDocs.size(); i++) {
            addRefDoc(refDocs.get(i));
        }
    }


    /**
     * Adds a referenced document metadata bean to this record.
     * 
     * @param referenceDoc a bean representing a document referenced by this
     *            signer
     */
    @JsonIgnore
    public void addRefDoc(ReferenceDoc referenceDoc) {
        if (!refDocs.contains(referenceDoc)) {
            refDocs.add(referenceDoc);
        }
    }


    /**
     * Kept out of JSON. It is internal detail and is not part of the serialised result.
     */
    @JsonIgnore
    public SignatureInformation getSignatureInformation() {
        return signatureInformation;
    }


    @JsonIgnore
    public void setSignatureInformation(SignatureInformation signatureInformation) {
        this.signatureInformation = signatureInformation;
    }
}
