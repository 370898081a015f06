package app.installer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import io.fieldx.app.devices.R;

public class NotificationHelper {

    public static void showNotification(Context context, int id, String title, String msg,
                                        PendingIntent pendingIntent, boolean ongoing) {
        NotificationManager mNotificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // getActiveNotifications needs API 23. An active notification with the same id is
        // cancelled before it is posted again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            for (StatusBarNotification sbn : notifications) {
                if (sbn.getId() == id) {
                    cancelNotification(context, id);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one given to the builder below. The channel is created only
            // on the first call on API 26 and up.
            String CHANNEL_ID = "messagesChannel";
            NotificationChannel channel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
            if (channel == null) {
                String name = "System level notifications", description =
                        "Channel to manage system level notifications.";
                channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(description);
                mNotificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "messagesChannel")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // Ongoing notifications cannot be swiped away. Other notifications dismiss themselves when
        // tapped.
        if (ongoing) {
            mBuilder.setOngoing(true);
        } else {
            mBuilder.setAutoCancel(true);
        }

        // With a null pendingIntent, tapping does nothing beyond auto-cancel.
        if (pendingIntent != null)
            mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(id, mBuilder.build());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }
}
