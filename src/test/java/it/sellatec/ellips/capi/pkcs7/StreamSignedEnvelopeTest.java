/*
 * These tests drive StreamSignedEnvelope through signing, reading, merging, counter-signing and
 * time-stamping, with every envelope and content passed as byte streams. Each case builds an
 * envelope in IMPLICIT mode, which carries the content, or EXPLICIT mode, which does not, and
 * signs DATA under ALIAS. It then reads the bytes back through a constructor that takes either an
 * OutputStream for the carried content or an InputStream with the detached content. The CA and
 * token are fetched once in startCa and shared by all tests, supplying the certificates, the TSA
 * URL and the signing key.
 */
package it.sellatec.ellips.capi.pkcs7;

import static org.junit.jupiter.api.Assertions.*;

import esecurity.dts.DTSClient;
import esecurity.dts.TimeStampToken;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import standin.LoopbackCA;
import standin.SoftwareToken;

/**
 * StreamSignedEnvelope: signing, time-stamping, reading, merging and counter-signing through
 * streams, on the stand-in CA, TSA and token.
 */
public class StreamSignedEnvelopeTest {

	/**
	 * Kept ASCII so that its bytes appear unchanged inside an attached envelope, which
	 * tamperedContentFailsVerify relies on to locate them.
	 */
	private static final byte[] DATA = "streamed content to sign".getBytes(StandardCharsets.US_ASCII);
	private static final String ALIAS = "rsa-signer";
	/**
	 * IMPLICIT envelopes can be read with a content OutputStream, while reading an EXPLICIT one
	 * that way throws 50000.
	 */
	private static final int IMPLICIT = StreamSignedEnvelope.IMPLICIT, EXPLICIT = StreamSignedEnvelope.EXPLICIT;

	private static LoopbackCA ca;
	private static SoftwareToken token;

	/**
	 * Runs once before any test, so both fields below are set before the helpers use them.
	 */
	@BeforeAll
	static void startCa() throws Exception {
		ca = LoopbackCA.get();
		token = SoftwareToken.get();
	}

