/*
 * Keeps a set of AppDetail records in one preferences file keyed by package name, so each package
 * has at most one entry. getAll turns every stored key back into an object, save rebuilds the
 * whole file from a set, and createOrUpdate and delete change one entry each.
 */
package io.fieldx.api.device.dao;

import android.content.Context;

import app.prefs.PreferencesUtility;

import io.fieldx.api.device.model.AppDetail;

import java.util.HashSet;
import java.util.Set;

/**
 * The app updater's download queue, one entry per package in the "app_downloads" preferences.
 */
public class AppDownloadsDao {

    private static final String PREFS = "app_downloads";

    public static Set<AppDetail> getAll(Context context) {
        Set<AppDetail> apps = new HashSet<>();
        for (String packageName : PreferencesUtility.getPrefs(context, PREFS).getAll().keySet()) {
            apps.add(PreferencesUtility.getObjectFromPrefs(context, PREFS, packageName, AppDetail.class));
        }
        return apps;
    }

    // Replaces the whole queue with apps
    public static void save(Context context, Set<AppDetail> apps) {
        // Clearing first drops apps that are not in the new set; two apps with the same package
        // name leave only the one written last.
        deleteAll(context);
        for (AppDetail app : apps) {
            createOrUpdate(context, app);
        }
    }

    public static void createOrUpdate(Context context, AppDetail app) {
        PreferencesUtility.putObjectIn(context, PREFS, app.getPackageName(), app);
    }

    public static void delete(Context context, AppDetail app) {
        PreferencesUtility.removeFrom(context, PREFS, app.getPackageName());
    }

    public static void deleteAll(Context context) {
        PreferencesUtility.getPrefs(context, PREFS).edit().clear().commit();
    }
}
