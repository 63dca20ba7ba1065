package it.sellatec.ellips.capi.signature;

import zalmeno.tsl.CertDb;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * Common options for document signing.
 */
public class BaseSignatureOptions {

    // Input file
    private InputHandler inputHandler = null;

    // Output file
    private OutputHandler outputHandler = null;

    // A separate content to be signed
    private InputHandler detachedContent = null;

    // Signature Level
    private SignatureLevel signatureLevel = SignatureLevel.BES;

    // Maximum Signature Level
    private SignatureLevel maxSignatureLevel;

    // Hash Algorithm
    private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;

    // Signature Mode
    private SignatureMode signatureMode = SignatureMode.ENVELOPING;

    // Reference to signature of the Object to be countersigned
    private String signaturePath = null;

    // Timestamp options
    private TimeStampOptions timeStampOptions = null;

    // Signature Type
    private SignatureType signatureType = SignatureType.DOCUMENT;

    // Signature profile
    private SignatureProfile signatureProfile = null;

    // Network Configuration
    private NetworkConfig networkConfig = null;

    // Additional certificates and CRLs
    private CertDb certdb = null;

    /**
     * @return the input file handler
     */
    public InputHandler getInput() {
        // A null default means no input has been set. Generators decide whether that is an error
        // in validateOptions.
        return inputHandler;
    }

    /**
     * Set the input file/stream.
     * 
     * @param input
     *            an InputHandler instance
     */
    public void setInput(final InputHandler input) {
        this.inputHandler = input;
    }

    /**
     * @return the output file handler
     */
    public OutputHandler getOutput() {
        return outputHandler;
    }

    /**
     * Set the output file/stream.
     * 
     * @param output
     *            an OutputHandler instance
     */
    public void setOutput(final OutputHandler output) {
        this.outputHandler = output;
    }

    /**
     * @return the signature level chosen for generation of signature
     */
    public SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    /**
     * Set the Signature Level.
     * 
     * @param signatureLevel
     *            a SignatureLevel constant
     */
    public void setSignatureLevel(final SignatureLevel signatureLevel) {
        // The default is BES when this is never called. Passing null replaces it with no check.
        this.signatureLevel = signatureLevel;
    }

    /**
     * @return the maximum signature level to be generated
     */
    public SignatureLevel getMaxSignatureLevel() {
        // There is no default for the maximum level, so it stays null unless set.
        return maxSignatureLevel;
    }

    /**
     * Set the maximum signature level to be generated.
     * 
     * @param maxSignatureLevel
     *            a SignatureLevel constant
     */
    public void setMaxSignatureLevel(final SignatureLevel maxSignatureLevel) {
        this.maxSignatureLevel = maxSignatureLevel;
    }

    /**
     * @return the digest algorithm chosen for the signature
     */
    public DigestAlgorithm getDigestAlgorithm() {
        // The default is SHA256, and null is accepted with no check.
        return digestAlgorithm;
    }

    /**
     * Set the digest algorithm.
     * 
     * @param digestAlgorithm
     *            a DigestAlgorithm constant
     */
    public void setDigestAlgorithm(final DigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * @return the signature mode to be used
     */
    public SignatureMode getSignatureMode() {
        // The default is ENVELOPING.
        return signatureMode;
    }

    /**
     * Set the signature mode.
     * 
     * @param signatureMode
     *            a SignatureMode constant
     */
    public void setSignatureMode(final SignatureMode signatureMode) {
        this.signatureMode = signatureMode;
    }

    /**
     * @return options for generation of a timestamp
     */
    public TimeStampOptions getTimeStampOptions() {
        return timeStampOptions;
    }

    /**
     * Set options for timestamp generation.
     * 
     * @param timeStampOptions
     *            a TimeStampOptions instance
     */
    public void setTimeStampOptions(final TimeStampOptions timeStampOptions) {
        this.timeStampOptions = timeStampOptions;
    }

    /**
     * @return a separate file/stream containing content to be signed, or null
     *         if no content is given
     */
    public InputHandler getDetachedContent() {
        return detachedContent;
    }

    /**
     * Set a separate file/stream, containing external content to be signed.
     * 
     * @param detachedContent
     *            an InputHandler instance
     */
    public void setDetachedContent(final InputHandler detachedContent) {
        this.detachedContent = detachedContent;
    }

    /**
     * @return the signature path used for generate a countersignature
     */
    public String getSignaturePath() {
        // The path is used only for countersignatures and is null otherwise.
        return signaturePath;
    }

    /**
     * Set the signature path needed by a countersignature.
     * 
     * @param signaturePath
     *            the signature path to countersign
     */
    public void setSignaturePath(final String signaturePath) {
        this.signaturePath = signaturePath;
    }

    /**
     * @return the network config, used for connection to online services
     */
    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    /**
     * Set the network configuration.
     * 
     * @param config
     *            a NetworkConfig instance
     */
    public void setNetworkConfig(NetworkConfig config) {
        networkConfig = config;
    }

    /**
     * @return a db of additional certificates and CRLs
     */
    public CertDb getCertdb() {
        return certdb;
    }

    /**
     * Sets a db of additional certificates and CRLs.
     * 
     * @param certdb
     *            a CertDb instance
     */
    public void setCertdb(final CertDb certdb) {
        this.certdb = certdb;
    }

    /**
     * @return the signing type: document/hash signing
     */
    public SignatureType getSignatureType() {
        // The default is DOCUMENT.
        return signatureType;
    }

    /**
     * Sets a signing type: document/hash signing.
     * 
     * @param type
     *            a SignatureType constant
     */
    public void setSignatureType(final SignatureType type) {
        signatureType = type;
    }

    /**
     * 
     * @return the signature profile to be generated
     */
    public SignatureProfile getSignatureProfile() {
        // This is null unless set, and no profile is implied by default.
        return signatureProfile;
    }

    /**
     * @param signatureProfile
     *            the signature profile to be generated
     */
    public void setSignatureProfile(final SignatureProfile signatureProfile) {
        this.signatureProfile = signatureProfile;
    }
}
