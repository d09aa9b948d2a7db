/*
 * Exercises SignedEnvelope directly: it is built from DER, PEM, bare Base64 or detached input,
 * verified, its signer attributes read, created with options, time-stamped, merged and
 * counter-signed. Each test signs DATA with the shared software token and usually re-parses the
 * encoded result, so every check runs against what was actually serialized. The CA and token are
 * set once in @BeforeAll, and code() turns an expected CapiException into its error code so that
 * failures can be compared by number. SignedEnvelopeUtils and CadesSignedDataProxy are checked on
 * envelopes made the same way.
 */
package it.sellatec.ellips.capi.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import esecurity.dts.DTSClient;
import esecurity.dts.TimeStampToken;
import it.sellatec.ellips.capi.cms.CadesSignedDataProxy;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.vol.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedList;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.LoopbackCA;
import standin.SoftwareToken;

class SignedEnvelopeTest {

    /**
     * The tamper test searches the DER for these bytes, which works because an implicit envelope
     * holds them verbatim.
     */
    static final byte[] DATA = "contract text".getBytes(StandardCharsets.UTF_8);
    static LoopbackCA ca;
    static SoftwareToken token;

    @BeforeAll
    static void start() throws Exception {
        ca = LoopbackCA.get();
        token = SoftwareToken.get();
    }

    /**
     * Creates one signer with default options; callers may add more signers before encoding.
     */
    static SignedEnvelope signed(int mode) throws CapiException {
        SignedEnvelope env = new SignedEnvelope(mode);
        env.setData(DATA);
        env.addSigner(token, "rsa-signer");
        return env;
    }

    static byte[] der(String pem) throws Exception {
        // Reads the package-visible pkcs7SignedData field and re-encodes it through CMSSignedData
        // to get DER bytes.
        return new CMSSignedData(new SignedEnvelope(pem).pkcs7SignedData.getEncoded()).getEncoded();
    }

    static int code(Executable e) {
        // Fails the test if nothing is thrown or if a different exception type is thrown.
        return assertThrows(CapiException.class, e::run).getErrorCode();
    }

