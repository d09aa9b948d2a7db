package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the signing tokens, by key alias.
 */
public class Token {

    private static final Map<String, TokenSpi> tokens = new ConcurrentHashMap<String, TokenSpi>();

    /**
     * Registers a token for a key alias it holds.
     * @param alias the key alias
     * @param spi the token
     */
    public static void addToken(String alias, TokenSpi spi) {
        tokens.put(alias, spi);
    }

    /**
     * @param alias the key alias
     * @return the token holding the alias
     * @throws CapiException when no token holds it
     */
    public static TokenSpi getTokenSpi(String alias) throws CapiException {
        TokenSpi spi = alias == null ? null : tokens.get(alias);
        if (spi == null) {
            throw new CapiException("No token holds alias " + alias, 1002);
        }
        return spi;
    }
}
