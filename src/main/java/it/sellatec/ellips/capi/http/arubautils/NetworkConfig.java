package it.sellatec.ellips.capi.http.arubautils;

import java.net.Proxy;

/**
 * Network settings for content read from a URL.
 */
public class NetworkConfig {

    private Proxy proxy = Proxy.NO_PROXY;

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }
}
