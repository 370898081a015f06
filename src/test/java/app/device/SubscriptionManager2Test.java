/*
 * Exercises SubscriptionManager2 against an expiry time kept in global config as a millisecond
 * epoch string. Each checkSubscription compares that time with now and may post notification 639,
 * suspend or hide launcher apps through the device-owner admin, or start a TV checker service.
 * forceSuspend and forceUnsuspend override the check. The tests read the effects back through the
 * notification manager, DevicePolicyManager and isSuspended.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.api.services.TVSubscriptionCheckerService;
import io.fieldx.api.ui.AppDialog;
import io.fieldx.lib.FieldXLibrary;
import testutil.DeviceOwnerShadow;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManager2Test {

    /**
     * Milliseconds, to match the System.currentTimeMillis offsets written by expiresIn.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private NotificationManager nm;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
        dpm = app.getSystemService(DevicePolicyManager.class);
        nm = app.getSystemService(NotificationManager.class);
        // The returned admin component is the one later used to query suspension and hidden state.
        admin = DeviceOwnerShadow.makeOwner(app);
        // The five launcher apps cover each outcome: the game gets suspended, music is
        // whitelisted, settings and deskclock are kept, and the store app gets hidden.
        for (String pkg : new String[]{"com.example.game", "com.example.music", "com.android.settings",
                "com.android.deskclock", "com.android.vending"}) {
            DeviceOwnerShadow.installLauncherApp(app, pkg, pkg);
        }
        config("app_SubscriptionWhitelistedApps", "com.example.music");
    }

    private void config(String key, String value) {
        GlobalConfigDao.getInstance().upsert(app, new GlobalConfig(key, value));
    }

    private void expiresIn(long millis) {
        // Stored as an absolute time, so a negative offset writes an expiry that has already
        // passed.
        config("app_SubscriptionExpiryDate", String.valueOf(System.currentTimeMillis() + millis));
    }

    private String notice() {
        // 639 is the id the subscription notices are posted under; null means nothing is showing.
        Notification n = shadowOf(nm).getNotification(639);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean suspended(String pkg) throws Exception {
        return dpm.isPackageSuspended(admin, pkg);
    }

    @Test
    public void noOrNonNumericExpiryDateShowsAndChangesNothing() throws Exception {
        // Runs once with no expiry key and once with a value that is not a number; neither run may
        // post, suspend or mark the device suspended.
        SubscriptionManager2.checkSubscription(app);
        config("app_SubscriptionExpiryDate", "2020-01-01");
        SubscriptionManager2.checkSubscription(app);
        assertNull(notice());
        assertFalse(suspended("com.example.game"));
        assertFalse(SubscriptionManager2.isSuspended(app));
    }

    @Test
    public void twoDaysAwayRemindsOnce() {
        // 2 days 12 hours ahead is rendered as "in 2 days" in the configured reminder format.
        expiresIn(2 * DAY + 12 * HOUR);
        SubscriptionManager2.checkSubscription(app);
        String format = FieldXLibrary.getConfigString(app, "app_SubscriptionReminderMessageFormat");
        assertEquals(String.format(format, "in 2 days"), notice());

        // Cancelling and checking again shows the reminder is remembered as sent and is not posted
        // a second time.
        nm.cancel(639);
        SubscriptionManager2.checkSubscription(app);
        assertNull(notice());
    }

    @Test
    public void expiringTodayRemindsOnEveryCheck() {
        // Within the same day the reminder is repeated on every check, unlike the multi-day one.
        expiresIn(HOUR);
        SubscriptionManager2.checkSubscription(app);
        assertTrue(notice().contains("today at "));

        nm.cancel(639);
        SubscriptionManager2.checkSubscription(app);
        assertTrue(notice().contains("today at "));
    }

    @Test
    public void expiredSuspendsLauncherAppsUntilDateMovesAhead() throws Exception {
        expiresIn(-HOUR);
        SubscriptionManager2.checkSubscription(app);

        // The expired notice is the configured format used as is, with nothing filled in.
        assertEquals(FieldXLibrary.getConfigString(app, "app_SubscriptionExpiredMessageFormat"), notice());
        assertTrue(suspended("com.example.game"));
        // The app itself, settings, deskclock and the whitelisted music app must stay unsuspended.
        for (String kept : new String[]{app.getPackageName(), "com.android.settings",
                "com.android.deskclock", "com.example.music"}) {
            assertFalse(kept, suspended(kept));
        }
        // The store app is hidden rather than suspended, and it is unhidden again on renewal.
        assertTrue(dpm.isApplicationHidden(admin, "com.android.vending"));
        assertTrue(SubscriptionManager2.isSuspended(app));

        // Moving the expiry 30 days ahead is enough for the next check to lift every suspension
        // and unhide the store.
        expiresIn(30 * DAY);
        SubscriptionManager2.checkSubscription(app);
        assertFalse(suspended("com.example.game"));
        assertFalse(dpm.isApplicationHidden(admin, "com.android.vending"));
        assertFalse(SubscriptionManager2.isSuspended(app));
    }

    @Test
    public void forceSuspendHoldsThroughChecksUntilForceUnsuspend() throws Exception {
        expiresIn(30 * DAY);
        // The expiry is 30 days ahead, yet the forced state survives the check; only
        // forceUnsuspend lifts it.
        SubscriptionManager2.forceSuspend(app);
        SubscriptionManager2.checkSubscription(app);
        assertTrue(suspended("com.example.game"));
        assertTrue(SubscriptionManager2.isSuspended(app));

        SubscriptionManager2.forceUnsuspend(app);
        assertFalse(suspended("com.example.game"));
        assertFalse(SubscriptionManager2.isSuspended(app));
    }

    @Test
    public void tappingNoticeOpensAppDialogWithMessage() throws Exception {
        // a reminder first: the expired notice that replaces it opens with its own text
        expiresIn(2 * DAY + 12 * HOUR);
        SubscriptionManager2.checkSubscription(app);
        expiresIn(-HOUR);
        SubscriptionManager2.checkSubscription(app);
        // Sends the content intent as a tap would, which must start the AppDialog activity.
        shadowOf(nm).getNotification(639).contentIntent.send();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppDialog.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(AppDialog.class, started).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must equal the text of the notice currently posted.
        assertEquals(notice(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Subscription Expiry Notice", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void tvBoxRunsCheckerServiceWhileSuspended() {
        // The leanback feature marks the device as a TV box, which makes an expired check also
        // start TVSubscriptionCheckerService.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        expiresIn(-HOUR);
        SubscriptionManager2.checkSubscription(app);
        assertTrue(SubscriptionManager2.isSuspended(app));
        assertEquals(TVSubscriptionCheckerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Renewed: the started service's own check lifts the suspension and stops it.
        expiresIn(30 * DAY);
        // Creating the service runs its own subscription check.
        Robolectric.buildService(TVSubscriptionCheckerService.class).create();
        assertFalse(SubscriptionManager2.isSuspended(app));
        assertEquals(TVSubscriptionCheckerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
