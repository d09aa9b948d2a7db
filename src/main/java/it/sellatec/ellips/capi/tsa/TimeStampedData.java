package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.TimeStampTokenEvidence;

/**
 * RFC 5544 TimeStampedData (id-ct-timestampedData): a content or its URI, optional metadata and
 * the time-stamps over them. Read into memory.
 */
public class TimeStampedData {

    private org.bouncycastle.asn1.cms.TimeStampedData tsd;

    /**
     * @param in the DER or BER ContentInfo, read to the end and closed
     * @param name the input's name, for the error message
     * @throws CapiException 50023 when the input is not a TimeStampedData
     */
    public TimeStampedData(InputStream in, String name) throws CapiException {
        try {
            ContentInfo ci = ContentInfo.getInstance(new ASN1InputStream(in).readObject());
            if (!CMSObjectIdentifiers.timestampedData.equals(ci.getContentType())) {
                throw new IOException("Content type " + ci.getContentType());
            }
            tsd = org.bouncycastle.asn1.cms.TimeStampedData.getInstance(ci.getContent());
        } catch (Exception e) {
            throw new CapiException("Envelope format unknown or not implemented: " + name, 50023, e);
        } finally {
            Util.closeQuietly(in);
        }
    }

    /**
     * @return the content, null when only its URI is given
     */
    public InputStream getContent() {
        return tsd.getContent() == null ? null : new ByteArrayInputStream(tsd.getContent().getOctets());
    }

    /**
     * @return the DER MetaData, null when absent
     */
    public byte[] getMetaData() throws IOException {
        return tsd.getMetaData() == null ? null : tsd.getMetaData().getEncoded(ASN1Encoding.DER);
    }

    /**
     * @return true when the metadata is stamped with the content
     */
    public boolean getHashProtected() {
        return tsd.getMetaData() != null && tsd.getMetaData().isHashProtected();
    }

    /**
     * @return the content's URI, null when absent
     */
    public String getDataURI() {
        return tsd.getDataUri() == null ? null : tsd.getDataUri().getString();
    }

    /**
     * @return the time-stamps in their order, empty when the evidence is not of time-stamps
     */
    public List<TimeStampAndCRL> getTstEvidence() {
        List<TimeStampAndCRL> list = new ArrayList<TimeStampAndCRL>();
        TimeStampTokenEvidence evidence = tsd.getTemporalEvidence().getTstEvidence();
        if (evidence != null) {
            for (org.bouncycastle.asn1.cms.TimeStampAndCRL tc : evidence.toTimeStampAndCRLArray()) {
                list.add(new TimeStampAndCRL(tc));
            }
        }
        return list;
    }

    /**
     * Drops the data read.
     */
    public void free() {
        tsd = null;
    }
}
