/*
 * Decorates a SignerInfoGenerator so that each generated SignerInfo with signed attributes is
 * checked against the public key of the associated certificate. The signature algorithm name is
 * derived from the SignerInfo's digest and signature algorithm identifiers. A failed check, or any
 * error while checking, raises CapiError 50040. SignerInfos without signed attributes, and
 * generators without an associated certificate, are returned unchecked.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.security.Signature;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;

/**
 * Wraps a signer info generator and verifies every SignerInfo it produces against the
 * generator's certificate.
 */
public class VerRsSignerInfoGenerator extends SignerInfoGenerator {

    public VerRsSignerInfoGenerator(SignerInfoGenerator wrapped) {
        // Copies the wrapped generator and keeps its signed and unsigned attribute table
        // generators, so the attributes produced stay the same.
        super(wrapped, wrapped.getSignedAttributeTableGenerator(), wrapped.getUnsignedAttributeTableGenerator());
    }

    /**
     * @return the SignerInfo; one whose signature over its signed attributes does not verify
     *         raises a CapiError (50040)
     */
    @Override
    public SignerInfo generate(ASN1ObjectIdentifier contentType) throws CMSException {
        SignerInfo signerInfo = super.generate(contentType);
        // Without signed attributes the signature covers the content digest rather than attributes
        // present here, so nothing is checked.
        if (signerInfo.getAuthenticatedAttributes() == null || !hasAssociatedCertificate()) {
            return signerInfo;
        }
        boolean valid;
        try {
            Signature verifier = Signature.getInstance(new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
                    signerInfo.getDigestAlgorithm(), signerInfo.getDigestEncryptionAlgorithm()), ProvUtils.bcProvider);
            verifier.initVerify(new JcaX509CertificateConverter().setProvider(ProvUtils.bcProvider)
                    .getCertificate(getAssociatedCertificate()).getPublicKey());
            // CMS computes the signature over the DER encoding of the signed attributes, so they
            // are re-encoded as DER before verifying.
            verifier.update(signerInfo.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER));
            valid = verifier.verify(signerInfo.getEncryptedDigest().getOctets());
        } catch (Exception e) {
            throw new CapiError(new CapiException("SignerInfo verification failed: " + e.getMessage(), 50040, e));
        }
        if (!valid) {
            throw new CapiError(new CapiException("SignerInfo verification failed", 50040));
        }
        return signerInfo;
    }
}
