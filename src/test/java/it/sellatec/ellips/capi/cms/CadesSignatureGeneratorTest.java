/*
 * Drives CadesSignatureGenerator through sign, addSign and updateSign, each passed in as a Job.
 * Each job writes its envelope to a file in the per-test directory, and the test reads the bytes
 * back. The envelopes are then checked with Bouncy Castle and SignedEnvelope for signers, content
 * mode, time-stamps, validation data and error codes. The loopback CA is fetched once before any
 * test and shared by the static helpers. Each test builds options with opts() and leaves the
 * output unset, because run() or code() attaches it.
 */
package it.sellatec.ellips.capi.cms;

import static org.junit.jupiter.api.Assertions.*;

import esecurity.dts.DTSClient;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.pkcs7.CompleteRevocationReferenceBuilder;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.signature.DefaultLTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LoopbackCA;
import standin.SoftwareToken;

/**
 * CadesSignatureGenerator jobs against the loopback CA, TSA and software token.
 */
class CadesSignatureGeneratorTest {

    /**
     * The content every envelope signs; verified() compares each envelope's content with it, so an
     * input built from other bytes fails there.
     */
    static final byte[] DATA = "content to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Set once in start() and read by the static helpers for the TSA and base URLs, the root
     * certificate and the RSA signer certificate.
     */
    static LoopbackCA ca;

    /**
     * JUnit gives each test a fresh directory; run() and code() create their output files in it.
     */
    @TempDir
    File dir;

    /**
     * Lets one helper drive sign, addSign or updateSign through a method reference such as
     * CadesSignatureGenerator::sign.
     */
    interface Job {
        void run(CadesSignatureGenerator g, CadesSignatureOptions o) throws CapiException;
    }

    @BeforeAll
    static void start() throws Exception {
        // Fetches the CA and the token before any test runs; the token returned here is dropped,
        // and opts() fetches it again for each options object.
        ca = LoopbackCA.get();
        SoftwareToken.get();
    }

    /**
     * Builds options for a key alias over the given input bytes, which may be plain data or an
     * earlier envelope; output stays unset until run() or code().
     */
    CadesSignatureOptions opts(String alias, byte[] input) throws Exception {
        CadesSignatureOptions o = new CadesSignatureOptions();
        o.setToken(SoftwareToken.get());
        o.setAlias(alias);
        o.setInput(DataHandlerBuilder.get().setBytes(input).buildInput());
        return o;
    }

    /**
     * Builds options with no policy OID, a SHA-256 request hash and the TSA certificate requested;
     * timeStamp() relies on SHA-256 when it checks the imprint.
     */
    static TimeStampOptions tsa(String url) {
        return new TimeStampOptions(new DTSClient(url), null, "SHA-256", true);
    }

