/*
 * Assembles a CMS SignedData (CAdES) structure around one piece of content, using either an
 * in-memory generator or a streaming generator chosen at construction. Certificates, CRLs and OCSP
 * responses go in through add methods that skip duplicates and pass each item to whichever
 * generator is active. An optional proxy of an existing signature can seed these items, and its
 * signer infos as well. Items added through the extra methods are also tracked on their own. When
 * any exist after a streaming sign, the output is parsed back, a second builder is seeded from it
 * plus the extras, and the cached content is signed again so the extras reach the final output.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.util.ClonerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Exactly one of the two generators is non-null for the life of a builder, and every add method
 * and the sign method branch on which one it is.
 */
final class CadesSignedDataBuilder {
    private CMSSignedDataStreamGenerator streamGenerator;
    private CMSSignedDataGenerator generator;

    /**
     * Each list mirrors what was handed to the generator and is checked with contains, so an equal
     * item added twice is embedded only once.
     */
    private LinkedList<X509Certificate> certificates = null;
    /**
     * The extra lists hold items that must also appear in a re-signed output. Only sign reads
     * them, and only in streaming mode.
     */
    private LinkedList<X509Certificate> extraCertificates = null;
    private LinkedList<CRL> crls = null;
    private LinkedList<CRL> extraCrls = null;
    private LinkedList<BasicOCSPResp> ocspBasicResponses = null;
    private LinkedList<BasicOCSPResp> extraOcspBasicResponses = null;
    private LinkedList<OCSPResp> ocspResponses = null;
    private CadesSignatureOptions options = null;

    /**
     * forceDer selects the in-memory generator even when the options do not ask for DER. proxy may
     * be null. skipSigners keeps the proxy's signer infos out, so only its certificates and
     * revocation data are copied.
     */
    public CadesSignedDataBuilder(CadesSignatureOptions options, boolean forceDer, CadesSignedDataProxy proxy, boolean skipSigners) throws Exception {
        this.options = options;
        boolean derEncoded = options.isDerEncoded();
        if (derEncoded || forceDer) {
            this.generator = new CMSSignedDataGenerator();
        } else {
            this.streamGenerator = new CMSSignedDataStreamGenerator();
        }

        this.certificates = new LinkedList<X509Certificate>();
        this.extraCertificates = new LinkedList<X509Certificate>();
        this.crls = new LinkedList<CRL>();
        this.extraCrls = new LinkedList<CRL>();
        this.ocspBasicResponses = new LinkedList<BasicOCSPResp>();
        this.extraOcspBasicResponses = new LinkedList<BasicOCSPResp>();
        this.ocspResponses = new LinkedList<OCSPResp>();
        if (proxy != null) {
            this.importProxy(proxy, skipSigners);
        }
    }

    /**
     * Every item is routed through the add methods, so proxy items are deduplicated against
     * anything already added. CRLs and OCSP responses are read only when the proxy returns a
     * non-null certificate collection.
     */
    private void importProxy(CadesSignedDataProxy proxy, boolean skipSigners) throws Exception {
        Iterator iterator;
        if (proxy != null && proxy.getCertificates() != null) {
            iterator = proxy.getCertificates().iterator();

            while(iterator.hasNext()) {
                X509Certificate certificate = (X509Certificate)iterator.next();
                this.addCertificate(certificate);
            }

            iterator = proxy.getCRLS().iterator();

            while(iterator.hasNext()) {
                CRL crl = (CRL)iterator.next();
                this.addCrl(crl);
            }

            iterator = proxy.getBasicOCSPResponses().iterator();

            while(iterator.hasNext()) {
                BasicOCSPResp response = (BasicOCSPResp)iterator.next();
                this.addBasicOcspResponse(response);
            }

            iterator = proxy.getOCSPResponses().iterator();

            while(iterator.hasNext()) {
                OCSPResp response = (OCSPResp)iterator.next();
                this.addOcspResponse(response);
            }
        }

        if (proxy != null && proxy.getSignerInfos() != null && proxy.getSignerInfos().size() > 0) {
            if (!skipSigners) {
                this.addSigners(proxy.getSignerInfos());
            }
        }

    }

    /**
     * Adds signer infos that already exist, such as those parsed from an earlier signature, so
     * they are carried over as they are.
     */
    final void addSigners(SignerInformationStore signers) {
        if (this.streamGenerator != null) {
            this.streamGenerator.addSigners(signers);
        } else {
            this.generator.addSigners(signers);
        }

    }

    /**
     * Adds a signer that computes a new signature over the content when sign runs.
     */
    final void addSignerInfoGenerator(SignerInfoGenerator signerInfoGenerator) {
        if (this.streamGenerator != null) {
            this.streamGenerator.addSignerInfoGenerator(signerInfoGenerator);
        } else {
            this.generator.addSignerInfoGenerator(signerInfoGenerator);
        }

    }

