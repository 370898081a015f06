/*
 * Builds the device record by gathering identifiers, the push token, install and manager details,
 * app version and suspension state into one FieldXDevice. Each identifier getter falls back to a
 * second source when the first one fails, so createDevice does not stop on a missing value.
 * Suspension state comes from the preferences kept by SubscriptionManager2.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.installer.util.DeviceIdentifiers;
import app.installer.util.PermissionUtils;
import core.logging.Logger;

import io.fieldx.api.device.model.FieldXDevice;
import io.fieldx.api.device.model.enums.DeviceStatus;
import io.fieldx.lib.ControllerRouter;
import io.fieldx.lib.FieldXLibrary;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DeviceInfo {

    public static FieldXDevice createDevice(Context context){
        FieldXDevice device = new FieldXDevice();
        device.setDeviceId(getDeviceId(context));
        device.setGcmId(FieldXLibrary.get().getFcmToken());
        device.setInstallType(ControllerRouter.getInstance(context).getInstallType(context));
        device.setManagerInstance(ControllerRouter.getInstance(context).getActiveManagerName(context));
        // The LAN address is read only while Ethernet is connected, so Wi-Fi-only devices never
        // get setLanMacAddr called.
        if(DeviceNetworkCollector.isEthernetConnected()){
            device.setLanMacAddr(DeviceInfo.getLanMacAddress());
        }
        device.setImeiNumber(getImeiNumber(context));
        device.setSerialNumber(getSerialNumber(context));
        device.setBluetoothMacAddr(DeviceInfoUtils.getBluetoothAddress());
        device.setWifiMacAddr(DeviceInfoUtils.getWifiMacAddress(context));
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appVersion = null;
            // The version text is "name (code)", e.g. "2.3 (45)", and API 28 and later use the
            // long version code. Any failure during the package lookup skips setVersion entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersion = pInfo.versionName + " (" + pInfo.getLongVersionCode()+ ')';
            } else {
                appVersion = pInfo.versionName + " (" + pInfo.versionCode + ')';
            }
            device.setVersion(appVersion);
        } catch (Exception e) {
        }
        device.setDeviceLastSuspendTime(SubscriptionManager2.getSuspendedTime(context));
        // The device is reported BLOCKED whenever SubscriptionManager2 holds a positive suspend
        // time or the forced flag.
        device.setDeviceStatus(SubscriptionManager2.isSuspended(context)? DeviceStatus.BLOCKED:DeviceStatus.ACTIVE);
        return device;
    }



    public static String getImeiNumber(Context context) {
        String imei = DeviceIdentifiers.getImei(context);
        // Only a null IMEI falls back to the Android ID; an empty string is returned as it is.
        if (imei == null) {
            imei = DeviceIdentifiers.getAndroidId(context);
        }
        return imei;
    }


    public static String getLanMacAddress() {
        try {
            String ethernetMac = DeviceInfoUtils.getEthernetMacAddress();
            // The helper's value is accepted only if it is six hex pairs joined by ':' or '-'.
            // Otherwise the sysfs address file for eth0 is tried.
            if(StringUtils.isNotEmpty(ethernetMac) && Pattern.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$",ethernetMac)){
                return ethernetMac;
            }
            File f = new File("/sys/class/net/eth0/address");
            if (f.exists()) {
                // The first 17 characters are the colon-separated address without its trailing
                // newline. A shorter file makes substring throw, which is caught and logged, and
                // the all-zero address is returned.
                return FileUtils.readFileToString(f).toUpperCase().substring(0, 17);
            }
        } catch (Exception e) {
            Logger.logException(DeviceInfo.class, e);
        }
        return "00:00:00:00:00:00";
    }

    public static String getSerialNumber(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the serial needs READ_PHONE_STATE. Without that permission,
                // or if the call throws, the legacy Build.SERIAL field is returned.
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    return Build.getSerial();
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getClass(),"Serial Number read exception: "+ex.getMessage());
        }
        return Build.SERIAL;
    }

    public static String getDeviceId(Context context) {
        String androidId = DeviceIdentifiers.getAndroidId(context);
        // With WRITE_SECURE_SETTINGS the ID is also copied into both secure and global settings. A
        // failed write is ignored, and the ID is returned either way.
        if (PermissionUtils.hasPermission(context, "android.permission.WRITE_SECURE_SETTINGS")) {
            try {
                Settings.Secure.putString(context.getContentResolver(), "fieldx_android_id", androidId);
                Settings.Global.putString(context.getContentResolver(), "fieldx_android_id", androidId);
            } catch (Exception ex) {
            }
        }
        return androidId;
    }

}
