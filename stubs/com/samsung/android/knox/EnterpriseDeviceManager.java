// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entry to the device's policies. Their state lives in the policy classes, once per process, as on a device. */
public class EnterpriseDeviceManager {

    private static final Map<String, Boolean> ADMIN_REMOVABLE = new ConcurrentHashMap<>();

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    /** Knox answers on Samsung devices only. */
    public static EnterpriseDeviceManager getInstance(Context context) {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) throw new UnsupportedOperationException("No Knox on " + Build.MANUFACTURER);
        return new EnterpriseDeviceManager(context.getApplicationContext());
    }

    public boolean isAdminActive(ComponentName admin) {
        return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(admin);
    }

    public boolean setAdminRemovable(boolean removable, String packageName) {
        // This only records the flag in a map, whereas in Knox false prevents the admin from being
        // deactivated.
        ADMIN_REMOVABLE.put(packageName, removable);
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(context);
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return new RestrictionPolicy();
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return new PhoneRestrictionPolicy();
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return new BluetoothPolicy();
    }

    public MultiUserManager getMultiUserManager() {
        return new MultiUserManager();
    }

    public KioskMode getKioskMode() {
        return new KioskMode();
    }

    public PasswordPolicy getPasswordPolicy() {
        return new PasswordPolicy(context);
    }

    public GlobalProxy getGlobalProxy() {
        return new GlobalProxy();
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return new DeviceSecurityPolicy(context);
    }

    public WifiPolicy getWifiPolicy() {
        return new WifiPolicy();
    }
}
