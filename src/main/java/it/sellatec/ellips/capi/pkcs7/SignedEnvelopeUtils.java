/*
 * Helpers that read ESS signing-certificate attributes and the signature time-stamp attribute from
 * a CMS signer. searchSigningCertificate first tries the version 1 attribute, whose hash is SHA-1,
 * and then the version 2 attribute, whose hash algorithm comes from the attribute itself. It
 * matches that hash against each certificate of the supplied chain. The attribute getters log at
 * debug level and return null when the signed attributes or the wanted attribute are missing,
 * rather than throwing.
 */
package it.sellatec.ellips.capi.pkcs7;

import esecurity.dts.TimeStampToken;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;
import org.slf4j.Logger;

public class SignedEnvelopeUtils {
    
    private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);


    /**
     * Returns the chain certificate whose encoding hashes to the value in the signer's
     * signing-certificate attribute. It returns null when the signer has no such attribute or when
     * no certificate matches. Version 1 wins when both attributes are present, and only the hash
     * is compared, never the issuer serial.
     */
    public static X509Certificate searchSigningCertificate(SignerInformation signer, LinkedList<X509Certificate> chain) 
throws CapiException {

        ESSCertID signingCertificateV1;
        signingCertificateV1 = getSignignCertificateV1(signer);
        if (signingCertificateV1!=null) {
            byte[] digest = signingCertificateV1.getCertHash();
            return findCertificateByHash(digest, "SHA-1", chain);
        }
        ESSCertIDv2 signingCertificateV2;
        signingCertificateV2 = getSigningCertificateV2(signer);
        if (signingCertificateV2!=null) {
            byte[] digest = signingCertificateV2.getCertHash();
            // The version 2 algorithm is passed as its OID string, which MessageDigest.getInstance
            // resolves through the Bouncy Castle provider. An unknown OID makes
            // findCertificateByHash return null.
            return findCertificateByHash(digest, signingCertificateV2.getHashAlgorithm().getAlgorithm().getId(), chain);
        }
        logger.debug("Missing signing certificate attribute");
        return null;
    }


    /**
     * Scans the chain in iteration order and returns the first certificate whose digest equals
     * hash. MessageDigest.digest resets the instance, so one md serves every certificate. A
     * certificate that cannot be encoded is logged and skipped, and an unavailable algorithm
     * yields null.
     */
    private static X509Certificate findCertificateByHash(byte[] hash, String hashAlgorithm, LinkedList<X509Certificate> chain) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(hashAlgorithm, ProvUtils.bcProvider);
        }
        catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(),e);
            return null;
        }
        Iterator<X509Certificate> iter = chain.iterator();
        while (iter.hasNext()) {
            X509Certificate cert = iter.next();
            try {
                // isEqual compares the arrays by content, so differing lengths simply give false.
                if (MessageDigest.isEqual(hash, md.digest(cert.getEncoded())))
                    return cert;
            }
            catch (CertificateEncodingException e) {
                logger.error(e.getMessage(),e);
            }
        }
        return null;
    }


    /**
     * Reads only the first value of the signing-certificate attribute and only the first ESSCertID
     * in it. By the ESS convention, that first entry identifies the signer's own certificate.
     */
    public static ESSCertID getSignignCertificateV1(SignerInformation signer) {
        AttributeTable signedAttributes = signer.getSignedAttributes();
        if (signedAttributes == null) {
            logger.debug("No signed attribute table found.");
            return null;
        }
        Attribute attr = signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificate);
        if (attr==null) {
            logger.debug("No signing certificate attribute found.");
            return null;
        }
        logger.debug("Found signing certificate attribute V1");
        SigningCertificate signingCertificate = SigningCertificate.getInstance(attr.getAttrValues().getObjectAt(0));
        return ESSCertID.getInstance(signingCertificate.getCerts()[0]);
    }
    
    
    public static ESSCertIDv2 getSigningCertificateV2(SignerInformation signer) throws CapiException {
        AttributeTable signedAttributes = signer.getSignedAttributes();
        if (signedAttributes == null) {
            logger.debug("No signed attribute table found.");
            return null;
        }
        Attribute attr = signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);
        if (attr==null) {
            logger.debug("No signing certificate attribute V2 found.");
            return null;
        }
        logger.debug("Found signing certificate attribute V2.");
        // The first attribute value is cast straight to a sequence so that the raw structure is
        // still available for the fallback below.
        ASN1Sequence sequence = (ASN1Sequence)attr.getAttrValues().getObjectAt(0);
        SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.getInstance(sequence);
        try {
            ESSCertIDv2[] certs = signingCertificateV2.getCerts();
            return certs[0];
        }
        catch(Exception e) {
            // Fallback for encodings the library rejects: the SigningCertificateV2 sequence is
            // walked by hand, with its first element being the sequence of certificate IDs.
            logger.debug("Cannot instantiate ESSCertIDv2: Exception " + e.getMessage() + ". Retrying...");
            
            ASN1Sequence certsSequence = ASN1Sequence.getInstance(sequence.getObjectAt(0));
            
            if (certsSequence.size()>0) {
                ASN1Sequence essCertSequence = ASN1Sequence.getInstance(certsSequence.getObjectAt(0));
                
                if (essCertSequence.size() == 1) { // only hashValue is present
                    logger.debug("ESSCertIDv2 contains only SHA256 Hash");
                    // When hashAlgorithm is omitted, the ESSCertIDv2 default of SHA-256 applies,
                    // so it is filled in explicitly. For example, a one-element sequence holding a
                    // 32-byte hash yields an ID with algorithm SHA-256 and those 32 bytes.
                    ASN1OctetString hashValue = ASN1OctetString.getInstance(essCertSequence.getObjectAt(0).toASN1Primitive());
                    return new ESSCertIDv2(
                            new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), 
                            hashValue.getOctets());
                }
                // A sequence of two or more elements is handed back to the library parser to read
                // the first certificate ID.
                return ESSCertIDv2.getInstance(essCertSequence);
            }
            // Reached when the certificate ID sequence is empty; 3010 is the error code carried by
            // the exception.
            throw new CapiException("Cannot parse ESSCertIDv2",3010);
        }
    }


    /**
     * Looks up the signature time-stamp token attribute in the given table and returns null when
     * it is absent. Only the first attribute value is used: it is read as a CMS ContentInfo and
     * re-encoded in DER, and those bytes build the TimeStampToken.
     */
    public static TimeStampToken getTimeStampToken(AttributeTable attrTable) throws CapiException, IOException {
        Attribute attr = attrTable.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attr==null) {
            return null;
        }
        ContentInfo contentInfo = ContentInfo.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
        byte[] encoded = contentInfo.getEncoded("DER");
        return new TimeStampToken(encoded);
    }
}
