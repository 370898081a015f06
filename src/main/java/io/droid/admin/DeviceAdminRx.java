package io.droid.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's default device-admin component (res/xml/device_admin.xml).
 */
public class DeviceAdminRx extends DeviceAdminReceiver {
}
