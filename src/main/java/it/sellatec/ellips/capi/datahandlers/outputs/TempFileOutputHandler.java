/*
 * Writes to a given file through a single lazily opened stream and, unless setDeleteOnClose(false)
 * is called, deletes that file on close, so getFile can hand the file on only when deletion is
 * switched off.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output to a file, deleted on close unless told otherwise.
 */
public class TempFileOutputHandler implements OutputHandler {

    private final File file;
    private OutputStream out = null;
    private boolean deleteOnClose = true;

    public TempFileOutputHandler(File file) {
        this.file = file;
    }

    public OutputStream getAsOutputStream() throws IOException {
        // Opened on the first call only, so every later call returns the same stream and the file
        // is truncated once.
        if (out == null) {
            out = new FileOutputStream(file);
        }
        return out;
    }

    public void setDeleteOnClose(boolean deleteOnClose) {
        this.deleteOnClose = deleteOnClose;
    }

    public File getFile() {
        return file;
    }

    public void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // closing only
        }
        // The file is deleted even if closing the stream failed, and also when no stream was ever
        // opened.
        if (deleteOnClose) {
            file.delete();
        }
    }
}