    /**
     * The generator receives the certificate's encoding wrapped in a holder. The X509Certificate
     * itself is kept only for the duplicate check.
     */
    final void addCertificate(X509Certificate certificate) throws CertificateEncodingException, IOException, CMSException {
        if (!this.certificates.contains(certificate)) {
            this.certificates.add(certificate);
            if (this.streamGenerator != null) {
                this.streamGenerator.addCertificate(new X509CertificateHolder(certificate.getEncoded()));
            } else {
                this.generator.addCertificate(new X509CertificateHolder(certificate.getEncoded()));
            }

        }
    }

    /**
     * The certificate goes into the normal set first, so an extra certificate is embedded even
     * when no re-sign happens, as in in-memory mode.
     */
    final void addExtraCertificate(X509Certificate certificate) throws CertificateEncodingException, IOException, CMSException {
        this.addCertificate(certificate);
        if (!this.extraCertificates.contains(certificate)) {
            this.extraCertificates.add(certificate);
        }

    }

    /**
     * The encoding of the wrapper's internal CRL is what gets embedded, while equality of the CRL
     * wrapper decides duplicates.
     */
    final void addCrl(CRL crl) throws CRLException, IOException {
        if (!this.crls.contains(crl)) {
            this.crls.add(crl);
            if (this.streamGenerator != null) {
                this.streamGenerator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
            } else {
                this.generator.addCRL(new X509CRLHolder(crl.getInternalCRL().getEncoded()));
            }

        }
    }

    final void addExtraCrl(CRL crl) throws CRLException, IOException {
        this.addCrl(crl);
        if (!this.extraCrls.contains(crl)) {
            this.extraCrls.add(crl);
        }

    }

