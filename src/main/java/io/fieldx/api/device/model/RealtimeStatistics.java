/*
 * Carries one snapshot of device state as plain private fields: resource use, battery, radios,
 * location, cameras, traffic counters, subscription times and free-form custom attributes. A
 * producer fills it through the setters in any order, and nothing here checks, converts or relates
 * one value to another. Only the SD card size can be read back through a getter, so any other
 * reader must reach the fields by other means. A field whose setter is never called keeps the Java
 * default: 0 for numbers, false for booleans and null for strings, lists and maps.
 */
package io.fieldx.api.device.model;

import java.util.List;
import java.util.Map;

/**
 * Mutable and unsynchronized; an instance filled on one thread and read on another needs outside
 * coordination. Because defaults are indistinguishable from reported values, a consumer cannot
 * tell "not set" from a real zero or false.
 */
public class RealtimeStatistics {
    /**
     * The storage, memory and CPU figures are stored exactly as given; no unit conversion or range
     * check is applied, so a caller must pass them already in the units the consumer expects.
     */
    private double cpuUtilization;
    private double memoryUsed;
    private double internalStorageUsed;
    /**
     * The two SD card counters are independent longs; nothing keeps used at or below size, or ties
     * them to sdCardInserted.
     */
    private long sdCardUsed;
    private long sdCardSize;
    private String batteryStatus;
    private int batteryLevel;
    private String ipAddress;
    private double batteryTemperature;
    private double batteryVoltage;
    private String batteryHealth;
    private double deviceTemperature;
    private String lockscreenType;
    private boolean gsfInstalled;
    private boolean selEnforced;
    private boolean gpsEnabled;
    private String gpsEnabledType;
    private int brightnessLevel;
    private boolean wifiEnabled;
    private boolean btEnabled;
    private int screenOrientationMode;
    private double currentLatitude;
    private double currentLongitude;
    private boolean sdCardInserted;
    private String currentlyActiveApp;
    private String wifiMacAddr;
    private double screenOnTime;
    /**
     * Kept as a byte rather than a boolean, so it can hold more than two states; no setter in this
     * class assigns it.
     */
    private byte isOnline;
    private long lastUpdatedTime;
    private boolean lockScreenSet;
    private boolean fpEnrolled;
    private int deviceRingerMode;
    private boolean deviceRooted;
    private boolean isRunningOnEmulator;

    /**
     * Timestamps and dates below are raw longs, passed through unchanged; their epoch and unit are
     * whatever the caller supplies.
     */
    private String agentId;
    private long currentSystemTime;
    private long currentUser;
    private long lastSubscriptionExpiredDate;
    private long subscriptionExpiryDate;
    /**
     * An int rather than a boolean, so values beyond 0 and 1 are stored as given.
     */
    private int hasMultiUser;
    private long lastLocationUpdateTime;
    private long powerOnTime;

    private String wifiSSID;
    private long lastChargerPluggedTime;
    private String currentLocale;
    /**
     * Held by reference, so later changes to the caller's list show through this object.
     */
    private List<String> btPairedDevices;
    private boolean cameraActive;
    private String cameraIds;
    private int numCameras;

    private String activeCameraId;
    /**
     * Like the paired-device list, this map is the caller's instance and is not copied.
     */
    private Map<String, String> gpioPinData;
    private long appMemoryAvailable;
    private long appMemoryUsed;
    /**
     * The total and mobile traffic counters are separate fields; nothing here derives one from
     * another or checks that mobile stays within total.
     */
    private long txBytes;
    private long rxBytes;
    private long txBytesMobile;
    private long rxBytesMobile;
    private String customAttrs;
    private boolean hdmiActive;


    /**
     * The only getter in the class; it returns the value last passed to setSdCardSize, or 0 if
     * that was never called.
     */
    public long getSdCardSize() {
        return sdCardSize;
    }


