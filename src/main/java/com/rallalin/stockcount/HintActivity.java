/*
 * Shows a popup sized to part of the screen with two help actions: opening a fixed web address
 * with ACTION_VIEW, and downloading a CSV master-data template into the public Downloads folder.
 * The download click first checks the storage or media permission for the running Android version,
 * then connectivity, then enqueues the file with DownloadManager and shows a spinner. Two
 * receivers listen for completion. One lives from onCreate to onDestroy and posts a notification
 * once no tracked download remains. The other is active only while the activity is resumed; it
 * hides the spinner and reports the status of the last download.
 */
package com.rallalin.stockcount;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.rallalin.stockcount.firebase.MyFcmListenerService;
import com.rallalin.stockcount.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class HintActivity extends AppCompatActivity {
    private Button downloadButton;
    private Button prepareMasterVideo;
    /**
     * The request code sent with each permission request from this screen.
     */
    private final int REQUEST_CODE_ASK_PERMISSION = 1;

    /**
     * Ids of downloads enqueued here that haven't reported completion yet; the download click adds
     * them and onComplete removes them.
     */
    ArrayList<Long> list = new ArrayList<>();

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            // Yields -1 when the broadcast carries no id.
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            // referenceId is a long, which can't narrow to int, so this call resolves to
            // remove(Object) and removes the boxed id by value rather than by index. An id that
            // isn't in the list leaves the list unchanged.
            list.remove(referenceId);

            // The notification is posted whenever the list is empty after the removal.
            if (list.isEmpty()) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(HintActivity.this, MyFcmListenerService.CHANNEL_ID)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("Stock Count")
                                .setContentText("All Download completed");
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // From Android O a notification without a channel is dropped; this is the
                    // app's channel, which MyFcmListenerService creates the same way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationManager.createNotificationChannel(new NotificationChannel(
                                MyFcmListenerService.CHANNEL_ID, getString(R.string.channel_desc),
                                NotificationManager.IMPORTANCE_HIGH));
                    }
                    // The id is fixed, so a later post replaces the earlier notification instead
                    // of adding a second one.
                    notificationManager.notify(455, mBuilder.build());
                }
            }
        }
    };

    private DownloadManager mgr = null;
    /**
     * The id of the most recent enqueue, or -1 before the first download; downloadReceiver queries
     * by this id.
     */
    private long lastDownload = -1L;

    private ProgressDialog pd;
    public static final int progress_bar_type = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_hint_layout);
        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        setTheme(R.style.Popup);

        downloadButton = findViewById(R.id.start);
        prepareMasterVideo = findViewById(R.id.button_prepare_master);

        // Registered here and removed in onDestroy, so completions are tracked even while the
        // activity is paused.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // manager to download file
        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        // initialize dialog
        initDialog();

        // Any failure to start the viewing activity, such as no app being able to handle the
        // address, becomes a toast.
        prepareMasterVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=MMnwCu2bHJk&index=1&list=PLqZCOpgwVGnhD5P6zV84EG38RM2ze4gar"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(HintActivity.this, getResources().getString(R.string.browser_no_support), Toast.LENGTH_SHORT).show();
                }

            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // On Android 13 and later the media-images permission is checked; earlier versions
                // check write access to external storage. If the permission is missing, it is
                // requested, after a rationale dialog when the system calls for one, and the click
                // returns. The download starts only on a click made while the permission is held.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?

                        Log.d(this.getClass().getName(), "write ext storage permission not granted yet");
                        final String[] permission = new String[] {
                                Manifest.permission.READ_MEDIA_IMAGES
                        };

                        if (ActivityCompat.shouldShowRequestPermissionRationale(HintActivity.this,
                                Manifest.permission.READ_MEDIA_IMAGES)) {

                            //Show Information about why you need the permission
                            String desc = getString(R.string.text_request_access_storage_media);
                            showPermissionOKCancel(desc, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(HintActivity.this, permission, REQUEST_CODE_ASK_PERMISSION);
                                }
                            });

                        } else {
                            //just request the permission
                            ActivityCompat.requestPermissions(HintActivity.this, permission, REQUEST_CODE_ASK_PERMISSION);
                        }
                        return;
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Should we show an explanation?

                        Log.d(this.getClass().getName(), "write ext storage permission not granted yet");
                        final String[] permission = new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };

                        if (ActivityCompat.shouldShowRequestPermissionRationale(HintActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            //Show Information about why you need the permission
                            String desc = getString(R.string.text_request_access_storage);
                            showPermissionOKCancel(desc, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(HintActivity.this, permission, REQUEST_CODE_ASK_PERMISSION);
                                }
                            });

                        } else {
                            //just request the permission
                            ActivityCompat.requestPermissions(HintActivity.this, permission, REQUEST_CODE_ASK_PERMISSION);
                        }
                        return;

                    }
                }
                // do the download template code
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // If there is no connectivity service, nothing happens. If no network is
                // connected, the user gets an alert and nothing is enqueued.
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {

                        Uri uri = Uri.parse("https://drive.google.com/uc?authuser=0&id=13Jevfap7s56CFIr5R9AU-bC2X0SrxHKm&export=download");

                        // create request dir if not exist
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // mkdirs returns false when the folder already exists, and that result is
                        // ignored here.
                        dir.mkdirs();

                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // Wi-Fi or mobile data is allowed, roaming is not, and the system shows
                        // its own notification only when the download completes. The destination
                        // file name in Downloads is fixed.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                .setAllowedOverRoaming(false)
                                .setTitle("Downloading")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
                                .setDescription("Template for Master Data Stock Count App")
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "templateStockCount.csv");

                        request.allowScanningByMediaScanner();

                        // enqueue returns the download id, which is kept both for
                        // downloadReceiver's status query and in the list that onComplete empties.
                        lastDownload = mgr.enqueue(request);

                        list.add(lastDownload);

                        showDialog();

                    } else {
                        Utils.alert(HintActivity.this, getResources().getString(R.string.message_network_not_available));
                    }
                }
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 90% of the screen width and 70% of its height; for example, a
        // 1080×2340 display gives 972×1638.
        getWindow().setLayout((int) (width * .9), (int) (height * .7));

    }

    /**
     * OK runs the given listener, which makes the actual permission request; Cancel only closes
     * the dialog, and nothing is requested.
     */
    private void showPermissionOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Any completion broadcast received while resumed hides the spinner, then looks up only
     * lastDownload. An empty result, for example while lastDownload is still -1, shows no alert. A
     * status other than success or failure leaves the message empty.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideDialog();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(lastDownload);
            Cursor cur = mgr.query(query);
            if (cur.moveToFirst()) {
                int columnIndex = cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                int status = cur.getInt(columnIndex);
                String message = "";
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    message = getResources().getString(R.string.message_download_template_success);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    message = getResources().getString(R.string.message_download_template_failed);
                }
                Utils.alert(HintActivity.this, message);
            }
            cur.close();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completions that arrive while the activity is paused aren't seen here, so the spinner
        // and the status alert follow only downloads that finish while this screen is in front.
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again on each resume, so it is removed on each pause.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the window goes so it isn't leaked; onComplete is
        // unregistered here to match its registration in onCreate.
        hideDialog();
        unregisterReceiver(onComplete);
    }

    /**
     * Built once in onCreate. Touching outside the dialog or pressing back cancels it, but the
     * download itself keeps going.
     */
    public void initDialog() {
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getResources().getString(R.string.message_downloading));
        pd.setIndeterminate(false);
        pd.setCanceledOnTouchOutside(true);
        pd.setCancelable(true);
    }

    /**
     * Resets the style and message before each show, and does nothing if initDialog hasn't run.
     */
    public void showDialog() {
        if (pd != null) {
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getResources().getString(R.string.message_downloading));
            pd.show();
        }
    }

    public void hideDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }
}
