package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * X.509 CRL. It is an X509CRLHolder, so lists of it fill Bouncy Castle CRL stores.
 */
public class CRL extends X509CRLHolder {

    /**
     * @param der the DER encoded CRL
     * @throws CapiException 50022 when the bytes are not a CRL
     */
    public CRL(byte[] der) throws CapiException {
        super(parse(der));
    }

    private static CertificateList parse(byte[] der) throws CapiException {
        try {
            return CertificateList.getInstance(ASN1Primitive.fromByteArray(der));
        } catch (Exception e) {
            throw new CapiException("Unknown CRL format", 50022, e);
        }
    }

    public X509CRL getInternalCRL() throws CRLException, IOException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509CRL) cf.generateCRL(new ByteArrayInputStream(getEncoded()));
        } catch (CertificateException e) {
            throw new CRLException(e);
        }
    }
}
