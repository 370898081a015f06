/*
 * Describes one app entry: how to show it (name, caption, icon or icon resource, launch activity),
 * its package and version data, and its download state (URL, checksum, progress, saved file path).
 * Identity rests on packageName alone, because equals and hashCode both use only that field. Two
 * entries for one package therefore match in sets and maps, whatever their other fields hold. The
 * class is also its own Comparator and sorts entries by the order field from high to low, so any
 * instance can serve as the comparator for a list of entries.
 */
package io.fieldx.api.device.model;

import android.graphics.drawable.Drawable;

import java.util.Comparator;
import java.util.Objects;

public class AppDetail implements Comparator<AppDetail> {
    private Class activity;
    private String activityName;
    /**
     * Marked transient, so field-based serializers that honour the modifier leave the Drawable
     * out, and a deserialized entry comes back with a null icon.
     */
    private transient Drawable appIcon;
    private String componentName;
    private int iconRes;
    private String name;
    private String packageName;
    private String caption;
    private long time;
    private long lastUpdated;
    private int versionCode;
    private String versionName;
    private int previousVersionCode;
    private int order;
    private boolean systemApp;
    /**
     * Defaults to 0, the same value as INSTALL_APP below.
     */
    private int appType = 0;
    private boolean autoGrantPerms;
    private boolean installForAllUsers;
    private boolean showProgress;
    /**
     * Starts at -1 and keeps that value until setDownloadProgress is called.
     */
    private long downloadProgress = -1L;
    private String downloadedFilePath = null;
    public long installTime;
    private String downloadUrl;
    private String md5;
    private boolean isAppStoreInstall;
    /**
     * Defaults to 30 when not set.
     */
    private int frequency = 30;

    public static final int INSTALL_APP = 0;
    public static final int BLACKLIST_APP = 1;
    public static final int UNINSTALL_APP = 2;

    /**
     * Derives packageName by joining name and caption, so equality follows that pair; for example,
     * name "Maps" with caption "Lite" gives "MapsLite".
     */
    public AppDetail(int iconRes, String name, Class activity, String caption) {
        this.name = name;
        this.packageName = name + caption;
        this.iconRes = iconRes;
        this.activity = activity;
        this.caption = caption;
    }

    /**
     * Sets no packageName, so every entry built this way shares a null package; each such entry
     * equals every other one and they all hash alike.
     */
    public AppDetail(Drawable icon, String name, Class activity) {
        this.name = name;
        this.appIcon = icon;
        this.activity = activity;
    }


    public AppDetail(Drawable icon, String name, Class activity, String caption) {
        // Chains to the three-argument form first, so packageName stays null here as well.
        this(icon, name, activity);
        this.caption = caption;
    }
    /**
     * Gives a bare entry that carries only the package besides the field defaults, which is enough
     * to find or remove a full entry with the same package through equals.
     */
    public AppDetail(String packageName){
        this.packageName=packageName;
    }

    /**
     * Ignores the instance it is called on and subtracts the first order from the second, which
     * gives descending order: orders 5 and 2 give 2 - 5 = -3, so the entry with 5 sorts first.
     * Equal orders give 0 and keep their relative place in a stable sort.
     */
    @Override
    public int compare(AppDetail appDetail1, AppDetail appDetail2) {
        return appDetail2.order - appDetail1.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals an AppDetail even
        // when the package matches.
        if (obj == null || AppDetail.class != obj.getClass()) {
            return false;
        }
        AppDetail that = (AppDetail) obj;
        // packageName stays null for details built from an icon
        return Objects.equals(this.packageName, that.packageName);
    }

    public Class getActivity() {
        return activity;
    }

    public String getActivityName() {
        return activityName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public int getAppType() {
        return appType;
    }

    public String getCaption() {
        return caption;
    }

    public String getComponentName() {
        return componentName;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadedFilePath() {
        return downloadedFilePath;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getIconRes() {
        return iconRes;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getMd5() {
        return md5;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPreviousVersionCode() {
        return previousVersionCode;
    }

    public long getTime() {
        return time;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isAppStoreInstall() {
        return isAppStoreInstall;
    }

    public boolean isAutoGrantPerms() {
        return autoGrantPerms;
    }

    public boolean isInstallForAllUsers() {
        return installForAllUsers;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setActivity(Class activity) {
        this.activity = activity;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppStoreInstall(boolean appStoreInstall) {
        isAppStoreInstall = appStoreInstall;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setAutoGrantPerms(boolean autoGrantPerms) {
        this.autoGrantPerms = autoGrantPerms;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public void setDownloadProgress(long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDownloadedFilePath(String downloadedFilePath) {
        this.downloadedFilePath = downloadedFilePath;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setInstallForAllUsers(boolean installForAllUsers) {
        this.installForAllUsers = installForAllUsers;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPreviousVersionCode(int previousVersionCode) {
        this.previousVersionCode = previousVersionCode;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Returns the package alone, which is null for entries built from an icon.
        return packageName;
    }
}
