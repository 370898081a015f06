/*
 * Gathers device facts for reporting: battery state from a battery status intent the caller passes
 * in, CPU load and maximum frequency from kernel files under /proc and /sys, storage sizes through
 * StatFs, screen metrics, memory, and MAC addresses. Every method is static and no state is kept
 * between calls. getHardwareInfo combines several of these readings into one HardwareInfo object.
 * The Wi-Fi MAC lookup chains a device owner query, a shell command run through an ADB session,
 * and a scan of network interfaces. Many failures are logged and turned into a fallback value such
 * as 0, -1, null or a placeholder address instead of being thrown.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.HardwarePropertiesManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import core.logging.Logger;
import app.util.ThreadUtils;
import lib.shell.exec.command.AdbCommand;
import lib.shell.session.AdbSessionFactory;
import org.apache.commons.lang3.StringUtils;
import io.fieldx.api.device.model.HardwareInfo;
import io.fieldx.api.device.model.enums.DeviceType;
import io.fieldx.api.mdm.DeviceOwnerController;
import app.installer.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class DeviceInfoUtils {
    /**
     * Maps the health extra of the battery intent to a label. A missing extra reads as -1 and,
     * like any code not listed, gives "unknown". The context argument is not used.
     */
    public static String getBatteryHealth(final Context context, final Intent batteryStatus) {
        String batteryHealth;
        final int health = batteryStatus.getIntExtra("health", -1);
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD: {
                batteryHealth = "Good";
                break;
            }
            case BatteryManager.BATTERY_HEALTH_COLD: {
                batteryHealth = "Cold";
                break;
            }
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: {
                batteryHealth = "Overheat";
                break;
            }
            case BatteryManager.BATTERY_HEALTH_DEAD: {
                batteryHealth = "Dead";
                break;
            }
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
                batteryHealth = "Over Voltage";
                break;
            }
            default: {
                batteryHealth = "unknown";
                break;
            }
        }
        return batteryHealth;
    }
    
    /**
     * Turns the raw level and its scale into a percentage, multiplying before dividing to keep
     * integer precision; for example, level 45 on scale 50 gives 4500 / 50 = 90.
     */
    public static int getBatteryLevel(final Context context, final Intent batteryStatus) {
        final int level = batteryStatus.getIntExtra("level", -1);
        final int scale = batteryStatus.getIntExtra("scale", -1);
        return level * 100 / scale;
    }
    
    /**
     * Returns "No Battery" when the present extra is false or absent, before the plug source is
     * read. A plugged value of 0 means running on battery and maps to "Discharging"; any unlisted
     * value, including the -1 default, stays "unknown".
     */
    public static String getPlugType(final Context context, final Intent batteryStatus) {
        String plug = "No Battery";
        final boolean isPresent = batteryStatus.getBooleanExtra("present", false);
        if (!isPresent) {
            return plug;
        }
        final int plugged = batteryStatus.getIntExtra("plugged", -1);
        plug = "unknown";
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC: {
                plug = "AC";
                break;
            }
            case BatteryManager.BATTERY_PLUGGED_WIRELESS: {
                plug = "Wireless";
                break;
            }
            case BatteryManager.BATTERY_PLUGGED_USB: {
                plug = "USB";
                break;
            }
            case 0: {
                plug = "Discharging";
                break;
            }
        }
        return plug;
    }
    
    // Samples /proc/stat twice and returns the share of non-idle time between the two samples.
    public static float getCpuUsage(final Context context) {
        // When split on single spaces, the aggregate cpu line has an empty token after its label,
        // so index 5 is the idle counter and indexes 2 to 4 and 6 to 8 are user, nice, system,
        // iowait, irq and softirq, summed as busy time.
        try {
            final RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String[] toks = reader.readLine().split(" ");
            final long idle1 = Long.parseLong(toks[5]);
            final long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try {
                // The pause lets the counters advance between samples; an interrupt only shortens
                // the wait.
                Thread.sleep(360L);
            }
            catch (Exception ex) {}
            // Rewinding lets the same reader take the second sample from the top of the file.
            reader.seek(0L);
            final String load = reader.readLine();
            reader.close();
            toks = load.split(" ");
            final long idle2 = Long.parseLong(toks[5]);
            final long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            // Busy delta over total delta: if busy time grows by 90 ticks and idle by 270, the
            // result is 90 / 360 = 0.25. The value is a fraction, not a percentage. Parse and
            // index errors are not IOExceptions and reach the caller.
            return (float)(cpu2 - cpu1) / (cpu2 + idle2 - (cpu1 + idle1));
        }
        catch (IOException ex) {
            Logger.logError(DeviceInfoUtils.class, "Unable to get CPU Usage. " + ex.getMessage());
            // -1 signals that /proc/stat could not be read.
            return -1.0f;
        }
    }
    
    public static boolean isExternalStorageMounted() {
        // Compares against the state for a readable and writable mount, so read-only or absent
        // media count as not mounted.
        return Environment.getExternalStorageState().equals("mounted");
    }
    
    public static long getExternalStorageFreeSize() {
        long result = 0L;
        // Returns 0 when external storage is not mounted.
        if (isExternalStorageMounted()) {
            final File f = Environment.getExternalStorageDirectory();
            final StatFs stat = new StatFs(f.getPath());
            long blockSize = 0L;
            long availableBlocks = 0L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            // Free bytes are available blocks times block size; below API 18 both factors stay 0,
            // so the result is 0.
            result = availableBlocks * blockSize;
        }
        return result;
    }
    
    // Prefers the hardware battery sensor; otherwise uses the battery intent, which reports tenths of a degree.
    public static double getBatteryTemperature(final Context context, final Intent batteryStatus) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Any exception in this branch falls through to the intent value.
                final HardwarePropertiesManager hardwarePropertiesManager = (HardwarePropertiesManager) context.getSystemService("hardware_properties");
                final float[] result = hardwarePropertiesManager.getDeviceTemperatures(HardwarePropertiesManager.DEVICE_TEMPERATURE_BATTERY, HardwarePropertiesManager.TEMPERATURE_CURRENT);
                if (result.length > 0) {
                    // -Float.MAX_VALUE is the manager's marker for an unavailable reading,
                    // reported here as -1.
                    if (result[0] == -Float.MAX_VALUE) {
                        return -1.0;
                    }
                    // Truncates to two decimals: 31.456 becomes 3145.6, is cast to 3145, then
                    // divided back to 31.45.
                    return (int)(result[0] * 100.0) / 100.0;
                }
            }
        }
        catch (Exception e) {}
        // A missing extra takes the -10 default and gives -1.0, the same value the sensor branch
        // uses for an unavailable reading; 315 gives 31.5.
        return batteryStatus.getIntExtra("temperature", -10) / 10.0;
    }
    
    public static String getBluetoothAddress() {
        // This all-zero address is returned when the adapter lookup throws, for example when
        // getDefaultAdapter returns null on a device without Bluetooth.
        String btAddr = "00:00:00:00:00:00";
        try {
            btAddr = BluetoothAdapter.getDefaultAdapter().getAddress();
        }
        catch (Exception e) {
            Logger.logException(DeviceInfoUtils.class, e);
        }
        return btAddr;
    }
    
    public static double getCpuMaxFreq(final Context context) {
        try {
            final RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            final String load = reader.readLine();
            // The file holds the frequency in kHz, so dividing by 1,000,000 gives GHz: 2016000
            // becomes 2.016.
            final double result = Double.parseDouble(load) / 1000000.0;
            reader.close();
            return result;
        }
        catch (Exception e) {
            Logger.logException(DeviceInfoUtils.class, e);
            // 0.0 means the frequency file was missing or unreadable.
            return 0.0;
        }
    }
    
    /**
     * Fills a HardwareInfo from the other getters. Internal storage has its own catch, so a
     * failure there leaves only that field unset. Any other exception discards the object and
     * returns null.
     */
    public static HardwareInfo getHardwareInfo(final Context context) {
        HardwareInfo hardwareInfo = null;
        try {
            hardwareInfo = new HardwareInfo();
            hardwareInfo.setBootloader(Build.BOOTLOADER);
            hardwareInfo.setCpuSpeed(getCpuMaxFreq(context));
            hardwareInfo.setDeviceFingerprint(Build.FINGERPRINT);
            hardwareInfo.setDeviceType(getDeviceType(context));
            hardwareInfo.setFingerprintSensor(hasFingerprintSensor(context));
            try {
                hardwareInfo.setInternalStorageSize(getInternalStorageSize());
            }
            catch (Exception e) {
                Logger.logException(DeviceInfoUtils.class, e);
            }
            hardwareInfo.setManufacturer(Build.MANUFACTURER);
            hardwareInfo.setModel(Build.MODEL);
            hardwareInfo.setOperatingSystem(Build.VERSION.RELEASE);
            // The SDK level is stored as text; for example, 33 becomes "33".
            hardwareInfo.setOsVersion(Build.VERSION.SDK_INT + "");
            hardwareInfo.setRadioHwVersion(Build.getRadioVersion());
            hardwareInfo.setScreenHeight(getScreenHeight(context));
            hardwareInfo.setScreenWidth(getScreenWidth(context));
            hardwareInfo.setScreenDensity(getScreenDensity(context));
            hardwareInfo.setScreenSize(getScreenSize(context));
            // Index 0 of getMemoryInfo is total RAM in bytes.
            hardwareInfo.setTotalMemory(getMemoryInfo(context)[0]);
        }
        catch (Exception ex) {
            Logger.logException(DeviceInfoUtils.class, ex);
            return null;
        }
        return hardwareInfo;
    }
    
    // Classifies the device by its screen diagonal in inches.
    @DeviceType
    public static final int getDeviceType(Context context) {
        // Pixels divided by the dpi of each axis give inches, and the diagonal decides the class.
        // For example, 1080 by 2340 pixels at 400 dpi gives 2.7 and 5.85 inches and a diagonal
        // near 6.44, so PHONE.
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final float yInches = dm.heightPixels / dm.ydpi;
        final float xInches = dm.widthPixels / dm.xdpi;
        final double screenSize = Math.sqrt(xInches * xInches + yInches * yInches);
        // The ranges are checked top down and do not overlap: above 10.1 is TV, above 7.0 is
        // tablet, above 6.5 is phablet, and 2.0 to 6.5 is phone.
        if (screenSize > 10.1) {
            return DeviceType.TV;
        }
        if (screenSize <= 10.1 && screenSize > 7.0) {
            return DeviceType.TABLET;
        }
        if (screenSize <= 7.0 && screenSize > 6.5) {
            return DeviceType.PHABLET;
        }
        if (screenSize <= 6.5 && screenSize >= 2.0) {
            return DeviceType.PHONE;
        }
        // Diagonals under 2 inches end here, and so does a NaN diagonal, since every comparison
        // above is false for it.
        return DeviceType.WATCH;
    }
    
    @SuppressWarnings("deprecation")
    public static double getInternalStorageFreeSize() {
        // Measures the data partition. The free-block product is computed as a long and widened to
        // double on return.
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else {
            // Before API 18 only the int getters exist, and their results are widened to long
            // before multiplying.
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return availableBlocks * blockSize;
    }
    
    public static String getEthernetMacAddress() {
        // The output callback appends to this buffer, which is read once the command has finished.
        final StringBuffer output = new StringBuffer();
        // The pipeline picks the link/ether line of eth0 and trims it down to one field.
        final String command = "ip addr show eth0 | grep \"link/ether\" | xargs | cut -F2";
        try {
            final AdbCommand adbIface = new AdbCommand(0, new String[] { command }) {
                @Override
                public void onOutput(final int cmdId, final String out) {
                    output.append(out);
                }
            };
            AdbSessionFactory.create(false).execute(adbIface);
            // Polls with a short sleep until the command is no longer running and reports
            // finished, so the calling thread blocks for the whole run.
            while (adbIface.isRunning() || !adbIface.isFinished()) {
                ThreadUtils.sleep(1);
            }
            return output.toString();
        }
        catch (Exception ex) {
            Logger.logException(DeviceInfoUtils.class, ex);
            // null means the session or command failed; an empty string means the command ran
            // without output.
            return null;
        }
    }
    
    public static String getNetworkInfo(final Context context) {
        return DeviceInfo.getDeviceId(context);
    }
    
    public static int getScreenDensity(final Context context) {
        // density is a scale relative to 160 dpi, so multiplying gives back the dpi: 2.75 gives
        // 440.
        return (int)Math.round(context.getResources().getDisplayMetrics().density * 160.0);
    }
    
    public static int getScreenHeight(final Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
    
    public static double getScreenSize(final Context context) {
        try {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Same diagonal calculation as getDeviceType, but the raw inch value is returned.
            final float yInches = metrics.heightPixels / metrics.ydpi;
            final float xInches = metrics.widthPixels / metrics.xdpi;
            return Math.sqrt(Math.pow(xInches, 2.0) + Math.pow(yInches, 2.0));
        }
        catch (Exception ex) {
            // -1 signals that the display metrics could not be read.
            return -1.0;
        }
    }
    
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
    
    public static String getSelinuxStatus() {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. get is
            // static, so the receiver passed to invoke is ignored.
            final Class<?> c = Class.forName("android.os.SystemProperties");
            final Method get = c.getMethod("get", String.class);
            return (String)get.invoke(c, "ro.build.selinux");
        }
        catch (Exception ex) {
            // null covers any reflection failure, such as the class or method being unavailable.
            return null;
        }
    }
    
    @SuppressWarnings("deprecation")
    public static double getInternalStorageTotalSize() {
        // Same API-level split as the free-size method, but with total blocks instead of available
        // blocks.
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long totalBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        }
        else {
            totalBlocks = stat.getBlockCount();
            blockSize = stat.getBlockSize();
        }
        return totalBlocks * blockSize;
    }
    
    public static long getExternalStorageTotalSize() {
        long result = 0L;
        // Follows the rules of the external free-size method: 0 when not mounted, and 0 below API
        // 18.
        if (isExternalStorageMounted()) {
            final File f = Environment.getExternalStorageDirectory();
            final StatFs stat = new StatFs(f.getPath());
            long blockSize = 0L;
            long totalBlocks = 0L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }
            result = totalBlocks * blockSize;
        }
        return result;
    }
    
    public static double getInternalStorageSize() {
        // Delegates to the total size, not the free size, so callers get capacity in bytes.
        return getInternalStorageTotalSize();
    }
    
    /**
     * Returns {total, available} RAM in bytes as doubles.
     */
    public static double[] getMemoryInfo(final Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        return new double[] { memInfo.totalMem, memInfo.availMem };
    }
    
    // Tries the device owner API first, then the shell, then the wlan0 network interface.
    public static String getWifiMacAddress(final Context context) {
        // This placeholder is returned when no source yields an address.
        String macSerial = "02:00:00:00:00:00";
        try {
            if (DeviceOwnerController.isDeviceOwner(context)) {
                macSerial = DeviceOwnerController.getInstance(context).getWifiMacAddress(context);
                // An empty device owner result falls through, but it stays in macSerial and is
                // returned if no later step assigns a value.
                if (StringUtils.isNotEmpty(macSerial)) {
                    return macSerial;
                }
            }
            final String wlanMac = getWlanMacAddress();
            // The shell output must be exactly six hex pairs separated by ':' or '-'. Anything
            // else, including surrounding whitespace, moves on to the next source.
            if (StringUtils.isNotEmpty(wlanMac) && Pattern.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$", wlanMac)) {
                return wlanMac;
            }
            // Without ACCESS_WIFI_STATE neither of the remaining branches runs.
            if (PermissionUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Enumeration<NetworkInterface> interfaces = null;
                    try {
                        interfaces = NetworkInterface.getNetworkInterfaces();
                    }
                    catch (SocketException e) {
                        Logger.logException(DeviceNetworkCollector.class, e);
                    }
                    // Every interface with a hardware address is formatted, but only wlan0 is
                    // kept; if wlan0 is absent the earlier value stays.
                    while (interfaces != null && interfaces.hasMoreElements()) {
                        final NetworkInterface nif = interfaces.nextElement();
                        byte[] macBytes = new byte[0];
                        try {
                            macBytes = nif.getHardwareAddress();
                        }
                        catch (SocketException e) {
                            Logger.logException(DeviceNetworkCollector.class, e);
                        }
                        // Interfaces that report no hardware address are skipped.
                        if (macBytes == null || macBytes.length == 0) {
                            continue;
                        }
                        final StringBuilder macBuilder = new StringBuilder();
                        for (final byte b : macBytes) {
                            // %02X formats a negative byte as its unsigned value, so -1 becomes
                            // "FF:". The trailing colon is removed below.
                            macBuilder.append(String.format("%02X:", b));
                        }
                        if (macBuilder.length() > 0) {
                            macBuilder.deleteCharAt(macBuilder.length() - 1);
                        }
                        final String mac = macBuilder.toString();
                        if ("wlan0".equals(nif.getName())) {
                            macSerial = mac;
                        }
                    }
                }
                else {
                    // Before API 23 the address comes from the current Wi-Fi connection info.
                    @SuppressLint("WifiManagerLeak") final WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService("wifi");
                    if (wm != null) {
                        final WifiInfo wInfo = wm.getConnectionInfo();
                        macSerial = wInfo.getMacAddress();
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.logException(DeviceInfoUtils.class, ex);
        }
        return macSerial;
    }
    
    private static String getWlanMacAddress() {
        // Same shell lookup as getEthernetMacAddress, but for wlan0; getWifiMacAddress validates
        // the format of the result.
        final StringBuffer output = new StringBuffer();
        final String command = "ip addr show wlan0 | grep \"link/ether\" | xargs | cut -F2";
        try {
            final AdbCommand adbIface = new AdbCommand(0, new String[] { command }) {
                @Override
                public void onOutput(final int cmdId, final String out) {
                    output.append(out);
                }
            };
            AdbSessionFactory.create(false).execute(adbIface);
            while (adbIface.isRunning() || !adbIface.isFinished()) {
                ThreadUtils.sleep(1);
            }
            return output.toString();
        }
        catch (Exception ex) {
            Logger.logException(DeviceInfoUtils.class, ex);
            return null;
        }
    }
    
    @SuppressLint("NewApi")
    public static boolean hasFingerprintSensor(final Context context) {
        // FingerprintManager exists only from API 23, so older devices report no sensor; a null
        // manager also reads as none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final FingerprintManager fingerprintManager = (FingerprintManager)context.getSystemService("fingerprint");
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
        return false;
    }
}
