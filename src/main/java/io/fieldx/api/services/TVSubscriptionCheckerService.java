/*
 * Ties the service's life to the suspended flag: updateService starts it while suspended and stops
 * it otherwise.
 */
package io.fieldx.api.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.device.SubscriptionManager2;

/**
 * Runs while the device is suspended, so the subscription is checked again whenever it is
 * (re)started.
 */
public class TVSubscriptionCheckerService extends Service {

    public static void updateService(Context context) {
        Intent intent = new Intent(context, TVSubscriptionCheckerService.class);
        if (SubscriptionManager2.isSuspended(context)) {
            // Each call sets the service to match the flag as it is now, so repeated calls settle
            // on the same state.
            context.startService(intent);
        } else {
            // Stopping a service that is not running does nothing, so this can be called whenever
            // the device is not suspended.
            context.stopService(intent);
        }
    }

    /**
     * The check runs on creation only, since the check itself calls updateService (a start of the
     * running service reaches onStartCommand, not here).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SubscriptionManager2.checkSubscription(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
