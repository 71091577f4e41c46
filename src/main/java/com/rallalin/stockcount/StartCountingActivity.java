/*
 * Runs one stock-count session. It loads a count's header and detail rows, shows them through
 * CountDetailListAdapter, and adds barcodes that come either from a text field or from the
 * continuous camera scanner. Each entry goes to adapter.scanBarcode, and then the row-count label
 * and the bracketed total quantity are recomputed, with the quantity summed from countDetailList.
 * A filter field can swap in a temporary adapter over matching rows; focusing the barcode field
 * puts back a full-list adapter. A menu item switches between keyboard entry and camera mode and
 * stores the choice in default shared preferences, requesting camera permission when it is needed.
 */
package com.rallalin.stockcount;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;
import com.rallalin.stockcount.model.MasterData;
import com.rallalin.stockcount.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Serves as the adapter's item callback, reached through updateText, and as the FooterImpl
 * handler, whose footerClick wires the two footer images.
 */
public class StartCountingActivity extends AppCompatActivity implements CountDetailListAdapter.ArrayAdapterItemCallback, FooterImpl{
    private FirebaseAnalytics mFirebaseAnalytics;
    private static final String LOG_TAG = StartCountingActivity.class.getName();
    private MyApplication app;
    private CountHeader ch;
    private DBHelper helper;
    private CountDetailListAdapter adapter;
    private ListView list;
    private TextView totalCount, mDocnum, mResult, mTotalQty;
    private EditText barcodeText, mFilter;
    private LinearLayout clear;
    private Button keyboard;
    private ImageView flash, mInfo, mBtnFilter;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private String docnum;
    /**
     * Replaced in onCreate before the first adapter is built. Both total-quantity sums
     * (updateTextViewTotalCount and updateText) add up this list, not whichever adapter is on
     * screen.
     */
    private List<CountDetail> countDetailList = new ArrayList<CountDetail>();
    /**
     * True while the torch is on. The flash image and the flash menu item both toggle it, and the
     * scanner menu item reapplies it when camera mode starts.
     */
    private boolean lampu=false;
    private LinearLayout mLinearBarcode;
    private FrameLayout mFrameBarcode;

