// Stand-in for the signature-validator host: a document with its signatures and validation data.
package esecurity.validator.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TransientDocument {

    private final String id = UUID.randomUUID().toString();
    private boolean signed;
    private final List<RefCertificate> certs = new ArrayList<RefCertificate>();
    private final List<RefCrl> crls = new ArrayList<RefCrl>();
    private final List<RefOcsp> ocspresps = new ArrayList<RefOcsp>();
    private final List<SignatureInformation> signerInfo = new ArrayList<SignatureInformation>();

    public String getId() {
        return id;
    }

    public boolean isSigned() {
        return signed;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void addCert(RefCertificate cert) {
        certs.add(cert);
    }

    public List<RefCertificate> getCerts() {
        return certs;
    }

    public List<RefCrl> getCrls() {
        return crls;
    }

    public void addOcspresp(RefOcsp ocsp) {
        ocspresps.add(ocsp);
    }

    public List<RefOcsp> getOcspresps() {
        return ocspresps;
    }

    public void addSignerInfo(SignatureInformation si) {
        signerInfo.add(si);
    }

    public List<SignatureInformation> getSignerInfo() {
        return signerInfo;
    }
}
