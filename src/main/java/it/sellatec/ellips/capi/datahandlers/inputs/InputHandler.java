package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A named source of data that can be read any number of times.
 */
public interface InputHandler extends Closeable {

    /**
     * @return a new stream over the data, from its start
     */
    InputStream getInputAsNewStream() throws IOException;

    /**
     * @return the name of the data, may be null
     */
    String getName();

    void close();
}
