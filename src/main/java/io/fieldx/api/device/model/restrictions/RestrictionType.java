/*
 * Collects string keys that name device restrictions, plus an array of Android UserManager
 * restriction keys. Because they are interface fields, they are implicitly public, static and
 * final, and can be read without an instance. Code matches these keys by their string values. For
 * several constants the value differs from the name, so renaming a constant leaves matching
 * unchanged, but editing a value changes which key text it matches.
 */
package io.fieldx.api.device.model.restrictions;

import android.os.UserManager;

public interface RestrictionType {
    /**
     * Most values here equal the constant name exactly; the entries below are the exceptions.
     */
    String PrivateDns = "PrivateDns";
    String APNSettings = "APNSettings";
    String ForceUninstallApps = "ForceUninstallApps";
    String EnableAppUninstall = "EnableAppUninstall";
    String DisableAppUninstall = "DisableAppUninstall";
    String HideNotifications = "HideNotifications";
    /**
     * The value is lowercase snake case, unlike its camel-case neighbours, so matching code must
     * use set_wallpaper, not SetWallpaper.
     */
    String SetWallpaper = "set_wallpaper";
    String HideFieldXAppIcon = "HideFieldXAppIcon";
    String MaxFailedPasswordAttempts = "MaxFailedPasswordAttempts";
    /**
     * The constant name is singular, but the value is the plural FRPTokens.
     */
    String FRPToken = "FRPTokens";
    /**
     * The whitelist constant holds AllowApps and the blacklist constant holds HideApps, so the
     * names and the key text differ.
     */
    String WhitelistApps  = "AllowApps";
    String BlacklistApps  = "HideApps";
    String OrganizationName = "OrganizationName";
    String OrganizationSupportMsg = "OrganizationSupportMsg";
    String UnGrantPerms = "UnGrantPerms";
    String AutoGrantPerms = "AutoGrantPerms";
    String WifiConfiguration = "WifiConfiguration";
    String DefaultSMSApp = "DefaultSMSApp";
    String VPNConfig = "VPNConfig";
    String DefaultLauncher = "DefaultLauncher";
    String KioskApp = "KioskApp";
    String AllowKeyguard = "AllowKeyguard";
    /**
     * The five toggle keys use lowercase snake case values such as toggle_wifi. This follows the
     * SetWallpaper style rather than the camel-case keys above.
     */
    String TOGGLE_WIFI = "toggle_wifi";
    String TOGGLE_DATA = "toggle_data";
    String TOGGLE_GPS = "toggle_gps";
    String TOGGLE_ADB = "toggle_adb";
    String TOGGLE_BLUETOOTH = "toggle_bluetooth";
    String AutoTimeZone = "AutoTimeZone";
    String AutoTime = "AutoTime";
    String SystemUpdates = "SystemUpdates";
    String DefaultInputMethod = "DefaultInputMethod";
    String VPNSettings = "VPNSettings";
    String HardReset = "HardReset";
    String VPNLockdown = "VPNLockdown";
    String AllowedLockTypes = "AllowedLockTypes";
    /**
     * The value drops the Set prefix and reads ScreenLockExpirationTime.
     */
    String SetScreenLockExpirationTime = "ScreenLockExpirationTime";
    String SetTimeZone = "SetTimeZone";
    String OEMLock = "OEMLock";
    String StatusBar = "StatusBar";
    String KeepAliveApps = "KeepAliveApps";
    /**
     * Lists 55 UserManager restriction keys. They are String constants, so their values are
     * inlined at compile time. Every entry except the last two is a DISALLOW key, and those run in
     * alphabetical order, which shows where a new one belongs. ALLOW_PARENT_PROFILE_APP_LINKING
     * and ENSURE_VERIFY_APPS close the list.
     */
    String[] dpcRestrictions =  new String[]{UserManager.DISALLOW_ADD_USER
            , UserManager.DISALLOW_ADD_MANAGED_PROFILE
            , UserManager.DISALLOW_ADJUST_VOLUME
            , UserManager.DISALLOW_AIRPLANE_MODE
            , UserManager.DISALLOW_AMBIENT_DISPLAY
            , UserManager.DISALLOW_APPS_CONTROL
            , UserManager.DISALLOW_AUTOFILL
            , UserManager.DISALLOW_BLUETOOTH
            , UserManager.DISALLOW_BLUETOOTH_SHARING
            , UserManager.DISALLOW_CONFIG_BLUETOOTH
            , UserManager.DISALLOW_CONFIG_BRIGHTNESS
            , UserManager.DISALLOW_CONFIG_CELL_BROADCASTS
            , UserManager.DISALLOW_CONFIG_CREDENTIALS
            , UserManager.DISALLOW_CONFIG_DATE_TIME
            , UserManager.DISALLOW_CONFIG_LOCALE
            , UserManager.DISALLOW_CONFIG_LOCATION
            , UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS
            , UserManager.DISALLOW_CONFIG_PRIVATE_DNS
            , UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT
            , UserManager.DISALLOW_CONFIG_TETHERING
            , UserManager.DISALLOW_CONFIG_VPN
            , UserManager.DISALLOW_CONFIG_WIFI
            , UserManager.DISALLOW_CONTENT_CAPTURE
            , UserManager.DISALLOW_CONTENT_SUGGESTIONS
            , UserManager.DISALLOW_CREATE_WINDOWS
            , UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE
            , UserManager.DISALLOW_DATA_ROAMING
            , UserManager.DISALLOW_DEBUGGING_FEATURES
            , UserManager.DISALLOW_FACTORY_RESET
            , UserManager.DISALLOW_FUN
            , UserManager.DISALLOW_INSTALL_APPS
            , UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
            , UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY
            , UserManager.DISALLOW_MODIFY_ACCOUNTS
            , UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA
            , UserManager.DISALLOW_NETWORK_RESET
            , UserManager.DISALLOW_OUTGOING_BEAM
            , UserManager.DISALLOW_OUTGOING_CALLS
            , UserManager.DISALLOW_PRINTING
            , UserManager.DISALLOW_REMOVE_MANAGED_PROFILE
            , UserManager.DISALLOW_REMOVE_USER
            , UserManager.DISALLOW_SAFE_BOOT
            , UserManager.DISALLOW_SET_USER_ICON
            , UserManager.DISALLOW_SET_WALLPAPER
            , UserManager.DISALLOW_SHARE_INTO_MANAGED_PROFILE
            , UserManager.DISALLOW_SHARE_LOCATION
            , UserManager.DISALLOW_SMS
            , UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS
            , UserManager.DISALLOW_UNIFIED_PASSWORD
            , UserManager.DISALLOW_UNINSTALL_APPS
            , UserManager.DISALLOW_UNMUTE_MICROPHONE
            , UserManager.DISALLOW_USB_FILE_TRANSFER
            , UserManager.DISALLOW_USER_SWITCH
            , UserManager.ALLOW_PARENT_PROFILE_APP_LINKING
            ,UserManager.ENSURE_VERIFY_APPS};
}
