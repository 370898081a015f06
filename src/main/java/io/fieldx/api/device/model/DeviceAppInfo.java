/*
 * Holds one app's record: names, sizes, version, timing and usage figures, install location,
 * several byte flags, and agent and device ids. Identity uses only packageName, because equals and
 * hashCode both read that field alone, so a set keeps one record per package. equalsAllFields is
 * the stricter check. It tells whether two records for the same package also match on their stored
 * values, which lets a caller spot changes between two snapshots of one app.
 */
package io.fieldx.api.device.model;

import java.util.Objects;

public class DeviceAppInfo {
    private String appName;
    private String appType;
    private boolean systemApp;
    private int appSize;
    private int dataSize;
    private String packageName;
    private int versionCode;
    private String versionName;
    private long time;
    private long lastUpdated;
    private long installedTime;
    /**
     * isEnabled, isRemoved and lastInstallationSuccessful are stored as bytes, not booleans; only
     * isEnabled takes part in equalsAllFields.
     */
    private byte isEnabled;
    private long lastUsedTime;
    private long totalUsedTime;
    private String agentId;
    private String installedLocation;
    private byte lastInstallationSuccessful;
    private String deviceId;
    private String logDirectory;
    private byte isRemoved;

    /**
     * Leaves every field at its default, packageName included, so all records built this way equal
     * one another until a package is set.
     */
    public DeviceAppInfo() {
    }

    public DeviceAppInfo(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Stays consistent with equals by hashing the same single field; a null package gives the same
     * hash for every record.
     */
    @Override
    public int hashCode() {
        return Objects.hash(packageName);
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so subclasses never compare equal to this type.
        if (obj == null || DeviceAppInfo.class != obj.getClass()) {
            return false;
        }

        DeviceAppInfo that = (DeviceAppInfo) obj;
        return Objects.equals(this.packageName, that.packageName);

    }

    /**
     * Checks identity and exact class first, as equals does, then compares twelve fields: the two
     * sizes, install time, enabled flag, last-used and total-used times, package, version code and
     * name, app name, type and install location. systemApp, time, lastUpdated, agentId, deviceId,
     * logDirectory, isRemoved and lastInstallationSuccessful are left out, so records that differ
     * only in those still count as equal.
     */
    public boolean equalsAllFields(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || DeviceAppInfo.class != obj.getClass()) {
            return false;
        }

        // The receiver's packageName is dereferenced directly below, so it must be non-null
        // whenever the comparison gets that far; a null package on the argument just makes the
        // result false.
        DeviceAppInfo that = (DeviceAppInfo) obj;

        return this.appSize == that.appSize &&
                this.dataSize == that.dataSize &&
                this.installedTime == that.installedTime &&
                this.isEnabled == that.isEnabled &&
                this.lastUsedTime == that.lastUsedTime &&
                this.totalUsedTime == that.totalUsedTime &&
                this.packageName.equals(that.packageName) &&
                Objects.equals(this.versionCode, that.versionCode) &&
                Objects.equals(this.versionName, that.versionName) &&
                Objects.equals(this.appName, that.appName) &&
                Objects.equals(this.appType, that.appType) &&
                Objects.equals(this.installedLocation, that.installedLocation);
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppSize() {
        return appSize;
    }

    public String getAppType() {
        return appType;
    }

    public int getDataSize() {
        return dataSize;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getInstalledLocation() {
        return installedLocation;
    }

    public long getInstalledTime() {
        return installedTime;
    }

    public byte getIsEnabled() {
        return isEnabled;
    }

    public byte getIsRemoved() {
        return isRemoved;
    }

    public byte getLastInstallationSuccessful() {
        return lastInstallationSuccessful;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTime() {
        return time;
    }

    public long getTotalUsedTime() {
        return totalUsedTime;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppSize(int appSize) {
        this.appSize = appSize;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setInstalledLocation(String installedLocation) {
        this.installedLocation = installedLocation;
    }

    public void setInstalledTime(long installedTime) {
        this.installedTime = installedTime;
    }

    public void setIsEnabled(byte isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setIsRemoved(byte isRemoved) {
        this.isRemoved = isRemoved;
    }

    public void setLastInstallationSuccessful(byte lastInstallationSuccessful) {
        this.lastInstallationSuccessful = lastInstallationSuccessful;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTotalUsedTime(long totalUsedTime) {
        this.totalUsedTime = totalUsedTime;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Returns the package alone, which is null for records built with the no-argument
        // constructor until one is set.
        return packageName;
    }
}
