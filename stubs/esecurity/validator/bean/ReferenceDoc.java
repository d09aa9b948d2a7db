// Stand-in for the signature-validator host: the document a signature covers.
package esecurity.validator.bean;

public class ReferenceDoc {

    private final String docId;
    private final boolean verified;

    /**
     * @param docId the id of the covered document
     * @param verified whether the signed digest matches the document
     */
    public ReferenceDoc(String docId, boolean verified) {
        this.docId = docId;
        this.verified = verified;
    }

    public String getDocId() {
        return docId;
    }

    public boolean isVerified() {
        return verified;
    }
}
