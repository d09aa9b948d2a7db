/*
 * Holds input either in memory or in a file, and the byte array wins when both are given. Each
 * getInputAsNewStream call opens a new stream from the start, which the caller must close. close
 * has nothing to release.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input held in memory or in a file.
 */
public class DefaultInputHandler implements InputHandler {

    private final byte[] bytes;
    private final File file;
    private final String name;

    public DefaultInputHandler(byte[] bytes, File file, String name) {
        this.bytes = bytes;
        this.file = file;
        this.name = name;
    }

    /**
     * With both bytes and file null, the FileInputStream constructor throws a
     * NullPointerException.
     */
    public InputStream getInputAsNewStream() throws IOException {
        return bytes != null ? new ByteArrayInputStream(bytes) : new FileInputStream(file);
    }

    public String getName() {
        return name;
    }

    public void close() {
        // nothing held open
    }
}
