package app.updater;

import android.content.Context;
import android.content.pm.PackageInfo;

import io.fieldx.api.device.model.AppDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages installed for this user, as AppDetail with package name and version.
 */
public class InstalledApps {

    @SuppressWarnings("deprecation")
    public static List<AppDetail> list(Context context) {
        List<AppDetail> apps = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            AppDetail app = new AppDetail(info.packageName);
            app.setVersionCode(info.versionCode);
            app.setVersionName(info.versionName);
            apps.add(app);
        }
        return apps;
    }
}
