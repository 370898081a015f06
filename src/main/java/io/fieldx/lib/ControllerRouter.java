/*
 * One shared router; every method chooses the controller again, so a Knox licence accepted at
 * runtime takes effect on the next call without a restart. getOutput answers settings reads itself
 * and forwards every other feature, and getInstallType ranks the install kinds in a fixed order.
 */
package io.fieldx.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.fieldx.api.device.model.enums.InstallType;
import io.fieldx.api.mdm.DeviceControllerIntf;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.api.mdm.SystemDeviceController;
import io.fieldx.api.mdm.samsung.SamsungDeviceManager;

import java.util.Map;

/**
 * Sends controls to the active device controller: Knox on a Samsung device whose licence was
 * accepted, the device-owner controller otherwise. The choice is made on every call.
 */
public class ControllerRouter {

    private static final ControllerRouter INSTANCE = new ControllerRouter();

    /**
     * The context is ignored; every caller gets the same instance.
     */
    public static ControllerRouter getInstance(Context context) {
        return INSTANCE;
    }

    private static boolean isKnoxActive(Context context) {
        return SamsungDeviceManager.isSamsungKnoxDevice(context) && SamsungDeviceManager.getInstance().isActivated(context);
    }

    private DeviceControllerIntf getController(Context context) {
        if (isKnoxActive(context)) {
            return SamsungDeviceManager.getInstance();
        }
        return DeviceOwnerController.getInstance(context);
    }

    public boolean applyControl(Context context, DeviceFeature feature, Map<String, Object> params) {
        return getController(context).applyControl(context, feature, params);
    }

    // The GET_SETTINGS features read the (first) key of params from the matching settings table
    public String getOutput(Context context, DeviceFeature feature, Map<String, Object> params) {
        ContentResolver resolver = context.getContentResolver();
        switch (feature) {
            case GET_SETTINGS_SECURE:
                // Only the first key of params is used and its value is ignored; an empty map
                // throws NoSuchElementException, and with several keys in a HashMap which one
                // comes first is not fixed.
                return Settings.Secure.getString(resolver, params.keySet().iterator().next());
            case GET_SETTINGS_SYSTEM:
                return Settings.System.getString(resolver, params.keySet().iterator().next());
            case GET_SETTINGS_GLOBAL:
                return Settings.Global.getString(resolver, params.keySet().iterator().next());
            default:
                return getController(context).getOutput(context, feature, params);
        }
    }

    /**
     * Checks go from strongest to weakest and the first match wins; e.g. a device owner that also
     * runs as the system uid reports OWNER, and an active Knox licence beats both.
     */
    public InstallType getInstallType(Context context) {
        if (isKnoxActive(context)) {
            return InstallType.SAMSUNG;
        } else if (DeviceOwnerController.isDeviceOwner(context)) {
            return InstallType.OWNER;
        } else if (SystemDeviceController.isSystemUid(context)) {
            return InstallType.PLATFORM;
        } else if (FieldXLibrary.get().isAdminActive()) {
            return InstallType.ADMIN;
        }
        return InstallType.REGULAR;
    }

    public String getActiveManagerName(Context context) {
        return getController(context).getManagerName();
    }
}
