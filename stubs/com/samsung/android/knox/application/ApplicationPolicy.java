// Plain stand-in for the Samsung Knox SDK (a device SDK that can't be had here).
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Application policy: app control through the platform, lists and defaults held per process. */
public class ApplicationPolicy {

    private static final Set<String> NOTIFICATION_BLACK_LIST = new CopyOnWriteArraySet<>();
    private static final Set<String> NOTIFICATION_WHITE_LIST = new CopyOnWriteArraySet<>();
    private static final Map<String, Boolean> UNINSTALLATION_ENABLED = new ConcurrentHashMap<>();
    private static final Map<String, ComponentName> DEFAULT_APPLICATIONS = new ConcurrentHashMap<>();
    private static volatile boolean voiceDialerEnabled = true;

    private final Context context;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean wipeApplicationData(String packageName) {
        // This wipes nothing and only reports whether the package is installed, whereas Knox
        // clears the app's data.
        return isInstalled(packageName);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        UNINSTALLATION_ENABLED.put(packageName, true);
    }

    /** Hands the uninstall to the platform installer; false when the app is missing or may not be removed. */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        if (!isInstalled(packageName) || Boolean.FALSE.equals(UNINSTALLATION_ENABLED.get(packageName))) return false;
        Intent result = new Intent("com.samsung.android.knox.intent.action.UNINSTALL_RESULT").setPackage(context.getPackageName());
        context.getPackageManager().getPackageInstaller().uninstall(packageName,
                PendingIntent.getBroadcast(context, 0, result, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        return true;
    }

    /** Starts the app's launcher activity, or the named one. */
    public boolean startApp(String packageName, String className) {
        Intent intent = className == null ? context.getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent().setClassName(packageName, className);
        if (intent == null) return false;
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    public boolean stopApp(String packageName) {
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
        return isInstalled(packageName);
    }

    public void enableVoiceDialer() {
        voiceDialerEnabled = true;
    }

    public void disableVoiceDialer() {
        voiceDialerEnabled = false;
    }

    public boolean addPackagesToNotificationWhiteList(List<String> packages) {
        NOTIFICATION_WHITE_LIST.addAll(packages);
        return true;
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        NOTIFICATION_BLACK_LIST.addAll(packages);
        return true;
    }

    public List<String> getPackagesFromNotificationBlackList() {
        return new ArrayList<>(NOTIFICATION_BLACK_LIST);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        NOTIFICATION_BLACK_LIST.removeAll(packages);
        return true;
    }

    /** Empties both notification lists. */
    public boolean clearPackagesFromNotificationList() {
        NOTIFICATION_BLACK_LIST.clear();
        NOTIFICATION_WHITE_LIST.clear();
        return true;
    }

    /** Makes the component the default handler of the intent's action. */
    public boolean setDefaultApplication(Intent intent, ComponentName component) {
        // This only records the component under the action, whereas Knox makes it the device's
        // default handler.
        DEFAULT_APPLICATIONS.put(intent.getAction(), component);
        return true;
    }
}
