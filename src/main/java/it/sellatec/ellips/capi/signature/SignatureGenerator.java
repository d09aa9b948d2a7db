package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

/**
 * Makes signatures from options: sign data, add a signature or counter-signature, raise the level.
 */
public abstract class SignatureGenerator<T extends SignatureOptions> {

    protected static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Signs the input into a new envelope.
     * @throws CapiException 1001 without options, input or output
     */
    public final void sign(T options) throws CapiException {
        check(options);
        innerSign(options);
    }

    /**
     * Adds a signer to the envelope in input, or counter-signs the signer on the signature path.
     * @throws CapiException 1001 without options, input or output
     */
    public final void addSign(T options) throws CapiException {
        check(options);
        innerAddSign(options);
    }

    /**
     * Raises the signers of the envelope in input to the signature level.
     * @throws CapiException 1001 without options, input or output
     */
    public final void updateSign(T options) throws CapiException {
        check(options);
        innerUpdateSign(options);
    }

    private static void check(SignatureOptions options) throws CapiException {
        if (options == null || options.getInput() == null || options.getOutput() == null) {
            throw new CapiException("Null data", 1001);
        }
    }

    protected abstract void innerSign(T options) throws CapiException;

    protected abstract void innerAddSign(T options) throws CapiException;

    protected abstract void innerUpdateSign(T options) throws CapiException;

    /** @return the signer certificate from the token */
    protected X509Certificate retrieveCert(T options) throws CapiException {
        String pem = options.getToken().getCert(options.getAlias());
        return new Certificate(Util.base64DecodeStr(Util.fromPemString(pem, true))).getInternalCert();
    }

    /** @return the signing key from the token */
    protected PrivateKey retrieveKey(T options) throws CapiException {
        return options.getToken().getPrivateKey(options.getAlias());
    }

    /** @return a provider able to sign with the key */
    protected Provider retrieveProvider(T options) throws CapiException {
        return ProvUtils.retrieveBestProviderForKey(retrieveKey(options));
    }

    /**
     * @param resolveChain true to fetch the issuer chain with the revocation data
     * @return the resolver of validation data
     */
    protected LTResourceResolver getLTResourceResolver(T options, boolean resolveChain) {
        return new DefaultLTResourceResolver(resolveChain);
    }
}
