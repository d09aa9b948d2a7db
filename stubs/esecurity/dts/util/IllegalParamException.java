// Stand-in for the time-stamp client library: a request parameter is not valid.
package esecurity.dts.util;

public class IllegalParamException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalParamException(String msg) {
        super(msg);
    }
}
