/*
 * Adds or updates a Wi-Fi configuration through WifiManager, then enables it.
 */
package io.fieldx.api.mdm;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class WifiNetworkHelper {

    /**
     * Adds the network (networkId -1) or updates the configured one, then enables it. With
     * connect, the other networks are disabled so the device joins this one.
     */
    public static boolean connectWifi(Context context, WifiConfiguration conf, boolean connect) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // addNetwork and updateNetwork both return -1 on failure, which the next line turns into
        // false.
        int networkId = conf.networkId == -1 ? wifiManager.addNetwork(conf) : wifiManager.updateNetwork(conf);
        // Short-circuiting means enableNetwork is never called with an invalid id.
        return networkId != -1 && wifiManager.enableNetwork(networkId, connect);
    }
}
