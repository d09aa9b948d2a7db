package it.sellatec.ellips.capi.tsa;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * One time-stamp of a TimeStampedData (RFC 5544), with its optional CRL.
 */
public class TimeStampAndCRL {

    private final org.bouncycastle.asn1.cms.TimeStampAndCRL tsAndCrl;

    public TimeStampAndCRL(org.bouncycastle.asn1.cms.TimeStampAndCRL tsAndCrl) {
        this.tsAndCrl = tsAndCrl;
    }

    /**
     * @return the DER ContentInfo of the time-stamp token
     */
    public byte[] getTimeStampToken() throws IOException {
        return tsAndCrl.getTimeStampToken().getEncoded(ASN1Encoding.DER);
    }
}
