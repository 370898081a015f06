package common.android.framework.pkg;

import android.content.pm.PackageManager;

/**
 * PackageManager reads about one package.
 */
public class PackageUtils {

    /** The permissions the package's manifest requests; empty when it requests none. */
    public static String[] getRequestedPermissions(PackageManager pm, String packageName)
            throws PackageManager.NameNotFoundException {
        String[] permissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
        return permissions != null ? permissions : new String[0];
    }
}
