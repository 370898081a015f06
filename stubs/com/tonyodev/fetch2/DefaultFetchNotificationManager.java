// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Shows each download's state in a notification of its own (id = download id). */
public abstract class DefaultFetchNotificationManager {

    private final Context context;
    private final NotificationManager notificationManager;
    private boolean channelsCreated;

    public DefaultFetchNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The Fetch instance serving the namespace. */
    public abstract Fetch getFetchInstanceForNamespace(String namespace);

    public void createNotificationChannels(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(getChannelId(0, context), "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * One channel serves every download.
     */
    public String getChannelId(int notificationId, Context context) {
        return "fetch_downloads";
    }

    /** Title of the download's notification: the file name. */
    public String getDownloadNotificationTitle(Download download) {
        return download.getFileUri().getLastPathSegment();
    }

    void postDownloadUpdate(Download download) {
        Status status = download.getStatus();
        if (status == Status.DELETED || status == Status.REMOVED) {
            notificationManager.cancel(download.getId());
            return;
        }
        if (!channelsCreated) {
            createNotificationChannels(context, notificationManager);
            channelsCreated = true;
        }
        boolean running = status == Status.QUEUED || status == Status.DOWNLOADING;
        int progress = download.getProgress();
        // Plain notification without action buttons; the library's notifications offer pause,
        // resume, cancel and retry actions.
        notificationManager.notify(download.getId(), new NotificationCompat.Builder(context, getChannelId(download.getId(), context))
                .setSmallIcon(running ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(getDownloadNotificationTitle(download))
                .setContentText(status == Status.DOWNLOADING && progress >= 0 ? progress + "%" : status.name().toLowerCase())
                .setProgress(running ? 100 : 0, Math.max(progress, 0), running && progress < 0)
                .setOngoing(running)
                .setOnlyAlertOnce(true)
                .build());
    }
}