    /**
     * Exists so that the lambdas given to code() may throw checked exceptions.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void parsesDerBase64PemAndDetached() throws Exception {
        String pem = signed(SignedEnvelope.IMPLICIT).getEncoded();
        assertTrue(pem.startsWith("-----BEGIN PKCS7-----"));
        byte[] der = der(pem);
        // Four input forms: DER, PEM, Base64 without PEM armour, and DER with the boolean flag
        // set. Each must give the same content, type, signer DN and certificate count, and each
        // must verify.
        for (SignedEnvelope env : new SignedEnvelope[] { new SignedEnvelope(der), new SignedEnvelope(pem),
                new SignedEnvelope(Base64.toBase64String(der)), new SignedEnvelope(der, true) }) {
            assertArrayEquals(DATA, env.getData());
            assertEquals(SignedEnvelope.TYPEDATA, env.getDataType());
            assertEquals("CN=Test RSA Signer,O=Test,C=IT", env.listSigners()[0]);
            assertEquals(1, env.listCertificates().size());
            env.verify(0);
        }
        String detached = signed(SignedEnvelope.EXPLICIT).getEncoded();
        // A detached envelope cannot be opened without its data; once given DATA it verifies and
        // returns DATA.
        assertEquals(50000, code(() -> new SignedEnvelope(detached)));
        SignedEnvelope env = new SignedEnvelope(detached, DATA);
        env.verify(0);
        assertArrayEquals(DATA, env.getData());
        assertEquals(50021, code(() -> new SignedEnvelope("not an envelope")));
        assertEquals(1001, code(() -> new SignedEnvelope((byte[]) null)));
    }

    @Test
    void verifiesAndReadsSigner() throws Exception {
        SignedEnvelope env = new SignedEnvelope(signed(SignedEnvelope.IMPLICIT).getEncoded());
        // verify returns the signer certificate wrapper, the same certificate that
        // getSignerCertificate gives.
        assertEquals(ca.getRsaSignerCert(), env.verify(0).getInternalCert());
        assertEquals(ca.getRsaSignerCert(), env.getSignerCertificate(0).getInternalCert());
        assertEquals(Constants.SHA256, env.getSignerDigestAlg(0));
        assertEquals(SignedEnvelope.SHA256, env.getSignerDigestAlgOid(0));
        assertNotNull(env.getSignerEncryptionAlg(0));
        assertEquals(256, env.getSignature(0).length);
        // The message-digest attribute is the SHA-256 of DATA.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), env.getMessageDigest(0));
        assertEquals(new java.text.SimpleDateFormat("yyyy").format(new Date()), env.getSigningTime(0, "yyyy"));
        // With SHA-256 the signer carries signing-certificate v2 and not v1.
        assertTrue(env.hasSigningCertificateV2(0));
        assertFalse(env.hasSigningCertificate(0));
        assertEquals(SignedEnvelope.SHA256, env.getSigningCertificateV2HashAlg(0));
        assertFalse(env.hasNoSignerAttribute(0));
        assertTrue(env.hasRFC5652_SignedAttrDER(0));
        // Out-of-range indices give the same code whether the index is too high (1 with one
        // signer) or negative.
        assertEquals(50010, code(() -> env.verify(1)));
        assertEquals(50010, code(() -> env.getSignature(-1)));

        // Flips the low bit of the first content byte, so 'c' (0x63) becomes 'b' (0x62). The bytes
        // still parse, but verify(0) fails with its own code.
        byte[] tampered = der(signed(SignedEnvelope.IMPLICIT).getEncoded());
        int at = indexOf(tampered, DATA);
        tampered[at] ^= 1;
        assertEquals(3010, code(() -> new SignedEnvelope(tampered).verify(0)));
    }

    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    @Test
    void createsWithOptionsAndTwoSigners() throws Exception {
        // SHA-1 digest. The first signer is dated at the epoch; signing time is switched off
        // before the second signer is added. The root certificate is added after both signers and
        // is still encoded.
        SignedEnvelope env = new SignedEnvelope(SignedEnvelope.IMPLICIT);
        env.setDigestAlg(SignedEnvelope.SHA1);
        env.setData(DATA);
        env.addSigner(token, "rsa-signer", new Date(0));
        env.includeSigningTime(false);
        env.addSigner(token, "rsa-signer", true);
        env.addCertificate(ca.getRootCert().getEncoded());
        assertEquals(2, env.listCertificates().size());
        SignedEnvelope back = new SignedEnvelope(env.getEncoded());
        assertEquals(2, back.listSigners().length);
        assertEquals(2, back.listCertificates().size());
        back.verify(0);
        back.verify(1);
        assertEquals(Constants.SHA1, back.getSignerDigestAlg(0));
        // DER sorts the signer set, so the dated signer may come back at either index
        String t0 = back.getSigningTime(0, "yyyy-MM-dd HH", "Asia/Tokyo");
        String t1 = back.getSigningTime(1, "yyyy-MM-dd HH", "Asia/Tokyo");
        assertEquals("1970-01-01 09", t0 != null ? t0 : t1);
        assertNull(t0 != null ? t1 : t0);
        // With SHA-1, signer 0 carries the v1 signing-certificate attribute.
        assertTrue(back.hasSigningCertificate(0));
        // Adding the certificate before the signer gives the same count of two, so the order of
        // the calls does not change it.
        SignedEnvelope before = new SignedEnvelope(SignedEnvelope.IMPLICIT);
        before.setData(DATA);
        before.addCertificate(ca.getRootCert().getEncoded());
        before.addSigner(token, "rsa-signer");
        assertEquals(2, new SignedEnvelope(before.getEncoded()).listCertificates().size());

        SignedEnvelope digest = new SignedEnvelope(SignedEnvelope.EXPLICIT);
        // TYPEDIGEST means the data given is already the SHA-256 digest; verification against the
        // full DATA then succeeds.
        digest.setData(MessageDigest.getInstance("SHA-256").digest(DATA), SignedEnvelope.TYPEDIGEST);
        digest.addSigner(token, "rsa-signer");
        new SignedEnvelope(digest.getEncoded(), DATA).verify(0);
        assertEquals(1002, code(() -> new SignedEnvelope(SignedEnvelope.IMPLICIT).setDigestAlg("MD5")));
    }

    @Test
    void timeStampsAtSigning() throws Exception {
        // Three ways of reaching the TSA: URL with credentials, URL with an HttpsClient, and a
        // DTSClient. Each must yield a token signed by the CA's TSA certificate.
        SignedEnvelope[] envs = new SignedEnvelope[3];
        for (int i = 0; i < 3; i++) {
            envs[i] = new SignedEnvelope(SignedEnvelope.IMPLICIT);
            envs[i].setData(DATA);
        }
        envs[0].setSignatureTimeStampParams(ca.getTsaUrl(), "SHA-256", null, true, "user", "secret");
        envs[1].setSignatureTimeStampParams(ca.getTsaUrl(), "SHA-256", null, true, new HttpsClient());
        envs[2].setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(ca.getTsaUrl()));
        for (SignedEnvelope env : envs) {
            env.addSigner(token, "rsa-signer");
            SignedEnvelope back = new SignedEnvelope(env.getEncoded());
            back.verify(0);
            TimeStampToken tst = new TimeStampToken(back.getSignatureTimeStampToken(0));
            assertEquals(ca.getTsaCert(), tst.getTSACert().getInternalCert());
        }

        SignedEnvelope plain = signed(SignedEnvelope.IMPLICIT);
        // The token covers signer 0's signature value and is attached after signing. The byte form
        // round-trips unchanged, and the token-object form is accepted as well.
        byte[] token1 = new DTSClient(ca.getTsaUrl()).timeStamp(null, "SHA-256", plain.getSignature(0), null, true)
                .toByteArray(false, true);
        plain.setSignatureTimeStampToken(0, token1);
        assertArrayEquals(token1, new SignedEnvelope(plain.getEncoded()).getSignatureTimeStampToken(0));
        SignedEnvelope plain2 = signed(SignedEnvelope.IMPLICIT);
        plain2.setSignatureTimeStampToken(0, new DTSClient(ca.getTsaUrl()).timeStamp(null, "SHA-256", plain2.getSignature(0), null, true));
        assertNotNull(new SignedEnvelope(plain2.getEncoded()).getSignatureTimeStampToken(0));
    }

    @Test
    void mergesTwoEnvelopes() throws Exception {
        // Two implicit envelopes over the same DATA merge into two signers and two certificate
        // entries, both before and after re-encoding.
        byte[] a = der(signed(SignedEnvelope.IMPLICIT).getEncoded());
        byte[] b = der(signed(SignedEnvelope.IMPLICIT).getEncoded());
        SignedEnvelope merged = new SignedEnvelope(a, b);
        assertEquals(2, new SignedEnvelope(merged.getEncoded()).listSigners().length);
        assertEquals(2, merged.listSigners().length);
        assertEquals(2, merged.listCertificates().size());
        merged.verify(1);

        String c = signed(SignedEnvelope.EXPLICIT).getEncoded();
        String d = signed(SignedEnvelope.EXPLICIT).getEncoded();
        // Merging detached envelopes needs DATA, and so does parsing the merged result again.
        SignedEnvelope mergedDetached = new SignedEnvelope(c, d, DATA);
        assertEquals(2, mergedDetached.listSigners().length);
        mergedDetached.verify(1);
        SignedEnvelope back = new SignedEnvelope(mergedDetached.getEncoded(), DATA);
        assertEquals(2, back.listSigners().length);
        back.verify(1);
    }

    @Test
    void counterSigns() throws Exception {
        SignedEnvelope env = signed(SignedEnvelope.IMPLICIT);
        assertFalse(env.hasCounterSignature(0));
        // The counter-signature is fetched, signed and stored back; hasCounterSignature is false
        // before and true after the re-parse.
        CounterSignedEnvelope cs = env.getCounterSignature(0);
        cs.addSigner(token, "rsa-signer");
        env.setCounterSignature(0, cs);
        SignedEnvelope back = new SignedEnvelope(env.getEncoded());
        assertTrue(back.hasCounterSignature(0));
        back.verify(0);
        CounterSignedEnvelope read = back.getCounterSignature(0);
        assertEquals(1, read.listSigners().length);
        read.verify(0);
    }

    @Test
    void utilsFindCertificateAndToken() throws Exception {
        SignedEnvelope env = new SignedEnvelope(SignedEnvelope.IMPLICIT);
        env.setData(DATA);
        env.setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(ca.getTsaUrl()));
        env.addSigner(token, "rsa-signer");
        CMSSignedData sd = new CMSSignedData(der(env.getEncoded()));
        SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
        // The chain lists the root first, so the search has to pick the signer certificate by more
        // than its position.
        LinkedList<X509Certificate> chain = new LinkedList<X509Certificate>();
        chain.add(ca.getRootCert());
        chain.add(ca.getRsaSignerCert());
        assertEquals(ca.getRsaSignerCert(), SignedEnvelopeUtils.searchSigningCertificate(si, chain));
        assertNotNull(SignedEnvelopeUtils.getTimeStampToken(si.getUnsignedAttributes()).getDate());
    }

    @Test
    void proxyReadsParsedEnvelope() throws Exception {
        SignedEnvelope env = signed(SignedEnvelope.IMPLICIT);
        // Adding a second signer to an envelope that is already signed gives two signers in the
        // parsed proxy.
        env.addSigner(token, "rsa-signer");
        CadesSignedDataProxy proxy = new SignedEnvelope(env.getEncoded()).getSignedDataProxy();
        assertEquals(2, proxy.getNumberOfSigners());
        assertEquals(ca.getRsaSignerCert(), proxy.getCertificates().get(0));
        // No CRLs or OCSP responses were added, so both lists are empty.
        assertTrue(proxy.getCRLS().isEmpty());
        assertTrue(proxy.getBasicOCSPResponses().isEmpty());
        assertNotNull(proxy.getSigningTime(1));
        assertTrue(proxy.getRawSignature(0).length > 256);
        // The proxy rejects index 2 with the same code the envelope uses for out-of-range signers.
        assertEquals(50010, code(() -> proxy.getRawSignature(2)));
    }
}
