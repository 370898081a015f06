// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.kiosk;

/** Kiosk mode; holds the setting it is on with, null when off. */
public class KioskMode {

    private static volatile KioskSetting active;

    /**
     * Only records the setting; no kiosk is started on the device.
     */
    public void enableKioskMode(KioskSetting setting) {
        active = setting;
    }

    public void disableKioskMode(KioskSetting setting) {
        active = null;
    }
}
