package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.provider.Token;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Security providers and token lookup.
 */
public class ProvUtils {

    /**
     * The Bouncy Castle provider.
     */
    public static Provider bcProvider = initBcProvider();

    /**
     * The provider that signs with the keys of the registered tokens.
     */
    public static Provider sellatecProvider = bcProvider;

    private static Provider initBcProvider() {
        Provider p = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (p == null) {
            p = new BouncyCastleProvider();
            Security.addProvider(p);
        }
        return p;
    }

    /**
     * @param key a private key
     * @return the first installed provider able to sign with the key, Bouncy Castle when none is
     */
    public static Provider retrieveBestProviderForKey(PrivateKey key) {
        String alg = "RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA";
        for (Provider p : Security.getProviders("Signature." + alg)) {
            try {
                Signature.getInstance(alg, p).initSign(key);
                return p;
            } catch (Exception e) {
                // this provider does not take the key: try the next
            }
        }
        return bcProvider;
    }

    /**
     * @param alias the key alias
     * @return the registered token holding the alias
     * @throws CapiException when no token holds it
     */
    public static TokenSpi retrieveTokenByAlias(String alias) throws CapiException {
        return Token.getTokenSpi(alias);
    }
}
