/*
 * Drives the device command tool the way the server does. Each command string goes in an
 * ADB_COMMAND notification through ActionHandler.processNotification, and the reply comes back as
 * NetResponse JSON. The tests check both the reply text and the side effects on settings, global
 * config, DevicePolicyManager, the package manager and a stub server. setUp installs a target app
 * with a launcher activity and a requested permission for the app commands.
 */
package app.remote.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import app.data.json.JsonCodec;
import app.device.SubscriptionManager2;
import app.prefs.PreferencesUtility;
import io.fieldx.api.device.model.DeviceActionEnum;
import io.fieldx.api.device.model.FieldXNotification;
import io.fieldx.api.device.model.net.NetResponse;
import io.fieldx.lib.FieldXLibrary;
import io.fieldx.lib.admin.AdminReceiver;
import server.FieldXServerStub;
import testutil.ServerStand;

@RunWith(RobolectricTestRunner.class)
public class CommandRunnerTest {

    private static final String TARGET = "com.example.target";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application ctx;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        testutil.StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        dpm = ctx.getSystemService(DevicePolicyManager.class);
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        // The requested CAMERA permission is what grant-perms later grants.
        info.requestedPermissions = new String[]{"android.permission.CAMERA"};
        pm.installPackage(info);
        ComponentName main = new ComponentName(TARGET, TARGET + ".Main");
        // A MAIN/LAUNCHER filter makes this activity the app's launch component, which version
        // reports and launch starts.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private void becomeDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
    }

    /** The command tool as the server's ADB_COMMAND action runs it (isController). */
    private String run(String command) {
        FieldXNotification notification = new FieldXNotification();
        notification.setAction(DeviceActionEnum.ADB_COMMAND.code());
        notification.setMessage(command);
        // Every reply, refusals included, carries code 200; only the message tells success from
        // failure.
        NetResponse<?> reply = JsonCodec.GSON.fromJson(ActionHandler.processNotification(ctx, notification, "test"), NetResponse.class);
        assertEquals(200, reply.getCode());
        return reply.getMessage();
    }

    @Test
    public void helpSettingsAndOnBootCommands() {
        becomeDeviceOwner();
        // Whitespace is collapsed so the assertions do not depend on how the usage text wraps.
        String usage = run("-h").replaceAll("\\s+", " ");
        assertTrue(usage, usage.contains("fieldx -a <arg>") && usage.contains("'set-appconfig'"));
        assertTrue(usage, usage.contains("Use -l to print the list") && usage.contains("app logs. Use optional (-n"));

        run("-a set-global -k stay_on_while_plugged_in -v 3");
        // set-global writes straight into Settings.Global; get-global answers in the form
        // "key=value in get-global settings".
        assertEquals("3", Settings.Global.getString(ctx.getContentResolver(), "stay_on_while_plugged_in"));
        assertEquals("stay_on_while_plugged_in=3 in get-global settings", run("-a get-global -k stay_on_while_plugged_in"));

        run("-a set-appconfig -k app_ShowAppUI -v kiosk");
        assertEquals("app_ShowAppUI=kiosk in get-appconfig settings", run("-a get-appconfig -k app_ShowAppUI"));
        // CLEAR deletes the stored value, leaving an empty global config string, and get-appconfig
        // then reports "controls" rather than an empty value.
        run("-a set-appconfig -k app_ShowAppUI -v CLEAR");
        assertEquals("", FieldXLibrary.getGlobalConfigString(ctx, "app_ShowAppUI"));
        assertEquals("app_ShowAppUI=controls in get-appconfig settings", run("-a get-appconfig -k app_ShowAppUI"));

        // Single and double quotes around -cmd are both stripped; -l lists the stored commands in
        // order, one per line.
        run("-a onboot -cmd 'echo one'");
        run("-a onboot -cmd \"echo two\"");
        assertEquals("echo one\necho two", run("-a onboot -l"));
        // -c removes all on-boot commands, after which -l gives the empty-list message.
        run("-a onboot -c");
        assertEquals("No commands to run on boot", run("-a onboot -l"));
    }

    @Test
    public void appCommandsReachTheController() throws Exception {
        becomeDeviceOwner();
        // The version output includes the launcher component added in setUp.
        assertTrue(run("-a version -p " + TARGET).contains("cmp: ComponentInfo{" + TARGET + "/" + TARGET + ".Main}"));

        run("-a launch -p " + TARGET);
        assertEquals(TARGET, shadowOf(ctx).getNextStartedActivity().getComponent().getPackageName());

        // kill suspends the app, then lifts the suspension on its own thread three seconds later.
        ComponentName admin = new ComponentName(ctx, AdminReceiver.class);
        run("-a kill -p " + TARGET);
        assertTrue(dpm.isPackageSuspended(admin, TARGET));
        // Polls every 50 ms for up to 10 seconds, well beyond the three-second delay.
        long deadline = System.currentTimeMillis() + 10_000;
        while (dpm.isPackageSuspended(admin, TARGET)) {
            assertTrue("still suspended", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }

        run("-a grant-perms -p " + TARGET);
        // grant-perms sets the target's requested CAMERA permission to the granted state.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, TARGET, "android.permission.CAMERA"));

        // uninstall replies "Result: true" after handing the removal to the package installer with
        // a status receiver.
        assertEquals("Result: true", run("-a uninstall -p " + TARGET));
        assertTrue(shadowOf(ctx.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(TARGET) != null);
    }

    @Test
    public void setPasscodeResetsTheDevicePassword() throws Exception {
        becomeDeviceOwner();
        ComponentName admin = new ComponentName(ctx, AdminReceiver.class);
        // Without a reset token the passcode change fails, replies false, and writes the failure
        // into the audit_logs preferences.
        assertEquals("Result: false", run("-a set-passcode -v 1357"));
        assertTrue(String.valueOf(PreferencesUtility.getPrefs(ctx, "audit_logs").getAll()).contains("Failed to reset passcode"));
        // -auth takes a JSON value and stores a token; "Token Updated." is its reply.
        assertEquals("Token Updated.", run("-auth -v {\"domain\":\"acme.example\"}"));
        // The platform activates the registered token (no secure lock screen here).
        ServerStand.await(() -> {
            try {
                shadowOf(dpm).activateResetToken(admin);
                return true;
            } catch (IllegalArgumentException noTokenYet) {
                return false;
            }
        });
        assertEquals("Value (-v) should be provided", run("-a set-passcode"));
        assertEquals("Result: true", run("-a set-passcode -v 2468"));
        // The shadow records the password passed to the reset.
        assertEquals("2468", shadowOf(dpm).getLastSetPassword());
    }

    @Test
    public void deactivateSuspendsAppsUntilActivate() throws Exception {
        becomeDeviceOwner();
        ComponentName admin = new ComponentName(ctx, AdminReceiver.class);
        // deactivate suspends apps and marks SubscriptionManager2 suspended; activate undoes both.
        run("-a deactivate");
        assertTrue(dpm.isPackageSuspended(admin, TARGET) && SubscriptionManager2.isSuspended(ctx));
        run("-a activate");
        assertTrue(!dpm.isPackageSuspended(admin, TARGET) && !SubscriptionManager2.isSuspended(ctx));
    }

    @Test
    public void logcatSendsTheLastLinesToTheShell() throws Exception {
        File data = tmp.newFolder("server");
        // The stub server keeps what the device sends to its shell in shell.log under this folder.
        FieldXServerStub server = ServerStand.start(ctx, data);
        try {
            // The reply comes before the log lines are sent, so the test waits for the last line
            // to arrive.
            assertEquals("Processing...", run("-a logcat -n 3"));
            File shell = new File(data, "shell.log");
            ServerStand.await(() -> ServerStand.read(shell).contains("log line 5\n"));
            String sent = ServerStand.read(shell);
            assertTrue(sent, sent.contains("log line 3\nlog line 4\n") && !sent.contains("log line 2"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void wipeNeedsToBeSentTwice() {
        // Sent twice without device owner rights: nothing is wiped.
        run("-a wipe");
        // The two sends without owner rights do not arm the confirmation: the first send as owner
        // still asks again.
        run("-a wipe");
        becomeDeviceOwner();
        assertEquals("Enter the command one more to perform wipe.", run("-a wipe"));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        // Only the second consecutive owner send reaches the policy manager's wipe, and only once.
        assertEquals("Device wipe will start in few seconds.", run("-a wipe"));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void everyOemUnlockNeedsToBeSentTwice() {
        String confirm = "Enter OEM Unlock command again to unlock.";
        assertEquals(confirm, run("-a oem-unlock"));
        run("-a oem-unlock");
        // A command in between, here oem-lock after a completed unlock, means the next oem-unlock
        // asks for confirmation again.
        run("-a oem-lock");
        assertEquals(confirm, run("-a oem-unlock"));
    }

    @Test
    public void refusesMalformedCommands() {
        // Each refusal is a message in a 200 reply, and none of these starts an activity.
        assertEquals("-a, action is mandatory", run("-p " + TARGET));
        assertEquals("Cannot use more than one Action in a command", run("-a version -a kill -p " + TARGET));
        assertEquals("Invalid value for -a", run("-a explode"));
        assertNull(shadowOf(ctx).getNextStartedActivity());
    }
}
