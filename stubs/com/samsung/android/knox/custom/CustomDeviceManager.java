// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.custom;

/** Entry to the device customisation managers. */
public class CustomDeviceManager {

    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();

    private final SystemManager systemManager = new SystemManager();

    public static CustomDeviceManager getInstance() {
        return INSTANCE;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
