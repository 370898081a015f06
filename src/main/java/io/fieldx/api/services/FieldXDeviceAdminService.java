/*
 * Handles one installer result per start, then stops for that start id.
 */
package io.fieldx.api.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

import io.fieldx.api.device.dao.AuditLogsDao;
import io.fieldx.api.device.model.DeviceAuditLog;

/**
 * Receives the result of a package-installer session (see SessionInstaller) and records it in
 * the audit log. When the user must confirm, the confirmation screen is opened.
 */
public class FieldXDeviceAdminService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing status extra counts as failure, so a start without one is logged as a failed
        // install.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed because the installer's confirmation screen is started from a
            // service, not an activity.
            startActivity(confirm);
        } else {
            // Example: "App install <package>: success", or on failure "failed, " followed by the
            // installer's status message.
            String msg = "App install " + intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) + ": "
                    + (status == PackageInstaller.STATUS_SUCCESS ? "success" : "failed, "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            AuditLogsDao.add(this, msg, "app_installer", status == PackageInstaller.STATUS_SUCCESS
                    ? DeviceAuditLog.Priority.INFO : DeviceAuditLog.Priority.ERROR);
        }
        // stopSelf with the start id stops only if no later start has arrived, so overlapping
        // results are each handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
