// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.devicesecurity;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/** Device security policy; wipes through the platform's device policy service. */
public class DeviceSecurityPolicy {

    private final Context context;

    public DeviceSecurityPolicy(Context context) {
        this.context = context;
    }

    /** flags: 1 internal memory, 2 external memory. */
    public boolean wipeDevice(int flags) {
        ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData((flags & 2) != 0 ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        return true;
    }
}
