/*
 * Runs a full SyncScheduler sync against the server from ServerStand and checks its effects. These
 * are the uploaded device record, the restrictions loaded by RestrictionApplier, an app update
 * queued in AppDownloadsDao, and the subscription reminder stored in preferences. setUp seeds
 * restrictions.json, plus apps.json offering version 2 of a package installed at version 1, and a
 * subscription expiry 36 hours ahead. That last value gives syncAndWait its completion signal.
 */
package io.fieldx.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerStand.await;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

import app.prefs.PreferencesUtility;
import app.remote.actions.CommandRunner;
import app.restrictions.RestrictionApplier;
import io.fieldx.api.device.dao.AppDownloadsDao;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import server.FieldXServerStub;
import testutil.ServerStand;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class SyncSchedulerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private FieldXServerStub server;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        server = ServerStand.start(ctx, tmp.getRoot());
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "restrictions.json"),
                "[{\"restrictions\":[{\"type\":\"OrganizationName\",\"value\":\"Acme\"}]}]", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(tmp.getRoot(), "apps.json"),
                "[{\"packageName\":\"com.example.tiny\",\"versionCode\":2,\"downloadUrl\":\"http://127.0.0.1:1/x.apk\"}]", StandardCharsets.UTF_8);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tiny";
        installed.versionCode = 1;
        // Installed at versionCode 1, so the served versionCode 2 counts as an update and lands in
        // AppDownloadsDao.
        shadowOf(ctx.getPackageManager()).installPackage(installed);
        // ends in 36 hours: the subscription check stores the "tomorrow" reminder bucket (1)
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_SubscriptionExpiryDate", "" + (System.currentTimeMillis() + 36 * 3600_000L)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void syncAndWait() throws InterruptedException {
        // The com.gz.gg.sub preference must not already be 1, otherwise await returns at once; the
        // third case removes it before syncing again.
        SyncScheduler.getInstance().executeAsync(ctx, "test");
        // the subscription check is the sync's last step
        await(() -> PreferencesUtility.getLong2(ctx, "com.gz.gg.sub", 0) == 1);
    }

    private String restrictions() {
        return new Gson().toJson(RestrictionApplier.loadRestrictions(ctx));
    }

    @Test
    public void syncSendsDeviceRecordThenRefreshesRestrictionsAppUpdatesAndSubscription() throws Exception {
        ShadowBuild.setModel("FX-100");
        // The permission plus a connected Wi-Fi network as the active one make the record carry
        // the networkType WIFI_WIFIMAX.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        syncAndWait();

        String record = ServerStand.read(new File(tmp.getRoot(), "devices/dev1.json"));
        assertTrue(record.contains("\"deviceId\":\"dev1\""));
        assertTrue(record.contains("\"model\":\"FX-100\""));
        assertTrue(record.contains("\"networkType\":\"WIFI_WIFIMAX\""));
        assertTrue(restrictions().contains("Acme"));
        assertEquals("com.example.tiny", AppDownloadsDao.getAll(ctx).iterator().next().getPackageName());
    }

    @Test
    public void blockedDeviceSendsAndFetchesNothing() throws Exception {
        // A blocked device still reaches the sync's final step, but it sends no record and fetches
        // neither restrictions nor app updates.
        CommandRunner.execute(ctx, "-a block", true);
        syncAndWait();

        assertFalse(new File(tmp.getRoot(), "devices").exists());
        assertEquals("[]", restrictions());
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
    }

    @Test
    public void unreachableServerKeepsTheCachedRestrictionsAndTheSyncGoesOn() throws Exception {
        syncAndWait();
        // With the server stopped, the second sync cannot fetch anything, yet it still reaches its
        // last step and the restrictions from the first sync remain.
        server.stop();
        PreferencesUtility.remove2(ctx, "com.gz.gg.sub");

        syncAndWait();
        assertTrue(restrictions().contains("Acme"));
    }
}
