/*
 * Applies device-owner policies on Android through DevicePolicyManager and, for some settings,
 * through Settings providers, WifiManager, TelephonyManager and the package installer. A lazily
 * built singleton fixes one admin ComponentName, and every policy call passes it. Callers reach
 * most features through applyControl, which checks device ownership and then dispatches on
 * DeviceFeature to private helpers. Most helpers take comma-separated package lists or values from
 * the configs map under keys such as "packageName" and "text". Steps that would be blocked by the
 * policy's own user restrictions first record which restrictions are present, lift them, do the
 * work and then apply them again, so restrictions that were off stay off.
 */
package io.fieldx.api.mdm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import common.android.framework.pkg.PackageUtils;
import app.installer.util.HashUtils;
import app.installer.util.SessionInstaller;
import app.installer.util.PermissionUtils;
import common.android.framework.util.ComponentUtils;
import app.prefs.PreferencesUtility;

import core.logging.Logger;
import app.util.ThreadUtils;

import shared.text.base.util.StringUtils;

import io.droid.admin.DeviceAdminRx;
import io.fieldx.api.device.dao.AuditLogsDao;
import io.fieldx.api.services.AllInOneReceiver;
import io.fieldx.api.ui.AppDialog;
import io.fieldx.lib.FieldXLibrary;
import io.fieldx.lib.admin.AdminReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class DeviceOwnerController implements DeviceControllerIntf {

    /**
     * Built once by getInstance and reused afterwards, so the Context passed on the first call
     * decides the admin component for every later call.
     */
    private static DeviceOwnerController instance;
    /**
     * Admin receiver passed to every DevicePolicyManager call. It is DeviceAdminRx unless
     * AdminReceiver is the active admin.
     */
    private ComponentName adminComponent;

    /**
     * Picks DeviceAdminRx by default and switches to AdminReceiver only when the platform reports
     * that one as an active admin, so later policy calls name whichever receiver actually holds
     * admin rights.
     */
    private DeviceOwnerController(Context context) {
        adminComponent = new ComponentName(context.getPackageName(), DeviceAdminRx.class.getCanonicalName());
        ComponentName admin2 = new ComponentName(context.getPackageName(), AdminReceiver.class.getCanonicalName());
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (dpm.isAdminActive(admin2)) {
            adminComponent = admin2;
        }
    }

    /**
     * Does nothing and returns false, so SET_DEFAULT in applyControl always reports failure.
     */
    private boolean setDefaults(Context context, Map<String, Object> configs) {
        return false;
    }

    /**
     * Expects "ssid" or "ssid,key". For "Office,secret" the split gives two parts, so WPA_PSK is
     * used with key "secret". For "Guest" it gives one part and an open network, and any other
     * count of parts is also treated as open. If a configured network already has the same SSID
     * string, its networkId is reused, and WifiNetworkHelper.connectWifi then gets the final
     * configuration.
     */
    private boolean addWifiNetwork(Context context, String networkString) {

        String[] params = StringUtils.split(networkString, ",");
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = params[0];
        conf.priority = 1;
        conf.networkId = -1;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The SSID is compared exactly as given, with no quotes added, so a match depends on how
        // the stored configurations spell their SSIDs.
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            if (StringUtils.equalsSafe(conf.SSID, configuration.SSID)) {
                conf.networkId = configuration.networkId;
                break;
            }

        }
        if (params.length == 2) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.preSharedKey = params[1];
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return WifiNetworkHelper.connectWifi(context, conf, true);
    }

    /**
     * The owner lock screen text needs API 24 (N). Below that nothing is set and the result is
     * false.
     */
    private boolean setLockScreenMessage(Context context, String messageStr) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dpm.setDeviceOwnerLockScreenInfo(adminComponent, messageStr);
            return true;
        }
        return false;
    }

    /**
     * With isTime true, dateTimeStr must be epoch milliseconds, for example "1700000000000", and
     * API 28 (P) or later is needed. Otherwise the string is taken as a time zone ID.
     */
    private boolean setDateTime(Context context, String dateTimeStr, boolean isTime) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (isTime) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && StringUtils.isLong(dateTimeStr)) {
                return dpm.setTime(adminComponent, Long.parseLong(dateTimeStr));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Map<String, Object> settings = new HashMap<>();
                // Automatic time zone is switched off through the global setting before
                // setTimeZone, because the platform applies an explicit zone only while automatic
                // zone detection is off.
                settings.put("auto_time_zone", 0);
                setGlobalSettings(context, settings);
                return dpm.setTimeZone(adminComponent, dateTimeStr);
            }
        }
        return false;
    }

    /**
     * A null configs disables APN overrides. Otherwise configs holds a ready ApnSetting object
     * under "text", not a string. Both paths need API 28 (P), and below that the result is false.
     */
    private boolean setApnOverride(Context context, Map<String, Object> configs) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);

        if (configs == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setOverrideApnsEnabled(adminComponent, false);
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ApnSetting apnSetting = (ApnSetting) configs.get("text");
            List<ApnSetting> overrideApns = dpm.getOverrideApns(adminComponent);
            // Removes existing overrides that have the same APN name before adding, so repeated
            // APN_SET calls replace the entry instead of piling up duplicates.
            for (ApnSetting as : overrideApns) {
                if (StringUtils.isEqual(apnSetting.getApnName(), as.getApnName())) {
                    dpm.removeOverrideApn(adminComponent, as.getId());
                }
            }
            int id = dpm.addOverrideApn(adminComponent, apnSetting);
            Logger.info(DeviceOwnerController.class, "APNSettings Overridden: " + id);
            dpm.setOverrideApnsEnabled(adminComponent, true);
            // addOverrideApn returns -1 when the platform rejects the setting. The overrides are
            // still switched on before this check.
            return id != -1;
        }
        return false;
    }

    /**
     * Applies the same block or unblock to every package in the comma-separated list. If one call
     * throws, the packages before it keep the new state and the method returns false.
     */
    private boolean setUninstallBlocked(Context context, String packageName, boolean value) {
        try {
            String[] packages = StringUtils.split(packageName, ",");
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            for (String name : packages) {
                String packagePath = StringUtils.normalizePackage(name);
                dpm.setUninstallBlocked(adminComponent, packagePath, value);
            }
            return true;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        return false;
    }

    /**
     * Above API 30 (R) the platform auto-time toggles are used. Below that, only the date/time
     * config restriction is available: for example TIME_AUTO gives status true, which passes false
     * to setUserRestriction and so adds DISALLOW_CONFIG_DATE_TIME, while TIME_MANUAL clears it.
     */
    private boolean setTimeAutoFeature(Context context, DeviceFeature deviceFeature) {
        if (deviceFeature == DeviceFeature.TIME_AUTO || deviceFeature == DeviceFeature.TIME_MANUAL) {
            boolean status = deviceFeature == DeviceFeature.TIME_AUTO;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DevicePolicyManager dpm = getDevicePolicyManager(context);
                dpm.setAutoTimeEnabled(adminComponent, status);
            } else {
                setUserRestriction(context, UserManager.DISALLOW_CONFIG_DATE_TIME, !status);
            }
            return true;
        } else if (deviceFeature == DeviceFeature.TIME_ZONE_AUTO || deviceFeature == DeviceFeature.TIME_ZONE_MANUAL) {
            boolean status = deviceFeature == DeviceFeature.TIME_ZONE_AUTO;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DevicePolicyManager dpm = getDevicePolicyManager(context);
                dpm.setAutoTimeZoneEnabled(adminComponent, status);
            } else {
                setUserRestriction(context, UserManager.DISALLOW_CONFIG_DATE_TIME, !status);
            }
            return true;
        }
        return false;
    }

    /**
     * Passes status straight through, so true clears DISALLOW_FACTORY_RESET and false adds it.
     */
    private boolean setFactoryResetDisabled(Context context, boolean status) {
        setUserRestriction(context, UserManager.DISALLOW_FACTORY_RESET, status);
        return true;
    }

    /**
     * Returns false only if a hide call fails or something throws. Packages that are not installed
     * or are protected are skipped and do not count as failures.
     */
    private boolean setAppsHidden(Context context, String packages, boolean isHidden) {
        try {
            String[] packageArr = StringUtils.split(packages, ",");
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            boolean status = true;
            for (String packagePath : packageArr) {
                packagePath = StringUtils.normalizePackage(packagePath);

                // A disabled system app has to be enabled before unhiding, or it would stay
                // unusable after setApplicationHidden.
                if (PermissionUtils.isSystemApp(context, packagePath) && !isHidden) {
                    this.enableSystemApp(context, packagePath);
                }
                if (PermissionUtils.isAppInstalled(context, packagePath)) {
                    if (PermissionUtils.isProtected(context, packagePath)) {
                        continue;
                    }
                    boolean hiddenStatus = dpm.isApplicationHidden(adminComponent, packagePath);
                    if (hiddenStatus != isHidden) {
                        // The platform call comes before the && so that it still runs for every
                        // package after an earlier failure has turned status false.
                        status = dpm.setApplicationHidden(adminComponent, packagePath, isHidden) && status;
                    }
                }
            }
            return status;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        return false;
    }

    /**
     * Takes allowed as the argument and inverts it, because the platform call takes "disabled".
     */
    private boolean setStatusBarAllowed(Context context, boolean status) {
        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            return dpm.setStatusBarDisabled(adminComponent, !status);
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        return false;
    }

    /**
     * Needs an API level above 24 (N), otherwise it returns false without doing anything. After
     * filtering, one batch call is made, and true is returned even when the platform lists
     * packages it could not change.
     */
    private boolean setAppsSuspended(Context context, String packageName, boolean suspend) {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                return false;
            }
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            String[] packages = StringUtils.split(packageName, ",");
            // Copied into an ArrayList because the list from Arrays.asList cannot have entries
            // removed through its iterator.
            List<String> packageList = new ArrayList<>(Arrays.asList(packages));
            Iterator<String> iterator = packageList.iterator();
            // Drop protected apps and apps already in the requested state
            while (iterator.hasNext()) {
                String packagePath = iterator.next();
                packagePath = StringUtils.normalizePackage(packagePath);
                if (PermissionUtils.isSystemApp(context, packagePath) && !suspend) {
                    this.enableSystemApp(context, packagePath);
                }
                // Packages that are not installed stay in the list and are passed to the platform,
                // which reports them in its result array.
                if (PermissionUtils.isAppInstalled(context, packagePath)) {
                    if (PermissionUtils.isProtected(context, packagePath)) {
                        iterator.remove();
                    } else {
                        try {
                            boolean currSuspendStatus = dpm.isPackageSuspended(adminComponent, packagePath);
                            if ((currSuspendStatus && suspend) || (!currSuspendStatus && !suspend)) {
                                iterator.remove();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // setPackagesSuspended returns the packages it could not change. That array is only
            // logged, next to the full requested list.
            String[] result = dpm.setPackagesSuspended(adminComponent, packageList.toArray(new String[0]), suspend);
            Log.i("DeviceOwnerDPC", "Apps: " + (suspend ? "Suspend" : "Unsuspend") + " == " + Arrays.asList(packages)
                    + "\n --- " + Arrays.asList(result));
            return true;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        return false;
    }

    /**
     * Resets every permission the package requests to the default grant state, so the user decides
     * again. Protected packages are refused. Below API 23 (M) the loop does nothing but still
     * returns true.
     */
    private boolean revokePermissions(Context context, String packageName) {
        if (PermissionUtils.isProtected(context, packageName)) {
            return false;
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        try {
            String[] permissions = PackageUtils.getRequestedPermissions(context.getPackageManager(), packageName);
            for (String permission : permissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dpm.setPermissionGrantState(adminComponent, packageName, permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        return false;
    }

    /**
     * With useRootInstaller false, protected packages are refused. System apps cannot be removed,
     * so they are hidden instead. A device owner uses the normal package installer, and a process
     * running as the system UID also runs a session-based uninstall. Both paths can run in one
     * call, and true is returned once the end is reached, even if neither path ran.
     */
    private boolean uninstallApp(Context context, String packageName, boolean useRootInstaller) {
        try {
            packageName = StringUtils.normalizePackage(packageName);
            if (!useRootInstaller && PermissionUtils.isProtected(context, packageName)) {
                return false;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            if (PermissionUtils.isSystemApp(context, packageName)) {
                return setAppsHidden(context, packageName, true);
            }
            if (isDeviceOwner(context)) {
                boolean hasUserRestriction = hasUserRestriction(context, UserManager.DISALLOW_UNINSTALL_APPS);
                // The uninstall restriction is lifted, and the package's uninstall block is
                // cleared, before the uninstall request. A new thread applies the restriction
                // again after ThreadUtils.sleepSeconds(6), and only if it was set before.
                if (hasUserRestriction) {
                    setUserRestriction(context, UserManager.DISALLOW_UNINSTALL_APPS, true);
                }
                setUninstallBlocked(context, packageName, false);
                Intent intent = new Intent(context, AllInOneReceiver.class);
                // The result of the uninstall is delivered through this PendingIntent, which has
                // request code 0 and no flags.
                PendingIntent sender = PendingIntent.getActivity(context, 0, intent, 0);
                context.getPackageManager().getPackageInstaller().uninstall(packageName, sender.getIntentSender());
                new Thread() {
                    @Override
                    public void run() {
                        ThreadUtils.sleepSeconds(6);
                        if (hasUserRestriction) {
                            setUserRestriction(context, UserManager.DISALLOW_UNINSTALL_APPS, false);
                        }
                    }

                }.start();
            }
            // The session is created and opened only to get a session ID. That ID then serves as
            // the request code of the uninstall callback.
            if (SystemDeviceController.isSystemUid(context)) {
                PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sessionParams.setAppPackageName(packageName);
                try {
                    int sessionId = packageInstaller.createSession(sessionParams);
                    context.getPackageManager().getPackageInstaller().openSession(sessionId);
                    packageInstaller.uninstall(packageName, createUninstallIntentSender(context,
                            sessionId));
                } catch (IOException e) {
                    Logger.logException(this.getClass(), e);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(DeviceOwnerController.class, e.getMessage());
        }
        return false;
    }

    /**
     * As with every wrapper around setUserRestriction, true clears DISALLOW_DEBUGGING_FEATURES and
     * false adds it.
     */
    private boolean setDebuggingFeatures(Context context, boolean status) {
        setUserRestriction(context, UserManager.DISALLOW_DEBUGGING_FEATURES, status);
        return true;
    }

    /**
     * "none" clears the always-on VPN. When the requested package is already the current one,
     * nothing is changed, including the lockdown flag. From API 29 (Q) the allowlist lets this
     * package and the VPN app keep network access while lockdown is on.
     */
    private boolean setAlwaysOnVpn(Context context, String packageName, boolean lockDown) {
        try {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false;
            }
            if (StringUtils.equalsText(packageName, "none")) {
                dpm.setAlwaysOnVpnPackage(adminComponent, null, false);
                return true;
            }
            if (!StringUtils.equalsText(getAlwaysOnVpnPackage(context), packageName)) {
                Set<String> lockdownAllowlist = new HashSet<>();
                lockdownAllowlist.add(packageName);
                lockdownAllowlist.add(context.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    dpm.setAlwaysOnVpnPackage(adminComponent, packageName, lockDown, lockdownAllowlist);
                } else {
                    dpm.setAlwaysOnVpnPackage(adminComponent, packageName, lockDown);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        // Runs only after the first attempt threw. It launches the VPN app, which can give the VPN
        // service a chance to start, and then tries the three-argument call again. Errors here are
        // ignored, and the method reports false either way.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            getDevicePolicyManager(context).setAlwaysOnVpnPackage(adminComponent, packageName, lockDown);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The suspend and unsuspend calls go through setAppsSuspended, so on API 24 or lower nothing
     * happens, yet true is still returned for any package that is not protected.
     */
    private boolean killApp(Context context, String packageName) {
        if (PermissionUtils.isProtected(context, packageName)) {
            return false;
        }
        // The app is suspended, then unsuspended on a separate thread after
        // ThreadUtils.sleepSeconds(3). The package ends up unsuspended again.
        setAppsSuspended(context, packageName, true);
        new Thread() {
            @Override
            public void run() {
                ThreadUtils.sleepSeconds(3);
                Log.i("DeviceOwnerDPC", "App Kill: " + packageName);
                setAppsSuspended(context, packageName, false);
            }
        }.start();
        return true;
    }

    /**
     * Grants every permission the package declares. Below API 23 (M) the loop does nothing and the
     * result is still true.
     */
    private boolean grantPermissions(Context context, String packageName) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        try {
            String[] permissions = PackageUtils.getRequestedPermissions(context.getPackageManager(), packageName);
            for (String permission : permissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dpm.setPermissionGrantState(adminComponent, packageName, permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
        }
        return false;
    }

    /**
     * Bluetooth use, sharing and configuration are switched together, so true clears all three
     * restrictions and false adds all three.
     */
    private boolean setBluetoothAllowed(Context context, boolean status) {
        setUserRestriction(context, UserManager.DISALLOW_BLUETOOTH, status);
        setUserRestriction(context, UserManager.DISALLOW_BLUETOOTH_SHARING, status);
        setUserRestriction(context, UserManager.DISALLOW_CONFIG_BLUETOOTH, status);
        return true;
    }

    /**
     * The sessionId doubles as the request code, so each uninstall session gets its own
     * PendingIntent instead of reusing one with a matching Intent.
     */
    private static IntentSender createUninstallIntentSender(Context context, int sessionId) {
        return PendingIntent.getBroadcast(
                context,
                sessionId,
                new Intent(
                        Intent.ACTION_UNINSTALL_PACKAGE),
                PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    /**
     * Without MODIFY_PHONE_STATE it falls back to writing global "mobile_data" as 1 or 0 through
     * setGlobalSettings. With the permission it calls TelephonyManager.setDataEnabled, but only
     * from API 26 (O). With the permission and a lower API level it returns false.
     */
    @SuppressLint("MissingPermission")
    private boolean setMobileData(Context context, boolean status) {
        try {
            int res = ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_PHONE_STATE);
            if (res != PackageManager.PERMISSION_GRANTED) {
                Logger.warn(this.getClass(), "Modify phone state not granted...");
                Map<String, Object> settings = new HashMap<>();
                settings.put("mobile_data", status ? 1 : 0);
                return setGlobalSettings(context, settings);
            }
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.setDataEnabled(status);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns early if the package is already enabled, so the restrictions are only changed when
     * the enable call will actually run.
     */
    private void enableSystemApp(Context context, String packageName) {
        packageName = StringUtils.normalizePackage(packageName);
        if (PermissionUtils.isEnabled(context, packageName)) {
            return;
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        boolean appsControlRestricted = hasUserRestriction(context, UserManager.DISALLOW_APPS_CONTROL);
        boolean installAppsRestricted = hasUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS);
        // Both restriction flags record the state before the call. Only restrictions that
        // were present are lifted here and applied again after enableSystemApp, so nothing that
        // was off ends up turned on.
        if (appsControlRestricted) {
            setUserRestriction(context, UserManager.DISALLOW_APPS_CONTROL, true);
        }
        if (installAppsRestricted) {
            setUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS, true);
        }
        dpm.enableSystemApp(adminComponent, packageName);
        if (appsControlRestricted) {
            setUserRestriction(context, UserManager.DISALLOW_APPS_CONTROL, false);
        }
        if (installAppsRestricted) {
            setUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS, false);
        }
    }

    private static DevicePolicyManager getDevicePolicyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Lazy and unsynchronized. The first call fixes the admin component from its Context.
     */
    public static DeviceOwnerController getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceOwnerController(context);
        }
        return instance;
    }

    /**
     * From API 30 (R) the location master switch is set directly. Before that, LOCATION_MODE is
     * written as a secure setting, either high accuracy or off, and true is returned in both
     * cases.
     */
    private boolean setGpsEnabled(Context context, boolean status) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDevicePolicyManager(context).setLocationEnabled(adminComponent, status);
            return true;
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (status) {
            dpm.setSecureSetting(adminComponent, Settings.Secure.LOCATION_MODE,
                    String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));
        } else {
            dpm.setSecureSetting(adminComponent, Settings.Secure.LOCATION_MODE,
                    String.valueOf(Settings.Secure.LOCATION_MODE_OFF));
        }
        return true;
    }

    /**
     * Device ownership is checked by package name, so it holds whichever of the two admin
     * receivers is active.
     */
    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * The package comes from configs under "packageName", turned into a string. A missing key
     * gives "null", which has no launch intent, so the result is false. Exceptions are written to
     * the audit log rather than thrown.
     */
    private boolean launchApp(Context context, Map<String, Object> conf) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(conf.get("packageName") + "");
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            AuditLogsDao.add(context, "Exception opening app: " + e.getMessage(), "connect_crash");
        }
        return false;
    }

    /**
     * Reports nothing for any feature.
     */
    @Override
    public String getOutput(Context context, DeviceFeature deviceFeature, Map<String, Object> map) {
        return null;
    }

    @SuppressWarnings("NewApi")
    public void setAppRestrictions(Context context, String packageName, Bundle restrictions) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        dpm.setApplicationRestrictions(adminComponent, packageName, restrictions);
    }

    /**
     * "none" produces an empty list, which limits the user to system input methods. Otherwise only
     * installed input methods whose package appears in the packages list are kept, so a listed
     * package that is not installed is dropped.
     */
    public boolean setInputMethodsAllowed(Context context, String packages) {
        InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> installedImes = imManager.getInputMethodList();
        List<String> permittedPackages = new ArrayList<>();
        if (!StringUtils.isEqual("none", packages)) {
            for (InputMethodInfo inputInfo : installedImes) {
                if (StringUtils.listContains(packages, inputInfo.getPackageName())) {
                    permittedPackages.add(inputInfo.getPackageName());
                }
            }
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.setPermittedInputMethods(adminComponent, permittedPackages);
    }

    /**
     * Only applied on API 29 (Q) and later. On older devices the call does nothing.
     */
    public void setDefaultSmsApp(Context context, String packageName) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpm.setDefaultSmsApplication(adminComponent, packageName);
        }
    }

    public int getMaxFailedPasswordsForWipe(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.getMaximumFailedPasswordsForWipe(adminComponent);
    }

    /**
     * The platform wipes the device once this many failed unlock attempts are reached. Per the
     * platform API, 0 turns the wipe off.
     */
    public void setMaxFailedPasswordsForWipe(Context context, int num) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        dpm.setMaximumFailedPasswordsForWipe(adminComponent, num);
    }

    public void setOrganizationName(Context context, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            dpm.setOrganizationName(adminComponent, name);
        }
    }

    /**
     * Registers a reset-password token so changePasscode can later set the passcode without the
     * current one. The token is a hash of the org domain and is also stored under "lastsyncid",
     * because changePasscode must present the same bytes. Below API 26 (O), or when a token is
     * already active, nothing happens and true is returned.
     */
    public boolean setDeviceToken(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        if (dpm.isResetPasswordTokenActive(adminComponent)) {
            return true;
        }
        String hash = HashUtils.hashString(FieldXLibrary.get().getOrgSettings().domain);
        PreferencesUtility.putString2(context, "lastsyncid", hash);
        boolean result = dpm.setResetPasswordToken(adminComponent, hash.getBytes());
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A token registered on a device with no lock screen can be used at once. On a secured
        // device, or when registration failed, AppDialog is launched, with its action string
        // naming the device token step.
        if (result && !keyguardManager.isDeviceSecure()) {
            return true;
        }
        Intent intent = new Intent(context, AppDialog.class);
        intent.setAction("io.fieldx.lib.devicetoken");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return result;
    }

    @SuppressWarnings("NewApi")
    public void addPreferredActivity(Context context, IntentFilter filter, ComponentName activity) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        dpm.addPersistentPreferredActivity(adminComponent, filter, activity);
    }

    /**
     * Removes every persistent preferred activity that the given package set, for all intent
     * filters.
     */
    public void clearPersistentPreferredActivities(Context context, String packageName) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        dpm.clearPackagePersistentPreferredActivities(adminComponent, packageName);
    }

    /**
     * "none" switches to opportunistic mode and then tries to clear any fixed host, ignoring
     * errors from that second step. Any other value is taken as a hostname for strict mode. Below
     * API 29 (Q) nothing is changed and false is returned.
     */
    public boolean setPrivateDns(Context context, String host) {
        int result;
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (StringUtils.isEqual(host, "none")) {
                dpm.setGlobalPrivateDnsModeOpportunistic(adminComponent);
                try {
                    dpm.setGlobalPrivateDnsModeSpecifiedHost(adminComponent, null);
                } catch (Exception e) {
                }
                return true;
            } else {
                result = dpm.setGlobalPrivateDnsModeSpecifiedHost(adminComponent, host);
                // Any other code means the host was rejected.
                return result == DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR;
            }
        }
        return false;
    }

    public void setPasswordExpiration(Context context, int days) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        dpm.setPasswordExpirationTimeout(adminComponent, days);
    }

    /**
     * "none" turns the keyguard off and drops the quality requirement. Every other value turns the
     * keyguard back on first. "high", "medium" and "low" map to alphanumeric, complex numeric and
     * "something", "any" drops the requirement, and any other value leaves the quality unchanged.
     */
    public void setPasswordQuality(Context context, String quality) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);

        if (StringUtils.equalsText(quality, "none")) {
            dpm.setKeyguardDisabled(adminComponent, true);
            dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            return;
        } else {
            dpm.setKeyguardDisabled(adminComponent, false);
        }

        switch (quality.toLowerCase()) {
            case "high":
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
                break;
            case "medium":
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX);
                break;
            case "low":
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
                break;
            case "any":
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                dpm.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                break;
        }
    }

    /**
     * The short support message is the text the platform shows when a user hits a policy block. It
     * needs API 24 (N).
     */
    public void setSupportMessage(Context context, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            dpm.setShortSupportMessage(adminComponent, description);
        }
    }

    /**
     * The postpone policy is the default and is replaced by automatic install only when
     * isAutoUpdate is true.
     */
    public void setSystemUpdatePolicy(Context context, boolean isAutoUpdate) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        SystemUpdatePolicy policy = SystemUpdatePolicy.createPostponeInstallPolicy();
        if (isAutoUpdate) {
            policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
        }
        dpm.setSystemUpdatePolicy(adminComponent, policy);
    }

    /**
     * The platform clears data on its own thread and reports through a callback, so the caller is
     * blocked for a fixed 5 seconds and then returns whatever the callback has stored. If it has
     * not run yet, the result is false. Protected packages and API levels below 28 (P) return
     * false at once.
     */
    public boolean clearAppData(Context context, String packageName) {
        if (PermissionUtils.isProtected(context, packageName)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // A one-element array lets the anonymous listener write a result that the enclosing
            // method can read.
            final Boolean[] result = new Boolean[]{false};
            getDevicePolicyManager(context).clearApplicationUserData(adminComponent, packageName,
                    Executors.newSingleThreadExecutor(), new DevicePolicyManager.OnClearApplicationUserDataListener() {
                        @Override
                        public void onApplicationUserDataCleared(String packageName, boolean succeeded) {
                            result[0] = succeeded;
                        }
                    });
            ThreadUtils.sleepSeconds(5);
            return result[0];
        }
        return false;
    }

    @Override
    public boolean startLicenseActivation(Context context) {
        Logger.info(DeviceOwnerController.class, "No license activation needed for this.");
        return false;
    }

    @Override
    public void setEnterpriseToken(Context context, String token) {
        Logger.info(DeviceOwnerController.class, "No token needed for Device Owner DPC. ");
    }

    /**
     * Returns false without doing anything unless this app is the device owner. The status starts
     * as true, so cases that never assign it, such as APP_HIDE, APP_INSTALL, the SETTINGS cases,
     * the LOCKSCREEN cases, REBOOT and the WIFI cases, report true whatever happened. Any
     * exception from a case is logged and turned into false.
     */
    @Override
    public boolean applyControl(Context context, DeviceFeature deviceFeature, Map<String, Object> configs) {
        try {
            boolean status = true;
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            if (!isDeviceOwner(context)) {
                Logger.info(this.getClass(), "Device admin not active, yet we are here.!!! Weird  " + deviceFeature);
                return false;
            }
            switch (deviceFeature) {
                case ALLOW_USB_DEBUGGING:
                    status = setDebuggingFeatures(context, true);
                    break;
                case DISALLOW_USB_DEBUGGING:
                    status = setDebuggingFeatures(context, false);
                    break;
                case BLUETOOTH_ALLOW:
                    status = setBluetoothAllowed(context, true);
                    break;
                case BLUETOOTH_DISALLOW:
                    status = setBluetoothAllowed(context, false);
                    break;
                case GPS_ALLOW:
                    status = setGpsEnabled(context, true);
                    break;
                case GPS_DISALLOW:
                    status = setGpsEnabled(context, false);
                    break;
                case APP_START:
                    status = launchApp(context, configs);
                    break;
                case APP_STOP:
                    // Values are read from configs with + "", so a missing "packageName" becomes
                    // the literal "null" instead of throwing.
                    status = killApp(context, configs.get("packageName") + "");
                    break;
                case WIPE_DEVICE:
                    status = wipeDevice(context);
                    break;
                case CHANGE_PASSCODE:
                    status = changePasscode(context, configs.get("passcode") + "");
                    break;
                case APP_HIDE:
                    setAppsHidden(context, configs.get("packageName") + "", true);
                    break;
                case APP_UNHIDE:
                    setAppsHidden(context, configs.get("packageName") + "", false);
                    break;
                case APP_INSTALL:
                    installApp(context, configs);
                    break;
                case APP_UNINSTALL:
                    // Passes true for useRootInstaller, so the protected-package check in
                    // uninstallApp is skipped for remote uninstalls.
                    uninstallApp(context, configs.get("packageName") + "", true);
                    break;
                case CLEAR_APP_CACHE:
                    status = clearAppData(context, configs.get("packageName") + "");
                    break;
                case APP_DISABLE_REMOVAL:
                    status = setUninstallBlocked(context, configs.get("packageName") + "", true);
                    break;
                case APP_ENABLE_REMOVAL:
                    status = setUninstallBlocked(context, configs.get("packageName") + "", false);
                    break;
                case SETTINGS_GLOBAL:
                    setGlobalSettings(context, configs);
                    break;
                case SETTINGS_SYSTEM:
                    setSystemSettings(context, configs);
                    break;
                case SETTINGS_SECURE:
                    setSecureSettings(context, configs);
                    break;
                case LOCKSCREEN_DISABLE:
                    dpm.setKeyguardDisabled(adminComponent, true);
                    break;
                case LOCKSCREEN_ENABLE:
                    dpm.setKeyguardDisabled(adminComponent, false);
                    break;
                case SCREEN_OFF:
                    dpm.lockNow();
                    return true;
                case GRANT_RUNTIME_PERMISSIONS:
                    status = grantPermissions(context, configs.get("packageName") + "");
                    break;
                case UNGRANT_RUNTIME_PERMISSIONS:
                    status = revokePermissions(context, configs.get("packageName") + "");
                    break;
                case ALWAYS_ON_VPN:
                    // "vpnlockdown" is unboxed from Boolean, so a missing key throws a
                    // NullPointerException, which the outer catch turns into false.
                    status = setAlwaysOnVpn(context, configs.get("packageName") + "", (Boolean) configs.get("vpnlockdown"));
                    break;
                case REBOOT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dpm.reboot(adminComponent);
                    }
                    break;
                case WHITE_LIST_APPS:
                    status = setAppsHidden(context, configs.get("packageName") + "", false);
                    break;
                case BLACK_LIST_APPS:
                    status = setAppsHidden(context, configs.get("packageName") + "", true);
                    break;
                case DATA_ENABLE:
                    status = setMobileData(context, true);
                    break;
                case DATA_DISABLE:
                    status = setMobileData(context, false);
                    break;
                case LOCK_SCREEN_MSG:
                    status = setLockScreenMessage(context, configs.get("text") + "");
                    break;
                case DISABLE_FACTORY_RESET:
                    // DISABLE_FACTORY_RESET passes false, which adds DISALLOW_FACTORY_RESET.
                    // ENABLE_FACTORY_RESET passes true, which clears it.
                    status = setFactoryResetDisabled(context, false);
                    break;
                case ENABLE_FACTORY_RESET:
                    status = setFactoryResetDisabled(context, true);
                    break;
                case APP_SUSPEND:
                    status = setAppsSuspended(context, configs.get("packageName") + "", true);
                    break;
                case APP_UNSUSPEND:
                    status = setAppsSuspended(context, configs.get("packageName") + "", false);
                    break;
                case ORG_NAME:
                    // These cases call toString directly, so a missing "text" key throws and the
                    // outer catch returns false.
                    setOrganizationName(context, configs.get("text").toString());
                    break;
                case ORG_SUPPORT_DIALOG_MSG:
                    setSupportMessage(context, configs.get("text").toString());
                    break;
                case ALLOW_STATUS_BAR:
                    status = setStatusBarAllowed(context, true);
                    break;
                case DISALLOW_STATUS_BAR:
                    status = setStatusBarAllowed(context, false);
                    break;
                case SET_DEFAULT:
                    status = setDefaults(context, configs);
                    break;
                case APN_CLEAR:
                    status = setApnOverride(context, null);
                    break;
                case APN_SET:
                    status = setApnOverride(context, configs);
                    break;
                case TIME_AUTO:
                case TIME_MANUAL:
                case TIME_ZONE_AUTO:
                case TIME_ZONE_MANUAL:
                    status = setTimeAutoFeature(context, deviceFeature);
                    break;
                case TIME_ZONE_SET:
                case TIME_SET:
                    boolean isTime = deviceFeature == DeviceFeature.TIME_SET;
                    status = setDateTime(context, configs.get("text").toString(), isTime);
                    break;
                case DEFAULT_WIFI:
                    status = addWifiNetwork(context, configs.get("text").toString());
                    break;
                case WIFI_ALLOW:
                    // WIFI_ALLOW passes true, which clears DISALLOW_CONFIG_WIFI. WIFI_DISALLOW
                    // adds it.
                    setUserRestriction(context, UserManager.DISALLOW_CONFIG_WIFI, true);
                    break;
                case WIFI_DISALLOW:
                    setUserRestriction(context, UserManager.DISALLOW_CONFIG_WIFI, false);
                    break;
                default:
                    break;
            }
            return status;
        } catch (Exception e) {
            Logger.logException(DeviceOwnerController.class, e);
            return false;
        }
    }

    /**
     * The factory reset restriction is cleared before wipeData is called. True is returned without
     * waiting for the wipe.
     */
    public boolean wipeDevice(Context context) {
        setFactoryResetDisabled(context, true);
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        dpm.wipeData(-1);
        return true;
    }

    /**
     * Reads the current wipe threshold and writes the same value back.
     */
    public void resetFailedPasswordsForWipe(Context context) {
        int num = getMaxFailedPasswordsForWipe(context);
        setMaxFailedPasswordsForWipe(context, num);
    }

    @Override
    public boolean isActivated(Context context) {
        return isDeviceOwner(context);
    }

    /**
     * Reports whether this app is the device owner and changes no state.
     */
    @Override
    public boolean disableAdminRemoval(Context context, String string) {
        return isDeviceOwner(context);
    }

    // status true lifts the restriction, false applies it
    public void setUserRestriction(Context context, String restriction, boolean status) {
        // Already in the requested state means nothing to do. For example, status true (lift) with
        // no restriction present makes currStatus false, which equals !true, so the method
        // returns.
        boolean currStatus = hasUserRestriction(context, restriction);
        if (currStatus == !status) {
            return;
        }
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (!status) {
            dpm.addUserRestriction(adminComponent, restriction);
        } else {
            dpm.clearUserRestriction(adminComponent, restriction);
        }
    }

    /**
     * Disables the DeviceAdminRx component before giving up device ownership. Errors are only
     * printed, so the result is always true.
     */
    @Override
    public boolean enableAdminRemoval(Context context, String string) {
        try {
            ComponentUtils.disableComponent(context, DeviceAdminRx.class);
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            dpm.clearDeviceOwnerApp(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String getManagerName() {
        return "Owner";
    }

    /**
     * Each key is first written directly with a typed put chosen by the value's class: String,
     * Integer, Float or Long. If that write is refused or throws, or the type is any other, the
     * device-owner call stores value.toString(). For example {"auto_time_zone": 0} tries putInt
     * and falls back to setGlobalSetting("auto_time_zone", "0"). The result reflects only the last
     * key, an empty map returns false, and a null value throws at toString and ends the loop with
     * false.
     */
    public boolean setGlobalSettings(Context context, Map<String, Object> configs) {
        try {
            boolean status = false;
            DevicePolicyManager dpm = getDevicePolicyManager(context);
            for (String key : configs.keySet()) {
                Object next = configs.get(key);
                status = false;
                try {
                    if (next instanceof String) {
                        status = Settings.Global.putString(context.getContentResolver(), key, (String) next);
                    } else if (next instanceof Integer) {
                        status = Settings.Global.putInt(context.getContentResolver(), key, (Integer) next);
                    } else if (next instanceof Float) {
                        status = Settings.Global.putFloat(context.getContentResolver(), key, (Float) next);
                    } else if (next instanceof Long) {
                        status = Settings.Global.putLong(context.getContentResolver(), key, (Long) next);
                    }
                } catch (Exception e) {
                }
                if (!status) {
                    dpm.setGlobalSetting(adminComponent, key, next.toString());
                    status = true;
                }
            }
            return status;
        } catch (Exception e) {
            Logger.error(DeviceOwnerController.class, "Changing Setting failed: " + configs);
        }
        return false;
    }

    /**
     * A purely numeric passcode lets the device boot without asking for it. Anything else requires
     * entry on boot. "none" becomes null, which clears the passcode, and since "none" is not
     * numeric it uses REQUIRE_ENTRY. From API 26 (O) a reset happens only while the token is
     * active. On success the device is locked at once so the new passcode takes effect.
     */
    public boolean changePasscode(Context context, String pass) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        // Relies on setDeviceToken having stored "lastsyncid" first (else no token is presented).
        // The bytes must match the token registered with the platform.
        String lastSyncId = PreferencesUtility.getString2(context, "lastsyncid", null);
        int code = DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY;
        if (StringUtils.isNumeric(pass)) {
            code = DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT;
        }
        if (StringUtils.isEqual(pass, "none")) {
            pass = null;
        }
        byte[] token = lastSyncId == null ? null : lastSyncId.getBytes();

        boolean status = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (dpm.isResetPasswordTokenActive(adminComponent)) {
                status = dpm.resetPasswordWithToken(adminComponent, pass, token, code);
            }
        } else {
            status = dpm.resetPassword(pass, code);
        }
        if (status) {
            AuditLogsDao.add(context, "Passcode is reset.", "restrictions");
            dpm.lockNow();
        } else {
            AuditLogsDao.add(context, "Failed to reset passcode", "restrictions");
        }
        return status;
    }

    /**
     * Works like setGlobalSettings, but the direct write is tried only while WRITE_SECURE_SETTINGS
     * is held. A failing fallback is logged per key and the loop goes on, so an empty map gives
     * false and otherwise the result reflects only the last key.
     */
    public boolean setSecureSettings(Context context, Map<String, Object> configs) {
        boolean status = false;
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        for (String key : configs.keySet()) {
            Object next = configs.get(key);
            status = false;
            try {
                if (PermissionUtils.hasPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS)) {
                    if (next instanceof String) {
                        status = Settings.Secure.putString(context.getContentResolver(), key, (String) next);
                    } else if (next instanceof Integer) {
                        status = Settings.Secure.putInt(context.getContentResolver(), key, (Integer) next);
                    } else if (next instanceof Float) {
                        status = Settings.Secure.putFloat(context.getContentResolver(), key, (Float) next);
                    } else if (next instanceof Long) {
                        status = Settings.Secure.putLong(context.getContentResolver(), key, (Long) next);
                    }
                }
            } catch (Exception e) {
                Logger.error(DeviceOwnerController.class, e.getMessage());
            }
            if (!status) {
                try {
                    dpm.setSecureSetting(adminComponent, key, next.toString());
                    status = true;
                } catch (Exception ex) {
                    Logger.error(DeviceOwnerController.class, ex.getMessage());
                }
            }
        }
        return status;
    }

    /**
     * The device-owner fallback needs API 28 (P) and never sets status, so the result is the
     * direct write's outcome for the last key, even when the fallback stored the value.
     */
    public boolean setSystemSettings(Context context, Map<String, Object> configs) {
        boolean status = false;
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        for (String key : configs.keySet()) {
            Object next = configs.get(key);
            status = false;
            try {
                if (next instanceof String) {
                    status = Settings.System.putString(context.getContentResolver(), key, (String) next);
                } else if (next instanceof Integer) {
                    status = Settings.System.putInt(context.getContentResolver(), key, (Integer) next);
                } else if (next instanceof Float) {
                    status = Settings.System.putFloat(context.getContentResolver(), key, (Float) next);
                } else if (next instanceof Long) {
                    status = Settings.System.putLong(context.getContentResolver(), key, (Long) next);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!status && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setSystemSetting(adminComponent, key, next.toString());
            }
        }
        return status;
    }

    /**
     * Passes false for useRootInstaller, so the protected-package check in uninstallApp applies to
     * this app's own package.
     */
    @Override
    public boolean uninstallItself(Context context) {
        String packageName = context.getPackageName();
        return uninstallApp(context, packageName, false);
    }

    /**
     * Returns null below API 24 (N), which setAlwaysOnVpn treats as "not the requested package".
     */
    public String getAlwaysOnVpnPackage(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return dpm.getAlwaysOnVpnPackage(adminComponent);
        }
        return null;
    }

    @SuppressWarnings("NewApi")
    public Bundle getAppRestrictions(Context context, String packageName) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.getApplicationRestrictions(adminComponent, packageName);
    }

    /**
     * Reads the Wi-Fi MAC address through the device-owner API rather than from WifiManager.
     */
    public String getWifiMacAddress(Context context) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        return dpm.getWifiMacAddress(adminComponent);
    }

    /**
     * Each of the three install restrictions is recorded before any change, and only the ones
     * present are lifted. The finally block applies them again even when the install throws. A
     * location ending in "zip", such as "/sdcard/app.zip", goes to installZip, and anything else
     * is installed as a single APK. A result of 0 or less counts as failure, and failure skips the
     * permission grant.
     */
    public boolean installApp(Context context, Map<String, Object> configs) {
        boolean installAppsRestricted = false;
        boolean unknownSourcesRestricted = false;
        boolean unknownSourcesGloballyRestricted = false;
        boolean status;
        try {
            status = true;
            installAppsRestricted = hasUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS);
            unknownSourcesRestricted = hasUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            unknownSourcesGloballyRestricted = hasUserRestriction(context, "no_install_unknown_sources_globally");
            if (installAppsRestricted) {
                setUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS, true);
            }
            if (unknownSourcesRestricted) {
                setUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, true);
            }
            if (unknownSourcesGloballyRestricted) {
                setUserRestriction(context, "no_install_unknown_sources_globally", true);
            }
            String apkLocation = configs.get("apkLocation") + "";
            String packageName = configs.get("packageName") + "";
            // "autoGrantPerms" is unboxed, so a missing key throws a NullPointerException, which
            // makes the result false and still runs the finally block.
            boolean grantPermissions = (Boolean) configs.get("autoGrantPerms");
            SessionInstaller sessionInstaller = new SessionInstaller(context);
            int result;
            if (apkLocation.endsWith("zip")) {
                result = sessionInstaller.installZip(apkLocation);
            } else {
                result = sessionInstaller.installApks(new String[]{apkLocation});
            }
            if (result <= 0) {
                status = false;
            }
            if (status && grantPermissions) {
                if (!grantPermissions(context, packageName)) {
                    Logger.info(this.getClass(), "App installed, but permissions not granted for package: " + packageName);
                }
            }
        } catch (Exception e) {
            status = false;
            Logger.logException(this.getClass(), e);
        } finally {
            if (installAppsRestricted) {
                setUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS, false);
            }
            if (unknownSourcesRestricted) {
                setUserRestriction(context, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, false);
            }
            if (unknownSourcesGloballyRestricted) {
                setUserRestriction(context, "no_install_unknown_sources_globally", false);
            }
        }
        return status;
    }

    @Override
    public void saveLicenseStatus(Context context, boolean isLicensed) {
    }

    /**
     * From API 24 (N) this reads the restrictions set through this admin and returns the stored
     * boolean for the key. Before N it always returns false, so setUserRestriction never lifts a
     * restriction there but still adds one on request.
     */
    public boolean hasUserRestriction(Context context, String key) {
        DevicePolicyManager dpm = getDevicePolicyManager(context);
        Bundle restrictions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            restrictions = dpm.getUserRestrictions(adminComponent);
        }
        // A key absent from the bundle, or no bundle before N, counts as not restricted.
        if (restrictions != null && restrictions.containsKey(key)) {
            return restrictions.getBoolean(key);
        }
        return false;
    }
}
