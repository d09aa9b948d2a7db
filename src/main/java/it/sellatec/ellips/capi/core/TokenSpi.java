package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;

/**
 * A signing token: gives the certificate and the private key held under an alias.
 */
public abstract class TokenSpi {

    /**
     * @param alias the key alias
     * @return the certificate, as PEM text or as the Base64 body of its DER encoding
     * @throws CapiException when the token holds no such alias
     */
    public abstract String getCert(String alias) throws CapiException;

    /**
     * @param alias the key alias
     * @return the private key
     * @throws CapiException when the token holds no such alias
     */
    public abstract PrivateKey getPrivateKey(String alias) throws CapiException;
}
