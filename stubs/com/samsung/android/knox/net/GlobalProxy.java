// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.net;

/** The device-wide proxy. */
public class GlobalProxy {

    private static volatile ProxyProperties current;

    /** The proxy in force; null without one. */
    public ProxyProperties getGlobalProxy() {
        return current;
    }

    /** Puts the proxy in force (properties with no hostname clear it); answers 1 on success. */
    public int setGlobalProxy(ProxyProperties properties) {
        String hostname = properties.getHostname();
        current = hostname == null || hostname.isEmpty() ? null : properties;
        return 1;
    }
}
