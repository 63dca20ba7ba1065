/*
 * Mutable bean for one signature reference: its type, URI, digest algorithm, raw digest bytes and
 * ordered transforms.
 */
package zalmeno.validator.xades.bean;

import java.util.LinkedList;

public class XadesSignatureReference {

    private String type;
    private String uri;
    
    private String digestMethodAlgorithm;
    private byte[] digestValue;

    private LinkedList<XadesSignatureTransform> transforms;

    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    
    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    
    public String getDigestMethodAlgorithm() {
        return digestMethodAlgorithm;
    }

    public void setDigestMethodAlgorithm(String digestMethodAlgorithm) {
        this.digestMethodAlgorithm = digestMethodAlgorithm;
    }

    
    /**
     * Returns the stored array itself, so changes to it alter this bean.
     */
    public byte[] getDigestValue() {
        return digestValue;
    }

    public void setDigestValue(byte[] digestValue) {
        this.digestValue = digestValue;
    }

    
    /**
     * Creates the list on first use, so this getter never returns null, even after
     * setTransforms(null). Callers add transforms directly to the returned list.
     */
    public LinkedList<XadesSignatureTransform> getTransforms() {
        if (transforms == null)
            transforms = new LinkedList<XadesSignatureTransform>();
        return transforms;
    }

    public void setTransforms(LinkedList<XadesSignatureTransform> transforms) {
        this.transforms = transforms;
    }
}
