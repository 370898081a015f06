/*
 * Each executeAsync call starts a fresh thread that builds and sends the device record, then runs
 * the Knox licence step, the restriction refresh, the update check and the subscription check, in
 * that order. Calls are neither queued nor merged, so two triggers close together run two syncs at
 * the same time.
 */
package io.fieldx.api.services;

import android.content.Context;

import app.device.DeviceInfo;
import app.device.DeviceInfoUtils;
import app.device.DeviceNetworkCollector;
import app.device.SubscriptionManager2;
import app.device.sync.DeviceSync;
import app.restrictions.RestrictionApplier;
import app.updater.AppUpdater;

import core.logging.Logger;

import io.fieldx.api.device.model.FieldXDevice;
import io.fieldx.api.mdm.samsung.SamsungDeviceManager;

/**
 * Runs a sync with the management server: device record, restrictions, app updates, then the
 * subscription check. On a Knox device it also asks for the licence until it is accepted.
 */
public class SyncScheduler {

    private static final SyncScheduler INSTANCE = new SyncScheduler();

    public static SyncScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * Runs one sync on its own thread.
     */
    public void executeAsync(final Context context, final String source) {
        new Thread() {
            @Override
            public void run() {
                Logger.info(SyncScheduler.class, "Sync started by " + source);
                // One try covers every step, so an exception skips all later steps; e.g. a failed
                // send means restrictions are not refreshed on that run.
                try {
                    FieldXDevice device = DeviceInfo.createDevice(context);
                    device.setHardwareInfo(DeviceInfoUtils.getHardwareInfo(context));
                    device.setNetworkInfo(new DeviceNetworkCollector(context).getDeviceNetworkInfo(context));
                    DeviceSync.sendDevice(context, device);
                    // Runs on every sync of a Knox device, before restrictions are refreshed.
                    if (SamsungDeviceManager.isSamsungKnoxDevice(context)) {
                        SamsungDeviceManager.getInstance().startLicenseActivation(context);
                    }
                    RestrictionApplier.refreshRestrictions(context);
                    AppUpdater.getInstance(context).runUpdateCheck(false);
                    SubscriptionManager2.checkSubscription(context);
                } catch (Exception e) {
                    Logger.exception(SyncScheduler.class, e);
                }
            }
        }.start();
    }
}
