/*
 * Follows the template download on HintActivity through its gates: the media-images permission,
 * the network state, the DownloadManager request and the completion broadcast. Each press of the
 * start button is judged by what it leaves behind: a permission request, an alert's message, or
 * the shadow download manager's request count. The last download id is read by reflection so a
 * matching completion broadcast can be sent once that request is marked successful. The end checks
 * the success alert, the closed progress dialog, and a notification on MyFcmListenerService's
 * channel.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.rallalin.stockcount.firebase.MyFcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

public class HintActivityTest extends AppTestCase {

    /**
     * Reads the body text from the platform message view of a shown alert dialog, and fails with a
     * NullPointerException if that view is absent.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void templateDownloadNeedsPermissionAndNetwork() throws Exception {
        ActivityController<HintActivity> controller = Robolectric.buildActivity(HintActivity.class).setup();
        HintActivity hint = controller.get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The system is asked at once; only after a refusal does the explanation come first.
        hint.findViewById(R.id.start).performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(hint).getLastRequestedPermission().requestedPermissions);
        // Marking the rationale as needed makes the second press show the explanation first, and
        // confirming it requests the same single permission again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        hint.findViewById(R.id.start).performClick();
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_request_access_storage_media), message(rationale));
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(hint).getLastRequestedPermission().requestedPermissions);
        // While the permission is still not granted, no download request has been made.
        assertEquals(0, downloads.getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A disconnected Wi-Fi network makes the press end in the network-not-available alert,
        // again with zero requests.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        hint.findViewById(R.id.start).performClick();
        idle();
        assertEquals(app.getString(R.string.message_network_not_available), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(0, downloads.getRequestCount());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        hint.findViewById(R.id.start).performClick();
        idle();
        // With the permission granted and a connected network, exactly one request is queued and a
        // progress dialog with the downloading message shows.
        assertEquals(1, downloads.getRequestCount());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.message_downloading), shadowOf(progress).getMessage());

        // Paused and resumed while downloading, the screen reports the completion once.
        controller.pause().resume();
        // The broadcast carries the id read from the private field lastDownload, so it names the
        // request just queued.
        Field last = HintActivity.class.getDeclaredField("lastDownload");
        last.setAccessible(true);
        long id = last.getLong(hint);
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Counting the shown dialogs before the broadcast lets the check below prove that exactly
        // one new dialog appears after the pause and resume cycle.
        int dialogs = ShadowDialog.getShownDialogs().size();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertFalse(progress.isShowing());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.message_download_template_success), message(ShadowAlertDialog.getLatestAlertDialog()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished download also leaves a notification under id 455 whose channel is
        // CHANNEL_ID, and that channel must exist.
        assertEquals(MyFcmListenerService.CHANNEL_ID, shadowOf(notifications).getNotification(455).getChannelId());
        assertNotNull(notifications.getNotificationChannel(MyFcmListenerService.CHANNEL_ID));
    }
}
