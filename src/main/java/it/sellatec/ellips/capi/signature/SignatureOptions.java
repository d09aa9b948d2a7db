package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;

/**
 * What a signature job works on and how it signs.
 */
public class SignatureOptions {

    private TokenSpi token;
    private String alias;
    private InputHandler input;
    private OutputHandler output;
    private InputHandler detachedContent;
    private SignatureMode signatureMode = SignatureMode.ATTACHED;
    private SignatureLevel signatureLevel = SignatureLevel.BES;
    private String digestAlgorithm = "SHA-256";
    private TimeStampOptions timeStampOptions;
    private boolean includeCertificateChain;
    private boolean resolveCertificateChainResources;

    /** @return the token holding the signing key */
    public TokenSpi getToken() {
        return token;
    }

    public void setToken(TokenSpi token) {
        this.token = token;
    }

    /** @return the alias of the signing key in the token */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** @return the data to sign, or the envelope to add to or update */
    public InputHandler getInput() {
        return input;
    }

    public void setInput(InputHandler input) {
        this.input = input;
    }

    /** @return where the envelope is written */
    public OutputHandler getOutput() {
        return output;
    }

    public void setOutput(OutputHandler output) {
        this.output = output;
    }

    /** @return the content of a detached envelope, or null */
    public InputHandler getDetachedContent() {
        return detachedContent;
    }

    public void setDetachedContent(InputHandler detachedContent) {
        this.detachedContent = detachedContent;
    }

    /** @return ATTACHED (default) or DETACHED */
    public SignatureMode getSignatureMode() {
        return signatureMode;
    }

    public void setSignatureMode(SignatureMode signatureMode) {
        this.signatureMode = signatureMode;
    }

    /** @return the level to reach, BES by default */
    public SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    public void setSignatureLevel(SignatureLevel signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    /** @return the digest algorithm, SHA-1 or SHA-256 (default) */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /** @return the time-stamp options, or null */
    public TimeStampOptions getTimeStampOptions() {
        return timeStampOptions;
    }

    public void setTimeStampOptions(TimeStampOptions timeStampOptions) {
        this.timeStampOptions = timeStampOptions;
    }

    /** @return whether the validation data is added below level LT */
    public boolean isIncludeCertificateChain() {
        return includeCertificateChain;
    }

    public void setIncludeCertificateChain(boolean includeCertificateChain) {
        this.includeCertificateChain = includeCertificateChain;
    }

    /** @return whether the issuer chain is fetched with the validation data */
    public boolean isResolveCertificateChainResources() {
        return resolveCertificateChainResources;
    }

    public void setResolveCertificateChainResources(boolean resolveCertificateChainResources) {
        this.resolveCertificateChainResources = resolveCertificateChainResources;
    }
}
