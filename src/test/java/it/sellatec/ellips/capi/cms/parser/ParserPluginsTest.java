/*
 * Checks that ParserUtils.parseDoc turns a signed or time-stamped file into a tree of
 * ParsedTransientDocument nodes and reports the right signers, certificates, CRLs and OCSP
 * responses. The helpers build CMS envelopes with SignedEnvelope, take their DER, wrap the bytes
 * with a file name as an InputHandler, parse them into the per-test temp directory, and then walk
 * the result with refDoc. The static CA is set once in @BeforeAll, before any test runs, and
 * supplies the TSA, OCSP and CRL endpoints and the certificates that results are compared against.
 * The cases are nested attached p7m with counter-signature and revocation data, detached p7m fed
 * by a selector with or without a digest matcher, TSD with hash-protected metadata, M7M MIME
 * messages, and files that carry no signature.
 */
package it.sellatec.ellips.capi.cms.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import esecurity.dts.DTSClient;
import esecurity.validator.bean.ParsedTransientDocument;
import esecurity.validator.bean.SignatureInformation;
import esecurity.validator.bean.TransientDocument;
import esecurity.validator.parser.utils.EventHandlerSelector;
import esecurity.validator.parser.utils.EventHandlerSelectorWithMatcher;
import esecurity.validator.parser.utils.FileSignatureMatcher;
import esecurity.validator.parser.utils.ParserUtils;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.vol.exception.ParsingException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Evidence;
import org.bouncycastle.asn1.cms.MetaData;
import org.bouncycastle.asn1.cms.TimeStampAndCRL;
import org.bouncycastle.asn1.cms.TimeStampTokenEvidence;
import org.bouncycastle.asn1.cms.TimeStampedData;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LoopbackCA;
import standin.SoftwareToken;

/**
 * The parser plug-ins, each reached through the host's {@link ParserUtils#parseDoc}.
 */
class ParserPluginsTest {

    /**
     * DATA is what every signature here covers; OTHER is different content, so any digest check
     * against it fails.
     */
    private static final byte[] DATA = "signed content".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER = "other content".getBytes(StandardCharsets.US_ASCII);

    /**
     * Shared by all tests; it supplies the TSA URL, the base URL serving /ocsp and /crl, and the
     * root, signer and TSA certificates.
     */
    private static LoopbackCA ca;

    /**
     * JUnit gives each test a fresh directory, and parse passes it as the last argument of
     * parseDoc.
     */
    @TempDir
    File tmp;

    @BeforeAll
    static void start() throws Exception {
        ca = LoopbackCA.get();
    }

