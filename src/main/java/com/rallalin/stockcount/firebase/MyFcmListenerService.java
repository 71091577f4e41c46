/*
 * Turns each incoming Firebase Cloud Messaging data message into a system notification that opens
 * a web address when tapped. onMessageReceived reads the message and adsUrl keys from the data
 * payload and hands them to sendNotificationOpenUrl. That method builds the notification, creates
 * the notification channel on Android 8.0 and later, and posts it. New registration tokens are
 * only logged.
 */
package com.rallalin.stockcount.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rallalin.stockcount.R;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";
    public static final String CHANNEL_ID = "ireapstockcount";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any exception while reading the payload or while building and posting the notification
        // is caught and logged without its details, so that message is dropped silently.
        try {
            String from = remoteMessage.getFrom();

            Map<String, String> data = remoteMessage.getData();
            String message = data.get("message");
            String adsUrl = data.get("adsUrl");

            Log.d(TAG, "From: " + from);
            Log.d(TAG, "Message: " + message);
            Log.d(TAG, "adsUrl: " + adsUrl);

            sendNotificationOpenUrl(message, adsUrl);
        } catch (Exception e) {
            Log.e(TAG, "on message received error");
        }
    }

    private void sendNotificationOpenUrl(String message, String adsUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(adsUrl));
        // With request code 0 and FLAG_ONE_SHOT the pending intent can be sent only once, so a tap
        // opens the address a single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        int notificationColor = Color.argb(255, 145, 1, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_stock_count)
                        .setColor(notificationColor)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        getResources(), R.drawable.ic_notification_stock_count
                                )
                        )
                        .setContentTitle("iReap Stock Count")
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 a notification needs a channel; creating a channel whose ID already
        // exists is allowed, so doing it on every message is harmless, and the channel's high
        // importance then governs sound and heads-up display in place of the builder's priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(CHANNEL_ID);
            Log.d(TAG, "create channel");
            CharSequence name = getString(R.string.channel_desc);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The fixed ID 0 means each new message replaces any notification still shown from the
        // previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
