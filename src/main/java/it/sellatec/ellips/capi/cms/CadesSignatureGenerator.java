/*
 * Produces CAdES (CMS) signatures in three modes: a fresh signature over the input or detached
 * content, a new parallel or counter signature added to an existing envelope, and an update of an
 * existing envelope through CadesSignatureUpdater. Each mode opens the content as a stream, gets a
 * CadesSignedDataBuilder from createSigningSession and calls its sign method to write the encoded
 * result to the output. Counter-signing follows a colon-separated signer path. findSignerProxy
 * turns the target signer into signed data whose content is that signer's signature, a counter
 * signature is produced over it, and addCounterSigners splices the new signer infos back into the
 * original signer tree along the same path. Every entry point rethrows CapiException as it is,
 * unwraps CapiError and timestamp failures, and maps anything else to a CapiException with code
 * 50040.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.pkcs7.VerRsContentSignerBuilder;
import it.sellatec.ellips.capi.pkcs7.VerRsSignerInfoGenerator;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.util.SignUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

/**
 * Concrete SignatureGenerator bound to CadesSignatureOptions; logger, retrieveCert, retrieveKey,
 * retrieveProvider and getLTResourceResolver are inherited, since none is declared here.
 */
public class CadesSignatureGenerator extends SignatureGenerator<CadesSignatureOptions> {

    /**
     * Signs from scratch: no existing envelope proxy is passed to the session, and the content
     * stream is fed straight to the builder.
     */
    @Override
    protected void innerSign(CadesSignatureOptions options) throws CapiException {
        // Declared outside the try so that the finally block can close it on every path.
        InputStream detachedContent = null;
        try {
            // Detached content, when set, takes priority over the input as the data to sign.
            if (options.getDetachedContent() != null) {
                detachedContent = options.getDetachedContent().getInputAsNewStream();
            } else {
                detachedContent = options.getInput().getInputAsNewStream();
            }

            OutputStream out = options.getOutput().getAsOutputStream();
            CadesSignedDataBuilder csb = createSigningSession(options, null, false, false);
            // The CMSSignedData returned by sign is not needed here, because the encoded envelope
            // has already been written to out.
            csb.sign(detachedContent, out, false);

            logger.debug("Signer added");
        } catch (CapiError tex) {
            logger.debug(tex.getMessage(), tex);
            throw tex.getCapiException();
        } catch (CapiException tex) {
            logger.debug(tex.getMessage(), tex);
            throw tex;
        } catch (CMSAttributeTableGenerationException ex) {
            if (ex.getCause() instanceof TSAException) throw (TSAException) ex.getCause();
            else{
                logger.debug(ex.getMessage(), ex);
                throw new CapiException("Cades Generation Exception:" + ex.getMessage(), 50040);
            }
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw new CapiException("Cades Generation Exception:" + ex.getMessage(), 50040);
        } catch (Error er) {

            logger.debug(er.getMessage(), er);
            throw new CapiException(er.getMessage(), 50040);
        } finally {
            // Only the content stream is closed; the output stream obtained from the options is
            // left open.
            Util.closeQuietly(detachedContent);

        }
    }

