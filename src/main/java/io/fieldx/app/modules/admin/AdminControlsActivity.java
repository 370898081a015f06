/*
 * Gives a logged-in administrator on-screen controls for Wi-Fi, the status bar, a Bluetooth user
 * restriction and the choice of kiosk app. onCreate first sends anyone not logged in through the
 * PIN-based AuthManager to LoginActivity. It then syncs both Wi-Fi toggles with the stored
 * restriction flag and the radio's live state. The public methods taking a View are click handlers
 * bound from the layout, and they act through ControllerRouter, DeviceOwnerController and
 * WifiManager. Choosing a kiosk app runs InstalledAppsScreen for a result under request code 257.
 */
package io.fieldx.app.modules.admin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.view.View;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.PreferencesUtility;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.app.devices.R;
import io.fieldx.app.modules.login.LoginActivity;
import io.fieldx.app.modules.login.auth.AuthManager;
import io.fieldx.app.modules.login.auth.PinLoginService;
import io.fieldx.lib.ControllerRouter;

public class AdminControlsActivity extends AppCompatActivity {

    private ToggleButton wifiStatusToggle;
    private ToggleButton wifiAllowToggle;
    WifiManager wifiManager;
    private Handler handler;

    /**
     * Flips the Wi-Fi restriction, using the presence of the wifi_restriction preference as the
     * flag. When it is present, Wi-Fi is allowed and the key removed; otherwise Wi-Fi is
     * disallowed and the key stored as true.
     */
    public void allowUsingWiFi(View view) {
        if (PreferencesUtility.hasDefaultPref(this, "wifi_restriction")) {
            ControllerRouter.getInstance(this).applyControl(this, DeviceFeature.WIFI_ALLOW, null);
            PreferencesUtility.remove2(this, "wifi_restriction");
        } else {
            ControllerRouter.getInstance(this).applyControl(this, DeviceFeature.WIFI_DISALLOW, null);
            PreferencesUtility.putBoolean2(this, "wifi_restriction", true);
        }

        // Re-reads the flag instead of trusting the button, so the toggle is checked exactly when
        // no restriction is stored.
        wifiAllowToggle.setChecked(!PreferencesUtility.hasDefaultPref(this, "wifi_restriction"));
    }

    private void onKioskAppSelected() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 257 matches the request code passed in selectKioskApps, and InstalledAppsScreen sets
            // RESULT_OK only after a kiosk app is confirmed.
            if (requestCode == 257) {
                onKioskAppSelected();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_controls);

        if (!AuthManager.getInstance(new PinLoginService()).isLoggedIn()) {
            startActivity(new Intent(AdminControlsActivity.this, LoginActivity.class));
            finish();
            // Returning here skips view setup, since the activity is already finishing.
            return;
        }

        // The application context is used so the system service holds no reference to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        handler = new Handler();

        wifiStatusToggle = findViewById(R.id.toggleWiFiStatus);
        wifiAllowToggle = findViewById(R.id.allowWiFiChange);
        wifiAllowToggle.setChecked(!PreferencesUtility.hasDefaultPref(this, "wifi_restriction"));
        wifiStatusToggle.setChecked(wifiManager.isWifiEnabled());
    }

    public void selectKioskApps(View view) {
        startActivityForResult(new Intent(AdminControlsActivity.this, InstalledAppsScreen.class), 257);
    }

    public void toggleBluetooth(View view) {
        if (DeviceOwnerController.getInstance(this).hasUserRestriction(this, UserManager.DISALLOW_BLUETOOTH)) {
            DeviceOwnerController.getInstance(this).setUserRestriction(this, UserManager.DISALLOW_BLUETOOTH, true);
            wifiManager.setWifiEnabled(false);
        } else {
            DeviceOwnerController.getInstance(this).setUserRestriction(this, UserManager.DISALLOW_BLUETOOTH, false);
            wifiManager.setWifiEnabled(true);
        }
    }

    public void toggleStatusBar(View view) {
        // A ToggleButton has already flipped its checked state when the click is delivered, so
        // isChecked gives the state the user just chose.
        ToggleButton toggleButton = (ToggleButton) view;
        if (toggleButton.isChecked()) {
            DeviceOwnerController.getInstance(this).applyControl(this, DeviceFeature.ALLOW_STATUS_BAR, null);
        } else {
            DeviceOwnerController.getInstance(this).applyControl(this, DeviceFeature.DISALLOW_STATUS_BAR, null);
        }
    }

    public void toggleWiFiStatus(View view) {
        boolean isChecked = wifiStatusToggle.isChecked();
        // The toggle is re-synced from isWifiEnabled two seconds after the request, so if the
        // radio did not change state the button snaps back to the real value.
        wifiManager.setWifiEnabled(isChecked);
        // Give some time to settle
        handler.postDelayed(() -> wifiStatusToggle.setChecked(wifiManager.isWifiEnabled()), 2000);
    }
}
