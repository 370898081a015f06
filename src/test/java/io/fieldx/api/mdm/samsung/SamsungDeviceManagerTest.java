/*
 * Exercises SamsungDeviceManager through ControllerRouter with the build manufacturer set to
 * samsung. It covers licence activation via a sync and the Knox licence-status broadcast, controls
 * written to Knox policy objects, fallback to the device owner, and saving and restoring a global
 * proxy. Activation lives in the knoxLicenseAccepted preference, which knoxActivated sets
 * directly. When the preference is present the router names Samsung as the active manager and
 * reports InstallType.SAMSUNG; without it the install type is ADMIN. Policy objects are created
 * afresh for many checks, so a passing check shows the state is held beyond a single instance.
 */
package io.fieldx.api.mdm.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.prefs.PreferencesUtility;
import core.logging.Logger;
import io.droid.admin.DeviceAdminRx;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.api.device.model.enums.InstallType;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.services.SyncScheduler;
import io.fieldx.lib.ControllerRouter;
import io.fieldx.lib.admin.AdminReceiver;
import server.FieldXServerStub;
import testutil.ServerStand;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class SamsungDeviceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application ctx;
    private DevicePolicyManager dpm;
    private ControllerRouter router;

    @Before
    public void setUp() {
        StaticState.reset();
        // Every case runs as a samsung-made device; StaticState.reset runs first so nothing from
        // an earlier case carries over.
        ShadowBuild.setManufacturer("samsung");
        ctx = RuntimeEnvironment.getApplication();
        dpm = ctx.getSystemService(DevicePolicyManager.class);
        router = ControllerRouter.getInstance(ctx);
    }

    /**
     * Marks the licence accepted straight in preferences, skipping the broadcast round trip that
     * the first case covers.
     */
    private void knoxActivated() {
        PreferencesUtility.putBoolean2(ctx, "knoxLicenseAccepted", true);
    }

    @Test
    public void licenceRefusalStoresNothingAndOwnSuccessBroadcastActivatesAndSyncs() throws Exception {
        // The server serves and stores its data under the temporary root; the finally block stops
        // it even when an assertion fails.
        FieldXServerStub server = ServerStand.start(ctx, tmp.getRoot());
        try {
            // An skl token and an active DeviceAdminRx admin are both needed before activation is
            // asked for, as the next case shows.
            GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_EnterpriseTokens", "{\"skl\":\"KLM-TEST\"}"));
            shadowOf(dpm).setActiveAdmin(new ComponentName(ctx, DeviceAdminRx.class));

            // The sync asks for the licence; the stand-in's refusal arrives as a broadcast.
            SyncScheduler.getInstance().executeAsync(ctx, "test");
            // The sync runs on a SyncScheduler thread, so it is joined before the main looper is
            // idled to deliver the refusal broadcast.
            joinSyncs();
            shadowOf(Looper.getMainLooper()).idle();
            // A refusal, logged with code 501, stores no licence preference, and the install type
            // stays ADMIN.
            assertFalse(PreferencesUtility.hasDefaultPref(ctx, "knoxLicenseAccepted"));
            assertTrue(FileUtils.readFileToString(Logger.getInstance().getLogFile(), StandardCharsets.UTF_8)
                    .contains("License couldn't be activated 501"));
            assertEquals(InstallType.ADMIN, router.getInstallType(ctx));

            // The broadcast is limited to this package and carries the status "success"; idling
            // the main looper delivers it.
            ctx.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS").setPackage(ctx.getPackageName())
                    .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "success"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(SamsungDeviceManager.getInstance().isActivated(ctx));
            assertEquals(InstallType.SAMSUNG, router.getInstallType(ctx));
            // Accepting the licence starts another sync, which is joined before checking that the
            // server stored the dev1 record.
            joinSyncs();
            assertTrue(new File(tmp.getRoot(), "devices/dev1.json").isFile());
        } finally {
            server.stop();
        }
    }

    /**
     * Joins every live thread whose class name begins with SyncScheduler's, which includes its
     * nested and anonymous thread classes, waiting up to 20 seconds each. Threads that have
     * already ended are not in the set and need no join.
     */
    private static void joinSyncs() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(SyncScheduler.class.getName())) {
                t.join(20000);
            }
        }
    }

    @Test
    public void activationIsNotAskedWithoutAdminOrTokenNorOnceAccepted() {
        SamsungDeviceManager knox = SamsungDeviceManager.getInstance();
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_EnterpriseTokens", "{\"skl\":\"KLM-TEST\"}"));
        // A token without an active admin is refused.
        assertFalse(knox.startLicenseActivation(ctx));
        GlobalConfigDao.getInstance().remove(ctx, new GlobalConfig("app_EnterpriseTokens", ""));
        shadowOf(dpm).setActiveAdmin(new ComponentName(ctx, DeviceAdminRx.class));
        // An admin without a token is refused too, and the audit log records "Tokens not loaded
        // yet".
        assertFalse(knox.startLicenseActivation(ctx));
        assertTrue(String.valueOf(PreferencesUtility.getPrefs(ctx, "audit_logs").getAll()).contains("Tokens not loaded yet"));
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_EnterpriseTokens", "{\"skl\":\"KLM-TEST\"}"));
        knoxActivated();
        // Both present but already accepted is refused as well, and none of the three attempts
        // sent a broadcast.
        assertFalse(knox.startLicenseActivation(ctx));
        assertTrue(shadowOf(ctx).getBroadcastIntents().isEmpty());
    }

    @Test
    public void knoxControlsAreSetOnThePolicies() {
        knoxActivated();
        RestrictionPolicy restrictions = new RestrictionPolicy();
        assertEquals("Samsung", router.getActiveManagerName(ctx));

        // Each control must both return true from applyControl and show up when the policy is read
        // back.
        assertTrue(router.applyControl(ctx, DeviceFeature.DISABLE_CAMERA, null));
        assertFalse(restrictions.isCameraEnabled(false));
        assertTrue(router.applyControl(ctx, DeviceFeature.ENABLE_CAMERA, null));
        assertTrue(restrictions.isCameraEnabled(false));
        assertTrue(router.applyControl(ctx, DeviceFeature.DISALLOW_USB_DEBUGGING, null));
        assertFalse(restrictions.isUsbDebuggingEnabled());
        assertTrue(router.applyControl(ctx, DeviceFeature.SMS_DISABLE, null));
        assertFalse(new PhoneRestrictionPolicy().isOutgoingSmsAllowed());
        assertTrue(router.applyControl(ctx, DeviceFeature.DISALLOW_HARD_RESET, null));
        assertFalse(restrictions.isFactoryResetAllowed());

        Map<String, Object> blacklist = new HashMap<>();
        // The package name is given as a list, as the notification blacklist control expects.
        blacklist.put("packageName", Arrays.asList("com.example.chat"));
        assertTrue(router.applyControl(ctx, DeviceFeature.NOTIFICATION_BLACK_LIST_ADD, blacklist));
        assertTrue(new ApplicationPolicy(ctx).getPackagesFromNotificationBlackList().contains("com.example.chat"));

        // The Wi-Fi results are not asserted; only the wifi_restriction preference is, present
        // while Wi-Fi is disallowed and removed once it is allowed.
        router.applyControl(ctx, DeviceFeature.WIFI_DISALLOW, null);
        assertTrue(PreferencesUtility.hasDefaultPref(ctx, "wifi_restriction"));
        router.applyControl(ctx, DeviceFeature.WIFI_ALLOW, null);
        assertFalse(PreferencesUtility.hasDefaultPref(ctx, "wifi_restriction"));
    }

    @Test
    public void unhandledOrFailingControlGoesToDeviceOwnerElseRefused() {
        knoxActivated();
        Map<String, Object> app = new HashMap<>();
        app.put("packageName", "com.example.game");
        Map<String, Object> badKiosk = new HashMap<>();
        badKiosk.put("kiosk", "not a KioskSetting");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(ctx.getPackageManager()).installPackage(game);

        // With Knox active but no device owner, hiding an app and a kiosk value that is not a
        // KioskSetting are both refused.
        assertFalse(router.applyControl(ctx, DeviceFeature.APP_HIDE, app));
        assertFalse(router.applyControl(ctx, DeviceFeature.KIOSK_ENABLE, badKiosk));

        shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        // Once AdminReceiver owns the device, the same calls succeed, so the router hands what the
        // Samsung path leaves unhandled or fails on to the device owner.
        assertTrue(router.applyControl(ctx, DeviceFeature.APP_HIDE, app));
        assertTrue(dpm.isApplicationHidden(new ComponentName(ctx, AdminReceiver.class), "com.example.game"));
        // The device-owner path accepts even the malformed kiosk value.
        assertTrue(router.applyControl(ctx, DeviceFeature.KIOSK_ENABLE, badKiosk));
    }

    @Test
    public void globalProxyIsSavedSetAndPutBack() {
        knoxActivated();
        ProxyProperties old = new ProxyProperties();
        old.setHostname("old.proxy");
        old.setPortNumber(3128);
        new GlobalProxy().setGlobalProxy(old);
        Map<String, Object> params = new HashMap<>();
        params.put("proxyAddress", "new.proxy");
        params.put("proxyUsername", "user");
        params.put("proxyPassword", "secret");
        params.put("allowedProxySites", "intranet.example");

        // An address without a port is refused, and the proxy set before is left untouched.
        assertFalse(router.applyControl(ctx, DeviceFeature.ALLOW_GLOBAL_PROXY, params));
        assertEquals("old.proxy", new GlobalProxy().getGlobalProxy().getHostname());
        // "host:port" is split into the hostname new.proxy and the port 8080.
        params.put("proxyAddress", "new.proxy:8080");
        assertTrue(router.applyControl(ctx, DeviceFeature.ALLOW_GLOBAL_PROXY, params));
        assertEquals("new.proxy", new GlobalProxy().getGlobalProxy().getHostname());
        assertEquals(8080, new GlobalProxy().getGlobalProxy().getPortNumber());

        // Disabling restores the proxy saved when the new one was set: old.proxy on 3128.
        assertTrue(router.applyControl(ctx, DeviceFeature.DISABLE_GLOBAL_PROXY, null));
        assertEquals("old.proxy", new GlobalProxy().getGlobalProxy().getHostname());
        assertEquals(3128, new GlobalProxy().getGlobalProxy().getPortNumber());

        // no proxy before: disabling clears the one set
        new GlobalProxy().setGlobalProxy(new ProxyProperties());
        // An empty ProxyProperties is saved as the prior state, so disabling afterwards leaves no
        // proxy at all.
        assertTrue(router.applyControl(ctx, DeviceFeature.ALLOW_GLOBAL_PROXY, params));
        assertTrue(router.applyControl(ctx, DeviceFeature.DISABLE_GLOBAL_PROXY, null));
        assertNull(new GlobalProxy().getGlobalProxy());
    }
}
