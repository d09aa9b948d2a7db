/*
 * Supplies the signed attributes of a CAdES signer to Bouncy Castle as a
 * CMSAttributeTableGenerator. The constructor builds the signing-certificate attribute once. It
 * hashes the certificate's DER encoding with the options' digest algorithm and pairs the hash with
 * the issuer name and serial number. Each getAttributes call then gathers contentType,
 * messageDigest from the parameters Bouncy Castle passes, the current signingTime and the prepared
 * certificate attribute. contentType is left out when the options carry a signature path.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

/**
 * Builds the signed attributes of a CAdES signer: contentType (not in a counter-signature),
 * messageDigest, signingTime and the signing certificate (v1 for SHA-1, else v2).
 */
class CadesSignedAttributeGenerator implements CMSAttributeTableGenerator {

    /**
     * True when the options hold a non-empty signature path; such a signer then gets no
     * contentType attribute.
     */
    private final boolean counterSignature;
    private final Attribute signingCertificate;

    CadesSignedAttributeGenerator(CadesSignatureOptions options, X509Certificate signerCert) throws CapiException {
        this.counterSignature = !Util.isNullOrEmpty(options.getSignaturePath());
        String digestAlg = options.getDigestAlgorithm();
        try {
            // The hash is taken with the Bouncy Castle provider, so that provider must know the
            // digest name from the options.
            byte[] hash = MessageDigest.getInstance(digestAlg, ProvUtils.bcProvider).digest(signerCert.getEncoded());
            IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(JcaX500NameUtil.getIssuer(signerCert))),
                    new ASN1Integer(signerCert.getSerialNumber()));
            // Only the exact name "SHA-1", case ignored, selects the v1 attribute; "SHA-256", and
            // also a spelling such as "SHA1", goes to v2.
            if ("SHA-1".equalsIgnoreCase(digestAlg)) {
                signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                        new DERSet(new SigningCertificate(new ESSCertID(hash, issuerSerial))));
            } else {
                // The v2 form holds a single ESSCertIDv2 that names the algorithm identifier found
                // for the digest name.
                signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                        new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { new ESSCertIDv2(
                                new DefaultDigestAlgorithmIdentifierFinder().find(digestAlg), hash, issuerSerial) })));
            }
        } catch (Exception e) {
            // Any exception from hashing, encoding or the algorithm lookup becomes CapiException
            // 50040, with the original as its cause.
            throw new CapiException("Exception creating signing certificate attribute: " + e.getMessage(), 50040, e);
        }
    }

    @SuppressWarnings("rawtypes")
    public AttributeTable getAttributes(Map params) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        if (!counterSignature) {
            // The cast expects Bouncy Castle to put an ASN1ObjectIdentifier under CONTENT_TYPE.
            v.add(new Attribute(CMSAttributes.contentType, new DERSet((ASN1ObjectIdentifier) params.get(CONTENT_TYPE))));
        }
        v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString((byte[]) params.get(DIGEST)))));
        // The time is read on every call, so each signature gets the moment its attributes were
        // built.
        v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        v.add(signingCertificate);
        return new AttributeTable(v);
    }
}
