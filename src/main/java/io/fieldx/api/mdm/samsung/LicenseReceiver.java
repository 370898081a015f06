/*
 * Handles the Knox license status broadcast: a "success" status records the license as accepted
 * and starts an asynchronous sync, and any other status is only logged with its error code.
 */
package io.fieldx.api.mdm.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import core.logging.Logger;

import io.fieldx.api.services.SyncScheduler;

public class LicenseReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if ("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS".equalsIgnoreCase(intent.getAction())) {
			Bundle extras = intent.getExtras();
			String status = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
			int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE");

			// Only a success status changes the stored flag that isActivated reads, so a failed
			// activation leaves the previous value in place.
			if (status.equals("success")) {
				SamsungDeviceManager.getInstance().saveLicenseStatus(context, true);
				SyncScheduler.getInstance().executeAsync(context, "LicenseReceiver");
			} else {
				Logger.info(LicenseReceiver.class, "License couldn't be activated " + errorCode);
			}
		}
	}
}
