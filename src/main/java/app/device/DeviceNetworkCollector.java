/*
 * Collects connectivity details into a DeviceNetworkInfo: carrier, country, SIM subscriptions,
 * phone number, roaming, VPN, and which transports are connected. The constructor caches a
 * TelephonyManager that instance methods read for SIM and carrier state. getDeviceNetworkInfo
 * calls the other getters in turn and merges their results. The ethernet and VPN checks are static
 * and look only at interface names. The network type combines ConnectivityManager's active network
 * with the telephony generation.
 */
package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import core.logging.Logger;
import io.fieldx.api.device.model.DeviceNetworkInfo;
import io.fieldx.api.device.model.NetworkSubscription;
import io.fieldx.api.device.model.TelephonyInfo;
import io.fieldx.api.device.model.enums.NetworkType;
import app.installer.util.PermissionUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Class to collect details of network connectivity.
 */
public class DeviceNetworkCollector {
	/**
	 * May be null; every use below checks it first.
	 */
	private TelephonyManager telephonyManager;
	
	public DeviceNetworkCollector(final Context context) {
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	private boolean isMobileDataActive(final Context context) {
		
		// Counts as active only with a ready SIM and a data state other than disconnected, so
		// connecting or suspended states also count.
		return this.telephonyManager != null && this.telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && this.telephonyManager.getDataState() != TelephonyManager.DATA_DISCONNECTED;
	}
	
	public static boolean isEthernetConnected() {
		
		// Only the presence of an eth0 interface is checked, not whether it is up.
		final List<String> interfaces = getNetworkInterfaceNames();
		if (interfaces.contains("eth0")) {
			return true;
		}
		return false;
	}
	
	private static List<String> getNetworkInterfaceNames() {
		final List<String> interfaceNameList = new ArrayList<>();
		List<NetworkInterface> interfaces = null;
		try {
			interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		}
		catch (SocketException ex) {
			Logger.logException(DeviceNetworkCollector.class, ex);
			// A lookup failure gives an empty list, so callers see no interfaces instead of an
			// error.
			return new ArrayList<>();
		}
		
		for (final NetworkInterface networkInterface : interfaces) {
			interfaceNameList.add(networkInterface.getName());
		}
		return interfaceNameList;
	}
	
	private String getPhoneNumber(final Context context) {
		try {
			final TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any one of the three permissions is enough to ask for the number; "NP" is returned
			// only when all three are denied.
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				
				return "NP";
			}
			// Can be null or empty when the SIM does not store a number.
			return tMgr.getLine1Number();
		}
		catch (Exception ex) {
			Logger.logException(DeviceNetworkCollector.class, ex);
			// "NA" marks a failure while reading, as distinct from "NP" for missing permission.
			return "NA";
		}
	}
	
