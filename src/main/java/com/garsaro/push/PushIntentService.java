/*
 * Handles GCM intents and local message intents by posting a system notification that opens a
 * configured activity when tapped. onHandleIntent runs on the IntentService worker thread, gets
 * the message type from GoogleCloudMessaging and picks the text to show. showNotification builds
 * and posts the notification with the icon and title resources given to the constructor.
 */
package com.garsaro.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushIntentService extends IntentService {

    private NotificationManager notificationManager;

    protected Class<?> targetActivity;
    protected String senderId;
    protected int iconRes, titleRes;

    /**
     * The system creates services through a no-argument constructor, so a subclass must supply one
     * that calls this with its values.
     */
    public PushIntentService(String name, String senderId, Class<?> targetActivity, int icon, int title) {
        super(name);
        this.targetActivity = targetActivity;
        this.senderId = senderId;
        iconRes = icon;
        titleRes = title;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras posts nothing.
        if (!extras.isEmpty()) {
            if (messageType != null) {
                // Message types other than these three fall through without a notification.
                if ("send_error".equals(messageType)) {
                    showNotification("Send error: " + extras.toString());
                } else if ("deleted_messages".equals(messageType)) {
                    showNotification("Deleted messages on server: " + extras.toString());
                } else if ("gcm".equals(messageType)) {
                    // If the payload has no "message" entry, the notification is posted with null
                    // text.
                    showNotification(extras.getString("message"));
                    Log.i("PHGcmBaseIntentService", "Received: " + extras.toString());
                }
            } else {
                // Messages without a GCM type are local notifications
                String message = extras.getString("message");
                if (message != null) {
                    showNotification(message);
                    Log.i("PHGcmBaseIntentService", "Received local notification: " + extras.toString());
                }
            }
        }
    }

    protected void showNotification(String message) {
        notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no extras, so every notification opens the same activity in the same
        // way.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, targetActivity), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(iconRes)
                .setContentTitle(getString(titleRes))
                .setContentText(message)
                .setTicker(message);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        // The id is the current time in milliseconds cut to its low 32 bits, possibly negative.
        // Notifications therefore stack, but two posted in the same millisecond share an id, and
        // the later one replaces the earlier.
        notificationManager.notify((int)System.currentTimeMillis(), mBuilder.build());
    }
}
