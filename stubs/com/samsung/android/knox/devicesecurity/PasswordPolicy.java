// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.devicesecurity;

import android.content.Context;
import android.os.PowerManager;

/** Password policy; only the reboot it offers is used. */
public class PasswordPolicy {

    private final Context context;

    public PasswordPolicy(Context context) {
        this.context = context;
    }

    /**
     * Goes through PowerManager.reboot, which needs the REBOOT permission that only system apps
     * can hold.
     */
    public void reboot(String reason) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
    }
}
