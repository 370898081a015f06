/*
 * Checks AdminControlsActivity's toggles against the restrictions, preferences and status-bar
 * state they change. signedIn stores the admin PIN, logs in through PinLoginService, opens the
 * activity and then makes it device owner through DeviceOwnerShadow, which also records status-bar
 * calls. Without a sign-in the activity forwards to LoginActivity and finishes. The Wi-Fi allow
 * toggle runs once as a samsung device with the Knox licence saved and once without, so both
 * routes must yield the same preference and restriction.
 */
package io.fieldx.app.modules.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.UserManager;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

import app.prefs.PreferencesUtility;
import io.fieldx.api.device.dao.GlobalConfigDao;
import io.fieldx.api.device.model.GlobalConfig;
import io.fieldx.api.mdm.samsung.SamsungDeviceManager;
import io.fieldx.app.devices.R;
import io.fieldx.app.modules.login.LoginActivity;
import io.fieldx.app.modules.login.auth.AuthManager;
import io.fieldx.app.modules.login.auth.PinLoginService;
import testutil.DeviceOwnerShadow;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceOwnerShadow.class)
public class AdminControlsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signs in through the sign-in service, opens the controls, the device being owned. */
    private AdminControlsActivity signedIn() {
        GlobalConfigDao.getInstance().upsert(app, new GlobalConfig("app_AdminPin", "24680"));
        AuthManager.getInstance(new PinLoginService()).login(app, "admin", "24680");
        AdminControlsActivity activity = Robolectric.buildActivity(AdminControlsActivity.class).setup().get();
        // Ownership is granted before any toggle is clicked, so every control acts on an owned
        // device.
        DeviceOwnerShadow.makeOwner(app, activity);
        return activity;
    }

    /**
     * Reads the restriction straight from UserManager, so the check holds whichever controller set
     * it.
     */
    private boolean restricted(String key) {
        return app.getSystemService(UserManager.class).hasUserRestriction(key);
    }

    @Test
    public void withoutSignInSendsToLoginAndCloses() {
        AdminControlsActivity activity = Robolectric.buildActivity(AdminControlsActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiAllowToggleFlipsPreferenceAndControl() {
        // On a Samsung owner with the Knox licence accepted, the Wi-Fi controls set DISALLOW_CONFIG_WIFI.
        ShadowBuild.setManufacturer("samsung");
        SamsungDeviceManager.getInstance().saveLicenseStatus(app, true);
        wifiAllowToggleFlipsRestriction();
    }

    @Test
    public void wifiAllowToggleOnDeviceOwnerFlipsRestriction() {
        // not a Samsung device: the controls go to DeviceOwnerController
        wifiAllowToggleFlipsRestriction();
    }

    private void wifiAllowToggleFlipsRestriction() {
        ToggleButton toggle = signedIn().findViewById(R.id.allowWiFiChange);
        // With no restriction in place, the allow toggle starts checked.
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Unchecking it stores wifi_restriction and sets DISALLOW_CONFIG_WIFI; clicking again
        // removes both.
        assertTrue(PreferencesUtility.hasDefaultPref(app, "wifi_restriction"));
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertFalse(PreferencesUtility.hasDefaultPref(app, "wifi_restriction"));
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(toggle.isChecked());
    }

    @Test
    public void wifiStatusToggleShowsRealStateAfterDelay() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        ToggleButton toggle = signedIn().findViewById(R.id.toggleWiFiStatus);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertTrue(wifi.isWifiEnabled());
        wifi.setWifiEnabled(false); // the radio drops again before the delay ends
        // The toggle keeps showing the requested state for 1.9 seconds. By 2.1 seconds it has
        // reread the radio and shows it off, so the refresh falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(toggle.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void statusBarToggleDisablesAndAllows() {
        ToggleButton toggle = signedIn().findViewById(R.id.toggleStatusBar);
        toggle.performClick();
        assertTrue(DeviceOwnerShadow.statusBarDisabled);
        toggle.performClick();
        assertFalse(DeviceOwnerShadow.statusBarDisabled);
    }

    @Test
    public void bluetoothToggleFlipsItsRestriction() {
        AdminControlsActivity activity = signedIn();
        activity.findViewById(R.id.toggleBluetooth).performClick();
        assertTrue(restricted(UserManager.DISALLOW_BLUETOOTH));
        activity.findViewById(R.id.toggleBluetooth).performClick();
        assertFalse(restricted(UserManager.DISALLOW_BLUETOOTH));
        // Toggling Bluetooth leaves the Wi-Fi configuration restriction untouched.
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
    }

    @Test
    public void kioskButtonOpensPicker() {
        AdminControlsActivity activity = signedIn();
        // The kiosk button opens InstalledAppsScreen to pick the apps.
        activity.findViewById(R.id.selectKioskApps).performClick();
        assertEquals(InstalledAppsScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
