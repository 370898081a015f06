/*
 * Tells whether the app runs under the system uid; ControllerRouter reports such an install as
 * PLATFORM.
 */
package io.fieldx.api.mdm;

import android.content.Context;
import android.os.Process;

public class SystemDeviceController {

    // True when the app runs as the system user (uid 1000), i.e. signed with the platform key
    public static boolean isSystemUid(Context context) {
        return context.getApplicationInfo().uid == Process.SYSTEM_UID;
    }
}
