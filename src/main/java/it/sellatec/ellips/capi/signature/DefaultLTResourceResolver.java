/*
 * Gathers revocation and chain data for a certificate by following URLs in its own extensions.
 * resolve downloads one CRL from the first HTTP URI in the distribution points. If the certificate
 * has an OCSP AIA URL and its issuer could be fetched, it then posts a SHA-1 based OCSP request.
 * With resolveChain set, it finally walks caIssuers links issuer by issuer. The date argument is
 * never read. Any download or parse error propagates and aborts the whole resolve.
 */
package it.sellatec.ellips.capi.signature;

import esecurity.validator.x509status.ocsp.OCSPResponse;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Fetches over HTTP the CRL (distribution point) and the OCSP response (AIA) of a certificate and,
 * when asked, its issuer chain (AIA caIssuers) up to a self-signed root.
 * The data is the current one, whatever the date asked for.
 */
public class DefaultLTResourceResolver implements LTResourceResolver {

    private final boolean resolveChain;
    /**
     * One client serves every request of this resolver; HttpsClient keeps no fields, so it shares
     * no state between calls.
     */
    private final HttpsClient client = new HttpsClient();

    /**
     * @param resolveChain true to fetch the issuer chain too
     */
    public DefaultLTResourceResolver(boolean resolveChain) {
        this.resolveChain = resolveChain;
    }

    public LTResource resolve(Certificate cert, Date at) throws CapiException, IOException {
        X509Certificate x509 = cert.getInternalCert();
        List<Certificate> certs = new ArrayList<Certificate>();
        List<CRL> crls = new ArrayList<CRL>();
        List<OCSPResponse> ocsps = new ArrayList<OCSPResponse>();
        Extensions exts = holder(x509).getExtensions();

        CRLDistPoint dp = CRLDistPoint.fromExtensions(exts);
        String crlUrl = null;
        // Stops at the first distribution point whose full name holds a URI starting with http;
        // relative names are skipped, e.g. with points [LDAP only, HTTP] the second is used.
        for (int i = 0; dp != null && crlUrl == null && i < dp.getDistributionPoints().length; i++) {
            DistributionPointName name = dp.getDistributionPoints()[i].getDistributionPoint();
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                crlUrl = httpUri(GeneralNames.getInstance(name.getName()).getNames());
            }
        }
        if (crlUrl != null) {
            // At most one CRL is fetched per certificate.
            crls.add(new CRL(client.doGet(crlUrl)));
        }

        // Fetched before the OCSP step because the CertificateID needs the issuer's name and key;
        // it also starts the chain walk below.
        X509Certificate issuer = issuerOf(x509);
        String ocspUrl = aiaUri(x509, AccessDescription.id_ad_ocsp);
        if (ocspUrl != null && issuer != null) {
            byte[] request;
            try {
                // OCSP identifies the certificate by SHA-1 hashes of the issuer name and issuer
                // public key plus the serial number.
                CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider)
                        .build().get(CertificateID.HASH_SHA1), holder(issuer), x509.getSerialNumber());
                // A single-entry request built with no extensions and no requestor signature.
                request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
            } catch (Exception e) {
                throw new CapiException("Cannot build OCSP request: " + e.getMessage(), 50050, e);
            }
            ocsps.add(new OCSPResponse(client.doPost(ocspUrl, "application/ocsp-request",
                    new ByteArrayInputStream(request), null)));
        }

        // Each step downloads the next issuer, e.g. leaf to intermediate to root adds the
        // intermediate then the root, and the loop stops because the root is self-signed.
        for (X509Certificate c = issuer; resolveChain && c != null; c = issuerOf(c)) {
            certs.add(new Certificate(c));
        }
        return new LTResource(certs, crls, ocsps);
    }

    /** @return the issuer fetched from AIA caIssuers; null for a self-signed certificate or without AIA */
    private X509Certificate issuerOf(X509Certificate cert) throws CapiException, IOException {
        // Self-signed is judged only by subject equal to issuer name; no signature is checked.
        if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return null;
        }
        String url = aiaUri(cert, AccessDescription.id_ad_caIssuers);
        // Only the first HTTP caIssuers URI is tried, and its response must parse as one
        // certificate.
        return url == null ? null : new Certificate(client.doGet(url)).getInternalCert();
    }

    private static String aiaUri(X509Certificate cert, ASN1ObjectIdentifier method) throws CapiException {
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(holder(cert).getExtensions());
        if (aia == null) {
            return null;
        }
        List<GeneralName> names = new ArrayList<GeneralName>();
        for (AccessDescription ad : aia.getAccessDescriptions()) {
            if (ad.getAccessMethod().equals(method)) {
                names.add(ad.getAccessLocation());
            }
        }
        // Locations of every matching access description are kept in order, and the first HTTP URI
        // among them wins.
        return httpUri(names.toArray(new GeneralName[names.size()]));
    }

    private static String httpUri(GeneralName[] names) {
        for (GeneralName n : names) {
            // Only URI names count; directory, DNS and other name types are skipped.
            if (n.getTagNo() == GeneralName.uniformResourceIdentifier) {
                String uri = DERIA5String.getInstance(n.getName()).getString();
                // The prefix test is case sensitive and also accepts https.
                if (uri.startsWith("http")) {
                    return uri;
                }
            }
        }
        return null;
    }

    private static JcaX509CertificateHolder holder(X509Certificate cert) throws CapiException {
        try {
            return new JcaX509CertificateHolder(cert);
        } catch (Exception e) {
            // Surfaces a certificate that cannot be re-encoded as error 50022.
            throw new CapiException("Certificate encoding error", 50022, e);
        }
    }
}
