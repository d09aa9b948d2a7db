// Stand-in for the time-stamp client library: a client bound to one TSA URL.
package esecurity.dts;

import esecurity.dts.util.IllegalParamException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bouncycastle.util.io.Streams;

public class DTSClient {

    private final String tsaUrl;

    public DTSClient(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    /**
     * Posts an RFC 3161 request for the data and returns the token of the answer.
     */
    public TimeStampToken timeStamp(String policy, String hashAlg, byte[] data, BigInteger nonce, boolean certReq)
            throws IllegalParamException, IOException {
        byte[] request = Client.buildRequest(policy, hashAlg, data, false, nonce, certReq).getEncoded();
        HttpURLConnection conn = (HttpURLConnection) new URL(tsaUrl).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/timestamp-query");
        OutputStream out = conn.getOutputStream();
        out.write(request);
        out.close();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("TSA answered " + conn.getResponseCode());
        }
        InputStream in = conn.getInputStream();
        try {
            return new TimeStampToken(Streams.readAll(in));
        } finally {
            in.close();
        }
    }
}
