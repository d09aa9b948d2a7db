// Stand-in for the time-stamp client library: an RFC 3161 token read with Bouncy Castle.
package esecurity.dts;

import esecurity.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampResponse;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    /**
     * @param encoded a DER TimeStampResp or a DER token ContentInfo
     * @throws ApiGeneralException when it is neither, or the response holds no token
     */
    public TimeStampToken(byte[] encoded) {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
            if (seq.getObjectAt(0) instanceof ASN1Sequence) {
                TimeStampResponse response = new TimeStampResponse(encoded);
                if (response.getTimeStampToken() == null) {
                    throw new IllegalArgumentException("TSA refused: " + response.getStatusString());
                }
                token = response.getTimeStampToken();
            } else {
                token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(ContentInfo.getInstance(seq)));
            }
        } catch (Exception e) {
            throw new ApiGeneralException("Invalid time-stamp token: " + e.getMessage(), e);
        }
    }

    /**
     * @return the DER encoding of the token ContentInfo (both flags are ignored)
     */
    public byte[] toByteArray(boolean base64, boolean der) throws IOException {
        return token.toCMSSignedData().toASN1Structure().getEncoded(ASN1Encoding.DER);
    }

    public Date getDate() {
        return token.getTimeStampInfo().getGenTime();
    }

    /**
     * @return the TSA certificate carried in the token
     * @throws CapiException 30002 when the token does not carry it
     */
    public Certificate getTSACert() throws CapiException {
        Collection<?> matches = token.getCertificates().getMatches(token.getSID());
        if (matches.isEmpty()) {
            throw new CapiException("TSA certificate not in the token", 30002);
        }
        try {
            return new Certificate(((X509CertificateHolder) matches.iterator().next()).getEncoded());
        } catch (IOException e) {
            throw new CapiException("TSA certificate not readable", 30002, e);
        }
    }
}
