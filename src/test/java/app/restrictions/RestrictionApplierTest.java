/*
 * Tests RestrictionApplier.refreshRestrictions, which reads the policies served by the local
 * server, keeps them for loadRestrictions and merges their entries. It applies them through
 * DevicePolicyManager, UserManager, WifiManager and broadcasts, and writes audit entries to the
 * "audit_logs" preferences. setUp makes the app's AdminReceiver the device owner, starts the
 * server over the temporary folder and installs four package names, so the hide and kiosk entries
 * point at real packages. Each test writes restrictions.json with serve and calls
 * refreshRestrictions. It then reads the result back from the shadowed system services, the
 * DeviceOwnerShadow flag and the audit text.
 */
package app.restrictions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.UserManager;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.prefs.PreferencesUtility;
import io.fieldx.lib.admin.AdminReceiver;
import server.FieldXServerStub;
import testutil.DeviceOwnerShadow;
import testutil.ServerStand;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceOwnerShadow.class)
public class RestrictionApplierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application ctx;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private FieldXServerStub server;

    @Before
    public void setUp() throws Exception {
        StaticState.reset();
        ctx = RuntimeEnvironment.getApplication();
        dpm = ctx.getSystemService(DevicePolicyManager.class);
        admin = new ComponentName(ctx, AdminReceiver.class);
        // The admin component is registered as device owner; every policy asserted below is
        // applied on behalf of this admin.
        shadowOf(dpm).setDeviceOwner(admin);
        server = ServerStand.start(ctx, tmp.getRoot());
        // com.a, com.b and com.c are the targets for hide and allow entries, and com.kiosk is the
        // one the KioskApp entries name.
        for (String pkg : new String[]{"com.a", "com.b", "com.c", "com.kiosk"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(ctx.getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves the policies, each given as its entries' JSON. */
    private void serve(String... policies) throws Exception {
        List<String> list = new ArrayList<>();
        for (String entries : policies) {
            // Each argument becomes one policy object with a "restrictions" array, so serve() with
            // no arguments writes an empty array "[]".
            list.add("{\"restrictions\":[" + entries + "]}");
        }
        Files.write(new File(tmp.getRoot(), "restrictions.json").toPath(), ("[" + String.join(",", list) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private static String entry(String type, String status, String value) {
        // A null status is written as JSON null rather than the string "null", and the value is
        // always quoted; for example, entry("HideApps", null, "com.c") gives
        // {"type":"HideApps","status":null,"value":"com.c"}.
        return "{\"type\":\"" + type + "\",\"status\":" + (status == null ? "null" : "\"" + status + "\"") + ",\"value\":\"" + value + "\"}";
    }

    private String audit() {
        // All audit preference values are joined into one string, so tests search it with contains
        // or countMatches.
        return String.valueOf(PreferencesUtility.getPrefs(ctx, "audit_logs").getAll().values());
    }

    private boolean restricted(String key) {
        return ctx.getSystemService(UserManager.class).hasUserRestriction(key);
    }

    @Test
    public void refreshCachesMergesAndAuditsOnChange() throws Exception {
        // The two policies overlap: com.b is allowed by the first and hidden by the second, and
        // the attempt limit is 5 in one and 7 in the other. The asserts pin how the merge settles
        // this: com.b stays visible and the limit is 7.
        serve(entry("AllowApps", null, "com.a,com.b") + "," + entry("HideApps", null, "com.c") + "," + entry("MaxFailedPasswordAttempts", null, "5"),
                entry("HideApps", null, "com.b") + "," + entry("MaxFailedPasswordAttempts", null, "7"));
        // Restrictions stored under userRestrictionsKey are applied along with the served ones. As
        // with no_config_wifi below, status OFF ends with the user restriction set, so
        // DISALLOW_SMS reads true.
        PreferencesUtility.putString2(ctx, "userRestrictionsKey", "[{\"restrictions\":[" + entry("no_sms", "OFF", "") + "]}]");

        RestrictionApplier.refreshRestrictions(ctx);
        assertEquals(2, RestrictionApplier.loadRestrictions(ctx).size());
        assertTrue(dpm.isApplicationHidden(admin, "com.c"));
        assertFalse(dpm.isApplicationHidden(admin, "com.b"));
        assertEquals(7, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertTrue(restricted(UserManager.DISALLOW_SMS));
        assertEquals(1, StringUtils.countMatches(audit(), "Applied Restrictions"));

        // After an empty list is served and the limit is reset to 0 by hand, the refresh sets 7
        // again. The audit count stays at 1, so no new "Applied Restrictions" entry is written
        // when nothing changed.
        serve();
        dpm.setMaximumFailedPasswordsForWipe(admin, 0);
        RestrictionApplier.refreshRestrictions(ctx);
        assertEquals(7, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(1, StringUtils.countMatches(audit(), "Applied Restrictions"));

        serve(entry("MaxFailedPasswordAttempts", null, "9"));
        // While deviceBlocked is true the newly served 9 is not applied. Once it is cleared the
        // next refresh applies 9 and writes the second audit entry.
        PreferencesUtility.putBoolean2(ctx, "deviceBlocked", true);
        RestrictionApplier.refreshRestrictions(ctx);
        assertEquals(7, dpm.getMaximumFailedPasswordsForWipe(admin));
        PreferencesUtility.putBoolean2(ctx, "deviceBlocked", false);
        RestrictionApplier.refreshRestrictions(ctx);
        assertEquals(9, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertEquals(2, StringUtils.countMatches(audit(), "Applied Restrictions"));
    }

    @Test
    public void policiesAreApplied() throws Exception {
        // Bluetooth configuration is restricted beforehand, so the ON entry can be seen lifting
        // it.
        dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_BLUETOOTH);
        // In these entries OFF sets the named user restriction and ON clears it. The Wi-Fi value
        // lists networks separated by "|", with comma-separated fields and the SSID third. The
        // timed entry is written by hand because entry() cannot add the timed, f and t fields.
        serve(entry("no_config_wifi", "OFF", "") + "," + entry("no_config_bluetooth", "ON", "") + "," + entry("no_apps_control", "OFF", "")
                + "," + entry("HideApps", null, "com.a") + "," + entry("StatusBar", "OFF", "") + "," + entry("KioskApp", null, "package:com.kiosk")
                + "," + entry("MaxFailedPasswordAttempts", null, "4") + "," + entry("AutoTime", "ON", "") + "," + entry("AllowedLockTypes", null, "high")
                + "," + entry("WifiConfiguration", null, "wpa,true,Office,secret|none,false,Guest")
                + ",{\"type\":\"no_outgoing_calls\",\"status\":\"OFF\",\"timed\":true,\"f\":0,\"t\":1}");

        RestrictionApplier.refreshRestrictions(ctx);
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_BLUETOOTH));
        assertTrue(restricted(UserManager.DISALLOW_APPS_CONTROL));
        assertFalse(restricted(UserManager.DISALLOW_OUTGOING_CALLS));
        // The timed entry is not applied now; it is audited as skipped instead.
        assertTrue(audit().contains("outgoing_calls(Skipped now)"));
        assertTrue(dpm.isApplicationHidden(admin, "com.a"));
        assertEquals(4, dpm.getMaximumFailedPasswordsForWipe(admin));
        assertTrue(dpm.getAutoTimeEnabled(admin));
        // AllowedLockTypes "high" turns into alphanumeric password quality.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, dpm.getPasswordQuality(admin));
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration c : ctx.getSystemService(WifiManager.class).getConfiguredNetworks()) {
            ssids.add(c.SSID);
        }
        // Configured SSIDs come back wrapped in double quotes.
        assertTrue(ssids.contains("\"Office\"") && ssids.contains("\"Guest\""));
        // The first broadcast is the kiosk action, and its "cn" extra carries the package without
        // the "package:" prefix.
        Intent kiosk = shadowOf(ctx).getBroadcastIntents().get(0);
        assertEquals("io.fieldx.kiosk.ACTION", kiosk.getAction());
        assertEquals("com.kiosk", kiosk.getStringExtra("cn"));
        List<ComponentName> launchers = new ArrayList<>();
        // The kiosk package's MainActivity is set as its persistent preferred activity.
        shadowOf(ctx.getPackageManager()).getPersistentPreferredActivities(new ArrayList<IntentFilter>(), launchers, "io.fieldx.kiosk");
        assertEquals("io.fieldx.kiosk/.ui.MainActivity", launchers.get(0).flattenToShortString());
        // StatusBar with status OFF disables the status bar, which DeviceOwnerShadow records in
        // this flag.
        assertTrue(DeviceOwnerShadow.statusBarDisabled);
    }

    @Test
    public void kioskAppSetAgainAfterItsRemovalIsTheLauncherAgain() throws Exception {
        List<ComponentName> launchers = new ArrayList<>();
        // The kiosk is set, cleared with "none", then set again, each in its own refresh. Exactly
        // one preferred launcher afterwards means clearing removed it and setting it again did not
        // add a duplicate.
        for (String kiosk : new String[]{"package:com.kiosk", "none", "package:com.kiosk"}) {
            serve(entry("KioskApp", null, kiosk));
            RestrictionApplier.refreshRestrictions(ctx);
        }
        shadowOf(ctx.getPackageManager()).getPersistentPreferredActivities(new ArrayList<IntentFilter>(), launchers, "io.fieldx.kiosk");
        assertEquals(1, launchers.size());
    }

    @Test
    public void faultyEntriesAreAuditedAndTheOthersStillApply() throws Exception {
        // The second Wi-Fi network "broken" has a single field, and the APN and DNS values are
        // refused. Each failure should be audited while StatusBar and the valid Office network
        // still apply.
        serve(entry("WifiConfiguration", null, "wpa,true,Office,secret|broken") + "," + entry("APNSettings", null, "apn=internet")
                + "," + entry("PrivateDns", null, "dns..bad") + "," + entry("StatusBar", "OFF", ""));

        RestrictionApplier.refreshRestrictions(ctx);
        String audit = audit();
        assertTrue(audit.contains("Invalid WiFi Config: broken"));
        assertTrue(audit.contains("APN settings improper"));
        assertTrue(audit.contains("Failed to set Private DNS"));
        assertTrue(DeviceOwnerShadow.statusBarDisabled);
        // Only the valid Office network was added, so it is the first configured network.
        assertEquals("\"Office\"", ctx.getSystemService(WifiManager.class).getConfiguredNetworks().get(0).SSID);
    }
}
