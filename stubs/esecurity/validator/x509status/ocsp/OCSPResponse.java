// Stand-in for the validator host's OCSP response wrapper.
package esecurity.validator.x509status.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class OCSPResponse {

    private final OCSPResp response;

    /**
     * @param encoded the DER OCSPResponse
     */
    public OCSPResponse(byte[] encoded) throws IOException {
        response = new OCSPResp(encoded);
    }

    /**
     * @return the basic response, null when the responder gave none
     */
    public BasicOCSPResp getBasicOcspResponse() throws IOException {
        try {
            return (BasicOCSPResp) response.getResponseObject();
        } catch (OCSPException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
