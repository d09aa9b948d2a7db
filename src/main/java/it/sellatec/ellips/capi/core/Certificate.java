package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Store;

/**
 * X.509 certificate wrapper.
 */
public class Certificate {

    private final X509Certificate cert;

    /**
     * @param der the DER encoded certificate
     * @throws CapiException 30002 when the bytes are not a certificate
     */
    public Certificate(byte[] der) throws CapiException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CapiException("Unknown certificate format", 30002, e);
        }
    }

    /**
     * @param cert the certificate to wrap
     * @throws CapiException 1001 when null
     */
    public Certificate(X509Certificate cert) throws CapiException {
        if (cert == null) {
            throw new CapiException("Null data", 1001);
        }
        this.cert = cert;
    }

    public X509Certificate getInternalCert() {
        return cert;
    }

    /**
     * @return the subject distinguished name (RFC 2253)
     */
    public String getSubjectDN() {
        return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
    }

    /**
     * @return the subject common name, or the subject DN when it has none
     */
    public String getName() {
        RDN[] cn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        if (cn.length == 0) {
            return getSubjectDN();
        }
        return IETFUtils.valueToString(cn[0].getFirst().getValue());
    }

    public byte[] getDerEncoded() throws CapiException {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new CapiException("Certificate encoding error", 50022, e);
        }
    }

    /**
     * @return true for a certificate with an RSA key, whose signatures are verified as they are made
     */
    public boolean isRsVerified() {
        return cert.getPublicKey() instanceof RSAPublicKey;
    }

    /**
     * Converts the certificates of a store.
     * @param store a store of X509CertificateHolder, may be null
     * @return the certificates, empty for a null store
     * @throws CapiException 30002 when an entry is not a certificate
     */
    public static X509Certificate[] getX509CertificatesFromStore(Store store) throws CapiException {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        if (store != null) {
            for (Object o : store.getMatches(null)) {
                try {
                    certs.add(new Certificate(((X509CertificateHolder) o).getEncoded()).getInternalCert());
                } catch (CapiException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CapiException("Unknown certificate format", 30002, e);
                }
            }
        }
        return certs.toArray(new X509Certificate[certs.size()]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Certificate && cert.equals(((Certificate) o).cert);
    }

    @Override
    public int hashCode() {
        return cert.hashCode();
    }

    @Override
    public String toString() {
        return getSubjectDN();
    }
}
