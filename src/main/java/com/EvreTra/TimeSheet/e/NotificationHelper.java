/*
 * Posts one notification with a fixed id that opens the login screen when tapped. showNotification
 * builds the content, creates the channel on Android 8.0 and later, then posts. Since the id is
 * always 123, each call replaces the notification shown before.
 */
package com.EvreTra.TimeSheet.e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.EvreTra.LoginActivity;
import com.EvreTra.R;

public class NotificationHelper {
    Context context;
    String channelId = "channel for notification";
    int notificationId = 123;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    private void createChannel() {
        // Channels exist only from API 26; re-creating one with the same id does not add a second
        // channel, so this runs on every post.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Aspire channel", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("Channel for sending notification to user");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    public void showNotification(String title, String message) {

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK clears the task so the login activity starts a fresh one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code reuses the notification id; with flags 0 a matching existing
        // PendingIntent is returned unchanged.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // The channel must exist before notify on API 26 and later, or the notification is not
        // shown.
        createChannel();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(notificationId, builder.build());
    }
}