    /**
     * Passed to both requestPermissions calls in requestPermissionCamera.
     */
    private final int REQUEST_CODE_ASK_PERMISSION = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_count);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Must run before any code below touches a view field, because it assigns all of them and
        // starts continuous decoding.
        initView();

        Log.d(LOG_TAG, "onCreate: Started.");
        app = (MyApplication) getApplication();
        helper = DBHelper.getInstance(this);
        // Provisional value; the extras check below either replaces it from the database or reads
        // it again.
        ch = app.getCurrentHeader();

        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The torch toggles only in camera mode; in keyboard mode a tap does nothing and
                // the lampu flag is left as it was.
                if(mFrameBarcode.getVisibility()==View.VISIBLE) {
                    if (!lampu) {
                        barcodeView.setTorchOn();
                        lampu = true;
                        flash.setImageResource(R.drawable.ic_action_flash_on);
                    } else {
                        barcodeView.setTorchOff();
                        lampu = false;
                        flash.setImageResource(R.drawable.ic_action_flash_off);
                    }
                }
            }
        });

        // Lets focusable views inside rows take focus, so row controls can receive input instead
        // of only the row itself.
        list.setItemsCanFocus(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Opening a saved count: the header is looked up by document number, its details are
            // loaded by header id, and that list is attached to the header. If extras exist but
            // lack this key, neither branch runs, so the header stays as read above and the number
            // label is not set.
            if(extras.containsKey("docnum")){
                // String.valueOf accepts whatever type was stored under the key, for example a
                // number or a string.
                docnum = String.valueOf(extras.get("docnum"));
                ch = helper.stockHeaderService.getCountHeaderByDocNum(docnum);
                countDetailList = helper.stockDetailService.getCountByCountID(ch.getId());
                ch.setListCountDetail(countDetailList);
                mDocnum.setText(String.format("#%s", docnum));
            }
        } else {
            // A new count: the application's current header gets a fresh empty detail list, and
            // that same list instance backs the adapter.
            ch = app.getCurrentHeader();
            countDetailList = new ArrayList<>();
            ch.setListCountDetail(countDetailList);
            mDocnum.setText(String.format("#%s", ch.getDocNum()));
        }

        //cek price visible dari setting di global
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(StartCountingActivity.this);
        // Defaults: the selling price is shown unless the setting is false, and the cost is hidden
        // unless the setting is true.
        boolean price_visible = sharedPreferences.getBoolean(Constant.SHOW_SELLLINGPRICE, true);
        boolean cost_visible = sharedPreferences.getBoolean(Constant.USE_COST, false);

        // Passing this activity as the callback is what lets the adapter call updateText when its
        // rows change.
        adapter = new CountDetailListAdapter(this,countDetailList,ch, this, app);
        if (price_visible){
            adapter.setPriceVisible(true);
        } else {
            adapter.setPriceVisible(false);
        }
        if (cost_visible){
            adapter.setCostVisible(true);
        } else {
            adapter.setCostVisible(false);
        }

        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
            }
        });

        keyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusing the field fires the focus listener below, which restores the full-list
                // adapter. The camera is then paused for typed entry.
                barcodeText.requestFocus();
                barcodeView.pause();
                showSoftKeyboard(barcodeText);
            }
        });

        barcodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus ends any filtering. Clearing mFilter first runs the filter watcher
                // with empty text, which matches every row. The full-list adapter built next
                // replaces that result and reads the price and cost settings again.
                if(hasFocus){
                    mFilter.setText("");
                    mFilter.setVisibility(View.INVISIBLE);
                    //cek price visible dari setting di global
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(StartCountingActivity.this);
                    boolean price_visible = sharedPreferences.getBoolean(Constant.SHOW_SELLLINGPRICE, true);
                    boolean cost_visible = sharedPreferences.getBoolean(Constant.USE_COST, false);
                    adapter = new CountDetailListAdapter(StartCountingActivity.this,countDetailList,ch, StartCountingActivity.this, app);
                    if (price_visible){
                        adapter.setPriceVisible(true);
                    } else {
                        adapter.setPriceVisible(false);
                    }
                    if (cost_visible){
                        adapter.setCostVisible(true);
                    } else {
                        adapter.setCostVisible(false);
                    }
                    list.setAdapter(adapter);
                }
            }
        });

        barcodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An entry counts as complete only once the text holds a newline. Text without one
                // accumulates and waits.
                if(barcodeText.getText().toString().contains("\n")){
                    // Whitespace-only text, for example a lone "\n", trims to length 0 and is
                    // thrown away without a scan.
                    if(barcodeText.getText().toString().trim().startsWith(" ") || barcodeText.getText().toString().trim().length() <= 0) {
                        barcodeText.setText("");
                    }else {
                        // scanBarcode reads the field's text, so clearing the field has to come
                        // after it. Clearing re-enters this watcher with empty text, which matches
                        // neither branch.
                        scanBarcode();
                        scrollListView();
                        barcodeText.setText("");
                        adapter.notifyDataSetChanged();
                    }
                }else if(barcodeText.getText().toString().startsWith(" ")){
                    barcodeText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodeText.setText("");
            }
        });
        // The initial row count comes from the adapter; the initial quantity comes from the loop
        // below.
        totalCount.setText(String.valueOf(list.getAdapter().getCount()));

        //sum quantity
        BigDecimal sumTotal = new BigDecimal(0);
        for(int i=0;i<countDetailList.size();i++){
            sumTotal = sumTotal.add(BigDecimal.valueOf(countDetailList.get(i).getQuantity()));
        }
        // compareTo ignores scale, so a whole total such as 5.0 takes the quantity format too.
        if(sumTotal.remainder(BigDecimal.valueOf(1)).compareTo(BigDecimal.valueOf(0)) != 0){
            // Example: quantities 1.5 and 2 sum to 3.5, which has a nonzero remainder, so the
            // label shows "(3.5)".
            mTotalQty.setText("(" + sumTotal.doubleValue() + ")");
        }else {
            mTotalQty.setText("(" + app.getQuantityFormat().format(sumTotal.doubleValue()) + ")");
        }

        //cek setting
        if(sharedPreferences.getBoolean(Constant.SHOW_SCANBARCODE, false)){
            mLinearBarcode.setVisibility(View.GONE);
            mFrameBarcode.setVisibility(View.VISIBLE);
            hideSoftKeyboard(barcodeText);
        }else {
            mLinearBarcode.setVisibility(View.VISIBLE);
            mFrameBarcode.setVisibility(View.GONE);
            showSoftKeyboard(barcodeText);
            // The camera is paused here, and onResume restarts it only when the scanner frame is
            // visible.
            barcodeView.pause();
        }

        mInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.alert(StartCountingActivity.this, getResources().getString(R.string.message_info_qty));
            }
        });

        mBtnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing the filter puts focus on it. Hiding it clears the text and hands focus
                // back to barcodeText, whose focus listener brings back the full list.
                if(mFilter.getVisibility()==View.INVISIBLE){
                    mFilter.setVisibility(View.VISIBLE);
                    mFilter.requestFocus();
                }else {
                    mFilter.setText("");
                    mFilter.setVisibility(View.INVISIBLE);
                    mFilter.clearFocus();
                    barcodeText.requestFocus();
                }
            }
        });

        mFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                //cek price visible dari setting di global
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(StartCountingActivity.this);
                boolean price_visible = sharedPreferences.getBoolean(Constant.SHOW_SELLLINGPRICE, true);
                boolean cost_visible = sharedPreferences.getBoolean(Constant.USE_COST, false);

                // With no rows the filter does nothing, and the list, count and total stay as they
                // were.
                if(countDetailList != null&&!countDetailList.isEmpty()){
                    int totalcount=0;
                    BigDecimal totalQty = new BigDecimal(0);
                    List<CountDetail> data= new ArrayList<>();
                    for(CountDetail ob :countDetailList){
                        // Case-insensitive substring match on the barcode or the product name; a
                        // null name just fails that half. Example: "ab" matches barcode "XAB12".
                        if(ob.getBarCode().toLowerCase().contains(editable.toString().toLowerCase())||
                                (ob.getProductName()!=null&&ob.getProductName().toLowerCase().contains(editable.toString().toLowerCase()))){
                            data.add(ob);
                            totalcount++;
                            totalQty = totalQty.add(BigDecimal.valueOf(ob.getQuantity()));
                        }
                    }
                    // Only the displayed adapter changes. The adapter field still refers to the
                    // full-list adapter, so later scanBarcode calls go there.
                    CountDetailListAdapter filteredAdapter = new CountDetailListAdapter(StartCountingActivity.this, data, ch, StartCountingActivity.this, app);
                    if (price_visible){
                        filteredAdapter.setPriceVisible(true);
                    } else {
                        filteredAdapter.setPriceVisible(false);
                    }
                    if (cost_visible){
                        filteredAdapter.setCostVisible(true);
                    } else {
                        filteredAdapter.setCostVisible(false);
                    }
                    list.setAdapter(filteredAdapter);
                    totalCount.setText(String.valueOf(totalcount));

                    //sum quantity
                    if(totalQty.remainder(BigDecimal.valueOf(1)).compareTo(BigDecimal.valueOf(0)) != 0){
                        mTotalQty.setText("(" + totalQty.doubleValue() + ")");
                    }else {
                        mTotalQty.setText("(" + app.getQuantityFormat().format(totalQty.doubleValue()) + ")");
                    }
                }
            }
        });

        /**
         * Footer on Click
         */
        footerClick();
    }

    void initView(){
        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mLinearBarcode = findViewById(R.id.linearBarcode);
        mFrameBarcode = findViewById(R.id.frameBarcode);
        barcodeView = findViewById(R.id.barcode_scanner);
        totalCount = findViewById(R.id.totalCount);
        mResult = findViewById(R.id.result);
        mTotalQty = findViewById(R.id.totalqty);
        mInfo = findViewById(R.id.info);
        // The callback field is initialised when the activity is constructed, so it is already set
        // by the time onCreate calls this.
        barcodeView.decodeContinuous(callback);
        barcodeView.setStatusText("");
        beepManager = new BeepManager(this);
        mDocnum = findViewById(R.id.docnum);
        mFilter = findViewById(R.id.filter);
        mBtnFilter = findViewById(R.id.btnfilter);
        barcodeText = findViewById(R.id.edittext_barcode);
        clear = findViewById(R.id.button_close);
        keyboard = findViewById(R.id.button_keyboard);
        list = findViewById(R.id.ListView);
        flash = findViewById(R.id.flash);
    }

    private void scanBarcode(){
        Log.d(LOG_TAG, "scanning barcode: "+barcodeText.getText());
        // Every newline is removed before the adapter sees the code, so "123\n" is scanned as
        // "123". The count is then read from the adapter currently set on the list.
        adapter.scanBarcode(barcodeText.getText().toString().replace("\n",""));
        updateTextViewTotalCount(String.valueOf(list.getAdapter().getCount()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu's first item is assumed to be the scanner toggle.
        this.getMenuInflater().inflate(R.menu.menu_startcounting, menu);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if(sharedPreferences.getBoolean(Constant.SHOW_SCANBARCODE, false)){
            //cek permission
            if(requestPermissionCamera()) {
                menu.getItem(0).setIcon(R.drawable.ic_action_scan_barcode_mobile);
            }else {
                menu.getItem(0).setIcon(R.drawable.ic_action_scan_barcode_device);
                //set back to false
                sharedPreferences.edit().putBoolean(Constant.SHOW_SCANBARCODE, false).apply();
            }
        }else {
            menu.getItem(0).setIcon(R.drawable.ic_action_scan_barcode_device);
        }
        return true;
    }

    private void scrollListView() {
        // Posting defers the scroll until the list has processed the queued change, then moves to
        // the first row and clears the field once more.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.smoothScrollToPosition(0);
                barcodeText.setText("");
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The count label comes from the caller, while the quantity total is always summed from
     * countDetailList.
     */
    public void updateTextViewTotalCount(String s) {
        totalCount.setText(s);
        //sum quantity
        BigDecimal sumTotal = new BigDecimal(0);
        for(int i=0;i<countDetailList.size();i++){
            sumTotal = sumTotal.add(BigDecimal.valueOf(countDetailList.get(i).getQuantity()));
        }
        if(sumTotal.remainder(BigDecimal.valueOf(1)).compareTo(BigDecimal.valueOf(0)) != 0){
            mTotalQty.setText("(" + sumTotal.doubleValue() + ")");
        }else {
            mTotalQty.setText("(" + app.getQuantityFormat().format(sumTotal.doubleValue()) + ")");
        }
    }

    @Override
    public void updateText(int size) {
        totalCount.setText(String.valueOf(size));
        //sum quantity
        BigDecimal sumTotal = new BigDecimal(0);
        for(int i=0;i<countDetailList.size();i++){
            sumTotal = sumTotal.add(BigDecimal.valueOf(countDetailList.get(i).getQuantity()));
        }
        if(sumTotal.remainder(BigDecimal.valueOf(1)).compareTo(BigDecimal.valueOf(0)) != 0){
            mTotalQty.setText("(" + sumTotal.doubleValue() + ")");
        }else {
            mTotalQty.setText("(" + app.getQuantityFormat().format(sumTotal.doubleValue()) + ")");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(StartCountingActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Handle item selection
        try
        {
            sharedPreferences.getBoolean("reset", false);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "failed retrieving reset flag", e);
        }

        // The scanner item switches between keyboard and camera mode, saving the choice. The flash
        // item works only while the camera is visible. The test item feeds random master-data
        // barcodes to the adapter.
        switch (item.getItemId()) {
            case R.id.action_scanner:
                // Currently camera mode: switch to keyboard. The camera is paused and the field is
                // focused so typed entry can start at once.
                if(sharedPreferences.getBoolean(Constant.SHOW_SCANBARCODE, false)){
                        editor.putBoolean(Constant.SHOW_SCANBARCODE, false);
                        editor.apply();

                        mLinearBarcode.setVisibility(View.VISIBLE);
                        mFrameBarcode.setVisibility(View.GONE);
                        barcodeText.requestFocus();
                        barcodeView.pause();
                        showSoftKeyboard(barcodeText);

                        item.setIcon(R.drawable.ic_action_scan_barcode_device);
                }else {
                    // Camera mode starts only when permission is already granted. Otherwise a
                    // request is started and the screen falls back to keyboard mode, with false
                    // saved.
                    if(requestPermissionCamera()) {
                        editor.putBoolean(Constant.SHOW_SCANBARCODE, true);
                        editor.apply();

                        mLinearBarcode.setVisibility(View.GONE);
                        mFrameBarcode.setVisibility(View.VISIBLE);
                        barcodeView.resume();

                        item.setIcon(R.drawable.ic_action_scan_barcode_mobile);

                        //check lampu
                        if(!lampu) {
                            barcodeView.setTorchOff();
                        }else {
                            barcodeView.setTorchOn();
                        }

                        // The field loses focus and the keyboard is hidden, so only camera input
                        // remains active.
                        barcodeText.clearFocus();
                        hideSoftKeyboard(barcodeText);
                    }else {
                        editor.putBoolean(Constant.SHOW_SCANBARCODE, false);
                        editor.apply();

                        mLinearBarcode.setVisibility(View.VISIBLE);
                        mFrameBarcode.setVisibility(View.GONE);
                        barcodeText.requestFocus();
                        barcodeView.pause();
                        showSoftKeyboard(barcodeText);

                        item.setIcon(R.drawable.ic_action_scan_barcode_device);
                    }
                }
                break;
            case R.id.action_flash:
                if(mFrameBarcode.getVisibility()==View.VISIBLE) {
                    if (!lampu) {
                        barcodeView.setTorchOn();
                        lampu = true;
                        item.setIcon(R.drawable.ic_action_flash_on);
                    } else {
                        barcodeView.setTorchOff();
                        lampu = false;
                        item.setIcon(R.drawable.ic_action_flash_off);
                    }
                }
                break;
            case R.id.action_test:
                // Adds between 50 and 69 random barcodes from the master data as if scanned. With
                // no master data rows it adds nothing, since Random.nextInt(0) throws.
                Random rand = new Random();
                int int_random = rand.nextInt(20) + 50;
                List<MasterData> md = helper.masterDataService.getMasterData();
                for (int i=0; i<int_random && !md.isEmpty(); i++) {
                    // Each pick is uniform and independent, so the same barcode can be scanned
                    // more than once in a run.
                    MasterData m = md.get(new Random().nextInt(md.size()));
                    adapter.scanBarcode(m.getBarCode().replace("\n",""));
                    updateTextViewTotalCount(String.valueOf(list.getAdapter().getCount()));
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In keyboard mode the camera stays paused.
        if (mFrameBarcode.getVisibility() == View.VISIBLE) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera always pauses when the screen leaves the foreground, whichever mode is
        // active.
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The barcode callback
     **/
    private  BarcodeCallback callback = new BarcodeCallback() {
        // When the filter is hidden, a decoded code is shown briefly, beeped, counted and scrolled
        // to. When the filter is visible, the code becomes the filter text instead and is not
        // counted.
        @Override
        public void barcodeResult(final BarcodeResult result) {
                    //cek jenis input untuk menentukan hasil
                    if(mFilter.getVisibility()==View.INVISIBLE) {
                        mResult.setText(result.getText());
                        beepManager.playBeepSoundAndVibrate();
                        // Pausing stops continuous decoding from reading the same code again
                        // before the delayed restart.
                        barcodeView.pause();
                        adapter.scanBarcode(result.getText().replace("\n",""));
                        updateTextViewTotalCount(String.valueOf(list.getAdapter().getCount()));
                        scrollListView();

                        // A no-argument Handler posts to the current thread's looper, which is
                        // where this callback runs. The camera restarts only if the screen is still
                        // resumed in scanner mode; onResume and the scanner item restart it otherwise.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mResult.setText("");
                                if (mFrameBarcode.getVisibility() == View.VISIBLE
                                        && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                                    barcodeView.resume();
                                }
                            }
                        }, 1000);
                    }else {
                        // Setting the text fires the filter watcher, so the list narrows to rows
                        // matching the scanned code.
                        mFilter.setText(result.getText());
                    }
        }

        // Candidate points are not drawn or used here.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not consume reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    // Hides the soft keyboard
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager!=null){
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly by the
            // user.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    // Shows the soft keyboard
    public void showSoftKeyboard(View view) {
        // The keyboard is requested only if the view actually took focus; otherwise nothing is
        // shown.
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager!=null){
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Returns true only when camera permission is already granted. Otherwise it starts a request,
     * directly or after the explanation dialog, and returns false at once, so callers treat a
     * pending request as not granted.
     */
    private boolean requestPermissionCamera() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.d(getClass().getName(), "read ext storage permission not granted yet");
            final String permission[] = {Manifest.permission.CAMERA};
            // When a rationale is due, an explanation dialog comes first and the request is sent
            // only on OK. Cancel leaves the permission ungranted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                showPermissionOKCancel(getString(R.string.text_request_access_storage),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(StartCountingActivity.this, permission,
                                        REQUEST_CODE_ASK_PERMISSION);
                            }
                        });
                return false;
            }
            ActivityCompat.requestPermissions(this, permission, REQUEST_CODE_ASK_PERMISSION);
            return false;
        } else {
            return true;
        }
    }

    private void showPermissionOKCancel(String message, DialogInterface.OnClickListener onClickListener) {
        // A null negative listener means Cancel only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void footerClick() {
        ImageView mImageSTEM = findViewById(R.id.img_stem);
        mImageSTEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String url = getResources().getString(R.string.moreInformationURL);
                    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    startActivity(intent);

                    //firebase analytics
                    Bundle params = new Bundle();
                    params.putString("image_name", "PT. Example Vendor");
                    mFirebaseAnalytics.logEvent("click_banner", params);
                } catch (Exception e) {
                    Log.e(StartCountingActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                }
            }
        });

        ImageView mSAP = findViewById(R.id.img_sap);
        mSAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final String url = getResources().getString(R.string.moreInformationURL);
                    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    startActivity(intent);

                    //firebase analytics
                    Bundle params = new Bundle();
                    params.putString("image_name", "SAP");
                    mFirebaseAnalytics.logEvent("click_banner", params);
                } catch (Exception e) {
                    Log.e(StartCountingActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                }
            }
        });
    }

}
