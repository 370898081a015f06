// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.net.wifi;

/** Wi-Fi policy; holds what it was last set to. */
public class WifiPolicy {

    private static volatile boolean stateChangeAllowed = true;

    /**
     * Only stores the flag; the Wi-Fi state can still be changed.
     */
    public boolean setWifiStateChangeAllowed(boolean allow) {
        stateChangeAllowed = allow;
        return true;
    }
}
