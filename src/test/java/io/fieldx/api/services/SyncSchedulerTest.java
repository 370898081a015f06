package io.fieldx.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.prefs.PreferencesUtility;
import app.remote.actions.CommandRunner;
import app.restrictions.RestrictionApplier;
import io.fieldx.api.device.dao.AppDownloadsDao;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import server.FieldXServerStub;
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
        server = FieldXServerStub.start(0, tmp.getRoot());
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_ServerUrl", "http://127.0.0.1:" + server.getPort() + "/"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        write("restrictions.json", "[{\"restrictions\":[{\"type\":\"OrganizationName\",\"value\":\"Acme\"}]}]");
        write("apps.json", "[{\"packageName\":\"com.example.tiny\",\"versionCode\":2,\"downloadUrl\":\"http://127.0.0.1:1/x.apk\"}]");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tiny";
        installed.versionCode = 1;
        shadowOf(ctx.getPackageManager()).installPackage(installed);
        // a subscription ending in 36 hours: the check stores the "tomorrow" reminder bucket (1)
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig("app_SubscriptionExpiryDate", "" + (System.currentTimeMillis() + 36 * 3600_000L)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void syncAndWait() throws InterruptedException {
        SyncScheduler.getInstance().executeAsync(ctx, "test");
        // the subscription check is the sync's last step
        long deadline = System.currentTimeMillis() + 20_000;
        while (PreferencesUtility.getLong2(ctx, "com.gz.gg.sub", 0) != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, PreferencesUtility.getLong2(ctx, "com.gz.gg.sub", 0));
    }

    @Test
    public void syncSendsDeviceRecordThenRefreshesRestrictionsAppUpdatesAndSubscription() throws Exception {
        syncAndWait();

        String record = new String(Files.readAllBytes(new File(tmp.getRoot(), "devices/dev1.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("\"deviceId\":\"dev1\""));
        assertTrue(new Gson().toJson(RestrictionApplier.loadRestrictions(ctx)).contains("Acme"));
        assertEquals("com.example.tiny", AppDownloadsDao.getAll(ctx).iterator().next().getPackageName());
    }

    @Test
    public void blockedDeviceSendsAndFetchesNothing() throws Exception {
        CommandRunner.execute(ctx, "-a block", true);
        syncAndWait();

        assertFalse(new File(tmp.getRoot(), "devices").exists());
        assertTrue(RestrictionApplier.loadRestrictions(ctx).isEmpty());
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
    }

    @Test
    public void unreachableServerKeepsTheCachedRestrictionsAndTheSyncGoesOn() throws Exception {
        syncAndWait();
        server.stop();
        PreferencesUtility.remove2(ctx, "com.gz.gg.sub");

        syncAndWait();
        assertTrue(new Gson().toJson(RestrictionApplier.loadRestrictions(ctx)).contains("Acme"));
    }
}
