package it.sellatec.ellips.capi.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Base64;

/**
 * Encoding, date and stream helpers.
 */
public class Util {

    public static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Decodes Base64; whitespace is skipped, any other character outside the alphabet fails.
     * @param data the Base64 text
     * @return the decoded bytes
     */
    public static byte[] base64Decode(byte[] data) {
        return Base64.decode(data);
    }

    /**
     * @param data the Base64 text
     * @return the decoded bytes
     * @throws CapiException 1002 when the text is not Base64
     */
    public static byte[] base64DecodeStr(String data) throws CapiException {
        try {
            return Base64.decode(data);
        } catch (Exception e) {
            throw new CapiException("Invalid Base64 data", 1002, e);
        }
    }

    /**
     * Formats a date in the default time zone.
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Formats a date in the given time zone.
     */
    public static String formatDate(Date date, String pattern, String tzId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(tzId));
        return format.format(date);
    }

    /**
     * Normalises PEM text to newline separated lines.
     * @param pem the PEM text
     * @param bodyOnly true to drop the BEGIN and END lines
     * @return the PEM text
     */
    public static String fromPemString(String pem, boolean bodyOnly) {
        StringBuilder sb = new StringBuilder();
        for (String line : pem.split("\r?\n")) {
            if (line.length() == 0 || (bodyOnly && line.startsWith("-----"))) {
                continue;
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Closes, ignoring null and any failure.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Copies a stream to the end; neither stream is closed.
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Reads a stream to the end; the stream is not closed.
     */
    public static byte[] getBytesFromInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
