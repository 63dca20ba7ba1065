/*
 * Holds what parsing found about one signature: its format and container, the documents it refers
 * to, its counter-signatures, its timestamp and archive timestamp tokens, the raw signer info
 * bytes, and PAdES and timestamp details. The nested entries are themselves SignatureInformation
 * objects, so a result forms a tree. The four lists are created once and never replaced: their
 * setters append rather than swap, and all but the archive list skip entries already present.
 * Signer info data is parsed from the raw bytes on first request and then cached.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.utils.SignerInfoUtils;

import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;

public class SignatureInformation {
    private SignatureFormat format;
    private ContainerFormat containerFormat;
    private String refsCertId;
    /**
     * Created in the constructor and final, so these getters never return null, and callers may
     * add directly through the returned lists.
     */
    private final LinkedList<ReferenceDoc> refDocs;
    private final LinkedList<SignatureInformation> counterSignaturesInformation;
    private final List<SignatureInformation> archiveTstTokens;
    private final LinkedList<SignatureInformation> timeStampTokens;
    private boolean corrupted = false;
    private boolean containsGraphometricInfo = false;
    private byte[] signatureInfo;
    private SignerInfoData signerInfoData = null;
    private PadesSpecific padesSpecific = null;
    /**
     * Empty strings rather than null until set. The signature date is kept as text in whatever
     * form the caller supplies.
     */
    private String signerName = "";
    private String signatureDate = "";
    private boolean counterSignature = false;
    private TstSpecific tstSpecific = null;
    private ASN1ObjectIdentifier contentType;
    private ASN1Set crlSet;
    /**
     * Starts true, so content counts as found unless a caller sets this to false.
     */
    private boolean signedContentFound = true;

    public SignatureInformation()
    {
        this.timeStampTokens = new LinkedList<SignatureInformation>();
        this.refDocs = new LinkedList<ReferenceDoc>();
        this.counterSignaturesInformation = new LinkedList<SignatureInformation>();
        this.archiveTstTokens = new LinkedList<SignatureInformation>();
    }

    public SignatureFormat getFormat()
    {
        return format;
    }

    public void setFormat(SignatureFormat format)
    {
        this.format = format;
    }

    public LinkedList<ReferenceDoc> getRefDocs()
    {
        return refDocs;
    }

    /**
     * Appends each given document after the current ones and skips any already present by equals.
     * ReferenceDoc does not override equals, so only the same instance counts as a duplicate. A
     * null list throws NullPointerException.
     */
    public void setRefDocs(LinkedList<ReferenceDoc> refDocs)
    {
        for (int i = 0; i < refDocs.size(); i++)
        {
            addRefDoc(refDocs.get(i));
        }
    }

    @JsonIgnore
    public void addRefDoc(ReferenceDoc refDoc)
    {
        if (!refDocs.contains(refDoc)) refDocs.add(refDoc);
    }

    public boolean isCorrupted()
    {
        return corrupted;
    }

    public void setCorrupted(boolean corrupted)
    {
        this.corrupted = corrupted;
    }

    public byte[] getSignatureInfo()
    {
        return signatureInfo;
    }

    /**
     * Does not clear the cached signerInfoData, so set this before the first call to
     * getSignerInfoData.
     */
    public void setSignatureInfo(byte[] signature)
    {
        this.signatureInfo = signature;
    }

    public ContainerFormat getContainerFormat()
    {
        return containerFormat;
    }

    public void setContainerFormat(ContainerFormat format)
    {
        this.containerFormat = format;
    }

    public boolean isContainsGraphometricInfo()
    {
        return containsGraphometricInfo;
    }

    public void setContainsGraphometricInfo(boolean containsGraphometricInfo)
    {
        this.containsGraphometricInfo = containsGraphometricInfo;
    }

    public PadesSpecific getPadesSpecific()
    {
        return padesSpecific;
    }

    public void setPadesSpecific(PadesSpecific padesSpecific)
    {
        this.padesSpecific = padesSpecific;
    }

    public String getRefsCertId()
    {
        return refsCertId;
    }

    public void setRefsCertId(String refsCertId)
    {
        this.refsCertId = refsCertId;
    }

    public LinkedList<SignatureInformation> getCounterSignaturesInformation()
    {
        return counterSignaturesInformation;
    }

    /**
     * Follows the same append-and-skip rule. SignatureInformation does not override equals, so
     * duplicates are found by identity only.
     */
    public void setCounterSignaturesInformation(LinkedList<SignatureInformation> counterSignaturesInformation)
    {
        for (int i = 0; i < counterSignaturesInformation.size(); i++)
        {
            addCounterSignaturesInformation(counterSignaturesInformation.get(i));
        }
    }

    @JsonIgnore
    public void addCounterSignaturesInformation(SignatureInformation counterSignaturesInfo)
    {
        if (!counterSignaturesInformation.contains(counterSignaturesInfo))
            counterSignaturesInformation.add(counterSignaturesInfo);
    }

    public LinkedList<SignatureInformation> getTimeStampTokens()
    {
        return timeStampTokens;
    }

    public void setTimeStampTokens(LinkedList<SignatureInformation> timeStampTokens)
    {
        for (int i = 0; i < timeStampTokens.size(); i++)
        {
            addTimeStampToken(timeStampTokens.get(i));
        }
    }

    @JsonIgnore
    public void addTimeStampToken(SignatureInformation timeStampToken)
    {
        if (!timeStampTokens.contains(timeStampToken)) timeStampTokens.add(timeStampToken);
    }

    public List<SignatureInformation> getArchiveTstTokens()
    {
        return archiveTstTokens;
    }

    /**
     * Unlike the other list setters, this adds every entry with addAll, so duplicates are kept
     * even though addArchiveTstToken would skip them.
     */
    public void setArchiveTstTokens(List<SignatureInformation> archiveTstTokens)
    {
        this.archiveTstTokens.addAll(archiveTstTokens);
    }

    @JsonIgnore
    public void addArchiveTstToken(SignatureInformation archiveTstToken)
    {
        if (!archiveTstTokens.contains(archiveTstToken)) archiveTstTokens.add(archiveTstToken);
    }

    public String getSignerName()
    {
        return signerName;
    }

    public void setSignerName(String signerName)
    {
        this.signerName = signerName;
    }

    public String getSignatureDate()
    {
        return signatureDate;
    }

    public void setSignatureDate(String signatureDate)
    {
        this.signatureDate = signatureDate;
    }

    @JsonIgnore
    public SignerInfoData getSignerInfoData()
    {
        // Returns the cached value when present. With no raw bytes it returns null without
        // caching, so a later setSignatureInfo still takes effect. Once parsed, the result is kept
        // even if the bytes change later.
        if (signerInfoData != null)
        {
            return signerInfoData;
        }
        else if( signatureInfo == null)
        {
            return null;
        }
        else
        {
            // Parsing is done by SignerInfoUtils. If it returns null, the field stays null and the
            // next call parses again.
            signerInfoData = SignerInfoUtils.parse(signatureInfo);

            return signerInfoData;
        }
    }

    public boolean isCounterSignature()
    {
        return counterSignature;
    }

    /**
     * This flag and the counterSignaturesInformation list are set separately, and nothing keeps
     * them in step.
     */
    public void setCounterSignature(boolean counterSignature)
    {
        this.counterSignature = counterSignature;
    }

    public TstSpecific getTstSpecific()
    {
        return tstSpecific;
    }

    public void setTstSpecific(TstSpecific tstSpecific)
    {
        this.tstSpecific = tstSpecific;
    }

    public ASN1ObjectIdentifier getContentType()
    {
        return contentType;
    }

    public void setContentType(ASN1ObjectIdentifier contentType)
    {
        this.contentType = contentType;
    }

    public ASN1Set getCrlSet()
    {
        return crlSet;
    }

    public void setCrlSet(ASN1Set crlSet)
    {
        this.crlSet = crlSet;
    }

    public boolean isSignedContentFound()
    {
        return signedContentFound;
    }

    public void setSignedContentFound(boolean signedContentFound)
    {
        this.signedContentFound = signedContentFound;
    }


}
