/*
 * Wraps a stream so that every byte the caller reads is also written, in the same order, to the
 * clone stream as it passes. This lets one pass over the data feed both the reader and a copy.
 */
package it.sellatec.ellips.capi.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a stream and writes every byte read to a clone stream.
 */
public class ClonerInputStream extends FilterInputStream {

    private final OutputStream clone;

    public ClonerInputStream(InputStream src, OutputStream clone) {
        super(src);
        this.clone = clone;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            clone.write(b);
        }
        return b;
    }

    /**
     * FilterInputStream.read(byte[]) delegates to this method, so whole-array reads are cloned
     * too.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only a positive count is copied: -1 at end of stream and 0 for a zero-length request
        // write nothing.
        if (n > 0) {
            clone.write(b, off, n);
        }
        return n;
    }
}
