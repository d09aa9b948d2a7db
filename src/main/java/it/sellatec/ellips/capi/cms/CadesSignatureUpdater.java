package it.sellatec.ellips.capi.cms;

import esecurity.dts.TimeStampToken;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelopeUtils;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Raises the top-level signers of an envelope to the level of the options and puts them, with
 * their validation data, into the builder that writes the new envelope.
 */
class CadesSignatureUpdater {

    private final CadesSignatureOptions options;
    private final CMSSignedDataParser ssd;
    private final CadesSignedDataBuilder builder;
    private final LinkedList<X509Certificate> certs;
    private final LTResourceResolver resolver;

    CadesSignatureUpdater(CadesSignatureOptions options, CMSSignedDataParser ssd, CadesSignedDataBuilder builder,
            LinkedList<X509Certificate> certs, LTResourceResolver resolver) {
        this.options = options;
        this.ssd = ssd;
        this.builder = builder;
        this.certs = certs;
        this.resolver = resolver;
    }

    /**
     * A signer without a signature time-stamp gets one when the level is T or above; with level LT
     * or the include-chain flag its validation data goes into the builder. Every signer is re-added.
     */
    void update() throws Exception {
        SignatureLevel level = options.getSignatureLevel();
        List<SignerInformation> signers = new LinkedList<SignerInformation>();
        for (SignerInformation si : ssd.getSignerInfos().getSigners()) {
            AttributeTable unsigned = si.getUnsignedAttributes();
            TimeStampToken token = unsigned == null ? null : SignedEnvelopeUtils.getTimeStampToken(unsigned);
            if (token == null && level.compareTo(SignatureLevel.T) >= 0) {
                token = CadesUnSignedAttributeGenerator.generateTimeStamp(si.getSignature(), options.getTimeStampOptions());
                ASN1EncodableVector v = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
                v.add(CadesUnSignedAttributeGenerator.getTSUnsignedAttribute(token.toByteArray(false, true)));
                si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(v));
            }
            if (level.compareTo(SignatureLevel.T) > 0 || options.isIncludeCertificateChain()) {
                X509Certificate cert = SignedEnvelopeUtils.searchSigningCertificate(si, certs);
                CadesUnSignedAttributeGenerator.addValidationData(builder, cert, resolver, token);
            }
            signers.add(si);
        }
        builder.addSigners(new SignerInformationStore(signers));
    }
}
