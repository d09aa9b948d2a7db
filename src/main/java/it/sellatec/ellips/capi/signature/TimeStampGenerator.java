package it.sellatec.ellips.capi.signature;

import esecurity.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.InputStream;
import java.math.BigInteger;

/**
 * Requests time-stamps.
 */
public class TimeStampGenerator {

    /**
     * @param opts the time-stamp options
     * @param data the data to stamp
     * @return the DER ContentInfo of the time-stamp token
     * @throws TSAException 1001 without a TSA client, 1002 for a bad parameter, 91007 when the TSA fails
     */
    public static byte[] timestamp(TimeStampOptions opts, InputStream data) throws TSAException {
        if (opts == null || opts.getTSAClient() == null) {
            throw new TSAException("Time Stamp options is required", 1001);
        }
        try {
            return opts.getTSAClient().timeStamp(opts.getPolicy(), opts.getHashAlgorithm(),
                    Util.getBytesFromInputStream(data), new BigInteger(64, Util.secureRandom), opts.isCertReq())
                    .toByteArray(false, true);
        } catch (IllegalParamException e) {
            throw new TSAException("Time-stamp request error: " + e.getMessage(), 1002, e);
        } catch (Exception e) {
            throw new TSAException("Time-stamp failed: " + e.getMessage(), 91007, e);
        }
    }
}
