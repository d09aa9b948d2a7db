/*
 * Holds the verdict on one signer, plus flags the verifying code sets afterwards: whether
 * signing-certificate attributes were found, whether the signed attributes were DER encoded,
 * whether the signing time was valid, and the detailed RFC 5652 result. The DER and signing-time
 * flags start true, and the certificate-attribute flags start false. Only the verdict and the
 * failure reason are fixed at construction.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.pkcs7.RFC5652.VerificationResult;

/**
 * Outcome of the verification of one signer.
 */
public class VerifyInfo {

    /**
     * Why a signer did not verify. The value has no meaning on its own.
     */
    public enum FailureReason {
        NONE(0),
        MISSING_SIGNER_CERT(1),
        WRONG_SIGNATURE(2),
        INVALID_SIGNING_CERTIFICATE_AUTH_ATTRIBUTE(3);

        private final int value;

        FailureReason(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final boolean valid;
    /**
     * Package-private with no getter here, so only classes in this package read it.
     */
    final FailureReason failureReason;
    private boolean signingCertificate = false;
    private boolean signingCertificateV2 = false;
    private boolean rfc5652SignedAttrDER = true;
    private boolean validSigningTime = true;
    private VerificationResult verificationResult = null;

    public VerifyInfo(boolean valid) {
        // Defaults the reason to NONE, even when valid is false.
        this(valid, FailureReason.NONE);
    }

    public VerifyInfo(boolean valid, FailureReason failureReason) {
        this.valid = valid;
        this.failureReason = failureReason;
    }

    public boolean isValid() {
        return valid;
    }

    public void setSigningCertificate() {
        signingCertificate = true;
    }

    public boolean hasSigningCertificate() {
        return signingCertificate;
    }

    public void setSigningCertificateV2(boolean signingCertificateV2) {
        this.signingCertificateV2 = signingCertificateV2;
    }

    public boolean hasSigningCertificateV2() {
        return signingCertificateV2;
    }

    public void setRFC5652_SignedAttrDER(boolean der) {
        rfc5652SignedAttrDER = der;
    }

    public boolean isRFC5652_SignedAttrDER() {
        return rfc5652SignedAttrDER;
    }

    public void setValidSigningTime(boolean validSigningTime) {
        this.validSigningTime = validSigningTime;
    }

    public void setVerificationResult(VerificationResult verificationResult) {
        this.verificationResult = verificationResult;
    }

    public VerificationResult getVerificationResult() {
        return verificationResult;
    }
}
