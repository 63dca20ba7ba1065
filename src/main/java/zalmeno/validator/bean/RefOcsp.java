package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Refers to an OCSP response by id and raw bytes. Two instances are equal when their ids are
 * equal, and the bytes play no part.
 */
public class RefOcsp {
    private String id;
    private byte[] content;

    public RefOcsp() {
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte[] getContent() {
        return this.content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @JsonIgnore
    public boolean equals(Object obj) {
        if (obj instanceof RefOcsp) {
            RefOcsp _ocsp = (RefOcsp) obj;
            // Throws NullPointerException if the other object's id is null.
            return _ocsp.getId().equals(this.getId());
        } 
            return false;
    }
}
