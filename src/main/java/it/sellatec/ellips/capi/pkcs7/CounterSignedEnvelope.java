package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiException;

import org.bouncycastle.cms.SignerInformationStore;

/**
 * The countersignatures of one signer: an envelope whose data is the signature value of that
 * signer.
 */
public class CounterSignedEnvelope extends SignedEnvelope {

    public CounterSignedEnvelope() throws CapiException {
        super(IMPLICIT);
        isCounterSignedEnv = true;
    }

    /**
     * Loads the countersigners of a signer over the data already set.
     * @param counterSigners the countersigners, may be null or empty
     * @param signerIndex the index of the countersigned signer
     */
    void loadCounterSigners(SignerInformationStore counterSigners, int signerIndex) throws CapiException {
        applyCounterSignatures(counterSigners, signerIndex);
    }
}
