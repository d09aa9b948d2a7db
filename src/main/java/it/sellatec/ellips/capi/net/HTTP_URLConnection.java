package it.sellatec.ellips.capi.net;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * HTTP POST with optional Basic authentication.
 */
public class HTTP_URLConnection {

    /**
     * Posts a body and returns the response body.
     * @param user the Basic authentication user, or null for none
     * @param password the Basic authentication password
     */
    public byte[] doPost(String url, String contentType, byte[] body, String user, String password) throws CapiException, IOException {
        Map<String, String> headers = new HashMap<String, String>();
        if (user != null) {
            String credentials = user + ":" + (password == null ? "" : password);
            headers.put("Authorization", "Basic " + Base64.toBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return new HttpsClient().doPost(url, contentType, new ByteArrayInputStream(body), headers);
    }
}
