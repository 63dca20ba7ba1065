/*
 * Records one document that a signature refers to, by id, together with a flag that is true when
 * its message digest matched, as set by whoever builds it.
 */
package zalmeno.validator.bean;

public class ReferenceDoc {
    private String id;
    private boolean messageDigestMatch;

    public ReferenceDoc() {
    }

    public ReferenceDoc(String id, boolean messageDigestMatch) {
        this.id = id;
        this.messageDigestMatch = messageDigestMatch;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isMessageDigestMatch() {
        return this.messageDigestMatch;
    }

    public void setMessageDigestMatch(boolean messageDigestMatch) {
        this.messageDigestMatch = messageDigestMatch;
    }
}
