// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.restriction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Device restrictions; each setting holds what it was last set to (all allowed at first). */
public class RestrictionPolicy {

    private static final Map<String, Boolean> STATE = new ConcurrentHashMap<>();

    /**
     * Every setter here only records the value and answers true; the camera, factory reset, USB
     * and tethering settings of the device are left as they were.
     */
    private static boolean set(String key, boolean value) {
        STATE.put(key, value);
        return true;
    }

    private static boolean get(String key) {
        return !Boolean.FALSE.equals(STATE.get(key));
    }

    public boolean allowSettingsChanges(boolean allow) {
        return set("settingsChanges", allow);
    }

    public boolean allowWiFi(boolean allow) {
        return set("wifi", allow);
    }

    public boolean setCellularData(boolean enable) {
        return set("cellularData", enable);
    }

    public boolean setCameraState(boolean enable) {
        return set("camera", enable);
    }

    public boolean isCameraEnabled(boolean showMsg) {
        return get("camera");
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        return set("firmwareRecovery", allow);
    }

    public boolean allowFactoryReset(boolean allow) {
        return set("factoryReset", allow);
    }

    public boolean isFactoryResetAllowed() {
        return get("factoryReset");
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return set("usbDebugging", enable);
    }

    public boolean isUsbDebuggingEnabled() {
        return get("usbDebugging");
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return set("usbHostStorage", allow);
    }

    public boolean setBluetoothTethering(boolean enable) {
        return set("bluetoothTethering", enable);
    }

    public boolean setUsbTethering(boolean enable) {
        return set("usbTethering", enable);
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return set("usbMediaPlayer", enable);
    }
}