	// A VPN is taken to be on when the tun0 interface is up.
	public static boolean isVpnOn() {
		final List<String> interfaceNameList = new ArrayList<>();
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface networkInterface : interfaces) {
				// Only interfaces that are up count, so a tun0 that is down reads as off. A
				// failure while listing keeps whatever names were collected so far.
				if (networkInterface.isUp()) {
					interfaceNameList.add(networkInterface.getName());
				}
			}
		}
		catch (Exception ex) {}
		return interfaceNameList.contains("tun0");
	}
	
	@SuppressWarnings("deprecation")
	public final String getCarrierName() {
		// CDMA phones and a missing manager give null; otherwise the operator name is lowercased
		// in the default locale.
		if (this.telephonyManager != null && this.telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			return this.telephonyManager.getNetworkOperatorName().toLowerCase(Locale.getDefault());
		}
		return null;
	}
	
	public final String getCountryIso() {
		String countryISO;
		// The SIM country is used only when the SIM is ready; otherwise the default locale's
		// country is used, so an en_US locale gives "us".
		if ((this.telephonyManager != null) && (this.telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)) {
			countryISO = this.telephonyManager.getSimCountryIso().toLowerCase(Locale.getDefault());
		}
		else {
			final Locale locale = Locale.getDefault();
			countryISO = locale.getCountry().toLowerCase(locale);
		}
		return countryISO;
	}
	
	public DeviceNetworkInfo getDeviceNetworkInfo(final Context context) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		
		final DeviceNetworkInfo deviceNetworkInfo = new DeviceNetworkInfo();
		
		// Any phone type other than GSM is reported as "CDMA".
		deviceNetworkInfo.setCarrierType(this.telephonyManager != null && this.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ? "GSM" : "CDMA");
		deviceNetworkInfo.setCurrentCarrier(getCarrierName());
		deviceNetworkInfo.setCountry(this.getCountryIso());
		TelephonyInfo telephonyInfo = new TelephonyInfo();
		// The same TelephonyInfo supplies the data carrier and the subscription list used for the
		// SIM slots below.
		deviceNetworkInfo.setDataCarrierName(telephonyInfo.getDataActiveCarrier(context));
		// Dual SIM means exactly two phone slots, so any other count reads as false.
		deviceNetworkInfo.setDualSim(this.telephonyManager != null && this.telephonyManager.getPhoneCount() == 2);
		deviceNetworkInfo.setNetworkType(getNetworkType(context));
		
		List<NetworkSubscription> subs = telephonyInfo.getSubscriptions(context);
		// Subscriptions fill sim1 and sim2 in list order. A null or empty list leaves both unset,
		// and entries after the second are ignored.
		if (subs != null && !subs.isEmpty()) {
			deviceNetworkInfo.setSim1(subs.get(0));
		}
		
		if (subs != null && subs.size() > 1) {
			deviceNetworkInfo.setSim2(subs.get(1));
		}
		deviceNetworkInfo.setPhoneNumber(getPhoneNumber(context));
		// Roaming reflects only the active network, and no active network reads as not roaming.
		deviceNetworkInfo.setRoamingStatus(activeNetwork != null && activeNetwork.isRoaming());
		deviceNetworkInfo.setVpnOn(isVpnOn());
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean is3g = false;
		boolean isWifi = false;
		
		// Every network is checked, not only the active one, and the results are OR-ed together,
		// so Wi-Fi and mobile can both be true.
		Network[] networks = manager.getAllNetworks();
		NetworkInfo networkInfo;
		for (Network mNetwork : networks) {
			networkInfo = manager.getNetworkInfo(mNetwork);
			if (networkInfo == null)
				continue;
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				isWifi |= networkInfo.isConnected();
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				is3g |= networkInfo.isConnected();
		}
		deviceNetworkInfo.setMobileDataOn(is3g);
		deviceNetworkInfo.setWifiDataOn(isWifi);
		// mobileDataUsed comes from the telephony data state, while mobileDataOn comes from
		// connected mobile networks.
		deviceNetworkInfo.setMobileDataUsed(isMobileDataActive(context));
		return deviceNetworkInfo;
	}
	
	public final NetworkType getNetworkType(final Context context) {
		NetworkType networkType = NetworkType.UNKNOWN;
		// Without ACCESS_NETWORK_STATE the type stays UNKNOWN.
		if (PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
			@SuppressLint("MissingPermission") final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null) {
				final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
				if (networkInfo == null) {
					networkType = NetworkType.UNKNOWN;
				}
				else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_WIMAX) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						final TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						// A mobile connection without a ready SIM stays UNKNOWN.
						if (teleManager != null && teleManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
							switch (teleManager.getNetworkType()) {
								case TelephonyManager.NETWORK_TYPE_CDMA:
								case TelephonyManager.NETWORK_TYPE_EDGE:
								case TelephonyManager.NETWORK_TYPE_GPRS:
								case TelephonyManager.NETWORK_TYPE_1xRTT:
								case TelephonyManager.NETWORK_TYPE_IDEN: {
									networkType = NetworkType.CELLULAR_2G;
									break;
								}
								case TelephonyManager.NETWORK_TYPE_EVDO_0:
								case TelephonyManager.NETWORK_TYPE_EVDO_A:
								case TelephonyManager.NETWORK_TYPE_UMTS:
								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_HSPA:
								case TelephonyManager.NETWORK_TYPE_EVDO_B:
								case TelephonyManager.NETWORK_TYPE_HSPAP: {
									networkType = NetworkType.CELLULAR_3G;
									break;
								}
								case TelephonyManager.NETWORK_TYPE_LTE: {
									networkType = NetworkType.CELLULAR_4G;
									break;
								}
								// An unknown type from telephony is kept apart from generations
								// the switch does not list, such as NR, which fall to the default.
								case TelephonyManager.NETWORK_TYPE_UNKNOWN: {
									networkType = NetworkType.CELLULAR_UNKNOWN;
									break;
								}
								default: {
									networkType = NetworkType.CELLULAR_UNIDENTIFIED_GEN;
									break;
								}
							}
						}
					}
				}
				else {
					networkType = NetworkType.WIFI_WIFIMAX;
				}
			}
		}
		return networkType;
	}
}
