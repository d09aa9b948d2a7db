package it.sellatec.ellips.capi.core;

/**
 * Unchecked carrier of a {@link CapiException}, thrown from code that cannot
 * throw checked exceptions (such as Bouncy Castle callbacks).
 */
public class CapiError extends Error {

    private static final long serialVersionUID = 1L;

    private final CapiException capiException;

    public CapiError(CapiException capiException) {
        super(capiException.getMessage(), capiException);
        this.capiException = capiException;
    }

    /**
     * @return the wrapped exception
     */
    public CapiException getCapiException() {
        return capiException;
    }
}
