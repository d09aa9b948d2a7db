package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP and HTTPS client (HTTPS through the default SSL context of the JVM).
 */
public class HttpsClient {

    /**
     * Posts a body and returns the response body.
     * @param url the URL
     * @param contentType the content type of the body
     * @param body the body
     * @param headers further request headers, may be null
     * @return the response body
     * @throws CapiException 91007 when the server does not answer 200
     */
    public byte[] doPost(String url, String contentType, InputStream body, Map<String, String> headers) throws CapiException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        OutputStream out = conn.getOutputStream();
        try {
            Util.copyStream(body, out);
        } finally {
            out.close();
        }
        return readResponse(conn);
    }

    /**
     * Gets a URL and returns the response body.
     * @throws CapiException 91007 when the server does not answer 200
     */
    public byte[] doGet(String url) throws CapiException, IOException {
        return readResponse((HttpURLConnection) new URL(url).openConnection());
    }

    private static byte[] readResponse(HttpURLConnection conn) throws CapiException, IOException {
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new CapiException("HTTP error " + conn.getResponseCode() + " from " + conn.getURL(), 91007);
            }
            InputStream in = conn.getInputStream();
            try {
                return Util.getBytesFromInputStream(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
