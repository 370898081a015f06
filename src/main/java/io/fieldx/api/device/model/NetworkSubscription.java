/*
 * Snapshot of one SIM subscription copied from SubscriptionInfo when built; later changes to that
 * subscription do not reach it.
 */
package io.fieldx.api.device.model;

import android.telephony.SubscriptionInfo;

import java.io.Serializable;

/**
 * One active SIM subscription, copied from the platform's SubscriptionInfo.
 */
public class NetworkSubscription implements Serializable {

    private int mId;
    private int mSimSlotIndex;
    private String mIccId;
    private String mDisplayName;
    private String mCarrierName;
    private String mNumber;
    private String mCountryIso;
    /**
     * Not filled by the constructor; stays null until setImsi is called.
     */
    private String imsi;

    public NetworkSubscription(SubscriptionInfo info) {
        mId = info.getSubscriptionId();
        mSimSlotIndex = info.getSimSlotIndex();
        mIccId = info.getIccId();
        // String.valueOf turns a null CharSequence into the text "null", so these two fields are
        // never null.
        mDisplayName = String.valueOf(info.getDisplayName());
        mCarrierName = String.valueOf(info.getCarrierName());
        mNumber = info.getNumber();
        mCountryIso = info.getCountryIso();
    }

    public int getmSimSlotIndex() {
        return mSimSlotIndex;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
}
