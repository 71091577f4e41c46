package com.rallalin.stockcount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.stockcount.dialog.BannerDialog;
import com.rallalin.stockcount.firebase.RegistrationJobIntentService;
import com.rallalin.stockcount.masterdata.MasterDataActivity;
import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;
import com.rallalin.stockcount.model.ForceUpdateChecker;
import com.rallalin.stockcount.model.ShowBannerChecker;
import com.rallalin.stockcount.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Start screen. It lists the counts, opens a new one, and in selection mode (after a long press)
 * deletes, shares or emails the selected counts.
 */
public class MainActivity extends AppCompatActivity implements CountHeaderListAdapter.longListener,
        ForceUpdateChecker.OnUpdateNeededListener, BannerDialog.onBannerDialogInterface {

    private FirebaseAnalytics mFirebaseAnalytics;
    private MyApplication app;
    private DBHelper helper;
    private ListView list;
    private CountHeaderListAdapter adapter;
    private List<CountHeader> countHeaderList = new ArrayList<>();
    private boolean editable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);

        app = (MyApplication) getApplication();
        helper = DBHelper.getInstance(this);
        list = findViewById(R.id.ListView);

        findViewById(R.id.button_new_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PopUpActivity.class));
            }
        });

        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();

        ShowBannerChecker.with(this).onShowBannerNeeded(new ShowBannerChecker.OnCheckerListener() {
            @Override
            public void onShowBannerNeeded(boolean showBanner) {
                // SplashActivity sets ShowBanner on each launch, so the banner shows once a launch.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                if (showBanner && preferences.getBoolean(Constant.SHOW_BANNER, true)) {
                    preferences.edit().putBoolean(Constant.SHOW_BANNER, false).apply();
                    new BannerDialog(MainActivity.this, MainActivity.this).show(getSupportFragmentManager(), "banner");
                }
            }
        }).check();

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constant.SENT_TOKEN_TO_SERVER, false)) {
            RegistrationJobIntentService.enqueueWork(this, new Intent(this, RegistrationJobIntentService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setEditable(false);
    }

    /**
     * Reloads the counts with their lines, which also clears any selection.
     */
    private void setEditable(boolean editable) {
        this.editable = editable;
        countHeaderList = helper.stockHeaderService.getCountHeaderLine();
        adapter = new CountHeaderListAdapter(app, this, countHeaderList, this);
        adapter.setEditable(editable);
        list.setAdapter(adapter);
        invalidateOptionsMenu();
    }

    @Override
    public void onItemLongClick() {
        // The adapter has already selected the pressed row, so it is kept rather than reloaded.
        editable = true;
        adapter.setEditable(true);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (editable) {
            setEditable(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.setGroupVisible(R.id.group_selection, editable);
        menu.setGroupVisible(R.id.group_main, !editable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final List<CountHeader> selected = new ArrayList<>();
        for (CountHeader countHeader : countHeaderList) {
            if (countHeader.isSelected()) {
                selected.add(countHeader);
            }
        }
        switch (item.getItemId()) {
            case R.id.action_master_data:
                startActivity(new Intent(this, MasterDataActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.action_email_settings:
                startActivity(new Intent(this, EmailSettingsActivity.class));
                return true;
            case R.id.action_cancel:
                setEditable(false);
                return true;
            case R.id.action_delete:
            case R.id.action_share:
            case R.id.action_email:
                if (selected.isEmpty()) {
                    Toast.makeText(this, R.string.error_no_selection, Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == R.id.action_delete) {
                    delete(selected);
                } else if (item.getItemId() == R.id.action_share) {
                    share(selected);
                } else {
                    email(selected.get(0));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void delete(final List<CountHeader> selected) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.message_confirm_delete_counts)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (CountHeader countHeader : selected) {
                            helper.stockDetailService.deleteCountDetailByCountId(String.valueOf(countHeader.getId()));
                            helper.stockHeaderService.deleteCountHeaderByDocNum(countHeader.getDocNum());
                        }
                        setEditable(false);
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    /**
     * Writes the selected counts to CSV files in the external cache and offers them to one share
     * chooser as file Uris.
     */
    private void share(List<CountHeader> selected) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (app.isExportIREAP()) {
            List<CountDetail> lines = new ArrayList<>();
            for (CountHeader countHeader : selected) {
                lines.addAll(countHeader.getListCountDetail());
            }
            uris.add(Uri.fromFile(Utils.exportCSVtoIREAPMasterData(this, selected, lines)));
            for (int i = 0; i < selected.size(); i++) {
                uris.add(Uri.fromFile(Utils.exportCSVtoIREAPStockList(this, selected, selected.get(i).getListCountDetail(), i)));
            }
        } else {
            for (CountHeader countHeader : selected) {
                uris.add(Uri.fromFile(exportCSV(countHeader)));
            }
        }

        // As PopUpEmailActivity does, file:// Uris are allowed to leave the app.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/csv");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
        countEmail();
    }

    /**
     * Writes one count's lines to its CSV file in the external cache.
     */
    private File exportCSV(CountHeader countHeader) {
        return Utils.exportCSV(this, countHeader.getDocNum(), countHeader.getListCountDetail(),
                countHeader.getInspector(), countHeader.getLoc(), app.isUseCost());
    }

    private void email(CountHeader countHeader) {
        // PopUpEmailActivity attaches Download/<docNum>, so the count's CSV is put there first.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        exportCSV(countHeader).renameTo(new File(download, countHeader.getDocNum()));
        Intent intent = new Intent(this, PopUpEmailActivity.class);
        intent.putExtra("docNum", countHeader.getDocNum());
        intent.putExtra("countingDate", countHeader.getCountingDate());
        intent.putExtra("location", countHeader.getLoc());
        intent.putExtra("inspector", countHeader.getInspector());
        startActivity(intent);
        countEmail();
    }

    /**
     * Counts each share or email. The third one asks for feedback, unless the user has rated or
     * declined before; FeedbackDialog resets the counter.
     */
    private void countEmail() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int countEmail = preferences.getInt(Constant.COUNTEMAIL, 0) + 1;
        preferences.edit().putInt(Constant.COUNTEMAIL, countEmail).apply();
        if (countEmail >= 3 && preferences.getBoolean(Constant.DISPLAYRATE, true)
                && preferences.getBoolean(Constant.DISPLAYSHARE, true)) {
            new FeedbackDialog(this, app).show();
        }
    }

    /**
     * A required update leaves no way past the dialog: its only button opens the store and closes
     * the app.
     */
    @Override
    public void onUpdateNeeded(final String updateUrl, final boolean isRequired, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(!isRequired)
                .setPositiveButton(R.string.button_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                        } catch (Exception e) {
                            Log.e(MainActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                        }
                        if (isRequired) {
                            finish();
                        }
                    }
                });
        if (!isRequired) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    @Override
    public void onShow(String view) {
        logBanner("show_banner", view);
    }

    @Override
    public void onClickBanner(String view) {
        logBanner("click_banner", view);
    }

    @Override
    public void onClose(String view) {
        logBanner("close_banner", view);
    }

    private void logBanner(String event, String view) {
        Bundle bundle = new Bundle();
        bundle.putString("image_name", view);
        mFirebaseAnalytics.logEvent(event, bundle);
    }
}
