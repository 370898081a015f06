package io.fieldx.app.modules.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fieldx.app.devices.R;
import io.fieldx.lib.admin.AdminReceiver;
import testutil.DeviceOwnerShadow;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceOwnerShadow.class)
public class InstalledAppsScreenTest {

    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
        install("com.example.zeta", "Zeta Notes");
        install("com.example.alpha", "Alpha Maps");
        install("io.fieldx.kiosk", "Kiosk");
        install("com.android.settings", "Settings");
    }

    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private InstalledAppsScreen open() {
        InstalledAppsScreen screen = Robolectric.buildActivity(InstalledAppsScreen.class).setup().get();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        shadowOf((DevicePolicyManager) screen.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        return screen;
    }

    private static AlertDialog pick(InstalledAppsScreen screen, int position) {
        shadowOf((ListView) screen.findViewById(R.id.list)).performItemClick(position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsLaunchableAppsByLabelWithoutExcluded() {
        ListAdapter adapter = ((ListView) open().findViewById(R.id.list)).getAdapter();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(adapter.getItem(i));
        }
        assertEquals(Arrays.asList("Alpha Maps", "Zeta Notes"), labels);
    }

    @Test
    public void confirmedPickSetsKioskAppAndReturnsOk() {
        InstalledAppsScreen screen = open();
        pick(screen, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent kiosk = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("io.fieldx.kiosk", kiosk.getComponent().getPackageName());
        assertEquals("com.example.zeta", kiosk.getStringExtra("cn"));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, activities, "io.fieldx.kiosk");
        assertEquals(ComponentName.unflattenFromString("io.fieldx.kiosk/.ui.MainActivity"), activities.get(0));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
        assertTrue(DeviceOwnerShadow.statusBarDisabled);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelLeavesScreenOpenWithoutResult() {
        InstalledAppsScreen screen = open();
        AlertDialog dialog = pick(screen, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertFalse(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