    /**
     * Returns the envelope bytes the job wrote to a fresh file in the test directory.
     */
    byte[] run(Job job, CadesSignatureOptions o) throws Exception {
        File f = File.createTempFile("out", ".p7m", dir);
        TempFileOutputHandler out = (TempFileOutputHandler) DataHandlerBuilder.get().setTemp(f).buildOutput();
        // Turned off so the file is still there for Files.readAllBytes after out.close().
        out.setDeleteOnClose(false);
        o.setOutput(out);
        try {
            job.run(new CadesSignatureGenerator(), o);
        } finally {
            // Runs in finally so the handler is closed even when the job throws, before the
            // exception reaches the test.
            out.close();
        }
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Runs the job expecting an exception of exactly the given type or a subtype, and returns its
     * error code; the output file is never read.
     */
    int code(Job job, CadesSignatureOptions o, Class<? extends CapiException> type) throws Exception {
        o.setOutput(DataHandlerBuilder.get().setTemp(File.createTempFile("err", ".p7m", dir)).buildOutput());
        return assertThrows(type, () -> job.run(new CadesSignatureGenerator(), o)).getErrorCode();
    }

    /** Verifies every signer; the content is checked against DATA. */
    static SignedEnvelope verified(byte[] env, boolean detached) throws Exception {
        // A detached envelope is passed as Base64 text together with DATA as the external content;
        // an attached one is passed as raw bytes, with its content taken from inside.
        SignedEnvelope se = detached ? new SignedEnvelope(org.bouncycastle.util.encoders.Base64.toBase64String(env), DATA)
                : new SignedEnvelope(env);
        // Verifies every listed signer in turn, so a two-signer envelope has signers 0 and 1
        // verified.
        for (int i = 0; i < se.listSigners().length; i++) {
            se.verify(i);
        }
        assertArrayEquals(DATA, se.getData());
        return se;
    }

    /**
     * Parses the envelope again on each call and takes the i-th signer in Bouncy Castle's listing
     * order; an index past the end throws ArrayIndexOutOfBoundsException.
     */
    static SignerInformation signer(byte[] env, int i) throws Exception {
        return new CMSSignedData(env).getSignerInfos().getSigners().toArray(new SignerInformation[0])[i];
    }

    /** The signature time-stamp of signer i, checked to cover that signer's signature value. */
    static byte[] timeStamp(byte[] env, int i) throws Exception {
        // A null table means the signer has no unsigned attributes at all, so it cannot hold a
        // time-stamp.
        AttributeTable unsigned = signer(env, i).getUnsignedAttributes();
        assertNotNull(unsigned, "signature time-stamp");
        // Takes only the first value of the signature time-stamp attribute and re-encodes it as
        // DER; if the attribute is absent, get returns null and the chain throws.
        byte[] tst = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0)
                .toASN1Primitive().getEncoded(ASN1Encoding.DER);
        TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(tst));
        // The token's message imprint must equal the SHA-256 digest of the signer's signature
        // value; a stamp over the content or over another signer fails here.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer(env, i).getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        return tst;
    }

    /** Asserts the envelope carries a CRL, a basic OCSP response and the root certificate. */
    static void hasValidationData(byte[] env) throws Exception {
        CMSSignedData sd = new CMSSignedData(env);
        // getMatches(null) returns every entry in a store, so each check only asks that at least
        // one is present.
        assertFalse(sd.getCRLs().getMatches(null).isEmpty(), "CRL");
        assertFalse(sd.getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null).isEmpty(), "OCSP");
        // Certificate holders compare by their encoded structure, so the root is found whatever
        // object produced it.
        assertTrue(sd.getCertificates().getMatches(null).contains(new X509CertificateHolder(ca.getRootCert().getEncoded())));
    }

    /** The RSA signer's basic OCSP response, as the LT resolver fetches it. */
    static BasicOCSPResp basicOcsp() throws Exception {
        // Resolves the RSA signer's validation data at the current time without fetching the
        // chain, and takes the first OCSP response.
        return new DefaultLTResourceResolver(false).resolve(new Certificate(ca.getRsaSignerCert()), new Date())
                .getOcsps().get(0).getBasicOcspResponse();
    }

    /** The envelope with its revocation data replaced by one other revocation info. */
    static byte[] withRevocationInfo(byte[] env, ASN1ObjectIdentifier format, ASN1Encodable info) throws Exception {
        // Keeps the certificates, passes null to drop every CRL and stores a single other
        // revocation info; the signer infos are untouched, so the signatures still verify.
        CMSSignedData sd = new CMSSignedData(env);
        return CMSSignedData.replaceCertificatesAndCRLs(sd, sd.getCertificates(), null, new CollectionStore<Object>(Collections.singleton(
                new OtherRevocationInfoFormat(format, info)))).getEncoded();
    }

    /** The envelope with its revocation data replaced by a full OCSP response (RFC 5940), as other tools write it. */
    static byte[] withOcspResponse(byte[] env) throws Exception {
        // Wraps the basic response in a SUCCESSFUL OCSPResponse under id_ri_ocsp_response, unlike
        // the id_pkix_ocsp_basic form that hasValidationData looks for.
        return withRevocationInfo(env, CMSObjectIdentifiers.id_ri_ocsp_response,
                new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basicOcsp()).toASN1Structure());
    }

    /**
     * Counts full OCSP responses under id_ri_ocsp_response; the tests expect the single one
     * injected by withOcspResponse to come through as exactly one.
     */
    static int ocspResponses(byte[] env) throws Exception {
        return new CMSSignedData(env).getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null).size();
    }

    @Test
    void signBes() throws Exception {
        // RSA (verified-RSA path), attached, streamed BER, SHA-256: signing certificate v2
        byte[] env = run(CadesSignatureGenerator::sign, opts("rsa-signer", DATA));
        // Byte 1 is the first length octet after the outer SEQUENCE tag; 0x80 marks the
        // indefinite-length BER that streamed output writes.
        assertEquals((byte) 0x80, env[1], "indefinite length");
        SignedEnvelope se = verified(env, false);
        assertTrue(se.hasSigningCertificateV2(0));
        // A BES signer has a content-type signed attribute and no unsigned attributes, so it
        // carries no time-stamp.
        assertNotNull(signer(env, 0).getSignedAttributes().get(CMSAttributes.contentType));
        assertNull(signer(env, 0).getUnsignedAttributes());

        // EC (plain JCA path), detached, DER, SHA-1: signing certificate v1
        CadesSignatureOptions o = opts("ec-signer", DATA);
        o.setSignatureMode(SignatureMode.DETACHED);
        o.setDerEncoded(true);
        o.setDigestAlgorithm("SHA-1");
        env = run(CadesSignatureGenerator::sign, o);
        // Re-encoding the parsed structure as DER gives back the same bytes only when the output
        // was already DER.
        assertArrayEquals(ASN1Primitive.fromByteArray(env).getEncoded(ASN1Encoding.DER), env);
        assertNull(new CMSSignedData(env).getSignedContent());
        assertTrue(verified(env, true).hasSigningCertificate(0));
        // Checks the same detached envelope again through the streaming reader, with the content
        // supplied as a separate stream.
        new StreamSignedEnvelope(new ByteArrayInputStream(env), new ByteArrayInputStream(DATA)).verify(0);

        // the public entry points refuse missing input or output
        o.setInput(null);
        // The null check in sign runs before innerSign, so a null input gives 1001 whatever else
        // the options hold.
        assertEquals(1001, code(CadesSignatureGenerator::sign, o, CapiException.class));
    }

    @Test
    void signT() throws Exception {
        CadesSignatureOptions o = opts("rsa-signer", DATA);
        o.setSignatureLevel(SignatureLevel.T);
        o.setTimeStampOptions(tsa(ca.getTsaUrl()));
        byte[] env = run(CadesSignatureGenerator::sign, o);
        verified(env, false);
        timeStamp(env, 0);

        // no TSA client: refused by the unsigned attribute generator (generic generation error)
        o.setTimeStampOptions(null);
        // Only CapiException is required here, so a subclass would also pass; the code 50040 is
        // what tells this case apart from the TSA failure below.
        assertEquals(50040, code(CadesSignatureGenerator::sign, o, CapiException.class));
        // a failing TSA surfaces as the TSAException itself
        o.setTimeStampOptions(tsa(ca.getBaseUrl() + "/no-tsa"));
        // A bad TSA path gives 91007, TimeStampGenerator's code for any failure other than a bad
        // parameter, and the exception must be a TSAException.
        assertEquals(91007, code(CadesSignatureGenerator::sign, o, TSAException.class));
    }

    @Test
    void signWithValidationData() throws Exception {
        // {level, detached, includeChain, resolveChain, time-stamp}; without one, the signer's data is resolved now
        Object[][] cases = { { SignatureLevel.LT, false, false, false, true }, { SignatureLevel.LT, true, false, true, true },
            { SignatureLevel.T, false, true, false, true }, { SignatureLevel.BES, false, true, true, true },
            { SignatureLevel.BES, false, true, true, false } };
        for (Object[] c : cases) {
            CadesSignatureOptions o = opts("ec-signer", DATA);
            o.setSignatureLevel((SignatureLevel) c[0]);
            o.setSignatureMode((Boolean) c[1] ? SignatureMode.DETACHED : SignatureMode.ATTACHED);
            o.setIncludeCertificateChain((Boolean) c[2]);
            o.setResolveCertificateChainResources((Boolean) c[3]);
            o.setTimeStampOptions((Boolean) c[4] ? tsa(ca.getTsaUrl()) : null);
            byte[] env = run(CadesSignatureGenerator::sign, o);
            String name = Arrays.toString(c);
            // c[1] is true for detached mode, which must match an absent encapsulated content.
            assertEquals(c[1], new CMSSignedData(env).getSignedContent() == null, name);
            verified(env, (Boolean) c[1]);
            // With TSA options, a covering time-stamp is required even at level BES; without them,
            // the signer must have no unsigned attributes.
            if ((Boolean) c[4]) timeStamp(env, 0); else assertNull(signer(env, 0).getUnsignedAttributes(), name);
            hasValidationData(env);
        }
    }

    @Test
    void addParallelSigner() throws Exception {
        // Runs attached first, then detached; in the detached pass, addSign must first fail with
        // 50000 until the detached content is supplied.
        for (boolean detached : new boolean[] { false, true }) {
            CadesSignatureOptions o = opts("rsa-signer", DATA);
            o.setSignatureMode(detached ? SignatureMode.DETACHED : SignatureMode.ATTACHED);
            // Replaces the first envelope's revocation data with one full OCSP response, so the
            // test can check that the add keeps it.
            byte[] env = withOcspResponse(run(CadesSignatureGenerator::sign, o));

            CadesSignatureOptions add = opts("ec-signer", env);
            add.setSignatureMode(o.getSignatureMode());
            if (detached) {
                assertEquals(50000, code(CadesSignatureGenerator::addSign, add, CapiException.class));
                add.setDetachedContent(DataHandlerBuilder.get().setBytes(DATA).buildInput());
            }
            byte[] env2 = run(CadesSignatureGenerator::addSign, add);
            assertEquals(2, verified(env2, detached).listSigners().length);
            assertEquals(1, ocspResponses(env2));
            byte[] first = signer(env, 0).getSignature();
            // The original signature value must reappear at either index, since this test does not
            // fix the signer order of the merged envelope.
            assertTrue(Arrays.equals(first, signer(env2, 0).getSignature()) || Arrays.equals(first, signer(env2, 1).getSignature()));
        }

        // a basic OCSP response that embeds no responder certificate is carried over
        BasicOCSPResponse basic = BasicOCSPResponse.getInstance(basicOcsp().getEncoded());
        // Rebuilds the basic response with a null certificates field and stores it as the
        // envelope's only revocation info.
        byte[] bare = withRevocationInfo(run(CadesSignatureGenerator::sign, opts("rsa-signer", DATA)), OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                new BasicOCSPResponse(basic.getTbsResponseData(), basic.getSignatureAlgorithm(), basic.getSignature(), null));
        byte[] env3 = run(CadesSignatureGenerator::addSign, opts("ec-signer", bare));
        assertEquals(2, verified(env3, false).listSigners().length);
        // Exactly one basic OCSP entry must remain after the add, neither lost nor duplicated.
        assertEquals(1, new CMSSignedData(env3).getOtherRevocationInfo(OCSPObjectIdentifiers.id_pkix_ocsp_basic).getMatches(null).size());
    }

    @Test
    void counterSign() throws Exception {
        // an LT envelope: counter-signing again below carries its CRLs into a Bouncy Castle CRL store
        CadesSignatureOptions lt = opts("rsa-signer", DATA);
        lt.setSignatureLevel(SignatureLevel.LT);
        lt.setTimeStampOptions(tsa(ca.getTsaUrl()));
        byte[] env = run(CadesSignatureGenerator::sign, lt);

        CadesSignatureOptions o = opts("ec-signer", env);
        // Path "0" selects the first top-level signer; "0:0" below selects the first
        // counter-signer of that signer, as the nested getCounterSignature calls confirm.
        o.setSignaturePath("0");
        byte[] cs1 = run(CadesSignatureGenerator::addSign, o);
        CounterSignedEnvelope cse = verified(cs1, false).getCounterSignature(0);
        assertEquals(1, cse.listSigners().length);
        cse.verify(0);
        SignerInformation counter = signer(cs1, 0).getCounterSignatures().getSigners().iterator().next();
        // The counter-signature must carry no content-type signed attribute, unlike a top-level
        // signer.
        assertNull(counter.getSignedAttributes().get(CMSAttributes.contentType));

        o = opts("rsa-signer", cs1);
        o.setSignaturePath("0:0");
        byte[] cs2 = run(CadesSignatureGenerator::addSign, o);
        CounterSignedEnvelope first = verified(cs2, false).getCounterSignature(0);
        assertEquals(1, first.listSigners().length);
        CounterSignedEnvelope second = first.getCounterSignature(0);
        assertEquals(1, second.listSigners().length);
        second.verify(0);

        o.setSignaturePath("3");
        // The envelope has no signer 3, so the path is refused with 50040.
        assertEquals(50040, code(CadesSignatureGenerator::addSign, o, CapiException.class));
    }

    @Test
    void updateToTAndLT() throws Exception {
        // A BES envelope with one full OCSP response injected, used as the input for two separate
        // updates.
        byte[] bes = withOcspResponse(run(CadesSignatureGenerator::sign, opts("rsa-signer", DATA)));
        CadesSignatureOptions o = opts("rsa-signer", bes);
        o.setSignatureLevel(SignatureLevel.T);
        o.setTimeStampOptions(tsa(ca.getTsaUrl()));
        byte[] t = run(CadesSignatureGenerator::updateSign, o);
        verified(t, false);
        // Raising to T leaves the signature value unchanged; only unsigned data is added.
        assertArrayEquals(signer(bes, 0).getSignature(), signer(t, 0).getSignature());
        byte[] tst = timeStamp(t, 0);
        // The injected OCSP response survives the update as exactly one.
        assertEquals(1, ocspResponses(t));

        // BES with the include-chain flag: no time-stamp, the signer's data resolved now
        o = opts("rsa-signer", bes);
        o.setIncludeCertificateChain(true);
        byte[] chained = run(CadesSignatureGenerator::updateSign, o);
        // No unsigned attributes, yet hasValidationData passes, so the data sits in the envelope's
        // certificate and revocation sets rather than on the signer.
        assertNull(signer(chained, 0).getUnsignedAttributes());
        hasValidationData(chained);

        // T to LT keeps the time-stamp it has and adds the validation data
        o = opts("rsa-signer", t);
        o.setSignatureLevel(SignatureLevel.LT);
        o.setTimeStampOptions(tsa(ca.getTsaUrl()));
        byte[] lt = run(CadesSignatureGenerator::updateSign, o);
        assertEquals(1, verified(lt, false).listSigners().length);
        // The LT time-stamp bytes equal the T ones, so no new stamp is taken even though TSA
        // options are set.
        assertArrayEquals(tst, timeStamp(lt, 0));
        hasValidationData(lt);

        // a detached BES straight to LT
        CadesSignatureOptions d = opts("ec-signer", DATA);
        d.setSignatureMode(SignatureMode.DETACHED);
        bes = run(CadesSignatureGenerator::sign, d);
        o = opts("ec-signer", bes);
        o.setSignatureMode(SignatureMode.DETACHED);
        o.setSignatureLevel(SignatureLevel.LT);
        o.setTimeStampOptions(tsa(ca.getTsaUrl()));
        // The detached content is supplied to the update, as addSign also required in
        // addParallelSigner.
        o.setDetachedContent(DataHandlerBuilder.get().setBytes(DATA).buildInput());
        lt = run(CadesSignatureGenerator::updateSign, o);
        assertNull(new CMSSignedData(lt).getSignedContent());
        verified(lt, true);
        timeStamp(lt, 0);
        hasValidationData(lt);
    }

    @Test
    void completeRevocationReferences() throws Exception {
        // Builds revocation references for the RSA signer certificate; one CRL/OCSP reference
        // holding a CRL id and one OCSP id is expected.
        CompleteRevocationRefs refs = new CompleteRevocationReferenceBuilder(new Certificate(ca.getRsaSignerCert())).build();
        assertEquals(1, refs.getCrlOcspRefs().length);
        CrlValidatedID crl = refs.getCrlOcspRefs()[0].getCrlids().getCrls()[0];
        // the issuer as the CRL encodes it (the CA's subject), RDN order included
        assertArrayEquals(ca.getRootCert().getSubjectX500Principal().getEncoded(),
                crl.getCrlIdentifier().getCrlIssuer().getEncoded());
        // the CA numbers its CRLs in sequence: the referenced one precedes the next one served
        X509CRLHolder next = new X509CRLHolder(new URL(ca.getBaseUrl() + "/crl").openStream());
        // For example, if the CA now serves CRL number 8, the referenced CRL must be number 7.
        assertEquals(CRLNumber.getInstance(next.getExtension(Extension.cRLNumber).getParsedValue()).getCRLNumber().subtract(BigInteger.ONE),
                crl.getCrlIdentifier().getCrlNumber());
        // The same reference entry also holds exactly one OCSP response id next to the CRL id.
        assertEquals(1, refs.getCrlOcspRefs()[0].getOcspids().getOcspResponses().length);
    }
}
