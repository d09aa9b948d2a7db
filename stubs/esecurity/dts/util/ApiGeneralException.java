// Stand-in for the time-stamp client library: a time-stamp token or response cannot be read.
package esecurity.dts.util;

public class ApiGeneralException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiGeneralException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
