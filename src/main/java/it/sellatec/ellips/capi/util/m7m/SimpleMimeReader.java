package it.sellatec.ellips.capi.util.m7m;

import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Reads the parts of a MIME multipart file whatever boundary it declares: any line "--token" ends
 * a part and starts the next; blank parts are skipped. Read into memory.
 */
public class SimpleMimeReader {

    private static final Pattern DELIMITER = Pattern.compile("--\\S*[^\\s-]\\S*");

    private final byte[] data;
    private int pos;
    private MimeBodyPart part;

    /**
     * @param in the MIME file, read to the end and closed
     */
    public SimpleMimeReader(InputStream in) throws IOException {
        try {
            data = Util.getBytesFromInputStream(in);
        } finally {
            in.close();
        }
        pos = lineEnd(delimiter(0)) + 1;
    }

    /**
     * Moves to the next part.
     * @return false when there is none
     */
    public boolean nextPart() throws MessagingException {
        while (pos < data.length) {
            int start = pos;
            int end = delimiter(start);
            pos = lineEnd(end) + 1;
            // the line break before a delimiter belongs to the delimiter
            if (end > start && data[end - 1] == '\n') {
                end--;
            }
            if (end > start && data[end - 1] == '\r') {
                end--;
            }
            for (int i = start; i < end; i++) {
                if (data[i] > ' ') {
                    part = new MimeBodyPart(new ByteArrayInputStream(data, start, end - start));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the part's Content-Description, null when absent
     */
    public String getDescription() throws MessagingException {
        return part.getDescription();
    }

    /**
     * @return the part's Content-Type, null when absent
     */
    public String getPartType() throws MessagingException {
        return part.getHeader("Content-Type", null);
    }

    /**
     * @return the part's body, transfer-decoded
     */
    public byte[] getPartDataAsBytes() throws IOException, MessagingException {
        return Util.getBytesFromInputStream(part.getInputStream());
    }

    /** @return the start of the first delimiter line at or after from, or the data length */
    private int delimiter(int from) {
        for (int ls = from; ls < data.length; ls = lineEnd(ls) + 1) {
            if (data[ls] == '-' && DELIMITER.matcher(
                    new String(data, ls, lineEnd(ls) - ls, StandardCharsets.ISO_8859_1).trim()).matches()) {
                return ls;
            }
        }
        return data.length;
    }

    /** @return the index of the line feed ending the line, or the data length */
    private int lineEnd(int from) {
        int i = from;
        while (i < data.length && data[i] != '\n') {
            i++;
        }
        return i;
    }
}
