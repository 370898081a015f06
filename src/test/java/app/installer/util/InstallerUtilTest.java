/*
 * Tests for the installer utilities: LogZipper's age-filtered log archive, HashUtils' MD5 hex
 * digests, NotificationHelper posting and cancelling, and PermissionUtils' duration parsing and
 * preference-migration check. Files are written under a JUnit TemporaryFolder or the app's data
 * directory, so each test sets up its own inputs.
 */
package app.installer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import io.fieldx.app.devices.R;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class InstallerUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void zipLogsTakesOnlyFilesChangedInTheLastDay() throws Exception {
        File logs = tmp.newFolder("logs");
        Files.write(new File(logs, "today.log").toPath(), "now".getBytes());
        new File(logs, "old").mkdir();
        Files.write(new File(logs, "old/yesterday.log").toPath(), "then".getBytes());
        // 25 hours back puts this file just outside the last-day window, while the other two keep
        // their fresh modification times.
        new File(logs, "old/yesterday.log").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(new File(logs, "old/recent.log").toPath(), "soon".getBytes());

        // The path given is the root; entries are named relative to it and keep subfolders such as
        // "old/".
        File zip = LogZipper.zipLogs(app, "io.fieldx.app.devices", logs.getPath());

        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(entry -> names.add(entry.getName()));
        }
        Collections.sort(names);
        // Sorted first because zip entry order follows the directory walk.
        assertEquals(List.of("old/recent.log", "today.log"), names);
        // The archive name begins with the package name, its dots turned into underscores.
        assertTrue(zip.getName().startsWith("io_fieldx_app_devices_"));
        // No descriptor of this process may still point at the logs folder once zipping returns.
        assertFalse(openFiles().contains(logs.getCanonicalPath()));
        // A folder that does not exist gives null instead of an archive.
        assertNull(LogZipper.zipLogs(app, "io.fieldx.app.devices", new File(logs, "missing").getPath()));
    }

    /** The files this process holds open. */
    private static String openFiles() throws IOException {
        // Each entry in /proc/self/fd is a symbolic link to what that descriptor has open, so this
        // check works only on Linux.
        StringBuilder files = new StringBuilder();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor can close between the listing and this read; that failure is
                    // skipped rather than failing the test.
                    files.append(Files.readSymbolicLink(fd)).append('\n');
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return files.toString();
    }

    @Test
    public void hashesAreMd5Hex() throws Exception {
        File file = tmp.newFile("app.apk");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        // The same digest for the string and for a file holding the same UTF-8 bytes shows that
        // both paths hash identical input identically, as lowercase hex.
        assertEquals("5d41402abc4b2a76b9719d911017c592", HashUtils.hashString("hello"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", HashUtils.hashFileHex(file.getPath()));
    }

    @Test
    public void notificationIsPostedOnTheMessagesChannelAndCancelled() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Posting twice under the same id replaces the first notification, so one remains, and its
        // text is the second one's.
        NotificationHelper.showNotification(app, 639, "Subscription Expiry Notice", "Expires tomorrow", null, true);
        NotificationHelper.showNotification(app, 639, "Subscription Expiry Notice", "Expires today", null, false);

        assertEquals(1, notifications.size());
        Notification shown = notifications.getNotification(639);
        assertEquals("messagesChannel", shown.getChannelId());
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        assertEquals("Expires today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After the second post, which passes false as the last argument, the notification
        // auto-cancels and is not ongoing.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertFalse((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationHelper.cancelNotification(app, 639);
        assertEquals(0, notifications.size());
    }

    @Test
    public void parseDurationRules() {
        // A suffix of s, m, h or d multiplies into milliseconds, so "2h" is 2*3600*1000 =
        // 7,200,000; digits alone are taken as milliseconds.
        assertEquals(30_000, PermissionUtils.parseDuration("30s"));
        assertEquals(300_000, PermissionUtils.parseDuration("5m"));
        assertEquals(7_200_000, PermissionUtils.parseDuration("2h"));
        assertEquals(86_400_000, PermissionUtils.parseDuration("1d"));
        assertEquals(1500, PermissionUtils.parseDuration("1500"));
        // -1 marks every rejected form: empty, no digits, an unknown unit, a sign, a fraction or
        // an inner space.
        for (String bad : new String[] {"", "m", "5x", "-5m", "1.5h", "5 m"}) {
            assertEquals(bad, -1, PermissionUtils.parseDuration(bad));
        }
    }

    @Test
    public void migrationIsNeededOnlyWithAnOldKeysetFile() throws Exception {
        File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        prefs.mkdirs();
        Files.write(new File(prefs, "plain.xml").toPath(),
                "<map><string name=\"a\">b</string></map>".getBytes());
        // A preferences file without the keyset entry does not call for migration.
        assertFalse(PermissionUtils.needsMigration(app));

        // Only a file holding the androidx security-crypto keyset entry makes needsMigration true;
        // its value is not inspected here.
        Files.write(new File(prefs, "default_prefs.xml").toPath(), ("<map><string name="
                + "\"__androidx_security_crypto_encrypted_prefs_key_keyset__\">12a9</string></map>").getBytes());
        assertTrue(PermissionUtils.needsMigration(app));
    }
}
