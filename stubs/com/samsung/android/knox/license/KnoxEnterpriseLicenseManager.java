// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/** Activates Knox licence keys with Samsung's licence server, which can't be reached from here. */
public class KnoxEnterpriseLicenseManager {

    /** Error code of every answer: no connection to the licence server. */
    private static final int ERROR_NETWORK_DISCONNECTED = 501;

    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /** The server's answer comes to this app as a KNOX_LICENSE_STATUS broadcast: always a refusal. */
    public void activateLicense(String licenseKey) {
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .setPackage(context.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", ERROR_NETWORK_DISCONNECTED));
    }
}
