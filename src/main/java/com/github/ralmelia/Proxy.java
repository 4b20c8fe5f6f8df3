/*
 * Static URL lookup where both overloads return whatever CloudDriveBridge.getUrl() gives.
 */
package com.github.ralmelia;

import tvbox.runtime.CloudDriveBridge;

public final class Proxy {
    private Proxy() {}

    public static String getUrl() {
        return getUrl(true);
    }

    public static String getUrl(boolean local) {
        return CloudDriveBridge.getUrl();
    }
}