    /**
     * Basic responses are embedded as other revocation info tagged id_pkix_ocsp_basic.
     */
    final void addBasicOcspResponse(BasicOCSPResp response) throws IOException, CertificateException, CertificateEncodingException, CMSException {
        if (!this.ocspBasicResponses.contains(response)) {
            this.ocspBasicResponses.add(response);
            if (this.streamGenerator != null) {
                this.streamGenerator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(response.getEncoded()));
            } else {
                this.generator.addOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(response.getEncoded()));
            }
        }

        // The first embedded certificate, if any, is added too, even when the response itself was
        // a duplicate.
        if (response.getCerts().length > 0)
            this.addCertificate((new JcaX509CertificateConverter()).setProvider(ProvUtils.bcProvider).getCertificate(response.getCerts()[0]));
    }

    /**
     * The first certificate embedded in the response is marked extra as well, so a re-signed
     * output carries it next to the response.
     */
    final void addExtraBasicOcspResponse(BasicOCSPResp response) throws IOException, CertificateException, CertificateEncodingException, CMSException {
        this.addBasicOcspResponse(response);
        if (!this.extraOcspBasicResponses.contains(response)) {
            this.extraOcspBasicResponses.add(response);
        }

        if (response.getCerts().length > 0) {
            X509Certificate responderCertificate = (new JcaX509CertificateConverter()).setProvider(ProvUtils.bcProvider).getCertificate(response.getCerts()[0]);
            this.addExtraCertificate(responderCertificate);
        }
    }

    /**
     * Full OCSP responses use the id_ri_ocsp_response tag instead, and no embedded certificate is
     * added for them.
     */
    final void addOcspResponse(OCSPResp response) throws IOException, CertificateException, CertificateEncodingException, CMSException{
        if (!this.ocspResponses.contains(response)) {
            this.ocspResponses.add(response);
            if (this.streamGenerator != null) {
                this.streamGenerator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(response.getEncoded()));
            } else {
                this.generator.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, ASN1Primitive.fromByteArray(response.getEncoded()));
            }
        }

    }

    /**
     * Writes the encoded SignedData to out. In-memory mode returns the built CMSSignedData, while
     * streaming mode, including a re-sign, returns null, so callers must take the result from out.
     * Content is encapsulated unless the options select DETACHED mode.
     */
    final CMSSignedData sign(InputStream content, OutputStream out, boolean forceDer) throws IOException, CMSException, CertificateException, OperatorCreationException, Exception {
        boolean derEncoded = this.options.isDerEncoded();
        boolean detached = this.options.getSignatureMode() == SignatureMode.DETACHED;
        ASN1InputStream asn1Stream = null;
        CacheOutputStream contentCache = null;
        CacheOutputStream signedCache = null;
        ClonerInputStream clonerStream = null;

        try {
            Iterator responseIterator = this.ocspResponses.iterator();

            OCSPResp ocspResponse;
            while(responseIterator.hasNext()) {
                ocspResponse = (OCSPResp)responseIterator.next();
                this.addOcspResponse(ocspResponse);
            }

            CMSSignedDataParser parser;
            CMSTypedStream signedContent;
            // In-memory mode reads the whole content into a byte array before signing, so memory
            // use grows with content size.
            if (this.generator != null) {
                byte[] contentBytes = Util.getBytesFromInputStream(content);
                CMSProcessableByteArray processable = new CMSProcessableByteArray(contentBytes);
                CMSSignedData signedData = this.generator.generate(processable, !detached);
                // Re-reading the encoding through ASN1InputStream and requesting DER yields
                // definite-length encoding. Otherwise the library's default encoding is written as
                // is.
                if (derEncoded || forceDer) {
                    asn1Stream = new ASN1InputStream(signedData.getEncoded());
                    out.write(asn1Stream.readObject().getEncoded("DER"));
                } else {
                    out.write(signedData.getEncoded());
                }

                out.flush();
                return signedData;
            }

            try {
                // contentCache collects the raw content as it is read, and signedCache collects
                // the signed output, so out is written only once the final result is known.
                contentCache = new CacheOutputStream(64000);
                signedCache = new CacheOutputStream(64000);
                // the content is cloned while signing so that it can be signed again with the extra data
                clonerStream = new ClonerInputStream(content, contentCache);
                // With encapsulation, the returned stream both writes the content into the
                // structure and feeds the digests.
                OutputStream signingStream = this.streamGenerator.open(signedCache, !detached);
                Throwable primaryError = null;

                try {
                    Util.copyStream(clonerStream, signingStream);
                    signingStream.flush();
                    signedCache.flush();
                } catch (Throwable copyError) {
                    primaryError = copyError;
                    throw copyError;
                } finally {
                    if (signingStream != null) {
                        if (primaryError != null) {
                            try {
                                signingStream.close();
                            } catch (Throwable closeError) {
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            signingStream.close();
                        }
                    }

                }
                // Extras come only from the add...Extra methods. A builder created for a re-sign
                // never receives any, so the re-sign goes at most one level deep.
                boolean hasExtras=false;
                if (!this.extraCertificates.isEmpty()||!this.extraCrls.isEmpty()||!this.extraOcspBasicResponses.isEmpty())
                	hasExtras=true;
                if (hasExtras) {
                    DigestCalculatorProvider digestProvider = (new JcaDigestCalculatorProviderBuilder()).setProvider(ProvUtils.bcProvider).build();
                    // The first-pass output is parsed back. Any encapsulated content must be
                    // drained before the parser's certificates and signer infos can be read.
                    parser = new CMSSignedDataParser(digestProvider, signedCache.getCache());
                    signedContent = parser.getSignedContent();
                    if (signedContent != null) {
                        signedContent.drain();
                    }

                    CadesSignedDataProxy proxy = new CadesSignedDataProxy(parser);
                    // The new builder copies the first-pass signer infos, since skipSigners is
                    // false, together with all certificates and revocation data. The extras are
                    // then added on top.
                    CadesSignedDataBuilder extendedBuilder = new CadesSignedDataBuilder(this.options, forceDer, proxy, false);
                    Iterator extraIterator = this.extraCertificates.iterator();

                    while(extraIterator.hasNext()) {
                    	X509Certificate certificate = (X509Certificate)extraIterator.next();
                        extendedBuilder.addCertificate(certificate);
                    }

                    extraIterator = this.extraCrls.iterator();

                    while(extraIterator.hasNext()) {
                        CRL crl = (CRL)extraIterator.next();
                        extendedBuilder.addCrl(crl);
                    }

                    extraIterator = this.extraOcspBasicResponses.iterator();

                    while(extraIterator.hasNext()) {
                        BasicOCSPResp basicResponse = (BasicOCSPResp)extraIterator.next();
                        extendedBuilder.addBasicOcspResponse(basicResponse);
                    }

                    // contentCache replays the bytes cloned during the first pass.
                    extendedBuilder.sign(contentCache.getCache(), out, !detached);
                } else {
                    // With no extras, the first-pass output is final and is copied to out
                    // unchanged.
                    Util.copyStream(signedCache.getCache(), out);
                    out.flush();
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
                throw e;
            } catch (CapiException e) {
                System.err.println(e.getMessage());
                throw e;
            } catch (Exception e) {
                System.err.println(e.getMessage());
                throw e;
            } catch (Error e) {
                System.err.println(e.getMessage());
                throw e;
            }

            return null;
        } finally {
            // The caches and the cloning stream are closed on every path. signingStream is closed
            // in its own block above.
            Util.closeQuietly(signedCache);
            Util.closeQuietly(clonerStream);
            Util.closeQuietly(contentCache);
            if (asn1Stream != null) {
                Util.closeQuietly(asn1Stream);
            }

        }
    }
}