    public void setActiveCameraId(String activeCameraId) {
        this.activeCameraId = activeCameraId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setAppMemoryAvailable(long appMemoryAvailable) {
        this.appMemoryAvailable = appMemoryAvailable;
    }

    public void setAppMemoryUsed(long appMemoryUsed) {
        this.appMemoryUsed = appMemoryUsed;
    }

    public void setBatteryHealth(String batteryHealth) {
        this.batteryHealth = batteryHealth;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setBatteryTemperature(double batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
    }

    public void setBatteryVoltage(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setBrightnessLevel(int brightnessLevel) {
        this.brightnessLevel = brightnessLevel;
    }

    public void setBtEnabled(boolean btEnabled) {
        this.btEnabled = btEnabled;
    }

    /**
     * Assigns the reference directly; passing null clears the list, and an empty list stays empty
     * rather than becoming null.
     */
    public void setBtPairedDevices(List<String> btPairedDevices) {
        this.btPairedDevices = btPairedDevices;
    }

    public void setCameraActive(boolean cameraActive) {
        this.cameraActive = cameraActive;
    }

    public void setCameraIds(String cameraIds) {
        this.cameraIds = cameraIds;
    }

    public void setCpuUtilization(double cpuUtilization) {
        this.cpuUtilization = cpuUtilization;
    }

    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }

    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public void setCurrentSystemTime(long currentSystemTime) {
        this.currentSystemTime = currentSystemTime;
    }

    public void setCurrentUser(long currentUser) {
        this.currentUser = currentUser;
    }

    public void setCurrentlyActiveApp(String currentlyActiveApp) {
        this.currentlyActiveApp = currentlyActiveApp;
    }

    /**
     * Stored as one opaque string; any structure inside it is up to the producer and consumer.
     */
    public void setCustomAttrs(String customAttrs) {
        this.customAttrs = customAttrs;
    }

    public void setDeviceRingerMode(int deviceRingerMode) {
        this.deviceRingerMode = deviceRingerMode;
    }

    public void setDeviceRooted(boolean deviceRooted) {
        this.deviceRooted = deviceRooted;
    }

    public void setDeviceTemperature(double deviceTemperature) {
        this.deviceTemperature = deviceTemperature;
    }

    public void setFpEnrolled(boolean fpEnrolled) {
        this.fpEnrolled = fpEnrolled;
    }

    /**
     * Stores the given map as is, including null; keys and values are not validated or copied.
     */
    public void setGpioPinData(Map<String, String> gpioPinData) {
        this.gpioPinData = gpioPinData;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void setGpsEnabledType(String gpsEnabledType) {
        this.gpsEnabledType = gpsEnabledType;
    }

    public void setGsfInstalled(boolean gsfInstalled) {
        this.gsfInstalled = gsfInstalled;
    }

    public void setHasMultiUser(int hasMultiUser) {
        this.hasMultiUser = hasMultiUser;
    }

    public void setHdmiActive(boolean hdmiActive) {
        this.hdmiActive = hdmiActive;
    }

    public void setInternalStorageUsed(double internalStorageUsed) {
        this.internalStorageUsed = internalStorageUsed;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLastChargerPluggedTime(long lastChargerPluggedTime) {
        this.lastChargerPluggedTime = lastChargerPluggedTime;
    }

    public void setLastLocationUpdateTime(long lastLocationUpdateTime) {
        this.lastLocationUpdateTime = lastLocationUpdateTime;
    }

    public void setLastSubscriptionExpiredDate(long lastSubscriptionExpiredDate) {
        this.lastSubscriptionExpiredDate = lastSubscriptionExpiredDate;
    }

    public void setLockScreenSet(boolean lockScreenSet) {
        this.lockScreenSet = lockScreenSet;
    }

    public void setLockscreenType(String lockscreenType) {
        this.lockscreenType = lockscreenType;
    }

    public void setMemoryUsed(double memoryUsed) {
        this.memoryUsed = memoryUsed;
    }

    public void setNumCameras(int numCameras) {
        this.numCameras = numCameras;
    }

    public void setPowerOnTime(long powerOnTime) {
        this.powerOnTime = powerOnTime;
    }

    /**
     * The setter drops the "is" prefix of the field name, following the bean convention for
     * boolean properties, so tools that map properties by setter name see "runningOnEmulator".
     */
    public void setRunningOnEmulator(boolean isRunningOnEmulator) {
        this.isRunningOnEmulator = isRunningOnEmulator;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setRxBytesMobile(long rxBytesMobile) {
        this.rxBytesMobile = rxBytesMobile;
    }

    public void setScreenOnTime(double screenOnTime) {
        this.screenOnTime = screenOnTime;
    }

    public void setScreenOrientationMode(int screenOrientationMode) {
        this.screenOrientationMode = screenOrientationMode;
    }

    public void setSdCardInserted(boolean sdCardInserted) {
        this.sdCardInserted = sdCardInserted;
    }

    public void setSdCardSize(long sdCardSize) {
        this.sdCardSize = sdCardSize;
    }

    public void setSdCardUsed(long sdCardUsed) {
        this.sdCardUsed = sdCardUsed;
    }

    public void setSelEnforced(boolean selEnforced) {
        this.selEnforced = selEnforced;
    }

    public void setSubscriptionExpiryDate(long subscriptionExpiryDate) {
        this.subscriptionExpiryDate = subscriptionExpiryDate;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setTxBytesMobile(long txBytesMobile) {
        this.txBytesMobile = txBytesMobile;
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public void setWifiMacAddr(String wifiMacAddr) {
        this.wifiMacAddr = wifiMacAddr;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }
}
