// Stand-in for the time-stamp client library: builds RFC 3161 requests with Bouncy Castle.
package esecurity.dts;

import esecurity.dts.util.IllegalParamException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Base64;

public class Client {

    /**
     * @param policy the TSA policy OID, or null
     * @param hashAlg SHA-1, SHA-256, SHA-512 or MD5 (case-insensitive); null for SHA-256
     * @param data the data to stamp
     * @param isDigest true when data is already the digest, false to hash it with hashAlg
     * @param nonce the nonce, or null
     * @param certReq whether the TSA certificate is asked for
     * @return the Base64 of the DER TimeStampReq
     */
    public String getRequest(String policy, String hashAlg, byte[] data, boolean isDigest, BigInteger nonce,
            boolean certReq) throws IllegalParamException, IOException {
        return Base64.toBase64String(buildRequest(policy, hashAlg, data, isDigest, nonce, certReq).getEncoded());
    }

    static TimeStampRequest buildRequest(String policy, String hashAlg, byte[] data, boolean isDigest,
            BigInteger nonce, boolean certReq) throws IllegalParamException {
        if (data == null) {
            throw new IllegalParamException("Null data");
        }
        String alg = hashAlg == null ? "SHA-256" : hashAlg.toUpperCase();
        byte[] digest;
        try {
            digest = isDigest ? data : MessageDigest.getInstance(alg).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalParamException("Unknown hash algorithm " + hashAlg);
        }
        ASN1ObjectIdentifier algOid = new DefaultDigestAlgorithmIdentifierFinder().find(alg.replace("-", "")).getAlgorithm();
        TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
        gen.setCertReq(certReq);
        if (policy != null) {
            gen.setReqPolicy(new ASN1ObjectIdentifier(policy));
        }
        return gen.generate(algOid, digest, nonce);
    }
}
