package io.fieldx.lib.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Second device-admin component; DeviceOwnerController uses it instead of DeviceAdminRx when it
 * is the active admin.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
