/*
 * Hardware details that SyncScheduler gets from DeviceInfoUtils.getHardwareInfo and attaches to
 * the device record before sending it. Values go in only through setters and there are no getters,
 * so the fields are read only when the object is serialised. Because it is Serializable, the field
 * names and types make up its stored form, and renaming or retyping one changes that form.
 */
package io.fieldx.api.device.model;

import java.io.Serializable;

/**
 * Hardware details sent with the device record.
 */
public class HardwareInfo implements Serializable {

    private String bootloader;
    /**
     * Numeric fields stay 0 when their setter is never called, so a reader cannot tell an unset
     * value from a real zero.
     */
    private double cpuSpeed;
    private String deviceFingerprint;
    private int deviceType;
    /**
     * Defaults to false when unset, which reads the same as no sensor.
     */
    private boolean fingerprintSensor;
    private double internalStorageSize;
    private String manufacturer;
    private String model;
    private String operatingSystem;
    private String osVersion;
    private String radioHwVersion;
    /**
     * Height, width and density are ints while screenSize is a double set on its own; nothing here
     * derives one from the others.
     */
    private int screenHeight;
    private int screenWidth;
    private int screenDensity;
    private double screenSize;
    private double totalMemory;

    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }

    public void setCpuSpeed(double cpuSpeed) {
        this.cpuSpeed = cpuSpeed;
    }

    public void setDeviceFingerprint(String deviceFingerprint) {
        this.deviceFingerprint = deviceFingerprint;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setFingerprintSensor(boolean fingerprintSensor) {
        this.fingerprintSensor = fingerprintSensor;
    }

    public void setInternalStorageSize(double internalStorageSize) {
        this.internalStorageSize = internalStorageSize;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setRadioHwVersion(String radioHwVersion) {
        this.radioHwVersion = radioHwVersion;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenDensity(int screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setScreenSize(double screenSize) {
        this.screenSize = screenSize;
    }

    public void setTotalMemory(double totalMemory) {
        this.totalMemory = totalMemory;
    }
}
