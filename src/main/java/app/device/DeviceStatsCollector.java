package app.device;

import android.content.Context;
import android.location.LocationManager;

/**
 * Device state read from system services.
 */
public class DeviceStatsCollector {

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
