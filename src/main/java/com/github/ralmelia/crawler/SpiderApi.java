/*
 * Helper methods for crawler code that log through SpiderDebug and derive the proxy's base address
 * and port from Proxy's URL.
 */
package com.github.ralmelia.crawler;

import com.github.ralmelia.Proxy;
import com.google.gson.JsonArray;

import java.net.URI;

public class SpiderApi {

    public void log(String msg) {
        SpiderDebug.log(msg);
    }

    public String getPort() {
        String address = getAddress(true);
        // URI.getPort gives -1 when the address names no port, and an empty address yields an
        // empty string.
        return address.isEmpty() ? "" : String.valueOf(URI.create(address).getPort());
    }

    public String getAddress(boolean local) {
        try {
            String url = Proxy.getUrl(local);
            return url.substring(0, url.lastIndexOf('/') + 1);
        } catch (IllegalStateException ignored) {
            return "";
        }
    }

    public String webParse(String url, String userAgent) {
        return null;
    }

    public String multiReq(JsonArray reqs) {
        return null;
    }
}