    /**
     * Parses the existing envelope with a streaming parser, recovers its content, and then either
     * counter-signs the signer named by the signature path or adds a parallel signer next to the
     * existing ones.
     */
    @Override
    protected void innerAddSign(CadesSignatureOptions options) throws CapiException {
        InputStream detachedContent = null;
        InputStream envelope = null;
        InputStream in = null;
        CacheOutputStream stmFile = null;
        try {
            // The parser needs Bouncy Castle digest calculators to compute the content digests
            // while it reads the envelope.
            JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider);
            DigestCalculatorProvider digestCalculatorProvider = digestCalculatorProviderBuilder.build();
            envelope = options.getInput().getInputAsNewStream();
            CMSSignedDataParser ssd = new CMSSignedDataParser(digestCalculatorProvider, envelope);
            CMSTypedStream content = ssd.getSignedContent();
            // signature is attached
            if (content != null) {
                // The parsed content stream can be read only once, so it is copied into a cache
                // whose stream is later supplied afresh to the builder's sign call.
                stmFile = new CacheOutputStream(64000);
                Streams.pipeAll(content.getContentStream(), stmFile);// pipe input into cache
                detachedContent = stmFile.getCache();

            } else {
                // signature is detached: use the detached content provided with the options
                if (options.getDetachedContent() != null) {
                    detachedContent = options.getDetachedContent().getInputAsNewStream();
                } else {
                    // here we don't have options.detachedContent provided
                    logger.debug("no content found into envelope... is detached... but attached is required");
                    // A detached envelope with no detached content in the options cannot be
                    // re-signed, so the call fails with code 50000.
                    throw new CapiException("Envelope is detached", 50000);
                }
            }

            // A path such as "0:1" names the second counter signature of the first top-level
            // signer; indices are zero-based in the order getSigners returns them.
            if (!Util.isNullOrEmpty(options.getSignaturePath())) {
                // counter sign
                CadesSignedDataProxy counterSigned = findSignerProxy(new CadesSignedDataProxy(ssd), options.getSignaturePath());

                // A malformed path (non-numeric or out of range) fails earlier, inside
                // findSignerProxy, with a runtime exception that is mapped to code 50040.
                if (counterSigned == null) throw new CapiException("Wrong signer path", 50010);

                in = ((CMSProcessableByteArray) counterSigned.getSignedData().getSignedContent()).getInputStream();
                // The stream holds the target signer's signature bytes, which
                // buildCounterSignatureProxy used as the content, so the new counter signer signs
                // that signature value and not the document.
                CadesSignedDataBuilder cbCs = createSigningSession(options, counterSigned, true, false);
                // The encoded output is thrown away. The signer infos of the returned structure
                // are spliced into the original tree below.
                CMSSignedData csd = cbCs.sign(in, new ByteArrayOutputStream(), true);

                if (csd == null)
                    throw new CapiException("Unable to apply counter signature", 50010);

                // read the counter-signer's CRLs and OCSP responses from csd
                CadesSignedDataProxy addedCounterSigns = new CadesSignedDataProxy(csd);

                // With skipSigners set, the session adds no new signer. It only rewrites the
                // existing envelope with the updated signer tree.
                CadesSignedDataBuilder cb = createSigningSession(options, new CadesSignedDataProxy(ssd), false, true);

                // Rebuilds the top-level signer store with the counter signer infos of csd
                // attached at the path; the original parser store itself is not modified.
                cb.addSigners(addCounterSigners(csd, ssd.getSignerInfos(), options.getSignaturePath()));

                // Copies the counter signer's certificates into the rewritten envelope, so the
                // output carries them along with the ones it already had.
                X509Certificate[] certs = Certificate.getX509CertificatesFromStore(csd.getCertificates());
                for (X509Certificate cert : certs)
                    cb.addCertificate(cert);

                LinkedList<CRL> crls = addedCounterSigns.getCRLS();
                // The proxy can return null lists, so each list is checked before its items are
                // copied into the builder.
                if (crls != null)
                    for (CRL crl : crls)
                        cb.addCrl(crl);

                LinkedList<BasicOCSPResp> basicOcspResponses = addedCounterSigns.getBasicOCSPResponses();
                if (basicOcspResponses != null)
                    for (BasicOCSPResp bor : basicOcspResponses)
                        cb.addBasicOcspResponse(bor);

                LinkedList<OCSPResp> ocspResponses = addedCounterSigns.getOCSPResponses();
                if (ocspResponses != null)
                    for (OCSPResp ocspResponse : ocspResponses)
                        cb.addOcspResponse(ocspResponse);

                // The rewritten envelope is encoded over the original content, which was recovered
                // above from the envelope or from the detached content.
                cb.sign(detachedContent, options.getOutput().getAsOutputStream(), false);

            } else {
                // Parallel signature: the whole existing envelope goes in as the proxy, and the
                // session adds one new signer next to the existing signers.
                CadesSignedDataProxy csdp = new CadesSignedDataProxy(ssd);
                CadesSignedDataBuilder cb = createSigningSession(options, csdp, false, false);
                cb.sign(detachedContent, options.getOutput().getAsOutputStream(), false);
            }

            logger.debug("Signer added");
        } catch (CapiError tex) {
            logger.debug(tex.getMessage(), tex);
            throw tex.getCapiException();
        } catch (CapiException tex) {
            logger.debug(tex.getMessage(), tex);
            throw tex;
        } catch (CMSAttributeTableGenerationException ex) {
            if (ex.getCause() instanceof TSAException) throw (TSAException) ex.getCause();
            else{
                logger.debug(ex.getMessage(), ex);
                throw new CapiException("Cades Generation Exception:" + ex.getMessage(), 50040);
            }
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw new CapiException("Cades generation Exception:" + ex.getMessage(), 50040);
        } catch (Error er) {
            logger.debug(er.getMessage(), er);
            throw new CapiException(er.getMessage(), 50040);
        } finally {
            // Closes everything opened above; any of these may still be null if the failure came
            // before it was assigned.
            Util.closeQuietly(stmFile);
            Util.closeQuietly(in);
            Util.closeQuietly(detachedContent);
            Util.closeQuietly(envelope);

        }

    }

    /**
     * Adds no signer (skipSigners is true); CadesSignatureUpdater works on the builder using the
     * envelope's certificates and a resolver, and the builder then re-encodes the envelope.
     */
    @Override
    protected void innerUpdateSign(CadesSignatureOptions options) throws CapiException {
        InputStream detachedContent = null;
        InputStream envelope = null;
        CacheOutputStream stmFile = null;
        try {
            JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider);
            DigestCalculatorProvider digestCalculatorProvider = digestCalculatorProviderBuilder.build();
            envelope = options.getInput().getInputAsNewStream();
            CMSSignedDataParser ssd = new CMSSignedDataParser(digestCalculatorProvider, envelope);
            CMSTypedStream content = ssd.getSignedContent();
            // signature is attached
            if (content != null) {
                // As in innerAddSign, attached content is cached so it can be read again by the
                // final sign call.
                stmFile = new CacheOutputStream(64000);
                Streams.pipeAll(content.getContentStream(), stmFile);// pipe input into cache
                detachedContent = stmFile.getCache();
            } else {
                // signature is detached: use the detached content provided with the options
                if (options.getDetachedContent() != null) {
                    detachedContent = options.getDetachedContent().getInputAsNewStream();
                } else {
                    // here we don't have options.detachedContent provided
                    logger.debug("no content found into envelope... is detached... but attached is required");
                    throw new CapiException("Envelope is detached", 50000);
                }
            }
            CadesSignedDataProxy cadesSignedDataProxy = new CadesSignedDataProxy(ssd);
            CadesSignedDataBuilder cadesSignedDataBuilder = createSigningSession(options, cadesSignedDataProxy, false, true);
            // The certificates already in the envelope are handed to the updater together with the
            // parser and the builder.
            LinkedList<X509Certificate> certs = cadesSignedDataProxy.getCertificates();
            // The resolver is created with the chain-resolution setting from the options, the same
            // way createSigningSession creates it.
            LTResourceResolver ltResourceResolver = getLTResourceResolver(options, options.isResolveCertificateChainResources());
            CadesSignatureUpdater cadesSignatureUpdater = new CadesSignatureUpdater(options, ssd,
                    cadesSignedDataBuilder, certs, ltResourceResolver);
            cadesSignatureUpdater.update();
            // sign must run after update, otherwise the envelope would be written before the
            // updater's changes reach the builder.
            cadesSignedDataBuilder.sign(detachedContent, options.getOutput().getAsOutputStream(), false);
            logger.debug("Signature updated");
        } catch (CapiError tex) {
            logger.debug(tex.getMessage(), tex);
            throw tex.getCapiException();
        } catch (CapiException tex) {
            logger.debug(tex.getMessage(), tex);
            throw tex;
        } catch (CMSAttributeTableGenerationException ex) {
            if (ex.getCause() instanceof TSAException) throw (TSAException) ex.getCause();
            else{
                logger.debug(ex.getMessage(), ex);
                throw new CapiException("Cades Generation Exception:" + ex.getMessage(), 50040);
            }
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw new CapiException("Cades generation Exception:" + ex.getMessage(), 50040);
        } catch (Error er) {
            logger.debug(er.getMessage(), er);
            throw new CapiException(er.getMessage(), 50040);
        } finally {
            Util.closeQuietly(stmFile);
            Util.closeQuietly(detachedContent);
            Util.closeQuietly(envelope);
        }

    }

    /**
     * Recursive copy of a signer store with csd's signers attached at signerPath. For "1:0" it
     * takes top-level signer 1, recurses into its counter signatures with "0", attaches csd's
     * signers to counter signer 0 there, and on return attaches that rebuilt store back to signer
     * 1.
     */
    private SignerInformationStore addCounterSigners(CMSSignedData csd, SignerInformationStore source,
                                                     String signerPath) throws CMSException, CapiException, OperatorCreationException, CertificateEncodingException {

        // Unreachable from innerAddSign, which calls this only with a non-empty path.
        if (signerPath == null || signerPath.equals("")) return null;

        // The split gives the index for this level; indexOf below decides whether deeper levels
        // remain and where the rest of the path starts.
        String[] splittedPath = signerPath.split(":");
        Collection<SignerInformation> c = source.getSigners();
        // Copies the signers into a mutable list so one entry can be replaced without touching the
        // source store.
        List<SignerInformation> lSignerInformation = new LinkedList<SignerInformation>(c);
        int index = signerPath.indexOf(':');
        if (index != -1) {
            // there are other counter signature levels to find

            SignerInformation si = lSignerInformation.get(Integer.parseInt(splittedPath[0]));

            AttributeTable at = si.getUnsignedAttributes();

            // The recursion returns the whole rebuilt counter signature store of si, not just the
            // changed branch.
            SignerInformationStore siStore = addCounterSigners(csd, si.getCounterSignatures(),
                    signerPath.substring(index + 1));

            // The old counterSignature attribute is removed first, so only the store attached
            // below remains as this signer's counter signatures instead of being kept next to a
            // second attribute.
            if (at != null) {
                logger.debug("replacing CS attribute... ");
                Hashtable<?, ?> toRemove = at.toHashtable();
                toRemove.remove(CMSAttributes.counterSignature);
                si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(toRemove));
            }
            si = SignerInformation.addCounterSigners(si, siStore);
            // Replaces the signer at the same position, keeping the order of the other signers
            // unchanged.
            lSignerInformation.set(Integer.parseInt(splittedPath[0]), si);

            return new SignerInformationStore(lSignerInformation);
        } else {
            // it is the last level

            SignerInformation si = lSignerInformation.get(Integer.parseInt(signerPath));

            // Same attribute removal as the deeper branch, applied to the target signer at the end
            // of the path.
            AttributeTable at = si.getUnsignedAttributes();

            if (at != null) {
                logger.debug("replacing CS attribute... ");
                Hashtable<?, ?> toRemove = at.toHashtable();
                toRemove.remove(CMSAttributes.counterSignature);
                si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(toRemove));
            }

            // At the last level all signer infos of csd are attached as the counter signatures of
            // the target signer.
            si = SignerInformation.addCounterSigners(si, csd.getSignerInfos());
            lSignerInformation.set(Integer.parseInt(signerPath), si);
            return new SignerInformationStore(lSignerInformation);

        }
    }

    /**
     * Builds the signing session. With skipSigners it returns the bare builder; otherwise it adds
     * the signing certificate and a SignerInfoGenerator wired with the CAdES signed and unsigned
     * attribute generators.
     */
    private CadesSignedDataBuilder createSigningSession(CadesSignatureOptions options,
                                                        CadesSignedDataProxy csdp, boolean isCounterSignature, boolean skipSigners) throws CapiException,
            OperatorCreationException, CertificateEncodingException, SignatureException, CMSException,
            CertificateException {

        CadesSignedDataBuilder cb;

        try {
            cb = new CadesSignedDataBuilder(options, isCounterSignature, csdp, skipSigners);

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Constructor failures become code 1003 and keep the original exception as the cause.
            throw new CapiException("Internal error: " + ex.getMessage(), 1003, ex);
        }

        // no signer to add
        if (skipSigners) return cb;

        // These helpers run only when a signer is being added, so a rewrite-only session needs no
        // key or certificate.
        X509Certificate cert = retrieveCert(options);
        PrivateKey pKey = retrieveKey(options);
        Provider provider = retrieveProvider(options);

        try {
            cb.addCertificate(cert);
            logger.debug("Adding signer OK");
        } catch (IOException | CertificateEncodingException | CMSException e) {
            logger.error(e.getMessage(), e);
            throw new CapiException("Internal error: " + e.getMessage(), 1003, e);
        }
        logger.debug("Pkcs7addSigner ...");

        // The signature algorithm name combines the private key type with the digest requested in
        // the options.
        String algo = SignUtils.algoByKeyAndDigest(pKey, options.getDigestAlgorithm()).getJavaName();

        // check if the certificate requires an RS verified signer
        boolean verSig = new Certificate(cert.getEncoded()).isRsVerified();

        ContentSigner contentSigner;
        // The same isRsVerified flag chooses the VerRs content signer here and the VerRs
        // SignerInfoGenerator wrapper below, so both follow the certificate's setting.
        if (verSig) {
            contentSigner = new VerRsContentSignerBuilder(algo).setProvider(provider).build(pKey);
        } else {
            contentSigner = new JcaContentSignerBuilder(algo).setProvider(provider).build(pKey);
        }

        // Signer info digests also use the Bouncy Castle provider, whatever provider the key
        // itself uses.
        JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider);

        JcaSignerInfoGeneratorBuilder jcaSignerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(
                digestCalculatorProviderBuilder.build());

        LTResourceResolver ltResourceResolver = getLTResourceResolver(options, options.isResolveCertificateChainResources());

        jcaSignerInfoGeneratorBuilder.setSignedAttributeGenerator(new CadesSignedAttributeGenerator(options,
                cert));

        // The unsigned attribute generator receives the builder, the resolver and the verification
        // flag together with the certificate.
        jcaSignerInfoGeneratorBuilder.setUnsignedAttributeGenerator(new CadesUnSignedAttributeGenerator(
                ltResourceResolver, options, cb, cert, verSig));

        // Binds the content signer to the certificate that identifies the signer in the produced
        // signer info.
        SignerInfoGenerator signerInfoGen = jcaSignerInfoGeneratorBuilder.build(contentSigner, cert);

        if (verSig) cb.addSignerInfoGenerator(new VerRsSignerInfoGenerator(signerInfoGen));
        else cb.addSignerInfoGenerator(signerInfoGen);

        logger.debug("Pkcs7 generating...");

        return cb;
    }

    /**
     * Walks the signer path one level at a time. For "0:2" the first pass wraps signer 0 of sd as
     * a new proxy and leaves "2", and the second pass returns the proxy for counter signer 2 of
     * that wrapper. It returns null only when the path starts out null or empty.
     */
    private CadesSignedDataProxy findSignerProxy(CadesSignedDataProxy sd, String signerPath) throws CMSException,
            CertificateEncodingException, IOException, Exception {

        while (signerPath != null && !signerPath.equals("")) {

            Collection<SignerInformation> c = sd.getSignerInfos().getSigners();
            List<SignerInformation> lSignerInformation = new LinkedList<SignerInformation>(c);
            CadesSignedDataProxy sdContainer;

            String[] splittedPath = signerPath.split(":");

            int index = signerPath.indexOf(':');
            if (index == -1) {
                // Parsing a non-numeric index or getting an index past the end throws here, and
                // innerAddSign maps that to code 50040.
                return buildCounterSignatureProxy(sd, lSignerInformation.get(Integer.parseInt(signerPath)));
            } else {
                sdContainer = buildCounterSignatureProxy(sd,
                        lSignerInformation.get(Integer.parseInt(splittedPath[0])));

                signerPath = signerPath.substring(index + 1);
                sd = sdContainer;

            }
        }

        return null;
    }

    /**
     * Builds a separate attached CMSSignedData whose content is si's signature bytes and whose
     * signers are si's own counter signatures, so one nesting level of counter signatures can be
     * handled like top-level signers.
     */
    private static CadesSignedDataProxy buildCounterSignatureProxy(CadesSignedDataProxy oldProxy,
                                                                          SignerInformation si) throws CMSException, CertificateEncodingException, OperatorCreationException,
            IOException, Exception {

        CMSSignedDataGenerator data = new CMSSignedDataGenerator();

        // A counter signature covers the signature value of the signer it counters, so those bytes
        // become the content.
        CMSProcessableByteArray msg = new CMSProcessableByteArray(si.getSignature());

        SignerInformationStore signerStore = si.getCounterSignatures();
        LinkedList<X509Certificate> certs = oldProxy.getCertificates();
        LinkedList<CRL> crls = oldProxy.getCRLS();

        // here we have a counter signer counter signatures, then we add to the new content

        CMSSignedData cms;
        // The certificates and CRLs of the outer proxy are copied only when there are counter
        // signers to carry along.
        if (signerStore != null && signerStore.size() != 0) {
            JcaCertStore certStore = new JcaCertStore(certs);
            JcaCRLStore crlStore = new JcaCRLStore(crls);
            data.addCertificates(certStore);
            data.addCRLs(crlStore);
            data.addSigners(signerStore);
            // The true flag encapsulates the content, which is what lets innerAddSign read it back
            // through getSignedContent.
            cms = data.generate(msg, true);

        } else {
            // here there are no counter signature in this signer
            cms = data.generate(msg, true);
        }
        return new CadesSignedDataProxy(cms);
    }
}
