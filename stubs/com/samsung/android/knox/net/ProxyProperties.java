// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.net;

import java.util.List;

/** A proxy: host, port, hosts reached directly and credentials. */
public class ProxyProperties {

    private String hostname;
    private int portNumber;
    private List<String> exclusionList;
    private List<AuthConfig> authConfigList;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public List<String> getExclusionList() {
        return exclusionList;
    }

    public void setExclusionList(List<String> exclusionList) {
        this.exclusionList = exclusionList;
    }

    public void setAuthConfigList(List<AuthConfig> authConfigList) {
        this.authConfigList = authConfigList;
    }
}