	private static InputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	/** Signs DATA with the token found by alias and returns the envelope written. */
	private static byte[] sign(StreamSignedEnvelope env) throws CapiException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// No token is passed, so the signer is looked up by alias; a null date is passed for the
		// signing time.
		env.addSigner(ALIAS, null, in(DATA), out);
		return out.toByteArray();
	}

	private static byte[] sign(int mode) throws CapiException {
		return sign(new StreamSignedEnvelope(mode));
	}

	private static StreamSignedEnvelope readAttached(byte[] env) throws CapiException {
		// The cast selects the overload whose content argument is an OutputStream; with null the
		// carried content is read but not copied anywhere.
		return new StreamSignedEnvelope(in(env), (OutputStream) null);
	}

	private static void assertCode(int code, Executable call) {
		// assertThrows returns the thrown exception, so its error code can be compared as well as
		// its type.
		assertEquals(code, assertThrows(CapiException.class, call).getErrorCode());
	}

	/** The signature time-stamp of signer 0 stamps the SHA-256 of its signature value. */
	private static void assertStampsSignature(StreamSignedEnvelope env) throws Exception {
		byte[] tst = env.getSignatureTimeStampToken(0);
		assertNotNull(tst);
		// The token bytes are a ContentInfo, which Bouncy Castle parses to reach the message
		// imprint inside TSTInfo.
		byte[] imprint = new org.bouncycastle.tsp.TimeStampToken(ContentInfo.getInstance(tst)).getTimeStampInfo().getMessageImprintDigest();
		// The imprint must equal the SHA-256 of the signature value, not of the content, which
		// proves that the signature itself was stamped.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(env.getSignature(0)), imprint);
	}

	@Test
	void signsFromStreamsAttachedAndDetached() throws Exception {
		Date when = new Date(1700000000000L);
		StreamSignedEnvelope attached = new StreamSignedEnvelope(IMPLICIT);
		ByteArrayOutputStream envOs = new ByteArrayOutputStream();
		attached.addCertificate(ca.getRootCert().getEncoded());
		attached.addSigner(ALIAS, when, in(DATA), envOs);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The attached form is read with a content OutputStream, which receives DATA as it is
		// parsed.
		StreamSignedEnvelope read = new StreamSignedEnvelope(in(envOs.toByteArray()), content);
		assertArrayEquals(DATA, content.toByteArray());
		assertTrue(read.listCertificates().contains(new Certificate(ca.getRootCert())));
		assertEquals(ca.getRsaSignerCert(), read.verify(0).getInternalCert());
		// The expected text is formatted in UTC with the same pattern, so the check does not
		// depend on the JVM time zone; the date has no milliseconds, so seconds precision loses
		// nothing.
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(when), read.getSigningTime(0, "yyyyMMddHHmmss", "UTC"));

		envOs = new ByteArrayOutputStream();
		// A detached envelope signed with an explicit token is verified by passing DATA back in as
		// an InputStream.
		new StreamSignedEnvelope(EXPLICIT).addSigner(token, ALIAS, null, in(DATA), envOs);
		assertEquals(ca.getRsaSignerCert(), new StreamSignedEnvelope(in(envOs.toByteArray()), in(DATA)).verify(0).getInternalCert());
	}

	@Test
	void signsTwiceThenEncodesAsBase64AndDer() throws Exception {
		StreamSignedEnvelope env = new StreamSignedEnvelope(IMPLICIT);
		env.setDigestAlg(StreamSignedEnvelope.SHA1);
		env.includeSigningTime(false);
		assertEquals(1, env.addSigner(ALIAS, null, in(DATA)).length);
		env.addCertificate(ca.getRootCert().getEncoded());
		assertEquals(2, env.addSigner(token, ALIAS, null, in(DATA)).length);
		env.addCertificate(ca.getTsaCert().getEncoded());

		ByteArrayOutputStream b64 = new ByteArrayOutputStream(), der = new ByteArrayOutputStream();
		env.getEncoded(in(DATA), b64, true, false);
		env.getEncoded(in(DATA), der);
		assertArrayEquals(der.toByteArray(), Base64.decode(b64.toByteArray()));
		// After the two encodings above, a further getEncoded call on the same object is expected
		// to fail with code 50001.
		assertCode(50001, () -> env.getEncoded(in(DATA), new ByteArrayOutputStream()));

		StreamSignedEnvelope read = readAttached(der.toByteArray());
		assertEquals(2, read.listSigners().length);
		assertTrue(read.listCertificates().stream().anyMatch(c -> c.getInternalCert().equals(ca.getRootCert())));
		assertTrue(read.listCertificates().contains(new Certificate(ca.getTsaCert())));
		for (int i = 0; i < 2; i++) {
			read.verify(i);
			assertTrue(read.hasSigningCertificate(i));
			assertNull(read.getSigningTime(i, "yyyy"));
		}
	}

	@Test
	void signsByAppletWithTimeStamp() throws Exception {
		StreamSignedEnvelope env = new StreamSignedEnvelope(EXPLICIT);
		env.setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(ca.getTsaUrl()));
		env.addCertificate(ca.getRootCert().getEncoded());
		// The applet path also returns the signer count.
		assertEquals(1, env.addSignerByApplet(ALIAS, null, in(DATA)).length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The envelope is EXPLICIT, so DATA must be supplied again both for encoding and for
		// reading.
		env.getEncoded(in(DATA), out);
		StreamSignedEnvelope read = new StreamSignedEnvelope(in(out.toByteArray()), in(DATA));
		read.verify(0);
		assertTrue(read.listCertificates().contains(new Certificate(ca.getRootCert())));
		assertStampsSignature(read);
	}

	@Test
	void rejectsMissingSignerOrData() throws Exception {
		// A null alias or a null content stream gives code 1001. An unknown alias is only required
		// to throw some CapiException.
		assertCode(1001, () -> new StreamSignedEnvelope(IMPLICIT).addSigner(null, new Date(), in(DATA), new ByteArrayOutputStream()));
		assertCode(1001, () -> new StreamSignedEnvelope(IMPLICIT).addSigner(ALIAS, new Date(), null, new ByteArrayOutputStream()));
		assertThrows(CapiException.class, () -> new StreamSignedEnvelope(IMPLICIT).addSigner("no-such-alias", null, in(DATA)));
	}

	@Test
	void timeStampsAtSigningWithEachTsaForm() throws Exception {
		String url = ca.getTsaUrl();
		StreamSignedEnvelope[] envs = { new StreamSignedEnvelope(IMPLICIT), new StreamSignedEnvelope(IMPLICIT), new StreamSignedEnvelope(IMPLICIT) };
		// Three ways of reaching the same TSA: a URL with HttpsClient, a URL with a user and
		// password, and a DTSClient. Each must produce a stamp over its signature.
		envs[0].setSignatureTimeStampParams(url, "SHA-256", null, true, new HttpsClient());
		envs[1].setSignatureTimeStampParams(url, "SHA-256", null, true, "user", "password");
		envs[2].setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(url));
		for (StreamSignedEnvelope env : envs) {
			StreamSignedEnvelope read = readAttached(sign(env));
			read.verify(0);
			assertStampsSignature(read);
		}

		// co-signing an envelope signed in 2001 stamps only the new signer
		ByteArrayOutputStream first = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		new StreamSignedEnvelope(IMPLICIT).addSigner(ALIAS, new Date(1000000000000L), in(DATA), first);
		StreamSignedEnvelope cosign = readAttached(first.toByteArray());
		// The stamp settings are set only on the re-read envelope, so they apply to the signer
		// added next and not to the existing one.
		cosign.setSignatureTimeStampParams(url, "SHA-256", null, true, new HttpsClient());
		cosign.addSigner(token, ALIAS, null, in(DATA), out);
		StreamSignedEnvelope read = readAttached(out.toByteArray());
		for (int i = 0; i < 2; i++) {
			read.verify(i);
			// Written as an equality so it holds whatever the signer order: the signer whose year
			// is 2001 must have no token, and the new signer must have one.
			assertEquals("2001".equals(read.getSigningTime(i, "yyyy", "UTC")), read.getSignatureTimeStampToken(i) == null);
		}
	}

	@Test
	void failsSigningWhenTsaFails() throws Exception {
		StreamSignedEnvelope env = new StreamSignedEnvelope(IMPLICIT);
		// Points to a path with no TSA. A failed stamp makes the whole signing fail with 91007
		// rather than produce an unstamped signature.
		env.setSignatureTimeStampParams(ca.getBaseUrl() + "/no-tsa", "SHA-256", null, true, new HttpsClient());
		assertCode(91007, () -> sign(env));
	}

	@Test
	void readsAndVerifies() throws Exception {
		StreamSignedEnvelope read = readAttached(sign(IMPLICIT));
		assertEquals(1, read.listSigners().length);
		assertEquals(1, read.listCertificates().size());
		assertEquals(ca.getRsaSignerCert(), read.verify(0).getInternalCert());
		assertEquals(VerifyInfo.FailureReason.NONE.value(), read.getSignatureInvalidityReason(0));
		VerificationResult result = read.getSignatureVerificationResult(0);
		assertTrue(result.isRelaxedValid() && result.isMessageDigestMatchCalculatedValue());
		assertTrue(read.hasSigningCertificateV2(0));
		assertNotEquals("Envelope not signed yet", read.toString());
		assertEquals("Envelope not signed yet", new StreamSignedEnvelope(IMPLICIT).toString());
		// A detached envelope has no content to copy out, so reading it with a content
		// OutputStream throws 50000.
		assertCode(50000, () -> new StreamSignedEnvelope(in(sign(EXPLICIT)), new ByteArrayOutputStream()));
	}

	@Test
	void tamperedContentFailsVerify() throws Exception {
		byte[] env = sign(IMPLICIT);
		String text = new String(env, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so indexOf returns the byte offset of DATA.
		// Flipping bit 0 turns its first byte 's' (0x73) into 'r' (0x72), changing the content but
		// not the structure.
		env[text.indexOf(new String(DATA, StandardCharsets.ISO_8859_1))] ^= 1;
		StreamSignedEnvelope attached = readAttached(env);
		// The detached case fails in the same way by pairing a valid envelope with different
		// content.
		StreamSignedEnvelope detached = new StreamSignedEnvelope(in(sign(EXPLICIT)), in("other content".getBytes(StandardCharsets.US_ASCII)));
		for (StreamSignedEnvelope read : new StreamSignedEnvelope[] { attached, detached }) {
			assertCode(3010, () -> read.verify(0));
			assertEquals(VerifyInfo.FailureReason.WRONG_SIGNATURE.value(), read.getSignatureInvalidityReason(0));
			assertFalse(read.getSignatureVerificationResult(0).isMessageDigestMatchCalculatedValue());
		}
	}

	@Test
	void mergesTwoEnvelopes() throws Exception {
		ByteArrayOutputStream merged = new ByteArrayOutputStream(), content = new ByteArrayOutputStream();
		// Both inputs are attached envelopes; the merged envelope goes to merged and the content
		// to content.
		new StreamSignedEnvelope(in(sign(IMPLICIT)), in(sign(IMPLICIT)), merged, content);
		assertArrayEquals(DATA, content.toByteArray());
		StreamSignedEnvelope read = readAttached(merged.toByteArray());
		assertEquals(2, read.listSigners().length);
		read.verify(0);
		read.verify(1);

		merged = new ByteArrayOutputStream();
		// With one detached input, the content comes from an InputStream, and the merged result is
		// read back with DATA as well.
		new StreamSignedEnvelope(in(sign(IMPLICIT)), in(sign(EXPLICIT)), merged, in(DATA));
		read = new StreamSignedEnvelope(in(merged.toByteArray()), in(DATA));
		assertEquals(2, read.listSigners().length);
		read.verify(0);
		read.verify(1);
	}

	@Test
	void counterSigns() throws Exception {
		byte[] signed = sign(IMPLICIT);
		StreamSignedEnvelope env = readAttached(signed);
		assertFalse(env.hasCounterSignature(0));
		CounterSignedEnvelope cs = env.getCounterSignature(0);
		cs.addSigner(token, ALIAS);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		env.setCounterSignature(0, cs, in(DATA), out);
		StreamSignedEnvelope read = readAttached(out.toByteArray());
		read.verify(0);
		assertTrue(read.hasCounterSignature(0));
		assertEquals(ca.getRsaSignerCert(), read.getCounterSignature(0).verify(0).getInternalCert());

		// Re-read from the original bytes so that the second path starts without a
		// counter-signature.
		env = readAttached(signed);
		cs = env.getCounterSignature(0);
		cs.addSigner(token, ALIAS);
		assertEquals(1, env.setCounterSignature(0, cs, in(DATA)).length);
		assertTrue(env.hasCounterSignature(0));
		out = new ByteArrayOutputStream();
		env.getEncoded(in(DATA), out);
		read = readAttached(out.toByteArray());
		assertTrue(read.hasCounterSignature(0));
		read.getCounterSignature(0).verify(0);
	}

	@Test
	void setsSignatureTimeStampTokens() throws Exception {
		StreamSignedEnvelope stamped = new StreamSignedEnvelope(IMPLICIT);
		stamped.setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(ca.getTsaUrl()));
		// A genuine stamp is taken from a stamped envelope so it can be set on unstamped ones
		// below.
		byte[] tst = readAttached(sign(stamped)).getSignatureTimeStampToken(0);

		StreamSignedEnvelope attached = readAttached(sign(IMPLICIT));
		assertNull(attached.getSignatureTimeStampToken(0));
		assertEquals(1, attached.setSignatureTimeStampToken(0, tst, in(DATA)).length);
		assertArrayEquals(tst, attached.getSignatureTimeStampToken(0));
		attached.verify(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		attached.getEncoded(in(DATA), out);
		StreamSignedEnvelope read = readAttached(out.toByteArray());
		read.verify(0);
		assertArrayEquals(tst, read.getSignatureTimeStampToken(0));

		StreamSignedEnvelope detached = new StreamSignedEnvelope(in(sign(EXPLICIT)), in(DATA));
		// The same token wrapped in the esecurity TimeStampToken, passed through the other
		// overload to a detached envelope.
		detached.setSignatureTimeStampToken(0, new TimeStampToken(tst), in(DATA));
		assertArrayEquals(tst, detached.getSignatureTimeStampToken(0));
		detached.verify(0);
	}

	@Test
	void recognisesSignedDataAndExtractsContent() throws Exception {
		byte[] ber = sign(IMPLICIT);
		// The signed bytes are re-encoded as DER, so both encodings are tested.
		byte[] der = new CMSSignedData(ber).getEncoded("DER");
		// Wraps the Base64 every 64 chars, as in PEM.
		String b64 = Base64.toBase64String(der).replaceAll("(.{64})", "$1\n");
		byte[] pem = ("-----BEGIN PKCS7-----\n" + b64 + "\n-----END PKCS7-----\n").getBytes(StandardCharsets.US_ASCII);
		assertTrue(StreamSignedEnvelope.isDERSignedData(in(ber)));
		assertTrue(StreamSignedEnvelope.isDERSignedData(in(der)));
		assertTrue(StreamSignedEnvelope.isPEMSignedData(in(pem)));
		// Base64 without the BEGIN/END lines is also accepted as PEM.
		assertTrue(StreamSignedEnvelope.isPEMSignedData(in(b64.getBytes(StandardCharsets.US_ASCII))));
		// other input answers false, it does not throw
		assertFalse(StreamSignedEnvelope.isDERSignedData(in(b64.getBytes(StandardCharsets.US_ASCII))));
		// A certificate is also a DER structure, but it is not SignedData, so the answer is false.
		assertFalse(StreamSignedEnvelope.isDERSignedData(in(ca.getRootCert().getEncoded())));
		assertFalse(StreamSignedEnvelope.isPEMSignedData(in(ber)));
		assertFalse(StreamSignedEnvelope.isPEMSignedData(in(DATA)));

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		StreamSignedEnvelope.getPKCS7Content(in(der), content);
		assertArrayEquals(DATA, content.toByteArray());
		assertCode(50000, () -> StreamSignedEnvelope.getPKCS7Content(in(sign(EXPLICIT)), new ByteArrayOutputStream()));
	}
}
