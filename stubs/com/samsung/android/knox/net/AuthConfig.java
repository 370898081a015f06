// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.net;

/** Proxy credentials, for any proxy or for one host and port. */
public class AuthConfig {

    private String host;
    private int port;
    private final String username;
    private final String password;

    public AuthConfig(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public AuthConfig(String host, int port, String username, String password) {
        this(username, password);
        this.host = host;
        this.port = port;
    }
}
