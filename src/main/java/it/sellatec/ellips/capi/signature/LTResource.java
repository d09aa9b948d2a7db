/*
 * Bundles the three lists a resolver returns; they are stored and returned as given, not copied,
 * so the resolver, this object and its callers all share them.
 */
package it.sellatec.ellips.capi.signature;

import esecurity.validator.x509status.ocsp.OCSPResponse;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;

import java.util.List;

/**
 * Validation data of one certificate: its issuer chain, CRLs and OCSP responses.
 */
public class LTResource {

    private final List<Certificate> certs;
    private final List<CRL> crls;
    private final List<OCSPResponse> ocsps;

    /**
     * Lists may be empty, e.g. DefaultLTResourceResolver passes empty ones when no URL is found.
     */
    public LTResource(List<Certificate> certs, List<CRL> crls, List<OCSPResponse> ocsps) {
        this.certs = certs;
        this.crls = crls;
        this.ocsps = ocsps;
    }

    public List<Certificate> getCerts() {
        return certs;
    }

    public List<CRL> getCrls() {
        return crls;
    }

    public List<OCSPResponse> getOcsps() {
        return ocsps;
    }
}
