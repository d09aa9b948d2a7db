// Stand-in certification authority used by tests and the example (not part of the library).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * A certification authority on loopback: issues the test certificates and answers
 * time-stamp, CRL and OCSP requests over HTTP.
 */
public class LoopbackCA {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Set<ASN1ObjectIdentifier> TSA_DIGESTS = new HashSet<ASN1ObjectIdentifier>(
            Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA512, TSPAlgorithms.MD5));

    private static LoopbackCA instance;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong tsaSerial = new AtomicLong();
    private final AtomicLong crlNumber = new AtomicLong();
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
    private final JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
    private final String baseUrl;
    private final KeyPair rootKey;
    private final X509Certificate rootCert;
    private final KeyPair rsaSignerKey;
    private final X509Certificate rsaSignerCert;
    private final KeyPair ecSignerKey;
    private final X509Certificate ecSignerCert;
    private final KeyPair tsaKey;
    private final X509Certificate tsaCert;

    /**
     * @return the shared instance, started on first call
     * @throws Exception when the server or the certificates cannot be made
     */
    public static synchronized LoopbackCA get() throws Exception {
        if (instance == null) {
            instance = new LoopbackCA();
        }
        return instance;
    }

    private LoopbackCA() throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Port 0 takes a free port on each run, and all keys and certificates are made anew in
        // each process. The CRL, OCSP and issuer URLs written into the certificates therefore lead
        // nowhere once the process ends, unlike those of a standing CA.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        rootKey = keyPair("RSA");
        X500Principal rootName = new X500Principal("CN=Test Root CA,O=Test,C=IT");
        Date now = new Date();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(rootName, serial(),
                new Date(now.getTime() - DAY), plusYears(10), rootName, rootKey.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        b.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(rootKey.getPublic()));
        rootCert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(b.build(rootSigner()));

        KeyUsage signing = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        rsaSignerKey = keyPair("RSA");
        rsaSignerCert = issue("CN=Test RSA Signer,O=Test,C=IT", rsaSignerKey.getPublic(), Extension.keyUsage, signing);
        ecSignerKey = keyPair("EC");
        ecSignerCert = issue("CN=Test EC Signer,O=Test,C=IT", ecSignerKey.getPublic(), Extension.keyUsage, signing);
        tsaKey = keyPair("RSA");
        tsaCert = issue("CN=Test TSA,O=Test,C=IT", tsaKey.getPublic(), Extension.extendedKeyUsage,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));

        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loopback-ca");
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread takes the daemon flag of the thread that starts the server
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private KeyPair keyPair(String alg) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, "BC");
        if ("EC".equals(alg)) {
            g.initialize(new ECGenParameterSpec("secp256r1"), random);
        } else {
            g.initialize(2048, random);
        }
        return g.generateKeyPair();
    }

    private BigInteger serial() {
        return new BigInteger(63, random);
    }

    private static Date plusYears(int years) {
        return Date.from(ZonedDateTime.now().plusYears(years).toInstant());
    }

    private ContentSigner rootSigner() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(rootKey.getPrivate());
    }

    /** Issues an end-entity certificate with the common extensions plus a critical one. */
    private X509Certificate issue(String subject, PublicKey key, ASN1ObjectIdentifier extOid,
            ASN1Encodable extValue) throws Exception {
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(rootCert, serial(),
                new Date(System.currentTimeMillis() - DAY), plusYears(2), new X500Principal(subject), key);
        b.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(rootCert));
        b.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(key));
        b.addExtension(extOid, true, extValue);
        GeneralNames crlUrl = new GeneralNames(uri(baseUrl + "/crl"));
        b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(crlUrl), null, null) }));
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
            new AccessDescription(AccessDescription.id_ad_ocsp, uri(baseUrl + "/ocsp")),
            new AccessDescription(AccessDescription.id_ad_caIssuers, uri(baseUrl + "/ca.cer")) }));
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(b.build(rootSigner()));
    }

    private static GeneralName uri(String url) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type;
        byte[] answer;
        try {
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if ("POST /tsa".equals(call)) {
                type = "application/timestamp-reply";
                answer = timeStamp(body);
            } else if ("GET /crl".equals(call)) {
                type = "application/pkix-crl";
                answer = crl();
            } else if ("GET /ca.cer".equals(call)) {
                type = "application/pkix-cert";
                answer = rootCert.getEncoded();
            } else if ("POST /ocsp".equals(call)) {
                type = "application/ocsp-response";
                answer = ocsp(body);
            } else {
                status = 404;
                type = "text/plain";
                answer = "Not found".getBytes("US-ASCII");
            }
        } catch (Exception e) {
            // A failure here, including a request body that cannot be parsed, gets HTTP 500 with
            // the exception text. A real OCSP responder would instead answer a malformed request
            // with a malformedRequest status, and a real TSA with a rejected TimeStampResp.
            status = 500;
            type = "text/plain";
            answer = String.valueOf(e).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private byte[] timeStamp(byte[] body) throws Exception {
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                .setProvider("BC").build("SHA256withRSA", tsaKey.getPrivate(), tsaCert),
                sha1, new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
        return new TimeStampResponseGenerator(tokens, TSA_DIGESTS).generate(new TimeStampRequest(body),
                BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date()).getEncoded();
    }

    private byte[] crl() throws Exception {
        // A new CRL is built and signed on every GET, with the next CRL number, so a revocation
        // shows at once. A real CA publishes CRLs on its own schedule.
        Date now = new Date();
        X509v2CRLBuilder b = new JcaX509v2CRLBuilder(rootCert, now);
        b.setNextUpdate(new Date(now.getTime() + 7 * DAY));
        for (Map.Entry<BigInteger, Date> e : revoked.entrySet()) {
            b.addCRLEntry(e.getKey(), e.getValue(), CRLReason.unspecified);
        }
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber.incrementAndGet())));
        b.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(rootCert));
        return b.build(rootSigner()).getEncoded();
    }

    private byte[] ocsp(byte[] body) throws Exception {
        OCSPReq req = new OCSPReq(body);
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(
                new RespID(SubjectPublicKeyInfo.getInstance(rootKey.getPublic().getEncoded()), sha1));
        // Each request's certificate id is not checked against this CA's name and key hashes. Any
        // serial not in revoked gets good, even one this CA never issued, where RFC 6960 lets a
        // real responder answer unknown.
        for (Req r : req.getRequestList()) {
            Date when = revoked.get(r.getCertID().getSerialNumber());
            b.addResponse(r.getCertID(), when == null ? CertificateStatus.GOOD
                    : new RevokedStatus(when, CRLReason.unspecified));
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(rootSigner(),
                new JcaX509CertificateHolder[] { new JcaX509CertificateHolder(rootCert) }, new Date())).getEncoded();
    }

    /** @return the base URL, {@code http://127.0.0.1:<port>} */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** @return the time-stamp URL */
    public String getTsaUrl() {
        return baseUrl + "/tsa";
    }

    /** @return the self-signed root certificate */
    public X509Certificate getRootCert() {
        return rootCert;
    }

    /** @return the RSA signer certificate */
    public X509Certificate getRsaSignerCert() {
        return rsaSignerCert;
    }

    /** @return the RSA signer private key */
    public PrivateKey getRsaSignerKey() {
        return rsaSignerKey.getPrivate();
    }

    /** @return the EC signer certificate */
    public X509Certificate getEcSignerCert() {
        return ecSignerCert;
    }

    /** @return the EC signer private key */
    public PrivateKey getEcSignerKey() {
        return ecSignerKey.getPrivate();
    }

    /** @return the TSA certificate */
    public X509Certificate getTsaCert() {
        return tsaCert;
    }

    /**
     * Revokes a certificate from now on: the CRL lists it and OCSP answers revoked.
     * @param serial the certificate serial number
     */
    public void revoke(BigInteger serial) {
        // Only the first call for a serial sets its revocation date. The reason given on the CRL
        // and in OCSP is always unspecified.
        revoked.putIfAbsent(serial, new Date());
    }
}
