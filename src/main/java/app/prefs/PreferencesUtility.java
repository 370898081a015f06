package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import app.data.json.JsonCodec;

import app.installer.util.PermissionUtils;

import io.fieldx.api.device.dao.AuditLogsDao;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PreferencesUtility {
	
	public static String TAG = "PreferencesUtility";
	private static final Map<String, SharedPreferences> cache = new HashMap<>();

	public static boolean hasDefaultPref(Context context, String key) {
		SharedPreferences prefs = getDefaultPrefs(context);
		return prefs.contains(key);
	}

	public static boolean hasPref(Context context, String name, String key) {
		SharedPreferences prefs = getPrefs(context, name);
		return prefs.contains(key);
	}

	private static void copyPreferences(SharedPreferences from, SharedPreferences to) {
		try {
			Map<String, ?> content = from.getAll();
			SharedPreferences.Editor edit = to.edit();
			for (String k : content.keySet()) {
				Object o = content.get(k);
				if (o instanceof String) {
					edit.putString(k, (String) o);
				} else if (o instanceof Long) {
					edit.putLong(k, (Long) o);
				} else if (o instanceof Integer) {
					edit.putInt(k, (Integer) o);
				} else if (o instanceof Boolean) {
					edit.putBoolean(k, (Boolean) o);
				} else if (o instanceof Float) {
					edit.putFloat(k, (Float) o);
				} else if (o instanceof Set) {
					edit.putStringSet(k, (Set<String>) o);
				}
			}
			edit.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static <T> T getObject(Context c, String key, Class<T> type) {
		SharedPreferences prefs = getDefaultPrefs(c);
		String jsonString = prefs.getString(key, null);
		if (jsonString == null) {
			// fall back to the legacy encrypted store
			return readLegacyObject("default_prefs", c, key, type);
		}
		return JsonCodec.GSON.fromJson(jsonString, type);
	}

	public static <T> T getObjectOfType(Context c, String key, Type type) {
		SharedPreferences prefs = getDefaultPrefs(c);
		String jsonString = prefs.getString(key, null);
		if (jsonString == null) {
			return null;
		}
		return JsonCodec.GSON.fromJson(jsonString, type);
	}

	public static boolean getBoolean2(Context c, String key, boolean def) {
		SharedPreferences prefs = getDefaultPrefs(c);
		return prefs.getBoolean(key, def);
	}

	public static SharedPreferences getDefaultPrefs(Context c) {
		return getPrefs(c, "default_prefs");
	}

	public static <T> T getObjectFromPrefs(Context c, String name, String key, Type type) {
		SharedPreferences prefs = getPrefs(c, name);
		String jsonData = prefs.getString(key, null);
		if (jsonData == null) {
			return null;
		}
		return JsonCodec.GSON.fromJson(jsonData, type);
	}

	public static <T> T readLegacyObject(String legacyName, Context c, String key, Class<T> type) {
		AuditLogsDao.add(c, "Reading " + key + " from v1 Prefs. Please inform Alex about this", "others");
		SharedPreferences prefs = openEncryptedPrefs(c, legacyName);
		String jsonString = prefs == null ? null : prefs.getString(key, null);
		if (jsonString == null) {
			return null;
		}
		return JsonCodec.GSON.fromJson(jsonString, type);
	}

	public static long getLong2(Context c, String key, int def) {
		SharedPreferences prefs = getDefaultPrefs(c);
		return prefs.getLong(key, def);
	}

	public static SharedPreferences getPrefs(Context context, String name) {
		name = name+"";
		if(cache.containsKey(name)){
			return cache.get(name);
		}
		if (PermissionUtils.needsMigration(context) && !hasAnyEntries(context, name)) {
			migrateFromEncrypted(context, name, name);
		}
		SharedPreferences prefs = openPrefs(context, name);
		cache.put(name, prefs);
		return prefs;
	}

	public static String getString2(Context c, String key, String def) {
		SharedPreferences prefs = getDefaultPrefs(c);
		return prefs.getString(key, def);
	}

	public static SharedPreferences openEncryptedPrefs(Context context, String name) {
		try {
			return EncryptedSharedPreferences.create(
					name,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					context,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static boolean hasAnyEntries(Context context, String name) {
		return !openPrefs(context, name).getAll().isEmpty();
	}

	private static void migrateFromEncrypted(Context context, String source, String target) {
		try {
			SharedPreferences encrypted = EncryptedSharedPreferences.create(
					source,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					context,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			copyPreferences(encrypted, openPrefs(context, target));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static <T> boolean putObject(Context c, String key, T obj) {
		SharedPreferences prefs = getDefaultPrefs(c);
		if (obj == null) {
			remove2(c, key);
			return true;
		}
		String val = JsonCodec.GSON.toJson(obj);
		return prefs.edit().putString(key, val).commit();
	}

	public static <T> boolean putBoolean2(Context c, String key, boolean value) {
		SharedPreferences prefs = getDefaultPrefs(c);
		return prefs.edit().putBoolean(key, value).commit();
	}

	public static <T> boolean putObjectIn(Context c, String name, String key, T obj) {
		SharedPreferences prefs = getPrefs(c, name);
		if (obj == null) {
			removeFrom(c, name, key);
			return true;
		}
		String val = JsonCodec.GSON.toJson(obj);
		return prefs.edit().putString(key, val).commit();
	}

	public static boolean putLong2(Context c, String key, long value) {
		SharedPreferences prefs = getDefaultPrefs(c);
		return prefs.edit().putLong(key, value).commit();
	}

	public static boolean putString2(Context c, String key, String value) {
		SharedPreferences prefs = getDefaultPrefs(c);
		return prefs.edit().putString(key, value).commit();
	}

	private static SharedPreferences openPrefs(Context context, String name) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Context deviceContext = context.createDeviceProtectedStorageContext();
			boolean migrated = deviceContext.moveSharedPreferencesFrom(context, name);
			if (!migrated) {
				Log.w(TAG, "Failed to migrate shared preferences.");
			}
			context = deviceContext;
		}
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void remove2(Context c, String key) {
		SharedPreferences prefs = getDefaultPrefs(c);
		prefs.edit().remove(key).commit();
	}

	public static void removeFrom(Context c, String name, String key) {
		SharedPreferences prefs = getPrefs(c, name);
		prefs.edit().remove(key).commit();
	}


}
