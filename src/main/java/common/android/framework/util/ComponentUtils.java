package common.android.framework.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Enabled-state changes of the app's own components.
 */
public class ComponentUtils {

    public static void disableComponent(Context context, Class<?> component) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
