// Stand-in for the signature-validator host: an OCSP response found in a document.
package esecurity.validator.bean;

public class RefOcsp {

    private String id;
    private byte[] content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
