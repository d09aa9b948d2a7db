// Stand-in for the validator host's DER helpers.
package esecurity.validator.parser.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class DerParserUtils {

    /**
     * Reads the content type of the ContentInfo the input starts with; only its head is read.
     * @param b a flag of the host whose meaning is not known; this stand-in ignores it
     * @return the content type OID, null when the input is not a DER or BER ContentInfo
     * @throws CapiException 50025 when the input cannot be opened
     */
    public static String retrieveDerID(InputHandler in, boolean b) throws CapiException {
        InputStream is;
        try {
            is = in.getInputAsNewStream();
        } catch (IOException e) {
            throw new CapiException("Error reading input", 50025, e);
        }
        try {
            ASN1SequenceParser contentInfo = (ASN1SequenceParser) new ASN1StreamParser(is).readObject();
            return ((ASN1ObjectIdentifier) contentInfo.readObject()).getId();
        } catch (Exception e) {
            return null;
        } finally {
            Util.closeQuietly(is);
        }
    }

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
