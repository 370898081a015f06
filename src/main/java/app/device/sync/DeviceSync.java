package app.device.sync;

import android.content.Context;

import app.device.DeviceInfo;

import com.google.gson.reflect.TypeToken;

import io.fieldx.api.device.model.AppDetail;
import io.fieldx.api.device.model.FieldXDevice;
import io.fieldx.api.device.model.net.Envelope;
import io.fieldx.api.device.model.net.NetResponse;
import io.fieldx.api.device.model.restrictions.DeviceRestriction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Device record, restrictions and app list exchanged with the management server. */
public class DeviceSync {

    /** Sends the device record. */
    public static void sendDevice(Context context, FieldXDevice device) {
        ApiClient.send(context, "devices", new Envelope<>(DeviceInfo.getImeiNumber(context), device), NetResponse.class);
    }

    /** The restriction set the server holds for this device; empty when none or on failure. */
    public static Set<DeviceRestriction> fetchDeviceRestrictions(Context context) {
        Set<DeviceRestriction> set = ApiClient.send(context, "restrictions", null,
                new TypeToken<NetResponse<Set<DeviceRestriction>>>() {
                }.getType(), "imei", DeviceInfo.getImeiNumber(context));
        return set == null ? new HashSet<>() : set;
    }

    /** The apps the server lists for this device; empty when none or on failure. */
    public static List<AppDetail> fetchAppUpdates(Context context, boolean force) {
        List<AppDetail> apps = ApiClient.send(context, "apps", null,
                new TypeToken<NetResponse<List<AppDetail>>>() {
                }.getType(), "imei", DeviceInfo.getImeiNumber(context), "force", String.valueOf(force));
        return apps == null ? new ArrayList<>() : apps;
    }
}
