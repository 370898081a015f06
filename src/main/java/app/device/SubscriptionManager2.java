/*
 * Tracks a configured subscription expiry time and moves the device between its normal and
 * suspended states. checkSubscription is the entry point: it reads the expiry, shows reminders
 * during the last five days, and on expiry suspends launchable apps, or on TV boxes resets the
 * setup flags through shell commands. Suspension state lives in preferences: deviceSuspended holds
 * the suspended package list and deviceSuspendedTime the moment of suspension. forceSuspended
 * marks a manual suspension that checkSubscription will not lift. unsuspendApps reads back the
 * stored list, so it relies on suspendApps having written it.
 */
package app.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import app.installer.util.NotificationHelper;
import app.installer.util.PermissionUtils;
import core.logging.Logger;
import app.prefs.PreferencesUtility;
import app.remote.actions.CommandRequest;
import app.remote.actions.CommandShell;

import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.services.TVSubscriptionCheckerService;
import io.fieldx.api.ui.AppDialog;
import io.fieldx.lib.ControllerRouter;
import io.fieldx.lib.FieldXLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SubscriptionManager2 {
    public static void checkSubscription(Context context) {
        // Before the user is unlocked, the check returns without touching notifications or
        // suspension state.
        if (!PermissionUtils.isUserUnlocked(context)) {
            Logger.info(SubscriptionManager2.class, "We cannot do anything because user is locked.");
            return;
        }

        // This holds the last reminder day bucket that was notified. The default of 0 does not
        // block a day-0 reminder, because day 0 always notifies below.
        long preDays = PreferencesUtility.getLong2(context,"com.gz.gg.sub",0);
        long expiryDate = getExpiryTime(context);
        String reminderMsg = FieldXLibrary.getConfigString(context, "app_SubscriptionReminderMessageFormat");
        // A value of -1 from getExpiryTime means the expiry config is missing or not numeric.
        if (expiryDate == -1) {
            Logger.debug(SubscriptionManager2.class, "No subscription related details.");
            return;
        }
        try {
            long timeDiff = expiryDate - System.currentTimeMillis();
            // On expiry, a persistent notice is shown and apps are suspended. Both the reminder
            // bucket and the forced flag are cleared, so after a renewal the branch below can lift
            // the suspension.
            if (timeDiff < 0) {
                String expiredMsg = FieldXLibrary.getConfigString(context, "app_SubscriptionExpiredMessageFormat");
                showExpiryNotice(context, expiredMsg, true);
                suspendApps(context);
                PreferencesUtility.remove2(context, "com.gz.gg.sub");
                PreferencesUtility.remove2(context, "forceSuspended");
                return;
            }

            // While the subscription is still valid, a stored suspension that was not forced is
            // lifted on every check.
            if(!PreferencesUtility.hasDefaultPref(context,"forceSuspended")
                &&PreferencesUtility.hasDefaultPref(context,"deviceSuspended")){
                unsuspendApps(context);
            }

            long daysLeft = -1;
            // Sorts the remaining time into whole days 0 to 4. For example, 30 hours is
            // 108,000,000 ms, which is above 86,400,000 and below 172,800,000, so daysLeft is 1.
            // Five days or more, or a value exactly on a day boundary, matches no bucket.
            for (int i = 0; i < 5; i++) {
                if (timeDiff > i * 24 * 60 * 60 * 1000 && timeDiff < (i + 1) * 24 * 60 * 60 * 1000) {
                    daysLeft = i;
                    break;
                }
            }
            // Outside the reminder window, any earlier reminder notification is cancelled and the
            // stored bucket is cleared.
            if(daysLeft==-1){
                NotificationHelper.cancelNotification(context,639);
                PreferencesUtility.remove2(context, "com.gz.gg.sub");
                return;
            }
            String remString;
            if (daysLeft > 1) {
                remString = String.format(reminderMsg, "in " + daysLeft + " days");
            } else if (daysLeft == 1) {
                remString = String.format(reminderMsg, "tomorrow");
            } else {
                // On the last day the message gives the expiry clock time, e.g. "today at 17:30".
                remString = String.format(reminderMsg, "today at " + new DateTime(expiryDate).toString("HH:mm"));
            }
            // Each bucket is notified once, when it is first entered. On day 0 the notice is
            // refreshed on every check.
            if (daysLeft != preDays || daysLeft == 0) {
                showExpiryNotice(context, remString, false);
                PreferencesUtility.putLong2(context, "com.gz.gg.sub", daysLeft);
            }
        } catch (Exception ex) {
            Logger.exception(SubscriptionManager2.class, "Exception ", ex);
        }


    }

    /**
     * The flag is set before suspending, so checkSubscription's lift branch skips this device
     * until forceUnsuspend clears it.
     */
    public static void forceSuspend(Context context){
        PreferencesUtility.putBoolean2(context,"forceSuspended",true);
        suspendApps(context);
    }

    public static void forceUnsuspend(Context context){
        PreferencesUtility.remove2(context,"forceSuspended");
        unsuspendApps(context);
    }

    public static long getExpiryTime(Context context) {
        String expDate = FieldXLibrary.getConfigString(context, "app_SubscriptionExpiryDate");
        // isNumeric accepts only digits, so negative or signed values also give -1. The number is
        // compared against System.currentTimeMillis, so it is taken as epoch milliseconds.
        if(StringUtils.isEmpty(expDate)||!StringUtils.isNumeric(expDate)){
            return -1;
        }
        return Long.parseLong(expDate);
    }


    private static void showExpiryNotice(Context context, String msg, boolean persistent) {
        Logger.info(SubscriptionManager2.class, "Subscription: " + msg);
        Intent intent = new Intent(context, AppDialog.class);
        intent.setAction("io.fieldx.lib.message");
        intent.setType("text/plain");
        intent.putExtra("title", "Subscription Expiry Notice");

        String text = msg;
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Tapping the notification opens AppDialog with the message. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing pending intent, and reusing id 639 replaces the earlier
        // notice.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.showNotification(context, 639, "Subscription Expiry Notice", msg, pIntent, persistent);
    }

    public static boolean isSuspended(Context context){
        long time = getSuspendedTime(context);
        // getSuspendedTime defaults to -1, so only a stored suspension time or the forced flag
        // counts as suspended.
        return time > 0 || PreferencesUtility.getBoolean2(context,"forceSuspended",false);
    }

    public static long getSuspendedTime(Context context){
        return PreferencesUtility.getLong2(context, "deviceSuspendedTime",-1);
    }

    private static void suspendApps(Context context) {
        if (PermissionUtils.isAndroidTv(context)) {
            Logger.info(SubscriptionManager2.class, "Suspending AndroidTV Box");
            suspendAndroidTv(context);
            return;
        }
        // Factory reset is disabled before any app is suspended.
        ControllerRouter.getInstance(context).applyControl(context,DeviceFeature.DISABLE_FACTORY_RESET, null);
        Intent launchi = new Intent(Intent.ACTION_MAIN);
        launchi.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(launchi, PackageManager.GET_META_DATA);

        Intent leanbaki = new Intent(Intent.ACTION_MAIN);
        leanbaki.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> leanbali = context.getPackageManager().queryIntentActivities(leanbaki, PackageManager.GET_META_DATA);

        // Packages from both the normal and the leanback launcher queries are merged into one
        // list.
        if (leanbali != null) {
            ril.addAll(leanbali);
        }

        List<String> pn = new ArrayList<>();
        for (ResolveInfo ri : ril) {
            pn.add(ri.activityInfo.packageName);
        }
        Log.i("DeviceSuspended", pn.toString());
        // This app, settings and the clock stay usable, and the comma-separated config whitelist
        // is removed too. removeAll drops every occurrence of a name, so duplicates from both
        // queries go as well. If reading or splitting the whitelist fails, the error is logged and
        // suspension continues without it.
        List<String> exception = Arrays.asList(context.getPackageName(),
                "com.android.settings",
                "com.android.deskclock");
        pn.removeAll(exception);
        try {
            String wlisted = GlobalConfigDao.getInstance().getUserStringValue(context, "app_SubscriptionWhitelistedApps");
            List<String> wl = Arrays.asList(StringUtils.split(wlisted,","));
            pn.removeAll(wl);
        }catch (Exception ex){
            Logger.logException(SubscriptionManager2.class,ex);
        }
        String splittedNames = StringUtils.join(pn,",");
        Map<String, Object> appPrams = new HashMap<>();
        appPrams.put("packageName", splittedNames);
        // The same map is reused: after the suspend call, its packageName is overwritten so that
        // com.android.vending is hidden instead.
        ControllerRouter.getInstance(context).applyControl(context,DeviceFeature.APP_SUSPEND, appPrams);
        appPrams.put("packageName", "com.android.vending");
        ControllerRouter.getInstance(context).applyControl(context,DeviceFeature.APP_HIDE, appPrams);
        // isSuspended and unsuspendApps later read the list and time stored here.
        PreferencesUtility.putString2(context, "deviceSuspended", splittedNames);
        PreferencesUtility.putLong2(context, "deviceSuspendedTime",System.currentTimeMillis());

    }

    private static void suspendAndroidTv(Context context) {

        try {
            // The TV box is suspended by setting both setup-complete flags to 0. Shell failures
            // are only printed.
            CommandShell.execute(new CommandRequest(
                    "settings put secure tv_user_setup_complete 0"));
            CommandShell.execute(new CommandRequest(
                    "settings put secure user_setup_complete 0"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // No package list applies here, so a fixed string is stored in its place and the time is
        // recorded. The TV checker service is then updated.
        PreferencesUtility.putString2(context, "deviceSuspended", "com.android.blah");
        PreferencesUtility.putLong2(context, "deviceSuspendedTime",System.currentTimeMillis());
        TVSubscriptionCheckerService.updateService(context);

    }

    private static void unsuspendApps(Context context) {
        if (PermissionUtils.isAndroidTv(context)) {
            Logger.info(SubscriptionManager2.class, "Unsuspending AndroidTV Box");
            unsuspendAndroidTv(context);
            return;
        }
        // The packages suspended earlier are read back, or an empty string if none was stored.
        String splittedNames = PreferencesUtility.getString2(context, "deviceSuspended", "");

        Intent launchi = new Intent(Intent.ACTION_MAIN);
        launchi.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(launchi, PackageManager.GET_META_DATA);

        Intent leanbaki = new Intent(Intent.ACTION_MAIN);
        leanbaki.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> leanbali = context.getPackageManager().queryIntentActivities(leanbaki, PackageManager.GET_META_DATA);
        if (leanbali != null) {
            ril.addAll(leanbali);
        }
        List<String> pn = new ArrayList<>();
        for (ResolveInfo ri : ril) {
            pn.add(ri.activityInfo.packageName);
        }
        List<String> exception = Arrays.asList(context.getPackageName(),
                "com.android.settings");
        // The unsuspend list joins current launcher apps, this app, settings and the stored list.
        // Apps installed after suspension, or no longer in a launcher, are therefore still
        // covered, and the joined string may contain duplicates.
        pn.addAll(exception);
        pn.addAll(Arrays.asList(StringUtils.split(splittedNames, ",")));
        String allNames = StringUtils.join(pn,",");
        Map<String, Object> appPrams = new HashMap<>();
        appPrams.put("packageName", allNames);
        ControllerRouter.getInstance(context).applyControl(context,DeviceFeature.APP_UNSUSPEND, appPrams);
        appPrams.put("packageName", "com.android.vending");
        ControllerRouter.getInstance(context).applyControl(context,DeviceFeature.APP_UNHIDE, appPrams);
        // Clearing both keys makes isSuspended false unless forceSuspended is set.
        PreferencesUtility.remove2(context, "deviceSuspended");
        PreferencesUtility.remove2(context, "deviceSuspendedTime");
    }

    private static void unsuspendAndroidTv(Context context) {
        try {
            // Restores both setup-complete flags to 1 and clears the same keys as the non-TV path.
            CommandShell.execute(new CommandRequest(
                    "settings put secure tv_user_setup_complete 1"));
            CommandShell.execute(new CommandRequest(
                    "settings put secure user_setup_complete 1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        PreferencesUtility.remove2(context, "deviceSuspended");
        PreferencesUtility.remove2(context, "deviceSuspendedTime");
        TVSubscriptionCheckerService.updateService(context);
    }

}
