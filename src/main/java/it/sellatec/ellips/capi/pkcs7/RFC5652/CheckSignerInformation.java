package it.sellatec.ellips.capi.pkcs7.RFC5652;

import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.pkcs7.CapiSignerInformation;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.ContentVerifier;

/**
 * RFC 5652 check of a signer with signed attributes, relaxed on the DER encoding of the
 * attributes and on the signing time.
 */
public class CheckSignerInformation {

    /**
     * Checks the signature over the signed attributes as they are encoded (and, when that
     * encoding is not DER, over their DER encoding) and the messageDigest attribute against the
     * content digest.
     * @param verifier the verifier of the signer certificate
     * @param si the signer, with signed attributes
     * @param proxy the signed data of the signer, may be null
     * @return the result, never null
     * @throws CMSException when the signer cannot be checked at all
     */
    public static VerificationResult customVerify(SignerInformationVerifier verifier, SignerInformation si,
            CadesSignedDataProxy proxy) throws CMSException {
        try {
            SignerInfo info = si.toASN1Structure();
            ASN1Set attrs = info.getAuthenticatedAttributes();
            byte[] asEncoded = attrs.getEncoded();
            byte[] der = attrs.getEncoded(ASN1Encoding.DER);
            boolean derEncoded = Arrays.equals(asEncoded, der);
            boolean signatureOk = verifySignature(verifier, info, asEncoded)
                    || (!derEncoded && verifySignature(verifier, info, der));

            AttributeTable signedAttributes = si.getSignedAttributes();
            Attribute mdAttr = signedAttributes.get(CMSAttributes.messageDigest);
            byte[] contentDigest = si instanceof CapiSignerInformation
                    ? ((CapiSignerInformation) si).getCalculatedContentDigest() : si.getContentDigest();
            boolean digestOk = mdAttr != null && contentDigest != null && MessageDigest.isEqual(
                    ASN1OctetString.getInstance(mdAttr.getAttrValues().getObjectAt(0)).getOctets(), contentDigest);

            boolean validSigningTime = true;
            Attribute stAttr = signedAttributes.get(CMSAttributes.signingTime);
            if (stAttr != null && verifier.hasAssociatedCertificate()) {
                validSigningTime = verifier.getAssociatedCertificate().isValidOn(
                        Time.getInstance(stAttr.getAttrValues().getObjectAt(0)).getDate());
            }
            return new VerificationResult(signatureOk && digestOk, derEncoded, validSigningTime, digestOk);
        } catch (CMSException e) {
            throw e;
        } catch (Exception e) {
            throw new CMSException("Cannot check signer: " + e.getMessage(), e);
        }
    }

    private static boolean verifySignature(SignerInformationVerifier verifier, SignerInfo info, byte[] signedBytes)
            throws Exception {
        ContentVerifier contentVerifier = verifier.getContentVerifier(info.getDigestEncryptionAlgorithm(),
                info.getDigestAlgorithm());
        OutputStream out = contentVerifier.getOutputStream();
        out.write(signedBytes);
        out.close();
        return contentVerifier.verify(info.getEncryptedDigest().getOctets());
    }
}
