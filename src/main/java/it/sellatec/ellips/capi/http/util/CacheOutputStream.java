package it.sellatec.ellips.capi.http.util;

import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps what is written: in memory up to a threshold, beyond it in a temporary file deleted on close.
 */
public class CacheOutputStream extends OutputStream {

    private final int threshold;
    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private File file;
    private OutputStream fileOut;

    /**
     * @param threshold the bytes kept in memory before moving to a file
     */
    public CacheOutputStream(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (fileOut == null && memory.size() + len > threshold) {
            file = TmpFileUtils.createTempFile("cache", ".tmp");
            fileOut = new BufferedOutputStream(new FileOutputStream(file));
            memory.writeTo(fileOut);
            memory = null;
        }
        if (fileOut != null) {
            fileOut.write(b, off, len);
        } else {
            memory.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        if (fileOut != null) {
            fileOut.flush();
        }
    }

    /**
     * @return a new stream over every byte written so far
     */
    public InputStream getCache() throws IOException {
        if (fileOut == null) {
            return new ByteArrayInputStream(memory.toByteArray());
        }
        fileOut.flush();
        return new FileInputStream(file);
    }

    @Override
    public void close() throws IOException {
        if (fileOut != null) {
            fileOut.close();
            file.delete();
        }
    }
}
