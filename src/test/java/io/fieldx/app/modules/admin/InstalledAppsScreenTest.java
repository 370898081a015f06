/*
 * Drives InstalledAppsScreen in Robolectric with DeviceOwnerShadow active. setUp registers four
 * launcher apps, starts the activity and makes both the application and the activity device owner.
 * Each test then reads the ListView or taps a row through pick. The tests check three things: the
 * list holds only two of the four apps, sorted by label; confirming a pick broadcasts to
 * io.fieldx.kiosk, makes its activity the persistent HOME handler, disables the status bar and
 * finishes with RESULT_OK; and cancelling changes nothing.
 */
package io.fieldx.app.modules.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fieldx.app.devices.R;
import testutil.DeviceOwnerShadow;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceOwnerShadow.class)
public class InstalledAppsScreenTest {

    private Application app;
    private InstalledAppsScreen screen;

    @Before
    public void setUp() {
        // Clears statics kept from an earlier test before anything reads this test's new
        // Application.
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
        // Zeta is installed before Alpha, so the alphabetical list the first test expects cannot
        // simply follow install order.
        DeviceOwnerShadow.installLauncherApp(app, "com.example.zeta", "Zeta Notes");
        DeviceOwnerShadow.installLauncherApp(app, "com.example.alpha", "Alpha Maps");
        // Kiosk and Settings are launchable too, yet the first test expects neither to be listed.
        DeviceOwnerShadow.installLauncherApp(app, "io.fieldx.kiosk", "Kiosk");
        DeviceOwnerShadow.installLauncherApp(app, "com.android.settings", "Settings");
        screen = Robolectric.buildActivity(InstalledAppsScreen.class).setup().get();
        // Runs after the activity exists because makeOwner must set the owner on the activity's
        // DevicePolicyManager as well as the application's.
        DeviceOwnerShadow.makeOwner(app, screen);
    }

    private AlertDialog pick(int position, int button) {
        // The position indexes the sorted list: 0 is Alpha Maps, 1 is Zeta Notes.
        shadowOf((ListView) screen.findViewById(R.id.list)).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Runs what the button click posted to the main looper, so the result, broadcast and
        // finish are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void listsLaunchableAppsByLabelWithoutExcluded() {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list)).getAdapter();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(adapter.getItem(i));
        }
        assertEquals(Arrays.asList("Alpha Maps", "Zeta Notes"), labels);
    }

    @Test
    public void confirmedPickSetsKioskAppAndReturnsOk() {
        // Row 1 is Zeta Notes, so the broadcast's cn extra must name com.example.zeta.
        pick(1, DialogInterface.BUTTON_POSITIVE);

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
        // The dialog is returned so the test can check that Cancel dismissed it.
        assertFalse(pick(0, DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertFalse(screen.isFinishing());
        // RESULT_CANCELED is what an activity reports when no result was set, so this shows Cancel
        // set none.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
