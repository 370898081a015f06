package app.installer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.UserManager;

import androidx.core.content.ContextCompat;

import org.apache.commons.io.FileUtils;

import app.updater.SignatureInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Package, permission and device-state reads through PackageManager and system services.
 */
public class PermissionUtils {

    /** Preference key under which EncryptedSharedPreferences stores its key keyset inside the prefs file. */
    private static final String KEYSET_KEY = "__androidx_security_crypto_encrypted_prefs_key_keyset__";
    private static final Pattern DURATION = Pattern.compile("(\\d{1,18})([smhd]?)");
    private static final TimeUnit[] UNITS = {TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS};
    /** Hidden and disabled-until-used packages count as installed, so they can be shown again. */
    private static final int ANY_STATE = PackageManager.MATCH_UNINSTALLED_PACKAGES
            | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getApplicationInfo(context, packageName) != null;
    }

    public static boolean isEnabled(Context context, String packageName) {
        ApplicationInfo info = getApplicationInfo(context, packageName);
        return info != null && info.enabled;
    }

    public static boolean isSystemApp(Context context, String packageName) {
        ApplicationInfo info = getApplicationInfo(context, packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** True for persistent system packages, which must not be hidden, suspended or removed. */
    public static boolean isProtected(Context context, String packageName) {
        ApplicationInfo info = getApplicationInfo(context, packageName);
        int flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT;
        return info != null && (info.flags & flags) == flags;
    }

    public static boolean isOwnPackage(Context context, String packageName) {
        return context.getPackageName().equals(packageName);
    }

    /** The installed version code, or -1 when the package is not installed. */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, ANY_STATE);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean signaturesMatch(Context context, String package1, String package2) {
        return context.getPackageManager().checkSignatures(package1, package2) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * SHA-256 hex of each signing certificate of an installed package, or of an APK when the
     * argument is a file path. Empty when the APK can't be read.
     */
    @SuppressWarnings("deprecation")
    public static List<SignatureInfo> getSignatureInfos(Context context, String packageOrApkPath)
            throws PackageManager.NameNotFoundException, GeneralSecurityException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = packageOrApkPath.contains("/")
                ? pm.getPackageArchiveInfo(packageOrApkPath, PackageManager.GET_SIGNATURES)
                : pm.getPackageInfo(packageOrApkPath, PackageManager.GET_SIGNATURES | ANY_STATE);
        List<SignatureInfo> infos = new ArrayList<>();
        if (info != null && info.signatures != null) {
            for (Signature signature : info.signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                infos.add(new SignatureInfo(String.format("%064x", new BigInteger(1, digest))));
            }
        }
        return infos;
    }

    public static String getFileProviderAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * True when an older install left EncryptedSharedPreferences files in the credential-protected
     * shared_prefs folder: such a file holds the keyset under KEYSET_KEY.
     */
    public static boolean needsMigration(Context context) {
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            try {
                if (FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(KEYSET_KEY)) {
                    return true;
                }
            } catch (IOException e) {
                // an unreadable file is not a keyset holder
            }
        }
        return false;
    }

    /** "30s", "5m", "2h", "1d" or a bare number of milliseconds; anything else gives -1. */
    public static long parseDuration(String text) {
        Matcher m = DURATION.matcher(text);
        if (!m.matches()) {
            return -1;
        }
        long value = Long.parseLong(m.group(1));
        return m.group(2).isEmpty() ? value : UNITS["smhd".indexOf(m.group(2))].toMillis(value);
    }

    public static boolean isUserUnlocked(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || ((UserManager) context.getSystemService(Context.USER_SERVICE)).isUserUnlocked();
    }

    public static boolean isAndroidTv(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, ANY_STATE);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
