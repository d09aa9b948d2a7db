package it.sellatec.ellips.capi.core;

/**
 * Checked exception of the library. It carries a numeric error code and,
 * for invalid signatures, the reason code of the failure.
 */
public class CapiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final int reason;

    public CapiException(String msg, int errorCode) {
        this(msg, errorCode, 0);
    }

    public CapiException(String msg, int errorCode, int reason) {
        super(msg);
        this.errorCode = errorCode;
        this.reason = reason;
    }

    public CapiException(String msg, int errorCode, Throwable cause) {
        super(msg, cause);
        this.errorCode = errorCode;
        this.reason = 0;
    }

    /**
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the reason code of an invalid signature, 0 when not given
     */
    public int getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + errorCode + "]";
    }
}
