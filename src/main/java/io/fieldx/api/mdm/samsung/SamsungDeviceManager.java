/*
 * Drives Knox device management through one shared instance. It keeps the license acceptance flag
 * in preferences and activates the license with the skl value of an enterprise token loaded from
 * configuration. It maps each DeviceFeature command onto Knox policy calls. applyControl returns
 * the Knox result directly for the features it handles. Features that break out of the switch,
 * have no case, or throw are passed to forwardToDpc, which acts only when the app is device owner.
 * License activation needs an active device admin and a token with skl, and LicenseReceiver stores
 * the accepted flag when the Knox status broadcast reports success; setGlobalProxy and
 * restoreGlobalProxy share the saved proxy under "DEFAULT_PROXY".
 */
package io.fieldx.api.mdm.samsung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskSetting;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import core.logging.Logger;
import app.data.json.JsonCodec;

import app.prefs.PreferencesUtility;

import org.apache.commons.lang3.StringUtils;

import io.droid.admin.DeviceAdminRx;
import io.fieldx.api.device.dao.AuditLogsDao;
import io.fieldx.api.mdm.DeviceControllerIntf;
import io.fieldx.api.mdm.DeviceFeature;
import io.fieldx.api.mdm.MDMToken;
import io.fieldx.api.mdm.DeviceOwnerController;
import io.fieldx.lib.FieldXLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SamsungDeviceManager implements DeviceControllerIntf {

	/**
	 * Eagerly created singleton; the enterprise token it holds lives only in memory and is
	 * reloaded from configuration when missing.
	 */
	private static SamsungDeviceManager instance = new SamsungDeviceManager();
	/**
	 * Starts as an empty token; setEnterpriseToken replaces it with the parsed JSON, and when the
	 * result is null or has no skl, ensureEnterpriseToken tries loading again.
	 */
	private MDMToken enterpriseToken = new MDMToken();

	/**
	 * Probes for Knox by asking for the EnterpriseDeviceManager; NoSuchMethodError is listed
	 * separately because it is an Error and would escape a plain Exception catch.
	 */
	public static boolean isKnoxAvailable(Context context) {
		try {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
			return true;
		} catch (NoSuchMethodError | Exception e) {
			return false;
		}
	}

	/**
	 * Needs both the lower-cased manufacturer to equal "samsung" and a working Knox probe, so a
	 * Samsung build without Knox returns false.
	 */
	public static boolean isSamsungKnoxDevice(Context context) {
		return StringUtils.equals(Build.MANUFACTURER.toLowerCase(), "samsung") && isKnoxAvailable(context);
	}

	@Override
	public String getManagerName() {
		return "Samsung";
	}

	public static SamsungDeviceManager getInstance() {
		return instance;
	}

	@Override
	public boolean isActivated(Context context) {
		return isLicenseAccepted(context);
	}

	/**
	 * Persists the flag under "knoxLicenseAccepted", the same key isLicenseAccepted reads with a
	 * default of false.
	 */
	@Override
	public void saveLicenseStatus(Context context, boolean status) {
		PreferencesUtility.putBoolean2(context, "knoxLicenseAccepted", status);
	}

	@Override
	public void setEnterpriseToken(Context context, String token) {
		enterpriseToken = JsonCodec.fromJson(token, MDMToken.class);
	}

	private boolean isLicenseAccepted(Context context) {
		return PreferencesUtility.getBoolean2(context, "knoxLicenseAccepted", false);
	}

	// Knox License a.k.a Samsung Device Manager usage activation
	@Override
	public boolean startLicenseActivation(Context context) {
		// Returns true only when an activation request was actually sent: the device admin must be
		// active, a token with skl must be available, and the license must not already be recorded
		// as accepted. A true result does not mean the license is active; LicenseReceiver sets the
		// stored flag once the status broadcast reports success.
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		boolean adminStatus = edm.isAdminActive(new ComponentName(context, DeviceAdminRx.class));
		if (!adminStatus) {
			return false;
		} else if (!ensureEnterpriseToken(context)) {
			// Without a token there is no skl to activate with, so the failure is written to the
			// audit log under the "restrictions" category.
			AuditLogsDao.add(context, "Tokens not loaded yet. Please wait for a while or send Refresh command from Server", "restrictions");
			return false;
		}
		boolean accepted = isLicenseAccepted(context);
		if (!accepted) {
			KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(enterpriseToken.skl);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lazily loads the token from the "app_EnterpriseTokens" configuration string when none is
	 * held, then reports whether skl is present; a load that still yields no skl returns false and
	 * is retried on the next call.
	 */
	private boolean ensureEnterpriseToken(Context context) {
		if (enterpriseToken == null || enterpriseToken.skl == null)
			setEnterpriseToken(context, FieldXLibrary.getConfigString(context, "app_EnterpriseTokens"));
		return enterpriseToken != null && enterpriseToken.skl != null;
	}

	/**
	 * SamsungDeviceManager uninstalls itself
	 */
	@Override
	public boolean uninstallItself(Context context) {
		// Uninstallation of the own package has to be enabled before the uninstall call; the false
		// argument is the keep-data-and-cache flag of the Knox uninstall.
		String packageName = context.getPackageName();
		ApplicationPolicy appPolicy = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
		appPolicy.setApplicationUninstallationEnabled(packageName);
		return appPolicy.uninstallApplication(packageName, false);
	}

	/**
	 * -------------------------------------------------------------------------------------------------------------------------------- <p>
	 * SamsungDeviceManager execute commands methods
	 * --------------------------------------------------------------------------------------------------------------------------------
	 */
	@Override
	public String getOutput(Context context, DeviceFeature feature, Map<String, Object> params) {
		return null;
	}

	@Override
	public boolean applyControl(Context context, DeviceFeature feature, Map<String, Object> params) {
		try {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);

			boolean status = false;
			switch (feature) {
				case CLEAR_APP_CACHE: {
					// Concatenating with "" accepts any value type; a missing key becomes the text
					// "null".
					return edm.getApplicationPolicy().wipeApplicationData(params.get("packageName") + "");
				}
				case DISABLE_SETTINGS: {
					// Settings lockdown also keeps Wi-Fi allowed and cellular data on; &&
					// short-circuits, so a failed step skips the later ones and the case returns
					// false.
					status = edm.getRestrictionPolicy().allowSettingsChanges(false)
							&& edm.getRestrictionPolicy().allowWiFi(true)
							&& edm.getRestrictionPolicy().setCellularData(true);
					return status;
				}
				case ENABLE_SETTINGS: {
					return edm.getRestrictionPolicy().allowSettingsChanges(true);
				}
				case ENABLE_CAMERA: {
					return edm.getRestrictionPolicy().setCameraState(true);
				}
				case DISABLE_CAMERA: {
					return edm.getRestrictionPolicy().setCameraState(false);
				}
				case ALLOW_HARD_RESET: {
					return setHardResetAllowed(context, true);
				}
				case DISALLOW_HARD_RESET: {
					return setHardResetAllowed(context, false);
				}
				case WIPE_DEVICE: {
					return wipeDeviceAndForward(context);
				}
				case INSTALL_CERTIFICATE: {
					return installCertificate(context, params);
				}
				case ALLOW_MULTI_USER: {
					return setMultiUserAllowed(context, true);
				}
				case DISALLOW_MULTI_USER: {
					return setMultiUserAllowed(context, false);
				}
				case ALLOW_GLOBAL_PROXY: {
					return setGlobalProxy(context, params);
				}
				case DISABLE_GLOBAL_PROXY: {
					return restoreGlobalProxy(context);
				}
				case ENABLE_ADMIN_REMOVAL: {
					return setAdminRemovable(context, context.getPackageName(), true);
				}
				case DISABLE_ADMIN_REMOVAL: {
					return setAdminRemovable(context, context.getPackageName(), false);
				}

				case NOTIFICATION_BLACK_LIST_ADD: {
					return addNotificationBlackList(context, params);
				}
				case NOTIFICATION_BLACK_LIST_REMOVE: {
					return removeNotificationBlackList(context, params);
				}

				case NOTIFICATION_ALLOW_ALL: {
					return clearNotificationBlackList(context);
				}

				case WIFI_ALLOW:
				case WIFI_DISALLOW: {
					// Both Wi-Fi cases share one handler that picks the direction by comparing
					// with WIFI_ALLOW, then break so the command is also forwarded to the device
					// owner controller.
					setWifiAllowed(context, DeviceFeature.WIFI_ALLOW == feature);
					break;
				}
				case DATA_ALLOW: {
					return edm.getRestrictionPolicy().setCellularData(true);
				}
				case DATA_DISALLOW: {
					return edm.getRestrictionPolicy().setCellularData(false);
				}
				case APP_START: {
					return edm.getApplicationPolicy().startApp(params.get("packageName") + "", null);
				}
				case APP_STOP: {
					return edm.getApplicationPolicy().stopApp(params.get("packageName") + "");
				}

				case ALLOW_USB_DEBUGGING: {
					return edm.getRestrictionPolicy().setUsbDebuggingEnabled(true);
				}
				case DISALLOW_USB_DEBUGGING: {
					return edm.getRestrictionPolicy().setUsbDebuggingEnabled(false);
				}
				case ALLOW_USB_STORAGE: {
					// The custom SystemManager call signals success with 0 while the restriction
					// call returns a boolean; here a mass storage failure skips the host storage
					// call.
					status = CustomDeviceManager.getInstance().getSystemManager().setUsbMassStorageState(true) == 0;
					status = status && edm.getRestrictionPolicy().allowUsbHostStorage(true);

					return status;
				}
				case DISALLOW_USB_STORAGE: {
					status = CustomDeviceManager.getInstance().getSystemManager().setUsbMassStorageState(false) == 0;
					// The restriction call is evaluated first, so host storage is blocked even
					// when the mass storage call failed.
					status = edm.getRestrictionPolicy().allowUsbHostStorage(false) && status;

					return status;
				}
				case ALLOW_USB_TETHERING: {
					status = edm.getRestrictionPolicy().setBluetoothTethering(true) && edm.getRestrictionPolicy().setUsbTethering(true);

					return status;
				}
				case DISALLOW_USB_TETHERING: {
					status = edm.getRestrictionPolicy().setBluetoothTethering(false) && edm.getRestrictionPolicy().setUsbTethering(false);

					return status;
				}

				case ALLOW_USB_CHARGING: {
					// setUsbConnectionType reports success as 0, and the media player change runs
					// only after that succeeds.
					status = CustomDeviceManager.getInstance().getSystemManager().setUsbConnectionType(4) == 0;
					status = status && edm.getRestrictionPolicy().setUsbMediaPlayerAvailability(false);

					return status;
				}
				case ALLOW_USB_DEFAULT: {
					status = CustomDeviceManager.getInstance().getSystemManager().setUsbConnectionType(0) == 0;

					return status;
				}
				case ENABLE_VOICE_CALL: {
					// The voice call cases ignore the individual results and return true once all
					// three calls complete without throwing.
					edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(false);
					edm.getBluetoothPolicy().allowOutgoingCalls(true);
					edm.getApplicationPolicy().enableVoiceDialer();
					return true;
				}
				case DISABLE_VOICE_CALL: {
					edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(true);
					edm.getApplicationPolicy().disableVoiceDialer();
					edm.getBluetoothPolicy().allowOutgoingCalls(false);
					return true;
				}
				case ALLOW_TEXT: {
					PhoneRestrictionPolicy policy = edm.getPhoneRestrictionPolicy();
					// Covers SMS and MMS in both directions; && stops at the first false and
					// leaves the later settings unchanged.
					return policy.allowIncomingSms(true) && policy.allowOutgoingSms(true) && policy.allowIncomingMms(true) && policy.allowOutgoingMms(true);
				}
				case SMS_DISABLE: {
					return edm.getPhoneRestrictionPolicy().allowOutgoingSms(false);
				}
				case SMS_ENABLE: {
					return edm.getPhoneRestrictionPolicy().allowOutgoingSms(true);
				}
				case DISALLOW_TEXT: {
					PhoneRestrictionPolicy policy = edm.getPhoneRestrictionPolicy();
					return policy.allowIncomingSms(false) && policy.allowOutgoingSms(false) && policy.allowIncomingMms(false) && policy.allowOutgoingMms(false);
				}

				case KIOSK_ENABLE: {
					// The "kiosk" value must be a KioskSetting, because enableKiosk casts it; any
					// other type throws ClassCastException, which the outer catch logs before
					// forwarding.
					Object kiosk = params.get("kiosk");
					return enableKiosk(context, kiosk);
				}
				case KIOSK_DISABLE: {
					Object kiosk = params.get("kiosk");
					return disableKiosk(context, kiosk);
				}
				case DISALLOW_NOTIFICATIONS: {
					return disallowNotifications(context);
				}
				case ALLOW_NOTIFICATIONS: {
					return clearNotificationBlackList(context);
				}
				case SET_DEFAULT: {
					return setDefaultApplication(context, params);
				}

				case REBOOT: {
					// Reboot goes through the password policy, and whether it succeeds or raises
					// SecurityException the case breaks, so the command also reaches forwardToDpc
					// after the switch.
					PasswordPolicy passwordPolicy = edm.getPasswordPolicy();
					try {
						passwordPolicy.reboot("kiosk");
						break;
					} catch (SecurityException e) {
						Logger.logException(getClass(), e);
						Logger.info(getClass(), "SecurityException: " + e);
						forwardToDpc(context, feature, null);
						break;
					}
				}
				default: {
				}
			}
			return forwardToDpc(context, feature, params);
		} catch (Exception e) {
			Logger.error(SamsungDeviceManager.class, "Samsung Device Manage failed with Exception. Forwarding to DPC as fallback");
			Logger.logException(SamsungDeviceManager.class, e);
		}
		return forwardToDpc(context, feature, params);
	}

	/**
	 * Both calls always run because the factory reset call is evaluated before && status, so a
	 * failed recovery setting does not skip it; exceptions are logged and reported as false.
	 */
	public boolean setRecoveryAndFactoryReset(Context context, boolean allow) {
		try {
			Logger.info(getClass(), "SamsungDeviceManager: " + allow);
			RestrictionPolicy restrictionPolicy = EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy();
			boolean status = restrictionPolicy.allowFirmwareRecovery(allow);
			status = restrictionPolicy.allowFactoryReset(allow) && status;

			return status;
		} catch (Exception e) {
			Logger.logException(SamsungDeviceManager.class, e);
			return false;
		}
	}

	/**
	 * adminName is the package whose admin removal protection is toggled; Knox exceptions are
	 * logged and turned into false.
	 */
	public boolean setAdminRemovable(Context context, String adminName, boolean removable) {
		try {
			return EnterpriseDeviceManager.getInstance(context).setAdminRemovable(removable, adminName);
		} catch (Exception e) {
			Logger.logException(SamsungDeviceManager.class, e);
			return false;
		}
	}

	/**
	 * When the app is not device owner nothing is applied and false is returned, so forwarded
	 * commands succeed only under the device owner path.
	 */
	private boolean forwardToDpc(Context context, DeviceFeature feature, Map<String, Object> params) {
		String command = feature + "";
		Logger.debug(SamsungDeviceManager.class, "Forwarding to DPC: " + command);
		if (DeviceOwnerController.isDeviceOwner(context)) {
			return DeviceOwnerController.getInstance(context).applyControl(context, feature, params);
		}
		return false;
	}

	/**
	 * Multiple users are toggled only where the device supports them, but user creation and
	 * removal are set in every case; any exception yields false.
	 */
	public boolean setMultiUserAllowed(Context context, boolean allow) {
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);

		try {
			if (edm.getMultiUserManager().multipleUsersSupported()) {
				edm.getMultiUserManager().allowMultipleUsers(allow);
			}

			edm.getMultiUserManager().allowUserCreation(allow);
			edm.getMultiUserManager().allowUserRemoval(allow);

			return true;
		} catch (Exception e) {
			Logger.logException(SamsungDeviceManager.class, e);
			return false;
		}
	}

	/**
	 * Same two Knox settings as setRecoveryAndFactoryReset, but factory reset goes first and a
	 * failure there skips firmware recovery because of the short-circuit &&.
	 */
	public boolean setHardResetAllowed(Context context, boolean allow) {
		try {
			Logger.info(getClass(), "SamsungDeviceManager: " + allow);
			RestrictionPolicy restrictionPolicy = EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy();
			boolean status = restrictionPolicy.allowFactoryReset(allow);
			status = status && restrictionPolicy.allowFirmwareRecovery(allow);

			return status;
		} catch (Exception e) {
			Logger.logException(SamsungDeviceManager.class, e);
			return false;
		}
	}

	@Override
	public boolean disableAdminRemoval(Context context, String packageName) {
		return setAdminRemovable(context, packageName, false);
	}

	@Override
	public boolean enableAdminRemoval(Context context, String packageName) {
		if (DeviceOwnerController.isDeviceOwner(context)) {
			DeviceOwnerController.getInstance(context).enableAdminRemoval(context, packageName);
		}
		return setAdminRemovable(context, packageName, true);
	}

	private boolean installCertificate(Context context, Map<String, Object> params) {

		return false;
	}

	/**
	 * Missing proxyAddress, proxyUsername, proxyPassword or allowedProxySites keys make toString
	 * throw, and the catch returns false.
	 */
	private boolean setGlobalProxy(Context context, Map<String, Object> params) {
		try {
			String proxyAddress = params.get("proxyAddress").toString(),
					proxyUsername = params.get("proxyUsername").toString(),
					proxyPassword = params.get("proxyPassword").toString();

			GlobalProxy proxy = EnterpriseDeviceManager.getInstance(context).getGlobalProxy();
			// Keep the current proxy so it can be restored later
			PreferencesUtility.putObject(context, "DEFAULT_PROXY", proxy.getGlobalProxy());

			ProxyProperties proxyProperties = new ProxyProperties();

			// Expects host:port, e.g. "proxy.local:8080" gives host proxy.local and port 8080; a
			// bare "proxy.local" or a non-numeric port such as "80a" returns false.
			String[] proxyArray = proxyAddress.split(":");
			if (proxyArray.length < 2) {
				return false;
			} else if (!StringUtils.isNumeric(proxyArray[1])) {
				return false;
			}

			String proxyDomain = proxyArray[0].trim();
			// isNumeric admits digits only, but a value past the int range still makes parseInt
			// throw, which the catch turns into false.
			int port = Integer.parseInt(proxyArray[1]);

			// Two auth entries are supplied: one with the credentials alone and one bound to this
			// host and port.
			List<AuthConfig> authConfigList = new ArrayList<>();
			authConfigList.add(new AuthConfig(proxyUsername, proxyPassword));
			authConfigList.add(new AuthConfig(proxyDomain, port, proxyUsername, proxyPassword));

			// The null check lets exclusions be built even when the fresh properties hold no list.
			List<String> exclusionList = proxyProperties.getExclusionList();

			if (exclusionList == null) {
				exclusionList = new ArrayList<>();
			}

			// Comma-separated sites, e.g. "a.com,b.com", become separate exclusion entries, and
			// the proxy host is added to the exclusions as well.
			String allowedProxySites = params.get("allowedProxySites").toString();
			if (StringUtils.isNotEmpty(allowedProxySites))
				exclusionList.addAll(Arrays.asList(allowedProxySites.split(",")));

			exclusionList.add(proxyArray[0]);

			proxyProperties.setHostname(proxyDomain);
			proxyProperties.setPortNumber(port);
			proxyProperties.setExclusionList(exclusionList);
			proxyProperties.setAuthConfigList(authConfigList);

			// Knox reports success for setGlobalProxy as 1.
			return proxy.setGlobalProxy(proxyProperties) == 1;
		} catch (Exception ex) {
			Logger.logException(SamsungDeviceManager.class, ex);
			return false;
		}
	}

	private boolean enableKiosk(Context context, Object kiosk) {
		KioskSetting kioskSetting = (KioskSetting) kiosk;

		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		edm.getKioskMode().enableKioskMode(kioskSetting);

		return true;
	}

	private boolean disableKiosk(Context context, Object kiosk) {
		KioskSetting kioskSetting = (KioskSetting) kiosk;

		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		edm.getKioskMode().disableKioskMode(kioskSetting);

		return true;
	}

	/**
	 * The own package is whitelisted before the "*" pattern is blacklisted so its notifications
	 * stay visible; only the blacklist result is returned.
	 */
	private boolean disallowNotifications(Context context) {
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		edm.getApplicationPolicy().addPackagesToNotificationWhiteList(Arrays.asList(context.getPackageName()));
		return edm.getApplicationPolicy().addPackagesToNotificationBlackList(Arrays.asList("*"));
	}

	private boolean addNotificationBlackList(Context context, Map<String, Object> params) {
		try {

			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);

			ApplicationPolicy appPolicy = edm.getApplicationPolicy();

			// Merges the current blacklist with the requested packages; here "packageName" must
			// hold a List, unlike the string use in other cases, or the cast fails and false is
			// returned.
			List<String> list = appPolicy.getPackagesFromNotificationBlackList();
			if (list == null) {
				list = new ArrayList<>();
			}

			list.addAll((List<String>) params.get("packageName"));

			return appPolicy.addPackagesToNotificationBlackList(list);

		} catch (Exception ex) {
			Logger.logException(SamsungDeviceManager.class, ex);
		}
		return false;
	}

	private boolean setDefaultApplication(Context context, Map<String, Object> params) {
		// params must carry an Intent under "intent" and a ComponentName under "cn"; other types
		// throw ClassCastException, which applyControl catches before forwarding.
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		return edm.getApplicationPolicy().setDefaultApplication((Intent) params.get("intent"), (ComponentName) params.get("cn"));
	}

	private boolean removeNotificationBlackList(Context context, Map<String, Object> params) {

		try {
			EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);

			ApplicationPolicy appPolicy = edm.getApplicationPolicy();

			// Removes every package currently on the blacklist, then clears the notification
			// lists.
			List<String> list = appPolicy.getPackagesFromNotificationBlackList();
			if (list == null) {
				list = new ArrayList<>();
			}

			appPolicy.removePackagesFromNotificationBlackList(list);
			appPolicy.clearPackagesFromNotificationList();
		} catch (Exception ex) {
			Logger.logException(SamsungDeviceManager.class, ex);
		}
		return false;
	}

	private boolean clearNotificationBlackList(Context context) {
		// Shared by NOTIFICATION_ALLOW_ALL and ALLOW_NOTIFICATIONS.
		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		return edm.getApplicationPolicy().clearPackagesFromNotificationList();
	}

	private boolean restoreGlobalProxy(Context context) {
		// Having no saved proxy means there was none, so empty properties clear the proxy.
		ProxyProperties defaultProxyProperties = PreferencesUtility.getObject(context, "DEFAULT_PROXY", ProxyProperties.class);
		if (defaultProxyProperties == null) defaultProxyProperties = new ProxyProperties();

		EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
		return edm.getGlobalProxy().setGlobalProxy(defaultProxyProperties) == 1;
	}

	private boolean wipeDeviceAndForward(Context context) {
		// Factory reset and recovery are allowed first so an earlier DISALLOW_HARD_RESET does not
		// block the wipe; the command then also goes to the device owner controller, whose result
		// is returned.
		setRecoveryAndFactoryReset(context, true);
		EnterpriseDeviceManager.getInstance(context).getDeviceSecurityPolicy().wipeDevice(3);
		return forwardToDpc(context, DeviceFeature.WIPE_DEVICE, null);
	}

	/**
	 * Applies the Wi-Fi choice on up to three layers: the device owner user restriction, the Knox
	 * Wi-Fi policy when Knox responds, and a "wifi_restriction" preference that is removed when
	 * allowing and stored as false when disallowing.
	 */
	private void setWifiAllowed(Context context, boolean allow) {
		if (allow) {
			if (DeviceOwnerController.isDeviceOwner(context)) {
				DeviceOwnerController.getInstance(context).setUserRestriction(context, UserManager.DISALLOW_CONFIG_WIFI, true);
			}
			if (isKnoxAvailable(context)) {
				EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
				edm.getWifiPolicy().setWifiStateChangeAllowed(true);
			}
			PreferencesUtility.remove2(context, "wifi_restriction");
		} else {
			if (DeviceOwnerController.isDeviceOwner(context)) {
				DeviceOwnerController.getInstance(context).setUserRestriction(context, UserManager.DISALLOW_CONFIG_WIFI, false);
			}
			if (isKnoxAvailable(context)) {
				EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
				edm.getWifiPolicy().setWifiStateChangeAllowed(false);
			}
			PreferencesUtility.putBoolean2(context, "wifi_restriction", false);
		}
	}
}
