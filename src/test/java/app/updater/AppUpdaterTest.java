/*
 * Tests AppUpdater's update check, the install and install-local commands, and the
 * active-downloads and clear-downloads commands against a local server. setUp reports ample free
 * space, makes the app device owner, serves tiny.apk and installs com.example.tiny at version 1,
 * signed "aa01". serveApps publishes apps.json offering version 2 with a given MD5. The check
 * downloads to the library's APK folder, compares the MD5 and the signature with the installed
 * package, opens an install session and audits the outcome. Queued downloads live in
 * AppDownloadsDao, and results from the background are awaited through audit text or shell.log.
 */
package app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ServerStand.await;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;

import app.prefs.PreferencesUtility;
import app.remote.actions.CommandRunner;
import io.fieldx.api.device.dao.AppDownloadsDao;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.api.services.AllInOneReceiver;
import io.fieldx.lib.FieldXLibrary;
import io.fieldx.lib.admin.AdminReceiver;
import server.FieldXServerStub;
import testutil.ServerStand;
import testutil.StaticState;

/**
 * The app updater against the server stand-in, downloading through the Fetch stand-in. Robolectric
 * cannot read certificates out of an APK file (v1 needs the native zip, v2 libcore's buffers), so
 * each test registers what PackageManager.getPackageArchiveInfo answers for the download path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private static final String PKG = "com.example.tiny";
    /**
     * The bytes are plain text because the package manager's answer for the download is registered
     * separately; they only need to match APK_MD5.
     */
    private static final byte[] APK = "tiny apk v2".getBytes(StandardCharsets.UTF_8);
    /**
     * The tests pass this value as the correct checksum of APK, so the success paths depend on it
     * matching those bytes.
     */
    private static final String APK_MD5 = "b6102fe6fe6e8cc8f0c11f211864e1af";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private FieldXServerStub server;
    private File data;
    private String url;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000); // 2 GB free
        data = tmp.newFolder("server");
        server = ServerStand.start(ctx, data);
        url = "http://127.0.0.1:" + server.getPort() + "/files/tiny.apk";
        shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        FileUtils.writeByteArrayToFile(new File(data, "files/tiny.apk"), APK);
        // The installed version 1, signed "aa01", is what the offered version 2 is checked
        // against, both for being newer and for having the same signature.
        shadowOf(ctx.getPackageManager()).installPackage(packageInfo(PKG, 1, "aa01"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void config(String key, String value) {
        // Global config entries set the network type, the free-space minimum and the approved-apps
        // list for the updater.
        GlobalConfigDao.getInstance().upsert(ctx, new GlobalConfig(key, value));
    }

    private static PackageInfo packageInfo(String packageName, int versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[]{new Signature(signature)};
        return info;
    }

    /** What the package manager reads from the downloaded APK. */
    private void downloadedApkSignedWith(String signature) {
        // The archive info is registered at the exact path the updater downloads to, always as
        // version 2; only the signature changes between tests.
        shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(downloaded().getAbsolutePath(), packageInfo(PKG, 2, signature));
    }

    private void serveApps(String md5) throws Exception {
        // This single entry offers version 2, newer than the installed 1, with its URL and the MD5
        // the check must compare.
        FileUtils.writeStringToFile(new File(data, "apps.json"), "[{\"packageName\":\"" + PKG + "\",\"name\":\"Tiny\",\"versionCode\":2,"
                + "\"versionName\":\"2.0\",\"downloadUrl\":\"" + url + "\",\"md5\":\"" + md5 + "\"}]", StandardCharsets.UTF_8);
    }

    private String audits() {
        return PreferencesUtility.getPrefs(ctx, "audit_logs").getAll().values().toString();
    }

    private String shellLog() {
        return ServerStand.read(new File(data, "shell.log"));
    }

    private int installSessions() {
        return ctx.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    private File downloaded() {
        // The download path is the library's APK folder plus the package name and ".apk"; tests
        // check that it is deleted after an install or a failed check.
        return new File(FieldXLibrary.getFieldXAPKDownloadDir(ctx), PKG + ".apk");
    }

    @Test
    public void updateCheckDownloadsVerifiesAndInstallsTheNewerVersion() throws Exception {
        serveApps(APK_MD5);
        downloadedApkSignedWith("aa01");

        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        // The audit line names the version name and code taken from apps.json, here "2.0" and 2.
        await(() -> audits().contains("Tiny | com.example.tiny is Updated. Current version: 2.0 (2)"));

        assertEquals(1, installSessions());
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
        // After the install the queue entry is gone and the downloaded file has been deleted.
        assertFalse(downloaded().exists());
    }

    @Test
    public void wrongMd5OrForeignSignatureDeletesTheDownloadAndDoesNotInstall() throws Exception {
        // This sum differs from APK_MD5, so the MD5 check fails and the file is removed before any
        // signature check.
        serveApps("0123456789abcdef0123456789abcdef");
        downloadedApkSignedWith("aa01");
        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        await(() -> audits().contains("MD5 mismatched for downloaded file. Retry after 2h. App: com.example.tiny"));
        assertFalse(downloaded().exists());

        serveApps(APK_MD5);
        // Now the sum matches but "bb02" differs from the installed "aa01", so the signature check
        // rejects the download.
        downloadedApkSignedWith("bb02");
        AppUpdater.getInstance(ctx).runUpdateCheck(true);
        await(() -> audits().contains("Signatures mismatch . Retry after 2h. App: com.example.tiny"));
        assertFalse(downloaded().exists());
        // Neither failure opened an install session or left anything queued.
        assertEquals(0, installSessions());
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
    }

    @Test
    public void onlyApprovedNewerVersionsOfInstalledAppsAreQueuedAndSkipsAreAuditedOnce() throws Exception {
        // The approved list names only com.example.same, which is offered at its installed version
        // 3 and so is not newer. com.example.tiny is newer but not approved, so nothing should be
        // queued.
        shadowOf(ctx.getPackageManager()).installPackage(packageInfo("com.example.same", 3, "aa01"));
        config("app_AutoUpdaterApprovedAppsList", "com.example.same");
        FileUtils.writeStringToFile(new File(data, "apps.json"), "[{\"packageName\":\"com.example.same\",\"versionCode\":3,\"downloadUrl\":\"" + url + "\"},"
                + "{\"packageName\":\"" + PKG + "\",\"versionCode\":2,\"downloadUrl\":\"" + url + "\"}]", StandardCharsets.UTF_8);

        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        AppUpdater.getInstance(ctx).runUpdateCheck(false);

        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
        // Two checks run, yet the unapproved skip is audited exactly once.
        assertEquals(1, StringUtils.countMatches(audits(), "not in Approved list for the user: com.example.tiny, "));
    }

    @Test
    public void installCommandDownloadsAndInstallsFromTheUrlAndInstallLocalTakesAFile() throws Exception {
        // The install command queues a download for a package that is not installed, and the audit
        // reports it as Installed.
        assertEquals("The app is scheduled for download.",
                CommandRunner.execute(ctx, "-a install -p com.example.fresh -u " + url + " -md5 " + APK_MD5, true));
        await(() -> audits().contains("com.example.fresh is Installed"));
        assertEquals(1, installSessions());
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());

        File apk = tmp.newFile("local.apk");
        FileUtils.writeByteArrayToFile(apk, APK);
        // install-local takes a local file path through -u and installs before replying, so the
        // second session exists at once.
        assertEquals("App installation result: true", CommandRunner.execute(ctx, "-a install-local -p " + PKG + " -u " + apk, true));
        assertEquals(2, installSessions());
    }

    @Test
    public void activeDownloadsListsTheQueueUntilClearDownloadsEmptiesIt() throws Exception {
        // wifi only: the download waits (paused) for a wifi network the test device lacks
        config("app_appUpdaterNetworkType", "wifi");
        serveApps(APK_MD5);
        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        // Idling the main looper lets posted work finish, so the queue entry exists before
        // active-downloads is run.
        shadowOf(Looper.getMainLooper()).idle();

        CommandRunner.execute(ctx, "-a active-downloads", true);
        // active-downloads writes each queued entry to shell.log as "<package> <=> <url>, Status:
        // ...".
        await(() -> shellLog().contains("com.example.tiny <=> " + url + ", Status: "));

        assertEquals("Auto App updates list cleared. Manager app fetch new downloads list during next sync",
                CommandRunner.execute(ctx, "-a clear-downloads", true));
        // clear-downloads empties the queue before it returns.
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        CommandRunner.execute(ctx, "-a active-downloads", true);
        await(() -> shellLog().contains("No active downloads"));
    }

    @Test
    public void lowStorageQueuesNoOtherAppsDownload() throws Exception {
        config("app_appUpdaterNetworkType", "wifi");
        // The required minimum is set far above the free space registered in setUp. Because the
        // wifi-only setting would keep any queued entry listed, an empty list shows the download
        // was never queued.
        config("app_UpdaterMinFreeSpaceInOS", "999999999");
        serveApps(APK_MD5);
        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        shadowOf(Looper.getMainLooper()).idle();

        CommandRunner.execute(ctx, "-a active-downloads", true);
        await(() -> shellLog().contains("No active downloads"));
        assertFalse(shellLog().contains(url));
    }

    @Test
    public void withoutOwnerRightsTheInstallPromptUsesACopyInTheAppsOwnCache() throws Exception {
        // Without a device owner the install goes through a user prompt; WRITE_EXTERNAL_STORAGE is
        // granted so that writing to external storage is possible.
        shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serveApps(APK_MD5);
        downloadedApkSignedWith("aa01");

        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        await(() -> new File(ctx.getExternalCacheDir(), PKG + ".apk").isFile());
        // The copy is made in the app's external cache and never in the public Downloads folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), PKG + ".apk").exists());
    }

    @Test
    public void replacedPackageDropsItsQueuedDownload() throws Exception {
        config("app_appUpdaterNetworkType", "wifi");
        serveApps(APK_MD5);
        AppUpdater.getInstance(ctx).runUpdateCheck(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The wifi-only setting keeps the entry queued, which gives the replace event something to
        // remove.
        assertFalse(AppDownloadsDao.getAll(ctx).isEmpty());

        // Robolectric registers manifest receivers by action only, so a "package:" intent is handed over here
        new AllInOneReceiver().onReceive(ctx, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + PKG)));

        // PACKAGE_REPLACED for PKG removes that package's queued download.
        assertTrue(AppDownloadsDao.getAll(ctx).isEmpty());
    }
}
