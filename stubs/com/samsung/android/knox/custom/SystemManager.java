// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.custom;

/** USB settings; holds what they were last set to. Calls answer 0 on success. */
public class SystemManager {

    private volatile boolean usbMassStorage = true;
    private volatile int usbConnectionType;

    /**
     * Always answers 0 and changes no USB setting on the device.
     */
    public int setUsbMassStorageState(boolean enable) {
        usbMassStorage = enable;
        return 0;
    }

    public int setUsbConnectionType(int type) {
        usbConnectionType = type;
        return 0;
    }
}
