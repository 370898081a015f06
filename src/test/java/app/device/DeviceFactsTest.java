/*
 * Robolectric tests that seed platform services (StatFs, ActivityManager, a sticky battery
 * broadcast, telephony, connectivity) and check what DeviceInfoUtils, DeviceNetworkCollector and
 * DeviceInfo read back. The collected objects are serialized with JsonCodec.GSON and inspected by
 * field name, so a renamed field fails here. The screen figures come from the configured
 * qualifiers rather than from any stub.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import app.data.json.JsonCodec;
import testutil.StaticState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceFactsTest {

    private Application app;

    @Before
    public void setUp() {
        StaticState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storageBatteryScreenAndMemoryComeFromTheSystemServices() {
        // The arguments are block count 1000, free blocks 300 and available blocks 200, with
        // Robolectric's default 4096-byte block; the free-size assertion expects 4096*200, so free
        // size counts available blocks, not the 300 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        memory.availMem = 1_500_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Level 45 of scale 50 must read as 90 percent; temperature is in tenths of a degree, so
        // 315 reads as 31.5; health 2 and plugged 2 are the platform's good-health and USB codes.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45)
                .putExtra("scale", 50).putExtra("temperature", 315).putExtra("health", 2)
                .putExtra("present", true).putExtra("plugged", 2));
        // A null receiver registers nothing and just returns the sticky battery intent sent above,
        // which the battery getters take as input.
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        assertEquals(4096 * 1000, DeviceInfoUtils.getInternalStorageTotalSize(), 0);
        assertEquals(4096 * 200, DeviceInfoUtils.getInternalStorageFreeSize(), 0);
        assertEquals(90, DeviceInfoUtils.getBatteryLevel(app, battery));
        assertEquals(31.5, DeviceInfoUtils.getBatteryTemperature(app, battery), 0);
        assertEquals("Good", DeviceInfoUtils.getBatteryHealth(app, battery));
        assertEquals("USB", DeviceInfoUtils.getPlugType(app, battery));
        // Index 1 of the returned array carries availMem (1.5e9), while totalMem reaches the
        // hardware info as totalMemory.
        assertEquals(1.5e9, DeviceInfoUtils.getMemoryInfo(app)[1], 0);
        JsonObject hardware = JsonCodec.GSON.toJsonTree(DeviceInfoUtils.getHardwareInfo(app)).getAsJsonObject();
        assertEquals(720, hardware.get("screenWidth").getAsInt());
        assertEquals(1280, hardware.get("screenHeight").getAsInt());
        assertEquals(320, hardware.get("screenDensity").getAsInt());
        // The diagonal in inches is the pixel diagonal over the density: hypot(720, 1280) is about
        // 1468.6, and divided by 320 that is about 4.59.
        assertEquals(Math.hypot(720, 1280) / 320, hardware.get("screenSize").getAsDouble(), 1e-6);
        assertEquals(1, hardware.get("deviceType").getAsInt());
        assertEquals(4.0e9, hardware.get("totalMemory").getAsDouble(), 0);
        assertEquals(4096 * 1000, hardware.get("internalStorageSize").getAsDouble(), 0);
    }

    @Test
    public void networkInfoComesFromTelephonyAndConnectivity() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setNetworkOperatorName("Acme Mobile");
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimCountryIso("DE");
        telephony.setPhoneCount(2);
        telephony.setLine1Number("+4915550100");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setDataState(TelephonyManager.DATA_CONNECTED);

        JsonObject info = JsonCodec.GSON.toJsonTree(
                new DeviceNetworkCollector(app).getDeviceNetworkInfo(app)).getAsJsonObject();

        assertEquals("GSM", info.get("carrierType").getAsString());
        // The operator name and SIM country come back lower-cased, and a phone count of 2 is
        // reported as dualSim.
        assertEquals("acme mobile", info.get("currentCarrier").getAsString());
        assertEquals("de", info.get("country").getAsString());
        assertEquals(true, info.get("dualSim").getAsBoolean());
        assertEquals("+4915550100", info.get("phoneNumber").getAsString());
        // NETWORK_TYPE_LTE maps to CELLULAR_4G, and DATA_CONNECTED makes both mobileDataOn and
        // mobileDataUsed true while wifi stays off.
        assertEquals("CELLULAR_4G", info.get("networkType").getAsString());
        assertEquals(true, info.get("mobileDataOn").getAsBoolean());
        assertEquals(false, info.get("wifiDataOn").getAsBoolean());
        assertEquals(true, info.get("mobileDataUsed").getAsBoolean());
    }

    @Test
    public void networkInfoWithoutTelephonyOrWithAVanishedNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Registering null NetworkInfo means the lookup for this listed network yields nothing,
        // and collection must still complete.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(99), null); // disconnected after the listing
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.TELEPHONY_SERVICE);

        // With the telephony service also removed, collection falls back to false for dualSim and
        // mobileDataUsed instead of failing.
        JsonObject info = JsonCodec.GSON.toJsonTree(
                new DeviceNetworkCollector(app).getDeviceNetworkInfo(app)).getAsJsonObject();

        assertEquals(false, info.get("dualSim").getAsBoolean());
        assertEquals(false, info.get("mobileDataUsed").getAsBoolean());
    }

    @Test
    public void ethernetMacIsWhatTheShellPipelinePrints() {
        // src/test/shell stands in for the device's ip and toybox cut (see the pom's PATH)
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfoUtils.getEthernetMacAddress());
        // DeviceInfo.getLanMacAddress must report the same value as
        // DeviceInfoUtils.getEthernetMacAddress, both taken from the shell output.
        assertEquals("0a:1b:2c:3d:4e:5f", DeviceInfo.getLanMacAddress());
    }
}