    /**
     * The mode decides whether the data is embedded (IMPLICIT) or left out (EXPLICIT). When a
     * time-stamp is wanted, its parameters are set before addSigner, the order every time-stamped
     * signing in these tests uses.
     */
    private static SignedEnvelope sign(byte[] data, int mode, boolean timeStamp) throws Exception {
        SignedEnvelope env = new SignedEnvelope(mode);
        env.setData(data);
        if (timeStamp) {
            env.setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(ca.getTsaUrl()));
        }
        env.addSigner(SoftwareToken.get(), "rsa-signer");
        return env;
    }

    /**
     * The DER of the SignedData behind the envelope is the file the parser receives.
     */
    private static byte[] der(SignedEnvelope env) throws Exception {
        return env.getSignedDataProxy().getSignedData().getEncoded();
    }

    /**
     * The name matters: the parser sees it, and extracted content is named from it (see the sub_
     * check below).
     */
    private static InputHandler input(byte[] bytes, String name) throws Exception {
        return DataHandlerBuilder.get().setBytes(bytes).setName(name).buildInput();
    }

    /**
     * A null selector is for files whose content is embedded; the two nulls in the middle pass
     * nothing for the remaining parameters.
     */
    private ParsedTransientDocument parse(byte[] bytes, String name, EventHandlerSelector selector) throws Exception {
        return ParserUtils.parseDoc(input(bytes, name), selector, null, null, tmp);
    }

    /**
     * Fails the test unless exactly one child document was produced, so chaining refDoc calls also
     * proves that no level split into several documents.
     */
    private static ParsedTransientDocument refDoc(ParsedTransientDocument doc) {
        assertEquals(1, doc.getRefDocs().size());
        return (ParsedTransientDocument) doc.getRefDocs().get(0);
    }

    /**
     * Opens a new stream on each call and closes it with try-with-resources.
     */
    private static byte[] content(ParsedTransientDocument doc) throws Exception {
        try (InputStream in = doc.getInput().getInputAsNewStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * Lower-case hex, two digits per byte (0x0a gives "0a"), which is the form getRefsCertId is
     * compared against.
     */
    private static String sha256Hex(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** A signer that is whole, covers the given document and was made by the given subject. */
    private static void assertSigner(SignatureInformation si, String name, TransientDocument covered) {
        // Only the first referenced document is checked. Passing null skips that check, which is
        // how counter-signatures and time-stamp tokens are tested, since no document is compared
        // for them here.
        assertEquals(name, si.getSignerName());
        assertFalse(si.isCorrupted());
        assertNotNull(si.getSignatureDate());
        if (covered != null) {
            assertEquals(covered.getId(), si.getRefDocs().get(0).getDocId());
            assertTrue(si.getRefDocs().get(0).isVerified());
        }
    }

    @Test
    void attachedP7mInsideP7mIsParsedDownToTheContentWithAllSignatureData() throws Exception {
        // Builds two levels: an attached p7m over DATA, wrapped in a second attached p7m whose
        // signer is time-stamped. Signer 0 of the outer envelope is then counter-signed by
        // fetching its counter-signature, adding a signer and storing it back.
        byte[] inner = der(sign(DATA, SignedEnvelope.IMPLICIT, false));
        SignedEnvelope outer = sign(inner, SignedEnvelope.IMPLICIT, true);
        CounterSignedEnvelope counter = outer.getCounterSignature(0);
        counter.addSigner(SoftwareToken.get(), "rsa-signer");
        outer.setCounterSignature(0, counter);

        // The OCSP request identifies the signer certificate by its issuer (the root) hashed with
        // SHA-1 and by its serial number.
        CertificateID certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
                .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(ca.getRootCert()),
                ca.getRsaSignerCert().getSerialNumber());
        HttpURLConnection ocsp = (HttpURLConnection) new URL(ca.getBaseUrl() + "/ocsp").openConnection();
        // setDoOutput(true) lets the request body be written, so HttpURLConnection sends a POST.
        ocsp.setDoOutput(true);
        ocsp.getOutputStream().write(new OCSPReqBuilder().addRequest(certId).build().getEncoded());
        BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(IOUtils.toByteArray(ocsp.getInputStream())).getResponseObject();
        X509CRLHolder crl = new X509CRLHolder(IOUtils.toByteArray(new URL(ca.getBaseUrl() + "/crl")));
        // The certificates are kept and attribute certificates are set to null. The store holds
        // one CRL and one basic OCSP response, tagged id_pkix_ocsp_basic as
        // OtherRevocationInfoFormat, which is why exactly one of each is expected further down.
        CMSSignedData sd = outer.getSignedDataProxy().getSignedData();
        byte[] p7m = CMSSignedData.replaceCertificatesAndCRLs(sd, sd.getCertificates(), null,
                new CollectionStore<Object>(Arrays.asList(crl, new OtherRevocationInfoFormat(
                        OCSPObjectIdentifiers.id_pkix_ocsp_basic, ASN1Primitive.fromByteArray(basic.getEncoded()))))).getEncoded();

        // Each p7m layer becomes one node: the file, the inner p7m, and the unsigned content at
        // the bottom.
        ParsedTransientDocument doc = parse(p7m, "doc.txt.p7m.p7m", null);
        ParsedTransientDocument innerDoc = refDoc(doc);
        ParsedTransientDocument content = refDoc(innerDoc);
        assertTrue(doc.isSigned() && innerDoc.isSigned());
        assertFalse(content.isSigned());
        assertArrayEquals(DATA, content(content));
        // Only the pattern is fixed; for example "sub_12_doc.txt" matches, with the p7m extensions
        // gone from the original name.
        assertTrue(content.getInput().getName().matches("sub_[0-9]+_doc\\.txt"), content.getInput().getName());

        // The outer signer covers the inner p7m node. Its certificate reference is the SHA-256 hex
        // of the signer certificate's DER, and that same id must appear among the document's
        // certificates.
        SignatureInformation si = doc.getSignerInfo().get(0);
        assertSigner(si, "Test RSA Signer", innerDoc);
        assertEquals(sha256Hex(ca.getRsaSignerCert().getEncoded()), si.getRefsCertId());
        assertSigner(si.getCounterSignaturesInformation().get(0), "Test RSA Signer", null);
        assertTrue(si.getCounterSignaturesInformation().get(0).isCounterSignature());
        // The time-stamp token is reported as a signer of its own, signed by the TSA.
        assertSigner(si.getTimeStampTokens().get(0), "Test TSA", null);
        assertTrue(doc.getCerts().stream().anyMatch(c -> c.getId().equals(si.getRefsCertId())));
        assertEquals(1, doc.getCrls().size());
        assertEquals(1, doc.getOcspresps().size());
        assertSigner(innerDoc.getSignerInfo().get(0), "Test RSA Signer", content);

        // a p7m over a multipart e-mail goes to the p7m parser, not the M7M one
        byte[] eml = mime("B", "--B\r\n" + part("Content-Type: text/plain\r\n", DATA) + "--B--\r\n");
        // The whole e-mail comes back as the single content, byte for byte, rather than being
        // split into its MIME parts.
        ParsedTransientDocument mail = parse(der(sign(eml, SignedEnvelope.IMPLICIT, false)), "mail.eml.p7m", null);
        assertArrayEquals(eml, content(refDoc(mail)));
        assertSigner(mail.getSignerInfo().get(0), "Test RSA Signer", refDoc(mail));
    }

    @Test
    void detachedP7mTakesItsContentFromTheSelector() throws Exception {
        // EXPLICIT leaves DATA out of the envelope, so the lambda selector has to supply the
        // content to verify against.
        byte[] p7m = der(sign(DATA, SignedEnvelope.EXPLICIT, false));

        ParsedTransientDocument doc = parse(p7m, "doc.txt.p7m", () -> input(DATA, "doc.txt"));
        assertTrue(doc.isSigned());
        assertArrayEquals(DATA, content(refDoc(doc)));
        assertSigner(doc.getSignerInfo().get(0), "Test RSA Signer", refDoc(doc));

        // a content that is not the signed one: the signature is corrupted, the document not verified
        SignatureInformation wrong = parse(p7m, "doc.txt.p7m", () -> input(OTHER, "x")).getSignerInfo().get(0);
        assertTrue(wrong.isCorrupted());
        assertFalse(wrong.getRefDocs().get(0).isVerified());
    }

    /** A selector choosing, among its candidates, the first one the matcher accepts. */
    private static EventHandlerSelectorWithMatcher candidates(byte[]... contents) {
        // The matcher-free selectHandler throws, so the test fails if the parser takes that route
        // for this selector. The matcher variant tries the contents in order, builds a fresh
        // InputHandler for both the check and the result, and returns null when none is accepted.
        return new EventHandlerSelectorWithMatcher() {
            @Override
            public InputHandler selectHandler() {
                throw new AssertionError("the matcher is not used");
            }

            @Override
            public InputHandler selectHandler(FileSignatureMatcher matcher, String envelopeName) throws Exception {
                // The parser passes on the name the envelope was parsed under.
                assertEquals("doc.txt.p7m", envelopeName);
                for (byte[] c : contents) {
                    if (matcher.match(input(c, "candidate"))) {
                        return input(c, "candidate");
                    }
                }
                return null;
            }
        };
    }

    @Test
    void detachedP7mWithMatcherTakesOnlyTheCandidateWhoseDigestMatches() throws Exception {
        byte[] p7m = der(sign(DATA, SignedEnvelope.EXPLICIT, false));

        // OTHER comes first and must be rejected, so DATA, second in the list, is the content that
        // gets returned.
        ParsedTransientDocument doc = parse(p7m, "doc.txt.p7m", candidates(OTHER, DATA));
        assertArrayEquals(DATA, content(refDoc(doc)));
        assertSigner(doc.getSignerInfo().get(0), "Test RSA Signer", refDoc(doc));

        // Here the selector returns null: the result has no children and is not signed, and no
        // exception is raised.
        ParsedTransientDocument none = parse(p7m, "doc.txt.p7m", candidates(OTHER));
        assertTrue(none.getRefDocs().isEmpty());
        assertFalse(none.isSigned());
    }

    private static byte[] timeStamp(byte[] data) throws Exception {
        // Asks the CA's TSA for a SHA-256 token over the given bytes and returns its encoding.
        return new DTSClient(ca.getTsaUrl()).timeStamp(null, "SHA-256", data, null, true).toByteArray(false, true);
    }

    private static TimeStampAndCRL tsAndCrl(byte[] token) {
        // Wraps a token as a TimeStampAndCRL without any CRL.
        return new TimeStampAndCRL(ContentInfo.getInstance(token));
    }

    @Test
    void tsdStampsItsContentAndHashProtectedMetadata() throws Exception {
        // The metadata is hash-protected (TRUE), names the file doc.txt, and has no media type and
        // no other metadata.
        MetaData meta = new MetaData(ASN1Boolean.TRUE, new DERUTF8String("doc.txt"), null, null);
        byte[] metaDer = meta.getEncoded(ASN1Encoding.DER);
        // The first token covers the metadata DER followed by the content. With DATA at 14 bytes,
        // stamped is metaDer.length + 14 bytes long.
        byte[] stamped = new byte[metaDer.length + DATA.length];
        System.arraycopy(metaDer, 0, stamped, 0, metaDer.length);
        System.arraycopy(DATA, 0, stamped, metaDer.length, DATA.length);
        // the second token stamps the content alone, which a hash-protected TSD does not match
        TimeStampTokenEvidence evidence = new TimeStampTokenEvidence(new TimeStampAndCRL[] {
            tsAndCrl(timeStamp(stamped)), tsAndCrl(timeStamp(DATA)) });
        // The TSD has no data URI, carries the content inline and has two tokens. The parser
        // reports both tokens as signers, in the order they are stored.
        byte[] tsd = new ContentInfo(CMSObjectIdentifiers.timestampedData,
                new TimeStampedData(null, meta, new DEROctetString(DATA), new Evidence(evidence))).getEncoded();

        ParsedTransientDocument doc = parse(tsd, "doc.txt.tsd", null);
        assertTrue(doc.isSigned());
        ParsedTransientDocument content = refDoc(doc);
        assertArrayEquals(DATA, content(content));
        List<SignatureInformation> signers = doc.getSignerInfo();
        assertEquals(2, signers.size());
        assertSigner(signers.get(0), "Test TSA", content);
        assertTrue(signers.get(1).isCorrupted());
        assertFalse(signers.get(1).getRefDocs().get(0).isVerified());

        // a data URI naming an address of this machine is not read
        byte[] local = new ContentInfo(CMSObjectIdentifiers.timestampedData, new TimeStampedData(
                new DERIA5String(ca.getBaseUrl() + "/ca.cer"), null, new DEROctetString(DATA), new Evidence(evidence))).getEncoded();
        assertThrows(ParsingException.class, () -> parse(local, "doc.txt.tsd", null));
    }

    /**
     * A part is its headers, a base64 transfer encoding, a blank line, the MIME-wrapped base64
     * body and a closing CRLF, so the next boundary line starts on a new line.
     */
    private static String part(String headers, byte[] body) {
        return headers + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(body) + "\r\n";
    }

    /**
     * The boundary is quoted in the Content-Type header, and a blank line separates the headers
     * from the parts.
     */
    private static byte[] mime(String boundary, String body) {
        return ("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n" + body)
                .getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void m7mWellFormedOrWithPartsOffTheBoundary() throws Exception {
        byte[] tst = timeStamp(DATA);
        String content = part("Content-Type: application/octet-stream\r\n", DATA);
        // Content part first, then the timestamp-reply part, both under the declared boundary B.
        byte[] wellFormed = mime("B", "--B\r\n" + content + "--B\r\n"
                + part("Content-Type: application/timestamp-reply\r\n", tst) + "--B--\r\n");
        // declared boundary A, parts split by B, the time-stamp first and known by its description only
        byte[] offBoundary = mime("A", "--A\r\n" + part("Content-Type: application/octet-stream\r\n"
                + "Content-Description: time-stamp response\r\n", tst) + "--B\r\n" + content + "--B--\r\n");

        // Both layouts must give the same result: one DATA child and one TSA signer covering it.
        for (byte[] m7m : Arrays.asList(wellFormed, offBoundary)) {
            ParsedTransientDocument doc = parse(m7m, "doc.txt.m7m", null);
            assertTrue(doc.isSigned());
            ParsedTransientDocument sub = refDoc(doc);
            assertArrayEquals(DATA, content(sub));
            assertEquals(1, doc.getSignerInfo().size());
            assertSigner(doc.getSignerInfo().get(0), "Test TSA", sub);
        }

        // signed as a p7m, the M7M goes to the p7m parser and is its content
        ParsedTransientDocument p7m = parse(der(sign(wellFormed, SignedEnvelope.IMPLICIT, false)), "doc.txt.m7m.p7m", null);
        assertSigner(p7m.getSignerInfo().get(0), "Test RSA Signer", refDoc(p7m));
        assertSigner(refDoc(p7m).getSignerInfo().get(0), "Test TSA", refDoc(refDoc(p7m)));

        // a time-stamp with no content is a corrupt M7M; a multipart with no time-stamp is not an M7M
        byte[] noContent = mime("B", "--B\r\n" + part("Content-Type: application/timestamp-reply\r\n", tst) + "--B--\r\n");
        // Only the content-less message is checked here, and it must throw rather than parse.
        assertThrows(ParsingException.class, () -> parse(noContent, "doc.txt.m7m", null));
    }

    @Test
    void otherFilesArePlainUnsignedDocuments() throws Exception {
        // A CMS data ContentInfo has a CMS wrapper but no signature. Both it and the raw bytes
        // must come back unsigned, with no children and no signers.
        byte[] dataContentInfo = new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(DATA)).getEncoded();
        for (byte[] file : Arrays.asList(DATA, dataContentInfo)) {
            ParsedTransientDocument doc = parse(file, "doc.bin", null);
            assertFalse(doc.isSigned());
            assertTrue(doc.getRefDocs().isEmpty() && doc.getSignerInfo().isEmpty());
        }
    }
}
