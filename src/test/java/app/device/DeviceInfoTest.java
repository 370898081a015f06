/*
 * Checks DeviceInfo.createDevice, which assembles a FieldXDevice from the ANDROID_ID setting, the
 * app's own package version, device-owner state and a stored suspension time. setUp fixes the
 * first two for both tests, and each test then varies the owner status or the suspension
 * preference.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prefs.PreferencesUtility;
import io.fieldx.api.device.model.FieldXDevice;
import io.fieldx.api.device.model.enums.DeviceStatus;
import io.fieldx.api.device.model.enums.InstallType;
import io.fieldx.lib.admin.AdminReceiver;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
        // Set so deviceId can be compared against a known value; createDevice takes it from
        // Settings.Secure.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.versionName = "1.4.2";
        // The version string joins these as name, then code in parentheses: "1.4.2" and 57 give
        // "1.4.2 (57)".
        own.setLongVersionCode(57);
    }

    @Test
    public void createDeviceDescribesAnOwnedActiveDevice() {
        // Making AdminReceiver the device owner turns installType into OWNER and managerInstance
        // into "Owner".
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));

        FieldXDevice device = DeviceInfo.createDevice(app);

        assertEquals("a1b2c3d4e5f60718", device.getDeviceId());
        assertEquals("1.4.2 (57)", device.getVersion());
        assertEquals(DeviceStatus.ACTIVE, device.getDeviceStatus());
        assertEquals(InstallType.OWNER, device.getInstallType());
        assertEquals("Owner", device.getManagerInstance());
    }

    @Test
    public void suspendedDeviceWithoutOwnerIsBlockedAndRegular() {
        // A stored deviceSuspendedTime of 1234 turns the status into BLOCKED and is copied to
        // deviceLastSuspendTime; without an owner the install type stays REGULAR.
        PreferencesUtility.putLong2(app, "deviceSuspendedTime", 1234L);

        FieldXDevice device = DeviceInfo.createDevice(app);

        assertEquals(DeviceStatus.BLOCKED, device.getDeviceStatus());
        assertEquals(1234L, device.getDeviceLastSuspendTime());
        assertEquals(InstallType.REGULAR, device.getInstallType());
    }
}
