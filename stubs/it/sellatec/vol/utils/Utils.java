// Stand-in for the validator host's helpers.
package it.sellatec.vol.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class Utils {

    /**
     * @return the hex digest of the stream, read to the end
     */
    public static String calculateDigest(InputStream in, String alg) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(alg);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            md.update(buf, 0, n);
        }
        return Hex.toHexString(md.digest());
    }
}
