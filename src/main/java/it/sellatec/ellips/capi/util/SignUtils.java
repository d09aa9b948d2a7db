package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.core.CapiException;

import java.security.PrivateKey;

/**
 * Signature algorithm helpers.
 */
public class SignUtils {

    /**
     * Signature algorithms by digest and key type.
     */
    public enum SignatureAlgorithm {
        SHA1withRSA, SHA256withRSA, SHA1withECDSA, SHA256withECDSA;

        /** @return the JCA name */
        public String getJavaName() {
            return name();
        }
    }

    /**
     * @param key an RSA or EC private key
     * @param digestAlg SHA-1 or SHA-256
     * @return the signature algorithm
     * @throws CapiException 1002 for another digest or key type
     */
    public static SignatureAlgorithm algoByKeyAndDigest(PrivateKey key, String digestAlg) throws CapiException {
        String keyAlg = key.getAlgorithm().startsWith("EC") ? "ECDSA" : key.getAlgorithm();
        try {
            return SignatureAlgorithm.valueOf(String.valueOf(digestAlg).replace("-", "").toUpperCase() + "with" + keyAlg);
        } catch (IllegalArgumentException e) {
            throw new CapiException("Invalid digest algorithm " + digestAlg + " for key " + key.getAlgorithm(), 1002);
        }
    }
}
