// Stand-in signing token with software keys (in place of a smart card), used by tests and the example.
package standin;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.provider.Token;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A signing token holding certificates and private keys in memory.
 */
public class SoftwareToken extends TokenSpi {

    private static SoftwareToken instance;

    private final Map<String, String> pems = new ConcurrentHashMap<String, String>();
    private final Map<String, PrivateKey> keys = new ConcurrentHashMap<String, PrivateKey>();

    /**
     * @return the shared token, holding the LoopbackCA signers as "rsa-signer" and "ec-signer"
     * @throws Exception when the LoopbackCA cannot be started
     */
    public static synchronized SoftwareToken get() throws Exception {
        if (instance == null) {
            LoopbackCA ca = LoopbackCA.get();
            SoftwareToken token = new SoftwareToken();
            token.add("rsa-signer", ca.getRsaSignerCert(), ca.getRsaSignerKey());
            token.add("ec-signer", ca.getEcSignerCert(), ca.getEcSignerKey());
            instance = token;
        }
        return instance;
    }

    /**
     * Stores an entry and registers this token for the alias.
     * @param alias the key alias
     * @param cert the certificate
     * @param key the private key
     */
    public void add(String alias, X509Certificate cert, PrivateKey key) {
        try {
            pems.put(alias, "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n");
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        keys.put(alias, key);
        Token.addToken(alias, this);
    }

    @Override
    public String getCert(String alias) throws CapiException {
        return find(pems, alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        return find(keys, alias);
    }

    private static <T> T find(Map<String, T> map, String alias) throws CapiException {
        T value = alias == null ? null : map.get(alias);
        if (value == null) {
            throw new CapiException("Unknown alias " + alias, 1002);
        }
        return value;
    }
}
