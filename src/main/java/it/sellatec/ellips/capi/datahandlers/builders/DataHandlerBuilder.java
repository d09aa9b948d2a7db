package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.DefaultInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Builds input and output handlers.
 * <br> An input comes from bytes, a stream (read at once), a URL (read at once, redirects not
 * followed) or a file.
 * An output goes to a file.
 */
public class DataHandlerBuilder {

    private File temp;
    private URL url;
    private NetworkConfig urlNetConf = new NetworkConfig();
    private String name;
    private InputStream inputStream;
    private byte[] bytes;

    public static DataHandlerBuilder get() {
        return new DataHandlerBuilder();
    }

    public DataHandlerBuilder setTemp(File temp) {
        this.temp = temp;
        return this;
    }

    public DataHandlerBuilder setUrl(URL url) {
        this.url = url;
        return this;
    }

    public DataHandlerBuilder setUrlNetConf(NetworkConfig urlNetConf) {
        if (urlNetConf != null) {
            this.urlNetConf = urlNetConf;
        }
        return this;
    }

    public DataHandlerBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DataHandlerBuilder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public DataHandlerBuilder setBytes(byte[] bytes) {
        this.bytes = bytes;
        return this;
    }

    /**
     * @return the input; a file input without a name takes the file's name
     */
    public InputHandler buildInput() throws IOException {
        if (bytes != null) {
            return new DefaultInputHandler(bytes, null, name);
        }
        if (inputStream != null) {
            try {
                return new DefaultInputHandler(Util.getBytesFromInputStream(inputStream), null, name);
            } finally {
                inputStream.close();
            }
        }
        if (url != null) {
            URLConnection connection = url.openConnection(urlNetConf.getProxy());
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // A redirect is not followed, so only the address that was set is read.
                http.setInstanceFollowRedirects(false);
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("Not read: " + url + " answered " + http.getResponseCode());
                }
            }
            InputStream in = connection.getInputStream();
            try {
                return new DefaultInputHandler(Util.getBytesFromInputStream(in), null, name);
            } finally {
                in.close();
            }
        }
        if (temp != null) {
            return new DefaultInputHandler(null, temp, name != null ? name : temp.getName());
        }
        throw new IOException("No input set");
    }

    /**
     * @return a TempFileOutputHandler on the file set with setTemp
     */
    public OutputHandler buildOutput() throws IOException {
        if (temp == null) {
            throw new IOException("No output file set");
        }
        return new TempFileOutputHandler(temp);
    }
}
