/*
 * Process-wide singleton; init must run before the instance methods, which use the stored
 * application context. Config values are layered: a GlobalConfigDao value first, then the
 * default_settings properties, loaded once and cached, then "". It also finds the app's folders,
 * stores enrolment org settings on a background thread, and reports admin state.
 */
package io.fieldx.lib;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.apache.commons.lang3.math.NumberUtils;

import app.data.json.JsonCodec;
import app.prefs.PreferencesUtility;
import app.remote.actions.ConnectionManager;
import core.logging.Logger;

import io.droid.admin.DeviceAdminRx;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.OrgSettings;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.api.services.AllInOneService;
import io.fieldx.app.devices.R;
import io.fieldx.lib.admin.AdminReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Entry point of the agent library: app configuration, folders, enrolment data and state flags.
 */
public class FieldXLibrary {

    private static final FieldXLibrary INSTANCE = new FieldXLibrary();
    /**
     * Shipped defaults shared by all callers, loaded lazily under the class lock.
     */
    private static Properties defaults;
    private Context context;

    public static void init(Context context) {
        // Keeping the application context avoids holding on to whichever component called init.
        INSTANCE.context = context.getApplicationContext();
        Logger.init(context);
    }

    public static FieldXLibrary get() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The value stored through GlobalConfigDao when set, else the shipped default, else "".
     */
    public static String getConfigString(Context context, String key) {
        String value = getGlobalConfigString(context, key);
        // A value stored as "" counts as unset and falls back; e.g. a key stored as "" with a
        // shipped default of "5" gives "5".
        return value.isEmpty() ? getDefaults(context).getProperty(key, "") : value;
    }

    // The config value as a long; 0 when empty or not a number
    public static long getConfigFor(Context context, String key) {
        // e.g. " 30 " trims to "30" and gives 30; "abc" gives 0, the same as an unset key.
        return NumberUtils.toLong(getConfigString(context, key).trim());
    }

    public static String getGlobalConfigString(Context context, String key) {
        return GlobalConfigDao.getInstance().getUserStringValue(context, key);
    }

    private static synchronized Properties getDefaults(Context context) {
        if (defaults == null) {
            Properties properties = new Properties();
            // try-with-resources closes the raw stream even when load fails.
            try (InputStream in = context.getResources().openRawResource(R.raw.default_settings)) {
                properties.load(in);
            } catch (IOException e) {
                Logger.logException(FieldXLibrary.class, e);
            }
            // After a read error the partly or fully empty set is still cached, so the file is not
            // read again and missing keys give "".
            defaults = properties;
        }
        return defaults;
    }

    public static File getFieldXBaseDir(Context context) {
        File dir = new File(context.getFilesDir(), "fieldx");
        // Created if missing on every call; an existing folder is left as it is.
        dir.mkdirs();
        return dir;
    }

    public static File getFieldXAPKDownloadDir(Context context) {
        // Only the parent folder is created here, not apks itself.
        return new File(getFieldXBaseDir(context), "apks");
    }

    /**
     * Parses the enrolment token (JSON) into the org settings and stores them, off the caller's
     * thread.
     */
    public static void parseTokenFromQRCodeInThread(Context context, String json) {
        // A new thread per call; the caller gets no result, and a parse or storage error is only
        // logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    OrgSettings settings = JsonCodec.fromJson(json, OrgSettings.class);
                    PreferencesUtility.putObject(context, "orgSettings", settings);
                    // The device token is set only after the org settings are stored, and only
                    // when the app is device owner.
                    if (DeviceOwnerController.isDeviceOwner(context)) {
                        DeviceOwnerController.getInstance(context).setDeviceToken(context);
                    }
                } catch (Exception e) {
                    Logger.logException(FieldXLibrary.class, e);
                }
            }
        }.start();
    }

    // null before enrolment
    public OrgSettings getOrgSettings() {
        return PreferencesUtility.getObjectOfType(context, "orgSettings", OrgSettings.class);
    }

    public boolean isBlocked(Context context) {
        // false when the flag was never stored.
        return PreferencesUtility.getBoolean2(context, "deviceBlocked", false);
    }

    public boolean isAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Either of the two admin components being active counts.
        return dpm.isAdminActive(new ComponentName(context, DeviceAdminRx.class))
                || dpm.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    // No push service here, so this is only a token stored earlier, if any
    public String getFcmToken() {
        return PreferencesUtility.getString2(context, "fcmToken", null);
    }

    public void sendAdbBroadcast(String msg) {
        ConnectionManager.sendCommand(msg);
    }

    public void startFieldXService(Context context) {
        context.startService(new Intent(context, AllInOneService.class));
    }
}
