/*
 * Calls the ControllerRouter singleton against Robolectric's DevicePolicyManager, UserManager,
 * package manager and Settings to check which controls take effect and what they write. After
 * setUp clears statics and installs the target package, each test sets the management state it
 * needs: device owner, active admin, system uid, or Samsung manufacturer and licence. applyControl
 * takes a DeviceFeature and a parameter map and returns whether it acted. getOutput reads a
 * setting back, and getInstallType and getActiveManagerName report the strongest management found.
 */
package io.fieldx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.Map;

import io.fieldx.api.device.model.enums.InstallType;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.samsung.SamsungDeviceManager;
import io.fieldx.lib.admin.AdminReceiver;
import testutil.DeviceOwnerShadow;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceOwnerShadow.class)
public class ControllerRouterTest {

    private static final String PKG = "com.example.target";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(ctx, AdminReceiver.class);
    /**
     * Field initializers run for every test instance, before setUp.
     */
    private final ControllerRouter router = ControllerRouter.getInstance(ctx);

    @Before
    public void setUp() {
        StaticState.reset();
        // Flags of 0 make the target an ordinary app, which APP_HIDE is expected to hide.
        install(PKG, 0);
    }

    private void install(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The flags feed the system and persistent checks exercised in
        // hideSkipsPersistentSystemPackages.
        info.applicationInfo.flags = flags;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void deviceOwnerHidesAppTogglesRestrictionAndWritesGlobalSetting() {
        shadowOf(dpm).setDeviceOwner(admin);

        assertTrue(router.applyControl(ctx, DeviceFeature.APP_HIDE, params("packageName", PKG)));
        assertTrue(dpm.isApplicationHidden(admin, PKG));

        UserManager um = ctx.getSystemService(UserManager.class);
        // DISALLOW_USB_DEBUGGING adds the DISALLOW_DEBUGGING_FEATURES restriction and
        // ALLOW_USB_DEBUGGING clears it; both take null params.
        assertTrue(router.applyControl(ctx, DeviceFeature.DISALLOW_USB_DEBUGGING, null));
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
        assertTrue(router.applyControl(ctx, DeviceFeature.ALLOW_USB_DEBUGGING, null));
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));

        // For SETTINGS_GLOBAL, the map key is the setting's name and the map value is the string
        // stored.
        assertTrue(router.applyControl(ctx, DeviceFeature.SETTINGS_GLOBAL, params("stay_on_while_plugged_in", "3")));
        assertEquals("3", Settings.Global.getString(ctx.getContentResolver(), "stay_on_while_plugged_in"));
    }

    @Test
    public void hideSkipsPersistentSystemPackages() {
        shadowOf(dpm).setDeviceOwner(admin);
        install("com.example.core", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT);

        // packageName can be a comma-separated list with spaces after the commas. Each entry is
        // handled on its own: the system persistent package stays visible, the ordinary one is
        // hidden, and the call still returns true.
        assertTrue(router.applyControl(ctx, DeviceFeature.APP_HIDE, params("packageName", "com.example.core, " + PKG)));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.core"));
        assertTrue(dpm.isApplicationHidden(admin, PKG));
    }

    @Test
    public void activeAdminWithoutDeviceOwnerIsRefused() {
        // An admin that is active but not device owner gets false, and the app stays visible.
        shadowOf(dpm).setActiveAdmin(admin);
        assertFalse(router.applyControl(ctx, DeviceFeature.APP_HIDE, params("packageName", PKG)));
        assertFalse(dpm.isApplicationHidden(admin, PKG));
    }

    @Test
    public void getOutputReadsEachSettingsTable() {
        Settings.Secure.putString(ctx.getContentResolver(), "fx_key", "secure");
        Settings.System.putString(ctx.getContentResolver(), "fx_key", "system");
        Settings.Global.putString(ctx.getContentResolver(), "fx_key", "global");
        // The map key names the setting to read; one map serves all three tables, which hold
        // different values under fx_key.
        Map<String, Object> key = params("fx_key", "");

        assertEquals("secure", router.getOutput(ctx, DeviceFeature.GET_SETTINGS_SECURE, key));
        assertEquals("system", router.getOutput(ctx, DeviceFeature.GET_SETTINGS_SYSTEM, key));
        assertEquals("global", router.getOutput(ctx, DeviceFeature.GET_SETTINGS_GLOBAL, key));
    }

    @Test
    public void installTypeFollowsTheStrongestManagement() {
        // Each step adds stronger management and the result follows: nothing gives REGULAR, an
        // active admin gives ADMIN, the system uid gives PLATFORM, and device owner gives OWNER.
        assertEquals(InstallType.REGULAR, router.getInstallType(ctx));
        shadowOf(dpm).setActiveAdmin(admin);
        assertEquals(InstallType.ADMIN, router.getInstallType(ctx));
        // Changing the uid on the app's own ApplicationInfo makes it look like a system-uid app.
        ctx.getApplicationInfo().uid = Process.SYSTEM_UID;
        assertEquals(InstallType.PLATFORM, router.getInstallType(ctx));
        shadowOf(dpm).setDeviceOwner(admin);
        assertEquals(InstallType.OWNER, router.getInstallType(ctx));
        assertEquals("Owner", router.getActiveManagerName(ctx));

        // The Samsung manufacturer alone keeps OWNER; SAMSUNG wins only once a licence status of
        // true is saved.
        ShadowBuild.setManufacturer("Samsung");
        assertEquals(InstallType.OWNER, router.getInstallType(ctx));
        SamsungDeviceManager.getInstance().saveLicenseStatus(ctx, true);
        assertEquals(InstallType.SAMSUNG, router.getInstallType(ctx));
        assertEquals("Samsung", router.getActiveManagerName(ctx));
    }
}
