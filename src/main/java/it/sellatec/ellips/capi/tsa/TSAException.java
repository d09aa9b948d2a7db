/*
 * Carries a time-stamp failure's message, numeric error code and optional cause as a
 * CapiException, so handlers of CapiException also catch it.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * A time-stamp could not be obtained.
 */
public class TSAException extends CapiException {

    private static final long serialVersionUID = 1L;

    public TSAException(String msg, int errorCode) {
        super(msg, errorCode);
    }

    public TSAException(String msg, int errorCode, Throwable cause) {
        super(msg, errorCode, cause);
    }
}
