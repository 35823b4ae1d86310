package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Notification helpers: the channel, the intent that opens the app, and showing a notification
 * with an optional large picture (the sender's photo).
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /**
     * Creates the channel once (Android 8 and later; earlier versions have no channels).
     */
    public static void createChannel(Context context, String channelId, String name, String description) {
        // Notification channels exist only from Android 8; on earlier versions NotificationCompat
        // ignores the channel id, so skipping this is enough there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // Creating a channel whose id already exists leaves its importance as it is and only
            // updates name and description, so repeated calls are harmless.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The launcher intent of this app, or null when it has none.
     */
    public static Intent createLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Shows (or replaces, for the same id) a notification that opens contentIntent and goes away
     * when tapped. largeIcon may be null.
     */
    public static void showNotification(Context context, String channelId, int notificationId,
            String title, String text, int smallIconRes, Bitmap largeIcon, PendingIntent contentIntent) {
        // BigTextStyle lets the full text show when the notification is expanded; the content text
        // alone is cut to one line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
