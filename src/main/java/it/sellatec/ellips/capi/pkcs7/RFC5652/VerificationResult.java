package it.sellatec.ellips.capi.pkcs7.RFC5652;

/**
 * Result of the check of one signer with signed attributes.
 */
public class VerificationResult {

    private final boolean relaxedValid;
    private final boolean derEncodedSignedAttributes;
    private final boolean validSigningTime;
    private final boolean messageDigestMatchCalculatedValue;

    public VerificationResult(boolean relaxedValid, boolean derEncodedSignedAttributes,
            boolean validSigningTime, boolean messageDigestMatchCalculatedValue) {
        this.relaxedValid = relaxedValid;
        this.derEncodedSignedAttributes = derEncodedSignedAttributes;
        this.validSigningTime = validSigningTime;
        this.messageDigestMatchCalculatedValue = messageDigestMatchCalculatedValue;
    }

    /**
     * @return true when the signature verifies and the messageDigest attribute matches the
     *         content, even with signed attributes not DER encoded or a signing time outside the
     *         certificate validity
     */
    public boolean isRelaxedValid() {
        return relaxedValid;
    }

    public boolean isDerEncodedSignedAttributes() {
        return derEncodedSignedAttributes;
    }

    /**
     * @return false when the signing time lies outside the signer certificate validity
     */
    public boolean isValidSigningTime() {
        return validSigningTime;
    }

    public boolean isMessageDigestMatchCalculatedValue() {
        return messageDigestMatchCalculatedValue;
    }
}
