package it.sellatec.ellips.capi.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Base64;

/**
 * Writes the Base64 encoding of what is written to it.
 */
public class Base64EncoderOutputStream extends FilterOutputStream {

    private static final int LINE_BYTES = 48; // 64 characters a line

    private final boolean lineBreaks;
    private final byte[] group = new byte[LINE_BYTES];
    private int count = 0;

    /**
     * @param out the stream receiving the Base64 text
     * @param lineBreaks true to end every 64 characters with a newline
     */
    public Base64EncoderOutputStream(OutputStream out, boolean lineBreaks) {
        super(out);
        this.lineBreaks = lineBreaks;
    }

    @Override
    public void write(int b) throws IOException {
        group[count++] = (byte) b;
        if (count == LINE_BYTES) {
            encodeGroup();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    private void encodeGroup() throws IOException {
        out.write(Base64.encode(group, 0, count));
        if (lineBreaks) {
            out.write('\n');
        }
        count = 0;
    }

    /**
     * Writes the last partial group with its padding; the underlying stream is not closed.
     */
    @Override
    public void close() throws IOException {
        if (count > 0) {
            encodeGroup();
        }
        out.flush();
    }
}
