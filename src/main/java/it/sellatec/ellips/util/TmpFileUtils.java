package it.sellatec.ellips.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary file creation; callers delete the files.
 */
public class TmpFileUtils {

    /**
     * Creates a file in the default temporary directory.
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        return createTempFile(prefix, suffix, null);
    }

    /**
     * Creates a file in the given directory, the default temporary directory when null.
     */
    public static File createTempFile(String prefix, String suffix, File dir) throws IOException {
        return File.createTempFile(prefix, suffix, dir);
    }
}
