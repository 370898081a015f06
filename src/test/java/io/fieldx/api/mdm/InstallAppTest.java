/*
 * Checks that DeviceOwnerController.installApp streams an APK, or every APK inside a zip, into a
 * PackageInstaller session and commits it. It also checks that the result is reported to
 * FieldXDeviceAdminService and that DISALLOW_INSTALL_APPS is set again afterwards.
 * RecordingSession takes the place of the platform session: openWrite captures the bytes under
 * each entry name and records whether installs were restricted at that moment, and commit answers
 * the status receiver at once with a success intent. Its static map and flag outlive each case, so
 * setUp clears them, makes AdminReceiver the device owner and lifts the install restriction before
 * every test.
 */
package io.fieldx.api.mdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.prefs.PreferencesUtility;
import io.fieldx.api.services.FieldXDeviceAdminService;
import io.fieldx.lib.admin.AdminReceiver;
import testutil.DeviceOwnerShadow;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstallAppTest.RecordingSession.class, DeviceOwnerShadow.class})
public class InstallAppTest {

    /** The session keeps what is streamed into it, and whether installs were allowed meanwhile. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Keyed by the session entry name, so the single-APK case reads "field.apk" and the zip
         * case reads each inner file's name.
         */
        static final Map<String, ByteArrayOutputStream> written = new HashMap<>();
        /**
         * Null until openWrite runs; a Boolean rather than a boolean, so the check can tell "never
         * written" apart from "written while unrestricted".
         */
        static Boolean installsDisallowedWhileWriting;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
            // Sampled at the moment of writing, so the later check proves installApp lifts
            // DISALLOW_INSTALL_APPS before streaming, even though the restriction is set again
            // afterwards.
            installsDisallowedWhileWriting = controller().hasUserRestriction(
                    RuntimeEnvironment.getApplication(), UserManager.DISALLOW_INSTALL_APPS);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(name, out);
            return out;
        }

        /** The installer reports the result with its status and package as fill-in extras. */
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                // The success status and the package name travel as extras of the fill-in intent;
                // the checked SendIntentException is rethrown unchecked because commit cannot
                // declare it.
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.field"), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        RecordingSession.written.clear();
        RecordingSession.installsDisallowedWhileWriting = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        // Each case starts with installs allowed, so finding the restriction present afterwards
        // shows installApp set it rather than it being left over.
        controller().setUserRestriction(app, UserManager.DISALLOW_INSTALL_APPS, false);
    }

    private static DeviceOwnerController controller() {
        return DeviceOwnerController.getInstance(RuntimeEnvironment.getApplication());
    }

    // Holds only the keys installApp reads here: the file path, the package name and
    // autoGrantPerms; the failure case removes autoGrantPerms to make installApp return false.
    private Map<String, Object> params(File location) {
        Map<String, Object> params = new HashMap<>();
        params.put("apkLocation", location.getAbsolutePath());
        params.put("packageName", "com.example.field");
        params.put("autoGrantPerms", false);
        return params;
    }

    // After a successful install, writing must have happened while installs were allowed. The
    // result must also have gone to FieldXDeviceAdminService, whose start writes "App install
    // com.example.field: success" into the audit_logs preferences. Finally, installs are
    // disallowed again while unknown sources stay allowed.
    private void assertCommittedWithRestrictionsRestored() {
        assertEquals(Boolean.FALSE, RecordingSession.installsDisallowedWhileWriting);
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(FieldXDeviceAdminService.class.getName(), report.getComponent().getClassName());
        // Robolectric only records the started intent, so the service is built and its start
        // command run by hand to make it write the audit entry.
        Robolectric.buildService(FieldXDeviceAdminService.class, report).create().startCommand(0, 1);
        assertTrue(PreferencesUtility.getPrefs(app, "audit_logs").getAll().values().toString()
                .contains("App install com.example.field: success"));
        assertTrue(controller().hasUserRestriction(app, UserManager.DISALLOW_INSTALL_APPS));
        assertFalse(controller().hasUserRestriction(app, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES));
    }

    @Test
    public void installsAnApkThroughACommittedSession() throws IOException {
        File apk = tmp.newFile("field.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3, 4, 5});

        assertTrue(controller().installApp(app, params(apk)));

        // The five bytes arrive unchanged under the file's own name.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, RecordingSession.written.get("field.apk").toByteArray());
        assertCommittedWithRestrictionsRestored();
    }

    @Test
    public void installsEveryApkOfAZipInOneSession() throws IOException {
        File zip = zip(tmp.newFile("bundle.zip"), "base.apk", "split_config.apk");

        assertTrue(controller().installApp(app, params(zip)));

        // Each zip entry's content is its own name, so matching the captured text against the name
        // proves the right bytes landed under the right entry.
        assertEquals("base.apk", RecordingSession.written.get("base.apk").toString());
        assertEquals("split_config.apk", RecordingSession.written.get("split_config.apk").toString());
        // Both APKs went into a single session, not one session each.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertCommittedWithRestrictionsRestored();
        // Only bundle.zip is left in the temporary root, so whatever folder installApp extracted
        // into has been deleted.
        assertArrayEquals(new String[] {"bundle.zip"}, tmp.getRoot().list()); // extraction removed
    }

    @Test
    public void failedInstallsStillRestoreTheRestrictions() throws IOException {
        Map<String, Object> noGrantFlag = params(tmp.newFile("field.apk"));
        noGrantFlag.remove("autoGrantPerms");
        // With autoGrantPerms missing, installApp returns false.
        assertFalse(controller().installApp(app, noGrantFlag));

        // an entry leaving the extraction folder fails the whole zip before any session
        assertFalse(controller().installApp(app, params(zip(tmp.newFile("evil.zip"), "../evil.apk"))));
        // Neither failure opened a write and no result reached the service, yet the install
        // restriction is on although setUp had cleared it.
        assertTrue(RecordingSession.written.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(controller().hasUserRestriction(app, UserManager.DISALLOW_INSTALL_APPS));
    }

    // Writes one entry per name whose content is the name's bytes in the platform charset, so
    // "base.apk" holds the eight bytes of "base.apk"; a name such as "../evil.apk" is stored
    // verbatim.
    private static File zip(File zip, String... names) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }
}
