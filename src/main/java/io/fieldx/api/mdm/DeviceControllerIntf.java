/*
 * Contract each device controller meets; ControllerRouter chooses one per call and forwards
 * applyControl and getOutput to it, with DeviceFeature naming the control and params holding its
 * arguments.
 */
package io.fieldx.api.mdm;

import android.content.Context;

import java.util.Map;

/**
 * A device controller: the device-owner DPC or the Knox manager.
 */
public interface DeviceControllerIntf {

    String getManagerName();

    boolean isActivated(Context context);

    void saveLicenseStatus(Context context, boolean isLicensed);

    boolean startLicenseActivation(Context context);

    void setEnterpriseToken(Context context, String token);

    /**
     * Returns whether the control took effect; what params must hold depends on the feature.
     */
    boolean applyControl(Context context, DeviceFeature deviceFeature, Map<String, Object> params);

    String getOutput(Context context, DeviceFeature deviceFeature, Map<String, Object> params);

    boolean disableAdminRemoval(Context context, String packageName);

    boolean enableAdminRemoval(Context context, String packageName);

    boolean uninstallItself(Context context);
}
