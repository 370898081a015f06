/*
 * Holds the full record of one device: identifiers such as serial, IMEI and registration number,
 * MAC addresses, location and branch details, status, install type and timing values. It also
 * nests HardwareInfo, RealtimeStatistics and DeviceNetworkInfo objects and a list of DeviceAppInfo
 * entries. It is a plain bean: each field is reached through a getter and setter with no checks,
 * copying or derived values, so whatever a setter receives is what the matching getter returns. It
 * defines no equals or hashCode, so two instances compare by reference only.
 */
package io.fieldx.api.device.model;

import io.fieldx.api.device.model.enums.DeviceStatus;
import io.fieldx.api.device.model.enums.InstallType;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization walks every non-transient field here, so the nested objects and the list
 * elements must be serializable too for it to succeed.
 */
public class FieldXDevice implements Serializable {

    private String bluetoothMacAddr;
    private String activeAgentId;
    private String deviceTag;
    private String city;
    /**
     * The long time fields (lastReportedTime, createdTime, deviceLastSuspendTime, deviceInitTime)
     * stay 0 until set, and no unit is enforced here.
     */
    private long lastReportedTime;
    private String version;
    private String state;
    /**
     * id, deviceId and activeAgentId are separate string fields, and no link between them is
     * enforced.
     */
    private String id;
    private String registrationNumber;
    private String serialNumber;
    private String imeiNumber;
    private String deviceId;
    private long createdTime;
    /**
     * The enum-typed fields deviceStatus and installType start null; no default constant is
     * assigned.
     */
    private DeviceStatus deviceStatus;
    private HardwareInfo hardwareInfo;
    private long deviceLastSuspendTime;
    private String lanMacAddr;
    /**
     * Defaults to "ANDROID"; setDeviceType replaces it with any value, null included.
     */
    private String deviceType = "ANDROID";
    private String gcmId;
    private String branch;
    private String customAttrs;
    private String wifiMacAddr;
    private RealtimeStatistics realTimeStats;
    private InstallType installType;
    /**
     * The list is held by reference: setApps stores the caller's list and getApps hands back that
     * same object, so edits made on either side show through in this device.
     */
    private List<DeviceAppInfo> apps;
    private long deviceInitTime;
    /**
     * Comparing two of these nested values with equals ignores their data-switch flags, sims and
     * network type.
     */
    private DeviceNetworkInfo networkInfo;
    private String managerInstance;

    public String getActiveAgentId() {
        return activeAgentId;
    }

    /**
     * Returns the stored list itself, or null if setApps was never called.
     */
    public List<DeviceAppInfo> getApps() {
        return apps;
    }

    public String getBluetoothMacAddr() {
        return bluetoothMacAddr;
    }

    public String getBranch() {
        return branch;
    }

    public String getCity() {
        return city;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getCustomAttrs() {
        return customAttrs;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getDeviceInitTime() {
        return deviceInitTime;
    }

    public long getDeviceLastSuspendTime() {
        return deviceLastSuspendTime;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public String getDeviceTag() {
        return deviceTag;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getGcmId() {
        return gcmId;
    }

    /**
     * Returns the nested object itself, so changes made to it alter this device's data.
     */
    public HardwareInfo getHardwareInfo() {
        return hardwareInfo;
    }

    public String getId() {
        return id;
    }

    public String getImeiNumber() {
        return imeiNumber;
    }

    public InstallType getInstallType() {
        return installType;
    }

    public String getLanMacAddr() {
        return lanMacAddr;
    }

    public long getLastReportedTime() {
        return lastReportedTime;
    }

    public String getManagerInstance() {
        return managerInstance;
    }

    public DeviceNetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public RealtimeStatistics getRealTimeStats() {
        return realTimeStats;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    public String getWifiMacAddr() {
        return wifiMacAddr;
    }

    public void setActiveAgentId(String activeAgentId) {
        this.activeAgentId = activeAgentId;
    }

    /**
     * No copy is taken; passing null clears the list.
     */
    public void setApps(List<DeviceAppInfo> apps) {
        this.apps = apps;
    }

    public void setBluetoothMacAddr(String bluetoothMacAddr) {
        this.bluetoothMacAddr = bluetoothMacAddr;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCustomAttrs(String customAttrs) {
        this.customAttrs = customAttrs;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInitTime(long deviceInitTime) {
        this.deviceInitTime = deviceInitTime;
    }

    public void setDeviceLastSuspendTime(long deviceLastSuspendTime) {
        this.deviceLastSuspendTime = deviceLastSuspendTime;
    }

    public void setDeviceStatus(DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDeviceTag(String deviceTag) {
        this.deviceTag = deviceTag;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public void setHardwareInfo(HardwareInfo hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public void setInstallType(InstallType installType) {
        this.installType = installType;
    }

    public void setLanMacAddr(String lanMacAddr) {
        this.lanMacAddr = lanMacAddr;
    }

    public void setLastReportedTime(long lastReportedTime) {
        this.lastReportedTime = lastReportedTime;
    }

    public void setManagerInstance(String managerInstance) {
        this.managerInstance = managerInstance;
    }

    public void setNetworkInfo(DeviceNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setRealTimeStats(RealtimeStatistics realTimeStats) {
        this.realTimeStats = realTimeStats;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWifiMacAddr(String wifiMacAddr) {
        this.wifiMacAddr = wifiMacAddr;
    }
}
