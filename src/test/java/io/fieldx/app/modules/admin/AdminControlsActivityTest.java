package io.fieldx.app.modules.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import io.fieldx.lib.admin.AdminReceiver;
import testutil.StaticState;
import testutil.DeviceOwnerShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceOwnerShadow.class)
public class AdminControlsActivityTest {

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(app, AdminReceiver.class);
    }

    /** The owner is device-wide; Robolectric keeps active admins per context, so set both. */
    private void deviceOwner(Context activity) {
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
    }

    /** Signs in as the sign-in screen does, and opens the controls. */
    private AdminControlsActivity signedIn() {
        GlobalConfigDao.getInstance().upsert(app, new GlobalConfig("app_AdminPin", "24680"));
        AuthManager.getInstance(new PinLoginService()).login(app, "admin", "24680");
        return Robolectric.buildActivity(AdminControlsActivity.class).setup().get();
    }

    private boolean restricted(String key) {
        return ((UserManager) app.getSystemService(Context.USER_SERVICE)).hasUserRestriction(key);
    }

    @Test
    public void withoutSignInSendsToLoginAndCloses() {
        AdminControlsActivity activity = Robolectric.buildActivity(AdminControlsActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiAllowToggleFlipsPreferenceAndControl() {
        // A Samsung device-owner with an accepted Knox licence: WIFI_DISALLOW / WIFI_ALLOW reach
        // the Wi-Fi config restriction.
        ShadowBuild.setManufacturer("samsung");
        SamsungDeviceManager.getInstance().saveLicenseStatus(app, true);
        AdminControlsActivity activity = signedIn();
        deviceOwner(activity);
        ToggleButton toggle = activity.findViewById(R.id.allowWiFiChange);
        assertTrue(toggle.isChecked());

        toggle.performClick();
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
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        AdminControlsActivity activity = signedIn();
        ToggleButton toggle = activity.findViewById(R.id.toggleWiFiStatus);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        assertTrue(wifi.isWifiEnabled());
        // The radio goes off again before the delay ends: the toggle follows the real state.
        wifi.setWifiEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(toggle.isChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void statusBarToggleDisablesAndAllows() {
        AdminControlsActivity activity = signedIn();
        deviceOwner(activity);
        ToggleButton toggle = activity.findViewById(R.id.toggleStatusBar);

        toggle.performClick();
        assertTrue(DeviceOwnerShadow.statusBarDisabled);
        toggle.performClick();
        assertFalse(DeviceOwnerShadow.statusBarDisabled);
    }

    @Test
    public void bluetoothToggleFlipsItsRestriction() {
        AdminControlsActivity activity = signedIn();
        deviceOwner(activity);

        activity.findViewById(R.id.toggleBluetooth).performClick();
        assertTrue(restricted(UserManager.DISALLOW_BLUETOOTH));
        activity.findViewById(R.id.toggleBluetooth).performClick();
        assertFalse(restricted(UserManager.DISALLOW_BLUETOOTH));
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_WIFI));
    }

    @Test
    public void kioskButtonOpensPicker() {
        AdminControlsActivity activity = signedIn();
        activity.findViewById(R.id.selectKioskApps).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstalledAppsScreen.class.getName(), next.getComponent().getClassName());
    }
}
