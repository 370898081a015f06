/*
 * Captures a device's network state: carrier and data-carrier names, country, phone number, SIM
 * layout, VPN, roaming and data-switch flags, two per-SIM subscriptions and a network type. equals
 * and hashCode read the same ten fields, which keeps the two consistent. The data-switch flags
 * (mobileDataOn, mobileDataUsed, wifiDataOn), the sims and networkType take no part, so two
 * snapshots that differ only there count as equal.
 */
package io.fieldx.api.device.model;

import io.fieldx.api.device.model.enums.NetworkType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Java serialization of an instance also needs the NetworkSubscription values in sim1 and sim2 and
 * the networkType value to be serializable, because they are non-transient fields.
 */
public class DeviceNetworkInfo implements Serializable {

    private String currentCarrier;
    private boolean dualSim;
    private boolean vpnOn;
    private boolean mobileDataUsed;
    private boolean eSim;
    private String dataCarrierName;
    private String country;
    private String phoneNumber;
    private boolean roamingStatus;
    private String carrierType;
    private boolean mobileDataOn;
    private boolean wifiDataOn;
    private NetworkSubscription sim1;
    private NetworkSubscription sim2;
    private NetworkType networkType;
    private String customAttrs;

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances always share a hash
        // code; nulls among the strings are allowed.
        return Objects.hash(carrierType, currentCarrier, eSim, dualSim, vpnOn, dataCarrierName, country, phoneNumber, roamingStatus, customAttrs);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so a subclass never equals this type.
        if (obj == null || DeviceNetworkInfo.class != obj.getClass()) {
            return false;
        }
        DeviceNetworkInfo that = (DeviceNetworkInfo) obj;
        // Compares the four booleans first, then the six strings null-safely through
        // Objects.equals; for example, turning mobile data off alone leaves the result true.
        return this.eSim == that.eSim &&
                this.dualSim == that.dualSim &&
                this.vpnOn == that.vpnOn &&
                this.roamingStatus == that.roamingStatus &&
                Objects.equals(this.carrierType, that.carrierType) &&
                Objects.equals(this.currentCarrier, that.currentCarrier) &&
                Objects.equals(this.dataCarrierName, that.dataCarrierName) &&
                Objects.equals(this.country, that.country) &&
                Objects.equals(this.phoneNumber, that.phoneNumber) &&
                Objects.equals(this.customAttrs, that.customAttrs);
    }

    public boolean isMobileDataOn() {
        return mobileDataOn;
    }

    public boolean isMobileDataUsed() {
        return mobileDataUsed;
    }

    public boolean isWifiDataOn() {
        return wifiDataOn;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCurrentCarrier(String currentCarrier) {
        this.currentCarrier = currentCarrier;
    }

    public void setCustomAttrs(String customAttrs) {
        this.customAttrs = customAttrs;
    }

    public void setDataCarrierName(String dataCarrierName) {
        this.dataCarrierName = dataCarrierName;
    }

    public void setDualSim(boolean dualSim) {
        this.dualSim = dualSim;
    }

    public void setMobileDataOn(boolean mobileDataOn) {
        this.mobileDataOn = mobileDataOn;
    }

    public void setMobileDataUsed(boolean mobileDataUsed) {
        this.mobileDataUsed = mobileDataUsed;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setRoamingStatus(boolean roamingStatus) {
        this.roamingStatus = roamingStatus;
    }

    public void setSim1(NetworkSubscription sim1) {
        this.sim1 = sim1;
    }

    public void setSim2(NetworkSubscription sim2) {
        this.sim2 = sim2;
    }

    public void setVpnOn(boolean vpnOn) {
        this.vpnOn = vpnOn;
    }

    public void setWifiDataOn(boolean wifiDataOn) {
        this.wifiDataOn = wifiDataOn;
    }

    /**
     * Sets the eSim field, which takes part in both equals and hashCode.
     */
    public void seteSim(boolean eSim) {
        this.eSim = eSim;
    }
}
