package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.signature.SignatureOptions;

/**
 * Options of a CAdES signature job.
 */
public class CadesSignatureOptions extends SignatureOptions {

    private boolean derEncoded;
    private String signaturePath;

    /** @return whether the envelope is written DER encoded (else BER, streamed) */
    public boolean isDerEncoded() {
        return derEncoded;
    }

    public void setDerEncoded(boolean derEncoded) {
        this.derEncoded = derEncoded;
    }

    /**
     * @return the signer to counter-sign in addSign, as colon-separated signer indexes
     *         (e.g. "0:1", counter-signer 1 of signer 0); null or empty to add a signer
     */
    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }
}
