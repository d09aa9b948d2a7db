// Stand-in for the validator host: a document cannot be parsed.
package it.sellatec.vol.exception;

public class ParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParsingException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
