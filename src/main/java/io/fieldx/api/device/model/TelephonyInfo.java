/*
 * Reads telephony details for a device: the active SIM subscriptions, the carrier of the default
 * data subscription and per-slot subscriber IDs. getSubscriptions is the entry point: it asks
 * getActiveMultiSimInfo for the subscription list, wraps each entry, and fills its IMSI through
 * getImsi. getImsi, in turn, calls per-slot methods by name through reflection, first the "Gemini"
 * names and then the plain ones. Every public path returns a fallback value ("Unknown" or an empty
 * list) on failure instead of throwing.
 */
package io.fieldx.api.device.model;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import core.logging.Logger;

import app.installer.util.PermissionUtils;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TelephonyInfo {

    /**
     * Looks up a public method with the given name and a single int parameter on the runtime class
     * of TelephonyManager and invokes it for the slot. A null result gives null, and any other
     * result is converted with toString. Every failure, whether a missing method, an access error,
     * an exception inside the call or a missing service, becomes a GeminiMethodNotFoundException
     * naming the method, so callers can try another name.
     */
    private static String getDeviceIdBySlot(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        String imei = null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {

            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimID.invoke(telephonyManager, obParameter);

            if (ob_phone != null) {
                imei = ob_phone.toString();
            }
        } catch (Exception e) {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return imei;
    }

    /**
     * Reads both slots even when only one is wanted. If either Gemini call throws, both slots are
     * reread with the plain names. A failed fallback leaves each slot as the last call that
     * succeeded left it, possibly null.
     */
    private String getImsi(Context context, int simSlotIndex) {
        String imsi = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isSingleSimDevice = telephonyManager.getPhoneCount() == 1;
        String imsi1 = null, imsi0 = null;
        try {
            imsi0 = TelephonyInfo.getDeviceIdBySlot(context, "getSubscriberIdGemini", 0);
            imsi1 = TelephonyInfo.getDeviceIdBySlot(context, "getSubscriberIdGemini", 1);
        } catch (TelephonyInfo.GeminiMethodNotFoundException e) {
            // Fall back to the non-Gemini method names
            try {
                imsi0 = TelephonyInfo.getDeviceIdBySlot(context, "getSubscriberId", 0);
                imsi1 = TelephonyInfo.getDeviceIdBySlot(context, "getSubscriberId", 1);
            } catch (TelephonyInfo.GeminiMethodNotFoundException e1) {
            }
        }
        // On a one-SIM phone slot 0 wins unless it is null or empty. For example, imsi0 null and
        // imsi1 "A" gives "A". With more SIMs, index 0 maps to slot 0 and any other index maps to
        // slot 1.
        if (isSingleSimDevice) {
            imsi = StringUtils.isEmpty(imsi0)?imsi1:imsi0;
        } else {
            if(simSlotIndex == 0){
                imsi = imsi0;
            }else{
                imsi = imsi1;
            }
        }
        return imsi;
    }

    /**
     * Uses the same reflective lookup as getDeviceIdBySlot, but parses the result as an int and
     * reports true only for SIM_STATE_READY. A result that does not parse also ends up as
     * GeminiMethodNotFoundException, because the catch takes every Exception.
     */
    private static boolean getSIMStateBySlot(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        boolean isReady = false;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {

            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());

            Class<?>[] parameter = new Class<?>[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(telephonyManager, obParameter);

            if (ob_phone != null) {
                int simState = Integer.parseInt(ob_phone.toString());
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    isReady = true;
                }
            }
        } catch (Exception e) {
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }
        return isReady;
    }

    /**
     * Never returns null. A missing READ_PHONE_STATE permission, an API level below 22, or a null
     * or empty list from SubscriptionManager each yield a new empty list; only the pre-22 case is
     * logged.
     */
    public final List<SubscriptionInfo> getActiveMultiSimInfo(Context context) {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return new ArrayList<>();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptions = mSubscriptionManager.getActiveSubscriptionInfoList();
            return (subscriptions != null && !subscriptions.isEmpty()) ? subscriptions : new ArrayList<>(0);
        } else {
            Logger.e(TelephonyInfo.class, "Device is running on android version that does not support multi sim functionality!");
            return new ArrayList<>(0);
        }
    }

    /**
     * Stays "Unknown" when there is no valid default data subscription or no active info for it.
     * It also stays "Unknown" on any exception, such as a null carrier name failing on toString.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public String getDataActiveCarrier(Context context){
        String carrier = "Unknown";
        try {
            SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
            int id = getDefaultDataSubscriptionId(mSubscriptionManager);
            if(id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfo(id);
                if(info != null){
                    carrier = info.getCarrierName().toString();
                }
            }
        }catch (Exception e){

        }
        return carrier;
    }

    /**
     * From API 24 the public static is tried first, and an invalid ID falls through to the
     * reflective lookup of the hidden getDefaultDataSubId. Only the four listed reflection
     * exceptions are swallowed, so a null or non-Integer return fails on the cast and propagates.
     */
    int getDefaultDataSubscriptionId(SubscriptionManager subscriptionManager) {
        int subId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return subId;
            }
        }

        // Older releases expose the default data subscription through a hidden method
        try {
            Class<?> subscriptionClass = Class.forName(subscriptionManager.getClass().getName());
            Method getDefaultDataSubIdMethod = subscriptionClass.getMethod("getDefaultDataSubId");
            return (Integer) getDefaultDataSubIdMethod.invoke(subscriptionManager);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }

        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }


    /**
     * Returns an empty list below API 28, so the multi-SIM list and the IMSI lookup only run on 28
     * and above. An IMSI failure is ignored, and the subscription is still added without it.
     */
    public List<NetworkSubscription> getSubscriptions(Context context){
        List<NetworkSubscription> subscriptions = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            List<SubscriptionInfo> infos = getActiveMultiSimInfo(context);
            for(SubscriptionInfo info:infos){
                NetworkSubscription subscription = new NetworkSubscription(info);
                try{
                    subscription.setImsi(getImsi(context, subscription.getmSimSlotIndex()));
                }catch (Exception e){
                }
                subscriptions.add(subscription);
            }
        }
        return subscriptions;
    }

    /**
     * A checked exception whose message is the method name that could not be called.
     */
    private static class GeminiMethodNotFoundException extends Exception{

        private static final long serialVersionUID = -996812356902545308L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }
}
