/*
 * Tests the push message handler. A data message with only a text posts no notification. One that
 * also has adsUrl posts a notification showing the text, whose tap opens that URL with
 * ACTION_VIEW.
 */
package com.rallalin.stockcount.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.rallalin.stockcount.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class MyFcmListenerServiceTest extends AppTestCase {

    /**
     * Builds the message straight from a data Bundle, so the service is called without FCM. When
     * adsUrl is null the key is left out entirely rather than stored as null.
     */
    private static RemoteMessage message(String text, String adsUrl) {
        Bundle data = new Bundle();
        data.putString("message", text);
        if (adsUrl != null) {
            data.putString("adsUrl", adsUrl);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushMessageOpensItsAdsUrl() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // With no link there is nothing to open, so the notification count stays 0.
        service.onMessageReceived(message("No link", null));
        assertEquals(0, notifications.size());

        service.onMessageReceived(message("Stock sale", "https://example.com/sale"));
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Stock sale", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the Intent wrapped inside the notification's PendingIntent, so its
        // action and data URL can be checked.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/sale", open.getDataString());
    }
}
