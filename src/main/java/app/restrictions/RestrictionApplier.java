/*
 * Turns management policies into concrete device settings on Android. refreshRestrictions gathers
 * policy sets from the server, falling back to the cached copy in preferences, re-caches them and
 * adds user-level sets. buildFinalRestriction then folds everything into one entry per restriction
 * type, joining list-type values and reconciling AllowApps against HideApps. applyAll passes each
 * entry through applyRestriction, which records a summary and dispatches by type to a handler that
 * calls DeviceOwnerController, ControllerRouter, a system service or a preference. Handlers share
 * state through preference keys such as "restrictionsKey", "finalRestriction", "wallpaper",
 * "launcherAppkey" and "HideNotifications", and the wallpaper and forced-uninstall handlers start
 * their own threads, so their work can finish after applyAll returns.
 */
package app.restrictions;

import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.oemlock.OemLockManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import com.google.gson.Gson;

import core.logging.Logger;
import app.util.ThreadUtils;
import lib.shell.session.AdbSessionFactory;

import app.prefs.PreferencesUtility;
import app.remote.actions.CommandRequest;
import app.device.DeviceStatsCollector;
import app.device.sync.ApiClient;
import app.device.sync.DeviceSync;
import app.installer.util.PermissionUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import io.fieldx.api.device.dao.AuditLogsDao;
import io.fieldx.api.device.model.DeviceAuditLog;
import io.fieldx.api.device.model.restrictions.DeviceRestriction;
import io.fieldx.api.device.model.restrictions.DeviceRestrictionData;
import io.fieldx.api.device.model.restrictions.FinalDeviceRestriction;
import io.fieldx.api.device.model.restrictions.RestrictionType;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.api.mdm.SystemDeviceController;
import io.fieldx.api.mdm.WifiNetworkHelper;
import io.fieldx.lib.ControllerRouter;
import io.fieldx.lib.FieldXLibrary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RestrictionApplier {
    /**
     * Sets the text of the organization support dialog from the trimmed value. On a device that is
     * not in device-owner mode it returns without writing an audit entry, unlike most device-owner
     * handlers here.
     */
    private static void applyOrgSupportMsg(Context cx, DeviceRestrictionData data) {
        if (!DeviceOwnerController.isDeviceOwner(cx)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("text", StringUtils.trimToEmpty(data.value));
        DeviceOwnerController.getInstance(cx).applyControl(cx, DeviceFeature.ORG_SUPPORT_DIALOG_MSG, params);
    }

    /**
     * Any status other than "ON" (case-insensitive), including null, passes false to
     * setSystemUpdatePolicy. Outside device-owner mode only an audit entry is written.
     */
    private static void applySystemUpdates(Context cx, DeviceRestrictionData data) {
        if (!DeviceOwnerController.isDeviceOwner(cx)) {
            AuditLogsDao.add(cx, data.type + "is available only for DO Profiles.", "restrictions");
            return;
        }
        DeviceOwnerController.getInstance(cx).setSystemUpdatePolicy(cx, StringUtils.equalsIgnoreCase(data.status, "ON"));
    }

    /**
     * The trimmed value goes to the controller under the same "text" key that the org-name and
     * support-message handlers use, and the controller's return value is appended to the audit
     * message. Any exception is printed and logged here instead of reaching applyRestriction.
     */
    private static void applySetTimeZone(Context cx, DeviceRestrictionData data) {
        try {
            if (!DeviceOwnerController.isDeviceOwner(cx)) {
                AuditLogsDao.add(cx, "Set Time Zone is available only for DO Profiles.", "restrictions");
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("text", StringUtils.trimToEmpty(data.value));
            AuditLogsDao.add(cx, "Time Zone Restriction applied: "
                    + DeviceOwnerController.getInstance(cx).applyControl(cx, DeviceFeature.TIME_ZONE_SET, params),
                    "restrictions");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    /**
     * Called by applyRestriction for "VPNSettings"; the value is the VPN app's package name. The
     * install check runs before the device-owner check, so a missing app is reported as missing
     * even on a non-owner device. The same params map, with lockdown fixed at false, is sent to
     * both the always-on VPN control and the idle-mode allowance control. Any exception from these
     * calls is audited with the "not yet installed" message.
     */
    public static void applyAlwaysOnVpn(Context cx, DeviceRestrictionData data, DeviceRestrictionData lockdown) {
        String pkg = StringUtils.trimToEmpty(data.value);
        try {
            if (!PermissionUtils.isAppInstalled(cx, pkg)) {
                AuditLogsDao.add(cx, "VPN app not installed. Skipping restriction for now", "restrictions");
                return;
            }
            if (!DeviceOwnerController.isDeviceOwner(cx)) {
                AuditLogsDao.add(cx, "Cannot set Always ON VPN as device is not in OWNER mode", "restrictions");
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("packageName", pkg);
            params.put("vpnlockdown", Boolean.FALSE);
            ControllerRouter.getInstance(cx).applyControl(cx, DeviceFeature.ALWAYS_ON_VPN, params);
            ControllerRouter.getInstance(cx).applyControl(cx, DeviceFeature.ALLOW_IN_DEVICE_IDLE_MODE, params);
        } catch (Exception e) {
            AuditLogsDao.add(cx, "VPN app not yet installed, " + pkg, "restrictions");
        }
    }

    /**
     * Runs on a new thread so the network download does not block the caller, and applyRestriction
     * has already recorded this restriction in its summary before the work completes. A value
     * starting with "http" is downloaded and set as the wallpaper bitmap; any other value is
     * parsed as a flattened ComponentName. Exceptions in the URL branch print a stack trace and
     * end the thread.
     */
    private static void applyWallpaper(Context context, DeviceRestrictionData data) {
        new Thread() {
            public void run() {
                String wallpaper;
                try {
                    wallpaper = StringUtils.trimToEmpty(data.value);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                    if (StringUtils.startsWith(wallpaper, "http")) {
                        // A URL equal to the one stored under "wallpaper" has already been
                        // applied, so the download and setBitmap are skipped. That key is written
                        // only after setBitmap returns, so a download that produced no file or a
                        // setBitmap that threw is tried again on the next refresh.
                        if (PreferencesUtility.hasDefaultPref(context, "wallpaper") && StringUtils.equals(wallpaper, PreferencesUtility.getString2(context, "wallpaper", null))) {
                            return;
                        }
                        ApiClient apiClient = new ApiClient();
                        File baseDir = FieldXLibrary.getFieldXBaseDir(context);
                        File file = new File(baseDir, "wallpaper.png");
                        // The target name is fixed as wallpaper.png in the library base directory.
                        // The progress callback ignores progress, and the existence check that
                        // follows decides whether to continue.
                        apiClient.downloadFile(baseDir, wallpaper, file.getName(), null, progress -> {
                        });
                        if (!file.exists()) {
                            return;
                        }
                        wallpaperManager.setBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                        PreferencesUtility.putString2(context, "wallpaper", wallpaper);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Not a URL: the value is treated as a flattened ComponentName
                try {
                    // unflattenFromString returns null for text without a '/', so such a value
                    // throws at getPackageName and is swallowed by the empty catch, leaving no
                    // audit entry.
                    ComponentName cn = ComponentName.unflattenFromString(wallpaper);
                    if (!PermissionUtils.isAppInstalled(context, cn.getPackageName())) {
                        AuditLogsDao.add(context, "Wallpaper app not installed. Please check ComponentName. " + wallpaper, "restrictions");
                        return;
                    }
                    AuditLogsDao.add(context, "TODO: Setting wallpaper via CN is not yet supported!", "restrictions");
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Each '|'-separated block becomes one WifiConfiguration handed to WifiNetworkHelper. For
     * example, "wpa,true,Office,secret123|none,false,Guest" yields a WPA network "Office" with
     * passphrase secret123 set to auto-connect, and an open network "Guest" without auto-connect.
     * Only device-owner devices are configured. An exception in any block ends the loop, so the
     * remaining blocks are not applied, and it is logged.
     */
    public static void applyWifiConfiguration(Context cx, DeviceRestrictionData data) {
        try {
            if (!DeviceOwnerController.isDeviceOwner(cx)) {
                AuditLogsDao.add(cx, "Set Default WiFi is available only for DO Profiles.", "restrictions");
                return;
            }
            Map<String, Object> params = new HashMap<>();
            String wstring = StringUtils.trimToEmpty(data.value);
            // Entries are separated by '|', each one being: security,autoconnect,ssid[,password]
            for (String block : StringUtils.split(wstring, "|")) {
                String[] elems = StringUtils.split(block, ",");
                // A block with fewer than three fields is audited and skipped, and the loop
                // continues with the next block.
                if (elems.length < 3) {
                    AuditLogsDao.add(cx, "Invalid WiFi Config: " + block, "restrictions");
                } else {
                    String secType = elems[0];
                    String autoconnect = elems[1];
                    String ssid = elems[2];
                    String pass = null;
                    // Only exactly four fields supply a password. StringUtils.split drops empty
                    // tokens and splits on every comma, so "wpa,true,Office," has three fields,
                    // and a block with five or more fields leaves pass null, which reaches the WPA
                    // PSK check below.
                    if (elems.length == 4) {
                        pass = elems[3];
                    }
                    WifiConfiguration wc = new WifiConfiguration();
                    // WifiConfiguration expects SSIDs wrapped in double quotes, so Office is
                    // stored as "Office" with the quotes. The comparison with configured networks
                    // below also uses this quoted form.
                    wc.SSID = "\"" + ssid + "\"";
                    wc.networkId = -1;
                    WifiManager wifiManager = (WifiManager) cx.getSystemService("wifi");
                    // networkId starts at -1 and takes the id of the first configured network
                    // whose quoted SSID matches ignoring case. An already known SSID therefore
                    // carries its existing id into connectWifi.
                    for (WifiConfiguration existing : wifiManager.getConfiguredNetworks()) {
                        if (StringUtils.equalsIgnoreCase(wc.SSID, existing.SSID)) {
                            wc.networkId = existing.networkId;
                            break;
                        }
                    }
                    // "none" maps to 0 and "wpa" to 1, both matched case-sensitively. Any other
                    // string stays -1, which enters the first branch below but sets no key
                    // management at all.
                    int secIndex = -1;
                    switch (secType) {
                        case "none":
                            secIndex = 0;
                            break;
                        case "wpa":
                            secIndex = 1;
                            break;
                    }
                    if (secIndex != 0) {
                        if (secIndex == 1) {
                            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            // With WPA and no password the missing key is audited, but connectWifi
                            // still runs with no preSharedKey set.
                            if (pass == null || pass.length() == 0) {
                                AuditLogsDao.add(cx, "WPA PSK required: " + ssid + " : " + pass, "restrictions");
                            } else if (pass.matches("[0-9A-Fa-f]{64}")) {
                                wc.preSharedKey = pass;
                            } else {
                                wc.preSharedKey = "\"" + pass + "\"";
                            }
                        }
                    } else {
                        // An open network.
                        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }
                    // Only the text "true", ignoring case, enables auto-connect; "yes" or "1" pass
                    // false.
                    WifiNetworkHelper.connectWifi(cx, wc, StringUtils.equalsIgnoreCase(autoconnect, "true"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    // Restrictions whose values from several policies are joined instead of replaced
    private static boolean isListRestriction(String type) {
        // buildFinalRestriction uses this to decide how values from several policy sets combine.
        // For these types a later value is appended after a comma, and for every other type it
        // replaces the earlier one.
        switch (type) {
            case "AllowApps":
            case "HideApps":
            case "AutoGrantPerms":
            case "UnGrantPerms":
            case "KeepAliveApps":
            case "DisableAppUninstall":
            case "EnableAppUninstall":
            case "DefaultInputMethod":
            case "FRPTokens":
            case "ForceUninstallApps":
                return true;
            default:
                return false;
        }
    }

    /**
     * Compares the current adb_enabled setting with the requested status and changes it only when
     * they differ. The change goes through three routes in order: the controller's USB debugging
     * feature, a direct Settings.Global write, and a shell "settings put" run through an ADB
     * session. A failure in the Settings write skips the shell call, and either failure is only
     * printed before the final log line.
     */
    private static void toggleAdb(Context cx, DeviceRestrictionData data) {
        boolean enabled = isToggleEnabled(cx, data.type, null);
        String msg;
        // Trace: for "ON" both halves reduce to enabled, so an already enabled toggle is left
        // alone; for "OFF" both reduce to !enabled. For any other status, such as "AUTO", the
        // halves are enabled == false and enabled == true, so the test is always true and nothing
        // changes. A null status throws here and is logged by applyRestriction.
        if (enabled == data.status.equalsIgnoreCase("ON") || enabled == (!data.status.equalsIgnoreCase("OFF"))) {
            msg = "Status " + enabled + " == " + data;
        } else {
            ControllerRouter.getInstance(cx).applyControl(cx, data.status.equalsIgnoreCase("ON") ? DeviceFeature.ALLOW_USB_DEBUGGING : DeviceFeature.DISALLOW_USB_DEBUGGING, null);
            try {
                int adbSetting = data.status.equalsIgnoreCase("ON") ? 1 : 0;
                Settings.Global.putInt(cx.getContentResolver(), "adb_enabled", adbSetting);
                AdbSessionFactory.create(false).execute(new CommandRequest("settings put global adb_enabled " + adbSetting));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message re-reads the setting after the writes, so the log shows the resulting
            // state rather than the requested one.
            msg = "Toggle ADB: " + isToggleEnabled(cx, data.type, null);
        }
        Logger.info(RestrictionApplier.class, msg);
    }

    /**
     * Uses the same already-in-state test as toggleAdb. It then sets the controller's Bluetooth
     * allow or disallow feature before turning the default adapter on or off. On hardware where
     * getDefaultAdapter returns null, isToggleEnabled reports false and the enable or disable call
     * throws, which applyRestriction logs.
     */
    private static void toggleBluetooth(Context cx, DeviceRestrictionData data) {
        boolean enabled = isToggleEnabled(cx, data.type, null);
        if (enabled == data.status.equalsIgnoreCase("ON") || enabled == (!data.status.equalsIgnoreCase("OFF"))) {
            Logger.info(RestrictionApplier.class, "Status " + enabled + " == " + data);
            return;
        }
        ControllerRouter.getInstance(cx).applyControl(cx, data.status.equalsIgnoreCase("ON") ? DeviceFeature.BLUETOOTH_ALLOW : DeviceFeature.BLUETOOTH_DISALLOW, null);
        if (data.status.equalsIgnoreCase("ON")) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    /**
     * Same already-in-state test as toggleAdb. Only the controller's data enable or disable
     * feature is invoked, with no direct settings write.
     */
    private static void toggleData(Context cx, DeviceRestrictionData data) {
        boolean enabled = isToggleEnabled(cx, data.type, null);
        if (enabled == data.status.equalsIgnoreCase("ON") || enabled == (!data.status.equalsIgnoreCase("OFF"))) {
            Logger.info(RestrictionApplier.class, "Status " + enabled + " == " + data);
        } else {
            ControllerRouter.getInstance(cx).applyControl(cx, data.status.equalsIgnoreCase("ON") ? DeviceFeature.DATA_ENABLE : DeviceFeature.DATA_DISABLE, null);
        }
    }

    /**
     * Same pattern as toggleData, using the GPS allow and disallow features. The current state
     * comes from DeviceStatsCollector.isGpsEnabled.
     */
    private static void toggleGps(Context cx, DeviceRestrictionData data) {
        boolean enabled = isToggleEnabled(cx, data.type, null);
        if (enabled == data.status.equalsIgnoreCase("ON") || enabled == (!data.status.equalsIgnoreCase("OFF"))) {
            Logger.info(RestrictionApplier.class, "Status " + enabled + " == " + data);
        } else {
            ControllerRouter.getInstance(cx).applyControl(cx, data.status.equalsIgnoreCase("ON") ? DeviceFeature.GPS_ALLOW : DeviceFeature.GPS_DISALLOW, null);
        }
    }

    /**
     * The whole trimmed value is sent as one "packageName" parameter to the blacklist control.
     * This value can be a comma-joined list produced by buildFinalRestriction. The method has no
     * time-window check of its own.
     */
    private static void hideApps(Context cx, DeviceRestrictionData data) {
        String value = StringUtils.trimToEmpty(data.value);
        Map<String, Object> params = new HashMap<>();
        params.put("packageName", value);
        ControllerRouter.getInstance(cx).applyControl(cx, DeviceFeature.BLACK_LIST_APPS, params);
    }

    /**
     * Re-checks the time window, although applyRestriction has already skipped timed entries that
     * fall outside it. The trimmed value, which can be comma-joined, is then sent as a single
     * "packageName" to the whitelist control.
     */
    private static void allowApps(Context cx, DeviceRestrictionData data) {
        boolean skip = true;
        if (!data.timed || isWithinTimeWindow(data.f, data.t)) {
            skip = false;
        }
        if (!skip) {
            String value = StringUtils.trimToEmpty(data.value);
            Map<String, Object> params = new HashMap<>();
            params.put("packageName", value);
            ControllerRouter.getInstance(cx).applyControl(cx, DeviceFeature.WHITE_LIST_APPS, params);
        }
    }

    /**
     * Same already-in-state test as toggleAdb, but Wi-Fi is switched directly through
     * WifiManager.setWifiEnabled, with no controller feature.
     */
    private static void toggleWifi(Context cx, DeviceRestrictionData data) {
        boolean enabled = isToggleEnabled(cx, data.type, null);
        if (enabled == data.status.equalsIgnoreCase("ON") || enabled == (!data.status.equalsIgnoreCase("OFF"))) {
            Logger.info(RestrictionApplier.class, "Status " + enabled + " == " + data);
            return;
        }
        WifiManager wifiManager = (WifiManager) cx.getSystemService("wifi");
        if (data.status.equalsIgnoreCase("ON")) {
            wifiManager.setWifiEnabled(true);
        } else {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Handles one merged restriction entry. A timed entry outside its window is noted as skipped
     * and not applied; otherwise the entry is noted with its status or value and dispatched by its
     * type name. allPolicies is the whole merged map, so a handler can read a companion entry.
     * Exceptions from any handler are logged here, so one failing restriction does not stop
     * applyAll from going on with the rest.
     */
    private static void applyRestriction(Context cx, String restriction, DeviceRestrictionData dpcData, StringBuilder applied, Map<String, DeviceRestrictionData> allPolicies) {
        try {
            boolean applyNow = true;
            if (dpcData.timed) {
                applyNow = isWithinTimeWindow(dpcData.f, dpcData.t);
            }
            // replace removes every "no_" occurrence, so "no_usb_file_transfer" appears in the
            // summary as "usb_file_transfer". The name used for dispatch below keeps its prefix.
            String shortName = StringUtils.replace(restriction, "no_", "");
            if (!applyNow) {
                applied.append(shortName + "(Skipped now), ");
                return;
            }
            // The summary text is appended before dispatch, so entries whose handler fails and
            // entries of unknown type still appear in it. A value is cut to its first 200
            // characters, so a long app list appears truncated. applyAll compares this summary to
            // decide whether to write a new audit entry.
            if (StringUtils.isNotEmpty(dpcData.status)) {
                applied.append(shortName + "(" + dpcData.status + "), ");
            } else {
                applied.append(shortName + "(" + StringUtils.substring(dpcData.value, 0, 200) + "), ");
            }
            switch (restriction) {
                case "AutoTimeZone":
                    setAutoTimeZone(cx, dpcData);
                    return;
                case "AutoTime":
                    setAutoTime(cx, dpcData);
                    return;
                case "toggle_adb":
                    toggleAdb(cx, dpcData);
                    return;
                case "toggle_bluetooth":
                    toggleBluetooth(cx, dpcData);
                    return;
                case "toggle_wifi":
                    toggleWifi(cx, dpcData);
                    return;
                case "toggle_gps":
                    toggleGps(cx, dpcData);
                    return;
                case "toggle_data":
                    toggleData(cx, dpcData);
                    return;
                case "AllowApps":
                    allowApps(cx, dpcData);
                    return;
                case "HideApps":
                    hideApps(cx, dpcData);
                    return;
                case "AutoGrantPerms":
                    autoGrantPermissions(cx, dpcData);
                    return;
                case "UnGrantPerms":
                    ungrantPermissions(cx, dpcData);
                    return;
                case "set_wallpaper":
                    applyWallpaper(cx, dpcData);
                    return;
                case "VPNConfig":
                    setAlwaysOnVpnConfig(cx, dpcData);
                    return;
                case "VPNSettings":
                    // The "VPNLockdown" entry is looked up in the merged map and is null when no
                    // policy sets it.
                    applyAlwaysOnVpn(cx, dpcData, allPolicies.get("VPNLockdown"));
                    return;
                // The boolean is the enable flag. DisableAppUninstall passes false, which selects
                // APP_DISABLE_REMOVAL, and EnableAppUninstall passes true, which selects
                // APP_ENABLE_REMOVAL.
                case "DisableAppUninstall":
                    setAppUninstallBlocked(cx, dpcData, false);
                    return;
                case "EnableAppUninstall":
                    setAppUninstallBlocked(cx, dpcData, true);
                    return;
                case "OEMLock":
                    applyOemLock(cx, dpcData);
                    return;
                case "MaxFailedPasswordAttempts":
                    setMaxFailedPasswordAttempts(cx, dpcData);
                    return;
                case "OrganizationName":
                    setOrgName(cx, dpcData);
                    return;
                case "OrganizationSupportMsg":
                    applyOrgSupportMsg(cx, dpcData);
                    return;
                case "StatusBar":
                    toggleStatusBar(cx, dpcData);
                    return;
                case "HideFieldXAppIcon":
                    hideFieldXIcon(cx, dpcData);
                    return;
                case "AllowKeyguard":
                    allowKeyguard(cx, dpcData);
                    return;
                case "KioskApp":
                    setKioskApp(cx, dpcData);
                    return;
                case "AllowedLockTypes":
                    setAllowedLockTypes(cx, dpcData);
                    return;
                case "ScreenLockExpirationTime":
                    setScreenLockTimeout(cx, dpcData);
                    return;
                case "DefaultInputMethod":
                    setDefaultInputMethod(cx, dpcData);
                    return;
                case "HardReset":
                    applyHardReset(cx, dpcData);
                    return;
                case "APNSettings":
                    setApnSettings(cx, dpcData);
                    return;
                case "ForceUninstallApps":
                    forceUninstallApps(cx, dpcData);
                    return;
                case "DefaultLauncher":
                    setDefaultLauncher(cx, dpcData);
                    return;
                case "DefaultSMSApp":
                    setDefaultSmsApp(cx, dpcData);
                    return;
                case "HideNotifications":
                    hideNotifications(cx, dpcData);
                    return;
                case "FRPTokens":
                    applyFrpTokens(cx, dpcData);
                    return;
                default:
                    // Types not matched above fall into this second switch. Anything still
                    // unmatched is applied as an Android user restriction when it is listed in
                    // RestrictionType.dpcRestrictions.
                    switch (restriction) {
                        case "SetTimeZone":
                            applySetTimeZone(cx, dpcData);
                            return;
                        case "SystemUpdates":
                            applySystemUpdates(cx, dpcData);
                            return;
                        case "PrivateDns":
                            setPrivateDns(cx, dpcData);
                            return;
                        case "WifiConfiguration":
                            applyWifiConfiguration(cx, dpcData);
                            return;
                        default:
                            if (StringUtils.equalsAny(restriction, RestrictionType.dpcRestrictions)) {
                                applyDpcRestriction(cx, restriction, dpcData);
                                return;
                            } else if (StringUtils.equals(restriction, "no_apps_control")) {
                                applyDpcRestriction(cx, "no_control_apps", dpcData);
                                return;
                            } else {
                                return;
                            }
                    }
            }
        } catch (Exception e) {
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    /**
     * The comma list is split and the grant control runs once per entry. The single params map is
     * reused, and its "packageName" is overwritten on each iteration. An empty value splits to
     * nothing and makes no call.
     */
    private static void autoGrantPermissions(Context cx, DeviceRestrictionData data) {
        Map<String, Object> params = new HashMap<>();
        for (String val : StringUtils.split(StringUtils.trimToEmpty(data.value), ",")) {
            params.put("packageName", val);
            ControllerRouter.getInstance(cx).applyControl(cx, DeviceFeature.GRANT_RUNTIME_PERMISSIONS, params);
        }
    }

    /**
     * "ON" sets the named user restriction, and any other status, including null, clears it. A
     * device that is not the device owner gets only a log line, not an audit entry.
     */
    private static void applyDpcRestriction(Context cx, String restrictionName, DeviceRestrictionData data) {
        if (!DeviceOwnerController.isDeviceOwner(cx)) {
            Logger.info(RestrictionApplier.class, "This restriction can be applied only for DPC: " + restrictionName);
            return;
        }
        DeviceOwnerController.getInstance(cx).setUserRestriction(cx, restrictionName, StringUtils.equalsIgnoreCase(data.status, "ON"));
        // When the app runs with the system UID, the debugging-features restriction is mirrored to
        // the controller's USB debugging feature. Status "ON" selects ALLOW_USB_DEBUGGING and any
        // other status selects DISALLOW_USB_DEBUGGING.
        if (StringUtils.equals(restrictionName, "no_debugging_features") && SystemDeviceController.isSystemUid(cx)) {
            ControllerRouter.getInstance(cx).applyControl(cx, StringUtils.equalsIgnoreCase(data.status, "ON") ? DeviceFeature.ALLOW_USB_DEBUGGING : DeviceFeature.DISALLOW_USB_DEBUGGING, null);
        }
    }

    private static void ungrantPermissions(Context cx, DeviceRestrictionData data) {
        Map<String, Object> params = new HashMap<>();
        for (String val : StringUtils.split(StringUtils.trimToEmpty(data.value), ",")) {
            params.put("packageName", val);
            ControllerRouter.getInstance(cx).applyControl(cx, DeviceFeature.UNGRANT_RUNTIME_PERMISSIONS, params);
        }
    }

    /**
     * All whitespace is removed, so " a, b " becomes "a,b". The whole list goes to the controller
     * in one call under "packageName", unlike the permission handlers, which make one call per
     * package. A timed entry outside its window makes no call.
     */
    private static void setAppUninstallBlocked(Context cx, DeviceRestrictionData data, boolean enable) {
        String pkgName = StringUtils.deleteWhitespace(StringUtils.trimToEmpty(data.value));
        boolean skip = true;
        if (!data.timed || isWithinTimeWindow(data.f, data.t)) {
            skip = false;
        }
        if (!skip) {
            Map<String, Object> params = new HashMap<>();
            params.put("packageName", pkgName);
            ControllerRouter.getInstance(cx).applyControl(cx, enable ? DeviceFeature.APP_ENABLE_REMOVAL : DeviceFeature.APP_DISABLE_REMOVAL, params);
        }
    }

    /**
     * Stops unless FieldXLibrary reports an active device admin. A null status throws at the first
     * line and, like any other exception here, is only printed.
     */
    private static void hideFieldXIcon(Context cx, DeviceRestrictionData data) {
        try {
            boolean add = data.status.equalsIgnoreCase("ON");
            if (!FieldXLibrary.get().isAdminActive()) {
                return;
            }
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setPackage(cx.getPackageName());
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addCategory("android.intent.category.LEANBACK_LAUNCHER");
            cx.getPackageManager().resolveActivity(intent, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status "ON", matched case-insensitively with null tolerated by StringUtils, allows hard
     * reset; anything else disallows it.
     */
    private static void applyHardReset(Context cx, DeviceRestrictionData data) {
        ControllerRouter.getInstance(cx).applyControl(cx, StringUtils.equalsIgnoreCase(data.status, "ON") ? DeviceFeature.ALLOW_HARD_RESET : DeviceFeature.DISALLOW_HARD_RESET, null);
    }

    /**
     * "ON" enables the lock screen and any other status disables it. A null status throws, and
     * applyRestriction logs the exception.
     */
    private static void allowKeyguard(Context cx, DeviceRestrictionData data) {
        ControllerRouter.getInstance(cx).applyControl(cx, data.status.equalsIgnoreCase("ON") ? DeviceFeature.LOCKSCREEN_ENABLE : DeviceFeature.LOCKSCREEN_DISABLE, null);
    }

    /**
     * Needs the MANAGE_USER_OEM_UNLOCK_STATE permission and returns silently without it. On a
     * device that is already OEM-unlocked, only an audit entry is written. Otherwise the user's
     * OEM-unlock allowance is written only while it is currently allowed: "OFF" turns it off, "ON"
     * writes true again, and once it is off no status changes it through this method.
     */
    private static void applyOemLock(Context cx, DeviceRestrictionData data) {
        try {
            if (!PermissionUtils.hasPermission(cx, "android.permission.MANAGE_USER_OEM_UNLOCK_STATE")) {
                return;
            }
            OemLockManager oemLockMgr = (OemLockManager) cx.getSystemService("oem_lock");
            boolean lock = data.status.equalsIgnoreCase("ON");
            if (oemLockMgr.isDeviceOemUnlocked()) {
                AuditLogsDao.add(cx, "Device is unlocked. So OEM lock restriction will not work", "restrictions");
            } else if (oemLockMgr.isOemUnlockAllowedByUser()) {
                oemLockMgr.setOemUnlockAllowedByUser(lock);
            }
        } catch (Exception e) {
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    /**
     * setKioskApp also calls this after setting data.status, so entering kiosk mode disallows the
     * status bar and leaving it allows it again.
     */
    private static void toggleStatusBar(Context cx, DeviceRestrictionData data) {
        ControllerRouter.getInstance(cx).applyControl(cx, data.status.equalsIgnoreCase("ON") ? DeviceFeature.ALLOW_STATUS_BAR : DeviceFeature.DISALLOW_STATUS_BAR, null);
    }

    /**
     * Applies every merged entry in the map's iteration order and passes the map itself, so
     * handlers can read related entries. The summary built by applyRestriction is stored under
     * "finalRestriction" and audited only when it differs, ignoring case, from the stored one.
     * Because the whole string is compared, a change in entry order or in any status or value
     * produces a new audit entry.
     */
    private static void applyAll(Context cx, FinalDeviceRestriction finalDR) {
        Map<String, DeviceRestrictionData> restrictions = finalDR.always;
        StringBuilder applied = new StringBuilder();
        for (String key : restrictions.keySet()) {
            applyRestriction(cx, key, restrictions.get(key), applied, restrictions);
        }
        // Audit only when the summary differs from the last one stored
        if (!StringUtils.equalsIgnoreCase(applied.toString(), PreferencesUtility.getString2(cx, "finalRestriction", ""))) {
            PreferencesUtility.putString2(cx, "finalRestriction", applied.toString());
            AuditLogsDao.add(cx, "Applied Restrictions<br> " + applied.toString(), "restrictions");
        }
    }

    /**
     * Merges policy sets into one entry per restriction type. The first entry seen for a type is
     * stored as is. A later entry for the same type overwrites the status, and it either appends
     * its value after a comma for list types or replaces the value for all others. Fields such as
     * timed, f and t stay those of the first entry, and which entry counts as first follows the
     * set's iteration order.
     */
    private static FinalDeviceRestriction buildFinalRestriction(Set<DeviceRestriction> restrictionSet) {
        FinalDeviceRestriction finalRestriction = new FinalDeviceRestriction();
        for (DeviceRestriction restrictions : restrictionSet) {
            for (DeviceRestrictionData restriction : restrictions.getRestrictions()) {
                if (!finalRestriction.always.containsKey(restriction.type)) {
                    // The stored object is the one from the input set, so later merges change that
                    // object in place.
                    finalRestriction.always.put(restriction.type, restriction);
                } else {
                    DeviceRestrictionData oldRestriction = finalRestriction.always.get(restriction.type);
                    // Example: AllowApps "a,b" followed by "c" gives "a,b,c", while KioskApp
                    // "package:x" followed by "none" gives "none". An empty earlier list value
                    // leaves a leading comma, which StringUtils.split drops later.
                    oldRestriction.value = isListRestriction(restriction.type) ? oldRestriction.value + "," + restriction.value : restriction.value;
                    oldRestriction.status = restriction.status;
                    finalRestriction.always.put(restriction.type, oldRestriction);
                }
            }
        }
        // Runs after all sets are merged, so the AllowApps and HideApps values it compares are
        // complete.
        resolveAllowHideConflicts(finalRestriction.always);
        return finalRestriction;
    }

    /**
     * Maps each toggle type to a code and reads the live state. ADB and mobile data come from
     * Settings.Global, Bluetooth from the default adapter, Wi-Fi from WifiManager and GPS from
     * DeviceStatsCollector. Unknown types and any exception give false.
     */
    private static boolean isToggleEnabled(Context cx, String restrictionName, String value) {
        boolean on = false;
        try {
            int toggle = -1;
            switch (restrictionName) {
                case "toggle_adb":
                    toggle = 0;
                    break;
                case "toggle_gps":
                    toggle = 3;
                    break;
                case "toggle_data":
                    toggle = 4;
                    break;
                case "toggle_wifi":
                    toggle = 2;
                    break;
                case "toggle_bluetooth":
                    toggle = 1;
                    break;
                default:
                    break;
            }
            if (toggle == 0) {
                // getInt without a default throws SettingNotFoundException when the key is absent,
                // and the catch turns that into false. Only the value 1 counts as enabled.
                if (Settings.Global.getInt(cx.getContentResolver(), "adb_enabled") == 1) {
                    on = true;
                }
                return on;
            } else if (toggle == 1) {
                return BluetoothAdapter.getDefaultAdapter().isEnabled();
            } else {
                if (toggle == 2) {
                    return ((WifiManager) cx.getSystemService("wifi")).isWifiEnabled();
                }
                if (toggle == 3) {
                    return DeviceStatsCollector.isGpsEnabled(cx);
                }
                if (toggle == 4) {
                    if (Settings.Global.getInt(cx.getContentResolver(), "mobile_data") == 1) {
                        on = true;
                    }
                    return on;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on its own thread so the uninstalls do not block the caller. Whitespace is removed and
     * the list is split on commas. Only packages reported as installed get an APP_UNINSTALL call,
     * each followed by a short ThreadUtils.sleep pause, so a package that is already removed
     * produces no call on later refreshes.
     */
    private static void forceUninstallApps(Context context, DeviceRestrictionData data) {
        new Thread() {
            public void run() {
                for (String aPackage : StringUtils.split(StringUtils.deleteWhitespace(StringUtils.trimToEmpty(data.value)), ",")) {
                    if (PermissionUtils.isAppInstalled(context, aPackage)) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("packageName", aPackage);
                        ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.APP_UNINSTALL, params);
                        ThreadUtils.sleep(10);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the server policy sets that saveRestrictions cached under "restrictionsKey", or a
     * new empty set when nothing is stored. Unlike loadUserRestrictions, it lets a read failure
     * propagate to the caller.
     */
    public static Set<DeviceRestriction> loadRestrictions(Context context) {
        if (PreferencesUtility.hasDefaultPref(context, "restrictionsKey")) {
            return PreferencesUtility.getObjectOfType(context, "restrictionsKey", new com.google.gson.reflect.TypeToken<Set<DeviceRestriction>>() {
            }.getType());
        }
        return new HashSet<>();
    }

    /**
     * Reads the user-level policy sets from "userRestrictionsKey". Missing data or any read
     * failure yields an empty set, so refreshRestrictions always has a set to add.
     */
    public static Set<DeviceRestriction> loadUserRestrictions(Context context) {
        try {
            if (PreferencesUtility.hasDefaultPref(context, "userRestrictionsKey")) {
                return PreferencesUtility.getObjectOfType(context, "userRestrictionsKey", new com.google.gson.reflect.TypeToken<Set<DeviceRestriction>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashSet<>();
    }

    // True when the current time lies between the two bounds derived from "from" and "to"
    private static boolean isWithinTimeWindow(long from, long to) {
        // f and t are millisecond offsets from today's local midnight, added with Joda's
        // plus(long). For example, f = 32400000 and t = 61200000 give a window from 09:00 to
        // 17:00.
        DateTime startOfDay = DateTime.now().withTimeAtStartOfDay();
        DateTime start = startOfDay.plus(from);
        DateTime end = startOfDay.plus(to);
        DateTime now = DateTime.now();
        // Both bounds are exclusive, so exactly 09:00:00.000 falls outside the window. A window
        // whose end is at or before its start, such as 22:00 to 06:00, never matches, because no
        // time is both after the start and before the end.
        return now.isAfter(start) && now.isBefore(end);
    }

    // An app listed in both AllowApps and HideApps stays allowed
    private static void resolveAllowHideConflicts(Map<String, DeviceRestrictionData> always) {
        // Acts only when both types are present; otherwise neither value changes. Exceptions are
        // logged.
        try {
            if (always.containsKey("AllowApps") && always.containsKey("HideApps")) {
                DeviceRestrictionData allowDr = always.get("AllowApps");
                DeviceRestrictionData hideDr = always.get("HideApps");
                String allowApps = StringUtils.deleteWhitespace(StringUtils.trimToEmpty(allowDr.value));
                String hideApps = StringUtils.deleteWhitespace(StringUtils.trimToEmpty(hideDr.value));
                Set<String> allowSet = new HashSet<>(Arrays.asList(StringUtils.split(allowApps, ",")));
                Set<String> hideSet = new HashSet<>(Arrays.asList(StringUtils.split(hideApps, ",")));
                // Removing the allowed apps from the hide set is what makes allowing win: allow
                // "a,b" with hide "b,c" leaves the hide set as {c}.
                hideSet.removeAll(allowSet);
                allowSet.removeAll(hideSet);
                // Joining from HashSets drops duplicates but gives no fixed order, so "a,b" may be
                // written back as "b,a". An empty set becomes the empty string.
                allowDr.value = StringUtils.join(allowSet, ",");
                hideDr.value = StringUtils.join(hideSet, ",");
            }
        } catch (Exception e) {
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    /**
     * The steps run in this order: fetch from the server unless the library reports the device as
     * blocked, then fall back to the cache when that yields null or nothing. The chosen set is
     * written back to the cache, the user-level sets are added, and the result is merged and
     * applied. Any exception is logged with its message and ends the refresh.
     */
    public static void refreshRestrictions(Context context) {
        try {
            Logger.info(RestrictionApplier.class, "Refreshing restrictions");
            Set<DeviceRestriction> restrictionSet = new HashSet<>();
            boolean isBlocked = FieldXLibrary.get().isBlocked(context);
            if (!isBlocked) {
                restrictionSet = DeviceSync.fetchDeviceRestrictions(context);
            }
            // A blocked device never calls the server, so it always runs from the cached set. An
            // empty server answer also falls back to the cache instead of clearing the
            // restrictions.
            if (restrictionSet == null || restrictionSet.isEmpty()) {
                restrictionSet = loadRestrictions(context);
                Logger.info(RestrictionApplier.class, "Loaded restriction from local cache");
            }
            // The cache is written before the user-level sets are added to the same set object.
            saveRestrictions(context, restrictionSet);
            restrictionSet.addAll(loadUserRestrictions(context));
            if (restrictionSet == null || restrictionSet.isEmpty()) {
                Logger.info(RestrictionApplier.class, "No restrictions to be applied");
                return;
            }
            FinalDeviceRestriction finalDR = buildFinalRestriction(restrictionSet);
            // The merged result is serialized to JSON only for the debug log.
            String finalrestriction = new Gson().toJson(finalDR);
            Logger.debug(DeviceRestrictionData.class, "Final One: " + finalrestriction);
            applyAll(context, finalDR);
        } catch (Exception e) {
            Logger.error(RestrictionApplier.class, e.getMessage(), e);
        }
    }

    /**
     * Starts a new thread on each call and returns at once; the whole refresh runs on that thread.
     */
    public static void refreshRestrictionsAsync(Context context) {
        new Thread() {
            public void run() {
                refreshRestrictions(context);
            }
        }.start();
    }

    /**
     * Stores the set under "restrictionsKey", which loadRestrictions reads on the next refresh
     * when the server gives nothing.
     */
    private static void saveRestrictions(Context context, Set<DeviceRestriction> restrictions) {
        PreferencesUtility.putObject(context, "restrictionsKey", restrictions);
    }

    /**
     * The value is either "none", which clears the APN settings through the controller, or
     * properties text with lines such as name=Work and apn=internet. That text is built into an
     * ApnSetting and sent under the "text" parameter of APN_SET. Only IOException is caught here.
     */
    public static void setApnSettings(Context context, DeviceRestrictionData dpcData) {
        try {
            String apnStr = dpcData.value;
            if (StringUtils.equals("none", apnStr)) {
                ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.APN_CLEAR, null);
                return;
            }
            Properties properties = new Properties();
            // Properties.load accepts key=value or key:value lines. Unknown keys are ignored, and
            // missing keys read as null.
            properties.load(new ByteArrayInputStream(apnStr.getBytes()));
            String username = properties.getProperty("username");
            String password = properties.getProperty("password");
            String apn = properties.getProperty("apn");
            String proxy = properties.getProperty("proxy");
            String port = properties.getProperty("proxyPort");
            String entryName = properties.getProperty("name");
            String mmsc = properties.getProperty("mmsc");
            String mmsProxy = properties.getProperty("mmsProxy");
            String mmsPort = properties.getProperty("mmsProxyPort");
            // A missing or empty "name" is audited as improper and nothing is applied. Devices
            // below Android 9 get only an audit entry.
            if (StringUtils.isEmpty(properties.getProperty("name"))) {
                AuditLogsDao.add(context, "APN settings improper: " + apnStr, "restrictions");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                AuditLogsDao.add(context, "APN settings available only for Android 9+: " + apnStr, "restrictions");
            } else {
                ApnSetting.Builder builder = new ApnSetting.Builder();
                builder.setApnName(apn);
                builder.setUser(username);
                builder.setPassword(password);
                builder.setEntryName(entryName);
                builder.setMmsc(Uri.parse(mmsc));
                // The proxy fields need Android 10. A missing or non-numeric proxyPort or
                // mmsProxyPort throws NumberFormatException, which the IOException catch does not
                // handle, so it reaches applyRestriction's catch and no APN is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setMmsProxyAddress(mmsProxy);
                    builder.setProxyAddress(proxy);
                    builder.setProxyPort(Integer.parseInt(port));
                    builder.setMmsProxyPort(Integer.parseInt(mmsPort));
                }
                // The APN is always built for default, MMS and SUPL traffic, with IPv4v6 for both
                // home and roaming.
                builder.setApnTypeBitmask(ApnSetting.TYPE_DEFAULT | ApnSetting.TYPE_MMS | ApnSetting.TYPE_SUPL);
                builder.setProtocol(ApnSetting.PROTOCOL_IPV4V6);
                builder.setRoamingProtocol(ApnSetting.PROTOCOL_IPV4V6);
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setCarrierId(telephonyManager.getSimCarrierId());
                }
                // getNetworkOperator returns the MCC and MNC of the network the device is
                // currently registered on. On Android 10 and later, the SIM carrier id is also set
                // above.
                builder.setOperatorNumeric(telephonyManager.getNetworkOperator());
                builder.setCarrierEnabled(true);
                ApnSetting apnSetting = builder.build();
                Map<String, Object> params = new HashMap<>();
                params.put("text", apnSetting);
                ControllerRouter.getInstance(context).applyControl(context, DeviceFeature.APN_SET, params);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs device-owner mode and Android 11. "ON" selects automatic time, and any other status,
     * including null, selects manual time. Exceptions are only printed.
     */
    private static void setAutoTime(Context context, DeviceRestrictionData data) {
        try {
            if (!DeviceOwnerController.isDeviceOwner(context)) {
                AuditLogsDao.add(context, "Set Time is available only for DO Profiles.", "restrictions");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AuditLogsDao.add(context, "Auto Time restriction is available only for Android 11+", "restrictions");
            } else {
                DeviceOwnerController.getInstance(context).applyControl(context, "ON".equalsIgnoreCase(data.status) ? DeviceFeature.TIME_AUTO : DeviceFeature.TIME_MANUAL, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks as setAutoTime, but it switches the time zone between automatic and manual.
     */
    private static void setAutoTimeZone(Context context, DeviceRestrictionData data) {
        try {
            if (!DeviceOwnerController.isDeviceOwner(context)) {
                AuditLogsDao.add(context, "Set Time Zone is available only for DO Profiles.", "restrictions");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AuditLogsDao.add(context, "Auto Time Zone restriction is available only for Android 11+", "restrictions");
            } else {
                DeviceOwnerController.getInstance(context).applyControl(context, "ON".equalsIgnoreCase(data.status) ? DeviceFeature.TIME_ZONE_AUTO : DeviceFeature.TIME_ZONE_MANUAL, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The trimmed value is passed as the allowed IME identifier. A false result from the
     * controller is audited as the IME not being found, and exceptions are logged.
     */
    public static void setDefaultInputMethod(Context context, DeviceRestrictionData dpcData) {
        try {
            String imeId = StringUtils.trimToEmpty(dpcData.value);
            if (!DeviceOwnerController.getInstance(context).setInputMethodsAllowed(context, imeId)) {
                AuditLogsDao.add(context, "IME not found in system. Check packageName. " + imeId, "restrictions");
            }
        } catch (Exception e) {
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    /**
     * Handles both setting and removing the HOME launcher. Every failure, including a value that
     * does not parse, ends in the catch and is audited with the exception message.
     */
    private static void setDefaultLauncher(Context context, DeviceRestrictionData dpcData) {
        try {
            // A "remove=" value clears the preferred activities of the named package and forgets
            // "launcherAppkey", so setting a launcher again adds it anew.
            if (StringUtils.startsWith(dpcData.value, "remove=")) {
                String fullName = StringUtils.replaceOnce(dpcData.value, "remove=", "");
                PreferencesUtility.remove2(context, "launcherAppkey");
                DeviceOwnerController.getInstance(context).clearPersistentPreferredActivities(context, fullName);
                return;
            }
            // unflattenFromString returns null for text without a '/', and the flattenToString
            // call below then throws into the catch.
            ComponentName cn = ComponentName.unflattenFromString(StringUtils.trimToEmpty(dpcData.value));
            // The preferred activity is added only when the flattened component differs from the
            // one stored under "launcherAppkey", so repeated refreshes with the same launcher make
            // no call. The key is written only after addPreferredActivity returns.
            if (!PreferencesUtility.hasDefaultPref(context, "launcherAppkey") || !StringUtils.equals(cn.flattenToString(), PreferencesUtility.getString2(context, "launcherAppkey", ""))) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.MAIN");
                filter.addCategory("android.intent.category.LAUNCHER");
                filter.addCategory("android.intent.category.HOME");
                filter.addCategory("android.intent.category.DEFAULT");
                DeviceOwnerController.getInstance(context).addPreferredActivity(context, filter, cn);
                PreferencesUtility.putString2(context, "launcherAppkey", cn.flattenToString());
            }
        } catch (Exception e) {
            AuditLogsDao.add(context, "Default Launcher couldn't be set: " + e.getMessage(), "restrictions");
        }
    }

    /**
     * "none" is compared against the untrimmed value and clears the default SMS app by passing
     * null. Otherwise the trimmed package must be installed; if it is not, the attempt is audited
     * and runs again on the next refresh.
     */
    private static void setDefaultSmsApp(Context context, DeviceRestrictionData dpcData) {
        try {
            String pkgName = StringUtils.trimToEmpty(dpcData.value);
            if (StringUtils.equals(dpcData.value, "none")) {
                DeviceOwnerController.getInstance(context).setDefaultSmsApp(context, null);
            } else if (!PermissionUtils.isAppInstalled(context, pkgName)) {
                AuditLogsDao.add(context, pkgName + " SMS App not installed yet. ", "restrictions");
            } else {
                DeviceOwnerController.getInstance(context).setDefaultSmsApp(context, pkgName);
            }
        } catch (Exception e) {
            AuditLogsDao.add(context, "Default Launcher couldn't be set: " + e.getMessage(), "restrictions");
        }
    }

    /**
     * Writes the comma-separated tokens as the "factoryResetProtectionAdmin" app restriction of
     * com.google.android.gms and then broadcasts FRP_CONFIG_CHANGED to that package. An empty
     * value does nothing and leaves any stored tokens in place. Errors are logged.
     */
    private static void applyFrpTokens(Context context, DeviceRestrictionData data) {
        try {
            String[] frpTokens = StringUtils.split(StringUtils.trimToEmpty(data.value), ",");
            if (frpTokens.length != 0) {
                Bundle currentRestrictions = DeviceOwnerController.getInstance(context).getAppRestrictions(context, "com.google.android.gms");
                if (currentRestrictions != null) {
                    String[] currentFrpTokens = currentRestrictions.getStringArray("factoryResetProtectionAdmin");
                    if (currentFrpTokens != null) {
                        // Skip when the stored tokens already match the requested ones
                        int innerCount = 0;
                        for (String frpToken : frpTokens) {
                            for (String currentFrpToken : currentFrpTokens) {
                                if (StringUtils.equalsIgnoreCase(currentFrpToken, frpToken)) {
                                    innerCount++;
                                }
                            }
                        }
                        // The pairwise count equals both lengths when the lists match ignoring
                        // case and order. For example, requested "a,b" against stored [B, a]
                        // counts 2 and skips the write. Requested "a,a" against stored [a] also
                        // counts 2, but the stored length is 1, so the tokens are written again.
                        if (innerCount == frpTokens.length && innerCount == currentFrpTokens.length) {
                            Logger.debug(RestrictionApplier.class, "Not applying it again");
                            return;
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putStringArray("factoryResetProtectionAdmin", frpTokens);
                DeviceOwnerController.getInstance(context).setAppRestrictions(context, "com.google.android.gms", bundle);
                Intent intent = new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED");
                intent.setPackage("com.google.android.gms");
                intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Logger.error(RestrictionApplier.class, "Setting FRP Tokens failed", e);
        }
    }

    /**
     * "none" or an empty value removes the "HideNotifications" preference. Anything else is stored
     * verbatim, without trimming.
     */
    private static void hideNotifications(Context context, DeviceRestrictionData data) {
        if (StringUtils.equals("none", data.value) || StringUtils.isEmpty(data.value)) {
            PreferencesUtility.remove2(context, "HideNotifications");
            return;
        }
        PreferencesUtility.putString2(context, "HideNotifications", data.value);
    }

    /**
     * Takes one of two forms: "package:<pkg>" starts kiosk mode for an installed package, and
     * "none" ends it. Any other value returns without effect. Both forms rewrite data.value and
     * data.status on the merged entry before reusing setDefaultLauncher and toggleStatusBar, so
     * the order of the assignments and calls matters.
     */
    public static void setKioskApp(Context cx, DeviceRestrictionData data) {
        String pkgNameKioskApps = StringUtils.trimToEmpty(data.value);
        try {
            // In kiosk mode the package name goes to the kiosk app's settings receiver as the "cn"
            // extra. The kiosk app's main activity then becomes the HOME launcher, and status
            // "OFF" makes toggleStatusBar disallow the status bar.
            if (StringUtils.startsWith(pkgNameKioskApps, "package:")) {
                String pkgName = StringUtils.trimToEmpty(StringUtils.replaceOnce(pkgNameKioskApps, "package:", ""));
                if (!PermissionUtils.isAppInstalled(cx, pkgName)) {
                    AuditLogsDao.add(cx, "[KioskApp]. This app is not installed: " + pkgName, "restrictions", DeviceAuditLog.Priority.WARN);
                    return;
                }
                Intent intent = new Intent("io.fieldx.kiosk.ACTION");
                intent.setComponent(ComponentName.unflattenFromString("io.fieldx.kiosk/.ui.KioskSettingsReceiver"));
                intent.putExtra("cn", pkgName);
                cx.sendBroadcast(intent);
                // data.value must be set before setDefaultLauncher, which reads it. The summary
                // that applyRestriction already built still shows the original "package:" value.
                data.value = "io.fieldx.kiosk/io.fieldx.kiosk.ui.MainActivity";
                setDefaultLauncher(cx, data);
                // Set after setDefaultLauncher and before toggleStatusBar, which reads
                // data.status.
                data.status = "OFF";
            } else if (StringUtils.startsWith(pkgNameKioskApps, "none")) {
                // "remove=io.fieldx.kiosk" makes setDefaultLauncher clear that package's preferred
                // activities and forget "launcherAppkey", so a later kiosk start adds the launcher
                // again. Status "ON" then allows the status bar again.
                data.value = "remove=io.fieldx.kiosk";
                setDefaultLauncher(cx, data);
                data.status = "ON";
            } else {
                return;
            }
            toggleStatusBar(cx, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The trimmed value must be all digits. isNumeric rejects "", "-1" and "2.5", so those make no
     * call, while "10" passes 10.
     */
    private static void setMaxFailedPasswordAttempts(Context cx, DeviceRestrictionData data) {
        try {
            String attempts = StringUtils.trimToEmpty(data.value);
            // parseInt runs only after isNumeric accepts the string. Any remaining failure is logged.
            if (StringUtils.isNumeric(attempts)) {
                DeviceOwnerController.getInstance(cx).setMaxFailedPasswordsForWipe(cx, Integer.parseInt(attempts));
            }
        } catch (Exception e) {
            Logger.exception(RestrictionApplier.class, e);
        }
    }

    /**
     * Sends the value, parsed as a URI, to the autostart receiver of the package named below. This
     * happens only on a device-owner device whose current always-on VPN package is that same
     * package. Each failed precondition is audited instead.
     */
    public static void setAlwaysOnVpnConfig(Context cx, DeviceRestrictionData data) {
        if (!DeviceOwnerController.isDeviceOwner(cx)) {
            AuditLogsDao.add(cx, "Config only available for DO", "restrictions");
        } else if (!StringUtils.equals(DeviceOwnerController.getInstance(cx).getAlwaysOnVpnPackage(cx), "eu.faircode.netguard")) {
            AuditLogsDao.add(cx, "AlwaysON VPN should be eu.faircode.netguard", "restrictions");
        } else {
            Intent intent = new Intent("io.fieldx.vpn.config");
            intent.setData(Uri.parse(data.value));
            intent.setComponent(ComponentName.unflattenFromString("eu.faircode.netguard/.ReceiverAutostart"));
            cx.sendBroadcast(intent);
        }
    }

    /**
     * Outside device-owner mode this returns silently. Otherwise the trimmed value is sent as the
     * organization name under "text".
     */
    private static void setOrgName(Context cx, DeviceRestrictionData data) {
        if (!DeviceOwnerController.isDeviceOwner(cx)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("text", StringUtils.trimToEmpty(data.value));
        DeviceOwnerController.getInstance(cx).applyControl(cx, DeviceFeature.ORG_NAME, params);
    }

    /**
     * The raw, untrimmed value is passed to setPrivateDns. The boolean result chooses between an
     * info audit entry that records the value and an ERROR-priority audit entry.
     */
    private static void setPrivateDns(Context context, DeviceRestrictionData data) {
        if (!DeviceOwnerController.isDeviceOwner(context)) {
            AuditLogsDao.add(context, data.type + "is available only for DO Profiles.", "restrictions");
            return;
        }
        boolean success = DeviceOwnerController.getInstance(context).setPrivateDns(context, data.value);
        if (success) {
            AuditLogsDao.add(context, "Private DNS set to: " + data.value, "restrictions");
        } else {
            AuditLogsDao.add(context, "Failed to set Private DNS", "restrictions", DeviceAuditLog.Priority.ERROR);
        }
    }

    /**
     * Passes the duration returned by PermissionUtils.parseDuration to setPasswordExpiration. A
     * result of exactly 300000 or -1 is replaced by 0. Values above Integer.MAX_VALUE change when
     * cast to int.
     */
    private static void setScreenLockTimeout(Context context, DeviceRestrictionData dpcData) {
        long timeInMillis = PermissionUtils.parseDuration(StringUtils.trimToEmpty(dpcData.value));
        if (timeInMillis == 300000 || timeInMillis == -1) {
            timeInMillis = 0;
        }
        DeviceOwnerController.getInstance(context).setPasswordExpiration(context, (int) timeInMillis);
    }

    /**
     * The trimmed value is passed unchanged to setPasswordQuality, so its format is whatever that
     * controller accepts.
     */
    private static void setAllowedLockTypes(Context context, DeviceRestrictionData dpcData) {
        String lockTypes = StringUtils.trimToEmpty(dpcData.value);
        DeviceOwnerController.getInstance(context).setPasswordQuality(context, lockTypes);
    }
}
