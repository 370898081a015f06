package testutil;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Robolectric's DevicePolicyManager keeps no status-bar state and gives an admin back an empty
 * set of user restrictions. This keeps what a device owner set, as a device does, so a test can
 * see it. Use with @Config(shadows = DeviceOwnerShadow.class).
 */
@Implements(DevicePolicyManager.class)
public class DeviceOwnerShadow extends ShadowDevicePolicyManager {

    public static boolean statusBarDisabled;

    @Implementation
    protected boolean setStatusBarDisabled(ComponentName admin, boolean disabled) {
        if (!isDeviceOwnerApp(admin.getPackageName())) {
            throw new SecurityException("Not the device owner");
        }
        statusBarDisabled = disabled;
        return true;
    }

    @Implementation
    protected Bundle getUserRestrictions(ComponentName admin) {
        return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserRestrictions();
    }

    @Resetter
    public static void reset() {
        ShadowDevicePolicyManager.reset();
        statusBarDisabled = false;
    }
}
