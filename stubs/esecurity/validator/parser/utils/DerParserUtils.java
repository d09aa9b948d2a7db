// Stand-in for the validator host's DER helpers.
package esecurity.validator.parser.utils;

import it.sellatec.ellips.capi.core.CapiException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class DerParserUtils {

    /**
     * Checks a signing-certificate (v1) id against a certificate: SHA-1 hash and issuer/serial.
     * @throws CapiException 3010 on mismatch
     */
    public static void validateESSCertID(ESSCertID id, X509Certificate cert) throws CapiException {
        check(id.getCertHash(), "SHA-1", id.getIssuerSerial(), cert);
    }

    /**
     * Checks a signing-certificate v2 id against a certificate: hash (SHA-256 by default) and
     * issuer/serial.
     * @throws CapiException 3010 on mismatch
     */
    public static void validateESSCertID(ESSCertIDv2 id, X509Certificate cert) throws CapiException {
        check(id.getCertHash(), id.getHashAlgorithm().getAlgorithm().getId(), id.getIssuerSerial(), cert);
    }

    private static void check(byte[] hash, String alg, IssuerSerial issuerSerial, X509Certificate cert)
            throws CapiException {
        try {
            if (!MessageDigest.isEqual(hash, MessageDigest.getInstance(alg, "BC").digest(cert.getEncoded()))) {
                throw new CapiException("ESSCertID hash does not match", 3010);
            }
            if (issuerSerial != null) {
                X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
                GeneralName name = issuerSerial.getIssuer().getNames()[0];
                if (!issuerSerial.getSerial().getValue().equals(cert.getSerialNumber())
                        || !X500Name.getInstance(name.getName()).equals(issuer)) {
                    throw new CapiException("ESSCertID issuer and serial do not match", 3010);
                }
            }
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            throw new CapiException("Cannot parse ESSCertID", 3010);
        }
    }
}
