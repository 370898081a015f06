/*
 * Shadows DevicePolicyManager for tests that name it in @Config. The status-bar flag lives in one
 * static field that tests read directly and that reset clears, while user restrictions are read
 * back from UserManager. The static helpers set the device owner on each context and register
 * launchable packages.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPackageManager;

import io.fieldx.lib.admin.AdminReceiver;

/**
 * Robolectric's DevicePolicyManager keeps no status-bar state and gives an admin back an empty
 * set of user restrictions; this keeps what a device owner set, as a device does
 * (@Config(shadows = DeviceOwnerShadow.class)). Also sets up the device owner and launcher apps.
 */
@Implements(DevicePolicyManager.class)
public class DeviceOwnerShadow extends ShadowDevicePolicyManager {

    public static boolean statusBarDisabled;

    @Implementation
    protected boolean setStatusBarDisabled(ComponentName admin, boolean disabled) {
        // Only the device owner may change the bar; a mere active admin gets a SecurityException
        // and the flag keeps its value.
        if (!isDeviceOwnerApp(admin.getPackageName())) {
            throw new SecurityException("Not the device owner");
        }
        statusBarDisabled = disabled;
        return true;
    }

    @Implementation
    protected Bundle getUserRestrictions(ComponentName admin) {
        // Returns the current user's restrictions from UserManager whatever admin is passed, so
        // restrictions set there show up here.
        return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserRestrictions();
    }

    @Resetter
    public static void reset() {
        // Keeps the parent's reset, then clears the flag so a disabled bar does not carry into the
        // next test.
        ShadowDevicePolicyManager.reset();
        statusBarDisabled = false;
    }

    /** The owner is device-wide, but Robolectric keeps active admins per context: set each. */
    public static ComponentName makeOwner(Context... contexts) {
        // The admin's package comes from the first context; calling with no contexts throws
        // ArrayIndexOutOfBoundsException.
        ComponentName admin = new ComponentName(contexts[0], AdminReceiver.class);
        for (Context context : contexts) {
            shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        }
        return admin;
    }

    /** Installs a package with a MAIN/LAUNCHER activity. */
    public static void installLauncherApp(Context context, String pkg, String label) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is what loadLabel returns, giving the names the app list shows and
        // sorts by.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // The activity name is the package plus .Main, for example com.example.alpha.Main; queries
        // find it through its MAIN/LAUNCHER filter.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
