package it.sellatec.ellips.capi.signature;

import esecurity.dts.DTSClient;

/**
 * How signature time-stamps are requested.
 */
public class TimeStampOptions {

    private final DTSClient tsaClient;
    private final String policy;
    private final String hashAlgorithm;
    private final boolean certReq;

    /**
     * @param tsaClient the TSA client
     * @param policy the TSA policy OID, or null
     * @param hashAlgorithm the hash of the request, e.g. SHA-256
     * @param certReq whether the TSA certificate is asked for
     */
    public TimeStampOptions(DTSClient tsaClient, String policy, String hashAlgorithm, boolean certReq) {
        this.tsaClient = tsaClient;
        this.policy = policy;
        this.hashAlgorithm = hashAlgorithm;
        this.certReq = certReq;
    }

    public DTSClient getTSAClient() {
        return tsaClient;
    }

    public String getPolicy() {
        return policy;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public boolean isCertReq() {
        return certReq;
    }
}
