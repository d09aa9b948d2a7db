// Stand-in for the signature-validator host: RFC 3161 time-stamp tokens read as signatures.
package esecurity.validator.parser.utils;

import esecurity.dts.TimeStampToken;
import esecurity.validator.bean.RefCertificate;
import esecurity.validator.bean.ReferenceDoc;
import esecurity.validator.bean.SignatureInformation;
import esecurity.validator.bean.TransientDocument;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.encoders.Hex;

public class TSTUtils {

    /**
     * Reads a time-stamp token as a signature of its TSA, dated at its genTime. The TSA certificate
     * carried in the token is added to doc. It is corrupted when the imprint is not the digest of
     * stampedData or the token's signature does not verify.
     * @param tst a TimeStampResp or a token ContentInfo
     * @param stampedData the data the token stamps
     * @param refDocId the id of the stamped document, "" for none
     * @throws CapiException 50023 when tst is not a time-stamp token
     */
    public static SignatureInformation tstToVol(TransientDocument doc, byte[] tst, InputHandler stampedData,
            String refDocId, DateFormat fmt) throws CapiException, CMSException, IOException, NoSuchAlgorithmException {
        org.bouncycastle.tsp.TimeStampToken token;
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(
                    new CMSSignedData(new TimeStampToken(tst).toByteArray(false, true)));
        } catch (TSPException e) {
            throw new CapiException("Envelope format unknown or not implemented", 50023, e);
        }
        TimeStampTokenInfo info = token.getTimeStampInfo();
        SignatureInformation si = new SignatureInformation();
        si.setSignatureDate(fmt.format(info.getGenTime()));

        boolean imprintOk;
        InputStream in = stampedData.getInputAsNewStream();
        try {
            imprintOk = Hex.toHexString(info.getMessageImprintDigest())
                    .equals(Utils.calculateDigest(in, info.getMessageImprintAlgOID().getId()));
        } finally {
            in.close();
        }

        boolean signatureOk = true;
        Collection<?> certs = token.getCertificates().getMatches(token.getSID());
        if (!certs.isEmpty()) {
            X509CertificateHolder holder = (X509CertificateHolder) certs.iterator().next();
            Certificate tsa = new Certificate(holder.getEncoded());
            String certId = Utils.calculateDigest(new ByteArrayInputStream(holder.getEncoded()), Constants.SHA256);
            boolean known = false;
            for (RefCertificate rc : doc.getCerts()) {
                known |= certId.equals(rc.getId());
            }
            if (!known) {
                RefCertificate rc = new RefCertificate();
                rc.setId(certId);
                rc.setContent(holder.getEncoded());
                rc.setCapiCertificate(tsa);
                doc.addCert(rc);
            }
            si.setSignerName(tsa.getName());
            si.setRefsCertId(certId);
            try {
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(ProvUtils.bcProvider).build(holder));
            } catch (Exception e) {
                signatureOk = false;
            }
        }
        si.setCorrupted(!imprintOk || !signatureOk);
        if (!refDocId.isEmpty()) {
            si.addRefDoc(new ReferenceDoc(refDocId, imprintOk));
        }
        return si;
    }
}
