/*
 * Posts notifications on two channels: a low-importance "imk_info" channel for reports and the
 * shield's ongoing notice, and a high-importance alerts channel whose notifications open
 * MainActivity when tapped. Each method creates its channel just before building, so no separate
 * setup call is needed; Android treats re-creating an existing channel as an update that keeps its
 * importance.
 */
package com.calrito.protect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Little helper for posting report and alert notifications. */
class Notifier {
    /**
     * Channel id for high-priority alerts only; the info channel's id is written inline in
     * infoBuilder.
     */
    private static final String CHANNEL = "imk_alerts";

    /** Low-priority, dismissable report delivery. */
    static void info(Context c, int id, String title, String body) {
        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        Notification n = infoBuilder(c)
                      .setContentTitle(title).setContentText(body).setAutoCancel(true).build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
    }

    /** The shield's ongoing notification while it runs in the foreground. */
    static Notification shield(Context c) {
        // Ongoing, so the user cannot swipe it away while the shield runs.
        return infoBuilder(c).setContentTitle("IMK Protect Shield is on").setOngoing(true).build();
    }

    /** A builder on the low-priority "imk_info" channel, which is created first. */
    private static Notification.Builder infoBuilder(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("imk_info", "IMK Protect reports",
                NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(c, "imk_info")
                      .setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    /** High-priority alert that opens the app when tapped. */
    static void alert(Context c, int id, String title, String body) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL, "IMK Protect alerts", NotificationManager.IMPORTANCE_HIGH));
        Intent tap = new Intent(c, MainActivity.class);
        // Using the notification id as request code keeps one PendingIntent per alert id;
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pi = PendingIntent.getActivity(c, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // BigTextStyle shows the whole body when the notification is expanded, not just the
        // one-line text.
        Notification n = new Notification.Builder(c, CHANNEL)
                      .setSmallIcon(android.R.drawable.ic_dialog_alert)
                      .setContentTitle(title).setContentText(body)
                      .setStyle(new Notification.BigTextStyle().bigText(body))
                      .setContentIntent(pi).setAutoCancel(true).build();
        nm.notify(id, n);
    }
}
