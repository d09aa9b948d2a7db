package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A destination of data.
 */
public interface OutputHandler extends Closeable {

    /**
     * @return the stream writing to the destination
     */
    OutputStream getAsOutputStream() throws IOException;

    void close();
}
