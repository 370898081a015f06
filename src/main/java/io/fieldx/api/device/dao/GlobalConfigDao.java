/*
 * Stores GlobalConfig entries in a preferences file keyed by config.key, through one shared
 * instance; upsert overwrites and remove deletes by that key.
 */
package io.fieldx.api.device.dao;

import android.content.Context;

import app.prefs.PreferencesUtility;

import io.fieldx.api.device.model.GlobalConfig;

/**
 * App configuration set on the device (set-appconfig), kept in the "global_config" preferences.
 * Its values take precedence over the shipped defaults.
 */
public class GlobalConfigDao {

    private static final String PREFS = "global_config";
    private static final GlobalConfigDao INSTANCE = new GlobalConfigDao();

    public static GlobalConfigDao getInstance() {
        return INSTANCE;
    }

    public void upsert(Context context, GlobalConfig config) {
        // The key comes from the entry itself, so a second upsert with the same key replaces the
        // first.
        PreferencesUtility.putObjectIn(context, PREFS, config.key, config);
    }

    public void remove(Context context, GlobalConfig config) {
        PreferencesUtility.removeFrom(context, PREFS, config.key);
    }

    // The stored value, or "" when the key is not set
    public String getUserStringValue(Context context, String key) {
        GlobalConfig config = PreferencesUtility.getObjectFromPrefs(context, PREFS, key, GlobalConfig.class);
        // An entry stored with a null value also yields "", which FieldXLibrary.getConfigString
        // treats as unset.
        return config == null || config.value == null ? "" : config.value;
    }
}
