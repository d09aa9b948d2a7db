// Stand-in for the signature-validator host: a certificate found in a document.
package esecurity.validator.bean;

import it.sellatec.ellips.capi.core.Certificate;

public class RefCertificate {

    private String id;
    private byte[] content;
    private Certificate capiCertificate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public Certificate getCapiCertificate() {
        return capiCertificate;
    }

    public void setCapiCertificate(Certificate capiCertificate) {
        this.capiCertificate = capiCertificate;
    }
}
